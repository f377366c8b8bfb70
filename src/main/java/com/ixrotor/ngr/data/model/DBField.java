package com.ixrotor.ngr.data.model;

/**
 * 数据库字段类
 */

public class DBField extends AbstractField {
	
	/**
	 * 数据库表名
	 */
	public String tableName;
	
	/**
	 * 数据源名称
	 */
	public String dataSourceName;
	
	
}
