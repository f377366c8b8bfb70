// Stand-in for the outside reporting engine/platform: the signed-in user with its roles
// (rt_roleuser) and organisations (rt_orguser).
package com.runqian.mis2.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.runqian.mis2.util.DBAccess;

public class UserInfo {

	private String userId;
	private int[] roles;
	private int[] orgs;

	public UserInfo(String userId, DBAccess dba) throws SQLException {
		this.userId = userId;
		DBAccess own = dba == null ? new DBAccess() : null;
		try {
			DBAccess db = dba == null ? own : dba;
			roles = ids(db, "select role_id from rt_roleuser where user_id=?", userId);
			orgs = ids(db, "select org_id from rt_orguser where user_id=?", userId);
		} finally {
			if (own != null) {
				own.close();
			}
		}
	}

	static int[] ids(DBAccess dba, String sql, String userId) throws SQLException {
		List params = new ArrayList();
		params.add(userId);
		ResultSet rs = dba.executeQuery(sql, params);
		List<Integer> list = new ArrayList<Integer>();
		while (rs.next()) {
			list.add(Integer.valueOf(rs.getInt(1)));
		}
		rs.close();
		int[] ids = new int[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i).intValue();
		}
		return ids;
	}

	public String getUserId() {
		return userId;
	}

	public int[] getRoles() {
		return roles;
	}

	public int[] getOrganizations() {
		return orgs;
	}

	public int[] getOrganizations(byte kind) {
		return orgs;
	}
}
