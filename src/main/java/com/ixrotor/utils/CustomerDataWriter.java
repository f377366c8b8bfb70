package com.ixrotor.utils;

import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the files of the deployment under the web application's root directory, the same
 * files that CustomerDataReader reads.
 */
public class CustomerDataWriter implements IDataWriter {

	public OutputStream getOutputStream(String webPath) throws IOException {
		File file = new File(PathUtils.getAppPhyPath() + webPath);
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}

	public boolean fileExists(String webPath) {
		return new File(PathUtils.getAppPhyPath() + webPath).exists();
	}

	public void deleteFile(String webPath) {
		new File(PathUtils.getAppPhyPath() + webPath).delete();
	}

	public void close() {
	}
}
