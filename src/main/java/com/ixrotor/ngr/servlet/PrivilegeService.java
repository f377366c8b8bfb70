/*
 * Keeps, per user, comma-separated lists of related users, roles and organisations in
 * t_user_relation, and reads them back as a JSON object. The current user comes from the session
 * attribute sys_UserInfo, so getUserRelation and setDsDefaultPriv throw NullPointerException when
 * it is absent. setDsDefaultPriv adds the current user to the users list, then grants the dataset
 * and each of its fields to every entry through one shared SetPrivilete.
 */
package com.ixrotor.ngr.servlet;

import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.ColInfoBase;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.util.SetPrivilete;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PrivilegeService {

	public static void setUserRelation(HttpServletRequest req) {
		// userId selects the row to replace. The other three lists are stored as given, with null
		// stored as an empty string.
		String userId = req.getParameter("userId");
		String users = req.getParameter("users");
		String roles = req.getParameter("roles");
		String orgs = req.getParameter("orgs");
		saveUserRelation(userId,users,roles,orgs);
	}

	public static String getUserRelation(HttpServletRequest req) {
		UserInfo ui = (UserInfo) req.getSession().getAttribute("sys_UserInfo");
		String userId = ui.getUserId();
		String rlt = getRelation(userId).toString();
		return rlt;
	}
	
	public static void setDsDefaultPriv(HttpServletRequest req) {
		UserInfo ui = (UserInfo) req.getSession().getAttribute("sys_UserInfo");
		String userId = ui.getUserId();
		String dsName = Base64Util.Base64Decode("dsName", req);
		JSONObject relations = getRelation(userId);
		try {
			String s = relations.getString("users");
			// Example: users u1,u2 with current user u3 gives u1,u2,u3, and an empty list gives
			// just u3. Any failure while granting is printed and not rethrown.
			if("".equals(s)){
				s = userId;
			}else{
				s = s+","+userId;
			}
			relations.put("users", s);
		
			applyDatasetPrivileges(relations,dsName,req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	private static void saveUserRelation(String curUId,String users,String roles,String orgs){
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			dba.startTransaction();
			// Deleting and then inserting in one transaction leaves at most one relation row per
			// user. The insert has no column list, so it depends on the table's column order.
			String delete_sql = "delete from t_user_relation where user_id='"+escapeSql(curUId)+"'";
			dba.executeUpdate(delete_sql);
			String insert_sql = "insert into t_user_relation values('"+escapeSql(curUId)+"','"+escapeSql(users)+"','"+escapeSql(roles)+"','"+escapeSql(orgs)+"')";
			dba.executeUpdate(insert_sql);
			dba.commit();
			dba.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
	}
	
	// 转义字符串常量中的单引号
	private static String escapeSql(String value){
		// Example: O'Neil becomes O''Neil inside the quoted literal.
		return value == null ? "" : value.replace("'", "''");
	}
	
	public static  JSONObject  getRelation(String curUId){
		JSONObject rlt = new JSONObject();
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			String sql = "select * from t_user_relation where user_id=?";
			List params = new ArrayList();
			params.add(curUId);
			ResultSet rs = dba.executeQuery(sql, params);
			String users="",roles="",orgs="";
			// If several rows match, the last row's values are kept. No matching row, or SQL NULL
			// values, give empty strings.
			while(rs.next()){
				users = rs.getString("users");
				roles = rs.getString("roles");
				orgs = rs.getString("orgs");
			}
			rlt.put("users", users == null ? "" : users);
			rlt.put("roles", roles == null ? "" : roles);
			rlt.put("orgs", orgs == null ? "" : orgs);
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return rlt;
	}
	
	private  static void applyDatasetPrivileges(JSONObject relations,String dsName,HttpServletRequest request) throws Exception{
		SetPrivilete sp = new SetPrivilete();
		sp.dba = new DBAccess();
		try {
		// dsName needs at least two comma-separated parts, which are used to look up the fields.
		// The privilege calls receive the full dsName.
		String[] s = dsName.split(",");
		List<ColInfoBase> colList = DataSetManager.getDataSetFields(s[0], s[1], request);
		String related_users = relations.getString("users");
		if(!"".equals(related_users)){
			String[] users = related_users.split(",");
			for(int i=0;i<users.length;i++){
				sp.setDatasetPriUser(users[i], dsName, 1);
				applyFieldPrivileges(colList, users[i], dsName, "user",sp);
			}
		}
		String related_roles = relations.getString("roles");
		if(!"".equals(related_roles)){
			String[] roles = related_roles.split(",");
			for(int i=0;i<roles.length;i++){
				// Role and organisation entries must be integers. Otherwise parseInt throws and
				// all remaining grants are skipped.
				sp.setDatasetPriRole(Integer.parseInt(roles[i]), dsName, 1);
				applyFieldPrivileges(colList, roles[i], dsName, "role",sp);
			}
		}
		String related_orgs = relations.getString("orgs");
		if(!"".equals(related_orgs)){
			String[] orgs = related_orgs.split(",");
			for(int i=0;i<orgs.length;i++){
				sp.setDatasetPriOrg(Integer.parseInt(orgs[i]), dsName, 1);
				applyFieldPrivileges(colList, orgs[i], dsName, "org",sp);
			}
		}
		} finally {
			sp.dba.close();
		}
	}
	
	
	private static void applyFieldPrivileges(List<ColInfoBase> list,String uro,String dsName,String type,SetPrivilete sp) throws Exception{
		for(int i=0;i<list.size();i++){
			ColInfoBase cb = list.get(i);
			// A field key joins the dataset name and the column: dsName a,b with column amount
			// gives a,b,amount.
			String fieldName = dsName+","+cb.getColName();
			if("user".equals(type)){
				sp.setDatasetFieldPriUser(uro,fieldName, 1);
			}else if("role".equals(type)){
				sp.setDatasetFieldPriRole(Integer.parseInt(uro), fieldName, 1);
			}else if("org".equals(type)){
				sp.setDatasetFieldPriOrg(Integer.parseInt(uro),fieldName, 1);
			}else{
				// An unrecognised type prints this message once per column and grants nothing.
				System.out.println("UNKNOW TYPE");
			}
		}
	}
	
	
	
}
