/*
 * Answers a front end's requests for the data sources, schemas, tables and columns a logged-in
 * user may see, and builds the row filter that applies to a table. The request-based methods
 * decode Base64 parameters and read the session user. They collect grants with privilege_symbol 1
 * from the per-user, per-org and per-role privilege tables, list what really exists through a
 * connection opened from the stored data source config, keep only what appears in both, and attach
 * display aliases. A second set of overloads adds up grants (symbol 1) from user, org and roles
 * and then removes denials (symbol -1). Calls that go through the shared dbAccess field need
 * release() once the instance is no longer used.
 */
package com.ixrotor.ngr.data;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.access.User;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.data.access.UserIdentity;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.ngr.data.model.MyDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class NGRDBManagerForFTP implements IDBManager {
    /**
     * Key matched against the a_name column of both t_alias_table and t_alias_datasource, so only
     * aliases stored under this key become display names.
     */
    private static final String DEFAULT_ALIAS_NAME="简体中文"; //默认别名
    /**
     * Shared accessor used by getDataSource, queryPrivileges and the User lookups in the second
     * set of overloads; it stays open across calls until release() closes it.
     */
    private DBAccess dbAccess = null;

    public NGRDBManagerForFTP() {
        // Each manager instance owns one shared accessor, created here and closed only by
        // release().
        dbAccess = new DBAccess();
    }

    /**
     * 获取所有字段
     */
    public List<ColInfoBase> getDBFields(HttpServletRequest request) {

        // Starts empty and is returned unchanged when no user is in the session, so an anonymous
        // request gets no columns instead of every column.
        List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();

        try {
            //数据源名称
            String dataSourceName = request.getParameter("dataSource");
            // Parameters arrive Base64-encoded and are decoded before any use; any exception
            // thrown while decoding or later lands in the catch below, which returns the list
            // built so far.
            dataSourceName = Base64Util.Base64Decode(dataSourceName);
            //模式名
            String modelName = request.getParameter("schema");
            modelName = Base64Util.Base64Decode(modelName);
            //表名
            String dbTableName = request.getParameter("dbTable");
            dbTableName = Base64Util.Base64Decode(dbTableName);
            //获取登陆信息

            UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
            if( ui != null ){
                String userId = ui.getUserId();
                // Org and role ids come from DataSourceManager's static lookups, not from this
                // class's own getOrgIdByUserId and getRoleIdByUserId.
                int orgId = DataSourceManager.getOrgIdByUserId(userId);
                List<Integer> roleIdList = DataSourceManager.getRoleIdByUserId(userId);
                //所有有权限进行字段控制的表，而且权限是允许过滤的字段(privilege_symbol==1)->authTableFieldList
                List<String> authTableFieldList = new ArrayList<String>();
                // Grants from the user, the org and every role are appended without removing
                // duplicates; a repeated field name does no harm because the list is only used for
                // contains checks below.
                for(String authTableField : getAuthTableFields(dataSourceName,modelName,dbTableName,"user",userId)){
                    authTableFieldList.add(authTableField);
                }
                for(String authTableField : getAuthTableFields(dataSourceName,modelName, dbTableName,"org",orgId + "")){
                    authTableFieldList.add(authTableField);
                }
                for(Integer roleId : roleIdList){
                    for(String authDataSetField : getAuthTableFields(dataSourceName,modelName,dbTableName,"role", roleId + "")){
                        authTableFieldList.add(authDataSetField);
                    }
                }


                // getDataSource returns a new object whose password it has decrypted, and this
                // step encrypts it again before a connection is requested; because each call
                // builds a fresh object, the change does not carry over to other calls. A null
                // data source raises an exception here, which the outer catch turns into an empty
                // result.
                DataSource dataSource = getDataSource(dataSourceName);
                // 数据连接池是内存也的 需要加密
                dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
                RQConnection rqConnection = dataSource.getARQConnect();
                // The finally block closes the connection even when reading the column metadata
                // throws, so a failed lookup does not leave it open.
                try {
                    rlt = getColInfoBases(rqConnection,modelName,  dbTableName);
                } finally {
                    if( !rqConnection.isClosed() ) {
                        rqConnection.close();
                    }
                }

                //检测权限
                List<ColInfoBase> rltTemp =  new ArrayList<ColInfoBase>();
                // Keeps a column only when its database name exactly equals a granted field name
                // (String equality, case-sensitive): a grant for "NAME" does not admit a column
                // reported as "name". Columns keep the order the metadata gave them.
                for(ColInfoBase colInfoBase : rlt){
                    //数据库中的列名
                    String columnName = colInfoBase.getColName();
                    if(authTableFieldList.contains(columnName)){
                        rltTemp.add(colInfoBase);
                    }
                }
                rlt = rltTemp;

            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so callers can't tell a failure from a table with
            // no granted columns.
            e.printStackTrace();
            return rlt;
        }
        return rlt;
    }

    /**
     * 根据 数据源名称 获取模式名称s
     */
    public List<String> getDBSchemas(HttpServletRequest request) {

        // Unlike the table and field lookups, schemas are not filtered by any privilege; every
        // schema the connection reports is returned.
        List<String> rlt = new ArrayList<String>();
        try {
            String dataSourceName = request.getParameter("dataSource");
            dataSourceName = Base64Util.Base64Decode(dataSourceName);

            // A name with no matching row gives a null data source, and the resulting exception is
            // caught below, leaving an empty list.
            DataSource dataSource = getDataSource(dataSourceName);
            // 数据连接池是内存也的 需要加密
            dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));


            RQConnection rqConnection = dataSource.getARQConnect();
            Vector schemaVector = null;
            try {
                // The schema list is read inside try so the finally can close the connection
                // before the vector is copied out.
                schemaVector = rqConnection.listSchemas();
            } finally {
                if( !rqConnection.isClosed() ) {
                    rqConnection.close();
                }
            }


            for (int i = 0; i < schemaVector.size(); i++) {
                String schemaName = (String) schemaVector.get(i);
                rlt.add(schemaName);
            }
            // When the database reports no schemas, the sentinel "全部" becomes the only choice.
            // getDBTables and getColInfoBases recognise that exact value and then list tables with
            // a null schema and query unqualified table names.
            if(schemaVector.size()==0){
                rlt.add("全部");
            }



        } catch (Exception e) {
            e.printStackTrace();
            return rlt;
        }


        return rlt;
    }

    /**
     * 获取表名
     */
    public List<NameAliasPair> getDBTables(HttpServletRequest request) {

        // Returns nothing when there is no session user; otherwise it returns the granted tables
        // that also exist in the database, each paired with its alias.
        List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();


        try {
            String dataSourceName = request.getParameter("dataSource");
            dataSourceName = Base64Util.Base64Decode(dataSourceName);
            String modelName = request.getParameter("schema");
            modelName = Base64Util.Base64Decode(modelName);

            //获取登陆信息
            UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
            if (ui != null) {
                String userId = ui.getUserId();
                int orgId = DataSourceManager.getOrgIdByUserId(userId);
                List<Integer> roleIdList = DataSourceManager.getRoleIdByUserId(userId);
                //所有有权限的表，而且权限是允许访问的表（privilege_symbol==1）->authSchemaTableList
                List<String[]> authSchemaTableList = new ArrayList<String[]>();
                // Each grant is a [schema, table] pair from getAuthSchemaTables; duplicates from
                // user, org and role grants are kept, since filterAuthorizedTables stops at the
                // first matching grant for each table.
                for (String[] authSchemaTable : getAuthSchemaTables(dataSourceName, "user", userId)) {
                    authSchemaTableList.add(authSchemaTable);
                }
                for (String[] authSchemaTable : getAuthSchemaTables(dataSourceName, "org", orgId + "")) {
                    authSchemaTableList.add(authSchemaTable);
                }
                for (Integer roleId : roleIdList) {
                    for (String[] authSchemaTable : getAuthSchemaTables(dataSourceName, "role", roleId + "")) {
                        authSchemaTableList.add(authSchemaTable);
                    }
                }


                DataSource dataSource = getDataSource(dataSourceName);
                // 数据连接池是内存也的 需要加密
                dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
                RQConnection rqConnection = dataSource.getARQConnect();
                Vector tableVector = null;
                try {
                    // The sentinel schema value maps to a null schema, so the listing covers the
                    // whole connection rather than one schema.
                    if ("全部".equals(modelName)) {
                        tableVector = rqConnection.listTableNames(false, null, false);
                    } else {
                        tableVector = rqConnection.listTableNames(false, modelName, false);
                    }
                } finally {
                    if( !rqConnection.isClosed() ) {
                        rqConnection.close();
                    }
                }

                List<String> tableNameList = new ArrayList<String>();
                for (int i = 0; i < tableVector.size(); i++) {
                    //数据库中的表名
                    String tableName = (String) tableVector.get(i);
                    tableNameList.add(tableName);
                }

                // Intersects the live table list with the grants; the alias lookup that follows
                // uses the same modelName, so with the sentinel value only alias rows stored under
                // that exact mode_name match, and other tables fall back to their own names.
                tableNameList = filterAuthorizedTables(authSchemaTableList, modelName, tableNameList);

                //根据AUTH名称 获取表别名


                rlt = getTableAliases(dataSourceName, modelName, tableNameList, DEFAULT_ALIAS_NAME);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return rlt;
        }

        return rlt;
    }


    /**
     * 获取 数据源名称
     */
    public List<NameAliasPair> getDataSourceNames(HttpServletRequest request) {
        // Returns aliased data source names the user may use; an absent session user gives an
        // empty list.
        List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();

        //获取登陆信息
        UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
        if (ui != null) {
            List<String> dataSourceNameList = new ArrayList<String>();
            String userId = ui.getUserId();
            int orgId = DataSourceManager.getOrgIdByUserId(userId);
            List<Integer> roleIdList = DataSourceManager.getRoleIdByUserId(userId);
            // The user's own grants are added as returned, while org and role grants are added
            // only if not already present, so a name granted at several levels appears once unless
            // the user table itself repeats it.
            for (String dataSourceName : getAuthDataSourceNames("user", userId)) {
                dataSourceNameList.add(dataSourceName);
            }
            for (String dataSourceName : getAuthDataSourceNames("org", orgId + "")) {
                if(!dataSourceNameList.contains(dataSourceName)){
                    dataSourceNameList.add(dataSourceName);
                }
            }
            for (Integer roleId : roleIdList) {
                for (String dataSourceName : getAuthDataSourceNames("role", roleId + "")) {
                    if(!dataSourceNameList.contains(dataSourceName)){
                        dataSourceNameList.add(dataSourceName);
                    }
                }
            }
            //添加权限过滤器
            NGRDataPrivilegeFilter filter = new NGRDataPrivilegeFilter();
            // The combined list goes through NGRDataPrivilegeFilter with the same user, org and
            // roles before aliases are attached, so that filter decides the final set.
            dataSourceNameList = filter.getDataSourceListWithPrivilege(dataSourceNameList,userId,orgId,roleIdList);
            rlt = getDataSourceAliases(dataSourceNameList,DEFAULT_ALIAS_NAME);
        }
        return rlt;
    }

    /**
     * 一般方法
     */
     //获取所有字段
     public List<ColInfoBase>  getColInfoBases(RQConnection rqConnection,String modelName,String tableName){
         // Reads column details by running a select * on the table and inspecting the
         // ResultSetMetaData, not by reading the catalog. It uses the caller's connection and does
         // not close it; the caller owns the connection.
         List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
         PreparedStatement pstmt = null;
         String sql = null;
         DBAccess dba = null;
         ResultSet rs = null;
         try {
             dba = new DBAccess();
             Connection con = rqConnection.getConnection();
             Vector tableVector = null;
             // The table name is checked against the connection's own listing before it is put
             // into the SQL text, so an unknown schema or table returns an empty list without a
             // query being run.
             if ("全部".equals(modelName)) {
                 tableVector = rqConnection.listTableNames(false, null, false);
             } else {
                 Vector schemaVector = rqConnection.listSchemas();
                 if (schemaVector == null || !schemaVector.contains(modelName)) {
                     return rlt;
                 }
                 tableVector = rqConnection.listTableNames(false, modelName, false);
             }
             if (tableVector == null || !tableVector.contains(tableName)) {
                 return rlt;
             }
             // With the sentinel schema the table name is used unqualified; otherwise it is
             // written as schema.table, e.g. "SALES.ORDERS".
             if ("全部".equals(modelName)) {
                 sql = "select * from " + tableName;
             } else {
                 sql = "select * from " + modelName + "." + tableName;
             }
             pstmt = con.prepareStatement(sql);

             rs = pstmt.executeQuery();
             ResultSetMetaData localResultSetMetaData = rs.getMetaData();
             int k = localResultSetMetaData.getColumnCount();
             // JDBC metadata columns are 1-based, hence j + 1. Only isNullable == 0
             // (columnNoNulls) maps to not-nullable, so columnNullableUnknown (2) is treated as
             // nullable. DataPrecision receives the scale, so DECIMAL(10,2) gives 2, and DataWidth
             // receives the display size.
             for (int j = 0; j < k; j++) {
                 ColInfoBase localColInfoBase = new ColInfoBase();
                 localColInfoBase.setColName(localResultSetMetaData.getColumnName(j + 1));
                 localColInfoBase.setDataPrecision(localResultSetMetaData.getScale(j + 1));
                 localColInfoBase.setDataWidth(localResultSetMetaData.getColumnDisplaySize(j + 1));
                 localColInfoBase.setNullable(!(localResultSetMetaData.isNullable(j + 1) == 0));
                 // The java.sql.Types code from the metadata is converted to the reporting
                 // library's own type code.
                 localColInfoBase.setDataType(Types.getTypeBySQLType(localResultSetMetaData.getColumnType(j + 1)));
                 rlt.add(localColInfoBase);
             }
         }catch(Exception e) {
             e.printStackTrace();
             return rlt;
         }finally {
             // Closes the result set, the statement and the local DBAccess in that order; the
             // RQConnection is left to the caller.
             closeResources(dba,pstmt,rs);
         }

         return rlt;
     }

    //所有有权限进行字段控制的表，而且权限是允许过滤的字段(privilege_symbol==1)->authTableFieldList
    private List<String> getAuthTableFields(String dataSourceName, String modelName, String tableName, String conditionName, String conditionValue){
        // Returns the field names granted (privilege_symbol 1) on one table to one user, org or
        // role. conditionName picks both the table and its id column: "role" reads
        // t_role_table_field_privilege and matches role_id.
        List<String> rlt = new ArrayList<String>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            // Only conditionName is spliced into the SQL text; the data source, schema, table and
            // id values are bound as parameters in the order of the placeholders.
            String sql = "select * from t_"+conditionName+"_table_field_privilege " +
                    "where datasource_name=? and mode_name=? and table_name=? and "+conditionName+"_id=? and privilege_symbol = 1";
            List params = new ArrayList();
            params.add(dataSourceName);
            params.add(modelName);
            params.add(tableName);
            params.add(conditionValue);

            rs = dba.executeQuery(sql,params);
            while(rs.next()){
                rlt.add(rs.getString("field_name"));
            }
        }catch(SQLException e){
            e.printStackTrace();
            return rlt;
        }finally{
            closeResources(dba,ps,rs);
        }
        return rlt;
    }

    /**
     * Keeps, in the input order, each table that matches at least one grant by name, where the
     * schema must also match unless schemaName is null, empty or the sentinel. Example: grants
     * [(A,T1),(B,T2)], tables [T1,T2]: schema "A" gives [T1], the sentinel gives [T1,T2].
     */
    private List<String> filterAuthorizedTables(List<String[]> authSchemaTableList, String schemaName, List<String> tableNameList){
        List<String> rlt = new ArrayList<String>();
        for(String tableName : tableNameList){
            for(String[] authSchemaTable : authSchemaTableList){
                String authSchemaName = authSchemaTable[0];
                String authTableName = authSchemaTable[1];
                // The null test comes first so schemaName.equals is never called on null; the
                // break keeps a table from being added once per matching grant.
                if((schemaName == null || "全部".equals(schemaName) || "".equals(schemaName) || schemaName.equals(authSchemaName))&& tableName.equals(authTableName)){
                    rlt.add(tableName);
                    break;
                }
            }
        }
        return rlt;
    }

    /**
     * An empty table list returns at once without a query, because the IN list would have no
     * placeholders.
     */
    private List<NameAliasPair> getTableAliases(String dataSourceName, String schemaName,List<String> tableNameList,String aName) {
        List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
        if(tableNameList.size()!=0){
            DBAccess dba = new DBAccess();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                StringBuffer sb = new StringBuffer("select * from t_alias_table where a_name = ? and datasource_name = ? and mode_name = ? and table_name in(");
                // Builds one placeholder per table: n - 1 copies of "?," and a closing "?)", so
                // three tables give "in(?,?,?)". The parameters must follow the same order:
                // a_name, data source, schema, then the tables.
                for(int i =0;i<tableNameList.size()-1;i++){
                    sb.append("?,");
                }
                sb.append("?)");
                List params = new ArrayList();
                params.add(aName);
                params.add(dataSourceName);
                params.add(schemaName);
                for(int i = 0;i<tableNameList.size();i++){
                    params.add(tableNameList.get(i));
                }
                rs = dba.executeQuery(sb.toString(),params);
                // Rows that have an alias come first in database order; each matching row becomes
                // a pair, so several alias rows for one table give several pairs.
                while(rs.next()){
                    NameAliasPair nameAliasPair = new NameAliasPair();
                    nameAliasPair.setName(rs.getString("table_name"));
                    nameAliasPair.setAlias(rs.getString("alias"));
                    rlt.add(nameAliasPair);
                }
                //把没有的数据库原有的表加进去
                for(String tableName : tableNameList){
                    boolean flag = false;
                    for(NameAliasPair nameAliasPair :  rlt){
                        if(tableName.equals(nameAliasPair.getName())){
                            flag = true;
                            break;
                        }
                    }
                    if(!flag){
                        NameAliasPair nameAliasPair = new NameAliasPair();
                        nameAliasPair.setName(tableName);
                        nameAliasPair.setAlias(tableName);//别名用表名代替
                        rlt.add(nameAliasPair);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
                return rlt;
            } finally {
                closeResources(dba, ps, rs);
            }
        }
        return rlt;
    }

    /**
     * Same scheme as getTableAliases, keyed by source_name only: aliased data sources first, then
     * each remaining name with itself as alias. An empty input list returns empty without a query.
     */
    private List<NameAliasPair> getDataSourceAliases(List<String> dataSourceNameList,String aName) {
        List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
        if(dataSourceNameList.size()!=0){
            DBAccess dba = new DBAccess();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                StringBuffer sb = new StringBuffer("select * from t_alias_datasource where a_name = ? and source_name in(");
                // Placeholder count equals the list size: two names give "in(?,?)", followed by
                // a_name and then the names as parameters.
                for(int i =0;i<dataSourceNameList.size()-1;i++){
                    sb.append("?,");
                }
                sb.append("?)");
                List params = new ArrayList();
                params.add(aName);
                for(int i = 0;i<dataSourceNameList.size();i++){
                    params.add(dataSourceNameList.get(i));
                }
                rs = dba.executeQuery(sb.toString(),params);
                while(rs.next()){
                    NameAliasPair nameAliasPair = new NameAliasPair();
                    nameAliasPair.setName(rs.getString("source_name"));
                    nameAliasPair.setAlias(rs.getString("alias"));
                    rlt.add(nameAliasPair);
                }
                //把没有别名的数据源加进去
                for(String dataSourceName : dataSourceNameList){
                    boolean flag = false;
                    for(NameAliasPair nameAliasPair :  rlt){
                        if(dataSourceName.equals(nameAliasPair.getName())){
                            flag = true;
                            break;
                        }
                    }
                    if(!flag){
                        NameAliasPair nameAliasPair = new NameAliasPair();
                        nameAliasPair.setName(dataSourceName);
                        nameAliasPair.setAlias(dataSourceName);//别名用数据源名代替
                        rlt.add(nameAliasPair);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
                return rlt;
            } finally {
                closeResources(dba, ps, rs);
            }
        }
        return rlt;
    }

    /**
     * Returns the data source names granted (privilege_symbol 1) to one user, org or role, reading
     * t_<conditionName>_datasource_privilege by its <conditionName>_id column. Rows are returned
     * as read, duplicates included.
     */
    private List<String> getAuthDataSourceNames(String conditionName, String conditionValue){
        List<String> rlt = new ArrayList<String>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String sql = "select * from t_"+conditionName+"_datasource_privilege where  "+conditionName+"_id=? and privilege_symbol = 1";
            List params = new ArrayList();
            params.add(conditionValue);
            rs = dba.executeQuery(sql,params);
            while(rs.next()){
                //获取数据源名称
                String dataSourceName = rs.getString("datasource_name");
                rlt.add(dataSourceName);
            }
        }catch(SQLException e){
            e.printStackTrace();
            return rlt;
        }finally{
            closeResources(dba,ps,rs);
        }
        return rlt;
    }

    //获取权限中的表
    private List<String[]> getAuthSchemaTables(String dataSourceName, String conditionName, String conditionValue){
        // Returns [mode_name, table_name] pairs granted with privilege_symbol 1 on one data
        // source; filterAuthorizedTables reads index 0 as the schema and index 1 as the table.
        List<String[]> rlt = new ArrayList<String[]>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String sql = "select * from t_"+conditionName+"_table_privilege " +
                    "where datasource_name=? and "+conditionName+"_id=? and privilege_symbol = 1";
            List params = new ArrayList();
            params.add(dataSourceName);
            params.add(conditionValue);

            rs = dba.executeQuery(sql,params);
            while(rs.next()){
                //获取模式名称
                String schemaName = rs.getString("mode_name");
                //获取表名称
                String tableName = rs.getString("table_name");
                rlt.add(new String[]{schemaName,tableName});

            }
        }catch(SQLException e){
            e.printStackTrace();
            return rlt;
        }finally{
            closeResources(dba,ps,rs);
        }
        return rlt;
    }

    /**
     * Closes in reverse order of opening; each close is null-checked, and an exception from one is
     * printed without stopping the next.
     */
    private void closeResources(DBAccess dba, Statement ps, ResultSet rs) {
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


    /*
     * 获取用户可以访问的数据源列表，包括用户数据源权限、机构数据源权限和角色数据源权限
     */
    public List<String> getDataSources(HttpServletRequest request) {
        /* 获取当前用户ID、所属机构ID和所属角色ID */
        UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
        // Requires a user in the session under sys_UserInfo, since ui is used directly; org and
        // roles come from the User helpers through the shared dbAccess.
        String userID = ui.getUserId();
        int orgID = User.getOrgFromUser(userID, dbAccess);
        int[] roleIDs = User.getRoleFromUser(userID, dbAccess);

        /* 前台应该只能看到有访问权限的数据源 */
        HashSet<String> dataSrcs = new HashSet<String>();  // 不重复数据源名称集合
        /* 汇总用户、机构和角色对数据源的访问许可 */
        dataSrcs.addAll(queryUserDataSourcePrivileges(userID, 1));
        dataSrcs.addAll(queryOrgDataSourcePrivileges(orgID, 1));
        dataSrcs.addAll(queryRoleDataSourcePrivileges(roleIDs, 1));
        /* 汇总用户、机构和角色对数据源的访问禁止 */
        dataSrcs.removeAll(queryUserDataSourcePrivileges(userID, -1));
        dataSrcs.removeAll(queryOrgDataSourcePrivileges(orgID, -1));
        dataSrcs.removeAll(queryRoleDataSourcePrivileges(roleIDs, -1));

        /* 统一转换成列表形式返回 */
        return new ArrayList<String>(dataSrcs);
    }

    /**
     * Loads the first t_datasource row with the given name, builds the data source from its config
     * column and decrypts the password. It returns null when no row matches or any exception
     * occurs; each call builds a new object.
     */
    public DataSource getDataSource(String name) {
        MyDataSource dataSrc = null;

        try {
            String sql = "SELECT * FROM t_datasource WHERE name=?";
            String[] params = new String[] { name };
            ResultSet rs = dbAccess.executeQuery(sql, Arrays.asList(params));
            if( rs.next() ) {
                String dsConfig = rs.getString("config");
                dataSrc = new MyDataSource(dsConfig);
                dataSrc.setName(rs.getString("name"));
                dataSrc.setPassword(PwdUtils.decrypt(dataSrc.getPassword()));  // 连接池必须是明文的，需要解密
            }
            rs.close();
        } catch(Exception e) {
            dataSrc = null;
            e.printStackTrace();
        }

        return dataSrc;
    }

    /*
     * 获取指定数据源下的数据库模式列表
     */
    public List<String> getDBSchemas(HttpServletRequest request, String dataSourceName) {
        // Connects with the data source as getDataSource returns it and lists every schema without
        // any privilege filter; any exception is printed and leaves the list as built so far.
        List<String> schemas = new ArrayList<String>();

        try {
            DataSource dataSrc = getDataSource(dataSourceName);
            RQConnection rqConn = dataSrc.getARQConnect();
            schemas.addAll(rqConn.listSchemas());
            if( !rqConn.isClosed() ) {
                rqConn.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return schemas;
    }

    /*
     * 获取用户可以访问的指定数据源下的指定数据库下的表列表，包括用户、机构和角色对表的访问权限
     */
    public List<String> getDBTables(HttpServletRequest request, String dataSourceName, String schemaName) {
        /* 获取当前用户ID、所属机构ID和所属角色ID */
        UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
        // Works only from the privilege tables and never lists the live database: table names
        // granted (1) to the user, org or roles for this data source and schema, minus any denied
        // (-1) at any level. Requires a session user.
        String userID = ui.getUserId();
        int orgID = User.getOrgFromUser(userID, dbAccess);
        int[] roleIDs = User.getRoleFromUser(userID, dbAccess);

        /* 前台应该只能看到有访问权限的表 */
        HashSet<String> tables = new HashSet<String>();  // 不重复表名集合
        /* 汇总用户、机构和角色对表的访问许可 */
        tables.addAll(queryUserTablePrivileges(userID, dataSourceName, schemaName, 1));
        tables.addAll(queryOrgTablePrivileges(orgID, dataSourceName, schemaName, 1));
        tables.addAll(queryRoleTablePrivileges(roleIDs, dataSourceName, schemaName, 1));
        /* 汇总用户、机构和角色对表的访问禁止 */
        tables.removeAll(queryUserTablePrivileges(userID, dataSourceName, schemaName, -1));
        tables.removeAll(queryOrgTablePrivileges(orgID, dataSourceName, schemaName, -1));
        tables.removeAll(queryRoleTablePrivileges(roleIDs, dataSourceName, schemaName, -1));

        /* 统一转换成列表形式返回 */
        return new ArrayList<String>(tables);
    }

    /*
     * 获取用户可以访问的指定数据源下的指定数据库下的指定表下的表列列表，包括用户、机构和角色对表列的访问权限
     */
    public List<String> getDBFields(HttpServletRequest request, String dataSourceName, String schemaName, String tableName) {
        /* 获取当前用户ID、所属机构ID和所属角色ID */
        UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
        // Same grant-then-deny scheme for column names: e.g. a field granted to the org but denied
        // to the user is excluded. The result order is not defined.
        String userID = ui.getUserId();
        int orgID = User.getOrgFromUser(userID, dbAccess);
        int[] roleIDs = User.getRoleFromUser(userID, dbAccess);

        /* 前台应该只能看到有访问权限的字段 */
        HashSet<String> fields = new HashSet<String>();  // 不重复字段列集合
        /* 汇总用户、机构和角色对表列的访问许可 */
        fields.addAll(queryUserTableFieldPrivileges(userID, dataSourceName, schemaName, tableName, 1));
        fields.addAll(queryOrgTableFieldPrivileges(orgID, dataSourceName, schemaName, tableName, 1));
        fields.addAll(queryRoleTableFieldPrivileges(roleIDs, dataSourceName, schemaName, tableName, 1));
        /* 汇总用户、机构和角色对表列的访问禁止 */
        fields.removeAll(queryUserTableFieldPrivileges(userID, dataSourceName, schemaName, tableName, -1));
        fields.removeAll(queryOrgTableFieldPrivileges(orgID, dataSourceName, schemaName, tableName, -1));
        fields.removeAll(queryRoleTableFieldPrivileges(roleIDs, dataSourceName, schemaName, tableName, -1));

        /* 统一转换成列表形式返回 */
        return new ArrayList<String>(fields);
    }


    /*
     * 获取表的关联关系
     */
    @Override
    public List<String> getTableRelation(String dataSourceName, String schemaName, String tableName) {

        return null;
    }


    /**
     * 根据表名，查询其表的权限过滤条件
     * 根据登录信息（用户ID，角色ID，机构ID）进行查询，各条件以 and 连接
     * @param dataSourceName 数据源名称
     * @param schemaName 模式名
     * @param tableName 表名称
     * @param userIdentity 登录用户信息
     * @return 根据当前登录信息构造的约束查询条件
     * @throws Exception 异常
     */
    @Override
    public  String getTablesDataFilter(String dataSourceName, String schemaName,String tableName,
                                     UserIdentity userIdentity) throws Exception {
        // Joins the non-blank filters in a fixed order (user, each role, org), wraps each in
        // parentheses and links them with "and". The userIdentity must be the managers.UserInfo
        // type, since it is cast without a check.
        String tableFilters = "";

        String  userIdFilter = getUserDataFilter(dataSourceName,schemaName,tableName,((com.ixrotor.ngr.data.managers.UserInfo) userIdentity).getUserID());
        if(!"".equals(userIdFilter.trim())){
            tableFilters = tableFilters + "(" + userIdFilter + ") and ";
        }
        for(Integer roleId : ((com.ixrotor.ngr.data.managers.UserInfo) userIdentity).getRoleID()){
            String roleFilter = getRoleDataFilter(dataSourceName,schemaName,tableName,roleId);
            if(!"".equals(roleFilter.trim())){
                tableFilters = tableFilters + "(" + roleFilter + ") and ";
            }
        }
        String orgFilter = getOrgDataFilter(dataSourceName,schemaName,tableName,((com.ixrotor.ngr.data.managers.UserInfo) userIdentity).getOrgID());
        if(!"".equals(orgFilter.trim())){
            tableFilters = tableFilters + "(" + orgFilter + ") and ";
        }
        // Cuts the trailing "and " (4 characters): user "a=1" and one role "b=2" give "(a=1) and
        // (b=2) and ", which becomes "(a=1) and (b=2) " with a trailing space. With no filters the
        // result is "".
        if(tableFilters.endsWith("and ")){
            tableFilters = tableFilters.substring(0,tableFilters.length() - 4);
        }
        return tableFilters;
    }

    /**
     * Returns the filtrate for the org on this table, or "" when there is no row; with several
     * rows the loop overwrites rlt, so the last row read wins.
     */
    private String getOrgDataFilter(String dataSourceName, String schemaName, String tableName,int orgId) {
        String rlt = "";
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String sql = "select filtrate from t_org_data_privilege where datasource_name=? and mode_name=? and table_name=? and org_id=?";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSourceName);
            sqlparams.add(schemaName);
            sqlparams.add(tableName);
            sqlparams.add(orgId);

            rs = dba.executeQuery(sql,sqlparams);
            while(rs.next()){
                rlt = rs.getString("filtrate");
            }
        }catch(SQLException e){
            e.printStackTrace();
            return rlt;
        }finally{
            closeResources(dba,ps,rs);
        }
        return rlt;
    }

    /**
     * Same lookup for one role against t_role_data_privilege; the last matching row's filtrate is
     * returned, or "" if there is none or a SQLException occurs.
     */
    private String getRoleDataFilter(String dataSourceName,String schemaName,String tableName,int roleId) {
        String rlt = "";
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String sql = "select filtrate from t_role_data_privilege where datasource_name=? and mode_name=? and table_name=? and role_id=? ";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSourceName);
            sqlparams.add(schemaName);
            sqlparams.add(tableName);
            sqlparams.add(roleId);
            rs = dba.executeQuery(sql,sqlparams);
            while(rs.next()){
                rlt = rs.getString("filtrate");
            }

        }catch(SQLException e){
            e.printStackTrace();
            return rlt;
        }finally{
            closeResources(dba,ps,rs);
        }
        return rlt;
    }

    /**
     * Same lookup keyed by user_id in t_user_data_privilege; getTablesDataFilter puts this result
     * first in the combined filter.
     */
    private String getUserDataFilter(String dataSourceName,String schemaName,String tableName,String userId) {
        String rlt = "";
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String sql = "select filtrate from t_user_data_privilege where datasource_name=? and mode_name=? and table_name=? and user_id=?";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSourceName);
            sqlparams.add(schemaName);
            sqlparams.add(tableName);
            sqlparams.add(userId);

            rs = dba.executeQuery(sql,sqlparams);
            while(rs.next()){
                rlt = rs.getString("filtrate");
            }
        }catch(SQLException e){
            e.printStackTrace();
            return rlt;
        }finally{
            closeResources(dba,ps,rs);
        }
        return rlt;
    }

    /**
     * 获取表列风格信息
     */
    @Override
    public  String getTableColumnEditStyle(String dataSource, String schemaName, String tableName, String fieldName) {
        return null;
    }

    /**
     * 添加列风格信息
     */
    @Override
    public  void addTableColumnEditStyle(String dataSourceName, String schemaName, String tableName, String columnName, String editor, String editorArg, String editorConfig, String editorConfigArg) {

    }





    @Override
    public String getUserId(HttpServletRequest req) {
        // Returns an empty string rather than the user id when the session holds no sys_UserInfo.
        UserInfo ui = (UserInfo) req.getSession().getAttribute("sys_UserInfo");
        String userId = "";
        if (ui != null) {
            userId = ui.getUserId();
        }
        return userId;
    }


    //根据userID获取 org id
    public int getOrgIdByUserId(String userId){
        // Reads only the first rt_orguser row for the user, so a user linked to several orgs gets
        // whichever row comes first; 0 is returned when there is no row or on error.
        int rlt = 0;
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String sql = "select * from rt_orguser where user_id=?";
            List params2 = new ArrayList();
            params2.add(userId);
            rs = dba.executeQuery(sql,params2);
            if(rs.next()){
                rlt = rs.getInt("org_id");
            }

        }catch(SQLException e){
            e.printStackTrace();
            return rlt;
        }finally{
            closeResources(dba,ps,rs);
        }
        return rlt;
    }

    //根据userID获取 role id
    public List<Integer> getRoleIdByUserId(String userId){
        // Collects every rt_roleuser row for the user, so a user with no roles gets an empty list,
        // as it also does on error.
        List<Integer> rlt = new ArrayList<Integer>();
        DBAccess dba = new DBAccess();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String sql = "select * from rt_roleuser where user_id=?";
            List params2 = new ArrayList();
            params2.add(userId);
            rs = dba.executeQuery(sql,params2);
            while(rs.next()){
                rlt.add(rs.getInt("role_id"));
            }
        }catch(SQLException e){
            e.printStackTrace();
            return rlt;
        }finally{
            closeResources(dba,ps,rs);
        }
        return rlt;
    }

    public void release() {
        // Closes the shared accessor used by getDataSource, queryPrivileges and the User lookups;
        // call it once the instance has made its last such call.
        dbAccess.close();
    }

    /* 获取指定用户有访问权限（privilege>0）或禁止权限（privilege<0）的数据源列表 */
    private Collection<String> queryUserDataSourcePrivileges(String userID, int priv) {
        // priv is bound as privilege_symbol; callers pass 1 for grants and -1 for denials.
        String sql = "SELECT datasource_name FROM t_user_datasource_privilege WHERE user_id=? AND privilege_symbol=?";
        Object[] params = new Object[] { userID, priv };
        return queryPrivileges(sql, params);
    }

    /* 获取指定机构有访问权限（privilege>0）或禁止权限（privilege<0）的数据源列表 */
    private Collection<String> queryOrgDataSourcePrivileges(int orgID, int priv) {
        String sql = "SELECT datasource_name FROM t_org_datasource_privilege WHERE org_id=? AND privilege_symbol=?";
        Object[] params = new Object[] { orgID, priv };
        return queryPrivileges(sql, params);
    }

    /* 获取指定角色有访问权限（privilege>0）或禁止权限（privilege<0）的数据源列表 */
    private Collection<String> queryRoleDataSourcePrivileges(int[] roleIDs, int priv) {
        // Builds one placeholder per role, and the break after the last one stops a trailing
        // comma: three roles give "IN (?,?,?)". With no roles the clause is "IN ()", and any
        // exception that causes is caught in queryPrivileges and gives an empty collection.
        int len = roleIDs.length;
        StringBuffer sqlbuf = new StringBuffer();
        sqlbuf.append("SELECT datasource_name FROM t_role_datasource_privilege WHERE role_id IN (");
        for(int i = 0; i < len; ++i) {
            sqlbuf.append("?");
            if( i == len - 1 ) {
                break;
            }
            sqlbuf.append(",");
        }
        sqlbuf.append(") AND privilege_symbol=?");
        // Role ids are bound first and priv last, the same order as the placeholders; the capacity
        // len + 1 covers exactly these values.
        List<Object> params = new ArrayList<Object>(len+1);
        for(int i = 0; i < len; ++i) {
            params.add(roleIDs[i]);
        }
        params.add(priv);

        return queryPrivileges(sqlbuf.toString(), params);
    }

    /* 获取指定用户有访问权限（privilege>0）或禁止权限（privilege<0）的表列表 */
    private Collection<String> queryUserTablePrivileges(String userID, String dataSrcName, String schemaName, int priv) {
        String sql = "SELECT table_name FROM t_user_table_privilege WHERE user_id=? AND datasource_name=? AND mode_name=? AND privilege_symbol=?";
        Object[] params = new Object[] { userID, dataSrcName, schemaName, priv };
        return queryPrivileges(sql, params);
    }

    /* 获取指定机构有访问权限（privilege>0）或禁止权限（privilege<0）的表列表 */
    private Collection<String> queryOrgTablePrivileges(int orgID, String dataSrcName, String schemaName, int priv) {
        String sql = "SELECT table_name FROM t_org_table_privilege WHERE org_id=? AND datasource_name=? AND mode_name=? AND privilege_symbol=?";
        Object[] params = new Object[] { orgID, dataSrcName, schemaName, priv };
        return queryPrivileges(sql, params);
    }

    /* 获取指定角色有访问权限（privilege>0）或禁止权限（privilege<0）的表列表 */
    private Collection<String> queryRoleTablePrivileges(int[] roleIDs, String dataSrcName, String schemaName, int priv) {
        // Same IN-list building as for data sources; parameters follow the role ids with data
        // source, schema and priv, hence capacity len + 3.
        int len = roleIDs.length;
        StringBuffer sqlbuf = new StringBuffer();
        sqlbuf.append("SELECT table_name FROM t_role_table_privilege WHERE role_id IN (");
        for(int i = 0; i < len; ++i) {
            sqlbuf.append("?");
            if( i == len - 1 ) {
                break;
            }
            sqlbuf.append(",");
        }
        sqlbuf.append(") AND datasource_name=? AND mode_name=? AND privilege_symbol=?");
        List<Object> params = new ArrayList<Object>(len+3);
        for(int i = 0; i < len; ++i) {
            params.add(roleIDs[i]);
        }
        params.add(dataSrcName);
        params.add(schemaName);
        params.add(priv);

        return queryPrivileges(sqlbuf.toString(), params);
    }

    /* 获取指定用户有访问权限（privilege>0）或禁止权限（privilege<0）的表列列表 */
    private Collection<String> queryUserTableFieldPrivileges(String userID, String dataSrcName, String schemaName, String tableName, int priv) {
        String sql = "SELECT field_name FROM t_user_table_field_privilege WHERE user_id=? AND datasource_name=? AND mode_name=? AND table_name=? AND privilege_symbol=?";
        Object[] params = new Object[] { userID, dataSrcName, schemaName, tableName, priv };
        return queryPrivileges(sql, params);
    }

    /* 获取指定机构有访问权限（privilege>0）或禁止权限（privilege<0）的表列列表 */
    private Collection<String> queryOrgTableFieldPrivileges(int orgID, String dataSrcName, String schemaName, String tableName, int priv) {
        String sql = "SELECT field_name FROM t_org_table_field_privilege WHERE org_id=? AND datasource_name=? AND mode_name=? AND table_name=? AND privilege_symbol=?";
        Object[] params = new Object[] { orgID, dataSrcName, schemaName, tableName, priv };
        return queryPrivileges(sql, params);
    }

    /* 获取指定角色有访问权限（privilege>0）或禁止权限（privilege<0）的表列列表 */
    private Collection<String> queryRoleTableFieldPrivileges(int[] roleIDs, String dataSrcName, String schemaName, String tableName, int priv) {
        // Role ids go first and then data source, schema, table and priv, hence capacity len + 4;
        // the parameter order must match the SQL text.
        int len = roleIDs.length;
        StringBuffer sqlbuf = new StringBuffer();
        sqlbuf.append("SELECT field_name FROM t_role_table_field_privilege WHERE role_id IN (");
        for(int i = 0; i < len; ++i) {
            sqlbuf.append("?");
            if( i == len - 1 ) {
                break;
            }
            sqlbuf.append(",");
        }
        sqlbuf.append(") AND datasource_name=? AND mode_name=? AND table_name=? AND privilege_symbol=?");
        List<Object> params = new ArrayList<Object>(len+4);
        for(int i = 0; i < len; ++i) {
            params.add(roleIDs[i]);
        }
        params.add(dataSrcName);
        params.add(schemaName);
        params.add(tableName);
        params.add(priv);

        return queryPrivileges(sqlbuf.toString(), params);
    }

   
    /* 按照给定SQL和参数查询，返回字符串结果列表 */
    private Collection<String> queryPrivileges(String sql, Object[] params) {
        // Wraps the array as a list so both parameter styles share the single query method below.
        return queryPrivileges(sql, Arrays.asList(params));
    }

    /* 按照给定SQL和参数查询，返回字符串结果列表 */
    private Collection<String> queryPrivileges(String sql, List params) {
        // Reads only column 1 of each row, so every caller's SQL must select the wanted name
        // first. It runs on the shared dbAccess, and any exception is printed and returns whatever
        // rows were read before it.
        Collection<String> list = new ArrayList<String>();

        try {
            ResultSet rs = dbAccess.executeQuery(sql, params);
            while( rs.next() ) {
                String str = rs.getString(1);  // 第1列为需要的名称
                list.add(str);
            }
            rs.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return list;
    }

}
