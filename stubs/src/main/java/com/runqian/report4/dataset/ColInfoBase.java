// Stand-in for the outside reporting engine/platform: metadata of one data set column.
package com.runqian.report4.dataset;

public class ColInfoBase {

	private String colName;
	private String colTitle;
	private byte dataType;
	private int dataPrecision;
	private int dataWidth;
	private boolean nullable;

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getColTitle() {
		return colTitle;
	}

	public void setColTitle(String colTitle) {
		this.colTitle = colTitle;
	}

	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}

	public void setDataPrecision(int dataPrecision) {
		this.dataPrecision = dataPrecision;
	}

	public void setDataWidth(int dataWidth) {
		this.dataWidth = dataWidth;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
}
