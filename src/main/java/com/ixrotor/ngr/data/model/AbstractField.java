package com.ixrotor.ngr.data.model;

/**
 * 字段抽象类
 */

public abstract class AbstractField {
	
	/**
	 * 字段名称
	 */
	public String fieldName;
	
	/**
	 * 字段标题
	 */
	public String fieldTitle;
	
	/**
	 * 字段类型
	 */
	public int fieldType;
	
	
}
