/*
 * Resolves the row filter condition for one table by checking three privilege tables in a fixed
 * order: user, then organisation, then role. getDataFilterate decodes the table descriptor and
 * runs the fallback. Each lookup method opens its own DBAccess, runs one parameterised query and
 * releases its resources through close. A null or empty result passes control to the next level,
 * so a user-level entry always wins over organisation and role entries.
 */
package com.ixrotor.ngr.data.util;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.util.Base64Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TableDataFilterate {

	/**
	 * 先根据用户ID获取过滤条件, 若没有, 则根据机构ID获取, 再没有, 则根据角色ID获取, 再没有就返回空
	 * 
	 * @param tableInfo
	 * @param userId
	 * @param orgId
	 * @param roleId
	 * @return
	 */
	public static String getDataFilterate(String tableInfo, String userId, String orgId, String roleId) {
		// Starts empty so that, when no user id is given, the organisation check below still runs.
		String rlt = "";

		// 解码, 获取表名
		String table = Base64Util.Base64Decode(tableInfo);
		// The decoded text must hold at least three comma-separated parts (source, mode, table),
		// e.g. ds1,dbo,orders. Fewer parts throw ArrayIndexOutOfBoundsException.
		String[] tableInfos = table.split(",");
		String dataSourceName = tableInfos[0];
		String modeName = tableInfos[1];
		String tableName = tableInfos[2];

		// The literal text "null" counts as a missing id, just like null and the empty string.
		if (userId != null && !"".equals(userId) && !"null".equals(userId)) {
			// 根据用户ID获取
			rlt = getDataFilterateByUserId(dataSourceName, modeName, tableName, userId);
		}
		if (rlt == null || "".equals(rlt)) {
			// orgId and roleId must be numeric when present, because Integer.parseInt throws
			// NumberFormatException otherwise.
			if (orgId != null && !"".equals(orgId) && !"null".equals(orgId)) {
				// 根据机构ID获取
				rlt = getDataFilterateByOrgId(dataSourceName, modeName, tableName, Integer.parseInt(orgId));
			}
			if (rlt == null || "".equals(rlt)) {
				// The role is consulted only when neither user nor organisation produced a filter.
				// The result can still be null if the matching role row's filtrate column is SQL
				// NULL.
				if (roleId != null && !"".equals(roleId) && !"null".equals(roleId)) {
					// 根据角色ID获取
					rlt = getDataFilterateByRoleId(dataSourceName, modeName, tableName, Integer.parseInt(roleId));
				} else {
					// 都为空, 则返回空
					rlt = "";
				}
			}
		}

		return rlt;
	}

	/**
	 * 根据来源, 模式（目录）, 表名, 用户ID获取过滤条件
	 * 
	 * @param dataSourceName 来源
	 * @param modeName 模型(目录)
	 * @param tableName 表名
	 * @param userId 用户ID
	 * @return String 过滤条件
	 */
	public static String getDataFilterateByUserId(String dataSourceName, String modeName, String tableName, String userId) {
		String rlt = "";
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select filtrate from t_user_data_privilege where datasource_name=? and mode_name=? and table_name=? and  user_id=?";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(modeName);
			params.add(tableName);
			params.add(userId);
			rs = dba.executeQuery(sql, params);
			// If several rows match, each one overwrites rlt, so the last row returned wins. No
			// matching row leaves the empty string.
			while (rs.next()) {
				rlt = rs.getString("filtrate");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			close(dba, ps, rs);
		}
		return rlt;
	}

	/**
	 * 根据来源, 模式（目录）, 表名, 机构ID获取过滤条件
	 * 
	 * @param dataSourceName
	 *            来源
	 * @param modeName
	 *            模型(目录)
	 * @param tableName
	 *            表名
	 * @param orgId
	 *            机构ID
	 * @return
	 */
	public static String getDataFilterateByOrgId(String dataSourceName, String modeName, String tableName, int orgId) {
		String rlt = "";
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select filtrate from t_org_data_privilege where datasource_name=? and mode_name=? and table_name=? and  org_id=?";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(modeName);
			params.add(tableName);
			params.add(orgId);
			rs = dba.executeQuery(sql, params);
			while (rs.next()) {
				rlt = rs.getString("filtrate");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			close(dba, ps, rs);
		}
		return rlt;
	}

	/**
	 * 根据来源, 模式（目录）, 表名, 角色ID获取过滤条件
	 * 
	 * @param dataSourceName 来源
	 * @param modeName 模型(目录)
	 * @param tableName 表名
	 * @param roleId 角色ID
	 * @return
	 */
	public static String getDataFilterateByRoleId(String dataSourceName, String modeName, String tableName, int roleId) {
		String rlt = "";
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select filtrate from t_role_data_privilege where datasource_name=? and mode_name=? and table_name=? and  role_id=?";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(modeName);
			params.add(tableName);
			params.add(roleId);
			rs = dba.executeQuery(sql, params);
			while (rs.next()) {
				rlt = rs.getString("filtrate");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			close(dba, ps, rs);
		}
		return rlt;
	}

	/**
	 * 关闭连接
	 * 
	 * @param dba
	 * @param ps
	 * @param rs
	 */
	public static void close(DBAccess dba, Statement ps, ResultSet rs) {
		// Each close is attempted on its own. A failure closing the result set is printed and
		// swallowed, so the statement and then the DBAccess are still closed.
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

}
