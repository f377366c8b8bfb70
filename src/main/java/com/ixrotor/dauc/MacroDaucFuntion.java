/*
 * Report expression function that turns the current user's data-permission filters into one SQL
 * condition string. calculate hands off to buildFilterExp, which reads the first function
 * parameter, takes the user id from the session's UserInfo, and resolves the comma-separated names
 * to a set of filter ids through splitFilterIds. getDAUCFiltersMergeDaucFuncNames then loads the
 * filters bound to the user, to the user's organizations and to the user's roles, merges them, and
 * keeps one expression per requested id. These expressions are wrapped in parentheses and joined
 * with or, so 1=0 entries add nothing and a 1=1 entry opens all rows.
 */
package com.ixrotor.dauc;

import com.fendavik.exception.FendavikException;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.model.expression.Function;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.dauc.domain.DAUCFilter;
import com.ixrotor.schedule.utils.RequestUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * 说明：自定义 表达式 数据权限函数
 */

@SuppressWarnings("all")
public class MacroDaucFuntion extends Function {
	/**
	 * The second argument is not used; the result is the String built by buildFilterExp.
	 */
	public Object calculate(Context ctx, boolean arg1) {
		String result = buildFilterExp(ctx);
		return result;
	}

	/**
	 * 构造filter表达式
	 */
	private String buildFilterExp(Context context) {
		String filterExp = "";
		int paramNum = paramList.size();
		// With no parameter the condition is 1=0, which matches no row.
		if (paramNum < 1) {
			filterExp = "1=0";
		} else {
			
			// 获取 调用此表达式的 数据源+表名
			String daucFuncName = paramList.get(0).toString();

			 //获取当前用户名
			HttpSession session = RequestUtil.getRequest().getSession();
			// Requires the session attribute sys_UserInfo to hold a UserInfo; its user id selects
			// the filters loaded below.
			Object userObj =  session.getAttribute("sys_UserInfo");
			String userId = ((UserInfo) userObj).getUserId();
			
			// 将 daucFunc的参数 以逗号分隔，并搜索是否配置了参数名 为数据源和表名的过滤器配置
			HashSet<String> daucFuncList = splitFilterIds(daucFuncName);

			// 数据过滤器的实际表达式
			try {
				// 在此处实现获取 目标 过滤器的名称
				List<DAUCFilter> filterLst = getDAUCFiltersMergeDaucFuncNames(userId, daucFuncList);
				StringBuilder sqlSb = new StringBuilder();
				for (int k = 0; k < filterLst.size(); k++) {
					DAUCFilter filter = filterLst.get(k);
					appendFilterExp(filter, sqlSb);
				}
				// Each filter adds "(exp) or ", so filters A and B give "(A) or (B) or ", and
				// cutting at the last "or" leaves "(A) or (B) ". The last "or" is always the
				// appended separator, so an "or" inside an expression is kept. With an empty list
				// filterExp stays as initialised.
				if (filterLst.size() > 0) {
					String newsql = "";
					newsql = sqlSb.substring(0, sqlSb.lastIndexOf("or"));
					filterExp = newsql;
				}
			} catch (FendavikException e) {
				// A failed lookup falls back to 1=0, so no rows are shown.
				filterExp = "1=0";
				e.printStackTrace();
			}

		}
		return filterExp;
	}

	/**
	 * 将参数值拆分为多个名字串，如果这些串中包含 "." 则视为表名 查表获取id，用id到关联表中查询所有过滤器id。
	 * 所有名字串也直接作为名称查询所有过滤器id 最终，将查到的所有过滤器id装入HashSet，去重
	 */
	private HashSet<String> splitFilterIds(String daucFuncName) {
		//将参数中，双引号去除
		daucFuncName = daucFuncName.replace("\"", "");
		// Each comma-separated name is looked up twice, as datasource.table and as a
		// filter_reltables value; the set drops duplicate ids.
		String[] names = daucFuncName.split(",");
		HashSet<String> filterList = new HashSet<String>();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];

