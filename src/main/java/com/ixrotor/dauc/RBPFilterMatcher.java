/*
 * Collects the row filters that apply to one table of one data source for a user identity map. It
 * queries three link tables: filters assigned to the user ID, filters assigned to any of the
 * user's role IDs, and filters assigned to any of the user's organization IDs. getFilters opens
 * one DBAccess, passes it to the three static lookups in that order, joins their results and
 * closes it in finally. Each lookup turns every result row into a DAUCFilter that holds the filter
 * expression and the list of related table names split from a comma-separated column.
 */
package com.ixrotor.dauc;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 基于RunqianBusinessPlatform的权限过滤匹配器
 */
public class RBPFilterMatcher implements IFilterMatcher {

	/**
	 * Results come in a fixed order: user filters, then role filters, then organization filters;
	 * datasetName takes no part. A lookup that returns null because its key is missing from the
	 * map adds nothing rather than failing.
	 */
	public List<DAUCFilter> getFilters(String dataSourceName, String tableName, String datasetName, Map<String, Object> userId) {
		DBAccess dba = null;
		List<DAUCFilter> daucLst = new ArrayList<DAUCFilter>();
		try {
			// One connection object serves all three lookups, and none of them closes it, so the
			// finally block below is where it is released.
			dba = new DBAccess();

			List<DAUCFilter> userFilterLst = new ArrayList<DAUCFilter>();
			List<DAUCFilter> roleFilterLst = new ArrayList<DAUCFilter>();
			List<DAUCFilter> orgFilterLst = new ArrayList<DAUCFilter>();
			// 获取按user过滤条件
			userFilterLst = getUserFilter(dataSourceName, tableName, userId, dba);
			if (userFilterLst == null) {
				userFilterLst = new ArrayList<DAUCFilter>();
			}
			// 获取按角色id过滤的查询语句
			roleFilterLst = getRoleFilter(dataSourceName, tableName, userId, dba);
			if (roleFilterLst == null) {
				roleFilterLst = new ArrayList<DAUCFilter>();
			}
			// 获取按机构id过滤的查询语句
			orgFilterLst = getOrgFilter(dataSourceName, tableName, userId, dba);
			if (orgFilterLst == null) {
				orgFilterLst = new ArrayList<DAUCFilter>();
			}
			daucLst.addAll(userFilterLst);
			daucLst.addAll(roleFilterLst);
			daucLst.addAll(orgFilterLst);
		}

		catch (Exception e) {
			// Any failure is rethrown, so a failed lookup is never taken as no filter matching.
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// dba stays null if the constructor throws, so this guard keeps close from raising a
			// NullPointerException that would hide the first error.
			if (dba != null) {
				dba.close();
			}
		}
		return daucLst;
	}

	/**
	 * 根据关联表的字符串方式获取关联表的list集合
	 */
	public static List<String> getFilterRelTbs(String filterRelTbs) {
		// A null column gives a null list, not an empty one.
		if (filterRelTbs == null) {
			return null;
		}
		List<String> filterRelTbLst = new ArrayList<String>();
		// String.split drops trailing empty pieces, so "A,B," gives [A, B], while an empty string
		// gives a list holding one empty string.
		String relTbArray[] = filterRelTbs.split(",");
		int relTbNum = relTbArray.length;
		for (int i = 0; i < relTbNum; i++) {
			filterRelTbLst.add(relTbArray[i]);
		};
		return filterRelTbLst;
	}

	public static List<DAUCFilter> getUserFilter(String dataSourceName, String tableName, Map<String, Object> userId, DBAccess dba) {
		// The value must be a String; any other type throws ClassCastException, which getFilters
		// rethrows as a RuntimeException.
		String userID = (String) userId.get("sys_UserID");
		// A missing or empty user ID returns null, which getFilters turns into no user filters.
		if (userID == null || "".equals(userID)) {
			return null;
		}

		List<DAUCFilter> userFilter = new ArrayList<DAUCFilter>();
		String sql = "select Filter_Exp,Filter_RelTables from t_dauc_filter,t_dbtable,rt_user_filter where t_dauc_filter.Table_ID=t_dbtable.Table_ID and rt_user_filter.Filter_ID=T_DAUC_Filter.Filter_ID " + "and rt_user_filter.User_ID=? " +

		" and t_dbtable.Table_DataSource=? and t_dbtable.Table_Name=?";
		try {

			// The values bind to the three placeholders in order: user ID, data source, table
			// name.
			List params = new ArrayList();
			params.add(userID);
			params.add(dataSourceName);
			params.add(tableName);
			ResultSet rs = dba.executeQuery(sql, params);
			// A null result set is treated as no matching rows.
			if (rs == null) {
				return userFilter;
			}
			while (rs.next()) {
				String filterExp = rs.getString("Filter_Exp");
				String filterRelTbs = rs.getString("Filter_RelTables");
				List<String> filterRelTbsLst = getFilterRelTbs(filterRelTbs);
				DAUCFilter filter = new DAUCFilter();
				filter.setFilterExp(filterExp);
				filter.setTables(filterRelTbsLst);
				userFilter.add(filter);
			}
		}

		catch (SQLException e) {
			e.printStackTrace();
		}
		return userFilter;
	}

