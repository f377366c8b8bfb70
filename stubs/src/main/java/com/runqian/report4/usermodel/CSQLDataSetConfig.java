// Stand-in for the outside reporting engine/platform: definition of a complex SQL data set (SQL
// text with ${macro} parts, ? parameters, row window). The callers test it before
// SQLDataSetConfig and cast it to one, so it is a kind of SQL data set.
package com.runqian.report4.usermodel;

public class CSQLDataSetConfig extends SQLDataSetConfig {

	private static final long serialVersionUID = 1L;
}
