package com.ixrotor.ngr.data.model;

/**
 * 库表类
 */

public class DBTable extends AbstractTable {
	
	/**
	 * 数据源名称
	 */
	public String dataSourceName;
	
	
}
