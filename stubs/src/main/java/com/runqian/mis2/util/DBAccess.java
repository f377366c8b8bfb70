// Stand-in for the outside reporting engine/platform: JDBC access to the system database, the
// javax.sql.DataSource bound under "java:comp/env/jdbc/" + sys_datasourceName.
package com.runqian.mis2.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DBAccess {

	/** Last id handed out per "TABLE.COLUMN" key (upper case). */
	private static final Map<String, Long> SEQ = new HashMap<String, Long>();

	private Connection conn;
	private List<Statement> statements = new ArrayList<Statement>();

	public DBAccess() {
	}

	private Connection conn() throws SQLException {
		if (conn == null) {
			String name = ReadConfInfo.getPropery("sys_datasourceName");
			try {
				DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/" + name);
				conn = ds.getConnection();
			} catch (NamingException e) {
				throw new SQLException("System data source not found: jdbc/" + name, e);
			}
		}
		return conn;
	}

	private PreparedStatement prepare(String sql, List params) throws SQLException {
		// Scrollable, as callers move with last() and beforeFirst().
		PreparedStatement ps = conn().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		statements.add(ps);
		for (int i = 0; params != null && i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		Statement st = conn().createStatement();
		statements.add(st);
		return st.executeQuery(sql);
	}

	public ResultSet executeQuery(String sql, List params) throws SQLException {
		return prepare(sql, params).executeQuery();
	}

	public ResultSet query(String sql, List params) throws SQLException {
		return executeQuery(sql, params);
	}

	public ResultSet executeQueryCanScroll(String sql) throws SQLException {
		Statement st = conn().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		statements.add(st);
		return st.executeQuery(sql);
	}

	public int executeUpdate(String sql) throws SQLException {
		return executeUpdate(sql, null);
	}

	public int executeUpdate(String sql, List params) throws SQLException {
		PreparedStatement ps = prepare(sql, params);
		try {
			return ps.executeUpdate();
		} finally {
			statements.remove(ps);
			ps.close();
		}
	}

	/**
	 * n fresh ids for key "TABLE.COLUMN". The counter of a key starts at select max(COLUMN) from
	 * TABLE (0 when that fails or the key has no column part).
	 */
	public String[] getSeq(String key, int n) throws SQLException {
		synchronized (SEQ) {
			String k = key.toUpperCase();
			Long last = SEQ.get(k);
			if (last == null) {
				last = Long.valueOf(maxOf(key));
			}
			String[] ids = new String[n];
			long id = last.longValue();
			for (int i = 0; i < n; i++) {
				id++;
				ids[i] = String.valueOf(id);
			}
			SEQ.put(k, Long.valueOf(id));
			return ids;
		}
	}

	public String[] getSeq(String key, int n, boolean flag) throws SQLException {
		return getSeq(key, n);
	}

	private long maxOf(String key) throws SQLException {
		int dot = key.indexOf('.');
		if (dot < 0) {
			return 0;
		}
		Statement st = conn().createStatement();
		try {
			ResultSet rs = st.executeQuery("select max(" + key.substring(dot + 1) + ") from " + key.substring(0, dot));
			if (rs.next() && rs.getString(1) != null) {
				return Long.parseLong(rs.getString(1).trim());
			}
		} catch (Exception e) {
			// no such table/column or not a number: count from 0
		} finally {
			st.close();
		}
		return 0;
	}

	public Connection getConnectionFromDBA() {
		try {
			return conn();
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public void startTransaction() throws SQLException {
		conn().setAutoCommit(false);
	}

	public void commit() throws SQLException {
		conn().commit();
	}

	public void rollback() {
		try {
			if (conn != null) {
				conn.rollback();
			}
		} catch (SQLException e) {
			// nothing to undo
		}
	}

	public void endTransaction() throws SQLException {
		conn().setAutoCommit(true);
	}

	public void close() {
		for (int i = 0; i < statements.size(); i++) {
			try {
				statements.get(i).close();
			} catch (SQLException e) {
				// already closed
			}
		}
		statements.clear();
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				// already closed by the caller
			}
			conn = null;
		}
	}

	/** The platform's licence check of a function module: no licence is installed here, so it refuses. */
	public static boolean checkFunction(byte functionId) {
		return false;
	}
}
