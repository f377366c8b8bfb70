/*
 * Supplies a filter list holding one DAUCFilter whose expression 1=1 is true for every row,
 * whatever data source, table, dataset or user is passed.
 */
package com.ixrotor.ngr.data.example;

import com.ixrotor.dauc.DAUCFilter;
import com.ixrotor.dauc.IFilterMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileFilterMatcher implements IFilterMatcher {

	@Override
	public List<DAUCFilter> getFilters(String dataSourceName, String tableName,
			String datasetName, Map<String, Object> userId) {
		List<DAUCFilter> fs = new ArrayList<DAUCFilter>();
		DAUCFilter f = new DAUCFilter();
		f.setFilterExp("1=1");
		fs.add(f);
		return fs;
	}
}
