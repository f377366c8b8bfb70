package com.ixrotor.eds.domain;

/**
 * 录入表的列和表单应用关系
 */
public class Column {

	/**
	 * 列的编号
	 */
	private int column_ID;

	/**
	 * 是否是表的列
	 */
	private String column_Key;
	/**
	 * 列的类型
	 */
	private int column_Type;

	/**
	 * 列，或者表单ID
	 */
	private int form_ID;

	/**
	 * 列或表单对应字段的类型
	 */
	private int field_Type;

	/**
	 * 对应的字段ID，用于找到字段EditStyle等列信息
	 */
	private int field_ID;

	/**
	 * 按钮样式
	 */
	private int field_EditStyle;
	/**
	 * 列的宽度
	 */
	private int column_Width;

	/**
	 * 列标题
	 */
	private String column_Title;

	/**
	 * 列的Format
	 */
	private String column_Formatter;

	/**
	 * 列的Commont
	 */
	private String column_Comment;

	/**
	 * 用于指定Target，需要同时包含Link_URL和Link_Title或者Link_URL和外部引用
	 */
	private int link_ReferRes;

	/**
	 * 链接打开的目标窗口
	 */
	private int link_Target;

	/**
	 * 用于串联URL，跟Link_ReferRes采取一个
	 */
	private String link_Title;

	/**
	 * 链接路径
	 */
	private String link_URL;

	/**
	 * 记录表达式
	 */
	private String autoCalc_Exp;

	/**
	 * 用户指定的列内容表达式 例如[@F1@], @F1@为某个表的字段，会被替换成值
	 */
	private String column_ContentExp;
	
	/**
	 * 验证类型
	 */
	private int validate_Type;

	/**
	 * 验证表达式
	 */
	private String validate_Exp;
	/**
	 * 列的显示顺序
	 */
	private int column_Order;
	/**
	 * @return the column_ID
	 */
	public int getColumn_ID() {
		// Zero until set. This class assigns no IDs itself.
		return column_ID;
	}

	/**
	 * @param Column_ID
	 *            the column_ID to set
	 */
	public void setColumn_ID(int Column_ID) {
		// Stored as given, with no range or uniqueness check.
		this.column_ID = Column_ID;
	}

	/**
	 * @return the column_Type
	 */
	public int getColumn_Type() {
		return column_Type;
	}

	/**
	 * @param Column_Type
	 *            the column_Type to set
	 */
	public void setColumn_Type(int Column_Type) {
		this.column_Type = Column_Type;
	}

	/**
	 * @return the column_Width
	 */
	public int getColumn_Width() {
		return column_Width;
	}

	/**
	 * @param Column_Width
	 *            the column_Width to set
	 */
	public void setColumn_Width(int Column_Width) {
		this.column_Width = Column_Width;
	}

	/**
	 * No Javadoc. This holds the display order and is zero until set, so unset columns share the
	 * same order value.
	 */
	public int getColumn_Order() {
		return column_Order;
	}

	public void setColumn_Order(int Column_Order) {
		this.column_Order = Column_Order;
	}

