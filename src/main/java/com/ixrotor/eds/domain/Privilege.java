/*
 * Holds one privilege record as a plain bean. It combines a column's id, title and type with a
 * form's id and name, plus a type string, a useMode string and an integer privilege. Each field
 * has a getter and a setter.
 */
package com.ixrotor.eds.domain;

/**
 * 权限对象定义
 */
public class Privilege {
	
	private int column_ID;
	
	private String column_Title;
	
	private String type;

	private int form_ID;

	private String form_Name;
	
	private String useMode;
	
	private int privilege;

	private int column_Type;
	
	public int getColumn_ID() {
		return column_ID;
	}

	public void setColumn_ID(int Column_ID) {
		this.column_ID = Column_ID;
	}

	public int getForm_ID() {
		return form_ID;
	}

	public void setForm_ID(int Form_ID) {
		this.form_ID = Form_ID;
	}

	public int getColumn_Type() {
		return column_Type;
	}

	/**
	 * The parameter differs from the field only in letter case, so the unqualified name on the
	 * left still refers to the field.
	 */
	public void setColumn_Type(int Column_Type) {
		column_Type = Column_Type;
	}

	public String getColumn_Title() {
		return column_Title;
	}

	public void setColumn_Title(String Column_Title) {
		this.column_Title = Column_Title;
	}

	public String getForm_Name() {
		return form_Name;
	}

	public void setForm_Name(String Form_Name) {
		this.form_Name = Form_Name;
	}

	public String getType() {
		return type;
	}

	public void setType(String Type) {
		this.type = Type;
	}

	public String getUseMode() {
		return useMode;
	}

	public void setUseMode(String useMode) {
		this.useMode = useMode;
	}

	public int getPrivilege() {
		return privilege;
	}

	public void setPrivilege(int privilege) {
		this.privilege = privilege;
	}

}
