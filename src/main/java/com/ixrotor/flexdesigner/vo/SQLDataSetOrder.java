/*
 * Holds one sort entry, a field and a mode, both as strings that start empty instead of null.
 */
package com.ixrotor.flexdesigner.vo;

public class SQLDataSetOrder {
	private String field = "";//排序字段
	private String mode = "";//排序方式
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	
}
