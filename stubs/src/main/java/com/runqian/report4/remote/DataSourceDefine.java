// Stand-in for the outside reporting engine/platform: the settings of a new data source, taken
// over by DataSource(DataSourceDefine).
package com.runqian.report4.remote;

public class DataSourceDefine {

	private String name;
	private String driver;
	private String url;
	private String user;
	private String password;
	private byte dsType;
	private int dbType;
	private boolean caseSentence;
	private boolean useSchema;
	private boolean isAddTilde;
	private String clientCharset;
	private String dbCharset;
	private boolean needTranContent;
	private boolean needTranSentence;
	private String extend;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public byte getDSType() {
		return dsType;
	}

	public void setDSType(byte dsType) {
		this.dsType = dsType;
	}

	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	public boolean getCaseSentence() {
		return caseSentence;
	}

	public void setCaseSentence(boolean caseSentence) {
		this.caseSentence = caseSentence;
	}

	public boolean getUseSchema() {
		return useSchema;
	}

	public void setUseSchema(boolean useSchema) {
		this.useSchema = useSchema;
	}

	public boolean getIsAddTilde() {
		return isAddTilde;
	}

	public void setIsAddTilde(boolean isAddTilde) {
		this.isAddTilde = isAddTilde;
	}

	public String getClientCharset() {
		return clientCharset;
	}

	public void setClientCharset(String clientCharset) {
		this.clientCharset = clientCharset;
	}

	public String getDBCharset() {
		return dbCharset;
	}

	public void setDBCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public boolean getNeedTranContent() {
		return needTranContent;
	}

	public void setNeedTranContent(boolean needTranContent) {
		this.needTranContent = needTranContent;
	}

	public boolean getNeedTranSentence() {
		return needTranSentence;
	}

	public void setNeedTranSentence(boolean needTranSentence) {
		this.needTranSentence = needTranSentence;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}
}
