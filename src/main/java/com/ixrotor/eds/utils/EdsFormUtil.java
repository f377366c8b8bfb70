/*
 * Loads form-designer metadata from the database into domain objects: forms, the tables and fields
 * their input columns are bound to, full column definitions, per-mode privileges and the list of
 * use modes. Each static method creates its own DBAccess, takes one connection, runs one or two
 * prepared queries and copies each row into a new object. Every path closes the result set,
 * statement, connection and DBAccess in a finally block, so no state survives between calls and
 * the methods can be called in any order. Exceptions are printed and swallowed, and the caller
 * gets whatever was built before the failure.
 */
package com.ixrotor.eds.utils;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.eds.domain.Column;
import com.ixrotor.eds.domain.DBForm;
import com.ixrotor.eds.domain.DBTable;
import com.ixrotor.eds.domain.Mode;
import com.ixrotor.eds.domain.Privilege;
import com.ixrotor.eds.domain.TableField;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class EdsFormUtil {

	/**
	 * Returns every row of T_EDS_Form in database order, since there is no ORDER BY. Unlike the
	 * other list methods it returns null on failure rather than an empty or partial list, so
	 * callers must check for null.
	 */
	public static ArrayList<DBForm> getForms() {
		DBAccess dba = new DBAccess();
		ArrayList<DBForm> dbtlist = new ArrayList<DBForm>();
		DBForm dbt = null;
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String sql = "select * from T_EDS_Form";
			pstmt = conn.prepareStatement(sql);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				dbt = new DBForm();
				dbt.setForm_Name(rs.getString("Form_Name"));  //表单名称
				dbt.setForm_Type(rs.getInt("Form_Type"));    //表单类型
				dbt.setForm_ID(rs.getInt("Form_ID"));          //表单ID
				dbt.setForm_Comment(rs.getString("Form_Comment"));  //表单说明
				dbtlist.add(dbt);
			}
			return dbtlist;
		} catch (Exception e) {
			e.printStackTrace();
			// The finally block still runs and closes everything before null reaches the caller.
			return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
				if (conn != null)
					conn.close();
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A Formid of 0 means no stored form: the database is not touched and the result has an empty
	 * name and comment, type 0 and ID 0. For any other ID only the first matching row is copied.
	 * If no row matches, or the query fails, the DBForm comes back exactly as its default
	 * constructor left it.
	 */
	public static DBForm getForm(int Formid) {
		DBForm dbt = new DBForm();
		if (Formid != 0) {
			DBAccess dba = new DBAccess();
			Connection conn = dba.getConnectionFromDBA();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				String sql = "select * from T_EDS_Form where Form_ID=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setInt(1, Formid);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					dbt.setForm_Name(rs.getString("Form_Name")); // 表单名称
					dbt.setForm_Type(rs.getInt("Form_Type")); // 表单类型
					dbt.setForm_ID(rs.getInt("Form_ID")); // 表单ID
					dbt.setForm_Comment(rs.getString("Form_Comment")); // 表单说明
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null)
						rs.close();
					if (pstmt != null)
						pstmt.close();
					if (conn != null)
						conn.close();
					dba.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} else {
			dbt.setForm_Name("");
			dbt.setForm_Type(0);
			dbt.setForm_ID(Formid);
			dbt.setForm_Comment("");
		}
		return dbt;
	}

	/**
	 * Walks the form column, input column, DB field and table join to find the distinct tables a
	 * form writes to. For example, three input columns bound to fields in tables 5, 5 and 7 yield
	 * two entries, 5 and 7. Formid 0 returns an empty list without opening a connection.
	 */
	public static ArrayList<DBTable> getTables(int Formid) {
		ArrayList<DBTable> dbtlist = new ArrayList<DBTable>();
		if (Formid != 0) {
			DBTable dbt = null;
			DBAccess dba = new DBAccess();
			Connection conn = dba.getConnectionFromDBA();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				String sql = "select distinct d.Table_ID,d.Table_Name from T_EDS_FormColumn a,T_EDS_InputColumn b,T_EDS_DBField c,T_EDS_DBTable d where a.Form_ID=? and a.Column_ID=b.Column_ID and b.Field_ID=c.Field_ID and c.Table_ID=d.Table_ID";
				pstmt = conn.prepareStatement(sql);
				pstmt.setInt(1, Formid);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					dbt = new DBTable();
					// The result set is read by position, so index 1 is Table_ID and index 2 is
					// Table_Name, matching the select list.
					dbt.setTable_ID(rs.getInt(1));
					dbt.setTable_Name(rs.getString(2));
					dbtlist.add(dbt);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null)
						rs.close();
					if (pstmt != null)
						pstmt.close();
					if (conn != null)
						conn.close();
					dba.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return dbtlist;
	}

	/**
	 * Uses the same join as getTables but keeps only fields whose Field_DataType equals 1 (bound
	 * below), and takes just the first table found. It returns null when Formid is 0, when no
	 * table matches, or on error.
	 */
	public static DBTable getMainTable(int Formid) {
		DBTable dbt = null;
		if (Formid != 0) {
			DBAccess dba = new DBAccess();
			Connection conn = dba.getConnectionFromDBA();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				String sql = "select distinct d.Table_ID,d.Table_Name from T_EDS_FormColumn a,T_EDS_InputColumn b,T_EDS_DBField c,T_EDS_DBTable d where a.Form_ID=? and a.Column_ID=b.Column_ID and b.Field_ID=c.Field_ID and c.Table_ID=d.Table_ID and c.Field_DataType=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setInt(1, Formid);
				pstmt.setInt(2, 1);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					dbt = new DBTable();
					dbt.setTable_ID(rs.getInt(1));
					dbt.setTable_Name(rs.getString(2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null)
						rs.close();
					if (pstmt != null)
						pstmt.close();
					if (conn != null)
						conn.close();
					dba.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return dbt;
	}

	/**
	 * Runs one row per form column whose input column is bound to a field of table Tableid. A
	 * field bound by two columns of the form therefore appears twice. There is no Formid 0 guard,
	 * so an ID of 0 is queried like any other.
	 */
	public static ArrayList<TableField> getFields(int Formid, int Tableid) {
		ArrayList<TableField> fieldslist = new ArrayList<TableField>();
		TableField field = null;
		DBAccess dba = new DBAccess();
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String sql = "select * from T_EDS_FormColumn a,T_EDS_InputColumn b,T_EDS_DBField c where a.Form_ID=? and a.Column_ID=b.Column_ID and b.Field_ID=c.Field_ID and c.Table_ID=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, Formid);
			pstmt.setInt(2, Tableid);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				field = new TableField();
				field.setField_Alias(rs.getString("Field_Alias"));    //字段别名
				field.setField_Name(rs.getString("Field_Name"));      //字段名称
				field.setField_Comment(rs.getString("Field_Comment"));//字段说明
				// Table_ID comes from the argument, which equals c.Table_ID for every row because
				// of the WHERE clause.
				field.setTable_ID(Tableid);        //表ID
				field.setField_DataType(rs.getInt("Field_DataType"));//字段类型
				field.setField_Length(rs.getInt("Field_Length"));   //字段长度
				field.setField_IsKey(rs.getInt("Field_IsKey"));     //是否主键
				field.setField_PKGenerator(rs.getInt("Field_PKGenerator")); //主键生成器
				field.setField_IsNull(rs.getInt("Field_IsNull"));   //是否空
				field.setField_Encrypt(rs.getInt("Field_Encrypt")); //字段加密
				field.setField_EditStyle(rs.getInt("Field_EditStyle")); //编辑样式
				fieldslist.add(field);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
				if (conn != null)
					conn.close();
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return fieldslist;
	}

	/**
	 * The connection is opened before the Formid check. For that reason the zero branch closes
	 * conn and dba itself; no statement or result set exists on that path.
	 */
	public static ArrayList<Column> getColumns(int Formid) {
		ArrayList<Column> Columnslist = new ArrayList<Column>();
		Column column = null;
		DBAccess dba = new DBAccess();
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		if (Formid == 0) {
			// For Formid 0 the list holds a single default-constructed Column and nothing is read
			// from the database.
			column = new Column();
			Columnslist.add(column);
			try {
				if (conn != null)
					conn.close();
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Subquery a left-joins each form column to its optional input binding. Four
				// further left joins attach auto-calc, view, link and validator details, so
				// columns without detail rows are kept. For those columns, string getters return
				// null and getInt returns 0. A column with two rows in one detail table, such as
				// two validators, yields two Column objects. Rows come back sorted by
				// Column_Order.
				String sql = "select a.Column_ID,a.Column_Title,a.Column_Comment,a.Column_Order,a.Column_Type,a.Column_Width,a.Field_ID,a.Field_Type,a.Column_Formatter,b.AutoCalc_Exp,f.Column_ContentExp,g.Link_Title,g.Link_ReferRes,g.Link_URL,g.Link_Target,e.Validate_Type,e.Validate_Exp from (select c.*,d.Field_ID,d.Field_Type,d.Column_Formatter from T_EDS_FormColumn c left join T_EDS_InputColumn d on c.Column_ID=d.Column_ID where c.Form_ID=?) a "+
					"left join T_EDS_AutoCalcColumn b on a.column_id=b.column_id "+
					"left join T_EDS_ViewColumn f on a.column_id=f.column_id "+
					"left join T_EDS_LinkColumn g on a.column_id=g.column_id "+
					"left join T_EDS_ColumnValidator e on a.column_id=e.column_id "+
					"order by a.Column_Order";
				pstmt = conn.prepareStatement(sql);
				pstmt.setInt(1, Formid);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					column = new Column();
					// Indexes 1 to 17 follow the select list exactly, so any change to that list
					// must renumber these reads. Form_ID is taken from the argument, not from the
					// row.
					column.setColumn_ID(rs.getInt(1)); 
					column.setForm_ID(Formid);     
					column.setColumn_Title(rs.getString(2)); 
					column.setColumn_Comment(rs.getString(3));
					column.setColumn_Order(rs.getInt(4)); 
					column.setColumn_Type(rs.getInt(5));
					column.setColumn_Width(rs.getInt(6));
					column.setField_ID(rs.getInt(7));
					column.setField_Type(rs.getInt(8));
					column.setColumn_Formatter(rs.getString(9));
					column.setAutoCalc_Exp(rs.getString(10));
					column.setColumn_ContentExp(rs.getString(11));
					column.setLink_Title(rs.getString(12));    
					column.setLink_ReferRes(rs.getInt(13)); 
					column.setLink_URL(rs.getString(14));
					column.setLink_Target(rs.getInt(15));  
					column.setValidate_Type(rs.getInt(16));
					column.setValidate_Exp(rs.getString(17)); 
					Columnslist.add(column);
				}					
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null)
						rs.close();
					if (pstmt != null)
						pstmt.close();
					if (conn != null)
						conn.close();
					dba.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return Columnslist;
	}
	
	/**
	 * Runs two queries on one connection, both filtered by the use mode's name through T_UseMode.
	 * Form-level entries, typed "form", come first in the list; column-level entries, typed
	 * "column", follow.
	 */
	public static ArrayList<Privilege> getPrivilege(int Formid, String Mode) {
		ArrayList<Privilege> prilist = new ArrayList<Privilege>();
		ArrayList<Privilege> pricolumnlist = new ArrayList<Privilege>();
		Privilege pri = null;
		DBAccess dba = new DBAccess();
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String sql = "select a.Form_Name,b.Privilege from T_EDS_Form a,RT_EDS_Form_UseMode b,T_UseMode c where b.Form_ID=a.Form_ID and a.Form_ID=? and b.Mode_ID=c.Mode_ID and c.Mode_Name=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, Formid);
			pstmt.setString(2, Mode);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				pri = new Privilege();
				pri.setForm_ID(Formid);
				pri.setType("form");
				pri.setPrivilege(rs.getInt("Privilege"));
				pri.setUseMode(Mode);
				prilist.add(pri);
			}
			// The first pair is closed here because the variables are reassigned below, and the
			// finally block only sees the second pair. If the second prepare fails, finally closes
			// the first pair again, which JDBC treats as a no-op.
			rs.close();
			pstmt.close();

			// 获取列权限
			sql = "select a.Column_ID,a.Column_Title,b.Privilege,a.Column_Type from T_EDS_FormColumn a,RT_EDS_Column_UseMode b,T_UseMode c where b.Column_ID=a.Column_ID and a.Form_ID=? and b.Mode_ID=c.Mode_ID and c.Mode_Name=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, Formid);
			pstmt.setString(2, Mode);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				pri = new Privilege();
				pri.setForm_ID(Formid);
				pri.setType("column");
				// Privilege is read by label, while the other values are read by position from the
				// same select list.
				pri.setPrivilege(rs.getInt("Privilege"));
				pri.setColumn_ID(rs.getInt(1));
				pri.setColumn_Title(rs.getString(2));
				pri.setColumn_Type(rs.getInt(4));
				pri.setUseMode(Mode);
				prilist.add(pri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
				if (conn != null)
					conn.close();
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return prilist;
	}
	
	/**
	 * Returns every use mode. Mode_Name values from here are the strings getPrivilege expects as
	 * its Mode argument.
	 */
	public static ArrayList<Mode> getModes() {
		ArrayList<Mode> templist = new ArrayList<Mode>();
		Mode mode = null;
		DBAccess dba = new DBAccess();
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String sql = "select Mode_ID,Mode_Name,Mode_Comment from T_UseMode";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				mode = new Mode();
				mode.setMode_ID(rs.getInt(1));
				mode.setMode_Name(rs.getString(2));
				mode.setMode_Comment(rs.getString(3));
				templist.add(mode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
				if (conn != null)
					conn.close();
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return templist;
	}
}
