/*
 * Counts how many tables created by the system-table script differ between a selected data source
 * and the current one. It compares upper-cased column-name sets read from JDBC metadata through
 * connections that DatabaseManager2 opens.
 */
package com.ixrotor.etl.console;

import com.runqian.report4.ide.base.DataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 检查选定数据源中的系统表与当前系统库是否一致
 */
public class DataBaseManager {

	/**
	 * @return 系统表中缺少或字段不一致的表的个数
	 */
	public int checkDatabase(DataSource current, DataSource selected, String schema) throws Exception {
		// An empty schema or "全部" becomes null, which JDBC metadata takes as no schema filter.
		if ("".equals(schema) || "全部".equals(schema)) {
			schema = null;
		}
		Map<String, Set<String>> currentTables = readColumns(current, null);
		Map<String, Set<String>> selectedTables = readColumns(selected, schema);
		int count = 0;
		Pattern p = Pattern.compile("(?i)create table if not exists\\s+(\\w+)");
		for (String sql : DatabaseManager2.readStatements()) {
			Matcher m = p.matcher(sql);
			if (m.find()) {
				String table = m.group(1).toUpperCase();
				Set<String> columns = selectedTables.get(table);
				// A table counts when the selected source lacks it or its column set differs from
				// the current one; e.g. selected T_VAR {ID, NAME} against current {ID, NAME,
				// VALUE} adds 1.
				if (columns == null || !columns.equals(currentTables.get(table))) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * 表名 → 字段名，均为大写
	 */
	private Map<String, Set<String>> readColumns(DataSource dataSource, String schema) throws Exception {
		Map<String, Set<String>> tables = new HashMap<String, Set<String>>();
		Connection conn = DatabaseManager2.connect(dataSource);
		try {
			DatabaseMetaData md = conn.getMetaData();
			ResultSet rs = md.getColumns(null, schema, null, null);
			while (rs.next()) {
				String table = rs.getString("TABLE_NAME").toUpperCase();
				// Same-named tables in different schemas share one set, since only the table name
				// is the key.
				Set<String> columns = tables.get(table);
				if (columns == null) {
					columns = new TreeSet<String>();
					tables.put(table, columns);
				}
				columns.add(rs.getString("COLUMN_NAME").toUpperCase());
			}
			rs.close();
		} finally {
			conn.close();
		}
		return tables;
	}
}
