// Stand-in for the outside reporting engine/platform: the files of an upload.
package com.runqian.base4.util.upload;

import java.util.ArrayList;
import java.util.List;

public class Files {

	private List<File> files = new ArrayList<File>();

	void add(File file) {
		files.add(file);
	}

	public int getCount() {
		return files.size();
	}

	public File getFile(int index) {
		return files.get(index);
	}
}
