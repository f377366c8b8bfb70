// Stand-in for the outside reporting engine/platform: a user's role/org ids as comma lists.
package com.runqian.mis2.configmanager.utils;

import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;

public class UserUtils {

	public static String getRoleListForResourceTree(String userId, DBAccess dba) throws Exception {
		return join(new UserInfo(userId, dba).getRoles());
	}

	public static String getOrgListForResourceTree(String userId, DBAccess dba) throws Exception {
		return join(new UserInfo(userId, dba).getOrganizations());
	}

	private static String join(int[] ids) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(ids[i]);
		}
		return sb.toString();
	}
}
