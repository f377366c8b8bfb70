package com.ixrotor.utils;

import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a whole text file (UTF-8).
 */
public class ReadFile {

	/**
	 * Text of the file at webPath, read through IOManagerUtils.getReader(); "" when it cannot be
	 * read.
	 */
	public static String getCustomFileContent(String webPath) {
		IDataReader reader = IOManagerUtils.getReader();
		try {
			return readText(reader.getInputStream(webPath));
		} catch (IOException e) {
			return "";
		} finally {
			reader.close();
		}
	}

	/**
	 * Text of the application file at webPath, e.g. "/mis2/dictionary/custom/customDatasetType.json";
	 * "" when it cannot be read.
	 */
	public static String getFileContent(String webPath) {
		try {
			return readText(new FileInputStream(PathUtils.getAppPhyPath() + webPath));
		} catch (IOException e) {
			return "";
		}
	}

	private static String readText(InputStream is) throws IOException {
		StringBuilder rlt = new StringBuilder();
		Reader reader = new InputStreamReader(is, "UTF-8");
		try {
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1) {
				rlt.append(buf, 0, n);
			}
		} finally {
			reader.close();
		}
		return rlt.toString();
	}
}
