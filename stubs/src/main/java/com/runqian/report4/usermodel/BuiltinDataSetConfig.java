// Stand-in for the outside reporting engine/platform: definition of an inline data set (column
// names, type codes, rows of values).
package com.runqian.report4.usermodel;

public class BuiltinDataSetConfig extends DataSetConfig {

	private static final long serialVersionUID = 1L;

	private String[] colNames;
	private byte[] colTypes;
	private String[][] values;

	public int getColCount() {
		return colNames == null ? 0 : colNames.length;
	}

	public String[] getColNames() {
		return colNames;
	}

	public void setColNames(String[] colNames) {
		this.colNames = colNames;
	}

	public byte[] getColType() {
		return colTypes;
	}

	public void setColTypes(byte[] colTypes) {
		this.colTypes = colTypes;
	}

	public int getRowCount() {
		return values == null ? 0 : values.length;
	}

	public String[][] getValues() {
		return values;
	}

	public void setValues(String[][] values) {
		this.values = values;
	}
}
