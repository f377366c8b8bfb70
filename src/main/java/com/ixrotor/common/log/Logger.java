/*
 * Sends debug text at FINE and error text at SEVERE to one java.util.logging logger named after
 * this class.
 */
package com.ixrotor.common.log;

import java.util.logging.Level;

/**
 * Plain debug/error log on java.util.logging.
 */
public class Logger {

	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(Logger.class.getName());

	public static void debug(String msg) {
		LOG.log(Level.FINE, msg);
	}

	public static void error(String msg) {
		LOG.log(Level.SEVERE, msg);
	}
}
