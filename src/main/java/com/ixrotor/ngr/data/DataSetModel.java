/*
 * Decides whether a user may edit data sets through SQL. canEditSql first calls hasEditPrivilege.
 * It then connects to the data source named by sys_datasourceName and requires six system tables
 * or views to exist there.
 */
package com.ixrotor.ngr.data;

import com.runqian.directorytree.PrivtypeUtil;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.ReadConfInfo;
import com.ixrotor.eds.common.util.DataType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class DataSetModel {

	public DataSetModel() {
		requiredTables.add("T_DATASOURCE");
		requiredTables.add("T_ALIAS_DATASOURCE");
		requiredTables.add("T_DATASET");
		requiredTables.add("T_ALIAS_DATASET");
		requiredTables.add("TABLERELATIONS");
		requiredTables.add("T_ALIAS_SCHEMA");
	}

	private static final String PRIVTYPE_ID = "290";
	private static final int PRIVTYPE_ID_INT = 290;
	private static List<String> requiredTables = new ArrayList<String>();

	/**
	 * 支持sql更新数据集的前提有两个：
	 * 1. 有修改权限。
	 * 2. 系统数据源中存在所需的全部表。
	 * @param ui
	 * @return boolean
	 */
	public static boolean canEditSql(UserInfo ui) {
		// The privilege check comes first, so a denied user never opens a connection.
		boolean canEdit = hasEditPrivilege(ui);
		byte FUNCTION_ID = 22;
		if (canEdit) {
			String sysDataSourceName = ReadConfInfo.getPropery("sys_datasourceName");
			DataType d = new DataType();
			DataSource ds = null;
			Connection conn = null;
			try {
				ds = d.getDataSource(sysDataSourceName);
				if (ds != null) {
					conn = ds.getConnection();
					DatabaseMetaData dsmd = conn.getMetaData();
					String[] arrayOfString = { "TABLE", "VIEW" };
					ResultSet rs = dsmd.getTables(conn.getCatalog(), null, null, arrayOfString);
					// Table names are compared in upper case. Each name found is removed, and the
					// scan stops once none remain. Any name left over makes the result false: if
					// only TABLERELATIONS is absent, one entry stays and editing is refused.
					List<String> missingTables = new ArrayList<String>(Arrays.asList("T_DATASOURCE",
							"T_ALIAS_DATASOURCE", "T_DATASET", "T_ALIAS_DATASET", "TABLERELATIONS", "T_ALIAS_SCHEMA"));
					while (rs.next()) {
						String tableName = rs.getString(3).toUpperCase();
						if (missingTables.size() != 0) {
							if (missingTables.contains(tableName)) {
								missingTables.remove(tableName);
							}
						} else {
							break;
						}
					}
					if (missingTables.size() > 0) {
						canEdit = false;
					}
					rs.close();
				} else {
					// An unresolved data source or any exception also gives false. The connection
					// is closed in finally.
					canEdit = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				canEdit = false;
			} finally {
				try {
					if (conn != null)
						conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return canEdit;
	}

	/**
	 * A null user counts as privileged, and "root" in any letter case always is. Any other user
	 * needs a value above 0 for privilege type 290.
	 */
	private static boolean hasEditPrivilege(UserInfo ui) {
		boolean canEdit = true;
		if (ui != null) {
			if ("root".equalsIgnoreCase(ui.getUserId())) {
				return true;
			} else {
				Map<Integer, Integer> map = PrivtypeUtil.getPrivtype(PRIVTYPE_ID, ui.getUserId());
				int pri = map.get(PRIVTYPE_ID_INT).intValue();
				if (pri > 0) {
					canEdit = true;
				} else {
					canEdit = false;
				}
			}
		}
		return canEdit;
	}
}
