/*
 * Reads and maintains named alias sets kept in database tables. Each set is a row of t_alias,
 * keyed by a_name and carrying a language, and it maps real names of data sources, schemas,
 * tables, table fields, data sets and data set fields to display aliases held in the t_alias_*
 * tables. Callers use the single instance from getInstance. Most methods open their own DBAccess,
 * run one parameterised statement (rename and delete run several under startTransaction/commit),
 * and release the result set and DBAccess through closeResources in a finally block. The default
 * set name is stored in t_var under var_name 'defAlias', and only getAllTableAlias also connects
 * to the data source itself to list its schemas.
 */
package com.ixrotor.ngr.alias;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.ixrotor.common.log.GEZLoggerManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The only field is the static instance, and every method keeps its DBAccess, result set and
 * parameters in locals. Calls therefore share no data beyond the database, and the synchronized
 * methods share the instance's monitor.
 */
public class AliasManager {

	/**
	 * Created eagerly when the class loads. getInstance always returns this same object, whose
	 * monitor is the lock used by getAliasMaxId and addAlias.
	 */
	private static AliasManager instance = new AliasManager();

	/**
	 * Module tag passed to every log call and to every FendavikException thrown in this class.
	 */
	public static final String MODULE_ALIAS = "aliasModule";

	/**
	 * Private, so the object in the static field is the only instance.
	 */
	private AliasManager() {
	}

	public static AliasManager getInstance() {
		return instance;
	}

