// Stand-in for the outside reporting engine/platform: names of the database type codes (the
// inverse of the project's table in FileDBManager).
package com.runqian.report4.ide.base;

public class DBTypeEx {

	private static final String[] NAMES = { "UNKNOWN", "ORACLE", "SQLSVR", "SYBASE", "SQLANY", "INFMIX", "FOXPRO",
			"UNKNOWN", "FOXBAS", "DB2", "MYSQL", "KINGBASE", "DERBY" };

	public static String getDBName(int type) {
		return type >= 0 && type < NAMES.length ? NAMES[type] : "UNKNOWN";
	}
}
