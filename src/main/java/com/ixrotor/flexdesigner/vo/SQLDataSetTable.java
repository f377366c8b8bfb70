/*
 * Groups a table name with its lists of fields, sort entries, computed entries and a second field
 * list. Every list starts as a new empty ArrayList, so getters return a list rather than null
 * until a setter passes null.
 */
package com.ixrotor.flexdesigner.vo;

import java.util.ArrayList;
import java.util.List;

public class SQLDataSetTable {
	private String name="";
	private List<SQLDataSetField> fields = new ArrayList<SQLDataSetField>();
	private List<SQLDataSetOrder> orders = new ArrayList<SQLDataSetOrder>();
	private List<SQLDataSetCompute> computes = new ArrayList<SQLDataSetCompute>();
	private List<SQLDataSetField> allFields = new ArrayList<SQLDataSetField>();
	/**
	 * Getters hand out the held list itself and setters replace the reference, so callers can fill
	 * these lists in place.
	 */
	public List<SQLDataSetField> getAllFields() {
		return allFields;
	}
	public void setAllFields(List<SQLDataSetField> allFields) {
		this.allFields = allFields;
	}
	public List<SQLDataSetOrder> getOrders() {
		return orders;
	}
	public void setOrders(List<SQLDataSetOrder> orders) {
		this.orders = orders;
	}
	public List<SQLDataSetCompute> getComputes() {
		return computes;
	}
	public void setComputes(List<SQLDataSetCompute> computes) {
		this.computes = computes;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<SQLDataSetField> getFields() {
		return fields;
	}
	public void setFields(List<SQLDataSetField> fields) {
		this.fields = fields;
	}
	
}
