// Stand-in for the outside reporting engine/platform: definition of a data set read from a
// text file (absolute path and encoding).
package com.runqian.report4.usermodel;

public class TxtDataSetConfig extends DataSetConfig {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String encoding;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
