/*
 * Maps a numeric database type to a name read from DBTypes.properties under the application path
 * and configured root. The key must equal the number's decimal text, so 1 matches "1" but not
 * "01". An unmatched type returns "".
 */
package com.ixrotor.ngr.data.util;

import com.fendavik.config.utils.GezConfigUtil;
import com.runqian.mis2.util.ReadConfInfo;
import com.ixrotor.schedule.utils.PathUtils;

import java.util.Enumeration;
import java.util.Properties;

public class DBTypesUtil {
	public static String getDBTypeName(int dbType) {
		String rsStr = "";
		String configFile = PathUtils.getAppPhyPath()
				+ ReadConfInfo.getPropery("conf_pathRoot")
				+ "/dataManager/config/DBTypes.properties";
		Properties pros = GezConfigUtil.loadProperties(configFile);
		Enumeration en = pros.propertyNames();
		// Scans every key instead of calling getProperty directly; since property keys are unique,
		// at most one matches.
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String dbTypeStr = String.valueOf(dbType);
			if (key.equals(dbTypeStr)) {
				rsStr = pros.getProperty(key);
			}
		}
		return rsStr;
	}
	
	public static void main(String[] args) {
		System.out.println(DBTypesUtil.getDBTypeName(1));
	}
}
