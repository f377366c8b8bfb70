/*
 * Bit flags that callers combine with |; PRIVILEGE_DENY sets all 32 bits, equal to -1 as an int.
 */
package com.ixrotor.ngr.data.access;

/**
* 权限标志常量
*/
public class Privilege {
	//预设的权限标志
	public final static int PRIVILEGE_ACCESS = 0x1;
	public final static int PRIVILEGE_CREATE = 0x2;
	public final static int PRIVILEGE_MODIFY = 0x4;
	public final static int PRIVILEGE_DELETE = 0x8;
	public final static int PRIVILEGE_AUTHORIZE = 0x10;
	public final static int PRIVILEGE_DENY = 0xffffffff;
}
