/*
 * Holds one tree-grid row: its id, fatherid, level, the leaf and extend flags, the cell values and
 * hiddenAttr. All are written through setters without checks, and the class itself exposes no
 * getters.
 */
package com.ixrotor.common.treegrid;

import java.util.List;

/**
 * A row of a tree grid.
 */
public class TreeGridNode {
	private String nodeid;
	private String fatherid;
	private int level;
	private boolean leaf;
	private boolean extend;
	private List dataList;//cell contents, in column order
	private String hiddenAttr;

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public void setFatherid(String fatherid) {
		this.fatherid = fatherid;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public void setExtend(boolean extend) {
		this.extend = extend;
	}

	public void setDataList(List dataList) {
		this.dataList = dataList;
	}

	public void setHiddenAttr(String hiddenAttr) {
		this.hiddenAttr = hiddenAttr;
	}
}
