package com.ixrotor.flexdesigner.vo;

/**
 * A macro of a data set, as the data set XML holds it:
 * &lt;macro macroType=".." desc=".." defaultValue=".."&gt;name&lt;/macro&gt;.
 */
public class Macro {
	private String macroName;
	private String type;
	private String value;
	private String description;

	public String getMacroName() {
		return macroName;
	}
	public void setMacroName(String macroName) {
		this.macroName = macroName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
