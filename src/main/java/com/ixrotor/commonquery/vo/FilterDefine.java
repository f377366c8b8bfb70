package com.ixrotor.commonquery.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A common-query filter definition:
 * {groups:[{name, dataSource, filters:[{name, dataType, compare, condition, editorArg, leftBrace,
 * rightBrace, logic, ...}]}]}.
 */
public class FilterDefine {
	private List<Group> groups = new ArrayList<Group>();

	/**
	 * Reads the groups of the JSON text; a malformed text throws org.json.JSONException.
	 */
	public void fromJson(String json) {
		groups = new ArrayList<Group>();
		JSONArray groupArray = new JSONObject(json).getJSONArray("groups");
		for (int i = 0; i < groupArray.length(); i++) {
			groups.add(new Group(groupArray.getJSONObject(i)));
		}
	}

	public List<Group> getGroups() {
		return groups;
	}
}
