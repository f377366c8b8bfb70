// Stand-in for the outside reporting engine/platform: the DataSet of an XML file. Layout read:
// each child element of the root is a row; each child element of a row is a column (element
// name = column name, text = value). Columns are taken in order of first appearance; all are
// strings.
package com.runqian.report4.dataset;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.XMLDataSetConfig;

public class XMLDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
		XMLDataSetConfig c = (XMLDataSetConfig) config;
		InputStreamReader in = null;
		try {
			String encoding = c.getEncoding() == null ? "UTF-8" : c.getEncoding();
			in = new InputStreamReader(new FileInputStream(c.getFileName()), encoding);
			SAXBuilder builder = new SAXBuilder(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			List rows = builder.build(in).getRootElement().getChildren();
			List<String> names = new ArrayList<String>();
			for (int r = 0; r < rows.size(); r++) {
				List cols = ((Element) rows.get(r)).getChildren();
				for (int i = 0; i < cols.size(); i++) {
					String name = ((Element) cols.get(i)).getName();
					if (!names.contains(name)) {
						names.add(name);
					}
				}
			}
			DataSet ds = new DataSet(c.getName());
			for (int i = 0; i < names.size(); i++) {
				ds.addCol(names.get(i));
			}
			for (int r = 0; retrieve && r < rows.size(); r++) {
				Element e = (Element) rows.get(r);
				Row row = ds.addRow();
				for (int i = 0; i < names.size(); i++) {
					row.setData(i + 1, e.getChildText(names.get(i)));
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
