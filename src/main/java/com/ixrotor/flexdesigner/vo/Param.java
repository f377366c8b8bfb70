/*
 * Holds one data-set parameter for SQLDataSet, which maps each field to a parameter attribute when
 * reading and writing its XML. All values stay text except the two flags.
 */
package com.ixrotor.flexdesigner.vo;

/**
 * A parameter of a data set, as the data set XML holds it:
 * &lt;parameter type=".." desc=".." defaultValue=".." paramType=".." ...&gt;@name&lt;/parameter&gt;.
 * dataType, paramType and paramMode hold byte codes as text, e.g. "1".
 */
public class Param {
	/**
	 * Stored without the leading "@" that the XML text carries; SQLDataSet strips it on read and
	 * adds it back on write.
	 */
	private String paramName;
	private String paramExp;
	private String description;
	/**
	 * Written as the defaultValue attribute.
	 */
	private String value;
	private String paramType;
	/**
	 * Written as the type attribute, not as dataType.
	 */
	private String dataType;
	private String paramMode;
	private String outPutName;
	/**
	 * Written as the editStyle attribute.
	 */
	private String editStyleStr;
	/**
	 * True unless the XML attribute isDsParam is exactly "false", so an absent attribute keeps it
	 * true.
	 */
	private boolean dsParam = true;
	/**
	 * True only when the attribute showInCommonQuery is exactly "true".
	 */
	private boolean showInCommonQuery;

	public String getParamName() {
		return paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	public String getParamExp() {
		return paramExp;
	}
	public void setParamExp(String paramExp) {
		this.paramExp = paramExp;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getParamType() {
		return paramType;
	}
	public void setParamType(String paramType) {
		this.paramType = paramType;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getParamMode() {
		return paramMode;
	}
	public void setParamMode(String paramMode) {
		this.paramMode = paramMode;
	}
	public String getOutPutName() {
		return outPutName;
	}
	public void setOutPutName(String outPutName) {
		this.outPutName = outPutName;
	}
	public String getEditStyleStr() {
		return editStyleStr;
	}
	public void setEditStyleStr(String editStyleStr) {
		this.editStyleStr = editStyleStr;
	}
	public boolean isDsParam() {
		return dsParam;
	}
	public void setDsParam(boolean dsParam) {
		this.dsParam = dsParam;
	}
	public boolean isShowInCommonQuery() {
		return showInCommonQuery;
	}
	public void setShowInCommonQuery(boolean showInCommonQuery) {
		this.showInCommonQuery = showInCommonQuery;
	}
}
