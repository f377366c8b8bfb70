package com.ixrotor.common.treeview;

import java.util.List;
import java.util.Map;

/**
 * Source of the nodes of a dynamic tree.
 */
public interface ITreeView {

	List<SynTreeNode> getTreeNodes(Map params);
}
