/*
 * Looks up display aliases for data sources, database tables and fields, data sets and data set
 * fields, falling back to the given name when no alias is found. Table, field and data source
 * lookups each fill a parameter array for a parameterised query and pass it to the shared getAlias
 * helper, which runs it on the instance's DBAccess and returns the first column of the first row.
 * Data set aliases instead come from scanning JSON resource rows on a DBAccess opened and closed
 * per call. Any query or close failure surfaces as a FendavikException, and release() closes the
 * shared connection object used by getAlias.
 */
package com.ixrotor.ngr.alias;

import com.fendavik.exception.FendavikException;
import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.log.GEZLoggerManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.json.JSONObject;

public class NGRAliasManager implements IAliasManager {

    /**
     * Shared by every getAlias call and left open between calls; only release() closes it.
     */
    private DBAccess dbAccess = new DBAccess();

    /**
     * The language argument becomes the a_name filter, and the data source name is also the
     * fallback when no alias row matches.
     */
    @Override
    public String getDataSourceAlias(String dataSourceName, String language) throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getDataSourceAlias(String dataSourceName, String language)"
                    , new Object[]{dataSourceName, language});
        String sql = "SELECT alias FROM t_alias_datasource WHERE source_name=? AND a_name=?";
        String[] params = {dataSourceName, language};
        String rlt = getAlias(sql, params, dataSourceName);
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDataSourceAlias(String dataSourceName, String language)返回值："
                    , new Object[]{rlt});
        return rlt;
    }

    /**
     * The fallback is the bare table name, so with no matching row the caller gets tableName back
     * unchanged.
     */
    @Override
    public String getDBTableAlias(String dataSourceName, String schemaName, String tableName, String language) throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getDBTableAlias(String dataSourceName, String schemaName,String tableName, String language)"
                    , new Object[]{dataSourceName, schemaName, tableName, language});

        String sql = "SELECT alias FROM t_alias_table WHERE datasource_name=? AND mode_name=? AND table_name=? AND a_name=?";
        String[] params = {dataSourceName, schemaName, tableName, language};
        String rlt = getAlias(sql, params, tableName);
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDBTableAlias(String dataSourceName, String schemaName,String tableName, String language)返回值：无"
                    , new Object[]{rlt});
        return rlt;
    }

    /**
     * All five arguments must match one row; otherwise getAlias returns fieldName.
     */
    @Override
    public String getDBFieldAlias(String dataSourceName, String schemaName, String tableName, String fieldName, String language) throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getDBFieldAlias(String dataSourceName, String schemaName,String tableName, String fieldName, String language)"
                    , new Object[]{dataSourceName, schemaName, tableName, fieldName, language});

        String sql = "SELECT alias FROM t_alias_table_field WHERE datasource_name=? AND mode_name=? AND table_name=? AND field_name=? AND a_name=?";
        String[] params = {dataSourceName, schemaName, tableName, fieldName, language};
        String rlt = getAlias(sql, params, fieldName);
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDBFieldAlias(String dataSourceName, String schemaName,String tableName, String fieldName, String language)返回值：无"
                    , new Object[]{rlt});
        return rlt;
    }

    /**
     * The language argument is only logged and never filters the search; the alias is the res_name
     * of the first matching resource row.
     */
    @Override
    public String getDataSetAlias(String dataSourceName, String dataSetName, String language) throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                    "进入方法getDataSetAlias(String dataSourceName, String dataSetName,String language)",
                    new Object[]{dataSourceName, dataSetName, language});
        String rlt = "";
        DBAccess dba = null;
        ResultSet rs = null;
        try {
            dba = new DBAccess();
            // Every row of this resource type is read and parsed, so cost grows with the number of
            // data set resources.
            String sql = "select res_name,res_json from t_res where res_type=10024";
            rs = dba.executeQuery(sql);
            String res_json = null;
            JSONObject datasetObj = null;
            //遍历查找
            while (rs.next()) {
                res_json = rs.getString("res_json");
                if (res_json == null || "".equals(res_json)) {
                    continue;
                }
                datasetObj = new JSONObject(res_json);
                // optString yields an empty string for a missing key, so rows without both keys
                // never match; a null dataSourceName or dataSetName throws here and is wrapped by
                // the catch below.
                if (dataSourceName.equals(datasetObj.optString("dataSourceName")) && dataSetName.equals(datasetObj.optString("dataSetName"))) {
                    rlt = rs.getString("res_name");
                    break;
                }
            }
            // With no matching row rlt is still the empty string, so the data set name itself is
            // returned, e.g. "sales" with no match returns "sales".
            if ("".equals(rlt) || rlt == null)
                rlt = dataSetName;
        } catch (Exception e) {
            // A malformed res_json in any row also lands here, ending the whole lookup instead of
            // skipping that row.
            throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "查询别名时，发生错误", e,
                    "{defValue:\"" + dataSetName + "\"}");
        } finally {
            // Close failures are rethrown from finally, so they replace any exception already
            // thrown from the try block.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", ex, "{}");
                }
            }
            if (dba != null) {
                try {
                    dba.close();
                } catch (Exception ex) {
                    throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", ex, "{}");
                }
            }
        }
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "方法getDataSetAlias(String dataSourceName, String dataSetName,String language)返回值：无"
                , new Object[]{rlt});
        return rlt;
    }

    @Override
    public String getDSFieldAlias(String dataSourceName, String dataSetName, String fieldName, String language) throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getDSFieldAlias(String dataSourceName, String dataSetName,String fieldName, String language)"
                , new Object[]{dataSourceName, dataSetName, fieldName, language});

        String sql = "SELECT alias FROM t_alias_dataset_field WHERE datasource_name=? AND dataset_name=? AND field_name=? AND a_name=?";
        // Strips everything up to the first dot, e.g. "ds1.amount" gives "amount"; with no dot
        // indexOf returns -1, so startP is 0 and the whole name is used.
        int startP = fieldName.indexOf(".") + 1;
        String fd = fieldName.substring(startP);
        String[] params = {dataSourceName, dataSetName, fd, language};
        // The fallback is the original fieldName with its prefix, while the query uses the
        // stripped name.
        String rlt = getAlias(sql, params, fieldName);
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDSFieldAlias(String dataSourceName, String dataSetName,String fieldName, String language)返回值：无"
                , new Object[]{rlt});
        return rlt;
    }

    /**
     * Binds params in order to the placeholders in sql, so the array length and order must match
     * the query text.
     */
    private String getAlias(String sql, String[] params, String defValue) throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAlias(String sql, String[] params, String defValue)", new Object[]{sql, params, defValue});
        String alias = defValue;
        ResultSet rs = null;
        try {
            rs = dbAccess.executeQuery(sql, Arrays.asList(params));
            // Only the first row is read; further matching rows are ignored, and with no row alias
            // stays defValue.
            if (rs.next()) {
                // A SQL NULL alias column makes getString return null, so callers can receive null
                // rather than the default.
                alias = rs.getString(1);
            }
        } catch (Exception ex) {
            alias = defValue;
            // The default value is embedded in the exception's detail string, so callers can
            // recover it from the error.
            throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "查询别名时，发生错误", ex, "{defValue:\"" + defValue + "\"}");
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", ex, "{}");
                }
            }
        }
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAlias(String sql, String[] params, String defValue)返回值：", new Object[]{alias});
        return alias;
    }

    /**
     * Closes the shared DBAccess used by the table, field, data source and data set field lookups;
     * getDataSetAlias opens its own and is not affected.
     */
    @Override
    public void release() {
        dbAccess.close();
    }
}
