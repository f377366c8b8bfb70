/*
 * Builds and patches the system tables in a chosen data source from /sql/schema.sql on the
 * classpath. readStatements splits the script, createTables runs each statement in turn, and
 * addMissingColumns adds script columns that existing tables lack. connect gives the data source
 * an encrypted password only while getConnection runs.
 */
package com.ixrotor.etl.console;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 在选定的数据源中建立系统表（系统表脚本 sql/schema.sql）
 */
public class DatabaseManager2 {

	/**
	 * 在选定数据源的指定模式下建表，已有的表不变
	 */
	public boolean initDataBase(DataSource current, DataSource selected, String schema) throws Exception {
		Connection conn = connect(selected);
		try {
			if (schema != null && !"".equals(schema) && !"全部".equals(schema)) {
				Statement st = conn.createStatement();
				st.execute("set schema " + schema);
				st.close();
			}
			createTables(conn);
			return true;
		} finally {
			conn.close();
		}
	}

	/**
	 * 补建选定数据源中缺少的系统表和字段
	 */
	public boolean updateDataBase(DataSource current, DataSource selected) throws Exception {
		Connection conn = connect(selected);
		try {
			// Columns are added before createTables, so tables missing entirely are skipped here
			// and are then created by the script.
			addMissingColumns(conn);
			createTables(conn);
			return true;
		} finally {
			conn.close();
		}
	}

	/**
	 * 已有的系统表补上脚本中有、表中没有的字段
	 */
	private static void addMissingColumns(Connection conn) throws IOException, SQLException {
		Pattern p = Pattern.compile("(?is)create table if not exists\\s+(\\w+)\\s*\\((.*)\\)");
		Statement st = conn.createStatement();
		try {
			for (String sql : readStatements()) {
				Matcher m = p.matcher(sql);
				if (!m.find()) {
					continue;
				}
				String table = m.group(1);
				Set<String> columns = new HashSet<String>();
				ResultSet rs = conn.getMetaData().getColumns(null, conn.getSchema(), table.toUpperCase(), null);
				while (rs.next()) {
					columns.add(rs.getString("COLUMN_NAME").toUpperCase());
				}
				rs.close();
				for (String line : m.group(2).split("\n")) {
					// Each line of the parenthesised body is one column definition; e.g. "  NAME
					// varchar(50)," becomes "NAME varchar(50)" and its first word NAME is
					// compared, and "ID int primary key" would be added as "ID int".
					String column = line.trim().replaceAll(",$", "").replaceAll("(?i)\\s+primary key$", "");
					// An empty column set means the table does not exist yet, so nothing is
					// altered for it.
					if (!columns.isEmpty() && !"".equals(column) && !columns.contains(column.split("\\s+")[0].toUpperCase())) {
						st.execute("alter table " + table + " add column " + column);
					}
				}
			}
		} finally {
			st.close();
		}
	}

	/**
	 * 执行系统表脚本
	 */
	public static void createTables(Connection conn) throws IOException, SQLException {
		Statement st = conn.createStatement();
		try {
			for (String sql : readStatements()) {
				st.execute(sql);
			}
		} finally {
			st.close();
		}
	}

	/**
	 * 系统表脚本中的语句，以行尾的分号分隔
	 */
	static List<String> readStatements() throws IOException {
		List<String> list = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(
				DatabaseManager2.class.getResourceAsStream("/sql/schema.sql"), "UTF-8"));
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				// Comment lines are dropped whole. A statement ends at a line whose trimmed text
				// ends with ";", which is cut off, and text after the last such line is not
				// returned.
				if (line.trim().startsWith("--")) {
					continue;
				}
				sb.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					list.add(sb.toString().trim().replaceAll(";$", ""));
					sb.setLength(0);
				}
			}
		} finally {
			br.close();
		}
		return list;
	}

	/**
	 * 调用方给的数据源密码是明文，连接前先加密
	 */
	static Connection connect(DataSource dataSource) throws Exception {
		String password = dataSource.getPassword();
		// The password is restored in finally, so the caller's DataSource keeps its plain password
		// even when connecting fails.
		dataSource.setPassword(PwdUtils.encrypt(password));
		try {
			return dataSource.getConnection();
		} finally {
			dataSource.setPassword(password);
		}
	}
}
