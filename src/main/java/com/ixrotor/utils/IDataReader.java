package com.ixrotor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the application's files by web path, e.g. "/mis2/dataManager/xml/ds1.orders.xml".
 */
public interface IDataReader {

	/**
	 * Opens the file for reading; the caller closes the stream.
	 */
	InputStream getInputStream(String webPath) throws IOException;

	/**
	 * Names (without directory) of the entries of the directory; empty when it does not exist.
	 */
	List<String> getFileList(String webDir);

	/**
	 * Releases the reader. Streams already handed out stay open.
	 */
	void close();
}
