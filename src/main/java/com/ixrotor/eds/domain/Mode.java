package com.ixrotor.eds.domain;

/**
 * A plain holder for a mode's ID, name and description, with no validation. Fields start at zero
 * or null.
 */
public class Mode {
	/**
	 * 模式编号
	 */
	private int mode_ID;
	/**
	 * 模式名称
	 */
	private String mode_Name;

	/**
	 * 模式描述
	 */
	private String mode_Comment;

	/**
	 * @return the mode_ID
	 */
	public int getMode_ID() {
		return mode_ID;
	}

	/**
	 * @param Mode_ID
	 *            the mode_ID to set
	 */
	public void setMode_ID(int Mode_ID) {
		this.mode_ID = Mode_ID;
	}

	/**
	 * @return the mode_Name
	 */
	public String getMode_Name() {
		return mode_Name;
	}

	/**
	 * @param Mode_Name
	 *            the mode_Name to set
	 */
	public void setMode_Name(String Mode_Name) {
		this.mode_Name = Mode_Name;
	}

	/**
	 * @return the mode_Comment
	 */
	public String getMode_Comment() {
		return mode_Comment;
	}

	/**
	 * @param Mode_Comment
	 *            the mode_Comment to set
	 */
	public void setMode_Comment(String Mode_Comment) {
		this.mode_Comment = Mode_Comment;
	}
}