	/**
	 * @return the form_ID
	 */
	public int getForm_ID() {
		// Per the field comment, this holds either a column ID or a form ID, so the meaning
		// depends on context.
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
	 * @return the field_Type
	 */
	public int getField_Type() {
		return field_Type;
	}

	/**
	 * @param Field_Type
	 *            the field_Type to set
	 */
	public void setField_Type(int Field_Type) {
		this.field_Type = Field_Type;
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
	 * @return the field_EditStyle
	 */
	public int getField_EditStyle() {
		// A copy kept on the column. TableField holds its own field_EditStyle, and setting one
		// does not change the other.
		return field_EditStyle;
	}

	/**
	 * @param Field_EditStyle
	 *            the field_EditStyle to set
	 */
	public void setField_EditStyle(int Field_EditStyle) {
		this.field_EditStyle = Field_EditStyle;
	}

	/**
	 * @return the column_Title
	 */
	public String getColumn_Title() {
		// Null until set, like every String field here.
		return column_Title;
	}

	/**
	 * @param Column_Title
	 *            the column_Title to set
	 */
	public void setColumn_Title(String Column_Title) {
		this.column_Title = Column_Title;
	}

	/**
	 * @return the column_Formatter
	 */
	public String getColumn_Formatter() {
		return column_Formatter;
	}

	/**
	 * @param Column_Formatter
	 *            the column_Formatter to set
	 */
	public void setColumn_Formatter(String Column_Formatter) {
		this.column_Formatter = Column_Formatter;
	}

	/**
	 * @return the column_Comment
	 */
	public String getColumn_Comment() {
		return column_Comment;
	}

	/**
	 * @param Column_Comment
	 *            the column_Comment to set
	 */
	public void setColumn_Comment(String Column_Comment) {
		this.column_Comment = Column_Comment;
	}

	/**
	 * @return the link_ReferRes
	 */
	public int getLink_ReferRes() {
		// An int code, while link_Title and link_URL are Strings. Both may be set at once, since
		// nothing here enforces the choice.
		return link_ReferRes;
	}

	/**
	 * @param Link_ReferRes
	 *            the link_ReferRes to set
	 */
	public void setLink_ReferRes(int Link_ReferRes) {
		this.link_ReferRes = Link_ReferRes;
	}

	/**
	 * @return the link_Target
	 */
	public int getLink_Target() {
		// An int code for the target window. It is zero until set.
		return link_Target;
	}

	/**
	 * @param Link_Target
	 *            the link_Target to set
	 */
	public void setLink_Target(int Link_Target) {
		this.link_Target = Link_Target;
	}

	/**
	 * @return the link_Title
	 */
	public String getLink_Title() {
		return link_Title;
	}

	/**
	 * @param Link_Title
	 *            the link_Title to set
	 */
	public void setLink_Title(String Link_Title) {
		this.link_Title = Link_Title;
	}

	/**
	 * @return the link_URL
	 */
	public String getLink_URL() {
		return link_URL;
	}

	/**
	 * @param Link_URL
	 *            the link_URL to set
	 */
	public void setLink_URL(String Link_URL) {
		this.link_URL = Link_URL;
	}

	/**
	 * @return the autoCalc_Exp
	 */
	public String getAutoCalc_Exp() {
		return autoCalc_Exp;
	}

	/**
	 * @param AutoCalc_Exp
	 *            the autoCalc_Exp to set
	 */
	public void setAutoCalc_Exp(String AutoCalc_Exp) {
		this.autoCalc_Exp = AutoCalc_Exp;
	}

	/**
	 * @return the column_ContentExp
	 */
	public String getColumn_ContentExp() {
		return column_ContentExp;
	}

	/**
	 * @param Column_ContentExp
	 *            the column_ContentExp to set
	 */
	public void setColumn_ContentExp(String Column_ContentExp) {
		this.column_ContentExp = Column_ContentExp;
	}

	/**
	 * @return the validate_Type
	 */
	public int getValidate_Type() {
		// An int code paired with validate_Exp. The two are set independently.
		return validate_Type;
	}

	/**
	 * @param Validate_Type
	 *            the validate_Type to set
	 */
	public void setValidate_Type(int Validate_Type) {
		this.validate_Type = Validate_Type;
	}

	/**
	 * @return the validate_Exp
	 */
	public String getValidate_Exp() {
		return validate_Exp;
	}

	/**
	 * @param Validate_Exp
	 *            the validate_Exp to set
	 */
	public void setValidate_Exp(String Validate_Exp) {
		this.validate_Exp = Validate_Exp;
	}

	public String getColumn_Key() {
		// Held as a String despite its yes/no meaning. It is null until set.
		return column_Key;
	}

	public void setColumn_Key(String Column_Key) {
		this.column_Key = Column_Key;
	}
}
