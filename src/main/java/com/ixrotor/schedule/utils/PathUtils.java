package com.ixrotor.schedule.utils;

import com.runqian.mis2.util.Function;

import javax.servlet.http.HttpServletRequest;

/**
 * Physical paths of the web application.
 */
public class PathUtils {

	/**
	 * The web application's root directory, without a trailing separator, e.g.
	 * "/opt/jetty/webapps/dm". Web paths such as "/WEB-INF/GlobalServer.xml" are appended to it.
	 */
	public static String getAppPhyPath() {
		String path = Function.sc.getRealPath("/");
		if (path.endsWith("/") || path.endsWith("\\")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Same as getAppPhyPath().
	 */
	public static String getAppRealPath() {
		return getAppPhyPath();
	}

	/**
	 * Absolute path of a web path, e.g. "/WEB-INF/misInitConfig.xml".
	 */
	public static String getGezRealPath(HttpServletRequest request, String webPath) {
		return getAppPhyPath() + webPath;
	}
}
