/*
 * Builds row-level permission filters for a table and checks whether a table is registered in
 * t_matrix, querying through DBAccess. getTablesDataFilter is the entry point. It calls the user,
 * role and organization lookups in that order and joins each non-blank filtrate in parentheses
 * with and. Each lookup opens its own DBAccess and releases it through close in a finally block,
 * so no connection state is shared between calls.
 */
package com.ixrotor.ngr.data.managers;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.ngr.data.access.UserIdentity;
import com.ixrotor.ngr.data.model.DBField;
import com.ixrotor.ngr.data.model.DBTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBManager {

	public List<String> getDBTableNames(String dataSourceName) {
		return null;
	}

	public List<DBTable> getDBTables(String dataSourceName) {
		return null;
	}

	public List<String> getDBFieldNames(String dataSourceName, String tableName) {
		return null;
	}

	public List<DBField> getDBFields(String dataSourceName, String tableName) {
		return null;
	}

	public List<DBTable> getDBTables(String dataSourceName, UserIdentity userId) {
		return null;
	}

	public List<String> getDBTableNames(String dataSourceName, UserIdentity userId) {
		return null;
	}

	public List<String> getDBFieldNames(String dataSourceName, String tableName,
			UserIdentity userId) {
		return null;
	}

	public DBTable getDBTable(String dataSourceName, String tableName) {
		return null;
	}

	public DBField getDBField(String dataSourceName, String tableName,
			String fieldName) {
		return null;
	}
	
	/**
	 * user must be a UserInfo, since its user ID, role IDs and org ID are read through casts.
	 * Because the parts are joined with and, a row must satisfy every filter found. Example: user
	 * filter dept=3, one role filter level<5 and no org filter give "(dept=3) and (level<5) ".
	 * When nothing is found, the result is the empty string.
	 */
	public static String getTablesDataFilter(String datasourcename,String schemaname,String tablename,UserIdentity user) throws Exception{
		//获取数据行级权限
		String result = "";
		//获取个人数据权限表达式
		String userf = DBManager.getUserDataFilter(datasourcename, schemaname, tablename, ((UserInfo)user).getUserID());
		if(!"".equals(userf.trim())){
			result += "("+userf+") and ";
		}
		//获取角色权限表达式
		List roleIds = ((UserInfo)user).getRoleID();
		for (Iterator iterator = roleIds.iterator(); iterator.hasNext();) {
			// Each role ID is unboxed from Integer, so the list must hold only Integer values.
			int roleid = (Integer)iterator.next();
			String rolef = DBManager.getRoleDataFilter(datasourcename, schemaname, tablename, roleid);
			if(!"".equals(rolef.trim())){
				result += "("+rolef+") and ";
			}
		}
		//获取组织权限表达式
		String orgf = DBManager.getOrgDataFilter(datasourcename, schemaname, tablename, ((UserInfo)user).getOrgID());
		if(!"".equals(orgf.trim())){
			result += "("+orgf+") and ";
		}
		// Drops only the trailing and, leaving its space: "(a=1) and (b=2) and " becomes "(a=1) and (b=2)
		// ".
		if(result.endsWith("and ")){
			result = result.substring(0, result.length()-4);
		}
		return result;
	}
	
	/**
	 * Returns the filtrate of the last matching row, or the empty string when no row matches. On
	 * SQLException it prints the trace and returns whatever was read so far.
	 */
	private static String getUserDataFilter(String datasourcename,String schemaname,String tablename,String userid){
		String rlt = "";
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			String sql = "select filtrate from t_user_data_privilege where datasource_name=? and mode_name=? and table_name=? and user_id=?";
			List sqlparams = new ArrayList();
			sqlparams.add(datasourcename);
			sqlparams.add(schemaname);
			sqlparams.add(tablename);
			sqlparams.add(userid);
			rs = dba.executeQuery(sql, sqlparams);
			while(rs.next()){
				rlt = rs.getString("filtrate");
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return rlt;
		}finally{
			close(dba, ps, rs);
		}
		return rlt;
	}
	
	/**
	 * Same lookup as getUserDataFilter, but keyed by role ID in t_role_data_privilege.
	 */
	private static String getRoleDataFilter(String datasourcename,String schemaname,String tablename,int roleid){
		String rlt = "";
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			String sql = "select filtrate from t_role_data_privilege where datasource_name=? and mode_name=? and table_name=? and role_id=? ";
			List sqlparams = new ArrayList();
			sqlparams.add(datasourcename);
			sqlparams.add(schemaname);
			sqlparams.add(tablename);
			sqlparams.add(roleid);
			rs = dba.executeQuery(sql, sqlparams);
			while(rs.next()){
				rlt = rs.getString("filtrate");
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return rlt;
		}finally{
			close(dba, ps, rs);
		}
		return rlt;
	}
	
	/**
	 * Same lookup, keyed by organization ID in t_org_data_privilege.
	 */
	private static String getOrgDataFilter(String datasourcename,String schemaname,String tablename,int orgid){
		String rlt = "";
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			String sql = "select filtrate from t_org_data_privilege where datasource_name=? and mode_name=? and table_name=? and org_id=?";
			List sqlparams = new ArrayList();
			sqlparams.add(datasourcename);
			sqlparams.add(schemaname);
			sqlparams.add(tablename);
			sqlparams.add(orgid);
			rs = dba.executeQuery(sql, sqlparams);
			while(rs.next()){
				rlt = rs.getString("filtrate");
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return rlt;
		}finally{
			close(dba, ps, rs);
		}
		return rlt;
	}
	
	/**
	 * Returns true when t_matrix has at least one row for the data source, schema and table. The
	 * bind order is data source, model name, table, which differs from the argument order. Any
	 * exception yields false.
	 */
	public static boolean tableInMatrix(String tableName,String dataSourceName,String modelName){
		boolean result = false;
		DBAccess dba = new DBAccess();
		String sql = "select * from t_matrix where datasourcename=? and schemaname=? and tablename=? ";
		List params = new ArrayList();
		params.add(dataSourceName);
		params.add(modelName);
		params.add(tableName);
		ResultSet rs = null;
		try {
			rs = dba.executeQuery(sql, params);
			if(rs.next()){
				result = true;
			}
		} catch (Exception e) {
			result= false;
		}finally{
			close(dba, null, rs);
		}
		return result;
	}
	
	/**
	 * Releases the result set, then the statement, then the DBAccess. Each close sits in its own
	 * try, so a failing result-set close still lets the others run, and null arguments are
	 * skipped.
	 */
	public static void close(DBAccess dba,Statement ps,ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (dba != null) {
			dba.close();
		}
	}
}
