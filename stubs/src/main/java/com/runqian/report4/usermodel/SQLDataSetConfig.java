// Stand-in for the outside reporting engine/platform: definition of a SQL data set (SQL text,
// ? parameters, row window, schema).
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

public class SQLDataSetConfig extends DataSetConfig {

	private static final long serialVersionUID = 1L;

	private String sql;
	private String beginRow;
	private String endRow;
	private String schema;
	private List<String> paramExps = new ArrayList<String>();
	private List<Byte> paramTypes = new ArrayList<Byte>();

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

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/** The i-th ? takes the value of the expression exp (a context parameter name). */
	public void addParam(String exp, byte type) {
		paramExps.add(exp);
		paramTypes.add(Byte.valueOf(type));
	}

	public void clearParams() {
		paramExps.clear();
		paramTypes.clear();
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
}
