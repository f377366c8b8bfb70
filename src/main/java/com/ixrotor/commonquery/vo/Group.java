package com.ixrotor.commonquery.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of filters; its name is the table or data set it filters.
 */
public class Group {
	private String name;
	private String dataSource;
	private List<Filter> filters = new ArrayList<Filter>();

	Group(JSONObject json) {
		name = json.optString("name");
		// the client sends "undefined" when the group has no data source
		dataSource = json.optString("dataSource", "undefined");
		JSONArray filterArray = json.optJSONArray("filters");
		for (int i = 0; filterArray != null && i < filterArray.length(); i++) {
			filters.add(new Filter(filterArray.getJSONObject(i)));
		}
	}

	public String getName() {
		return name;
	}

	public String getDataSource() {
		return dataSource;
	}

	public List<Filter> getFilters() {
		return filters;
	}
}
