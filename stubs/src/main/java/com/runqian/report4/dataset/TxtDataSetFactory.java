// Stand-in for the outside reporting engine/platform: the DataSet of a text file. Layout read:
// the first line holds the column names, every following line one row; fields are separated by
// tabs, or by commas when the first line has no tab. All columns are strings.
package com.runqian.report4.dataset;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;

public class TxtDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
		TxtDataSetConfig c = (TxtDataSetConfig) config;
		DataSet ds = new DataSet(c.getName());
		BufferedReader in = null;
		try {
			String encoding = c.getEncoding() == null ? "UTF-8" : c.getEncoding();
			in = new BufferedReader(new InputStreamReader(new FileInputStream(c.getFileName()), encoding));
			String line = in.readLine();
			if (line == null) {
				return ds;
			}
			if (line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}
			String sep = line.indexOf('\t') >= 0 ? "\t" : ",";
			String[] names = line.split(sep, -1);
			for (int i = 0; i < names.length; i++) {
				ds.addCol(names[i].trim());
			}
			while (retrieve && (line = in.readLine()) != null) {
				if ("".equals(line)) {
					continue;
				}
				String[] values = line.split(sep, -1);
				Row row = ds.addRow();
				for (int i = 0; i < values.length && i < names.length; i++) {
					row.setData(i + 1, values[i]);
				}
			}
			return ds;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				// already closed
			}
		}
	}
}
