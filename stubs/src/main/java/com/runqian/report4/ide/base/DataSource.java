// Stand-in for the outside reporting engine/platform: a JDBC data source definition. Its config
// text (toString / DataSource(String)) is a JSON object of all settings; the password is kept in
// the encoded form of PwdUtils and decoded when connecting.
package com.runqian.report4.ide.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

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
		JSONObject o = new JSONObject(config);
		name = o.optString("name", null);
		driver = o.optString("driver", null);
		url = o.optString("url", null);
		user = o.optString("user", null);
		password = o.optString("password", null);
		dsType = (byte) o.optInt("dsType");
		dbType = o.optInt("dbType");
		clientCharset = o.optString("clientCharset", null);
		dbCharset = o.optString("dbCharset", null);
		needTranContent = o.optBoolean("needTranContent");
		needTranSentence = o.optBoolean("needTranSentence");
		extend = o.optString("extend", null);
		useSchema = o.optBoolean("useSchema");
		isAddTilde = o.optBoolean("isAddTilde");
		caseSentence = o.optBoolean("caseSentence");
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
		JSONObject o = new JSONObject();
		o.put("name", name);
		o.put("driver", driver);
		o.put("url", url);
		o.put("user", user);
		o.put("password", password);
		o.put("dsType", dsType);
		o.put("dbType", dbType);
		o.put("clientCharset", clientCharset);
		o.put("dbCharset", dbCharset);
		o.put("needTranContent", needTranContent);
		o.put("needTranSentence", needTranSentence);
		o.put("extend", extend);
		o.put("useSchema", useSchema);
		o.put("isAddTilde", isAddTilde);
		o.put("caseSentence", caseSentence);
		return o.toString();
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
