package com.ixrotor.utils;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings that persist across restarts, kept in the system database table
 * t_fendavik_config(config_key, config_value).
 */
public class FendavikConfig {

	/**
	 * The value of key; null when it is not set or cannot be read.
	 */
	public String getConfig(String key) {
		DBAccess dba = new DBAccess();
		try {
			List<String> params = new ArrayList<String>();
			params.add(key);
			ResultSet rs = dba.executeQuery("select config_value from t_fendavik_config where config_key=?", params);
			if (rs.next()) {
				return rs.getString("config_value");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			dba.close();
		}
		return null;
	}

	public void setConfig(String key, String value) throws SQLException {
		DBAccess dba = new DBAccess();
		try {
			List<String> params = new ArrayList<String>();
			params.add(value);
			params.add(key);
			if (dba.executeUpdate("update t_fendavik_config set config_value=? where config_key=?", params) == 0) {
				params.clear();
				params.add(key);
				params.add(value);
				dba.executeUpdate("insert into t_fendavik_config(config_key,config_value) values(?,?)", params);
			}
		} finally {
			dba.close();
		}
	}
}
