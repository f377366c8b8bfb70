package com.ixrotor.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the application's files by web path, e.g. "/mis2/dataManager/xml/ds1.orders.xml".
 */
public interface IDataWriter {

	/**
	 * Opens the file for writing from the start, creating missing directories; the caller closes
	 * the stream.
	 */
	OutputStream getOutputStream(String webPath) throws IOException;

	boolean fileExists(String webPath);

	void deleteFile(String webPath);

	/**
	 * Releases the writer. Streams already handed out stay open.
	 */
	void close();
}
