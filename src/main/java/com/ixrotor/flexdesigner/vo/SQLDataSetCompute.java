package com.ixrotor.flexdesigner.vo;

/**
 * One computed column of an SQL data set table: &lt;compute exp=".." alias=".." width=".."/&gt;.
 * Every property starts empty rather than null.
 */
public class SQLDataSetCompute {
	private String exp = "";//计算表达式
	private String alias = "";//别名
	private String width = "";//宽度

	public String getExp() {
		return exp;
	}
	public void setExp(String exp) {
		this.exp = exp;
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
}
