/*
 * Adds an update-time string, empty by default, to the report IDE's DataSource; both constructors
 * pass straight to the superclass.
 */
package com.ixrotor.ngr.data.model;

import com.runqian.report4.ide.base.DataSource;

public class MyDataSource extends DataSource {
	private String updateTime = "";

	public MyDataSource() {
		super();
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public MyDataSource(String config) {
		super(config);
	}

}
