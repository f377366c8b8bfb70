// Stand-in for the outside reporting engine/platform: resource privileges of a user, the bit mask
// rt_userres grants (privType) less what it denies (noPrivType).
package com.runqian.mis2.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.runqian.mis2.util.DBAccess;

public class Privilege {

	/** Privilege bit mask of the user on the resource (1 read, 2 create, 4 write, 8 delete). */
	public static int getAllPrivileges(UserInfo userInfo, int resId, DBAccess dba) throws SQLException {
		List params = new ArrayList();
		params.add(userInfo.getUserId());
		params.add(Integer.valueOf(resId));
		ResultSet rs = dba.executeQuery("select privType, noPrivType from rt_userres where user_id=? and res_id=?", params);
		int priv = 0;
		while (rs.next()) {
			priv |= rs.getInt(1) & ~rs.getInt(2);
		}
		rs.close();
		return priv;
	}
}
