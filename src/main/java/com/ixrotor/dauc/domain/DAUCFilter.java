/*
 * Holds one row filter: an expression to apply to a table's rows, plus an optional ID, JSON form,
 * table name and field name set through plain accessors.
 */
package com.ixrotor.dauc.domain;

public class DAUCFilter {
	private Integer filterId;	//id
	private String filterJson;	//过滤语句的json形式
	/**
	 * Defaults to a condition that is true for every row, so a filter whose expression is never
	 * set restricts nothing.
	 */
	private String filterExp = " 1 = 1";	//过滤语句的node-sql形式
	private String tableName;   //表名
	private String fieldName;   //字段名

	public Integer getFilter_id() {
		return filterId;
	}

	public void setFilter_id(Integer filter_id) {
		this.filterId = filter_id;
	}

	public String getFilter_json() {
		return filterJson;
	}

	public void setFilter_json(String filter_json) {
		this.filterJson = filter_json;
	}

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFilterExp() {
		return filterExp;
	}

	public void setFilterExp(String filterExp) {
		this.filterExp = filterExp;
	}
	

}
