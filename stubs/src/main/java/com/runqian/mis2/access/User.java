// Stand-in for the outside reporting engine/platform: org and role ids of a user.
package com.runqian.mis2.access;

import java.sql.SQLException;

import com.runqian.mis2.util.DBAccess;

public class User {

	/**
	 * The user's first organisation id, or 0 when it has none (as NGRDBManager.getOrgIdByUserId):
	 * the callers walk the org chain from it, and -1 marks the top of that chain.
	 */
	public static int getOrgFromUser(String userId, DBAccess dba) {
		try {
			int[] orgs = UserInfo.ids(dba, "select org_id from rt_orguser where user_id=?", userId);
			return orgs.length > 0 ? orgs[0] : 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int[] getRoleFromUser(String userId, DBAccess dba) {
		try {
			return UserInfo.ids(dba, "select role_id from rt_roleuser where user_id=?", userId);
		} catch (SQLException e) {
			e.printStackTrace();
			return new int[0];
		}
	}
}
