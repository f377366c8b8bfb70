/*
 * Looks up data sources, schemas, tables and columns for web requests, using two databases: the
 * application database reached through DBAccess, and the target database opened per call through
 * RQConnection. The application database holds data source configs, alias names and user, org and
 * role privilege rows. The request-based getDBTables and getDBFields first collect privileges for
 * the session user, that user's org and each role. They then list the target database, keep only
 * matching names, and attach Simplified Chinese aliases where alias rows exist. Each lookup that
 * opens a target connection fetches its DataSource with getDataSource, encrypts the password again
 * before connecting, and closes the connection in a finally block. The schema name "全部" stands for
 * a source that lists no schemas and makes table listing and column queries run without a schema
 * prefix.
 */
package com.ixrotor.ngr.data;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.runqian.report4.usermodel.Types;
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
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class TDBDBManager implements IDBManager {
	//查询别名时使用的语言名
	private static final String SIMPLIFIED_CHINESE = "简体中文";
	
	/**
	 * 获取请求中指定的数据源、schema、表下当前用户有权限的字段
	 * @param request  请求，参数dataSource、schema、dbTable
	 * @return ColInfoBase 集合
	 */
	public List<ColInfoBase> getDBFields(HttpServletRequest request) {
		// Stays empty when the session has no user, so a request without sys_UserInfo gets no
		// columns rather than all of them.
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		RQConnection rqConnection = null;
		try {
			String dataSourceName = request.getParameter("dataSource");
			// The bytes are re-read as UTF-8 on the basis that the parameter was decoded as
			// ISO-8859-1. A missing parameter throws a NullPointerException here, which the catch
			// turns into an empty result.
			dataSourceName = new String(dataSourceName.getBytes("ISO-8859-1"), "UTF-8");
			String modelName = request.getParameter("schema");
			modelName = new String(modelName.getBytes("ISO-8859-1"), "UTF-8");
			String dbTableName = request.getParameter("dbTable");
			dbTableName = new String(dbTableName.getBytes("ISO-8859-1"), "UTF-8");
			//get auth user info and to find out the auth field
			UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
			if (ui != null) {
				String userId = ui.getUserId();
				//get user orgId and roles
				int orgId = DataSourceManager.getOrgIdByUserId(userId);
				List<Integer> roleIdList = DataSourceManager.getRoleIdByUserId(userId);
				//get auth field list with conditions
				List<String> authTableFieldList = new ArrayList<String>();
				// Field privileges are the union of rows for the user id, the org id and every
				// role id. A field granted more than once appears more than once, which does not
				// matter because the list is only used with contains.
				for(String authTableField : this.getAuthTableFields(dataSourceName, modelName, dbTableName, "user", userId)) {
					authTableFieldList.add(authTableField);
				}
				for(String authTableField : this.getAuthTableFields(dataSourceName, modelName, dbTableName, "org", orgId + "")) {
					authTableFieldList.add(authTableField);
				}
				for(Integer roleId : roleIdList) {
					for(String authDataSetField : this.getAuthTableFields(dataSourceName, modelName, dbTableName, "role", roleId + "")) {
						authTableFieldList.add(authDataSetField);
					}
				}

				// getDataSource returns the password decrypted, and it is encrypted again before
				// getARQConnect. A name with no t_datasource row gives null, so setPassword throws
				// and the method ends with an empty list.
				DataSource dataSource = this.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				rqConnection = dataSource.getARQConnect();
				// getColInfoBases returns nothing unless the schema and table are ones the
				// database itself lists.
				rlt = this.getColInfoBases(rqConnection, modelName, dbTableName);
				//keep only the authorized fields
				List<ColInfoBase> rltTemp = new ArrayList<ColInfoBase>();
				for (ColInfoBase colInfoBase : rlt) {
					String columnName = colInfoBase.getColName();
					// Matching is exact and case-sensitive, so a privilege row stored as ID does
					// not grant a column the driver reports as id.
					if (authTableFieldList.contains(columnName)) {
						rltTemp.add(colInfoBase);
					}
				}
				rlt = rltTemp;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			this.closeRQConnection(rqConnection);
		}
		return rlt;
	}

	/**
	 * 获取请求中指定数据源的所有的schema集
	 * @param request 请求，参数dataSource
	 * @return    schema集
	 */
	@SuppressWarnings("unchecked")
	public List<String> getDBSchemas(HttpServletRequest request) {
		List<String> rlt = new ArrayList<String>();
		RQConnection rqConnection = null;
		try {
			String dataSourceName = request.getParameter("dataSource");
			dataSourceName = new String(dataSourceName.getBytes("ISO-8859-1"), "UTF-8");
			DataSource dataSource = this.getDataSource(dataSourceName);
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			rqConnection = dataSource.getARQConnect();
			Vector schemaVector = rqConnection.listSchemas();
			for (int i = 0; i < schemaVector.size(); i++) {
				String schemaName = (String) schemaVector.get(i);
				rlt.add(schemaName);
			}
			// A source that reports no schemas gets the single entry "全部", which getDBTables and
			// getColInfoBases treat as listing and querying without a schema prefix.
			if (schemaVector.size() == 0) {
				rlt.add("全部");
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			this.closeRQConnection(rqConnection);
		}
		return rlt;
	}

	/**
	 * 获取请求中指定数据源的某个schema下当前用户有权限的表
	 * @param request 请求，参数dataSource、schema
	 * @return 表名及别名集
	 */
	@SuppressWarnings("unchecked")
	public List<NameAliasPair> getDBTables(HttpServletRequest request) {
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		RQConnection rqConnection = null;
		try {
			String dataSourceName = request.getParameter("dataSource");
			dataSourceName = new String(dataSourceName.getBytes("ISO-8859-1"), "UTF-8");
			String modelName = request.getParameter("schema");
			modelName = new String(modelName.getBytes("ISO-8859-1"), "UTF-8");
			//get auth user info and to find out the auth table
			UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
			if (ui != null) {
				String userId = ui.getUserId();
				//get user orgId and roles
				int orgId = DataSourceManager.getOrgIdByUserId(userId);
				List<Integer> roleIdList = DataSourceManager.getRoleIdByUserId(userId);
				//get auth table list with conditions
				List<String[]> authSchemaTableList = new ArrayList<String[]>();
				// Table privileges are {schema, table} pairs gathered for the user, the org and
				// each role, in that order.
				for(String[] authSchemaTable : this.getAuthSchemaTables(dataSourceName, "user", userId)) {
					authSchemaTableList.add(authSchemaTable);
				}
				for(String[] authSchemaTable : this.getAuthSchemaTables(dataSourceName, "org", orgId + "")) {
					authSchemaTableList.add(authSchemaTable);
				}
				for(Integer roleId : roleIdList) {
					for(String[] authSchemaTable : this.getAuthSchemaTables(dataSourceName, "role", roleId + "")) {
						authSchemaTableList.add(authSchemaTable);
					}
				}

				DataSource dataSource = this.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				rqConnection = dataSource.getARQConnect();
				Vector tableVector = null;
				// "全部" lists all tables by passing a null schema; any other value limits the
				// listing to that schema.
				if ("全部".equals(modelName)) {
					tableVector = rqConnection.listTableNames(false, null, false);
				} else {
					tableVector = rqConnection.listTableNames (false, modelName, false); 
				}
				// The driver's table list is filtered down to privileged tables and then paired
				// with Simplified Chinese aliases. Tables without an alias row keep their own name
				// as alias.
				List<String> tableNameList = new ArrayList<String>();
				for (int i = 0; i < tableVector.size(); i++) {
					String tableName = (String) tableVector.get(i);
					tableNameList.add(tableName);
				}
				//keep only the authorized tables
				tableNameList = this.filterTablesByAuth(authSchemaTableList, modelName, tableNameList);
				//get the tables alias
				rlt = this.getTableAliases(dataSourceName, modelName, tableNameList, SIMPLIFIED_CHINESE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			this.closeRQConnection(rqConnection);
		}
		return rlt;
	}

	/**
	 * 根据数据源名称从数据库中找到其配置并转化为DataSource对象
	 * @param name    数据源名称
	 * @return DataSource
	 */
	public DataSource getDataSource(String name) {
		// Stays null when no row matches the name; only the first matching row is used.
		DataSource rlt = null;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_datasource where name=?";
			List params = new ArrayList();
			params.add(name);
			rs = dba.executeQuery(sql, params);
			if (rs.next()) {
				// The config column is parsed by MyDataSource, the name is taken from its own
				// column, and the stored password is decrypted, so the returned object holds the
				// decrypted password until a caller encrypts it again.
				rlt = new MyDataSource(rs.getString("config"));
				rlt.setName(rs.getString("name"));			
				rlt.setPassword(PwdUtils.decrypt(rlt.getPassword()));
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			this.closeResources(dba, pstmt, rs);
		}
		return rlt;
	}

	/**
	 * 获取所有的数据源名称及别名
	 */
	public List<NameAliasPair> getDataSourceNames(HttpServletRequest request) {
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		// Left empty when DataSourceManager throws, in which case getDataSourceAliases skips its
		// query and an empty list is returned.
		List<String> dataSourceNameList = new ArrayList<String>();
		try {
			//get the data source names
			dataSourceNameList = DataSourceManager.getDataSourceNames();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//get the data source alias
		rlt = this.getDataSourceAliases(dataSourceNameList, SIMPLIFIED_CHINESE);
		return rlt;
	}

	/**
	 * Describes every column of schema.table by running select * and reading only the result set
	 * metadata; rows are never fetched. The names are concatenated into the SQL text, so
	 * isListedTable first restricts them to a schema and table the connection itself lists, and
	 * anything else returns an empty list. "全部" drops the schema prefix. The RQConnection stays
	 * open and the caller closes it.
	 */
	@SuppressWarnings("unchecked")
	public List<ColInfoBase> getColInfoBases(RQConnection rqConnection, String modelName, String tableName) {
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			if (!this.isListedTable(rqConnection, modelName, tableName)) {
				return rlt;
			}
			Connection con = rqConnection.getConnection();
			if ("全部".equals(modelName)) {
				sql = "select * from " + tableName;
			} else {
				sql = "select * from " + modelName + "." + tableName;
			}
			pstmt = con.prepareStatement(sql);
			rs = pstmt.executeQuery();
			//only the column metadata of the result is read
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			// JDBC metadata columns are 1-based, hence columnIndex + 1; for a three-column table
			// the loop reads columns 1, 2 and 3.
			for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
				ColInfoBase colInfo = new ColInfoBase();
				colInfo.setColName(metaData.getColumnName(columnIndex + 1));
				// The scale, meaning digits after the decimal point, is stored as the data
				// precision, and the display size is stored as the width.
				colInfo.setDataPrecision(metaData.getScale(columnIndex + 1));
				colInfo.setDataWidth(metaData.getColumnDisplaySize(columnIndex + 1));
				// isNullable returns columnNoNulls (0), columnNullable (1) or
				// columnNullableUnknown (2), so both nullable and unknown become true.
				colInfo.setNullable(metaData.isNullable(columnIndex + 1) != 0);
				colInfo.setDataType(Types.getTypeBySQLType(metaData.getColumnType(columnIndex + 1)));
				rlt.add(colInfo);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			this.closeResources(dba, pstmt, rs);
		}
		return rlt;
	}

	// ---------private method defination---------
	/**
	 * 判断schema及表是否在数据源列出的schema和表中
	 */
	private boolean isListedTable(RQConnection rqConnection, String modelName, String tableName) throws Exception {
		// Null names never match, so getColInfoBases builds no SQL from them.
		if (tableName == null || modelName == null) {
			return false;
		}
		Vector tableVector = null;
		if ("全部".equals(modelName)) {
			tableVector = rqConnection.listTableNames(false, null, false);
		} else {
			Vector schemaVector = rqConnection.listSchemas();
			// A named schema must appear in the connection's schema list before its tables are
			// consulted; a null schema list counts as no match.
			if (schemaVector == null || !schemaVector.contains(modelName)) {
				return false;
			}
			tableVector = rqConnection.listTableNames(false, modelName, false);
		}
		return tableVector != null && tableVector.contains(tableName);
	}
	/**
	 * 查询某表下有权限的字段
	 * @param conditionName  user、org 或 role
	 * @param conditionValue 对应的id
	 * @return 字段名集
	 */
	private List<String> getAuthTableFields(String dataSourceName, String modelName, String tableName, String conditionName, String conditionValue) {
		List<String> rlt = new ArrayList<String>();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The condition name picks both the privilege table and its id column; for example
			// "role" gives t_role_table_field_privilege filtered on role_id. Rows whose
			// privilege_symbol is -1 are excluded, so any other value grants the field.
			String sql = "select * from t_" + conditionName + "_table_field_privilege where datasource_name=? and mode_name=? and table_name=? and " + conditionName + "_id=? and privilege_symbol <> -1";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(modelName);
			params.add(tableName);
			params.add(conditionValue);
			rs = dba.executeQuery(sql, params);
			while(rs.next()) {
				rlt.add(rs.getString("field_name"));
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			this.closeResources(dba, ps, rs);
		}
		return rlt;
	}

	/**
	 * Keeps each listed table that has at least one privilege pair with the same table name and,
	 * when a concrete schema is given, the same schema; null, empty or "全部" accept any schema. The
	 * break adds each table at most once, and output follows the driver's order. Example: tables
	 * [A, B] and pairs [{s1, A}, {s2, B}] give [A] for schema s1 and [A, B] for schema "全部".
	 */
	@SuppressWarnings("unchecked")
	private List<String> filterTablesByAuth(List<String[]> authSchemaTableList, String schemaName, List<String> tableNameList) {
		List<String> rlt = new ArrayList<String>();
		for (String tableName : tableNameList) {
			for (String[] authSchemaTable : authSchemaTableList) {
				String authSchemaName = authSchemaTable[0];
				String authTableName = authSchemaTable[1];
				if ((schemaName == null || "全部".equals(schemaName) || "".equals(schemaName) || schemaName.equals(authSchemaName)) && tableName.equals(authTableName)) {
					rlt.add(tableName);
					break;
				}
			}
		}
		return rlt;
	}

	/**
	 * Looks up aliases in language aName for the given tables with one IN query, then gives every
	 * table without an alias row an alias equal to its name. Result order is alias rows in query
	 * order followed by unaliased tables in list order; a table with several alias rows appears
	 * once per row. An empty list skips the query and returns an empty list.
	 */
	@SuppressWarnings("unchecked")
	private List<NameAliasPair> getTableAliases(String dataSourceName, String schemaName, List<String> tableNameList, String aName) {
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		if (tableNameList.size() != 0) {
			DBAccess dba = new DBAccess();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				//构造查询别名的sql
				StringBuffer sb = new StringBuffer("select * from t_alias_table where a_name = ? and datasource_name = ? and mode_name = ? and table_name in(");
				// Builds one placeholder per table, n-1 times "?," plus a closing "?)", so three
				// tables give in(?,?,?). The size check above keeps an empty list from reaching
				// this point.
				for (int i = 0; i < tableNameList.size() - 1; i++) {
					sb.append("?,");
				}
				sb.append("?)");
				// Parameters follow placeholder order: language, data source, schema, then the
				// table names.
				List params = new ArrayList();
				params.add(aName);
				params.add(dataSourceName);
				params.add(schemaName);
				for (int i = 0; i < tableNameList.size(); i++) {
					params.add(tableNameList.get(i));
				}
				rs = dba.executeQuery(sb.toString(), params);
				while(rs.next()) {
					NameAliasPair nameAliasPair = new NameAliasPair();
					nameAliasPair.setName(rs.getString("table_name"));
					nameAliasPair.setAlias(rs.getString("alias"));
					rlt.add(nameAliasPair);
				}
				//对未取到别名的tableName，别名暂时给该tableName
				for (String tableName : tableNameList) {
					// A linear scan of the pairs collected so far, so cost grows with the number
					// of tables times the number of alias rows.
					boolean flag = false;
					for (NameAliasPair nameAliasPair : rlt) {
						if (tableName.equals(nameAliasPair.getName())) {
							//已经有别名了
							flag = true;
							break;
						}
					}
					if (flag) {
						continue;
					} else {
						NameAliasPair nameAliasPair = new NameAliasPair();
						nameAliasPair.setName(tableName);
						nameAliasPair.setAlias(tableName);
						rlt.add(nameAliasPair);
					}
				}
			} catch(SQLException e) {
				e.printStackTrace();
			} finally {
				this.closeResources(dba, ps, rs);
			}
		}
		return rlt;
	}

	/**
	 * Follows the same pattern as getTableAliases for data sources. It filters t_alias_datasource
	 * on language and source_name, reads the name from datasource_name, then gives each source
	 * without a row its own name as alias.
	 */
	@SuppressWarnings("unchecked")
	private List<NameAliasPair> getDataSourceAliases(List<String> dataSourceNameList, String aName) {
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		if (dataSourceNameList.size() != 0) {
			DBAccess dba = new DBAccess();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				//构造查询别名的sql
				StringBuffer sb = new StringBuffer("select * from t_alias_datasource where a_name = ? and source_name in(");
				// Same placeholder scheme as for tables: two sources give in(?,?).
				for (int i = 0; i < dataSourceNameList.size() - 1; i++) {
					sb.append("?,");
				}
				sb.append("?)");
				List params = new ArrayList();
				params.add(aName);
				for (int i = 0; i < dataSourceNameList.size(); i++) {
					params.add(dataSourceNameList.get(i));
				}
				rs = dba.executeQuery(sb.toString(), params);
				while(rs.next()) {
					NameAliasPair nameAliasPair = new NameAliasPair();
					nameAliasPair.setName(rs.getString("datasource_name"));
					nameAliasPair.setAlias(rs.getString("alias"));
					rlt.add(nameAliasPair);
				}
				//对未取到别名的dataSourceName，别名暂时给该dataSourceName。
				for (String dataSourceName : dataSourceNameList) {
					boolean flag = false;
					for (NameAliasPair nameAliasPair : rlt) {
						if (dataSourceName.equals(nameAliasPair.getName())) {
							//已经有别名了
							flag = true;
							break;
						}
					}
					if (flag) {
						continue;
					} else {
						NameAliasPair nameAliasPair = new NameAliasPair();
						nameAliasPair.setName(dataSourceName);
						nameAliasPair.setAlias(dataSourceName);
						rlt.add(nameAliasPair);
					}
				}
			} catch(SQLException e) {
				e.printStackTrace();
			} finally {
				this.closeResources(dba, ps, rs);
			}
		}
		return rlt;
	}

	/**
	 * 查询有权限的数据源（权限标记不为-1）
	 * @param conditionName  user、org 或 role
	 * @param conditionValue 对应的id
	 * @return 数据源名集
	 */
	private List<String> getAuthDataSources(String conditionName, String conditionValue) {
		List<String> rlt = new ArrayList<String>();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// As in the other privilege queries, conditionName selects both
			// t_<condition>_datasource_privilege and its <condition>_id column, and -1 marks a row
			// that grants nothing.
			String sql = "select * from t_" + conditionName + "_datasource_privilege where  " + conditionName + "_id=? and privilege_symbol <> -1";
			List params = new ArrayList();
			params.add(conditionValue);
			rs = dba.executeQuery(sql, params);
			while(rs.next()) {
				rlt.add(rs.getString("datasource_name"));
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			this.closeResources(dba, ps, rs);
		}
		return rlt;
	}

	/**
	 * 查询当前数据源下有权限的表
	 * @param conditionName  user、org 或 role
	 * @param conditionValue 对应的id
	 * @return {schema, 表名} 集
	 */
	private List<String[]> getAuthSchemaTables(String dataSourceName, String conditionName, String conditionValue) {
		List<String[]> rlt = new ArrayList<String[]>();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Each row becomes a {mode_name, table_name} pair, which filterTablesByAuth reads by
			// index 0 and 1.
			String sql = "select * from t_" + conditionName + "_table_privilege where datasource_name=? and " + conditionName + "_id=? and privilege_symbol <> -1";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(conditionValue);
			rs = dba.executeQuery(sql, params);
			while(rs.next()) {
				rlt.add(new String[] {rs.getString("mode_name"), rs.getString("table_name")});
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			this.closeResources(dba, ps, rs);
		}
		return rlt;
	}

	
	/**
	 * Closes the result set, the statement and the DBAccess in that order. Any argument may be
	 * null, and a failure closing one is printed without stopping the next.
	 */
	private void closeResources(DBAccess dba, Statement ps, ResultSet rs) {
		if(rs != null) {
			try {
				rs.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		if(ps != null) {
			try {
				ps.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		if(dba != null) {
			dba.close();
		}
	}

	/**
	 * Closes the JDBC connection held by the RQConnection. A null argument is ignored and a
	 * failed close is printed.
	 */
	private void closeRQConnection(RQConnection rqConnection) {
		if (rqConnection != null) {
			try {
				Connection con = rqConnection.getConnection();
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getTablesDataFilter(String dataSourceName, String schemaName, String tableName, UserIdentity userIdentity) throws Exception {
		return null;
	}

	@Override
	public int getOrgIdByUserId(String userId) {
		return 0;
	}

	@Override
	public List<Integer> getRoleIdByUserId(String userId) {
		return null;
	}

	@Override
	public void addTableColumnEditStyle(String dataSourceName, String schemaName, String tableName, String columnName, String editor, String editorArg, String editorConfig, String editorConfigArg) {
	}

	@Override
	public String getTableColumnEditStyle(String dataSource, String schemaName, String tableName, String fieldName) {
		return null;
	}

	@Override
	public List<String> getTableRelation(String dataSourceName,
			String schemaName, String tableName) {
		return null;
	}

	@Override
	public void release() {
		
	}

	@Override
	public List<String> getDBFields(HttpServletRequest request,
			String dataSourceName, String schemaName, String tableName) {
		// Unlike the request-only getDBFields, no privilege filtering is applied: every column
		// name getColInfoBases reports is returned, and any failure gives an empty list.
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		List<String> authTableFieldList = new ArrayList<String>();
		RQConnection rqConnection = null;
		try {
			DataSource dataSource = this.getDataSource(dataSourceName);
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			rqConnection = dataSource.getARQConnect();
			rlt = this.getColInfoBases(rqConnection, schemaName, tableName);
			for (ColInfoBase colInfoBase : rlt) {
				String columnName = colInfoBase.getColName();
				authTableFieldList.add(columnName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.closeRQConnection(rqConnection);
		}
		return authTableFieldList;
	}

	@Override
	public List<String> getDBSchemas(HttpServletRequest request, String dataSourceName) {
		// Works like getDBSchemas(request) but takes the source name directly, without UTF-8
		// re-decoding; a source with no schemas still yields the single "全部" entry.
		List<String> rlt = new ArrayList<String>();
		RQConnection rqConnection = null;
		try {
			DataSource dataSource = this.getDataSource(dataSourceName);
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			rqConnection = dataSource.getARQConnect();
			Vector schemaVector = rqConnection.listSchemas();
			for (int i = 0; i < schemaVector.size(); i++) {
				String schemaName = (String) schemaVector.get(i);
				rlt.add(schemaName);
			}
			if (schemaVector.size() == 0) {
				rlt.add("全部");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.closeRQConnection(rqConnection);
		}
		return rlt;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List<String> getDBTables(HttpServletRequest request,
			String dataSourceName, String schemaName) {
		// Returns the table list for the schema with no privilege check and no aliases; "全部" again
		// means a listing with a null schema.
		List<String> tableNameList = new ArrayList<String>();
		RQConnection rqConnection = null;
		try {
			DataSource dataSource = this.getDataSource(dataSourceName);
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			rqConnection = dataSource.getARQConnect();
			Vector tableVector = null;
			if ("全部".equals(schemaName)) {
				tableVector = rqConnection.listTableNames(false, null, false);
			} else {
				tableVector = rqConnection.listTableNames (false, schemaName, false); 
			}
			for (int i = 0; i < tableVector.size(); i++) {
				String tableName = (String) tableVector.get(i);
				tableNameList.add(tableName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.closeRQConnection(rqConnection);
		}
		return tableNameList;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List<String> getDataSources(HttpServletRequest request) {
		// Raw data source names from DataSourceManager, without aliases; the list stays empty when
		// that call throws.
		List<String> dataSourceNameList = new ArrayList<String>();
		try {
			//get the data source names
			dataSourceNameList = DataSourceManager.getDataSourceNames();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataSourceNameList;
	}

	@Override
	public String getUserId(HttpServletRequest req) {
		// getSession() creates a session when none exists. With no sys_UserInfo attribute the
		// result is the empty string, not null.
		UserInfo ui = (UserInfo) req.getSession().getAttribute("sys_UserInfo");
		String userId = "";
		if (ui != null) {
			userId = ui.getUserId();
		}
		return userId;
	}
}
