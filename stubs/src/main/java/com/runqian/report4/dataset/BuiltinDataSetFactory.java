// Stand-in for the outside reporting engine/platform: the DataSet of an inline data set
// definition (its names, type codes and rows of text values).
package com.runqian.report4.dataset;

import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

public class BuiltinDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
		BuiltinDataSetConfig c = (BuiltinDataSetConfig) config;
		DataSet ds = new DataSet(c.getName());
		for (int i = 0; i < c.getColCount(); i++) {
			ds.addCol(c.getColNames()[i], null, c.getColType() == null ? 11 : c.getColType()[i]);
		}
		for (int r = 0; retrieve && r < c.getRowCount(); r++) {
			Row row = ds.addRow();
			for (int i = 0; i < c.getColCount(); i++) {
				row.setData(i + 1, c.getValues()[r][i]);
			}
		}
		return ds;
	}
}
