/*
 * Describes one field: name, alias, int data type and edit style codes, and an edit config string.
 * Strings start null and ints 0 until their setters run.
 */
package com.ixrotor.ngr.data.util;

public class Field {
	private String name;
	private String alias;
	private int dataType;
	private int editStyle;
	private String editConfig;
	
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
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public int getEditStyle() {
		return editStyle;
	}
	public void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}
	public String getEditConfig() {
		return editConfig;
	}
	public void setEditConfig(String editConfig) {
		this.editConfig = editConfig;
	}
	
	
}
