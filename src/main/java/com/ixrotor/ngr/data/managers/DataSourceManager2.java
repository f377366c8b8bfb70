/*
 * Static helpers that store data source definitions in t_datasource, where each row holds a name,
 * a serialized config string and an update time, and that work out which of them a user may see.
 * Most methods open their own DBAccess, run one or a few parameterized statements, and release
 * everything through close in a finally block. A user's visible names are the union of user, role
 * and organization grants, and the filtered lookups load those names as MyDataSource objects with
 * decrypted passwords. Deleting a data source removes its row and then its privilege, alias,
 * table, relation and data set rows. Two other methods register a DataSource in the report
 * engine's shared init Context or remove it again.
 */
package com.ixrotor.ngr.data.managers;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.ixrotor.common.log.Logger;
import com.ixrotor.ngr.data.access.UserIdentity;
import com.ixrotor.ngr.data.model.MyDataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class DataSourceManager2 {

    /**
     * Returns every stored data source name in the order the query yields them. Any failure is
     * printed and rethrown, and the finally block still runs close.
     */
    @SuppressWarnings("rawtypes")
    public static List<String> getDataSourceNames() throws Exception {
        List<String> SourceNames = new ArrayList<>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select name from t_datasource";
            rs = dba.executeQuery(sql);
            // An empty table gives an empty list, not null.
            while (rs.next()) {
                SourceNames.add(rs.getString(1));
            }
        } catch (Exception e) {
            dba.close();
            e.printStackTrace();
            throw e;
        } finally {
            close(dba, ps, rs);
        }
        return SourceNames;
    }

    // ★★★★★★ 如果删除数据源，有关数据源相关信息也会被删除
    public static boolean deleteDataSourceRelation(String dataSourceName) throws Exception {
        // Returns true once every delete has run. Any failure propagates after close, so the
        // method either returns true or throws.
        boolean rlt = false;
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        ResultSet rs = null;
        String[] tableNames = new String[]{"t_org_datasource_privilege", "t_org_table_privilege", "t_org_table_field_privilege",
                "t_org_data_privilege", "t_role_datasource_privilege", "t_role_table_privilege", "t_role_table_field_privilege",
                "t_role_data_privilege", "t_user_datasource_privilege", "t_user_table_privilege", "t_user_table_field_privilege",
                "t_user_data_privilege", "t_alias_datasource", "t_alias_table", "t_alias_table_field", "t_eds_dbtable",
                "tableRelations"};
        // This array is parallel to tableNames, and index i gives the column to match in table i.
        // For example, i = 12 builds "delete  from t_alias_datasource where source_name=?", and i
        // = 15 pairs t_eds_dbtable with Table_DataSource. Both arrays must keep the same length
        // and order, or a table is matched on the wrong column or the loop goes out of bounds.
        String[] conditionNames = new String[]{"datasource_name", "datasource_name", "datasource_name", "datasource_name",
                "datasource_name", "datasource_name", "datasource_name", "datasource_name", "datasource_name", "datasource_name",
                "datasource_name", "datasource_name", "source_name", "datasource_name", "datasource_name", "Table_DataSource",
                // tableRelations中的数据源名字段名是dataSourceName
                "dataSourceName"};
        try {
            dba = new DBAccess();
            for (int i = 0; i < tableNames.length; i++) {
                // The table and column names come from the fixed arrays above, and only the data
                // source name is bound as a parameter.
                sql = "delete  from " + tableNames[i] + " where " + conditionNames[i] + "=?";
                List sqlparams = new ArrayList();
                sqlparams.add(dataSourceName);
                dba.executeUpdate(sql, sqlparams);
            }
            // 删除数据集
            sql = "select * from t_dataset where datasource_name = ?";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSourceName);
            // Data sets are removed one by one through DataSetManager, not with a bulk delete.
            // This runs after the privilege and alias deletes on the same DBAccess.
            rs = dba.executeQuery(sql, sqlparams);
            while (rs.next()) {
                String dataSetName = rs.getString("dataset_name");
                DataSetManager.deleteDataSet(dataSourceName, dataSetName);
            }
            rlt = true;
        } finally {
            close(dba, pstmt, rs);
        }
        return rlt;
    }

    /**
     * 根据用户和角色权限过滤数据源
     *
     * @param userIdentity
     * @return
     */
    public static List<String> getDataSourceNames(UserIdentity userIdentity) throws Exception {
        // Merges grants in the order user, then roles, then organization, and the contains checks
        // drop duplicates while keeping first-seen order. Example: user grants [A, B], role grants
        // [B, C] and org grants [A, D] give [A, B, C, D].
        List<String> SourceNames = new ArrayList<>();
        // 用户
        for (String us : getDataSourcesByUserId(((UserInfo) userIdentity).getUserID())) {
            if (!SourceNames.contains(us)) {
                SourceNames.add(us);
            }
        }
        // 角色
        for (Integer roleId : ((UserInfo) userIdentity).getRoleID()) {
            for (String rs : getDataSourcesByRoleId(roleId)) {
                if (!SourceNames.contains(rs)) {
                    SourceNames.add(rs);
                }
            }
        }
        // 组织机构
        for (String os : getDataSourcesByOrgId(((UserInfo) userIdentity).getOrgID())) {
            if (!SourceNames.contains(os)) {
                SourceNames.add(os);
            }
        }
        return SourceNames;
    }

    /**
     * 获取所有的数据源
     *
     * @return
     */
    public static List<com.runqian.report4.ide.base.DataSource> getDataSources() {
        // Rows are ordered by update_time. Passwords stay as stored in the config, unlike the
        // filtered overload and getDataSource, which decrypt them.
        List<com.runqian.report4.ide.base.DataSource> rlt = new ArrayList<>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select * from t_datasource order by update_time";
            rs = dba.executeQuery(sql);
            while (rs.next()) {
                MyDataSource dataSource = new MyDataSource(rs.getString("config"));
                dataSource.setName(rs.getString("name"));
                dataSource.setUpdateTime(rs.getString("update_time"));
                rlt.add(dataSource);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(dba, ps, rs);
        }
        return rlt;
    }

    /**
     * 将数据源添加到全局Context
     *
     * @param dataSource
     */
    public static void addDataSourceToGlobalConext(com.runqian.report4.ide.base.DataSource dataSource) {
        // The init context is created and installed lazily, so the later Context.getInitCtx()
        // calls see a non-null context.
        Context context = Context.getInitCtx();
        if (context == null) {
            context = new Context();
            Context.setInitCtx(context);
        }

        String dataSourceName = dataSource.getName();
        DataSourceConfig dsc = new DataSourceConfig();
        // For the name equal to this literal, an empty DataSourceConfig is registered, with no
        // charset, DB type or translation settings copied.
        if (!"其他数据源".equals(dataSourceName)) {
            dsc.setClientCharset(dataSource.getClientCharset());
            dsc.setDBCharset(dataSource.getDBCharset());
            dsc.setDBType(dataSource.getDBType());
            dsc.setNeedTranContent(dataSource.getNeedTranContent());
            dsc.setNeedTranSentence(dataSource.getNeedTranSentence());
        }
        // The config and the connection factory are registered under the same name, and the
        // DataSource itself acts as the factory.
        Context.getInitCtx().setDataSourceConfig(dataSourceName, dsc);
        Context.getInitCtx().setConnectionFactory(dataSourceName, dataSource);
        Logger.debug("将数据源[" + dataSourceName + "]添加到全局Context中...");
    }

    /**
     * 从全局Context删除数据源
     *
     * @param dataSourceName
     */
    public static void removeDataSourceFromGlobalConext(String dataSourceName) {
        // Expects the init context to exist already, for example one created by
        // addDataSourceToGlobalConext. Setting both entries to null clears the config and the
        // factory for that name.
        Context context = Context.getInitCtx();
        context.setDataSourceConfig(dataSourceName, null);
        context.setConnectionFactory(dataSourceName, null);
        Logger.debug("将数据源[" + dataSourceName + "]从全局Context中删除...");
    }

    /**
     * 根据用户和角色权限过滤数据源
     *
     * @return
     */
    @SuppressWarnings({"rawtypes", "resource"})
    public static List<com.runqian.report4.ide.base.DataSource> getDataSources(UserIdentity userIdentity) throws Exception {
        List<com.runqian.report4.ide.base.DataSource> rlt = new ArrayList<>();
        // Loads full definitions only for the names the user may see. When the user has no grants,
        // no query runs and an empty list is returned, because an empty "in()" list would not be
        // valid SQL.
        List<String> dataSourceNames = getDataSourceNames(userIdentity);
        if (dataSourceNames.size() > 0) {
            DBAccess dba = new DBAccess();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                String sql = "select * from t_datasource where name in(";
                // Builds one placeholder per name. For three names the SQL ends in "in(?,?,?)",
                // and the following loop binds the names in the same order.
                for (int i = 0; i < dataSourceNames.size(); i++) {
                    if (i == dataSourceNames.size() - 1) {
                        sql += "?)";
                    } else {
                        sql += "?,";
                    }
                }
                List sqlparams = new ArrayList();
                for (int i = 0; i < dataSourceNames.size(); i++) {
                    sqlparams.add(dataSourceNames.get(i));
                }
                rs = dba.executeQuery(sql, sqlparams);
                // The query has no ORDER BY, so the rows do not follow the order of
                // dataSourceNames.
                while (rs.next()) {
                    MyDataSource dataSource = new MyDataSource(rs.getString("config"));
                    dataSource.setName(rs.getString("name"));
                    dataSource.setUpdateTime(rs.getString("update_time"));
                    // 配置中的密码是加密的，这里解密
                    dataSource.setPassword(PwdUtils.decrypt(dataSource.getPassword()));
                    rlt.add(dataSource);
                }
            } finally {
                close(dba, ps, rs);
            }
        }
        return rlt;
    }

    /**
     * 获取指定名称的数据源
     *
     * @param dataSourceName
     * @return
     */
    public static com.runqian.report4.ide.base.DataSource getDataSource(String dataSourceName) {
        // Returns the first row matching the name with its password decrypted, or null when no row
        // matches or any error occurs. The update time is not set on this object.
        com.runqian.report4.ide.base.DataSource rlt = null;
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        ResultSet rs = null;
        try {
            dba = new DBAccess();
            sql = "select * from t_datasource where name=?";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSourceName);
            rs = dba.executeQuery(sql, sqlparams);
            if (rs.next()) {
                rlt = new MyDataSource(rs.getString("config"));
                rlt.setName(rs.getString("name"));
                rlt.setPassword(PwdUtils.decrypt(rlt.getPassword()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(dba, pstmt, rs);
        }
        return rlt;
    }

    /**
     * Parses the config to get the name, inserts a new row and returns that name. The stored
     * config is rlt.toString(), the parsed object written out again, not the raw input string.
     * Failures propagate after close.
     */
    public static String addDataSource(String config) throws Exception {
        com.runqian.report4.ide.base.DataSource rlt = new com.runqian.report4.ide.base.DataSource(config);
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        try {
            dba = new DBAccess();
            sql = "insert into t_datasource(name,config,update_time) values(?,?,?)";
            List sqlparams = new ArrayList();
            sqlparams.add(rlt.getName());
            sqlparams.add(rlt.toString());
            // update_time is stored as a locale-formatted text string from Date.toLocaleString.
            sqlparams.add(new Date().toLocaleString());
            dba.executeUpdate(sql, sqlparams);
        } finally {
            close(dba, pstmt, null);
        }
        return rlt.getName();
    }

    /**
     * Deletes the t_datasource row first and then calls deleteDataSourceRelation, which opens its
     * own DBAccess. Returns true or throws.
     */
    public static boolean deleteDataSource(String dataSourceName) throws Exception {
        boolean rlt = false;
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        try {
            dba = new DBAccess();
            sql = "delete  from t_datasource where name=?";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSourceName);
            dba.executeUpdate(sql, sqlparams);
            // 删除与此数据源相关的所有关系
            deleteDataSourceRelation(dataSourceName);
            rlt = true;
        } finally {
            close(dba, pstmt, null);
        }
        return rlt;
    }

    /**
     * Finds the row by the old name and writes the name parsed from the new config, so one call
     * can rename a data source. Returns false if any exception is caught.
     */
    public static boolean updateDataSource(String dataSourceName, String config) {
        boolean rlt = false;
        com.runqian.report4.ide.base.DataSource dataSource = new com.runqian.report4.ide.base.DataSource(config);
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        ResultSet rs = null;
        try {
            dba = new DBAccess();
            sql = "update t_datasource set name=?, config=? ,update_time=? where name=?";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSource.getName());
            sqlparams.add(dataSource.toString());
            sqlparams.add(new Date().toLocaleString());
            sqlparams.add(dataSourceName);
            dba.executeUpdate(sql, sqlparams);
            rlt = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(dba, pstmt, rs);
        }
        return rlt;
    }

    /**
     * Closes in the order result set, statement, connection wrapper. Each argument may be null, so
     * callers pass null for parts they never opened. SQLExceptions from rs and ps are printed, not
     * thrown, so dba is still closed.
     */
    public static void close(DBAccess dba, Statement ps, ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (dba != null) {
            dba.close();
        }
    }

    public static int getOrgIdByUserId(String userId) {
        // Returns the org_id of the first matching row, or 0 when there is none or a SQLException
        // occurs.
        int rlt = 0;
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select * from rt_orguser where user_id=?";
            List sqlparams = new ArrayList();
            sqlparams.add(userId);
            rs = dba.executeQuery(sql, sqlparams);
            if (rs.next()) {
                rlt = rs.getInt("org_id");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(dba, ps, rs);
        }
        return rlt;
    }

    /**
     * Collects every role_id row for the user, keeping duplicates. Returns an empty list on no
     * rows or on a SQLException.
     */
    public static List<Integer> getRoleIdByUserId(String userId) {
        List<Integer> rlt = new ArrayList<>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select * from rt_roleuser where user_id=?";
            List sqlparams = new ArrayList();
            sqlparams.add(userId);
            rs = dba.executeQuery(sql, sqlparams);
            while (rs.next()) {
                rlt.add(rs.getInt("role_id"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(dba, ps, rs);
        }
        return rlt;
    }

    /**
     * 获取用户可访问的所有数据源
     *
     * @param userId
     * @return
     */
    public static List<String> getDataSourcesByUserId(String userId) {
        // Rows whose privilege_symbol is -1 are excluded. Names are not deduplicated here; the
        // UserIdentity overload of getDataSourceNames does that.
        List<String> rlt = new ArrayList<>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select * from t_user_datasource_privilege where user_id=? and privilege_symbol <> -1";
            List sqlparams = new ArrayList();
            sqlparams.add(userId);
            rs = dba.executeQuery(sql, sqlparams);
            while (rs.next()) {
                rlt.add(rs.getString("datasource_name"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(dba, ps, rs);
        }
        return rlt;
    }

    /**
     * 获取权限列表?(未完)
     */
    public static List<String> getORUList(String oruType, String tableType, String dsName) {
        // dsName为查询用的数据源
        String tableName = "";
        String fieldName = "";
        String resultField = "";
        List<String> returnList = new ArrayList<>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select * from " + tableName + " where " + fieldName + "=? and privilege_symbol <> -1";
            List sqlparams = new ArrayList();
            sqlparams.add(dsName);
            rs = dba.executeQuery(sql, sqlparams);
            while (rs.next()) {
                returnList.add(rs.getString(resultField));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(dba, ps, rs);
        }
        return returnList;
    }

    /**
     * 获取该角色可访问的所有数据源
     *
     * @param roleId
     * @return
     */
    public static List<String> getDataSourcesByRoleId(int roleId) {
        // Same filter as the per-user lookup, keyed on role_id. Returns an empty list on no rows
        // or on a SQLException.
        List<String> rlt = new ArrayList<>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select * from t_role_datasource_privilege where role_id=? and privilege_symbol <> -1";
            List sqlparams = new ArrayList();
            sqlparams.add(roleId);
            rs = dba.executeQuery(sql, sqlparams);
            while (rs.next()) {
                rlt.add(rs.getString("datasource_name"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(dba, ps, rs);
        }
        return rlt;
    }

    /**
     * 获取该组织机构可访问的所有数据源
     *
     * @param orgId
     * @return
     */
    public static List<String> getDataSourcesByOrgId(int orgId) {
        // Same filter keyed on org_id. It is called with the organization id taken from the user
        // identity.
        List<String> rlt = new ArrayList<>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select * from t_org_datasource_privilege where org_id=? and privilege_symbol <> -1";
            List sqlparams = new ArrayList();
            sqlparams.add(orgId);
            rs = dba.executeQuery(sql, sqlparams);
            while (rs.next()) {
                rlt.add(rs.getString("datasource_name"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(dba, ps, rs);
        }
        return rlt;
    }

    /**
     * Same update as the String-config overload, but it takes an already built DataSource and
     * wraps any failure in a RuntimeException instead of returning false.
     */
    public static void updateDataSource(com.runqian.report4.ide.base.DataSource dataSource, String oldDataSourceName) {
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        ResultSet rs = null;
        try {
            dba = new DBAccess();
            sql = "update t_datasource set name=?, config=? ,update_time=? where name=?";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSource.getName());
            sqlparams.add(dataSource.toString());
            sqlparams.add(new Date().toLocaleString());
            sqlparams.add(oldDataSourceName);
            dba.executeUpdate(sql, sqlparams);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            close(dba, pstmt, rs);
        }
    }

    /**
     * Inserts the given DataSource under its own name. Failures are printed and rethrown as a
     * RuntimeException.
     */
    public static void addDataSource(com.runqian.report4.ide.base.DataSource dataSource) {
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        try {
            dba = new DBAccess();
            sql = "insert into t_datasource(name,config,update_time) values(?,?,?)";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSource.getName());
            sqlparams.add(dataSource.toString());
            sqlparams.add(new Date().toLocaleString());
            dba.executeUpdate(sql, sqlparams);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            close(dba, pstmt, null);
        }
    }

    @SuppressWarnings({"unused", "resource"})
    public static boolean isDataSourceNameOrDataSetNameExist(String name) {
        boolean rlt = false;
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        ResultSet rs = null;
        try {
            dba = new DBAccess();
            // 首先验证数据源名称是否存在
            sql = "select * from t_datasource where name = ?";
            List sqlparams = new ArrayList();
            sqlparams.add(name);
            rs = dba.executeQuery(sql, sqlparams);
            if (rs.next()) {
                rlt = true;
            }
            // 再验证数据集名称是否存在
            sql = "select * from t_dataset where dataset_name = ?";
            List sqlparams2 = new ArrayList();
            sqlparams2.add(name);
            // The first result set is closed before rs is reassigned, so only the second one is
            // left for close in the finally block.
            rs.close();
            rs = dba.executeQuery(sql, sqlparams2);
            if (rs.next()) {
                rlt = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(dba, pstmt, rs);
        }
        return rlt;
    }

    @SuppressWarnings({"unused", "rawtypes", "resource"})
    public static boolean isDataSetNameExist(String dataSetName, String dataSourceName) {
        boolean rlt = false;
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        ResultSet rs = null;
        try {
            dba = new DBAccess();
            // 验证该数据源下数据集名称是否存在
            sql = "select * from t_dataset where dataset_name = ? and datasource_name = ?";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSetName);
            sqlparams.add(dataSourceName);
            rs = dba.executeQuery(sql, sqlparams);
            if (rs.next()) {
                rlt = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(dba, pstmt, rs);
        }
        return rlt;
    }

    @SuppressWarnings({"rawtypes", "unused"})
    public Vector getTableByDs(String dataSourceName, String schema) {
        String sql = null;
        PreparedStatement pstmt = null;
        DBAccess dba = null;
        ResultSet rs = null;
        Vector tableVector = new Vector();
        try {
            dba = new DBAccess();
            // 全部
            if (schema != null && !"全部".equals(schema)) {
                sql = "select * from t_eds_dbtable where table_datasource=? and Table_Schema=?";
            } else {
                sql = "select * from t_eds_dbtable where table_datasource=?";
            }
            List sqlparams = new ArrayList();
            sqlparams.add(dataSourceName);
            if (schema != null && !"全部".equals(schema)) {
                sqlparams.add(schema);
            }
            rs = dba.executeQuery(sql, sqlparams);
            while (rs.next()) {
                tableVector.addElement(rs.getString("Table_Name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(dba, pstmt, rs);
        }
        return tableVector;
    }
}
