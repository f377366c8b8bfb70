package com.ixrotor.utils;

import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the files of the deployment under the web application's root directory.
 */
public class CustomerDataReader implements IDataReader {

	/**
	 * Throws FileNotFoundException when the file does not exist.
	 */
	public InputStream getInputStream(String webPath) throws IOException {
		return new FileInputStream(PathUtils.getAppPhyPath() + webPath);
	}

	public List<String> getFileList(String webDir) {
		List<String> rlt = new ArrayList<String>();
		String[] names = new File(PathUtils.getAppPhyPath() + webDir).list();
		if (names != null) {
			Arrays.sort(names);
			rlt.addAll(Arrays.asList(names));
		}
		return rlt;
	}

	public void close() {
	}
}
