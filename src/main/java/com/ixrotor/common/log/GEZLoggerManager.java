package com.ixrotor.common.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging by module name, on java.util.logging: each module logs to the logger of that name.
 */
public class GEZLoggerManager {

	public static final int LOGLEVEL_DEBUG = 1;
	public static final int LOGLEVEL_INFO = 2;
	public static final int LOGLEVEL_WARNING = 3;
	public static final int LOGLEVEL_ERROR = 4;

	public static void log(String module, int level, String msg) {
		Logger.getLogger(module).log(toLevel(level), msg);
	}

	/**
	 * Logs msg followed by args (the method's arguments on entry, its return value on exit).
	 */
	public static void logEnterMethod(String module, int level, String msg, Object[] args) {
		Logger logger = Logger.getLogger(module);
		Level l = toLevel(level);
		if (logger.isLoggable(l)) {
			logger.log(l, msg + " " + Arrays.toString(args));
		}
	}

	/**
	 * Sets up the log of that name at that level. logPath, fileName and append are not used: the
	 * log goes to the handlers of java.util.logging.
	 */
	public static void addLogOutput(String logName, String logPath, String fileName, int level, boolean append) {
		Logger.getLogger(logName).setLevel(toLevel(level));
	}

	private static Level toLevel(int level) {
		switch (level) {
		case LOGLEVEL_DEBUG:
			return Level.FINE;
		case LOGLEVEL_WARNING:
			return Level.WARNING;
		case LOGLEVEL_ERROR:
			return Level.SEVERE;
		default:
			return Level.INFO;
		}
	}
}
