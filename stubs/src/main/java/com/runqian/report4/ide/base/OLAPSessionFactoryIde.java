// Stand-in for the outside reporting engine/platform: keys of an OLAP connect string.
package com.runqian.report4.ide.base;

public class OLAPSessionFactoryIde {

	public static final String ESSBASE_IP = "ip";
	public static final String ESSBASE_DOMAIN = "domain";
	public static final String ESSBASE_ORBPLUGINTYPE = "orbPluginType";
	public static final String ESSBASE_PORT = "port";
	public static final String ESSBASE_SVRNAME = "serverName";
	public static final String ESSBASE_USER = "user";
	public static final String ESSBASE_PASSWORD = "password";
}
