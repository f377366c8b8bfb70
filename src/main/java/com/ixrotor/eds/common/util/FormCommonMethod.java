/*
 * Stores form definitions and the data entered through forms, all through SQL over the EDS tables.
 * The definition methods write T_EDS_Form, T_EDS_FormColumn, one detail table per column type, and
 * the use-mode privileges through the given DBAccess. On an SQLException they print it, call
 * dba.rollback() and return normally. The two data-saving methods read a form's input columns from
 * the system tables and group the fields by business table. They then insert or update each table
 * on a connection to the main table's data source, committing once at the end, or rolling back
 * both sides and throwing. Every method reuses the shared sql and params fields, so calls on one
 * instance must not overlap.
 */
package com.ixrotor.eds.common.util;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.eds.utils.EdsTableUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class FormCommonMethod {
    /**
     * Holds the statement text of the current step; each method overwrites it, and some branches
     * reuse its current value as the next query.
     */
    private String sql;
    /**
     * Bind values for sql, in placeholder order; each step clears it before adding its values.
     */
    private List<Object> params = new ArrayList<Object>();
    /**
     * Supplies the data-source names and connections for the business tables, and closes those
     * connections.
     */
    private CommonMethod cm = new CommonMethod();


    /**
     * 检查表单名称或表单列标题是否已被使用
     * @param type
     * @param fname
     * @param cname
     * @param dba
     * @return
     */
    public String checkForm(String type, String fname, String cname, DBAccess dba) {
    	// Stays empty when type is neither "form" nor "column", so the caller gets "" rather than
    	// a JSON code.
    	String result = "";
    	// Any existing row with this form name means the name is taken, giving ErrorCode -24; no
    	// row gives 0.
    	if("form".equals(type)) {
    		params.clear();
			params.add(fname);
			sql ="select Form_Name from T_EDS_Form where Form_Name=? ";
			try {
				ResultSet rs = dba.executeQuery(sql,params);
				if(rs.next()) {
					result = "{\"ErrorCode\":-24}";
				}else {
					result = "{\"ErrorCode\":"+0+"}";
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// On a database failure the driver's own error code is returned in the same JSON
				// shape, after the DBAccess work is rolled back.
				result = "{\"ErrorCode\":"+e.getErrorCode()+"}";
				dba.rollback();
			}
    	}
    	// Titles only clash within one form: the join matches the title under the form named fname
    	// and gives -25 on a match.
    	if("column".equals(type)) {
    		params.clear();
			params.add(fname);
			params.add(cname);
			sql ="select c.Column_Title from T_EDS_FormColumn c,T_EDS_Form f where c.Form_ID=f.Form_ID and f.Form_Name=? and c.Column_Title=?";
			try {
				ResultSet rs = dba.executeQuery(sql,params);
				if(rs.next()) {
					result = "{\"ErrorCode\":-25}";
				}else {
					result = "{\"ErrorCode\":"+0+"}";
				}
			} catch (SQLException e) {
				e.printStackTrace();
				result = "{\"ErrorCode\":"+e.getErrorCode()+"}";
				dba.rollback();
			}
    	}
    	return result;
    }

    /**
     * 表T_EDS_Form中添加一条记录表单信息
     * @param fid
     * @param title
     * @param comment
     * @param dba
     */
	public void insertEdsForm(int fid, String title, String comment, DBAccess dba) {

		try {
			// The id comes from the caller and is not checked here; checkForm covers only the
			// name.
			sql = "insert into T_EDS_Form (Form_ID,Form_Name,Form_Comment)values(?,?,?)";
					params.clear();
					params.add(fid);
					params.add(title);
					params.add(comment);
					dba.executeUpdate(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 表T_EDS_FormColumn中增加表单字段，同时插入到对应字段类型数据表中，
	 * 字段类型为普通列增加到表T_EDS_ViewColumn,
	 * 字段类型为普输入列增加到表T_EDS_InputColumn,并且增加验证条件到T_EDS_ColumnValidator中，
	 * 字段类型为链接列增加到表T_EDS_LinkColumn,
	 * 字段类型为自动计算列增加到表T_EDS_AutoCalcColumn中
	 *
	 * @param ja
	 * @param fid
	 * @param dba
	 */
	@SuppressWarnings("unused")
	public void addFormColumn(JSONArray ja, int fid, DBAccess dba) {
		try {
			for (int i = 0; i < ja.size(); i++) {
				// Each array element describes one column; title, order and type are read for
				// every type, and the other keys depend on the type.
				JSONObject jo = JSONObject.fromObject(ja.get(i));
				String ctitle = jo.getString("title");
				int corder = jo.getInt("order");
				int ctype = jo.getInt("type");
				// Takes one value from the Column_ID sequence; the same cid keys both the column
				// row and its detail rows.
				int cid = Integer.parseInt(dba.getSeq("T_EDS_FormColumn.Column_ID", 1)[0]);// 添加到t_eds_formcolumn表,并得到column_id
				sql = "insert into T_EDS_FormColumn(Column_ID,Form_ID,Column_Title,Column_Order,Column_Type)values(?,?,?,?,?)";
				params.clear();
				params.add(cid);
				params.add(fid);
				params.add(ctitle);
				params.add(corder);
				params.add(ctype);
				dba.executeUpdate(sql, params);

				String contentExp = "";
				int fieldId = 0;
				int fieldType = 0;
				String format = "";
				String validator = "";
				String linkTitle = "";
				int linkRes = 0;
				int linkTarge = 0;
				String linkURL = "";
				String autoCalcExp = "";
				// Type 0 stores a display expression, 1 an input column bound to a registered
				// field plus a validator row, and 2 a hyperlink; any other type value, not only 3,
				// is stored as an auto-calculated column.
				if (ctype == 0) {
					contentExp = jo.getString("contentExp");
					sql = "insert into T_EDS_ViewColumn(Column_ID,Column_ContentExp) values(?,?)";
					params.clear();
					params.add(cid);
					params.add(contentExp);
					dba.executeUpdate(sql, params);
				} else if (ctype == 1) {

					format = jo.getString("format");
					fieldId = jo.getInt("fieldId");
					fieldType = jo.getInt("fieldType");
					validator = jo.getString("validator");
					sql = "insert into T_EDS_InputColumn(Column_ID,Field_ID,Field_Type,Column_Formatter) values(?,?,?,?)";
					params.clear();
					params.add(cid);
					params.add(fieldId);
					params.add(fieldType);
					params.add(format);
					dba.executeUpdate(sql, params);
					sql = "insert into T_EDS_ColumnValidator(Column_ID,Validate_Exp) values(?,?)";
					params.clear();
					params.add(cid);
					params.add(validator);
					dba.executeUpdate(sql, params);
				} else if (ctype == 2) {
					linkTitle = jo.getString("linkTitle");
					linkRes = jo.getInt("linkRes");
					linkTarge = jo.getInt("linkTarge");
					linkURL = jo.getString("linkURL");
					sql = "insert into T_EDS_LinkColumn(Column_ID,Link_Title,Link_ReferRes,Link_URL,Link_Target)values(?,?,?,?,?)";
					params.clear();
					params.add(cid);
					params.add(linkTitle);
					params.add(linkRes);
					params.add(linkURL);
					params.add(linkTarge);
					dba.executeUpdate(sql, params);
				} else {
					autoCalcExp = jo.getString("autoCalcExp");
					sql = "insert into T_EDS_AutoCalcColumn(Column_ID,AutoCalc_Exp)values(?,?)";
					params.clear();
					params.add(cid);
					params.add(autoCalcExp);
					dba.executeUpdate(sql, params);
				}

			}
		} catch (java.sql.SQLException e) {
			// A failure ends the loop at that column, and the remaining elements are not
			// processed.
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 修改T_EDS_Form中表单信息
	 *
	 * @param title
	 * @param comment
	 * @param fid
	 * @param dba
	 */
	@SuppressWarnings("unused")
	public void updateEdsForm(String title, String comment, int fid, DBAccess dba) {
		sql = "update T_EDS_Form set Form_Name=?,Form_Comment=? where Form_ID=?";
		params.clear();
		params.add(title);
		params.add(comment);
		params.add(fid);
		try {
			dba.executeUpdate(sql, params);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 *
	 * 修改T_EDS_FormColunm表中列信息，
	 *
	 * 修改T_EDS_ViewColumn表中视图字段信息,
	 * 修改T_EDS_InputColumn表中输入字段的信息,
	 * 修改T_EDS_ColumnValidator表中输入字段验证条件信息
	 * 修改T_EDS_LinkColumn表中超链接字段信息
	 * 修改T_EDS_AutoCalcColumn表中自动计算字段信息
	 */
	public void modifyFormColumn(JSONArray jc, DBAccess dba, int fid) {
		try {
			for (int i = 0; i < jc.size(); i++) {
				JSONObject jo = JSONObject.fromObject(jc.get(i));
				// columnId is bound as the string read from JSON; fid is not used, so the column
				// keeps its form.
				String columnId = jo.getString("columnId");
				String ctitle = jo.getString("title");
				String ccomment = jo.getString("comment");
				int corder = jo.getInt("order");
				int ctype = jo.getInt("type");
				// Column_Comment is set here, though addFormColumn leaves it out of its insert.
				sql = "update T_EDS_FormColumn set Column_Title=?,Column_Comment=?,Column_Order=?,Column_Type=? where Column_ID=?";
				params.clear();
				params.add(ctitle);
				params.add(ccomment);
				params.add(corder);
				params.add(ctype);
				params.add(columnId);
				dba.executeUpdate(sql, params);

				String contentExp = "";
				int fieldId = 0;
				int fieldType = 0;
				String format = "";
				String validator = "";
				String linkTitle = "";
				int linkRes = 0;
				int linkTarge = 0;
				String linkURL = "";
				String autoCalcExp = "";
				// The same type codes as in addFormColumn pick the detail table; only the table
				// for the given type is updated, and detail rows under another type stay as they
				// were.
				if (ctype == 0) {

					contentExp = jo.getString("contentExp");
					sql = "update T_EDS_ViewColumn  set Column_ContentExp=? where Column_ID=?";
					params.clear();
					params.add(contentExp);
					params.add(columnId);
					dba.executeUpdate(sql, params);
				} else if (ctype == 1) {

					fieldId = jo.getInt("fieldId");
					fieldType = jo.getInt("fieldType");
					format = jo.getString("format");
					validator = jo.getString("validator");
					sql = "update T_EDS_InputColumn set Field_ID=?,Field_Type=?,Column_Formatter=? where Column_ID=?";
					params.clear();
					params.add(fieldId);
					params.add(fieldType);
					params.add(format);
					params.add(columnId);
					dba.executeUpdate(sql, params);
					sql = "update T_EDS_ColumnValidator set Validate_Exp=? where Column_ID=?";
					params.clear();
					params.add(validator);
					params.add(columnId);
					dba.executeUpdate(sql, params);
				} else if (ctype == 2) {

					linkTitle = jo.getString("linkTitle");
					linkRes = jo.getInt("linkRes");
					linkTarge = jo.getInt("linkTarge");
					linkURL = jo.getString("linkURL");
					sql = "update T_EDS_LinkColumn set Link_Title=?,Link_ReferRes=?,Link_URL=?,Link_Target=? where Column_ID=?";
					params.clear();
					params.add(linkTitle);
					params.add(linkRes);
					params.add(linkURL);
					params.add(linkTarge);
					params.add(columnId);
					dba.executeUpdate(sql, params);
				} else {
					autoCalcExp = jo.getString("autoCalcExp");
					sql = "update T_EDS_AutoCalcColumn set AutoCalc_Exp=? where Column_ID=?";
					params.clear();
					params.add(autoCalcExp);
					params.add(columnId);
					dba.executeUpdate(sql, params);
				}
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 表RT_EDS_Form_UseMode和RT_EDS_Column_UseMode中增加表单及列的使用权限,
	 */
	@SuppressWarnings("unused")
	public void modifyFormPrivilege(JSONArray jp, DBAccess dba, int fid) {
		try {
			for (int i = 0; i < jp.size(); i++) {
				JSONObject jo = JSONObject.fromObject(jp.get(i));
				// "form" entries set a privilege for the whole form; any other type is treated as
				// a column entry and needs colId.
				String type = jo.getString("type");
				if ("form".equals(type)) {
					int useMode = jo.getInt("useMode");
					int privilege = jo.getInt("privilege");
					// Checks for an existing (form, mode) row, to choose between updating it and
					// inserting a new one.
					sql = "select Form_ID,Mode_ID from RT_EDS_Form_UseMode where Form_ID=? and Mode_ID=?";
					params.clear();
					params.add(fid);
					params.add(useMode);
					ResultSet rs = dba.executeQuery(sql, params);
					if (rs.next()) {
						sql = "update RT_EDS_Form_UseMode set Mode_ID=?,Privilege=? where Form_ID=? and Mode_ID=?";
					} else {
						sql = "insert into RT_EDS_Form_UseMode (Mode_ID,Privilege,Form_ID)values(?,?,?)";
					}
					params.clear();
					params.add(useMode);
					params.add(privilege);
					params.add(fid);
					// The update needs the mode id a second time for its where clause: for useMode
					// 3, privilege 1 and fid 10 it binds [3,1,10,3], while the insert binds
					// [3,1,10].
					if (sql.startsWith("update")) {
						params.add(useMode);
					}
					dba.executeUpdate(sql, params);
				} else {
					int colId = jo.getInt("colId");
					int useMode = jo.getInt("useMode");
					int privilege = jo.getInt("privilege");
					// Same upsert for one column and mode pair, keyed by colId instead of the
					// form.
					sql = "select Column_ID,Mode_ID from RT_EDS_Column_UseMode where Column_ID=? " + " and Mode_ID=?";
					params.clear();
					params.add(colId);
					params.add(useMode);
					ResultSet rs = dba.executeQuery(sql, params);
					if (rs.next()) {
						sql = "update RT_EDS_Column_UseMode set Mode_ID=?,Privilege=? where Column_ID=? and Mode_ID=?";
					} else {
						sql = "insert into RT_EDS_Column_UseMode(Mode_ID,Privilege,Column_ID)values(?,?,?)";
					}
					params.clear();
					params.add(useMode);
					params.add(privilege);
					params.add(colId);
					if (sql.startsWith("update")) {
						params.add(useMode);
					}
					dba.executeUpdate(sql, params);
				}
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 *删除表单字段,同时删除视图字段、输入字段、输入字段验证条件、超链接字段、
	 * 自动计算字段表中到此表单字段相关的数据
	 *
	 * @param jd
	 * @param dba
	 */
	@SuppressWarnings("unused")
	public void deleteFormColumn(JSONArray jd, DBAccess dba) {
		try {
			for (int i = 0; i < jd.size(); i++) {
				// Every element of jd is bound as a Column_ID; the id is removed from the detail,
				// validator and use-mode tables first and from T_EDS_FormColumn last.
				String[] table = { "T_EDS_InputColumn", "T_EDS_LinkColumn", "T_EDS_ViewColumn", "T_EDS_AutoCalcColumn",
						"T_EDS_ColumnValidator", "RT_EDS_Column_UseMode", "T_EDS_FormColumn" };
				for (int j = 0; j < table.length; j++) {
					// Table names come only from the fixed array; only the id is a bound value.
					sql = "delete from " + table[j] + " where Column_ID=?";
					params.clear();
					params.add(jd.get(i));
					dba.executeUpdate(sql, params);
				}
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 根据表单id删除表单及所有列数据
	 *
	 * @param formId
	 * @param dba
	 */
	@SuppressWarnings("unused")
	public void deleteForm(int formId, DBAccess dba) {
		try {
			// Finds every column of the form, then clears each column's rows across the same seven
			// tables that deleteFormColumn uses.
			sql = "select Column_ID from T_EDS_FormColumn where Form_ID=?";
			params.clear();
			params.add(formId);
			ResultSet rs = dba.executeQuery(sql, params);
			while (rs.next()) {
				String[] table = { "T_EDS_InputColumn", "T_EDS_LinkColumn", "T_EDS_ViewColumn", "T_EDS_AutoCalcColumn",
						"T_EDS_ColumnValidator", "RT_EDS_Column_UseMode", "T_EDS_FormColumn" };
				int columnId = rs.getInt("Column_ID");
				for (int j = 0; j < table.length; j++) {
					sql = "delete from " + table[j] + " where Column_ID=?";
					params.clear();
					params.add(columnId);
					dba.executeUpdate(sql, params);
				}
			}
			// Form-level rows go after all column rows, with the use modes deleted before the form
			// record itself.
			String[] formTable = { "RT_EDS_Form_UseMode", "T_EDS_Form" };
			for (int j = 0; j < formTable.length; j++) {
				sql = "delete from " + formTable[j] + " where Form_ID=?";
				params.clear();
				params.add(formId);
				dba.executeUpdate(sql, params);
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 保存数据的时候判断数据是否存在：增加或者修改
	 *
	 * @param jo
	 * @param fid
	 * @param dba
	 */
	public void getFormInput(JSONObject jo, int fid, DBAccess dba) {
		// Stays null until the data-source connection is opened, so the rollback and release
		// helpers must handle a failure that happens before then.
		Connection conn = null;
		try {
			String tablename = "";
			// key names the main table's identifying field; data maps column titles to entered
			// values and edsformkey to the record's key value; status "modify" updates and "add"
			// inserts.
			String key = jo.getString("key");
			String keytemp = "";
			String keyvalue = "";
			String mtable = jo.getString("mainTable");
			String status = jo.getString("status");
			String temp = "";
			JSONObject json = jo.getJSONObject("data");
			int i = 0;
			// Fieldlist and collist run in parallel for the current table group: the field names,
			// and the form column titles whose values fill them.
			ArrayList<String> Fieldlist = new ArrayList<String>();
			ArrayList<String> collist = new ArrayList<String>();
			// key is pasted into SQL text below, so it must be a field registered for mainTable in
			// T_EDS_DBField; otherwise an SQLException is thrown and then wrapped by the catch.
			if (!isTableField(mtable, key, dba)) {
				throw new SQLException("Unknown field " + key + " of table " + mtable);
			}
			// Statements on the business tables run on the main table's data source, those on
			// T_EDS_* on the system database.
			conn = cm.getDSConnection(cm.getDSName(EdsTableUtil.getTableid(mtable), dba));
			// Autocommit is off so that every table's write lands in one commit at the end, or
			// none at all after a failure.
			conn.setAutoCommit(false);
			sql = "select a.Column_Title,c.Field_Name,d.Table_Name "
					+ "from T_EDS_FormColumn a,T_EDS_InputColumn b,T_EDS_DBField c,T_EDS_DBTable d "
					+ "where a.Form_ID=? and a.Column_ID=b.Column_ID and b.Field_ID=c.Field_ID and d.Table_ID=c.Table_ID order by d.Table_ID";// 获得该表单fid的所有字段信息
			params.clear();
			params.add(fid);
			ResultSet rs = dba.executeQuery(sql, params);
			// Rows come sorted by Table_ID, so each table's fields are adjacent; a row with a new
			// table name closes the previous group and writes it before starting the next.
			while (rs.next()) {
				if (tablename.equals(rs.getString(3))) {
					Fieldlist.add(rs.getString(2));// 字段
					collist.add(rs.getString(1));
				} else {
					if (!"".equals(tablename)) {
						// A group that holds the key field is written directly by key: fields
						// [ID,NAME] with key ID give "update T set ID=? ,NAME=? where ID=?", bound
						// to the entered values and then edsformkey.
						if (Fieldlist.contains(key)) {
							if ("modify".equals(status)) {// 更新表数据
								sql = "update " + tablename + " set ";
							} else if ("add".equals(status)) {// 插入表数据
								sql = "insert into " + tablename + "(";
							}
							params.clear();
							for (i = 0; i < Fieldlist.size(); i++) {
								if ("modify".equals(status)) {
									sql += (i > 0 ? "," : "") + Fieldlist.get(i) + "=? ";
								} else if ("add".equals(status)) {
									sql += Fieldlist.get(i) + ",";
									if (i > 0) {
										temp += ",";
									}
									temp += "?";

								}
								params.add(json.get(collist.get(i)));
							}
							if ("modify".equals(status)) {

								sql += "where " + key + "=?";
								params.add(json.get("edsformkey"));
							} else if ("add".equals(status)) {

								// Drops the comma after the last field name, so "insert into
								// T(ID,NAME," becomes "insert into T(ID,NAME) values(?,?)".
								sql = sql.substring(0, sql.length() - 1) + ") values(" + temp + ")";
							}
							execute(conn, sql, params);
						} else {

							// A table without the key is reached through T_EDS_Relation; bool
							// stays true until a relation whose first field lies in this table is
							// found among the group's fields.
							boolean bool = true;
							sql = "select b1.Field_Name,b2.Field_Name from T_EDS_DBTable a1,T_EDS_DBTable a2,T_EDS_DBField b1,T_EDS_DBField b2,T_EDS_Relation c "
									+ "where a1.Table_ID=b1.Table_ID and a2.Table_ID=b2.Table_ID and b1.Field_ID=c.Field1_ID and b2.Field_ID=c.Field2_ID "
									+ "and a1.Table_Name=? and a2.Table_Name=?";
							params.clear();
							params.add(tablename);
							params.add(mtable);
							ResultSet rst = dba.executeQuery(sql, params);
							if (rst.next()) {
								if (Fieldlist.contains(rst.getString(1))) {
									keytemp = rst.getString(1);
									bool = false;
									// Reads the related field's value from the main-table row that
									// edsformkey identifies, on the data-source connection; only
									// the first relation row is considered.
									sql = "select " + rst.getString(2) + " from " + mtable + " where " + key + "=?";
									params.clear();
									params.add(json.get("edsformkey"));
									rst = execute(conn, sql, params);
									if (rst.next()) {
										keyvalue = rst.getString(1);
									}
								}
							}
							// Searches in the other direction: sql still holds the relation query,
							// now bound with mainTable first, so this table's field is the second
							// one.
							if (bool) {
								params.clear();
								params.add(mtable);
								params.add(tablename);
								rst = dba.executeQuery(sql, params);
								if (rst.next()) {
									if (Fieldlist.contains(rst.getString(2))) {
										keytemp = rst.getString(2);
										sql = "select " + rst.getString(1) + " from " + mtable + " where " + key + "=?";
										params.clear();
										params.add(json.get("edsformkey"));
										rst = execute(conn, sql, params);
										if (rst.next()) {
											keyvalue = rst.getString(1);
										}
									}
								}
							}
							if ("modify".equals(status)) {// 更新表数据
								sql = "update " + tablename + " set ";
							} else if ("add".equals(status)) {// 插入表数据
								sql = "insert into " + tablename + "(";
							}
							params.clear();
							for (i = 0; i < Fieldlist.size(); i++) {
								if ("modify".equals(status)) {
									sql += (i > 0 ? "," : "") + Fieldlist.get(i) + "=? ";
								} else if ("add".equals(status)) {
									sql += Fieldlist.get(i) + ",";
									if (i > 0) {
										temp += ",";
									}
									temp += "?";

								}
								params.add(json.get(collist.get(i)));
							}
							if ("modify".equals(status)) {
								// An update targets the rows of this table whose linked field
								// equals the value read from the main table; an insert ignores
								// keytemp and keyvalue.
								sql += "where " + keytemp + "=?";
								params.add(keyvalue);
							} else if ("add".equals(status)) {
								sql = sql.substring(0, sql.length() - 1) + ") values(" + temp + ")";
							}
							execute(conn, sql, params);
						}
						// Reset for each group so that the placeholders and link values of one
						// table do not carry into the next.
						temp = "";
						keytemp = "";
						keyvalue = "";
						Fieldlist = new ArrayList<String>();
						collist = new ArrayList<String>();// 清空上张表的字段
					}
					tablename = rs.getString(3);// 表
					Fieldlist.add(rs.getString(2));// 字段
					collist.add(rs.getString(1));
				}
			}
			// The rows have run out with the last group still unwritten, so it is written here by
			// the same rules.
			if (Fieldlist.contains(key)) {
				if ("modify".equals(status)) {// 更新表数据
					sql = "update " + tablename + " set ";
				} else if ("add".equals(status)) {// 插入表数据
					sql = "insert into " + tablename + "(";
				}
				params.clear();
				for (i = 0; i < Fieldlist.size(); i++) {
					if ("modify".equals(status)) {
						if (i > 0) {
							sql += ",";
						}
						sql += Fieldlist.get(i) + "=?";
					} else if ("add".equals(status)) {
						sql += Fieldlist.get(i) + ",";
						if (i > 0) {
							temp += ",";
						}
						temp += "?";

					}
					params.add(json.get(collist.get(i)));
				}
				if ("modify".equals(status)) {

					// The leading space is needed because this branch appends "=?" without a
					// trailing space.
					sql += " where " + key + "=?";
					params.add(json.get("edsformkey"));
				} else if ("add".equals(status)) {

					sql = sql.substring(0, sql.length() - 1) + ") values(" + temp + ")";
				}
				execute(conn, sql, params);// 更新数据
			} else {
				boolean bool = true;// 是否为主表
				sql = "select b1.Field_Name,b2.Field_Name from"
						+ " T_EDS_DBTable a1,T_EDS_DBTable a2,T_EDS_DBField b1,T_EDS_DBField b2,T_EDS_Relation c where "
						+ "a1.Table_ID=b1.Table_ID and a2.Table_ID=b2.Table_ID and b1.Field_ID=c.Field1_ID and "
						+ "b2.Field_ID=c.Field2_ID and a1.Table_Name=? and a2.Table_Name=?";
				params.clear();
				params.add(tablename);
				params.add(mtable);
				ResultSet rst = dba.executeQuery(sql, params);
				if (rst.next()) {
					if (Fieldlist.contains(rst.getString(1))) {
						keytemp = rst.getString(1);
						bool = false;
						sql = "select " + rst.getString(2) + " from " + mtable + " where " + key + "=?";
						params.clear();
						params.add(json.get("edsformkey"));
						rst = execute(conn, sql, params);
						if (rst.next()) {
							keyvalue = rst.getString(1);
						}
					}
				}
				if (bool) {// 是主表，继续判断
					params.clear();
					params.add(mtable);
					params.add(tablename);
					rst = dba.executeQuery(sql, params);
					if (rst.next()) {
						if (Fieldlist.contains(rst.getString(2))) {
							keytemp = rst.getString(2);
							sql = "select " + rst.getString(1) + " from " + mtable + " where " + key + "=?";
							params.clear();
							params.add(json.get("edsformkey"));
							rst = execute(conn, sql, params);
							if (rst.next()) {
								keyvalue = rst.getString(1);
							}
						}
					}
				}
				if ("modify".equals(status)) {// 更新表数据
					sql = "update " + tablename + " set ";
				} else if ("add".equals(status)) {// 插入表数据
					sql = "insert into " + tablename + "(";
				}
				params.clear();
				for (i = 0; i < Fieldlist.size(); i++) {
					if ("modify".equals(status)) {
						sql += (i > 0 ? "," : "") + Fieldlist.get(i) + "=? ";
					} else if ("add".equals(status)) {
						sql += Fieldlist.get(i) + ",";
						if (i > 0) {
							temp += ",";
						}
						temp += "?";

					}
					params.add(json.get(collist.get(i)));
				}
				if ("modify".equals(status)) {
					sql += "where " + keytemp + "=?";
					params.add(keyvalue);
				} else if ("add".equals(status)) {

					sql = sql.substring(0, sql.length() - 1) + ") values(" + temp + ")";
				}
				execute(conn, sql, params);
			}
			// Commits only the data-source connection; the T_EDS_* reads went through dba.
			conn.commit();
		} catch (Exception e) {
			// Any failure, from SQL or from JSON lookups, rolls back both dba and the connection,
			// then is rethrown unchecked so the caller sees it.
			e.printStackTrace();
			dba.rollback();
			rollback(conn);
			throw new RuntimeException(e);
		} finally {
			release(conn);
		}
	}

	/**
	 * 在主表数据源的连接上执行业务表的语句
	 */
	private ResultSet execute(Connection conn, String sql, List<Object> args) throws SQLException {
		// Binds args by position, with the list's first element going to placeholder 1.
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int j = 0; j < args.size(); j++) {
				ps.setObject(j + 1, args.get(j));
			}
			// false means the statement produced an update count, so inserts and updates return
			// null.
			if (!ps.execute()) {
				return null;
			}
			// Copies the rows into a CachedRowSet so they stay readable after the statement is
			// closed in finally.
			CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
			crs.populate(ps.getResultSet());
			return crs;
		} finally {
			ps.close();
		}
	}

	/**
	 * conn is null when the failure came before the connection was opened; a rollback failure is
	 * only printed, so the original exception is still the one rethrown.
	 */
	private void rollback(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Autocommit is restored before the connection is handed to closeConnection, which is called
	 * even when conn is null.
	 */
	private void release(Connection conn) {
		if (conn != null) {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		cm.closeConnection(conn);
	}

	/**
	 * 判断字段是否为T_EDS_DBTable/T_EDS_DBField中登记的表字段
	 */
	private boolean isTableField(String table, String field, DBAccess dba) throws SQLException {
		// Uses its own argument list, so the shared params field is left untouched.
		List<Object> args = new ArrayList<Object>();
		args.add(table);
		args.add(field);
		ResultSet rs = dba.executeQuery("select c.Field_Name from T_EDS_DBField c,T_EDS_DBTable d "
				+ "where c.Table_ID=d.Table_ID and d.Table_Name=? and c.Field_Name=?", args);
		// True when at least one registered field matches both the table name and the field name.
		return rs.next();
	}

	/**
	 * 保存表单数据
	 *
	 * @param jo
	 * @param fid
	 * @param dba
	 */
	public void saveFormInput(JSONObject jo, int fid, DBAccess dba) {
		// Same flow as getFormInput, except that entered values are looked up in data by field
		// name rather than column title, so no title list is kept.
		Connection conn = null;
		try {
			String tablename = "";
			String key = jo.getString("key");
			String keytemp = "";
			String keyvalue = "";
			String mtable = jo.getString("mainTable");
			String status = jo.getString("status");
			String temp = "";
			JSONObject json = jo.getJSONObject("data");
			int i = 0;
			ArrayList<String> Fieldlist = new ArrayList<String>();
			if (!isTableField(mtable, key, dba)) {
				throw new SQLException("Unknown field " + key + " of table " + mtable);
			}
			// Statements on the business tables run on the main table's data source, those on
			// T_EDS_* on the system database.
			conn = cm.getDSConnection(cm.getDSName(EdsTableUtil.getTableid(mtable), dba));
			conn.setAutoCommit(false);
			sql = "select a.Column_Title,c.Field_Name,d.Table_Name "
					+ "from T_EDS_FormColumn a,T_EDS_InputColumn b,T_EDS_DBField c,T_EDS_DBTable d "
					+ "where a.Form_ID=? and a.Column_ID=b.Column_ID and b.Field_ID=c.Field_ID and d.Table_ID=c.Table_ID order by d.Table_ID";// 获得该表单fid的所有字段信息
			params.clear();
			params.add(fid);
			ResultSet rs = dba.executeQuery(sql, params);
			// One pass more after the last row writes the last table's group.
			boolean more = true;
			// With no rows, the first pass sees more as false and tablename as empty, so nothing
			// is written and only the commit runs.
			while (more) {
				more = rs.next();
				// A row of the same table extends the group; a new table, or the end of the rows,
				// closes it.
				if (more && tablename.equals(rs.getString(3))) {
					Fieldlist.add(rs.getString(2));// 字段

				} else {
					if (!"".equals(tablename)) {
						if (Fieldlist.contains(key)) {
							if ("modify".equals(status)) {// 更新表数据
								sql = "update " + tablename + " set ";
							} else if ("add".equals(status)) {// 插入表数据
								sql = "insert into " + tablename + "(";
							}
							params.clear();
							for (i = 0; i < Fieldlist.size(); i++) {
								if ("modify".equals(status)) {
									sql += (i > 0 ? "," : "") + Fieldlist.get(i) + "=? ";
								} else if ("add".equals(status)) {
									sql += Fieldlist.get(i) + ",";
									if (i > 0) {
										temp += ",";
									}
									temp += "?";

								}
								// The value key is the field name itself, e.g. data {"NAME":"x"}
								// fills field NAME.
								params.add(json.get(Fieldlist.get(i)));
							}
							if ("modify".equals(status)) {

								sql += "where " + key + "=?";
								params.add(json.get("edsformkey"));
							} else if ("add".equals(status)) {

								sql = sql.substring(0, sql.length() - 1) + ") values(" + temp + ")";
							}
							execute(conn, sql, params);
						} else {

							boolean bool = true;
							sql = "select b1.Field_Name,b2.Field_Name from T_EDS_DBTable a1,T_EDS_DBTable a2,T_EDS_DBField b1,T_EDS_DBField b2,T_EDS_Relation c "
									+ "where a1.Table_ID=b1.Table_ID and a2.Table_ID=b2.Table_ID and b1.Field_ID=c.Field1_ID and b2.Field_ID=c.Field2_ID "
									+ "and a1.Table_Name=? and a2.Table_Name=?";
							params.clear();
							params.add(tablename);
							params.add(mtable);
							ResultSet rst = dba.executeQuery(sql, params);
							if (rst.next()) {
								if (Fieldlist.contains(rst.getString(1))) {
									keytemp = rst.getString(1);
									bool = false;
									// Reads the linked value from the main-table row that
									// edsformkey identifies; only the first relation row is
									// considered.
									sql = "select " + rst.getString(2) + " from " + mtable + " where " + key + "=?";
									params.clear();
									params.add(json.get("edsformkey"));
									rst = execute(conn, sql, params);
									if (rst.next()) {
										keyvalue = rst.getString(1);
									}
								}
							}
							// sql still holds the relation query, rebound with mainTable first so
							// that this table's field is the second one.
							if (bool) {
								params.clear();
								params.add(mtable);
								params.add(tablename);
								rst = dba.executeQuery(sql, params);
								if (rst.next()) {
									if (Fieldlist.contains(rst.getString(2))) {
										keytemp = rst.getString(2);
										sql = "select " + rst.getString(1) + " from " + mtable + " where " + key + "=?";
										params.clear();
										params.add(json.get("edsformkey"));
										rst = execute(conn, sql, params);
										if (rst.next()) {
											keyvalue = rst.getString(1);
										}
									}
								}
							}
							if ("modify".equals(status)) {// 更新表数据
								sql = "update " + tablename + " set ";
							} else if ("add".equals(status)) {// 插入表数据
								sql = "insert into " + tablename + "(";
							}
							params.clear();
							for (i = 0; i < Fieldlist.size(); i++) {
								if ("modify".equals(status)) {
									sql += (i > 0 ? "," : "") + Fieldlist.get(i) + "=? ";
								} else if ("add".equals(status)) {
									sql += Fieldlist.get(i) + ",";
									if (i > 0) {
										temp += ",";
									}
									temp += "?";

								}
								params.add(json.get(Fieldlist.get(i)));
							}
							if ("modify".equals(status)) {
								// For an update, rows of this table are matched by the linked
								// field and the value read from the main table.
								sql += "where " + keytemp + "=?";
								params.add(keyvalue);
							} else if ("add".equals(status)) {
								sql = sql.substring(0, sql.length() - 1) + ") values(" + temp + ")";
							}
							execute(conn, sql, params);
						}
						temp = "";
						keytemp = "";
						keyvalue = "";
						Fieldlist = new ArrayList<String>();
					}
					// Only a real row starts a new group; on the final pass the loop ends after
					// the flush.
					if (more) {
						tablename = rs.getString(3);// 表
						Fieldlist.add(rs.getString(2));// 字段
					}

				}
			}
			// One commit covers the writes to every table of the form.
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			dba.rollback();
			rollback(conn);
			throw new RuntimeException(e);
		} finally {
			release(conn);
		}
	}
}
