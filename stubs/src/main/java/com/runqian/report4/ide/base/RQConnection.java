// Stand-in for the outside reporting engine/platform: database metadata of a connection. A null
// or empty schema means all schemas; names are passed to the driver as given.
package com.runqian.report4.ide.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class RQConnection {

	private Connection con;

	public RQConnection(Connection con) {
		this.con = con;
	}

	public Connection getConnection() throws SQLException {
		return con;
	}

	public boolean isClosed() throws SQLException {
		return con.isClosed();
	}

	public void close() {
		try {
			con.close();
		} catch (SQLException e) {
			// already closed
		}
	}

	private static String schema(String schema) {
		return schema == null || "".equals(schema) ? null : schema;
	}

	/** Column n (1-based) of the result set as Strings, one per row. */
	private static Vector column(ResultSet rs, int n) throws SQLException {
		Vector v = new Vector();
		try {
			while (rs.next()) {
				v.add(rs.getString(n));
			}
		} finally {
			rs.close();
		}
		return v;
	}

	public Vector listSchemas() throws SQLException {
		return column(con.getMetaData().getSchemas(), 1);
	}

	/** Names of the tables and views. */
	public Vector listTableNames(boolean b1, String schema, boolean b2) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		return column(md.getTables(null, schema(schema), "%", new String[] { "TABLE", "VIEW" }), 3);
	}

	public Vector listTableNames(boolean b1, String schema) throws SQLException {
		return listTableNames(b1, schema, false);
	}

	public Vector listColumnNames(String table, String schema) throws SQLException {
		return listColumnInfo(table, 4, schema);
	}

	/** Column n of DatabaseMetaData.getColumns for each column of the table, in column order. */
	public Vector listColumnInfo(String table, int n, String schema) throws SQLException {
		return column(con.getMetaData().getColumns(null, schema(schema), table, "%"), n);
	}

	public Vector listColumnInfo(String table, int n) throws SQLException {
		return listColumnInfo(table, n, null);
	}
}
