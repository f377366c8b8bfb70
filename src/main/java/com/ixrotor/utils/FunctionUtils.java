package com.ixrotor.utils;

/**
 * Whether a licensed function module (e.g. 22 data privilege, 28 alias) may be used.
 */
public class FunctionUtils {

	/**
	 * No licence is installed here, so no licensed module is available.
	 */
	public static boolean isAvailable(short functionId) {
		return false;
	}
}
