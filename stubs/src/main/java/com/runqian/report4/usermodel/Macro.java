// Stand-in for the outside reporting engine/platform: a report macro (type 1 = its value is an
// expression).
package com.runqian.report4.usermodel;

public class Macro {

	private String macroName;
	private String macroValue;
	private byte type;
	private String description;

	public String getMacroName() {
		return macroName;
	}

	public void setMacroName(String macroName) {
		this.macroName = macroName;
	}

	public String getMacroValue() {
		return macroValue;
	}

	public void setMacroValue(String macroValue) {
		this.macroValue = macroValue;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}
}
