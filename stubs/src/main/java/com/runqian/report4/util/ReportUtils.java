// Stand-in for the outside reporting engine/platform: report files cannot be read, the report
// engine is not included.
package com.runqian.report4.util;

import java.io.InputStream;

public class ReportUtils {

	public static Object read(InputStream in) throws Exception {
		throw new Exception("Report files cannot be read: the report engine is not included.");
	}
}
