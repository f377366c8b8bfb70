/*
 * Previews XML data sent in the request, by the same write, read and delete path as the text
 * preview but with an XMLDataSetConfig and an XMLDataSetFactory. getDataSet decodes
 * dataSourceName, dsName and content from the request, stores the content as UTF-8 in a uniquely
 * named temporary .xml file under the application path, builds the data set from that file and
 * deletes it. getPreviewResult then formats the result through the base class with the requested
 * row limit.
 */
package com.ixrotor.impl.preview;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.XMLDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.interfaces.ADataSetPreview;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class XMLPreview extends ADataSetPreview {

	private HttpServletRequest request;
	
	public XMLPreview(HttpServletRequest request) {
		this.request = request;
	}
	
	public DataSet getDataSet() {
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String dsName = Base64Util.Base64Decode("dsName", request);
		String content = Base64Util.Base64Decode("content", request);

		String realpath = PathUtils.getAppPhyPath();	
		if(dsName == null || "".equals(dsName)	) dsName = "预览数据集";
		
		// 去除路径分隔符，防止临时文件写到目录以外
		String filePath = "/mis2/dataManager/xml/" + (dataSourceName + "." + dsName).replaceAll("[\\\\/]", "_") + "_" + UUID.randomUUID() + "_xml(preview).xml";
		
		// Slashes and backslashes in the name become underscores, so dataSourceName "demo" and
		// dsName "a/b" give demo.a_b_<random id>_xml(preview).xml under the app path. A null dataSourceName contributes
		// the text "null".
		File file= new File(realpath + filePath);
		// Missing parent directories are created first; otherwise opening the stream fails and
		// nothing is written.
		if(!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		FileOutputStream fos = null;
		BufferedOutputStream buff = null;
		try {
			fos = new FileOutputStream(file);
			buff = new BufferedOutputStream(fos);
			// A null content throws here. The catch deletes the empty file and rethrows it,
			// without printing a stack trace as the text preview does.
			buff.write(content.getBytes("UTF-8"));
			buff.flush();
		} catch (Exception e) {
			file.delete();
			throw new RuntimeException(e);
		} finally {
			try {
				if(buff != null) buff.close();
				if(fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Context ctx = new Context();
		XMLDataSetFactory xmlDataSetFactory = new XMLDataSetFactory();
		XMLDataSetConfig xmlDataSetConfig = new XMLDataSetConfig();
		xmlDataSetConfig.setEncoding("UTF-8");
		xmlDataSetConfig.setFileName(realpath + filePath);
		xmlDataSetConfig.setName(dsName);
		xmlDataSetConfig.setDataSourceName(dataSourceName);
		
		DataSet ds;
		try {
			// Deleting in finally removes the file after the factory call whether it succeeds or
			// fails, so the returned DataSet is used after its file is gone.
			ds = getDataSet(ctx, xmlDataSetConfig, xmlDataSetFactory);
		} finally {
			file.delete();
		}
		
		return ds;
	}

	/**
	 * XML previews need no SQL parameters, macros or database context, so these return null, as
	 * the base class permits.
	 */
	public List<Param> getSqlParamList() {
		return null;
	}

	public Context getContext(List<Param> sqlParamList, Map<String, Macro> macroMap, String defDataSourceName) {
		return null;
	}

	public Map<String, Macro> getMacroMap() {
		return null;
	}

	public StringBuffer getPreviewResult() {
		DataSet ds = getDataSet();
		
		// 获取预览条数
		String sizeStr = Base64Util.Base64Decode("size", request);
		// An empty or missing size leaves 0, which the base formatter treats as no limit. A size
		// of 5 on 12 rows shows 5 rows.
		int size = 0;
		if(sizeStr != null && !"".equals(sizeStr)) {
			size = Integer.parseInt(sizeStr);
		}
		StringBuffer result = getPreviewResult(ds, size);
		return result;
	}

}
