package com.ixrotor.common.treegrid;

import java.util.List;
import java.util.Map;

/**
 * Source of the nodes of a tree grid.
 */
public interface ITreeGrid {

	List<TreeGridNode> getNodes(Map params);
}
