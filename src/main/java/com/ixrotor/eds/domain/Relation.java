package com.ixrotor.eds.domain;

/**
 * Links two fields of one table by ID and by name. Each ID and name is set separately, so the two
 * can disagree.
 */
public class Relation {
	/**
	 * 编号
	 */
	private int relation_ID;

	/**
	 * 字段1ID
	 */
	private int field1_ID;

	/**
	 * 字段1的名称
	 */
	private String field1_Name;

	/**
	 * 字段2的名称
	 */
	private String field2_Name;	
	
	/**
	 * 字段2ID
	 */
	private int field2_ID;

	/**
	 * 关系类型
	 */
	private int relation_Type;

	/**
	 * 表ID
	 */
	private int table_ID;

	/**
	 * 表名称
	 */
	private String table_Name;

	
	/**
	 * @return the table_ID
	 */
	public int getTable_ID() {
		// Zero until set. It is independent of table_Name.
		return table_ID;
	}

	/**
	 * @param Table_ID
	 *            the table_ID to set
	 */
	public void setTable_ID(int Table_ID) {
		this.table_ID = Table_ID;
	}

	/**
	 * @return the table_Name
	 */
	public String getTable_Name() {
		return table_Name;
	}

	/**
	 * @param Table_Name
	 *            the table_Name to set
	 */
	public void setTable_Name(String Table_Name) {
		this.table_Name = Table_Name;
	}

	/**
	 * @return the field1_Name
	 */
	public String getField1_Name() {
		// Null until set. It is not derived from field1_ID.
		return field1_Name;
	}

	/**
	 * @param Field1_Name
	 *            the field1_Name to set
	 */
	public void setField1_Name(String Field1_Name) {
		this.field1_Name = Field1_Name;
	}

	/**
	 * @return the field2_Name
	 */
	public String getField2_Name() {
		return field2_Name;
	}

	/**
	 * @param Field2_Name
	 *            the field2_Name to set
	 */
	public void setField2_Name(String Field2_Name) {
		this.field2_Name = Field2_Name;
	}

	
	/**
	 * @return the relation_ID
	 */
	public int getRelation_ID() {
		return relation_ID;
	}

	/**
	 * @param Relation_ID
	 *            the relation_ID to set
	 */
	public void setRelation_ID(int Relation_ID) {
		this.relation_ID = Relation_ID;
	}

	/**
	 * @return the field1_ID
	 */
	public int getField1_ID() {
		return field1_ID;
	}

	/**
	 * @param Field1_ID
	 *            the field1_ID to set
	 */
	public void setField1_ID(int Field1_ID) {
		this.field1_ID = Field1_ID;
	}

	/**
	 * @return the field2_ID
	 */
	public int getField2_ID() {
		return field2_ID;
	}

	/**
	 * @param Field2_ID
	 *            the field2_ID to set
	 */
	public void setField2_ID(int Field2_ID) {
		this.field2_ID = Field2_ID;
	}

	/**
	 * @return the relation_Type
	 */
	public int getRelation_Type() {
		// An integer code. Its meanings are not defined in this class.
		return relation_Type;
	}

	/**
	 * @param Relation_Type
	 *            the relation_Type to set
	 */
	public void setRelation_Type(int Relation_Type) {
		this.relation_Type = Relation_Type;
	}
}
