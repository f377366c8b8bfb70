/*
 * Resolves display aliases for data sources, data sets, data set fields, database tables and table
 * fields by looking up per-kind alias tables keyed by names plus a language value. Each public
 * getter builds a parameterized query and a parameter array whose order matches the placeholders,
 * then passes both to queryAlias. queryAlias returns the first row's alias, or the caller's
 * default name when no row matches or the query fails. All lookups share one DBAccess, which stays
 * open until release is called.
 */
package com.ixrotor.ngr.data.example;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.ngr.alias.IAliasManager;

import java.sql.ResultSet;
import java.util.Arrays;

/**
 * ClassName:DMAliasManager <br/>
 * Function: 别名管理实现类 <br/>
 *
 */

public class DMAliasManager implements IAliasManager {
    //数据库操作封装类
    private DBAccess dbAccess = new DBAccess();
    @Override
    public String getDBFieldAlias(String dataSourceName, String schemaName, String tableName, String fieldName, String language) {
        String sql = "SELECT alias FROM t_alias_table_field WHERE " +
                "datasource_name=? AND mode_name=? AND table_name=? AND field_name=? AND a_name=?";
        // Array positions must follow placeholder order: data source, schema, table, field,
        // language.
        String[] params = new String[5];
        params[0] = dataSourceName;
        params[1] = schemaName;
        params[2] = tableName;
        params[3] = fieldName;
        params[4] = language;
        return queryAlias(sql, params, fieldName);
    }

    @Override
    public String getDBTableAlias(String dataSourceName, String schemaName, String tableName, String language) {
        String sql = "SELECT alias FROM t_alias_table WHERE " +
                "datasource_name=? AND mode_name=? AND table_name=? AND a_name=?";
        String[] params = new String[4];
        params[0] = dataSourceName;
        params[1] = schemaName;
        params[2] = tableName;
        params[3] = language;
        return queryAlias(sql, params, tableName);
    }

    @Override
    public String getDSFieldAlias(String dataSourceName, String dataSetName, String fieldName, String language) {
        String sql = "SELECT alias FROM t_alias_dataset_field WHERE "
                + "datasource_name=? AND dataset_name=? AND field_name=? AND a_name=?";
        //字段名为dataSetName.fieldName的，仅取fieldName进行查询
        int startP = fieldName.indexOf(".") + 1;
        // With no dot, indexOf gives -1, so startP is 0 and the whole name is queried; only text
        // after the first dot is kept, so "ds.a.b" queries "a.b".
        String fd = fieldName.substring(startP);
        String[] params = new String[4];
        params[0] = dataSourceName;
        params[1] = dataSetName;
        params[2] = fd;
        params[3] = language;
        // The fallback is the full field name, prefix included, not the stripped fd.
        return queryAlias(sql, params, fieldName);
    }

    @Override
    public String getDataSetAlias(String dataSourceName, String dataSetName, String language) {
        String sql = "SELECT alias FROM t_alias_dataset WHERE "
                + "datasource_name=? AND dataset_name=? AND a_name=?";
        String[] params = new String[3];
        params[0] = dataSourceName;
        params[1] = dataSetName;
        params[2] = language;
        return queryAlias(sql, params, dataSetName);
    }

    @Override
    public String getDataSourceAlias(String dataSourceName, String language) {
        String sql = "SELECT alias FROM t_alias_datasource WHERE "
                + "source_name=? AND a_name=?";
        String[] params = new String[2];
        params[0] = dataSourceName;
        params[1] = language;
        return queryAlias(sql, params, dataSourceName);
    }

    @Override
    public void release() {
        //注意事项：用户需要在此方法中手工释放DBAccess
        if (dbAccess != null) {
            // This closes the DBAccess that every lookup uses, so it belongs after the last
            // lookup.
            dbAccess.close();
        }
    }

    /**
     * Only the first matching row is read; if that row's alias column is SQL NULL, getString
     * returns null rather than defValue.
     */
    private String queryAlias(String sql, String[] params, String defValue) {
        String alias = defValue;
        ResultSet rs = null;
        try {
            rs = dbAccess.executeQuery(sql, Arrays.asList(params));
            if (rs.next()) {
                alias = rs.getString(1);
            }
        } catch (Exception e) {
            //出现异常，也返回默认值
            alias = defValue;
            e.printStackTrace();
        } finally {
            // rs is still null when executeQuery threw; otherwise the result set is closed here
            // whether or not reading it succeeded.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return alias;
    }

}
