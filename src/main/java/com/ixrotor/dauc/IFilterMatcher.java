package com.ixrotor.dauc;

import java.util.List;
import java.util.Map;

/**
 * When filtering data to match the dataset's binding table, leaving the judgment 
 * to the user, which database table the user refers to. For each table is settable
 * condition filter expression.
 */
public interface IFilterMatcher {
	/**
	 * Determine which filters to carry and generate a collection of filter expressions
	 *
	 * @param dataSourceName
	 *            data source names
	 * @param tableName
	 *            table name
	 * @param dataSetName
	 *            data set name
	 * @param userIdentity
	 *            User ID
	 * @return Filter expression collection
	 */
	List<DAUCFilter> getFilters(String dataSourceName, String tableName,
			String dataSetName, Map<String, Object> userIdentity);
}
