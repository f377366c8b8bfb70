/*
 * Resolves a user, org or role id to its display name with one parameterized lookup each. When no
 * row matches, or the query fails before a row is read, the id comes back as text. Each method
 * opens its own connection through DBAccess and calls its close in finally, and nothing is shared
 * between calls.
 */
package com.ixrotor.ngr.data.model;

import com.runqian.mis2.util.DBAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class GetName {
	
	public static String getUserName(String userID){
		// Starts as the id, so an unknown user returns the id itself rather than null or empty.
		String username = userID;
		DBAccess dba = null;
		Connection conn = null;
		String sql = "select User_Name from T_User where user_id=?";
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			conn = dba.getConnectionFromDBA();
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userID);
			
			rs = pstmt.executeQuery();
			
			// Only the first matching row is used; a NULL User_Name returns null rather than the
			// id.
			if(rs.next()){
				username = rs.getString(1);
			}
			
			// These closes run only when every earlier step succeeds; on an exception only
			// dba.close() in finally runs.
			rs.close();
			pstmt.close();
			if(conn !=null){
				conn.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return username;
		
	}
	
	public static String getOrgName(int orgid){
		// For example, orgid 42 returns "42" when no T_Org row matches.
		String orgname = orgid+"";
		DBAccess dba = null;
		Connection conn = null;
		String sql = "select Org_Name from T_Org where org_id=?";
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			conn = dba.getConnectionFromDBA();
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, orgid);
			
			rs = pstmt.executeQuery();
			
			if(rs.next()){
				orgname = rs.getString(1);
			}
			
			rs.close();
			pstmt.close();
			if(conn !=null){
				conn.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return orgname;
		
	}
	
	public static String getRoleName(int roleid){
		String rolename = roleid+"";
		DBAccess dba = null;
		Connection conn = null;
		String sql = "select role_Name from T_role where role_id=?";
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			conn = dba.getConnectionFromDBA();
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, roleid);
			
			rs = pstmt.executeQuery();
			
			if(rs.next()){
				rolename = rs.getString(1);
			}
			
			rs.close();
			pstmt.close();
			if(conn !=null){
				conn.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return rolename;
		
	}
}
