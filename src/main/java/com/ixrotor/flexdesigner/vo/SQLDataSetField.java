/*
 * Holds one column of a SQL data set as plain strings for name, alias, width and data type, each
 * starting as an empty string rather than null so getters return a value before any setter runs.
 */
package com.ixrotor.flexdesigner.vo;

public class SQLDataSetField{
	private String name = "";//字段名
	private String alias = "";//字段别名
	private String width = "";//字段宽度
	private String dataType = "";//字段类型
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getWidth() {
		return width;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	
}
