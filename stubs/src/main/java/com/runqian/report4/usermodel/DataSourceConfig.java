// Stand-in for the outside reporting engine/platform: charset / database type settings of a
// data source.
package com.runqian.report4.usermodel;

public class DataSourceConfig {

	protected String clientCharset;
	protected String dbCharset;
	protected int dbType;
	protected boolean needTranContent;
	protected boolean needTranSentence;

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

	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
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
}