	/**
	 * Closes the result set first and then the DBAccess, skipping either when null, and rethrows a
	 * close failure as FendavikException. Because callers run it in finally, an exception thrown
	 * here replaces any exception already propagating from their try block.
	 */
	private void closeResources(ResultSet rs, DBAccess dba)
			throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法close(ResultSet rs,DBAccess dba)",
						new Object[] { rs, dba });
		// rs is null when the query failed before returning, and always null for the update-only
		// methods (setDefAlias, addAlias, updateAlias, deleteAlias), which never assign it.
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				throw new FendavikException(MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", e,
						"{}");
			}
		}
		if (dba != null) {
			try {
				dba.close();
			} catch (Exception e) {
				throw new FendavikException(MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", e,
						"{}");
			}
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法close(ResultSet rs,DBAccess dba)返回值：无", new Object[0]);
	}

	/**
	 * 判断是否存在指定的别名集
	 * 
	 * @param code
	 *            别名集名称
	 * @return boolean
	 * @throws FendavikException
	 */
	public boolean hasAlias(String code) throws FendavikException {
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法hasAlias(String code)",
				new Object[] { code });
		boolean rlt = false;
		DBAccess dba = null;
		ResultSet rs = null;
		// Every parameter list in this class is filled in the same order as the ? placeholders of
		// its SQL. For example, getDataSourceAlias adds dataSourceName before code to match
		// source_name=? and a_name=?, so reordering either side breaks the match.
		List<String> paramList = new ArrayList<String>();
		paramList.add(code);
		try {
			dba = new DBAccess();
			String sql = "select * from t_alias where a_name=?";
			rs = dba.executeQuery(sql, paramList);
			// Only existence matters: the first row sets true and any further rows are not read,
			// while no row leaves false.
			if (rs.next()) {
				rlt = true;
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "判断是否包含指定别名时，发生错误",
					e, "{a_name:\"" + code + "\"}");
		} finally {
			// Runs after both success and failure, so rs and dba may still be null here.
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法hasAlias(String code)返回值:",
				new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取别名为code中的所有数据源别名
	 * 
	 * @param code
	 *            语言编码
	 * @return List<NameAliasPair>
	 * @throws FendavikException
	 */
	public List<NameAliasPair> getAllDataSourceAlias(String code)
			throws FendavikException {
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"进入方法getAllDataSourceAlias(String code)",
				new Object[] { code });
		// Returned empty, never null, when the set has no data-source alias rows.
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(code);
			dba = new DBAccess();
			String sql = "select * from t_alias_datasource where a_name=?";
			rs = dba.executeQuery(sql, paramList);
			// One pair per row, with source_name as the real name and alias as its display text.
			while (rs.next()) {
				rlt.add(new NameAliasPair(rs.getString("source_name"), rs
						.getString("alias")));
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取所有数据源别名时，发生错误",
					e, "{a_name:\"" + code + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAllDataSourceAlias返回值:",
				new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取数据源中所有模式的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @return List<NameAliasPair>
	 * @throws FendavikException
	 */
	public List<NameAliasPair> getAllSchemaAlias(String code,
			String dataSourceName) throws FendavikException {
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"进入方法getAllSchemaAlias(String code,String dataSourceName)",
				new Object[] { code, dataSourceName });
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			dba = new DBAccess();
			paramList.add(code);
			paramList.add(dataSourceName);
			// Both keys narrow the rows to one data source within one alias set; each row yields
			// schema_name and alias.
			String sql = "select * from t_alias_schema where a_name=? and datasource_name=?";
			rs = dba.executeQuery(sql, paramList);
			while (rs.next()) {
				rlt.add(new NameAliasPair(rs.getString("schema_name"), rs
						.getString("alias")));
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取所有数据源模式别名，发生错误",
					e, "{a_name:\"" + code + "\",datasource_name:\""
							+ dataSourceName + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getAllSchemaAlias(String code,String dataSourceName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取数据源别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @return String
	 * @throws FendavikException
	 */
	public String getDataSourceAlias(String code, String dataSourceName)
			throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getDataSourceAlias(String code, String dataSourceName)",
						new Object[] { code, dataSourceName });
		// Starts as an empty string so that a missing row falls through to the fallback below.
		String rlt = "";
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(dataSourceName);
			paramList.add(code);
			dba = new DBAccess();
			String sql = "select *  from t_alias_datasource where source_name=? and a_name=?";
			rs = dba.executeQuery(sql, paramList);
			if (rs.next()) {
				rlt = rs.getString("alias");
			}
			// Falls back to the real name both when no row matched and when the stored alias is
			// null or empty. For example, no row for source ds1 in set A returns ds1.
			if ("".equals(rlt) || rlt == null) {
				rlt = dataSourceName;
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取数据源别名时，发生错误", e,
					"{a_name:\"" + code + "\",datasource_name:\""
							+ dataSourceName + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getAllSchemaAlias(String code, String dataSourceName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取数据源下各模式中所有表的别名，按模式名分组；数据源无模式时归入“全部”
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @return Map<String, List<NameAliasPair>>
	 * @throws FendavikException
	 */
	public Map<String, List<NameAliasPair>> getAllTableAlias(String code,
			String dataSourceName) throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getAllTableAlias(String code, String dataSourceName)",
						new Object[] { code, dataSourceName });
		// A HashMap, so the key order of the result does not follow the order in which listSchemas
		// returned the schemas.
		Map<String, List<NameAliasPair>> rlt = new HashMap<String, List<NameAliasPair>>();
		// Called before the try block, so a FendavikException from getDataSource propagates
		// without the wrapping below. It returns null for the name 其他数据源 or when t_datasource has
		// no matching row.
		DataSource dataSource = getDataSource(dataSourceName);
		RQConnection rqConnection = null;
		try {
			// Re-applies PwdUtils.encrypt to the password that getDataSource passed through
			// PwdUtils.decrypt. This happens before getARQConnect opens the connection.
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			rqConnection = dataSource.getARQConnect();
			// Schema names come from the live data source, not from the alias tables, so a schema
			// with no alias rows still gets a key mapped to an empty list.
			Vector schemaNames = rqConnection.listSchemas();
			// One alias query per schema. For example, schemas s1 and s2 yield keys s1 and s2,
			// each mapped to the rows whose mode_name equals that schema.
			for (int i = 0; i < schemaNames.size(); ++i) {
				String modelName = (String) schemaNames.get(i);
				rlt.put(modelName,
						getAllTableAlias(code, dataSourceName, modelName));
			}
			// A data source reporting no schemas gets the single key 全部, looked up with mode_name
			// 全部. Table aliases for such sources must therefore be stored under that schema name
			// to be found.
			if (schemaNames.size() == 0)
				rlt.put("全部",
						getAllTableAlias(code, dataSourceName, "全部"));
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取指定数据源下所有数据表的别名", e,
					"{language:\"" + code + "\",dataSourceName:\""
							+ dataSourceName + "\"}");
		} finally {
			// The connection is closed whether or not the loop succeeded; it stays null when the
			// failure came before getARQConnect returned.
			if (rqConnection != null)
				rqConnection.close();
		}

		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getAllTableAlias(String code, String dataSourceName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * Builds a DataSource from the config column of the t_datasource row with the given name. It
	 * then sets its name from the row's name column and replaces the password parsed from config
	 * with its PwdUtils.decrypt result.
	 */
	private DataSource getDataSource(String dataSourceName)
			throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getDataSource(String dataSourceName)",
						new Object[] { dataSourceName });
		// This name returns null at once, without touching the database.
		if ("其他数据源".equals(dataSourceName)) {
			return null;
		}
		DataSource rlt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_datasource where name=?";
			List sqlparams = new ArrayList();
			sqlparams.add(dataSourceName);
			rs = dba.executeQuery(sql, sqlparams);
			// Only the first matching row is used; when there is none, null is returned.
			if (rs.next()) {
				rlt = new DataSource(rs.getString("config"));
				rlt.setName(rs.getString("name"));
				rlt.setPassword(PwdUtils.decrypt(rlt.getPassword()));
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取指定的数据源时，发生错误", e,
					"{name:\"" + dataSourceName + "\"}");

		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDataSource(String dataSourceName)返回值:",
				new Object[] { rlt });
		return rlt;
	}
	
	/**
	 * 获取数据源中所有表的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @param schemaName
	 *            模式名称
	 * @return List<NameAliasPair>
	 * @throws FendavikException
	 */
	public List<NameAliasPair> getAllTableAlias(String code,
			String dataSourceName, String schemaName) throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getAllTableAlias(String code, String dataSourceName, String schemaName)",
						new Object[] { code, dataSourceName, schemaName });
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		DBAccess dba = null;
		ResultSet rs = null;
		List params = new ArrayList();
		try {
			dba = new DBAccess();
			// The mode_name condition is always appended here. Callers must therefore pass the
			// schema the rows were stored under, such as 全部 for sources without schemas, as the
			// two-argument getAllTableAlias does.
			String sql = "select *  from t_alias_table where datasource_name=? and a_name=? ";
			params.add(dataSourceName);
			params.add(code);
			params.add(schemaName);
			sql += " and mode_name=? ";
			rs = dba.executeQuery(sql, params);
			// One pair per row, with table_name as the real name and alias as its display text.
			while (rs.next()) {
				rlt.add(new NameAliasPair(rs.getString("table_name"), rs
						.getString("alias")));
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取指定数据源模式下所有数据表的别名时，发生错误",
					e, "{a_name:\"" + code + "\",datasource_name:\""
							+ dataSourceName + "\",mode_name:\"" + schemaName
							+ "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getAllTableAlias(String code, String dataSourceName, String schemaName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取该数据表的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @param schemaName
	 *            模式名
	 * @param tableName
	 *            数据表真名
	 * @return String
	 * @throws FendavikException
	 */
	public String getDBTableAlias(String code, String dataSourceName,
			String schemaName, String tableName) throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getDBTableAlias(String code, String dataSourceName, String schemaName, String tableName)",
						new Object[] { code, dataSourceName, schemaName,
								tableName });
		// Starts as an empty string, but both branches below overwrite it, so it is never returned
		// as is.
		String rlt = "";
		DBAccess dba = null;
		ResultSet rs = null;
		List params = new ArrayList();
		try {
			dba = new DBAccess();
			String sql = "select *  from t_alias_table where datasource_name=? and a_name=? and table_name=?";
			params.add(dataSourceName);
			params.add(code);
			params.add(tableName);
			// When schemaName is null the mode_name condition is left out. The lookup then matches
			// the table under any schema, and the first row returned wins.
			if (schemaName != null) {
				params.add(schemaName);
				sql += " and mode_name=? ";
			}
			rs = dba.executeQuery(sql, params);
			// Falls back to tableName only when no row matches. A matching row's alias is returned
			// exactly as stored, including null or empty, unlike getDataSourceAlias, which also
			// replaces those.
			if (rs.next()) {
				rlt = rs.getString("alias");
			} else {
				rlt = tableName;
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取指定数据源模式下所有数据表的别名时，发生错误",
					e, "{a_name:\"" + code + "\",datasource_name:\""
							+ dataSourceName + "\",mode_name:\"" + schemaName
							+ "\",table_name:\"" + tableName + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getDBTableAlias(String code, String dataSourceName, String schemaName, String tableName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取数据表中的所有数据字段的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @param schemaName
	 *            模式名称
	 * @param tableName
	 *            数据表名称
	 * @return List<NameAliasPair>
	 * @throws FendavikException
	 */
	public List<NameAliasPair> getAllFieldAlias(String code,
			String dataSourceName, String schemaName, String tableName)
			throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getAllFieldAlias(String code, String dataSourceName, String schemaName, String tableName)",
						new Object[] { code, dataSourceName, schemaName,
								tableName });
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		DBAccess dba = null;
		ResultSet rs = null;
		List params = new ArrayList();
		try {
			dba = new DBAccess();
			// As in the three-argument getAllTableAlias, the schema condition is always present,
			// so schemaName must equal the stored mode_name for any row to match.
			String sql = "select *  from t_alias_table_field where datasource_name=? and a_name=? and table_name=?";
			params.add(dataSourceName);
			params.add(code);
			params.add(tableName);
			params.add(schemaName);
			sql += " and mode_name=? ";
			rs = dba.executeQuery(sql, params);
			// One pair per row, with field_name as the real name and alias as its display text.
			while (rs.next()) {
				rlt.add(new NameAliasPair(rs.getString("field_name"), rs
						.getString("alias")));
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR,
					"获取指定数据源的数据表下，所有数据字段的别名时，发生错误", e, "{a_name:\""
							+ code + "\",datasource_name:\"" + dataSourceName
							+ "\",mode_name:\"" + schemaName + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getAllFieldAlias(String code, String dataSourceName, String schemaName, String tableName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取数据表中，该数据字段的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @param schemaName
	 *            模式名称
	 * @param tableName
	 *            数据表名称
	 * @param fieldName
	 *            数据字段名称
	 * @return String
	 * @throws FendavikException
	 */
	public String getFieldAlias(String code, String dataSourceName,
			String schemaName, String tableName, String fieldName)
			throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getFieldAlias(String code, String dataSourceName, String schemaName, String tableName, String fieldName)",
						new Object[] { code, dataSourceName, schemaName,
								tableName, fieldName });
		String rlt = "";
		DBAccess dba = null;
		ResultSet rs = null;
		List params = new ArrayList();
		try {
			dba = new DBAccess();
			String sql = "select *  from t_alias_table_field where datasource_name=? and a_name=? and table_name=? and field_name=? ";
			params.add(dataSourceName);
			params.add(code);
			params.add(tableName);
			params.add(fieldName);
			// As in getDBTableAlias, a null schemaName drops the mode_name condition, so the field
			// is matched under any schema and the first row wins.
			if (schemaName != null) {
				params.add(schemaName);
				sql += " and mode_name=? ";
			}
			rs = dba.executeQuery(sql, params);
			// The alias of the first matching row is returned as stored; only a missing row falls
			// back to fieldName.
			if (rs.next()) {
				rlt = rs.getString("alias");
			} else {
				rlt = fieldName;
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取指定数据源模式下所有数据表的别名时，发生错误",
					e, "{a_name:\"" + code + "\",datasource_name:\""
							+ dataSourceName + "\",mode_name:\"" + schemaName
							+ "\",field_name:\"" + fieldName + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getFieldAlias(String code, String dataSourceName, String schemaName, String tableName, String fieldName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取数据源下，所有数据集的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @return List<NameAliasPair>
	 * @throws FendavikException
	 */
	public List<NameAliasPair> getAllDataSetAlias(String code,
			String dataSourceName) throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getAllDataSetAlias(String code, String dataSourceName)",
						new Object[] { code, dataSourceName });
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(dataSourceName);
			paramList.add(code);
			dba = new DBAccess();
			// Data sets are keyed by data source and alias set only; no schema takes part in this
			// lookup.
			String sql = "select *  from t_alias_dataset where datasource_name=? and a_name=?";
			rs = dba.executeQuery(sql, paramList);
			while (rs.next()) {
				// One pair per row, with dataset_name as the real name and alias as its display
				// text.
				rlt.add(new NameAliasPair(rs.getString("dataset_name"), rs
						.getString("alias")));
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR,
					"获取指定数据源下，所有数据集的别名时，发生错误", e, "{a_name:\"" + code
							+ "\",datasource_name:\"" + dataSourceName + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"方法getAllDataSetAlias(String code, String dataSourceName)返回值:",
				new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取该数据集的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @param dataSetName
	 *            数据集名称
	 * @return String
	 * @throws FendavikException
	 */
	public String getDataSetAlias(String code, String dataSourceName,
			String dataSetName) throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getDataSetAlias(String code, String dataSourceName, String dataSetName)",
						new Object[] { code, dataSourceName, dataSetName });
		// Starts as an empty string so that a missing row reaches the fallback below.
		String rlt = "";
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(dataSourceName);
			paramList.add(code);
			paramList.add(dataSetName);
			dba = new DBAccess();
			String sql = "select *  from t_alias_dataset where datasource_name=? and a_name=? and dataset_name=?";
			rs = dba.executeQuery(sql, paramList);
			if (rs.next()) {
				rlt = rs.getString("alias");
			}
			// Same fallback rule as getDataSourceAlias: no row, or a null or empty alias, returns
			// dataSetName.
			if ("".equals(rlt) || rlt == null) {
				rlt = dataSetName;
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取指定数据集的别名时，发生错误", e,
					"{a_name:\"" + code + "\",datasource_name:\""
							+ dataSourceName + "\",dataset_name:\""
							+ dataSetName + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getDataSetAlias(String code, String dataSourceName, String dataSetName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取数据集中所有字段的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @param dataSetName
	 *            数据集名称
	 * @return List<NameAliasPair>
	 * @throws FendavikException
	 */
	public List<NameAliasPair> getAllDSFieldAlias(String code,
			String dataSourceName, String dataSetName) throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getAllDSFieldAlias(String code, String dataSourceName, String dataSetName)",
						new Object[] { code, dataSourceName, dataSetName });
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(dataSourceName);
			paramList.add(dataSetName);
			paramList.add(code);
			dba = new DBAccess();
			// Here dataset_name comes before a_name in the SQL, and paramList follows that order,
			// with code added last.
			String sql = "select *  from t_alias_dataset_field where datasource_name=? and dataset_name=?  and a_name=?";
			rs = dba.executeQuery(sql, paramList);
			// One pair per row, with field_name as the real name and alias as its display text.
			while (rs.next()) {
				rlt.add(new NameAliasPair(rs.getString("field_name"), rs
						.getString("alias")));
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR,
					"获取指定数据集下，所有数据集字段的别名时，发生错误", e, "{a_name:'" + code
							+ "\",datasource_name:\"" + dataSourceName
							+ "\",dataset_name:\"" + dataSetName + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getAllDSFieldAlias(String code, String dataSourceName, String dataSetName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取指定数据集字段的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @param dataSetName
	 *            数据集名称
	 * @param fieldName
	 *            字段名称
	 * @return String
	 * @throws FendavikException
	 */
	public String getDSFieldAlias(String code, String dataSourceName,
			String dataSetName, String fieldName) throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getDSFieldAlias(String code, String dataSourceName, String dataSetName, String fieldName)",
						new Object[] { code, dataSourceName, dataSetName,
								fieldName });
		String rlt = "";
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(dataSourceName);
			paramList.add(dataSetName);
			paramList.add(fieldName);
			paramList.add(code);
			dba = new DBAccess();
			// Four keys pin a single field of one data set in one alias set.
			String sql = "select *  from t_alias_dataset_field where datasource_name=? and dataset_name=? and field_name=? and a_name=?";
			rs = dba.executeQuery(sql, paramList);
			// Only a missing row falls back to fieldName; a matching row's alias is returned as
			// stored.
			if (rs.next()) {
				rlt = rs.getString("alias");
			} else {
				rlt = fieldName;
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取指定数据集字段的别名时，发生错误",
					e, "{a_name:\"" + code + "\",datasource_name:\""
							+ dataSourceName + "\",dataset_name:\""
							+ dataSetName + "\",field_name:\"" + fieldName
							+ "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getDSFieldAlias(String code, String dataSourceName, String dataSetName, String fieldName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取指定模式的别名
	 * 
	 * @param code
	 *            语言编码
	 * @param dataSourceName
	 *            数据源名称
	 * @param modelName
	 *            模式名称
	 * @return String
	 * @throws FendavikException
	 */
	public String getSchemaAlias(String code, String dataSourceName,
			String modelName) throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法getSchemaAlias(String code, String dataSourceName, String modelName)",
						new Object[] { code, dataSourceName, modelName });
		// Unlike the other single-name lookups, there is no fallback: when no row matches, the
		// empty string is returned rather than modelName.
		String rlt = "";
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(dataSourceName);
			paramList.add(modelName);
			paramList.add(code);
			dba = new DBAccess();
			String sql = "select *  from t_alias_schema where datasource_name=? and schema_name=? and  a_name=?";
			rs = dba.executeQuery(sql, paramList);
			if (rs.next()) {
				rlt = rs.getString("alias");
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取指定模式的别名时，发生错误", e,
					"{a_name:\"" + code + "\",datasource_name:\""
							+ dataSourceName + "\",mode_name:\"" + modelName
							+ "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法getSchemaAlias(String code, String dataSourceName, String modelName)返回值:",
						new Object[] { rlt });
		return rlt;
	}

	/**
	 * 获取所有别名集，按id升序排列，每项为“别名集名称;语言”
	 * 
	 * @return List<String>
	 * @throws FendavikException
	 */
	public List<String> getAllAlias() throws FendavikException {
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAllAlias()",
				new Object[] {});
		List<String> aliaslist = new ArrayList<String>();
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			// Ordered by id ascending, which with addAlias's max-plus-one ids is the order in
			// which sets were added.
			String sql = "select *  from t_alias order by id asc";
			rs = dba.executeQuery(sql);
			while (rs.next()) {
				// Each entry joins a_name and language with a semicolon; for example, set A with
				// language L gives "A;L". A null column appears as "null" through string
				// concatenation.
				aliaslist.add(rs.getString("a_name") + ";"
						+ rs.getString("language"));
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取别名集时，发生错误", e, "{}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAllAlias()返回值:",
				new Object[] { aliaslist });
		return aliaslist;
	}

	/**
	 * 获取系统当前默认的别名集名称
	 * 
	 * @return String
	 * @throws FendavikException
	 */
	public String getDefAlias() throws FendavikException {
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getDefAlias()",
				new Object[] {});
		// Returned when t_var has no defAlias row.
		String defAlias = "简体中文";
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			String sql = "select var_value from t_var where var_name = 'defAlias'";
			rs = dba.executeQuery(sql);
			// If several defAlias rows exist, the last one read wins.
			while (rs.next()) {
				defAlias = rs.getString("var_value");
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取系统当前默认别名集时，发生错误",
					e, "{var_name:\"defAlias\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDefAlias()返回值:",
				new Object[] { defAlias });
		return defAlias;
	}

	/**
	 * 设置系统当前的别名集默认
	 * 
	 * @param aliasName
	 *            别名集名称
	 * @throws FendavikException
	 */
	public void setDefAlias(String aliasName) throws FendavikException {
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法setDefAlias(String aliasName)",
				new Object[] { aliasName });
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(aliasName);
			dba = new DBAccess();
			// Only updates. If no defAlias row exists nothing is written, and getDefAlias keeps
			// returning its built-in fallback.
			String sql = "update t_var set var_value= ? where var_name = 'defAlias'";
			dba.executeUpdate(sql, paramList);
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "设置系统当前默认别名集时，发生错误",
					e, "{var_name:\"defAlias\",var_value:\"" + aliasName + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.log(MODULE_ALIAS, GEZLoggerManager.LOGLEVEL_DEBUG,
				"方法setDefAlias(String aliasName)返回值:无");
	}

	/**
	 * 获取当前语言别名集表中最后的ID值
	 * 
	 * @return int
	 * @throws FendavikException
	 */
	private synchronized int getAliasMaxId() throws FendavikException {
		// Reads every id in ascending order and keeps the last one, which is the largest; an empty
		// table gives 0. It is called only from addAlias, which already holds the same lock, and
		// Java monitors are reentrant.
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAliasMaxID()",
				new Object[] {});
		int rsInt = 0;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			String sql = "select id from t_alias order by id asc";
			rs = dba.executeQuery(sql);
			while (rs.next()) {
				rsInt = rs.getInt("id");
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取t_alias的最大id时，发生错误",
					e, "{id:\"id\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAliasMaxID()返回值:",
				new Object[] { rsInt });
		return rsInt;
	}

	/**
	 * 增加语言别名集
	 * 
	 * @param a_name
	 *            别名集名称
	 * @param language
	 *            语言
	 * @throws FendavikException
	 */
	public synchronized void addAlias(String a_name, String language) throws FendavikException {
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"进入方法addAlias(String a_name, String language)",
				new Object[] { a_name, language });
		DBAccess dba = null;
		ResultSet rs = null;
		// Read under the lock that addAlias holds, so two addAlias calls on this instance cannot
		// compute the same id; the lock does not cover writers outside this object. For example,
		// ids 1, 2 and 5 give 6, and an empty table gives 1.
		int maxID = this.getAliasMaxId();
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(language);
			paramList.add(a_name);
			// The new id is bound as a string, like the other parameters.
			paramList.add(new Integer(maxID + 1).toString());
			// A separate DBAccess from the one getAliasMaxId used, so the id read and the insert
			// do not share one DBAccess.
			dba = new DBAccess();
			String sql = "insert into t_alias(language,a_name,id) values(?,?,?)";
			dba.executeUpdate(sql, paramList);
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "增加别名集时，发生错误", e,
					"{language:\"" + language + "\",a_name:\"" + a_name + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"方法addAlias(String a_name, String language)返回值:无", new Object[] {});
	}

	/**
	 * 更改语言别名，同时更新各别名表中的引用
	 * 
	 * @param old_a_name
	 *            原有的语言别名
	 * @param a_name
	 *            新的语言别名
	 * @param language
	 * @throws FendavikException
	 */
	public void updateAlias(String old_a_name, String a_name, String language)
			throws FendavikException {
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"进入方法updateAlias(String old_a_name, String a_name, String language)",
						new Object[] { old_a_name, a_name, language });
		DBAccess dba = null;
		ResultSet rs = null;
		// The six tables whose a_name column refers to an alias set. deleteAlias keeps its own
		// copy of this list, so a new alias table has to be added to both.
		String[] tableArray = new String[] { "t_alias_dataset",
				"t_alias_dataset_field", "t_alias_datasource",
				"t_alias_schema", "t_alias_table", "t_alias_table_field" };
		try {
			dba = new DBAccess();
			List<String> paramList = new ArrayList<String>();
			paramList.add(a_name);
			paramList.add(language);
			paramList.add(old_a_name);
			String sql = "update t_alias set a_name=?,language=? where a_name=?";
			// All statements up to commit run between startTransaction and commit, and any
			// exception triggers rollback below. The set row, its child references and the
			// default-set variable therefore change as one unit.
			dba.startTransaction();
			dba.executeUpdate(sql, paramList);
			// Each pass runs the same rename, with the table name concatenated in from the fixed
			// array above, so no caller input reaches the SQL text.
			for (int i = 0; i < tableArray.length; i++) {
				List<String> paramListOther = new ArrayList<String>();
				paramListOther.add(a_name);
				paramListOther.add(old_a_name);
				String sqlOther = "update " + tableArray[i]
						+ " set a_name=? where a_name=?";
				dba.executeUpdate(sqlOther, paramListOther);
			}
			// The system alias set, when it is the renamed one, moves with it.
			List<String> paramListVar = new ArrayList<String>();
			paramListVar.add(a_name);
			paramListVar.add(old_a_name);
			String sqlVar = "update t_var set var_value=? where var_name='defAlias' and var_value=?";
			dba.executeUpdate(sqlVar, paramListVar);
			dba.commit();
			dba.endTransaction();
		} catch (Exception e) {
			// dba is null only when the DBAccess constructor itself failed, in which case no
			// statement ran.
			if (dba != null)
				dba.rollback();
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "更新别名集时，发生错误", e,
					"{old_a_name:\"" + old_a_name + "\",a_name:\"" + a_name
							+ "\",language:\"" + language + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager
				.logEnterMethod(
						MODULE_ALIAS,
						GEZLoggerManager.LOGLEVEL_DEBUG,
						"方法updateAlias(String old_a_name, String a_name, String language)返回值:无",
						new Object[] {});
	}

	/**
	 * 删除语言别名
	 * 
	 * @param a_name
	 *            语言别名
	 * @throws FendavikException
	 */
	public void deleteAlias(String a_name) throws FendavikException {
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"进入方法deleteAlias(String a_name)", new Object[] { a_name });
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		String[] tableArray = new String[] { "t_alias_dataset",
				"t_alias_dataset_field", "t_alias_datasource",
				"t_alias_schema", "t_alias_table", "t_alias_table_field" };
		try {
			dba = new DBAccess();
			paramList.add(a_name);
			// Removes the set row and then every row of the six alias tables carrying that a_name.
			// The defAlias entry in t_var is not touched, so it can still name the deleted set.
			String sql = "delete from t_alias where a_name=?";
			dba.startTransaction();
			dba.executeUpdate(sql, paramList);
			for (int i = 0; i < tableArray.length; i++) {
				List<String> paramListOther = new ArrayList<String>();
				paramListOther.add(a_name);
				String sqlOther = "delete from " + tableArray[i]
						+ " where a_name=?";
				dba.executeUpdate(sqlOther, paramListOther);
			}
			dba.commit();
			dba.endTransaction();
		} catch (Exception e) {
			// Undoes any deletes already run when a later one fails, before the error is wrapped
			// and rethrown.
			if (dba != null)
				dba.rollback();
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "删除别名集时，发生错误", e,
					"{a_name:\"" + a_name + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法deleteAlias(String a_name)返回值:无",
				new Object[] {});
	}

	/**
	 * 获取指定别名集，格式为“别名集名称;语言”，不存在时返回空串
	 * 
	 * @param a_name
	 *            别名集名称
	 * @return String
	 * @throws FendavikException
	 */
	public String getAlias(String a_name) throws FendavikException {
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAlias(String a_name)",
				new Object[] { a_name });
		String rlt = "";
		DBAccess dba = null;
		ResultSet rs = null;
		List<String> paramList = new ArrayList<String>();
		try {
			paramList.add(a_name);
			dba = new DBAccess();
			String sql = "select *  from t_alias where a_name=?";
			rs = dba.executeQuery(sql, paramList);
			if (rs.next()) {
				// Same "name;language" format as getAllAlias; when no row matches, the initial
				// empty string is returned.
				rlt = rs.getString("a_name") + ";" + rs.getString("language");
			}
		} catch (Exception e) {
			throw new FendavikException(MODULE_ALIAS,
					GEZLoggerManager.LOGLEVEL_ERROR, "获取别名时，发生错误", e, "{a_name:\""
							+ a_name + "\"}");
		} finally {
			closeResources(rs, dba);
		}
		GEZLoggerManager.logEnterMethod(MODULE_ALIAS,
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAlias(String a_name)返回值:",
				new Object[] { rlt });
		return rlt;
	}
}
