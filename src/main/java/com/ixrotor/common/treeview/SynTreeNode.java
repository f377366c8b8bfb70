package com.ixrotor.common.treeview;

/**
 * A node of a dynamic tree.
 */
public class SynTreeNode {
}
