// Stand-in for the outside reporting engine/platform: evaluation context of data sets (params,
// macros, connections and data sources by name).
package com.runqian.report4.usermodel;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import com.runqian.mis2.util.Function;
import com.runqian.report4.ide.base.DataSource;

public class Context {

	private static Context initCtx;

	private Map<String, Object> params = new HashMap<String, Object>();
	private Map<String, String> macros = new LinkedHashMap<String, String>();
	private Map<String, Connection> connections = new HashMap<String, Connection>();
	private Map<String, DataSource> factories = new HashMap<String, DataSource>();
	private Map<String, DataSourceConfig> configs = new HashMap<String, DataSourceConfig>();
	private String defDataSourceName;
	private HttpSession session;

	public static Context getInitCtx() {
		return initCtx;
	}

	public static void setInitCtx(Context ctx) {
		initCtx = ctx;
	}

	public static String getMainDir() {
		return "";
	}

	public ServletContext getApplication() {
		return Function.sc;
	}

	public Map getMacroMap(boolean copy) {
		return macros;
	}

	public String getMacroValue(String name) {
		return macros.get(name);
	}

	public void setMacroValue(String name, String value) {
		macros.put(name, value);
	}

	public Object getParamValue(String name) {
		return params.get(name);
	}

	public void setParamValue(String name, Object value) {
		params.put(name, value);
	}

	public Connection getConnection(String name) {
		return connections.get(name);
	}

	public void setConnection(String name, Connection con) {
		connections.put(name, con);
	}

	public DataSource getConnectionFactory(String name) {
		return factories.get(name);
	}

	public void setConnectionFactory(String name, DataSource factory) {
		factories.put(name, factory);
	}

	public DataSourceConfig getDataSourceConfig(String name) {
		return configs.get(name);
	}

	public void setDataSourceConfig(String name, DataSourceConfig config) {
		configs.put(name, config);
	}

	public String getDefDataSourceName() {
		return defDataSourceName;
	}

	public void setDefDataSourceName(String name) {
		defDataSourceName = name;
	}

	public void setHttpSession(HttpSession session) {
		this.session = session;
	}
}
