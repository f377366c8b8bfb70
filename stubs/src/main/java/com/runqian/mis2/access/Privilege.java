// Stand-in for the outside reporting engine/platform: resource privileges (all granted).
package com.runqian.mis2.access;

import com.runqian.mis2.util.DBAccess;

public class Privilege {

	/** Privilege bit mask of the user on the resource: every bit set. */
	public static int getAllPrivileges(UserInfo userInfo, int resId, DBAccess dba) {
		return -1;
	}
}
