package com.ixrotor.mis2.resourcetree;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of the resource tree, by resource id.
 */
public class ResourceCacheOperator {

	private static final Map<Integer, ResourceInfo> RESOURCES = new ConcurrentHashMap<Integer, ResourceInfo>();

	public void addResource(ResourceInfo resource) {
		RESOURCES.put(Integer.valueOf(resource.getResId()), resource);
	}
}
