/*
 * Lists the data set names of a data source by scanning the data set XML directory under the
 * application path for files named "<dataSourceName>.<name>.xml". A missing or unreadable
 * directory gives an empty list.
 */
package com.ixrotor.utils;

import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NGRDataSetUtils {

	public static List<String> getDataSets(String dataSourceName) {
		List<String> al = new ArrayList<String>();
		File file = new File(
				PathUtils.getAppPhyPath() + NGRPathUtils.getDataSetXMLFilePath());
		File[] flist = file.listFiles();
		if (flist == null) {
			return al;
		}
		for (int i = 0; i < flist.length; i++) {
			File f = (File) flist[i];
			String fname = f.getName();
			if (fname.startsWith(dataSourceName + ".")
					&& fname.endsWith(".xml")) {
				
				// The name is taken between the "<dataSourceName>." prefix and the last ".xml", e.g.
				// "ds.sales.xml" gives "sales".
				int start = dataSourceName.length() + 1;
				int end = fname.lastIndexOf(".xml");
				// For "ds.xml" the prefix and suffix overlap (start 3, end 2), so the file is
				// skipped; "ds..xml" still adds "".
				if (end >= start) {
					String dsName = fname.substring(start, end);
					al.add(dsName);
				}
			}
		}
		return al;
	}

	
	
}
