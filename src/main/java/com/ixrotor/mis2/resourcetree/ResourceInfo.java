/*
 * Plain holder for one resource's columns, filled through setters. Only the id and the grade path
 * can be read back; the other fields have setters and no getters.
 */
package com.ixrotor.mis2.resourcetree;

/**
 * One resource of the resource tree (a row of t_res).
 */
public class ResourceInfo {

	/**
	 * ResourceCacheOperator stores the object under this id, so changing it after caching leaves
	 * the entry under the old key.
	 */
	private int resId;
	private int resOrder;
	private int resFatherId;
	private int resType;
	private String resName;
	private String resCreator;
	private String resDes;
	/**
	 * Kept as text, like the flag and the two dates below; nothing here parses it.
	 */
	private String resGradePath;
	private String resIsInherit;
	private String resCreateDate;
	private String resModifyDate;

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public void setResOrder(int resOrder) {
		this.resOrder = resOrder;
	}

	public void setResFatherId(int resFatherId) {
		this.resFatherId = resFatherId;
	}

	public void setResType(int resType) {
		this.resType = resType;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public void setResCreator(String resCreator) {
		this.resCreator = resCreator;
	}

	public void setResDes(String resDes) {
		this.resDes = resDes;
	}

	public String getResGradePath() {
		return resGradePath;
	}

	public void setResGradePath(String resGradePath) {
		this.resGradePath = resGradePath;
	}

	public void setResIsInherit(String resIsInherit) {
		this.resIsInherit = resIsInherit;
	}

	public void setResCreateDate(String resCreateDate) {
		this.resCreateDate = resCreateDate;
	}

	public void setResModifyDate(String resModifyDate) {
		this.resModifyDate = resModifyDate;
	}
}
