/*
 * Keeps data-source definitions in the t_datasource table and works out which of them a user may
 * see. It also clears a source's rows from the privilege, alias, table and relation tables when
 * the source is deleted, and stores and walks the table relations kept in tableRelations. Stored
 * configs are parsed into MyDataSource objects with their passwords decrypted, and the methods
 * that open a connection encrypt the password again first. A user's visible sources are the union
 * of the user, role and org grant rows, minus any name with a deny row at one of those levels.
 * Query methods create their own DBAccess and release it in finally, except
 * grantDataSourcePrivilege, which reuses the one addDataSource passes in.
 */
package com.ixrotor.ngr.data.managers;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.ixrotor.common.log.Logger;
import com.ixrotor.eds.domain.DBTable;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.access.UserIdentity;
import com.ixrotor.ngr.data.model.MyDataSource;
import com.ixrotor.ngr.data.util.SetPrivilete;
import com.ixrotor.schedule.utils.RequestUtil;
import com.ixrotor.utils.IDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member except getTableByDs is static, so the class is normally used without an instance.
 */
public class DataSourceManager {

	public static final String MODULE_DATASOURCE = "DataSourceModule";

	/**
	 * 返回系统所有数据源的名称
	 * 
	 * @return
	 * @throws Exception
	 */
	public static List<String> getDataSourceNames() throws Exception {
		// Collects every name in t_datasource in database order; any failure is printed and
		// rethrown to the caller.
		List<String> SourceNames = new ArrayList<String>();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select name from t_datasource";
			rs = dba.executeQuery(sql);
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

	/**
	 * 删除数据源以及相关表
	 * 
	 * @return
	 * @throws Exception
	 */
	public static boolean deleteDataSourceRelation(String dataSourceName)
			throws Exception {
		// Returns true once every delete has run; a failure propagates as an exception instead, so
		// false is never returned.
		boolean rlt = false;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		// 所有涉及的关系表名 (例如权限、表管理、eds模块的t_eds_dbtable、表关联中的tableRelations)
		String[] tableNames = { "t_org_datasource_privilege",
				"t_org_table_privilege", "t_org_table_field_privilege",
				"t_org_data_privilege", "t_role_datasource_privilege",
				"t_role_table_privilege", "t_role_table_field_privilege",
				"t_role_data_privilege", "t_user_datasource_privilege",
				"t_user_table_privilege", "t_user_table_field_privilege",
				"t_user_data_privilege", "t_alias_datasource",
				"t_alias_table", "t_alias_table_field", "t_eds_dbtable",
				"tableRelations" };
		// conditionNames[i] is the key column for tableNames[i]. Both arrays hold 17 entries and
		// must stay aligned: t_alias_datasource (entry 13) is matched on source_name,
		// t_eds_dbtable on Table_DataSource and tableRelations on dataSourceName.
		String[] conditionNames = { "datasource_name", "datasource_name",
				"datasource_name", "datasource_name", "datasource_name",
				"datasource_name", "datasource_name", "datasource_name",
				"datasource_name", "datasource_name", "datasource_name",
				"datasource_name", "source_name", "datasource_name",
				"datasource_name", "Table_DataSource", "dataSourceName" };
		try {
			dba = new DBAccess();
			// 删除所有涉及的表
			for (int i = 0; i < tableNames.length; i++) {
				// Only the fixed table and column names from the arrays are concatenated into the
				// SQL; the data-source name is bound as a parameter, one delete per table.
				sql = "delete  from " + tableNames[i] + " where "
						+ conditionNames[i] + "=?";
				List sqlparams = new ArrayList();
				sqlparams.add(dataSourceName);
				dba.executeUpdate(sql, sqlparams);
			}

			// 删除数据源下的所有数据集

			sql = "select * from t_dataset where datasource_name = ?";

			List sqlparams = new ArrayList();
			sqlparams.add(dataSourceName);
			rs = dba.executeQuery(sql, sqlparams);

			// Each dataset under this source is removed one at a time through
			// DataSetManager.deleteDataSet rather than by a bulk delete, so that method's
			// per-dataset work runs for every row.
			while (rs.next()) { // 循环删除所有的数据集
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
	 * 返回登录用户权限内的数据源名称
	 * 
	 * @param userIdentity
	 * @return
	 * @throws Exception
	 */
	public static List<String> getDataSourceNames(UserIdentity userIdentity)
			throws Exception {
		// Builds the visible names in two phases. First comes the union of names granted with
		// privilege_symbol 1 to the user, to each of the user's roles and to the org, with
		// contains checks keeping each name once. Then any name that isAccessible rejects is
		// dropped.
		List<String> SourceNames = new ArrayList<String>();

		// 获取登录用户权限内部件
		for (String us : getDataSourcesByUserId(((UserInfo) userIdentity)
				.getUserID())) {
			if (!SourceNames.contains(us)) {
				SourceNames.add(us);
			}
		}

		for (Integer ry : ((UserInfo) userIdentity).getRoleID()) {
			for (String rs : getDataSourcesByRoleId(ry)) {
				if (!SourceNames.contains(rs)) {
					SourceNames.add(rs);
				}
			}
		}

		for (String os : getDataSourcesByOrgId(((UserInfo) userIdentity)
				.getOrgID())) {
			if (!SourceNames.contains(os)) {
				SourceNames.add(os);
			}
		}

		// 判断用户是否有该模块所有部件的操作权限
		List<String> delDsNames = new ArrayList<String>();
		// Rejected names are gathered first and removed in a second loop, because removing inside
		// this index loop would shift later entries down. For [A, B, C] with A and B rejected,
		// removing A at i=0 would move B to index 0, and i=1 would then test C, so B would stay.
		for (int i = 0; i < SourceNames.size(); i++) {
			String s_name = SourceNames.get(i);
			if (!isAccessible(userIdentity, s_name)) {
				delDsNames.add(s_name);
			}
		}

		// 删除不可访问部件名称
		for (int i = 0; i < delDsNames.size(); i++) {
			String delDsName = delDsNames.get(i);
			SourceNames.remove(delDsName);
		}
		return SourceNames;

	}

	/**
	 * 检查用户是否有该模块可访问的部件
	 * 
	 * @param userIdentity
	 * @param s_name
	 * @return true or false;
	 */
	private static boolean isAccessible(UserIdentity userIdentity,
			String s_name) {

		// Deny check: returns false as soon as a privilege_symbol -1 row for s_name is found,
		// first for the user, then for each role in order, then for the org. It returns true only
		// when none of the three levels has such a row, and a SQLException also yields false.
		boolean rlt = false;

		// 依据用户ID权限
		String u_id = ((UserInfo) userIdentity).getUserID();
		List roles = ((UserInfo) userIdentity).getRoleID();
		int org_id = ((UserInfo) userIdentity).getOrgID();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		String sql = null;
		ResultSet rs = null;
		try {

			// 判断用户权限
			sql = "select * from t_user_datasource_privilege where user_id=? and datasource_name=? and privilege_symbol = -1";
			List params = new ArrayList();
			params.add(u_id);
			params.add(s_name);
			rs = dba.executeQuery(sql, params);
			if (rs.next()) {
				return rlt;
			}

			// 判断角色权限
			for (int i = 0; i < roles.size(); i++) {

				// Null role entries are skipped; the others go through String.valueOf and
				// Integer.parseInt, so the bound parameter is an int whatever the list's element
				// type.
				Object r_id_obj = roles.get(i);
				if (r_id_obj != null) {

					String r_id = String.valueOf(r_id_obj);
					int r_id_int = -10000;
					if (r_id != null) {
						r_id_int = Integer.parseInt(r_id);
					}

					sql = "select * from t_role_datasource_privilege where role_id=?"
							+ " and datasource_name=? and privilege_symbol = -1";

					List params2 = new ArrayList();
					params2.add(r_id_int);
					params2.add(s_name);
					rs = dba.executeQuery(sql, params2);
					if (rs.next()) {
						return rlt;
					}

				}
			}

			// 判断组织权限
			sql = "select * from t_org_datasource_privilege where org_id=?"
					+ " and datasource_name=? and privilege_symbol = -1";
			List params2 = new ArrayList();
			params2.add(org_id);
			params2.add(s_name);
			rs = dba.executeQuery(sql, params2);
			// Reaching the org check with no deny row there is the only path that sets rlt to
			// true.
			if (!rs.next()) {
				rlt = true;
				return rlt;
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(dba, ps, rs);
		}
		return rlt;
	}

	/**
	 * 返回系统所有数据源
	 * 
	 * @return
	 */
	public static List<DataSource> getDataSources() {
		// Returns every stored source ordered by update_time, which the write methods here store
		// as the text of Date.toLocaleString. On an error the trace is printed and the rows read
		// so far are returned.
		List<DataSource> rlt = new ArrayList();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_datasource order by update_time";
			rs = dba.executeQuery(sql);

			while (rs.next()) {
				MyDataSource dataSource = new MyDataSource(rs
						.getString("config"));
				dataSource.setName(rs.getString("name"));
				dataSource.setUpdateTime(rs.getString("update_time"));
				// The password is held encrypted inside config, and the returned objects carry it
				// decrypted; getTables and getModelList encrypt it again before they connect.
				dataSource.setPassword(PwdUtils.decrypt(dataSource
						.getPassword()));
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
	 * 返回登录用户权限内的数据源
	 * 
	 * @param userIdentity
	 * @throws Exception
	 */
	public static List<DataSource> getDataSources(UserIdentity userIdentity)
			throws Exception {
		List<DataSource> rlt = new ArrayList<DataSource>();

		List<String> dataSourceNames = getDataSourceNames(userIdentity);
		// The query is built only for a non-empty list, because with zero names the loop below
		// would leave the text ending in an unclosed "in(".
		if (dataSourceNames.size() > 0) {
			DBAccess dba = new DBAccess();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				String sql = "select * from t_datasource where name in(";
				// Appends one placeholder per name and closes the list on the last one; for three
				// names the text ends in "in(?,?,?)".
				for (int i = 0; i < dataSourceNames.size(); i++) {
					if (i == dataSourceNames.size() - 1) {
						sql += "?)";
					} else {
						sql += "?,";
					}
				}
				List params2 = new ArrayList();
				for (int i = 0; i < dataSourceNames.size(); i++) {
					params2.add(dataSourceNames.get(i));
				}

				rs = dba.executeQuery(sql, params2);
				// Rows come back in database order, not in the order of dataSourceNames. Unlike
				// the unfiltered overload, errors here are not caught and propagate to the caller.
				while (rs.next()) {
					MyDataSource dataSource = new MyDataSource(rs
							.getString("config"));
					dataSource.setName(rs.getString("name"));
					dataSource.setUpdateTime(rs.getString("update_time"));
					dataSource.setPassword(PwdUtils.decrypt(dataSource
							.getPassword()));
					rlt.add(dataSource);
				}
			} finally {
				close(dba, ps, rs);
			}
		}

		return rlt;
	}

	/**
	 * 通过数据源名称返回数据源
	 * 
	 * @param dataSourceName
	 * @return
	 */
	public static DataSource getDataSource(String dataSourceName) {
		// The literal name 其他数据源 returns null without touching the database.
		if("其他数据源".equals(dataSourceName)){
			return null;
		}
		// Null is also returned when no row matches or reading fails. Unlike getDataSources, no
		// update time is set on the result.
		DataSource rlt = null;

		// dataSourceName数据源名称
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			// 查询指定数据源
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
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (dba != null) {
				dba.close();
			}
		}

		return rlt;
	}

	/**
	 * 遍历数据源下的表
	 * 
	 * @param datasource
	 * @param modelName
	 * @return
	 */
	public static ArrayList<DBTable> getTables(String datasource,
			String modelName, String tableName) {
		ArrayList<DBTable> dbtlist = new ArrayList<DBTable>();
		DBTable dbt = null;
		Connection conn = null;

		DBAccess dba = new DBAccess();
		// getDataSource hands back a decrypted password, so it is encrypted again here before
		// getConnection is called.
		DataSource ds = getDataSource(datasource);
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = ds.getConnection();

			String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
			// The schema filter applies only when modelName is non-null and not 全部. The name
			// filter applies whenever tableName is not the empty string and matches a substring,
			// so "ord" becomes "%ord%" and matches "sales_orders".
			if (modelName != null && !"全部".equals(modelName)) {
				sql = sql + " and Table_Schema=?";
			}
			if (!"".equals(tableName)) {
				sql = sql + " and Table_Name like ?";
			}
			// Parameters are added under the same conditions and in the same order as the SQL
			// pieces above, so the two blocks must change together.
			List sqlparams = new ArrayList();
			sqlparams.add(datasource);
			if (modelName != null && !"全部".equals(modelName)) {
				sqlparams.add(modelName);
			}
			if (!"".equals(tableName)) {
				sqlparams.add("%" + tableName + "%");
			}

			// The table rows are read from T_EDS_DBTable through DBAccess, not through conn.
			rs = dba.executeQuery(sql, sqlparams);
			while (rs.next()) {
				dbt = new DBTable();
				dbt.setTable_Name(rs.getString("Table_Name"));
				dbt.setTable_DataSource(rs.getString("Table_DataSource"));
				dbt.setTable_Alias(rs.getString("Table_Alias"));
				dbt.setTable_ID(rs.getInt("Table_ID"));
				dbt.setTable_Comment(rs.getString("Table_Comment"));
				dbtlist.add(dbt);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns null rather than an empty list, so callers must tell the two
			// apart.
			return null;
		} finally {
			close(dba, pstmt, rs);
			// conn is closed here separately because close releases only the DBAccess, the
			// statement and the result set.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return dbtlist;
	}

	// 通过listSchemas查询数据源下的所有模式
	public static List<String> getModelList(DataSource dataSource) {
		List<String> modelList = new ArrayList<String>();
		// A null source gives an empty list straight away.
		if (dataSource == null) {
			return modelList;
		}
		// 对dataSource属性重新赋值
		DataSource source = getDataSource(dataSource.getName());
		if (source == null) {
			return modelList;
		}
		// 密码重新加密
		source.setPassword(PwdUtils.encrypt(source.getPassword()));

		RQConnection rqc = null;
		try {
			// Failures to connect or to list schemas are swallowed, and a null connection or a
			// null schema list both return the empty list.
			rqc = source.getARQConnect();
		} catch (Exception localException) {
		}
		if (rqc == null) {
			return modelList;
		}
		Vector localVector = null;
		try {
			localVector = rqc.listSchemas();
		} catch (Exception localException1) {
		} finally {
			// The connection is closed in finally whether or not listSchemas succeeds.
			rqc.close();
		}
		if (localVector == null) {
			return modelList;
		}
		String str;
		for (int i = 0; i < localVector.size(); i++) {
			str = localVector.get(i).toString();
			// 反斜杠转义
			str = str.replaceAll("\\\\", "\\\\\\\\");
			// Blank schema names are shown as 全部. If the database lists no schemas, a single 全部
			// entry is added, so the returned list is never empty at this point.
			modelList.add("".equals(str.trim()) ? "全部" : str.trim());
		}
		if ((localVector.size() == 0)) {
			modelList.add("全部");
		}
		return modelList;
	}

	/**
	 * 添加数据源,以配置串作为参数
	 * 
	 * @param config
	 */
	public static String addDataSource(
			String config) throws Exception {

		// The config string is parsed into a DataSource. Its parsed name becomes the row key and
		// the returned value, and its toString is what is stored as config.
		DataSource rlt = new DataSource(config);

		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			sql = "insert into t_datasource(name,config,update_time) values(?,?,?)";
			List params2 = new ArrayList();
			params2.add(rlt.getName());
			params2.add(rlt.toString());
			// Unlike the DataSource overload, this path makes no DataSourceManager2 call and
			// grants no privilege.
			params2.add(new Date().toLocaleString());
			dba.executeUpdate(sql, params2);
		} finally {
			close(dba, pstmt, null);
		}
		return rlt.getName();
	}

	/**
	 * 删除指定数据源
	 * 
	 * @param dataSourceName
	 * @return
	 */
	public static boolean deleteDataSource(String dataSourceName)
			throws Exception {
		boolean rlt = false;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			// The t_datasource row is deleted first, then deleteDataSourceRelation clears
			// dependent rows and datasets. If that step throws, the main-row delete has already
			// been issued and the DataSourceManager2 call is skipped.
			sql = "delete  from t_datasource where name=?";
			List params2 = new ArrayList();
			params2.add(dataSourceName);
			dba.executeUpdate(sql, params2);
			// 进行关系表删除操作
			deleteDataSourceRelation(dataSourceName);

			rlt = true;
			// 要删除全局map中的DataSource
			DataSourceManager2.removeDataSourceFromGlobalConext(dataSourceName);
		} finally {
			close(dba, pstmt, null);
		}
		return rlt;
	}

	/**
	 * 更新数据源信息
	 * 
	 * @return
	 */
	public static boolean updateDataSource(String dataSourceName, String config) {
		boolean rlt = false;
		// The name inside config may differ from dataSourceName, in which case the update renames
		// the row, which is matched by its old name. Any error is printed and false is returned,
		// and no DataSourceManager2 call is made.
		DataSource dataSource = new DataSource(config);
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "update t_datasource set name=?, config=? ,update_time=? where name=?";
			List params2 = new ArrayList();
			params2.add(dataSource.getName());
			params2.add(dataSource.toString());
			params2.add(new Date().toLocaleString());
			params2.add(dataSourceName);
			dba.executeUpdate(sql, params2);

			rlt = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, rs);
		}
		return rlt;
	}

	/**
	 * 关闭资源
	 * 
	 * @param dba
	 * @param ps
	 * @param rs
	 */
	public static void close(DBAccess dba, Statement ps, ResultSet rs) {
		// Closes the result set, then the statement, then the DBAccess. Each is skipped when null,
		// and SQLExceptions are only printed, so a failure on one does not stop the rest.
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

	/**
	 * 通过用户ID查询组织ID
	 * 
	 * @param userId
	 * @return
	 */
	public static int getOrgIdByUserId(String userId) {
		// Takes org_id from the first rt_orguser row only; 0 is returned when the user has no row
		// or the query fails.
		int rlt = 0;
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from rt_orguser where user_id=?";
			List params2 = new ArrayList();
			params2.add(userId);
			rs = dba.executeQuery(sql, params2);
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
	 * 通过用户ID查询角色ID集合
	 * 
	 * @param userId
	 * @return
	 */
	public static List<Integer> getRoleIdByUserId(String userId) {
		// Every rt_roleuser row for the user adds a role_id; the list is empty when there are no
		// rows or the query fails.
		List<Integer> rlt = new ArrayList<Integer>();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from rt_roleuser where user_id=?";
			List params2 = new ArrayList();
			params2.add(userId);
			rs = dba.executeQuery(sql, params2);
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
	 * 通过用户ID查询数据源名称集合
	 * 
	 * @param userId
	 * @return
	 */
	public static List<String> getDataSourcesByUserId(String userId) {
		// Only grant rows (privilege_symbol 1) are read. Duplicates are kept here, and
		// getDataSourceNames(UserIdentity) removes them.
		List<String> rlt = new ArrayList<String>();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_user_datasource_privilege where user_id=? and privilege_symbol = 1";
			List params2 = new ArrayList();
			params2.add(userId);
			rs = dba.executeQuery(sql, params2);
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
	 * 通过角色ID查询数据源名称集合
	 * 
	 * @param roleId
	 * @return
	 */
	public static List<String> getDataSourcesByRoleId(int roleId) {
		// Same grant-row read as getDataSourcesByUserId, keyed by role_id; an empty list is
		// returned on error.
		List<String> rlt = new ArrayList<String>();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_role_datasource_privilege where role_id=? and privilege_symbol = 1";
			List params2 = new ArrayList();
			params2.add(roleId);
			rs = dba.executeQuery(sql, params2);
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
	 * 通过组织ID查询数据源名称集合
	 * 
	 * @param orgId
	 * @return
	 */
	public static List<String> getDataSourcesByOrgId(int orgId) {
		// Same grant-row read, keyed by org_id; an empty list is returned on error.
		List<String> rlt = new ArrayList<String>();
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_org_datasource_privilege where org_id=? and privilege_symbol = 1";
			List params2 = new ArrayList();
			params2.add(orgId);
			rs = dba.executeQuery(sql, params2);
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
	 * @param dataSource
	 * @param oldDataSourceName
	 */
	public static void updateDataSource(DataSource dataSource,
			String oldDataSourceName) {
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "update t_datasource set name=?, config=? ,update_time=? where name=?";
			List params2 = new ArrayList();
			params2.add(dataSource.getName());
			params2.add(dataSource.toString());
			params2.add(new Date().toLocaleString());
			params2.add(oldDataSourceName);
			dba.executeUpdate(sql, params2);
			// 更新datasource到全局监控中
			if (!dataSource.getName().equals(oldDataSourceName)) {
				DataSourceManager2.removeDataSourceFromGlobalConext(oldDataSourceName);
			}
			DataSourceManager2.addDataSourceToGlobalConext(dataSource);
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are rethrown unchecked, so the caller sees the failure and not just a printed
			// trace.
			throw new RuntimeException(e);
		} finally {
			close(dba, pstmt, rs);
		}

	}

	/**
	 * @param dataSource
	 */
	public static void addDataSource(DataSource dataSource) {
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			// The insert, the DataSourceManager2 registration and the grant run in that order on
			// the one DBAccess. If the grant fails, nothing done before it is undone here, and the
			// error is rethrown unchecked.
			sql = "insert into t_datasource(name,config,update_time) values(?,?,?)";
			List params2 = new ArrayList();
			params2.add(dataSource.getName());
			params2.add(dataSource.toString());
			params2.add(new Date().toLocaleString());
			dba.executeUpdate(sql, params2);
			// 放入全局map
			DataSourceManager2.addDataSourceToGlobalConext(dataSource);

			// 授予当前用户该数据源的访问权限
			grantDataSourcePrivilege(dataSource.getName(), dba);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			close(dba, pstmt, null);
		}

	}

	/**
	 * 设置数据源用户权限
	 * 
	 * @param dsName
	 * @param dba
	 * @throws Exception
	 */
	private static void grantDataSourcePrivilege(String dsName, DBAccess dba)
			throws Exception {
		// Gives the caller's DBAccess to SetPrivilete so the grant runs on the same connection,
		// and does not close it, since the caller's finally does. The user comes from
		// RequestUtil.getUserId, and the 1 passed matches the privilege_symbol value that the
		// getDataSourcesBy queries select.
		SetPrivilete sp = new SetPrivilete();
		try {
			sp.dba = dba;
			// 设定数据源用户访问权限
			sp.setDataSourcePriUser(RequestUtil.getUserId(), dsName, 1);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 判断数据源名称是否存在
	 * 
	 * @param name
	 * @return
	 */
	public static boolean isDataSourceNameOrDataSetNameExist(String name) {
		// Queries only t_datasource, with the same query as isDataSourceNameExist; false is
		// returned on no match or on error.
		boolean rlt = false;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_datasource where name = ?";

			List params2 = new ArrayList();
			params2.add(name);
			rs = dba.executeQuery(sql, params2);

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

	/**
	 * 判断数据源名称是否存在
	 * 
	 * @param name
	 * @return
	 */
	public static boolean isDataSourceNameExist(String name) {
		// True when a t_datasource row has exactly this name; errors are printed and give false.
		boolean rlt = false;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_datasource where name = ?";

			List params2 = new ArrayList();
			params2.add(name);
			rs = dba.executeQuery(sql, params2);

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

	/**
	 * 获取表间关系
	 * 
	 * @param dataSourceName
	 * @param modelName
	 * @param tableName
	 * @return
	 */
	public static List<String> getTableRelationList(String dataSourceName,
			String modelName, String tableName) {
		DBAccess dba = null;
		String sql = "";
		ResultSet rs = null;
		// Returns only the exp column of each matching relation row.
		List<String> expList = new ArrayList<String>();
		List params = new ArrayList();
		try {
			dba = new DBAccess();
			params.add(dataSourceName);
			params.add(tableName); // 表名
			// A modelName that is null, empty or the text "null" drops the schema filter, so the
			// table's relations in every schema are returned.
			if (modelName == null || "".equals(modelName)
					|| "null".equals(modelName)) {
				sql = "select * from tableRelations where dataSourceName=? "
						+ " and tableName=?";
			} else {
				params.add(modelName); // schema名
				sql = "select * from tableRelations where dataSourceName=? "
						+ "and tableName=? and modelName=? ";
			}
			rs = dba.executeQuery(sql, params);

			while (rs.next()) {
				expList.add(rs.getString("exp"));
			}
		} catch (Exception e) {
			// Only the first stack frame's class and line are logged, and the list built so far is
			// returned.
			StackTraceElement ste = e.getStackTrace()[0];
			Logger.error("错误类名[" + ste.getClassName() + "],出错行数["
					+ ste.getLineNumber() + "],出错信息：获取表间关系失败!");
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return expList;

	}

	/**
	 * 获取表间关系
	 * 
	 * @param dataSourceName
	 * @param modelName
	 * @param tableName
	 * @return
	 */
	public static JSONArray getTableRelations(String dataSourceName,
			String modelName, String tableName, String noRepeat) {
		DBAccess dba = null;
		String sql = "";
		ResultSet rs = null;
		JSONArray jsonArray = new JSONArray();
		List params = new ArrayList();
		try {
			dba = new DBAccess();
			params.add(dataSourceName);
			params.add(tableName); // 表名
			if (modelName == null || "".equals(modelName)
					|| "null".equals(modelName)) {
				sql = "select * from tableRelations where dataSourceName=? "
						+ " and tableName=?";
			} else {
				params.add(modelName); // schema名
				sql = "select * from tableRelations where dataSourceName=? "
						+ "and tableName=? and modelName=? ";
			}
			rs = dba.executeQuery(sql, params);
			// A non-empty noRepeat makes buildRelationsWithAlias keep one entry per related table;
			// on error an empty array is returned.
			jsonArray = buildRelationsWithAlias(rs, noRepeat, dataSourceName,
					modelName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return jsonArray;

	}

	/**
	 * 获取所有表间关系
	 * 
	 * @param dataSourceName
	 * @param modelName
	 * @param tableName
	 * @param tableList
	 * @return
	 */
	public static JSONArray getAllTableRelations(String dataSourceName,
			String modelName, String tableName, List<String> tableList) {
		// An empty noRepeat turns off the skipping of repeated related tables.
		return getAllTableRelations(dataSourceName, modelName, tableName,
				tableList, "");
	}

	/**
	 * 获取所有表间关系
	 * 
	 * @param dataSourceName
	 * @param modelName
	 * @param tableName
	 * @param tableList
	 * @param noRepeat
	 * @return
	 */
	public static JSONArray getAllTableRelations(String dataSourceName,
			String modelName, String tableName, List<String> tableList,
			String noRepeat) {
		JSONArray jsonArray = new JSONArray();
		// tableList is the caller's visited set and is changed across the whole recursion. A table
		// is added before its relations are read, so a cycle A to B to A ends when the nested call
		// for A finds A already listed and returns an empty array. Pass a fresh list for each
		// top-level call.
		if (!containsTable(tableList, tableName)) {
			tableList.add(tableName);
			DBAccess dba = null;
			String sql = "";
			ResultSet rs = null;
			List params = new ArrayList();
			try {
				dba = new DBAccess();
				params.add(dataSourceName);
				params.add(tableName); // 表名
				if (modelName == null || "".equals(modelName)
						|| "null".equals(modelName)) {
					sql = "select * from tableRelations where dataSourceName=? "
							+ " and tableName=?";
				} else {
					params.add(modelName); // schema名
					sql = "select * from tableRelations where dataSourceName=? "
							+ "and tableName=? and modelName=? ";
				}
				// This DBAccess and result set stay open while buildSubRelations recurses, so a
				// relation chain n levels deep holds n of them open at once.
				rs = dba.executeQuery(sql, params);
				jsonArray = buildSubRelations(rs, dataSourceName, modelName,
						tableList, noRepeat);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dba != null) {
					dba.close();
				}
			}
		}
		return jsonArray;
	}

	private static boolean containsTable(List<String> arrayList, String tableName) {
		// Linear scan using equals. An exception, such as a null tableName against a non-empty
		// list, is printed and reported as not found.
		boolean rlt = false;
		try {
			for (String name : arrayList) {
				if (tableName.equals(name)) {
					rlt = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}

	private static JSONArray buildSubRelations(ResultSet rs,
			String dataSourceName, String modelName, List<String> tableList,
			String noRepeat) throws Exception {
		JSONArray jsonArray = new JSONArray();

		// Seen related tables are tracked per result set, so with noRepeat set only repeats within
		// one table's rows are skipped; across levels, tableList does that job.
		List<String> tableName = new ArrayList<String>();

		while (rs.next()) {
			boolean isNew = true;
			if (!"".equals(noRepeat)) {
				for (int i = 0; i < tableName.size(); i++) {
					if (rs.getString("relatedTable").equals(tableName.get(i))) {
						isNew = false;
						break;
					}
				}
				tableName.add(rs.getString("relatedTable"));
			}
			if (isNew) {
				JSONObject obj = new JSONObject();
				obj.put("rId", rs.getInt("rid"));
				// JDBC matches column labels without regard to case, so "tablename" and "rid" read
				// the tableName and rid columns.
				obj.put("tableName", rs.getString("tablename"));
				obj.put("exp", rs.getString("exp"));
				obj.put("relationTableName", rs.getString("relatedTable"));
				obj.put("relationType", rs.getString("refType"));
				// subRelation recurses through getAllTableRelations for the related table. With
				// rows A to B and B to C, the entry for B under A carries B's relations, and the
				// entry for C sits inside that.
				obj.put(
						"subRelation",
						getAllTableRelations(dataSourceName, modelName,
								rs.getString("relatedTable"), tableList,
								noRepeat));
				jsonArray.put(obj);
			}
		}
		return jsonArray;
	}

	private static JSONArray buildRelationsWithAlias(ResultSet rs,
			String noRepeat, String dataSourceName, String modelName)
			throws Exception {
		JSONArray array = new JSONArray();

		List<String> tableName = new ArrayList<String>();

		// Uses the same row walk and noRepeat rule as buildSubRelations but does not recurse. Each
		// entry also carries aliases for both tables, looked up under AliasManager's default alias
		// for this source and schema.
		AliasManager aliasManager = AliasManager.getInstance();
		while (rs.next()) {
			boolean isNew = true;
			if (!"".equals(noRepeat)) {
				for (int i = 0; i < tableName.size(); i++) {
					if (rs.getString("relatedTable").equals(tableName.get(i))) {
						isNew = false;
						break;
					}
				}
				tableName.add(rs.getString("relatedTable"));
			}
			if (isNew) {
				JSONObject obj = new JSONObject();
				obj.put("rId", rs.getInt("rid"));
				obj.put("tableName", rs.getString("tablename"));
				obj.put(
						"tableAlias",
						aliasManager.getDBTableAlias(aliasManager.getDefAlias(),
								dataSourceName, modelName,
								rs.getString("tablename")));
				obj.put("exp", rs.getString("exp"));
				obj.put("relationTableName", rs.getString("relatedTable"));
				obj.put(
						"relationTableAlias",
						aliasManager
								.getDBTableAlias(aliasManager.getDefAlias(),
										dataSourceName, modelName,
										rs.getString("relatedTable")));
				obj.put("relationType", rs.getString("refType"));
				array.put(obj);
			}
		}
		return array;
	}

	/**
	 * 添加数据源关联关系
	 * 
	 * @param dataSourceName
	 * @param modelName
	 * @param tableName
	 * @param exp
	 * @param refType
	 * @param relatedTable
	 * @return
	 */
	public static int addRelation(String dataSourceName, String modelName,
			String tableName, String exp, String refType, String relatedTable) {
		DBAccess dba = null;
		String sql = "";
		List params = new ArrayList();
		int num = 0;
		try {
			dba = new DBAccess();
			// dba.getSeq is asked for one value from the tableRelations.rid sequence, and its
			// first element becomes rid. The rid is returned on success and 0 on any failure, so 0
			// means the insert did not happen.
			num = Integer
					.valueOf(dba.getSeq("tableRelations.rid", 1)[0]);
			params.add(num);
			params.add(dataSourceName);
			params.add(modelName);
			params.add(tableName);
			params.add(exp);
			params.add(refType);
			params.add(relatedTable);
			sql = "insert into tableRelations(rid,dataSourceName,modelName,tableName,exp,refType,relatedTable) values(?,?,?,?,?,?,?)";
			dba.executeUpdate(sql, params);
		} catch (Exception e) {
			e.printStackTrace();
			num = 0;
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return num;

	}

	/**
	 * 删除表间关系
	 * 
	 * @param rid
	 * @return
	 */
	public static int deleteRelation(int rid) {
		DBAccess dba = null;
		String sql = "";
		List params = new ArrayList();
		int num = 0;
		try {
			dba = new DBAccess();
			params.add(rid);
			sql = "delete from tableRelations where rid=?";
			// Returns the number of rows deleted: 0 when rid is unknown or the delete failed.
			num = dba.executeUpdate(sql, params);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return num;

	}

	/**
	 * 修改表间关系
	 * 
	 * @param exp
	 * @param refType
	 * @param relatedTable
	 * @param rid
	 * @return
	 */
	public static int modifyRelation(String exp, String refType,
			String relatedTable, int rid) {
		DBAccess dba = null;
		String sql = "";
		List params = new ArrayList();
		int num = 0;
		try {
			dba = new DBAccess();
			params.add(exp);
			params.add(refType);
			params.add(relatedTable);
			params.add(rid);
			// Only exp, refType and relatedTable change; the data source, schema and owning table
			// stay as inserted. Returns the number of affected rows, or 0 on no match or error.
			sql = "update  tableRelations set exp=?,refType=?,relatedTable=? where rid=?";
			num = dba.executeUpdate(sql, params);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return num;

	}

	public Vector getTableByDs(String dataSourceName, String schema) {
		String sql = null;
		PreparedStatement pstmt = null;
		DBAccess dba = null;
		ResultSet rs = null;
		Vector tableVector = new Vector();
		try {
			dba = new DBAccess();
			// Lists the Table_Name values from t_eds_dbtable in table_id order, filtered by schema
			// unless schema is null or 全部; on an error the names read so far are returned.
			if (schema != null && !"全部".equals(schema)) {
				sql = "select * from t_eds_dbtable where table_datasource=? "
						+ "and Table_Schema=?";
			} else {
				sql = "select * from t_eds_dbtable where table_datasource=?";
			}
			// 按照表id排序
			sql += " order by table_id";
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

	/**
	 * @param type
	 * @param fileName
	 * @param realpath
	 * @param resultElement
	 */
	public static void getDriverStrByType(String type, String fileName,
			String realpath, Element resultElement) {

		Document doc;
		InputStream is = null;
		IDataReader reader = null;
		try {
			// The XML is read through the IOManagerUtils reader from the /mis2/dataManager/xml/
			// path as GBK text with JDOM, while the output is written onto the dom4j
			// resultElement.
			reader = IOManagerUtils.getReader();
			SAXBuilder builder = new SAXBuilder(false);
			// 禁止解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			is = reader.getInputStream("/mis2/dataManager/xml/" + fileName);
			doc = builder.build(is, "GBK");
			List<org.jdom.Element> driverUrlList = doc.getRootElement().getChildren();

			org.jdom.Element temp = null;
			org.jdom.Element driverElement = null;
			org.jdom.Element urlElement = null;

			for (Iterator iterator = driverUrlList.iterator(); iterator
					.hasNext();) {
				temp = (org.jdom.Element) iterator.next();
				// Only the first root child whose type attribute equals type is used. Its drivers
				// and urls children are copied as trimmed name attributes on new driver and url
				// elements, and then the loop stops. When no child matches, resultElement is left
				// unchanged.
				if (temp.getAttributeValue("type").equals(type)) {

					driverElement = temp.getChild("drivers");
					List<org.jdom.Element> tempDirverList = driverElement.getChildren();

					for (org.jdom.Element tempDirver : tempDirverList) {
						resultElement
								.addElement("driver")
								.addAttribute("name", tempDirver.getText()
										.trim());
					}

					urlElement = temp.getChild("urls");

					List<org.jdom.Element> tempUrlList = urlElement.getChildren();

					for (org.jdom.Element tempUrl : tempUrlList) {
						resultElement.addElement("url").addAttribute("name",
								tempUrl.getText().trim());
					}
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					assert false : e.getMessage();
				}
			}
			if (reader != null) {
				reader.close();
			}
		}
	}

	public static void main(String[] args) {
		String path = "d\\Sa";

		// The regex is one escaped backslash, so each backslash becomes a slash and the string
		// d\Sa prints as d/Sa.
		path = path.replaceAll("\\\\", "/");
		System.out.println(path);
	}

}
