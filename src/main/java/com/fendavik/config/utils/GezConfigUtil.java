package com.fendavik.config.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads configuration files.
 */
public class GezConfigUtil {

	/**
	 * The properties of the file at absPath; empty when it cannot be read.
	 */
	public static Properties loadProperties(String absPath) {
		Properties rlt = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(absPath);
			rlt.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
}
