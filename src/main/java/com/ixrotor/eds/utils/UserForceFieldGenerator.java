/*
 * Supplies the user ID of the UserInfo stored in the session under "sys_UserInfo" as a forced
 * field value.
 */
package com.ixrotor.eds.utils;

import com.runqian.mis2.access.UserInfo;
import com.ixrotor.eds.interfaces.IForceFieldGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * @description 强制更新字段用户生成器
 */
public class UserForceFieldGenerator implements IForceFieldGenerator{
	
	public UserForceFieldGenerator() {
		
	}

	public String getForceFieldValue(HttpServletRequest request) {

		String userID = null;

		// getSession() creates a session when none exists, so without a stored user null is
		// returned.
		UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");	
		if (ui != null)
			userID = ui.getUserId();
		return userID;
	}

}
