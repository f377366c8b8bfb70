package com.ixrotor.eds.domain;

/**
 * 录入表单信息
 */
public class DBForm {
	/**
	 * 编号
	 */
	private int form_ID;
	/**
	 * 名称
	 */
	private String form_Name;
	/**
	 * 类型
	 */
	private int form_Type;
	
	/**
	 * 描述
	 */
	private String form_Comment;

	/**
	 * @return the form_ID
	 */
	public int getForm_ID() {
		// Zero until set. No ID is generated here.
		return form_ID;
	}

	/**
	 * @param Form_ID
	 *            the form_ID to set
	 */
	public void setForm_ID(int Form_ID) {
		this.form_ID = Form_ID;
	}

	/**
	 * @return the form_Name
	 */
	public String getForm_Name() {
		return form_Name;
	}

	/**
	 * @param Form_Name
	 *            the form_Name to set
	 */
	public void setForm_Name(String Form_Name) {
		this.form_Name = Form_Name;
	}

	/**
	 * @return the form_Type
	 */
	public int getForm_Type() {
		// An integer code whose meanings are not defined in this class.
		return form_Type;
	}

	/**
	 * @param Form_Type
	 *            the form_Type to set
	 */
	public void setForm_Type(int Form_Type) {
		this.form_Type = Form_Type;
	}

	/**
	 * @return the form_Comment
	 */
	public String getForm_Comment() {
		return form_Comment;
	}

	/**
	 * @param Form_Comment
	 *            the form_Comment to set
	 */
	public void setForm_Comment(String Form_Comment) {
		// Stored as given, with no length or null check.
		this.form_Comment = Form_Comment;
	}
}
