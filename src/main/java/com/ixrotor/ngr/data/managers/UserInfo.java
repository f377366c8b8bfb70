/*
 * Holds a user's ID, role IDs and organization ID as a plain value object implementing
 * UserIdentity. Defaults are an empty ID, an empty role list and org 0.
 */
package com.ixrotor.ngr.data.managers;

import com.ixrotor.ngr.data.access.UserIdentity;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

public class UserInfo implements UserIdentity {
	
	private String userID = "";
	
	/**
	 * Kept by reference: the constructor and setRoleID store the caller's list, and getRoleID
	 * hands back that same list.
	 */
	private List<Integer> roleIDs = new ArrayList<Integer>();
	
	private int orgID;

	

	public void getUserIdentify(HttpSession session) {
		
	}
	

	public UserInfo(){
		
	}
	
	
	public UserInfo(String userID, List<Integer> roleID, int orgID){
		this.userID = userID;
		this.roleIDs = roleID;
		this.orgID = orgID;
	}
	
	public int getOrgID() {
		return orgID;
	}

	public void setOrgID(int orgID) {
		this.orgID = orgID;
	}

	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}

	public List<Integer> getRoleID() {
		return roleIDs;
	}
	public void setRoleID(List<Integer> roleID) {
		this.roleIDs = roleID;
	}	


}
