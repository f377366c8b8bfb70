// Stand-in for the outside reporting engine/platform: its start hook, hands the ServletContext on.
package com.runqian.mis2.util;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PlatformListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent event) {
		Function.sc = event.getServletContext();
	}

	public void contextDestroyed(ServletContextEvent event) {
		Function.sc = null;
	}
}
