package com.ixrotor.utils;

import java.io.File;

/**
 * Prefix that turns an absolute file path into a URL for JDOM's build(String systemId).
 */
public class JdomMather {

	/**
	 * "file://" where absolute paths start with "/" ("file:///opt/a.xml"), "file:///" where they
	 * start with a drive letter ("file:///C:/a.xml").
	 */
	public static String getFilePrefix() {
		return File.separatorChar == '/' ? "file://" : "file:///";
	}
}
