// Stand-in for the outside reporting engine/platform: one uploaded file.
package com.runqian.base4.util.upload;

import org.apache.commons.fileupload.FileItem;

public class File {

	private FileItem item;

	File(FileItem item) {
		this.item = item;
	}

	/** The file name the client sent. */
	public String getFileName() {
		return item.getName();
	}

	/** Writes the bytes to the absolute path. */
	public void saveAs(String path, int option) throws Exception {
		item.write(new java.io.File(path));
	}
}
