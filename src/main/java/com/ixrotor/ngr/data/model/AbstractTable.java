package com.ixrotor.ngr.data.model;

import java.util.List;

/**
 * 数据表抽象类
 */

public abstract class AbstractTable {
	
	/**
	 * 表名
	 */
	public String tableName;
	
	/**
	 * 字段列
	 */
	public List<AbstractField> fields;
	
	
}
