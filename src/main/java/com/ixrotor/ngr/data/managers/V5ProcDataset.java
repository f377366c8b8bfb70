/*
 * Saves a proc dataset through the shared saveDataSetConfig alone. conditionInfo is not used, so
 * only the XML config and the t_dataset record are written.
 */
package com.ixrotor.ngr.data.managers;

import javax.servlet.http.HttpServletRequest;

public class V5ProcDataset extends V5Dataset {
	
	public V5ProcDataset(HttpServletRequest req) {
		super.setRequest(req);
	}
	
	@Override
	public boolean saveDataSet(String datasourceName, String datasetName, String datasetType, String content, String conditionInfo, boolean updateDataset)
			throws Exception {
		boolean flag = true;
		flag &= saveDataSetConfig(datasourceName, datasetName, datasetType, content, updateDataset);
		return flag;
	}

}
