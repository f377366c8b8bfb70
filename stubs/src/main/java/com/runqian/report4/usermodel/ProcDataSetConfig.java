// Stand-in for the outside reporting engine/platform: definition of a stored procedure data set.
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

public class ProcDataSetConfig extends DataSetConfig {

	private static final long serialVersionUID = 1L;

	private String sql;
	private String beginRow;
	private String endRow;
	private List<String> paramExps = new ArrayList<String>();
	private List<Byte> paramTypes = new ArrayList<Byte>();
	private List<Byte> paramModes = new ArrayList<Byte>();
	private List<String> paramOutNames = new ArrayList<String>();

	public String getSQL() {
		return sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	public String getBeginRow() {
		return beginRow;
	}

	public void setBeginRow(String beginRow) {
		this.beginRow = beginRow;
	}

	public String getEndRow() {
		return endRow;
	}

	public void setEndRow(String endRow) {
		this.endRow = endRow;
	}

	/** mode 1 = output parameter. */
	public void addParam(String exp, byte type, byte mode, String outName) {
		paramExps.add(exp);
		paramTypes.add(Byte.valueOf(type));
		paramModes.add(Byte.valueOf(mode));
		paramOutNames.add(outName);
	}

	public int getParamCount() {
		return paramExps.size();
	}

	public String getParamExp(int i) {
		return paramExps.get(i);
	}

	public byte getParamType(int i) {
		return paramTypes.get(i).byteValue();
	}

	public byte getParamMode(int i) {
		return paramModes.get(i).byteValue();
	}

	public String getParamOutName(int i) {
		return paramOutNames.get(i);
	}
}
