// Stand-in for the outside reporting engine/platform: a report parameter (param type 0 normal,
// 2 session).
package com.runqian.report4.usermodel;

public class Param {

	private String paramName;
	private byte dataType;
	private byte paramType;
	private String description;
	private String value;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}

	public byte getParamType() {
		return paramType;
	}

	public void setParamType(byte paramType) {
		this.paramType = paramType;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}
}
