/*
 * Holds a main table name, a relation table name and an expression string, all starting empty so
 * getters return "" until set.
 */
package com.ixrotor.ngr.data.model;

public class TableRelation {
	private String mainTable = "";
	private String relationTable = "";
	private String exp = "";

	public String getMainTable() {
		return mainTable;
	}

	public void setMainTable(String mainTable) {
		this.mainTable = mainTable;
	}

	public String getRelationTable() {
		return relationTable;
	}

	public void setRelationTable(String relationTable) {
		this.relationTable = relationTable;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}
}
