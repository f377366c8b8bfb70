// Stand-in for the outside reporting engine/platform: a report definition (model only, empty).
package com.runqian.report4.model;

import java.util.HashMap;
import java.util.Map;

import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.ParamMetaData;

public class ReportDefine {

	private Map customProperties = new HashMap();
	private DataSetMetaData dataSetMetaData = new DataSetMetaData();
	private MacroMetaData macroMetaData = new MacroMetaData();
	private ParamMetaData paramMetaData = new ParamMetaData();

	public Map getCustomProperties() {
		return customProperties;
	}

	public DataSetMetaData getDataSetMetaData() {
		return dataSetMetaData;
	}

	public MacroMetaData getMacroMetaData() {
		return macroMetaData;
	}

	public ParamMetaData getParamMetaData() {
		return paramMetaData;
	}

	public void setParamMetaData(ParamMetaData paramMetaData) {
		this.paramMetaData = paramMetaData;
	}
}