	/**
	 * 获取按角色id过滤的查询语句
	 */
	public static List<DAUCFilter> getRoleFilter(String dataSourceName, String tableName, Map<String, Object> userId, DBAccess dba) {
		// Unlike the user ID, role IDs must be an int[], the type RBPUserIdentify.unserialize
		// rebuilds for this key; a missing array returns null.
		int[] roleIdArray = (int[]) userId.get("sys_Roles");

		if (roleIdArray == null) {
			return null;
		}
		List<DAUCFilter> roleFilter = new ArrayList<DAUCFilter>();
		String rolesForSql = " (";
		// Builds the IN list as text because the IDs are put into the SQL itself rather than
		// bound; for {3, 5} it yields " (3,5)", and the break skips the comma after the last ID.
		for (int i = 0; i < roleIdArray.length; i++) {
			rolesForSql = rolesForSql + roleIdArray[i];
			if (i == roleIdArray.length - 1) {
				break;
			}
			rolesForSql = rolesForSql + ",";
		};
		rolesForSql = rolesForSql + ")";

		String sql = "select Filter_Exp,Filter_RelTables from t_dauc_filter,t_dbtable,rt_role_filter where t_dauc_filter.Table_ID=t_dbtable.Table_ID and rt_role_filter.Filter_ID=T_DAUC_Filter.Filter_ID " + "and rt_role_filter.Role_ID in " + rolesForSql + " and t_dbtable.Table_DataSource=? and t_dbtable.Table_Name=?";
		try {

			// Only the data source and table name are bound here, since the role IDs are already
			// in the SQL text.
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(tableName);
			ResultSet rs = dba.executeQuery(sql, params);
			if (rs == null) {
				return roleFilter;
			}
			while (rs.next()) {
				String filterExp = rs.getString("Filter_Exp");
				String filterRelTbs = rs.getString("Filter_RelTables");
				List<String> filterRelTbsLst = getFilterRelTbs(filterRelTbs);
				DAUCFilter filter = new DAUCFilter();
				filter.setFilterExp(filterExp);
				filter.setTables(filterRelTbsLst);
				roleFilter.add(filter);
			}
		}

		catch (SQLException e) {
			e.printStackTrace();
		}
		return roleFilter;
	}

	/**
	 * 获取按机构id过滤的查询语句
	 */
	public static List<DAUCFilter> getOrgFilter(String dataSourceName, String tableName, Map<String, Object> userId, DBAccess dba) {
		// Organization IDs come from the sys_Orgs_Up entry as an int[], with the same null
		// handling and IN-list building as getRoleFilter.
		int[] orgs = (int[]) userId.get("sys_Orgs_Up");
		if (orgs == null) {
			return null;
		}

		// This raw List is returned where a List<DAUCFilter> is expected, and it only ever
		// receives DAUCFilter objects.
		List orgFilter = new ArrayList();
		String orgForSql = " (";
		for (int i = 0; i < orgs.length; i++) {
			orgForSql = orgForSql + orgs[i];
			if (i == orgs.length - 1) {
				break;
			}
			orgForSql = orgForSql + ",";
		}
		;
		orgForSql = orgForSql + ")";
		String sql = "select Filter_Exp,Filter_RelTables from t_dauc_filter,t_dbtable,rt_org_filter where t_dauc_filter.Table_ID=t_dbtable.Table_ID and rt_org_filter.Filter_ID=T_DAUC_Filter.Filter_ID " + "and rt_org_filter.Org_ID in " + orgForSql + " and t_dbtable.Table_DataSource=? and t_dbtable.Table_Name=?";
		try {

			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(tableName);
			ResultSet rs = dba.executeQuery(sql, params);
			if (rs == null) {
				return orgFilter;
			}
			while (rs.next()) {
				String filterExp = rs.getString("Filter_Exp");
				String filterRelTbs = rs.getString("Filter_RelTables");
				List<String> filterRelTbsLst = getFilterRelTbs(filterRelTbs);
				DAUCFilter filter = new DAUCFilter();
				filter.setFilterExp(filterExp);
				filter.setTables(filterRelTbsLst);
				orgFilter.add(filter);
			}
		}

		catch (SQLException e) {
			e.printStackTrace();
		}
		return orgFilter;
	}

}
