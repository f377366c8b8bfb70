/*
 * Saves a plain SQL dataset in two steps. The shared XML config comes first; saveDataSetConfig
 * refreshes select field types in it when datasetType is sql. Then the common query settings are
 * written as datasource.dataset.json beside the XML.
 */
package com.ixrotor.ngr.data.managers;

import com.ixrotor.common.log.Logger;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public class V5SQLDataset extends V5Dataset {
	
	public V5SQLDataset(HttpServletRequest req) {
		super.setRequest(req);
	}
	
	@Override
	public boolean saveDataSet(String datasourceName, String datasetName, String datasetType, String content, String commonQueryInfo, boolean updateDataset)
			throws Exception {
		boolean flag = true;
		flag &= saveDataSetConfig(datasourceName, datasetName, datasetType, content, updateDataset);
		// Runs regardless of the first step's result, since &= evaluates its right side; both must
		// succeed for true.
		flag &= saveCommonQueryInfo(datasourceName, datasetName, commonQueryInfo);
		return flag;
	}


	private boolean saveCommonQueryInfo(String datasourceName, String datasetName, String commonQueryInfo) {
		boolean flag = true;
		String filePath = NGRPathUtils.getDataSetXMLFilePath() + datasourceName + "." + datasetName + ".json";
		// Null or empty query info writes nothing, leaves any existing JSON file as it is, and
		// returns true.
		if (commonQueryInfo != null && !"".equals(commonQueryInfo)) {
			IDataWriter dw = null;
			OutputStream os = null;
			try {
				dw = IOManagerUtils.getWriter();
				// An out-of-directory path throws IOException here and is reported as false
				// instead of propagating.
				os = dw.getOutputStream(checkDataSetPath(filePath));
				Logger.debug("普通SQL数据集的通用查询信息：" + commonQueryInfo);
				os.write(commonQueryInfo.getBytes("UTF-8"));
			} catch (IOException e) {
				flag = false;
				e.printStackTrace();
			} finally {
				try {
					if (os != null) {
						os.close();
					}
					dw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	private static String checkDataSetPath(String filePath) throws IOException {
		String basePath = new File(NGRPathUtils.getDataSetXMLFilePath()).getCanonicalPath();
		// Same containment check as in V5Dataset: the canonical target must start with the
		// canonical base plus a separator. For example, with base /d/xml the name ../x.json
		// resolves outside and is rejected.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		String targetPath = new File(filePath).getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("Invalid data set file path: " + filePath);
		}
		return filePath;
	}

}
