// Stand-in for the outside reporting engine/platform: the report engine itself is not included;
// calc() gives an empty report.
package com.runqian.report4.usermodel;

import com.runqian.report4.model.ReportDefine;

public class Engine {

	public Engine(ReportDefine report, Context ctx) {
	}

	public IReport calc() {
		return new IReport() {
			public int getRowCount() {
				return 0;
			}

			public INormalCell getCell(int row, short col) {
				return null;
			}
		};
	}
}
