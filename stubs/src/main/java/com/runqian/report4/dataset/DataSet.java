// Stand-in for the outside reporting engine/platform: the rows and columns of a data set.
// Index conventions: getColNames()/getColTitles()/getColType() and getColName(i) have the
// pseudo column "$$rowno" at 0 and the real columns at 1..n; getColInfo(i) is 0-based (null out
// of range); getRowData(r) takes r = 1..getRowCount() and gives the n values; Row.setData takes a
// 1-based column.
package com.runqian.report4.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSet {

	private static final String ROWNO = "$$rowno";

	private String name;
	private List<ColInfoBase> cols = new ArrayList<ColInfoBase>();
	private List<Row> rows = new ArrayList<Row>();
	/** Set by setColType, indexed like the names. */
	private int[] colType;

	public DataSet(String name) {
		this.name = name;
	}

	public DataSet(int colCount, String name) {
		this(name);
	}

	public DataSet(int rowCount, int colCount, String name) {
		this(name);
	}

	public String getDataSetName() {
		return name;
	}

	public void addCol(String colName) {
		addCol(colName, null, (byte) 11);
	}

	void addCol(String colName, String title, byte type) {
		ColInfoBase info = new ColInfoBase();
		info.setColName(colName);
		info.setColTitle(title);
		info.setDataType(type);
		cols.add(info);
	}

	public Row addRow() {
		Row row = new Row(cols.size());
		rows.add(row);
		return row;
	}

	public int getColCount() {
		return cols.size();
	}

	public ColInfoBase getColInfo(int i) {
		return i >= 0 && i < cols.size() ? cols.get(i) : null;
	}

	public String getColName(int i) {
		return getColNames()[i];
	}

	public String[] getColNames() {
		String[] names = new String[cols.size() + 1];
		names[0] = ROWNO;
		for (int i = 0; i < cols.size(); i++) {
			names[i + 1] = cols.get(i).getColName();
		}
		return names;
	}

	public String[] getColTitles() {
		String[] titles = new String[cols.size() + 1];
		titles[0] = ROWNO;
		for (int i = 0; i < cols.size(); i++) {
			titles[i + 1] = cols.get(i).getColTitle();
		}
		return titles;
	}

	/** Types of the columns 1..n (0 at index 0). */
	public int[] getColType() {
		if (colType != null) {
			return colType;
		}
		int[] types = new int[cols.size() + 1];
		for (int i = 0; i < cols.size(); i++) {
			types[i + 1] = cols.get(i).getDataType();
		}
		return types;
	}

	/** types[0..n-1] are the types of the columns 1..n. */
	public void setColType(int[] types) {
		colType = new int[types.length + 1];
		System.arraycopy(types, 0, colType, 1, types.length);
	}

	/** The ColInfoBase of the columns, in column order. */
	public void setColInfoList(ArrayList list) {
		cols = new ArrayList<ColInfoBase>(list);
	}

	public int getRowCount() {
		return rows.size();
	}

	public Object[] getRowData(int r) {
		Object[] data = rows.get(r - 1).data;
		return data.length == cols.size() ? data : Arrays.copyOf(data, cols.size());
	}
}
