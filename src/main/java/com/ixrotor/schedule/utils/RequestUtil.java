package com.ixrotor.schedule.utils;

import com.runqian.mis2.access.UserInfo;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the request that the current thread serves, for code that is not handed the request.
 * Registered as a listener in web.xml.
 */
public class RequestUtil implements ServletRequestListener {

	private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<HttpServletRequest>();

	public void requestInitialized(ServletRequestEvent sre) {
		CURRENT.set((HttpServletRequest) sre.getServletRequest());
	}

	public void requestDestroyed(ServletRequestEvent sre) {
		CURRENT.remove();
	}

	/**
	 * The request of the current thread; null outside a request.
	 */
	public static HttpServletRequest getRequest() {
		return CURRENT.get();
	}

	/**
	 * Id of the user signed in to the current request's session.
	 */
	public static String getUserId() {
		return ((UserInfo) getRequest().getSession().getAttribute("sys_UserInfo")).getUserId();
	}
}
