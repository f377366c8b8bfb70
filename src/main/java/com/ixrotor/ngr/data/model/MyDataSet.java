/*
 * Extends the report engine's DataSet with type, update time and path strings, each starting empty
 * rather than null. All three constructors pass their arguments straight to the superclass.
 */
package com.ixrotor.ngr.data.model;

import com.runqian.report4.dataset.DataSet;

public class MyDataSet extends DataSet {
	
	private String type ="";
	private String updateTime = "";
	private String path = "";

	public MyDataSet(int id, int mode, String name) {
		super(id, mode, name);
	}

	public MyDataSet(int id, String name) {
		super(id, name);
	}

	public MyDataSet(String name) {
		super(name);
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
	
}
