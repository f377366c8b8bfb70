/*
 * Mutable bean for one hyperlink: five text fields and two int flags, each with a plain getter and
 * setter and no other logic.
 */
package com.ixrotor.ngr.data.model;

/**
 * A hyperlink (a row of t_hyperlink with its parameters).
 */
public class MyLink {
	private String shortLink;
	private String linkUrl;
	private String linkDes;
	private String linkName;
	/**
	 * A single string holds every parameter; the getter and setter pass it through unsplit, so the
	 * list is never checked here.
	 */
	private String params;//"name,desc,default;name,desc,default"
	private int isRes;//1: linkUrl is a resource id
	/**
	 * A new object starts with both int fields at 0 and the strings null, as Java initialises
	 * them.
	 */
	private int targetType;

	public String getShortLink() {
		return shortLink;
	}
	public void setShortLink(String shortLink) {
		this.shortLink = shortLink;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public String getLinkDes() {
		return linkDes;
	}
	public void setLinkDes(String linkDes) {
		this.linkDes = linkDes;
	}
	public String getLinkName() {
		return linkName;
	}
	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public int getIsRes() {
		return isRes;
	}
	public void setIsRes(int isRes) {
		this.isRes = isRes;
	}
	public int getTargetType() {
		return targetType;
	}
	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}
}
