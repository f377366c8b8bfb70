/*
 * Saves an XML dataset in two steps: the inherited saveDataSetConfig stores the configuration
 * built from content, then writeContent writes conditionInfo as UTF-8 bytes to a file named after
 * the datasource and dataset. True comes back only when both steps succeed.
 */
package com.ixrotor.ngr.data.managers;

import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.IDataWriter;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public class V5XMLDataset extends V5Dataset{
	
	public V5XMLDataset(HttpServletRequest req){
		super.setRequest(req);
	}

	@Override
	public boolean saveDataSet(String datasourceName, String datasetName,
			String datasetType, String content, String conditionInfo, boolean updateDataset) throws Exception {
		boolean flag = true;
		// With &= instead of &&, writeContent still runs when the configuration save returned
		// false.
		flag &= this.saveDataSetConfig(datasourceName, datasetName, datasetType, content, updateDataset);
		flag &= this.writeContent(datasourceName, datasetName, conditionInfo);
		return flag;
	}
	
	private boolean writeContent(String datasourceName, String datasetName, String fileContent) {
		boolean flag = true;
		IDataWriter writer = null;
		OutputStream os = null;
		// A name holding '/' or '\\' makes the write return false at once; for example
		// datasourceName "x\\y" opens no writer.
		if (!isFileNamePart(datasourceName) || !isFileNamePart(datasetName)) {
			return false;
		}
		// Datasource "ds1" and dataset "orders" give /mis2/dataManager/xml/ds1.orders_xml.xml, in
		// the same folder as the text variant.
		String fileName = "/mis2/dataManager/xml/"+datasourceName+"."+datasetName+"_xml.xml";
		try{
			writer = IOManagerUtils.getWriter();
			if (!"".equals(fileName)) {
				os = writer.getOutputStream(fileName);
				os.write(fileContent.getBytes("UTF-8"));
				os.flush();
			}
		}catch(Exception e){
			flag = false;
			e.printStackTrace();
			return flag;
		}finally{
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (writer != null) {
				writer.close();
			}
		}
		return flag;
	}
	
	private static boolean isFileNamePart(String name) {
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0);
	}

}