			addFilterIdsByTable(name, filterList);
			addFilterIdsByName(name, filterList);
		}
		// addFilterIdsByName adds the emptyFilter marker only while the set is empty, so once any
		// real id exists the set has more than one entry and the marker is dropped; it survives
		// only when no filter id was found for any name.
		if (filterList.size() > 1) {
			filterList.remove("emptyFilter");
		}
		return filterList;
	}

	private void addFilterIdsByTable(String name, HashSet<String> filterList) {
		// Only a name with exactly one dot, such as ds1.orders, is taken as data source ds1 and
		// table orders; other names skip this lookup.
		String[] nameArr = name.split("\\.");
		// 如果为表名字符串
		if (nameArr.length == 2) {
			String dataSourceName = nameArr[0];
			String tableName = nameArr[1];

			String filter_id = "";
			String table_id="";
			DBAccess dba = null;
			ResultSet rs = null;
			String sql = "";
			List tableParams = new ArrayList();
			List paramList = new ArrayList();
			try {

				dba = newDBAccess();
				sql = "select table_id from t_eds_dbtable where table_name = ? and table_datasource = ?";
				tableParams.add(tableName);
				tableParams.add(dataSourceName);
				
				rs = dba.executeQuery(sql, tableParams);
				// Only the first matching table row is used; an empty or null table_id skips the
				// filter query.
				if (rs.next()) {
					table_id = rs.getString("table_id");
					
				}
				if (table_id != null && !"".equals(table_id)) {
					sql = "select filter_id from t_dauc_filter where table_id = ?";
					paramList.add(table_id);
					rs = dba.executeQuery(sql, paramList);
					while (rs.next()) {
						filter_id = rs.getString("filter_id");
						filterList.add(filter_id);
					}
					
				}
			} catch (Exception e) {
				// Errors are printed and ignored, keeping whatever ids were added so far; finally
				// still closes the DBAccess and the current result set.
				e.printStackTrace();
				return;
			} finally {
				closeResources(dba, rs);
			}
		}
	}

	/**
	 * 查询过滤器列表
	 */
	private void addFilterIdsByName(String name, HashSet<String> filterList) {
		String filter_id = "";
		DBAccess dba = null;
		ResultSet rs = null;
		String sql = "";
		List paramList = new ArrayList();
		try {
			// The name itself is matched against filter_reltables.
			dba = newDBAccess();
			paramList.add(name);
			// The name must equal filter_reltables exactly; this query runs for every name, with
			// or without a dot.
			sql = "select filter_id from t_dauc_filter where filter_reltables = ?";
			rs = dba.executeQuery(sql, paramList);
			while (rs.next()) {
				filter_id = rs.getString("filter_id");
				filterList.add(filter_id);
			}
			// 如果没有配置过滤器，则要能查询所有
			if (filterList.size() == 0) {
				String emptyFilter = "emptyFilter";
				filterList.add(emptyFilter);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeResources(dba, rs);
		}
	}

	/**
	 * 将过滤器id串，分解为set对象
	 */
	private HashSet<String> parseFilterIds(String filterIds) {
		HashSet<String> filterList = new HashSet<String>();
		String[] idArr = filterIds.split(",");
		for (int j = 0; j < idArr.length; j++) {
			filterList.add(idArr[j]);
		}
		return filterList;
	}

	/**
	 * 检索过滤器对象链表
	 */
	public static List<DAUCFilter> getDAUCFiltersMergeDaucFuncNames(String userId,
			HashSet<String> daucFunctionFilterNames) throws FendavikException {
		List<DAUCFilter> result = new ArrayList<DAUCFilter>();
		List<DAUCFilter> filterResult = new ArrayList<DAUCFilter>();
		DBAccess dba = null;
		// Set when the user, organization or role lookup throws; the finally block then keeps only
		// the single 1=0 filter added in the catch.
		boolean lookupFailed = false;
		// 检索用户权限
		try {
			dba = new DBAccess();
			UserInfo userInfo = new UserInfo(userId, dba);
			// 获取用户角色
			int[] roleIds = userInfo.getRoles();
			// 获取用户组
			int[] orgIds = userInfo.getOrganizations();

			// 分别获取用户设置的filter列表、角色权限绑定的filter列表
			List<DAUCFilter> userFilter = queryUserFilters(userId);
			// 机构权限过滤器查询接口，传入所有的机构id列表，返回机构权限过滤器。
			List<DAUCFilter> orgFilter = queryOrgFilters(orgIds);
			// 角色权限过滤器查询接口，传入所有的角色id，返回角色权限过滤器。
			List<DAUCFilter> roleFilter = queryRoleFilters(roleIds);

			// Merged order is organization filters, then role filters not already present, then
			// user filters not already present; duplicates are judged by filter id.
			filterResult = mergeFilters(userFilter, orgFilter, roleFilter);

		} catch (Exception e) {
			lookupFailed = true;
			DAUCFilter filter = new DAUCFilter();
			filter.setFilterExp("1=0");
			result.add(filter);
		} finally {

			// 这里的逻辑应该是，deceiptors中的每个daucfunc的名称对应一个filter
			// ,该filter是与每个用户的filter列表独立的，如果找到相同id，则用该id对应的过滤器，否则应该剔除该过滤器
			if (lookupFailed) {
				// 用户权限检索失败时，只保留 1=0 过滤器
			} else if(daucFunctionFilterNames.size() == 0){
				DAUCFilter filter = new DAUCFilter();
				filter.setFilterExp("1=0");
				result.add(filter);
			}else{
				
				// One entry per requested id: the emptyFilter marker becomes 1=1, an id found
				// among the merged filters becomes its parsed expression, and an unknown id or a
				// parse failure becomes 1=0. Because the caller ORs them, any 1=1 entry lets every
				// row through.
				Iterator iter = daucFunctionFilterNames.iterator();
				while (iter.hasNext()) {
					String daucFuncName = (String) iter.next();

					if ("emptyFilter".equals(daucFuncName)) {
						DAUCFilter filter = new DAUCFilter();
						filter.setFilterExp("1=1");
						result.add(filter);
						continue;
					}
					DAUCFilter df = findFilterById(daucFuncName, filterResult);
					if (df != null) {
						try {
							result.add(parseFilter(df.getFilter_json()));
						} catch (Exception e) {
							DAUCFilter filter = new DAUCFilter();
							filter.setFilterExp("1=0");
							result.add(filter);
						}
					} else {
						DAUCFilter filter = new DAUCFilter();
						filter.setFilterExp("1=0");
						result.add(filter);
					}
				}
				
			}

			// Returning from finally means result is handed back on every path through the try and
			// catch above.
			if (dba != null) {
				dba.close();
			}
			return result;
		}
	}

	/**
	 * 查询用户过滤器
	 */
	private static List<DAUCFilter> queryUserFilters(String userId)
			throws FendavikException {

		DBAccess dba = null;
		ResultSet rs = null;

		List params = new ArrayList();
		// The user id is bound as a parameter; each row yields a filter holding only its id and
		// JSON.
		String sql = "select  t_dauc_filter.filter_id,t_dauc_filter.filter_json  from t_dauc_filter,rt_user_filter where rt_user_filter.user_id=?"
				+ " and t_dauc_filter.filter_id=rt_user_filter.filter_id";
		params.add(userId);

		List<DAUCFilter> result = new ArrayList<DAUCFilter>();
		try {
			dba = new DBAccess();
			rs = dba.executeQuery(sql.toString(), params);

			while (rs.next()) {
				Integer filterId = rs.getInt("filter_id");
				String filterJson = rs.getString("filter_json");
				DAUCFilter df = new DAUCFilter();

				df.setFilter_id(filterId);
				df.setFilter_json(filterJson);

				result.add(df);
			}

		} catch (SQLException e) {
			// On a SQLException the rows read so far are returned.
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return result;
	}

	private static List<DAUCFilter> queryOrgFilters(int[] orgIds)
			throws FendavikException {
		DBAccess dba = null;
		ResultSet rs = null;

		List params = new ArrayList();
		StringBuffer sql = new StringBuffer(
				"select t_dauc_filter.filter_id,t_dauc_filter.filter_json from t_dauc_filter,rt_org_filter where (");
		// Ids go into the SQL as literals, OR-ed inside one parenthesis that the last id closes.
		// No organisation gives no filters.
		if (orgIds.length == 0) {
			return new ArrayList<DAUCFilter>();
		}
		// Example: org ids 3 and 7 give "where (rt_org_filter.org_id= 3 or rt_org_filter.org_id=
		// 7) and t_dauc_filter.filter_id=rt_org_filter.filter_id"; the loop stops one short so the
		// last id can close the parenthesis.
		for (int i = 0; i < orgIds.length - 1; i++) {
			sql.append("rt_org_filter.org_id= " + orgIds[i]);
			sql.append(" or ");
		}

		sql.append("rt_org_filter.org_id= " + orgIds[orgIds.length - 1] + ")");
		sql.append(" and t_dauc_filter.filter_id=rt_org_filter.filter_id");

		List<DAUCFilter> result = new ArrayList<DAUCFilter>();

		try {
			dba = new DBAccess();
			// params stays empty because every id is already in the SQL text.
			rs = dba.executeQuery(sql.toString(), params);

			while (rs.next()) {
				Integer filterId = rs.getInt("filter_id");
				String filterJson = rs.getString("filter_json");
				DAUCFilter df = new DAUCFilter();

				df.setFilter_id(filterId);
				df.setFilter_json(filterJson);

				result.add(df);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return result;
	}

	private static List<DAUCFilter> queryRoleFilters(int[] roleIds)
			throws FendavikException {
		DBAccess dba = null;
		ResultSet rs = null;

		List params = new ArrayList();
		StringBuffer sql = new StringBuffer(
				"select t_dauc_filter.filter_id,t_dauc_filter.filter_json from t_dauc_filter,rt_role_filter where (");

		// Built the same way as in queryOrgFilters; no role likewise gives no filters.
		if (roleIds.length == 0) {
			return new ArrayList<DAUCFilter>();
		}
		// Roles 2, 5 and 9 give three role_id terms joined by or, the last one closing the
		// parenthesis.
		for (int i = 0; i < roleIds.length - 1; i++) {
			sql.append("rt_role_filter.role_id= " + roleIds[i]);
			sql.append(" or ");
		}
		sql.append("rt_role_filter.role_id= " + roleIds[roleIds.length - 1]
				+ ")");
		sql.append(" and t_dauc_filter.filter_id=rt_role_filter.filter_id");

		List<DAUCFilter> result = new ArrayList<DAUCFilter>();
		try {
			dba = new DBAccess();
			rs = dba.executeQuery(sql.toString(), params);

			while (rs.next()) {
				Integer filterId = rs.getInt("filter_id");
				String filterJson = rs.getString("filter_json");
				DAUCFilter df = new DAUCFilter();

				df.setFilter_id(filterId);
				df.setFilter_json(filterJson);

				result.add(df);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return result;
	}

	/**
	 * 追加过滤表达式。
	 */
	private static void appendFilterExp(DAUCFilter filter, StringBuilder sqlSb) {
		String filterExp = filter.getFilterExp();
		// Wrapping each expression in parentheses keeps its own and/or from binding to the
		// neighbouring filters.
		sqlSb.append("(" + filterExp + ") or ");
	}

	/**
	 * 合并过滤器对象列表
	 */
	private static List<DAUCFilter> mergeFilters(List<DAUCFilter> userFilter,
			List<DAUCFilter> orgFilter, List<DAUCFilter> roleFilter) {
		List<DAUCFilter> temp = mergeTwoFilterLists(userFilter, roleFilter);
		List<DAUCFilter> result = mergeTwoFilterLists(temp, orgFilter);

		return result;
	}

	/**
	 * 合并两个过滤器对象列表
	 */
	private static List<DAUCFilter> mergeTwoFilterLists(
			List<DAUCFilter> list1, List<DAUCFilter> list2) {
		// Returns every element of list2, then the elements of list1 whose filter_id matches none
		// in list2; list1 is changed in place. Example: list1 ids [1,2,3] and list2 ids [2,4] give
		// [2,4,1,3] and leave list1 as [1,3].
		List<DAUCFilter> result = new ArrayList<DAUCFilter>();

		for (int i = 0; i < list2.size(); i++) {
			DAUCFilter df_org = list2.get(i);
			result.add(df_org);
			for (int j = 0; j < list1.size(); j++) {
				DAUCFilter df_role = list1.get(j);
				if (df_org.getFilter_id().equals(df_role.getFilter_id())) {
					// Decrementing j after remove keeps the loop on the element that shifted into
					// slot j.
					list1.remove(j--);
				}
			}
		}
		for (int j = 0; j < list1.size(); j++) {
			DAUCFilter df_role = list1.get(j);
			result.add(df_role);
		}

		return result;
	}

	/**
	 * 根据过滤器名称查询过滤器对象
	 */
	private static DAUCFilter findFilterById(String daucFuncName,
			List<DAUCFilter> filterResult) {
		DAUCFilter df = null;
		for (int i = 0; i < filterResult.size(); i++) {
			DAUCFilter df1 = filterResult.get(i);
			// The id is compared as text with the requested name; if several match, the last one
			// wins, and null means no match.
			if (df1.getFilter_id().toString().equals(daucFuncName)) {
				df = df1;
			}
		}
		return df;
	}

	/**
	 * 解析过滤器表达式
	 */
	private static DAUCFilter parseFilter(String filter_json)
			throws FendavikException {

		DAUCFilter filter = new DAUCFilter();
		
		String filterExp = DAUCUtils.getConditions(filter_json);
		// Takes the text from four characters past the start of the first "|_|" up to two
		// characters before the end, so a marker at index 5 makes the condition start at index 9.
		// An exception thrown here becomes 1=0 in the caller.
		String conditionStr = filterExp.substring(filterExp.indexOf("|_|") + 4, filterExp.length() -2);
		filter.setFilterExp(conditionStr);
		return filter;
	}

	/**
	 * 以默认的数据权限数据库为目标，创建数据库操作对象DBAccess
	 */
	private static DBAccess newDBAccess() {
		DBAccess dba = null;
		dba = new DBAccess();
		return dba;
	}

	/**
	 * 关闭数据库资源
	 */
	private static void closeResources(DBAccess dba, ResultSet rs) {
		// The result set is closed before its DBAccess, and a failure there does not stop the
		// DBAccess from being closed.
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

}
