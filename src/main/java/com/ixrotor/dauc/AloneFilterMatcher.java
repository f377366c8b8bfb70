package com.ixrotor.dauc;

import java.util.List;
import java.util.Map;

/**
 * Returns null rather than an empty list, so callers iterating the result need a null check.
 */
public class AloneFilterMatcher implements IFilterMatcher {

	@Override
	public List<DAUCFilter> getFilters(String dataSourceName, String tableName, String dataSetName,
			Map<String, Object> userId) {
		return null;
	}

}
