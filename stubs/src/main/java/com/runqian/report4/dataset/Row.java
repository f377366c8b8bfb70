// Stand-in for the outside reporting engine/platform: one row of a DataSet.
package com.runqian.report4.dataset;

import java.util.Arrays;

public class Row {

	Object[] data;

	Row(int colCount) {
		data = new Object[colCount];
	}

	/** col is 1-based. */
	public void setData(int col, Object value) {
		if (col > data.length) {
			data = Arrays.copyOf(data, col);
		}
		data[col - 1] = value;
	}
}
