package com.ixrotor.dauc;

import java.util.List;

/**
 * A condition filter expression together with the tables it applies to.
 */
public class DAUCFilter {
	/**
	 * filterExp is a specific filter expression
	 * for example: ` user_id` = 1 and ` project_id` = 2
	 */
	private String filterExp = " 1 = 1";
	/**
	 * tables the filter applies to
	 */
	private List<String> tables = null;
	
	/**
	 * @return filterExp
	 */
	public String getFilterExp() {
		// Returns " 1 = 1" until setFilterExp is called, so an unset filter lets every row
		// through.
		return filterExp;
	}
	
	/**
	 * @param filterExp
	 *          Data filter expression
	 */
	public void setFilterExp(String filterExp) {
		this.filterExp = filterExp;
	}
	
	/**
	 * @return tables
	 */
	public List<String> getTables() {
		// Null until setTables is called.
		return tables;
	}
	
	/**
	 * @param tables
	 *          table collection
	 */
	public void setTables(List<String> tables) {
		this.tables = tables;
	}
}
