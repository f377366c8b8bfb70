package com.ixrotor.eds.domain;

/**
 * 表字段
 */
public class TableField {
	/**
	 * 表编号
	 */
	private int table_ID;
	/**
	 * 字段编号
	 */
	private int field_ID;

	/**
	 * 字段名称
	 */
	private String field_Name;
	/**
	 * 字段别名，用来区分原始表
	 */
	private String field_Alias;
	/**
	 * 字段类型
	 */
	private int field_DataType;

	/**
	 * 字段长度
	 */
	private int field_Length;

	/**
	 * 是否作为主键
	 */
	private int field_IsKey;

	/**
	 * 主键生成方式
	 */
	private int field_PKGenerator;

	/**
	 * 是否为空
	 */
	private int field_IsNull;

	/**
	 * 描述
	 */
	private String field_Comment;
	/**
	 * 是否加密
	 */
	private int field_Encrypt;
	/**
	 * 编辑风格
	 */
	private int field_EditStyle;

	/**
	 * @return the table_ID
	 */
	public int getTable_ID() {
		// Zero until set. Nothing checks that it matches an existing DBTable.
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
	 * @return the field_ID
	 */
	public int getField_ID() {
		return field_ID;
	}

	/**
	 * @param Field_ID
	 *            the field_ID to set
	 */
	public void setField_ID(int Field_ID) {
		this.field_ID = Field_ID;
	}

	/**
	 * @return the field_DataType
	 */
	public int getField_DataType() {
		// An integer code. The same 1/2/3/other scheme as DataType.getFieldType applies only if
		// callers pass it there.
		return field_DataType;
	}

	/**
	 * @param Field_DataType
	 *            the field_DataType to set
	 */
	public void setField_DataType(int Field_DataType) {
		this.field_DataType = Field_DataType;
	}

	/**
	 * @return the field_Length
	 */
	public int getField_Length() {
		// Stored as an int with no range check, so zero or a negative value is kept as given.
		return field_Length;
	}

	/**
	 * @param Field_Length
	 *            the field_Length to set
	 */
	public void setField_Length(int Field_Length) {
		this.field_Length = Field_Length;
	}

	/**
	 * @return the field_IsKey
	 */
	public int getField_IsKey() {
		// A yes/no flag held as an int. It is zero until set.
		return field_IsKey;
	}

	/**
	 * @param Field_IsKey
	 *            the field_IsKey to set
	 */
	public void setField_IsKey(int Field_IsKey) {
		this.field_IsKey = Field_IsKey;
	}

	/**
	 * @return the field_PKGenerator
	 */
	public int getField_PKGenerator() {
		// An integer code for how the key is generated. It is zero until set.
		return field_PKGenerator;
	}

	/**
	 * @param Field_PKGenerator
	 *            the field_PKGenerator to set
	 */
	public void setField_PKGenerator(int Field_PKGenerator) {
		this.field_PKGenerator = Field_PKGenerator;
	}

	/**
	 * @return the field_IsNull
	 */
	public int getField_IsNull() {
		// Held as an int, not a boolean. It is zero until set.
		return field_IsNull;
	}

	/**
	 * @param Field_IsNull
	 *            the field_IsNull to set
	 */
	public void setField_IsNull(int Field_IsNull) {
		this.field_IsNull = Field_IsNull;
	}

	/**
	 * @return the field_Encrypt
	 */
	public int getField_Encrypt() {
		// Held as an int flag. Setting it does not encrypt anything here.
		return field_Encrypt;
	}

	/**
	 * @param Field_Encrypt the field_Encrypt to set
	 */
	public void setField_Encrypt(int Field_Encrypt) {
		this.field_Encrypt = Field_Encrypt;
	}

	/**
	 * @return the field_EditStyle
	 */
	public int getField_EditStyle() {
		return field_EditStyle;
	}

	/**
	 * @param Field_EditStyle the field_EditStyle to set
	 */
	public void setField_EditStyle(int Field_EditStyle) {
		this.field_EditStyle = Field_EditStyle;
	}

	/**
	 * @return the field_Name
	 */
	public String getField_Name() {
		return field_Name;
	}

	/**
	 * @param Field_Name
	 *            the field_Name to set
	 */
	public void setField_Name(String Field_Name) {
		this.field_Name = Field_Name;
	}

	/**
	 * @return the field_Alias
	 */
	public String getField_Alias() {
		// Kept apart from field_Name, so the two can differ. Null until set.
		return field_Alias;
	}

	/**
	 * @param Field_Alias
	 *            the field_Alias to set
	 */
	public void setField_Alias(String Field_Alias) {
		this.field_Alias = Field_Alias;
	}

	/**
	 * @return the field_Comment
	 */
	public String getField_Comment() {
		return field_Comment;
	}

	/**
	 * @param Field_Comment
	 *            the field_Comment to set
	 */
	public void setField_Comment(String Field_Comment) {
		this.field_Comment = Field_Comment;
	}

}
