/*
 * Holds one filter read from its JSON object by the package-private constructor, which Group calls
 * for each entry of its filters array. The getters only return the stored values.
 */
package com.ixrotor.commonquery.vo;

import org.json.JSONObject;

/**
 * One filter of a group. Numbers may arrive as text ("1") or as numbers.
 */
public class Filter {
	private String name;
	private int dataType;
	private int compare;
	private String condition;
	private String editorArg;
	private int leftBrace;
	private int rightBrace;
	private int logic;//0: and, otherwise or

	/**
	 * Missing keys give 0 for numbers and "" for text instead of an error. optInt also parses
	 * numeric text, so "1" and 1 both give 1, while non-numeric text gives 0.
	 */
	Filter(JSONObject json) {
		name = json.optString("name");
		dataType = json.optInt("dataType");
		compare = json.optInt("compare");
		condition = json.optString("condition");
		editorArg = json.optString("editorArg");
		leftBrace = json.optInt("leftBrace");
		rightBrace = json.optInt("rightBrace");
		logic = json.optInt("logic");
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	public int getCompare() {
		return compare;
	}

	public String getCondition() {
		return condition;
	}

	public String getEditorArg() {
		return editorArg;
	}

	public int getLeftBrace() {
		return leftBrace;
	}

	public int getRightBrace() {
		return rightBrace;
	}

	public int getLogic() {
		return logic;
	}
}
