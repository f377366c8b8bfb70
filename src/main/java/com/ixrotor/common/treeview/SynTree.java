/*
 * Holds a multiSelect flag and srcId, written through setters; the class itself has no getters.
 */
package com.ixrotor.common.treeview;

/**
 * Settings of a dynamic tree.
 */
public class SynTree {
	private boolean multiSelect;
	private String srcId;

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}
}
