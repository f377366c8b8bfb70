package com.ixrotor.dauc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Without the platform there are no filters: the list is always empty.
 */
public class AloneFilterMatcher implements IFilterMatcher {

	@Override
	public List<DAUCFilter> getFilters(String dataSourceName, String tableName, String dataSetName,
			Map<String, Object> userId) {
		return new ArrayList<DAUCFilter>();
	}

}
