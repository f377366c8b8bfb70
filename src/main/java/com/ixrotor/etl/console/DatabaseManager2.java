package com.ixrotor.etl.console;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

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
	 * 补建选定数据源中缺少的系统表
	 */
	public boolean updateDataBase(DataSource current, DataSource selected) throws Exception {
		return initDataBase(current, selected, null);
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
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		return dataSource.getConnection();
	}
}
