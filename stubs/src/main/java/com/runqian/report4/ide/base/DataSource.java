// Stand-in for the outside reporting engine/platform: a JDBC data source definition. Its config
// text (toString / DataSource(String)) is a list of key="value"; pairs of all settings, the
// database type under "type" (as CommonMethod reads it); a value escapes " and \ with a \. The
// password is kept in the encoded form of PwdUtils and decoded when connecting.
package com.runqian.report4.ide.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.remote.DataSourceDefine;
import com.runqian.report4.usermodel.DataSourceConfig;

public class DataSource extends DataSourceConfig {

	/** Database type code of OLAP sources. */
	private static final int OLAP = 101;

	private String name;
	private String driver;
	private String url;
	private String user;
	private String password;
	private byte dsType;
	private String extend;
	private boolean useSchema;
	private boolean isAddTilde;
	private boolean caseSentence;
	private List<Connection> opened = new ArrayList<Connection>();

	public DataSource() {
	}

	public DataSource(String config) {
		if (config == null || "".equals(config.trim())) {
			return;
		}
		Map<String, String> o = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"((?:[^\"\\\\]|\\\\.)*)\";").matcher(config);
		while (m.find()) {
			o.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
		}
		name = o.get("name");
		driver = o.get("driver");
		url = o.get("url");
		user = o.get("user");
		password = o.get("password");
		dsType = o.containsKey("dsType") ? Byte.parseByte(o.get("dsType")) : 0;
		dbType = o.containsKey("type") ? Integer.parseInt(o.get("type")) : 0;
		clientCharset = o.get("clientCharset");
		dbCharset = o.get("dbCharset");
		needTranContent = Boolean.parseBoolean(o.get("needTranContent"));
		needTranSentence = Boolean.parseBoolean(o.get("needTranSentence"));
		extend = o.get("extend");
		useSchema = Boolean.parseBoolean(o.get("useSchema"));
		isAddTilde = Boolean.parseBoolean(o.get("isAddTilde"));
		caseSentence = Boolean.parseBoolean(o.get("caseSentence"));
	}

	public DataSource(DataSourceDefine d) {
		name = d.getName();
		driver = d.getDriver();
		url = d.getUrl();
		user = d.getUser();
		password = d.getPassword();
		dsType = d.getDSType();
		dbType = d.getDBType();
		clientCharset = d.getClientCharset();
		dbCharset = d.getDBCharset();
		needTranContent = d.getNeedTranContent();
		needTranSentence = d.getNeedTranSentence();
		extend = d.getExtend();
		useSchema = d.getUseSchema();
		isAddTilde = d.getIsAddTilde();
		caseSentence = d.getCaseSentence();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		put(sb, "name", name);
		put(sb, "type", Integer.valueOf(dbType));
		put(sb, "dsType", Byte.valueOf(dsType));
		put(sb, "driver", driver);
		put(sb, "url", url);
		put(sb, "user", user);
		put(sb, "password", password);
		put(sb, "clientCharset", clientCharset);
		put(sb, "dbCharset", dbCharset);
		put(sb, "needTranContent", Boolean.valueOf(needTranContent));
		put(sb, "needTranSentence", Boolean.valueOf(needTranSentence));
		put(sb, "extend", extend);
		put(sb, "useSchema", Boolean.valueOf(useSchema));
		put(sb, "isAddTilde", Boolean.valueOf(isAddTilde));
		put(sb, "caseSentence", Boolean.valueOf(caseSentence));
		return sb.toString();
	}

	private static void put(StringBuilder sb, String key, Object value) {
		if (value != null) {
			sb.append(key).append("=\"").append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append("\";");
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public boolean isOLAP() {
		return dbType == OLAP;
	}

	public boolean isUseSchema() {
		return useSchema;
	}

	public void setIsAddTilde(boolean isAddTilde) {
		this.isAddTilde = isAddTilde;
	}

	/** A new connection; the password set on this object is in the encoded form. */
	public Connection getConnection() throws SQLException, ClassNotFoundException {
		if (driver != null && !"".equals(driver)) {
			Class.forName(driver);
		}
		Connection con = DriverManager.getConnection(url, user, PwdUtils.decrypt(password));
		synchronized (opened) {
			for (int i = opened.size() - 1; i >= 0; i--) {
				if (opened.get(i).isClosed()) {
					opened.remove(i);
				}
			}
			opened.add(con);
		}
		return con;
	}

	public RQConnection getARQConnect() throws SQLException, ClassNotFoundException {
		return new RQConnection(getConnection());
	}

	/** Closes the connections this object opened. */
	public void close() {
		synchronized (opened) {
			for (int i = 0; i < opened.size(); i++) {
				try {
					opened.get(i).close();
				} catch (SQLException e) {
					// already closed
				}
			}
			opened.clear();
		}
	}
}
