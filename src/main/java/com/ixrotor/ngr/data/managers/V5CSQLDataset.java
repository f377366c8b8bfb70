/*
 * Saves a complex_sql dataset in two steps. First come the shared XML config and the t_dataset
 * record. Then the macro settings are written as a JSON file beside the XML, named
 * datasource.dataset.json.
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

public class V5CSQLDataset extends V5Dataset {
	
	public V5CSQLDataset(HttpServletRequest req) {
		super.setRequest(req);
	}
	
	@Override
	public boolean saveDataSet(String datasourceName, String datasetName, String datasetType, String content, String macroInfo, boolean updateDataset)
			throws Exception {
		boolean flag = true;
		flag &= saveDataSetConfig(datasourceName, datasetName, datasetType, content, updateDataset);
		// &= always evaluates its right side, so the macro file is written even when the config
		// save reported false; the result is true only if both succeed.
		flag &= saveMacroInfo(datasourceName, datasetName, macroInfo);
		return flag;
	}
	
	private boolean saveMacroInfo(String datasourceName, String datasetName, String macroInfo) {
		boolean flag = true;
		String filePath = NGRPathUtils.getDataSetXMLFilePath() + datasourceName + "." + datasetName + ".json";
		// Null or empty macro info writes nothing and counts as success.
		if (macroInfo != null && !"".equals(macroInfo)) {
			IDataWriter dw = null;
			OutputStream os = null;
			try {
				dw = IOManagerUtils.getWriter();
				// A path that leaves the data set directory raises IOException here, which the
				// catch turns into a false result.
				os = dw.getOutputStream(checkDataSetPath(filePath));
				Logger.debug("数据集条件宏配置文件保存信息：" + macroInfo);
				os.write(macroInfo.getBytes("UTF-8"));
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
		// The trailing separator stops a sibling directory whose name merely starts with the base
		// name from passing. For example, base /d/xml becomes /d/xml/, so /d/xml2/a.json is
		// rejected. The original path, not the canonical one, is returned.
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
