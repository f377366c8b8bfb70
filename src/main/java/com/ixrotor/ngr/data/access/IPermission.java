package com.ixrotor.ngr.data.access;

import java.util.Map;

public interface IPermission {
	/**
	 * 权限访问控制器，提供用户对某类application的资源，权限的控制，包括权限设置和权限访问验证
	 * userIdentity 用户身份
	 * permissionArgs 权限相关的参数
	 * */
	int getPrivileges(UserIdentity userIdentity, Map permissionArgs);

	/**
	 * 权限访问控制器，提供用户对某类application的资源，权限的控制，包括权限设置和权限访问验证
	 *  userIdentity 用户身份 
	*  permissionArgs 权限相关的参数 
	*  privielege 权限标志 
	 * 
	 * */
	void setPrivileges(UserIdentity userIdentity, Map permissionArgs, int privielege) throws Exception;

	/**
	 * 权限访问控制器，提供用户对某类application的资源，权限的控制，包括权限设置和权限访问验证
	 * userIdentity 用户身份
	 * permissionArgs  权限相关的参数
	 * 退值： 可不可以访问 true  false
	 * */
	boolean canAccess(UserIdentity userIdentity, Map permissionArgs);

}
