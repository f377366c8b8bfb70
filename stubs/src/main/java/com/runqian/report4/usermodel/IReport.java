// Stand-in for the outside reporting engine/platform: a calculated report.
package com.runqian.report4.usermodel;

public interface IReport {

	int getRowCount();

	INormalCell getCell(int row, short col);
}
