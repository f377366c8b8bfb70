// Stand-in for the outside reporting engine/platform: the data sets of a report definition.
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

public class DataSetMetaData {

	private List<DataSetConfig> configs = new ArrayList<DataSetConfig>();

	public int getDataSetConfigCount() {
		return configs.size();
	}

	public DataSetConfig getDataSetConfig(int i) {
		return configs.get(i);
	}
}
