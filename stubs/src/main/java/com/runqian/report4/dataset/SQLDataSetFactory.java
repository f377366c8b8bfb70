// Stand-in for the outside reporting engine/platform: runs the SQL of a SQLDataSetConfig or
// CSQLDataSetConfig over JDBC. The connection is the one set on the Context for the data source
// name (default name when the config has none), else one from its connection factory.
// ${name} is replaced by the Context macro; the i-th ? takes the Context parameter named by the
// i-th parameter expression (a leading @ dropped), converted to its type when it is text.
// Row window: CSQL beginRow..endRow are 0-based and inclusive, SQL beginRow..endRow 1-based and
// inclusive (beginRow below 1 counts as 1); an endRow that is empty or negative means no limit.
package com.runqian.report4.dataset;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.Types;

public class SQLDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
		SQLDataSetConfig c = (SQLDataSetConfig) config;
		String sql = c.getSQL();
		String[] exps = new String[c.getParamCount()];
		byte[] types = new byte[exps.length];
		for (int i = 0; i < exps.length; i++) {
			exps[i] = c.getParamExp(i);
			types[i] = c.getParamType(i);
		}
		int skip;
		int limit;
		int end = toInt(c.getEndRow(), -1);
		if (config instanceof CSQLDataSetConfig) {
			skip = Math.max(toInt(c.getBeginRow(), 0), 0);
			limit = end < 0 ? -1 : Math.max(end - skip + 1, 0);
		} else {
			int begin = Math.max(toInt(c.getBeginRow(), 1), 1);
			skip = begin - 1;
			limit = end < 0 ? -1 : Math.max(end - begin + 1, 0);
		}
		Connection con = null;
		boolean own = false;
		PreparedStatement ps = null;
		try {
			String dsName = dataSourceName(ctx, config);
			con = ctx.getConnection(dsName);
			if (con == null) {
				con = connect(ctx, dsName);
				own = true;
			}
			ps = con.prepareStatement(replaceMacros(ctx, sql));
			if (!retrieve) {
				ResultSetMetaData md = ps.getMetaData();
				if (md == null) {
					for (int i = 0; i < exps.length; i++) {
						ps.setObject(i + 1, null);
					}
					ps.setMaxRows(1);
					md = ps.executeQuery().getMetaData();
				}
				return columns(config.getName(), md);
			}
			for (int i = 0; i < exps.length; i++) {
				ps.setObject(i + 1, paramValue(ctx, exps[i], types[i]));
			}
			if (limit > 0) {
				ps.setMaxRows(skip + limit);
			}
			ResultSet rs = ps.executeQuery();
			DataSet ds = columns(config.getName(), rs.getMetaData());
			fill(ds, rs, skip, limit);
			return ds;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			close(ps, own ? con : null);
		}
	}

	private static int toInt(String text, int def) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String dataSourceName(Context ctx, DataSetConfig config) {
		String name = config.getDataSourceName();
		return name == null || "".equals(name) ? ctx.getDefDataSourceName() : name;
	}

	/** A new connection from the Context's connection factory of the data source. */
	static Connection connect(Context ctx, String dsName) throws Exception {
		DataSource factory = ctx.getConnectionFactory(dsName);
		if (factory == null) {
			throw new SQLException("No connection for data source " + dsName);
		}
		return factory.getConnection();
	}

	static String replaceMacros(Context ctx, String sql) {
		Map macros = ctx.getMacroMap(false);
		for (Iterator it = macros.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			String value = (String) e.getValue();
			sql = sql.replace("${" + e.getKey() + "}", value == null ? "" : value);
		}
		return sql;
	}

	static Object paramValue(Context ctx, String exp, byte type) {
		String name = exp != null && exp.startsWith("@") ? exp.substring(1) : exp;
		Object value = ctx.getParamValue(name);
		if (value instanceof String) {
			value = Types.getProperData(type, (String) value);
		}
		return value;
	}

	/** A DataSet with the columns of the result set: names and titles are the column labels. */
	static DataSet columns(String name, ResultSetMetaData md) throws SQLException {
		DataSet ds = new DataSet(name);
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = md.getColumnLabel(i);
			ds.addCol(label, label, Types.getTypeBySQLType(md.getColumnType(i)));
		}
		return ds;
	}

	/** Skips skip rows, then adds up to limit rows (all when limit < 0). */
	static void fill(DataSet ds, ResultSet rs, int skip, int limit) throws SQLException {
		int n = ds.getColCount();
		for (int i = 0; i < skip; i++) {
			if (!rs.next()) {
				return;
			}
		}
		for (int count = 0; (limit < 0 || count < limit) && rs.next(); count++) {
			Row row = ds.addRow();
			for (int c = 1; c <= n; c++) {
				Object v = rs.getObject(c);
				if (v instanceof Clob) {
					v = rs.getString(c);
				}
				row.setData(c, v);
			}
		}
	}

	static void close(Statement st, Connection con) {
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
			// already closed
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			// already closed
		}
	}
}
