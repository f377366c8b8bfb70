package com.ixrotor.eds.domain;

/**
 * 录入表的定义
 */
public class DBTable {
	/**
	 * 编号
	 */
	private int table_ID;

	/**
	 * 表的名称
	 */
	private String table_Name;

	/**
	 * 表所在的数据源
	 */
	private String table_DataSource;
	
	/**
	 * 表的别名，用于跟原始表区分
	 */
	private String table_Alias;
	/**
	 * 表的描述
	 */
	private String table_Comment;
	/**
	 * 模式
	 */
	private String table_Schema;

	/**
	 * @return the table_ID
	 */
	public int getTable_ID() {
		// Zero until set. No ID is generated here.
		return table_ID;
	}

	/**
	 * @param Table_ID
	 *            the table_ID to set
	 */
	public void setTable_ID(int Table_ID) {
		this.table_ID = Table_ID;
	}

	/**
	 * @return the table_Name
	 */
	public String getTable_Name() {
		return table_Name;
	}

	/**
	 * @param Table_Name
	 *            the table_Name to set
	 */
	public void setTable_Name(String Table_Name) {
		this.table_Name = Table_Name;
	}

	/**
	 * @return the table_DataSource
	 */
	public String getTable_DataSource() {
		// A data-source name kept as a plain string. No lookup happens when it is set.
		return table_DataSource;
	}

	/**
	 * @param Table_DataSource
	 *            the table_DataSource to set
	 */
	public void setTable_DataSource(String Table_DataSource) {
		this.table_DataSource = Table_DataSource;
	}

	/**
	 * @return the table_Alias
	 */
	public String getTable_Alias() {
		// Kept apart from table_Name, so the two can differ.
		return table_Alias;
	}

	/**
	 * @param Table_Alias
	 *            the table_Alias to set
	 */
	public void setTable_Alias(String Table_Alias) {
		this.table_Alias = Table_Alias;
	}

	/**
	 * @return the table_Comment
	 */
	public String getTable_Comment() {
		return table_Comment;
	}

	/**
	 * @param Table_Comment
	 *            the table_Comment to set
	 */
	public void setTable_Comment(String Table_Comment) {
		this.table_Comment = Table_Comment;
	}

	/**
	 * @return the table_Schema
	 */
	public String getTable_Schema() {
		// Null until set. No default schema is applied.
		return table_Schema;
	}

	/**
	 * @param table_Schema
	 *            the table_Schema to set
	 */
	public void setTable_Schema(String table_Schema) {
		this.table_Schema = table_Schema;
	}
}
