/*
 * Plain mutable holder for one tree node: numeric ids, a display name, a string value, a leaf flag
 * and a parent reference, with no logic beyond its getters and setters.
 */
package com.ixrotor.ngr.data.util;

/**
 * 树上的节点
 * 
 *
 */
public class TreeNode {
	private int nodeIDInWidth;
	private int nodeID;
	private String value;
	private String name;
	/**
	 * Only the upward link is stored. The class keeps no child list, and a null parent is left for
	 * the caller to interpret.
	 */
	private TreeNode parentNode;
	private boolean leaf;

	/**
	 * 组织树中的位置
	 * 
	 * @return
	 */
	public int getNodeIDInWidth() {
		return nodeIDInWidth;
	}

	public void setNodeIDInWidth(int nodeIDInWidth) {
		this.nodeIDInWidth = nodeIDInWidth;
	}

	/**
	 * 是否为叶节点
	 * 
	 * @return
	 */
	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean isLeaf) {
		this.leaf = isLeaf;
	}

	/**
	 * 节点的名字
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * TreeNode ID
	 * 
	 * @return
	 */
	public int getNodeID() {
		return nodeID;
	}

	public void setNodeID(int nodeID) {
		this.nodeID = nodeID;
	}

	/**
	 * TreeNode实际内容value
	 * 
	 * @return
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 取节点的父节点
	 * 
	 * @return
	 */
	public TreeNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(TreeNode parentNode) {
		this.parentNode = parentNode;
	}

}
