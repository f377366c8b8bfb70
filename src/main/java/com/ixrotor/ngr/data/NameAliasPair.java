/*
 * Holds a name and its alias as a mutable pair; with the no-argument constructor both start as
 * empty strings instead of null.
 */
package com.ixrotor.ngr.data;

public class NameAliasPair {
	private String name = "";
	private String alias = "";

	public NameAliasPair() {

	}

	public NameAliasPair(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
