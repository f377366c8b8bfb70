// Stand-in for the outside reporting engine/platform: multipart upload, parsed with
// commons-fileupload.
package com.runqian.base4.util.upload;

import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SmartUpload {

	private HttpServletRequest request;
	private long maxFileSize = -1;
	private Files files = new Files();

	public void initialize(ServletConfig config, HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void upload() throws Exception {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setFileSizeMax(maxFileSize);
		List<FileItem> items = upload.parseRequest(request);
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isFormField()) {
				files.add(new File(items.get(i)));
			}
		}
	}

	public Files getFiles() {
		return files;
	}
}
