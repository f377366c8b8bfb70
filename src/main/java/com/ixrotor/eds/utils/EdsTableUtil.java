/*
 * Reads the registry of tables, fields and field relations kept in T_EDS_DBTable, T_EDS_DBField
 * and T_EDS_Relation in the system database, and compares it with the tables that actually exist
 * in a configured data source. Each registry reader opens its own connection through a new
 * DBAccess, maps rows onto DBTable, TableField or Relation objects, and closes the result set,
 * statement, connection and DBAccess in finally, so calls share no state. The table-listing
 * methods take upper-cased registered names from the two-argument getTablesName, list live tables
 * through the data source's RQConnection, and keep either the registered or the unregistered ones.
 * Exceptions are printed, not thrown: most readers then return null, getTableid returns 0,
 * getTable returns a partly filled object, and the name-listing methods return what they had
 * gathered.
 */
package com.ixrotor.eds.utils;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.ixrotor.eds.domain.DBTable;
import com.ixrotor.eds.domain.Relation;
import com.ixrotor.eds.domain.TableField;
import com.ixrotor.ngr.data.managers.DataSourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * @description 数据表信息操作工具,读取返回数据表信息对象
 */
public class EdsTableUtil {

	public EdsTableUtil() {
	}

	/**
	 * Returns every registered field of the table in Field_ID order; an unknown id gives an empty
	 * list while any exception gives null, so callers must tell the two apart.
	 */
	public static ArrayList<TableField> getFields(int tableid) {
		
		DBAccess dba = new DBAccess();
		ArrayList<TableField> tflist = new ArrayList<TableField>();
		TableField fields = null;
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String sql = "select * from T_EDS_DBField where Table_ID=? order by Field_ID";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, tableid);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				fields = new TableField();
				fields.setField_ID(rs.getInt("Field_ID"));
				fields.setField_Alias(rs.getString("Field_Alias"));
				fields.setField_Name(rs.getString("Field_Name"));
				fields.setField_Comment(rs.getString("Field_Comment"));
				fields.setTable_ID(rs.getInt("Table_ID"));
				fields.setField_DataType(rs.getInt("Field_DataType"));
				fields.setField_Length(rs.getInt("Field_Length"));
				fields.setField_IsKey(rs.getInt("Field_IsKey"));
				fields.setField_PKGenerator(rs.getInt("Field_PKGenerator"));
				fields.setField_IsNull(rs.getInt("Field_IsNull"));
				fields.setField_Encrypt(rs.getInt("Field_Encrypt"));
				fields.setField_EditStyle(rs.getInt("Field_EditStyle"));
				// A new TableField is built per row, so each list entry is a separate object.
				tflist.add(fields);
			}
			return tflist;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				// Closing runs from the result set to the statement to the connection, and the
				// DBAccess that supplied the connection is closed last.
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the key field (Field_IsKey = 1) of the table; when there is none, an empty
	 * TableField comes back rather than null, and null only on an exception.
	 */
	public static TableField getKeyField(int tableid) {
	
		DBAccess dba = new DBAccess();
		TableField field = new TableField();
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String sql = "select * from T_EDS_DBField where Table_ID=? and Field_IsKey=? order by Field_ID";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, tableid);
			pstmt.setInt(2, 1);
			rs = pstmt.executeQuery();
			// Only the first key row is read, so for a composite key this is the one with the
			// lowest Field_ID; unlike getFields, Field_ID is not copied onto the result.
			if (rs.next()) {
				field.setField_Alias(rs.getString("Field_Alias"));
				field.setField_Name(rs.getString("Field_Name"));
				field.setField_Comment(rs.getString("Field_Comment"));
				field.setTable_ID(rs.getInt("Table_ID"));
				field.setField_DataType(rs.getInt("Field_DataType"));
				field.setField_Length(rs.getInt("Field_Length"));
				field.setField_IsKey(rs.getInt("Field_IsKey"));
				field.setField_PKGenerator(rs.getInt("Field_PKGenerator"));
				field.setField_IsNull(rs.getInt("Field_IsNull"));
				field.setField_Encrypt(rs.getInt("Field_Encrypt"));
				field.setField_EditStyle(rs.getInt("Field_EditStyle"));

			}
			return field;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Lists every relation that touches a field of the table, oriented so that the Field1 side is
	 * always this table's field and the Field2 side is the field at the other end, plus that
	 * field's table and name.
	 */
	public static ArrayList<Relation> getRelation(int tableid) {
		DBAccess dba = new DBAccess();
		int fid = 0;
		ArrayList<Relation> tflist = new ArrayList<Relation>();
		Relation fields = null;
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		ResultSet rst = null;
		try {
			// The join keeps a relation row when this table's field sits on either end of it;
			// column 5 is that field's id and column 6 its name.
			String sql = "select a.Relation_ID,a.Field1_ID,a.Field2_ID,a.Relation_Type,b.Field_ID,b.Field_Name from T_EDS_Relation a,T_EDS_DBField b "
					+ "where b.Table_ID=? and (b.Field_ID=a.Field2_ID or b.Field_ID=a.Field1_ID) order by Field_ID";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, tableid);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				fields = new Relation();
				fields.setRelation_ID(rs.getInt(1));
				fields.setField1_ID(rs.getInt(5));
				// Picks the other end of the relation: with Field1_ID 7, Field2_ID 12 and this
				// table owning field 12, column 5 is 12, which differs from 7, so fid becomes 7.
				if (rs.getInt(5) == rs.getInt(2)) {
					fid = rs.getInt(3);
				} else {
					fid = rs.getInt(2);
				}
				fields.setField2_ID(fid);
				fields.setRelation_Type(rs.getInt(4));
				fields.setField1_Name(rs.getString(6));
				// A second query per relation resolves the other field's owning table id, field
				// name and table name; if no row matches, those properties stay unset.
				sql = "select a.Table_ID,a.Field_Name,b.Table_Name from T_EDS_DBField a,T_EDS_DBTable b "
						+ "where a.Field_ID=? and a.Table_ID=b.Table_ID";
				pst = conn.prepareStatement(sql);
				pst.setInt(1, fid);
				rst = pst.executeQuery();
				if (rst.next()) {
					fields.setTable_ID(rst.getInt(1));
					fields.setField2_Name(rst.getString(2));
					fields.setTable_Name(rst.getString(3));
				}
				tflist.add(fields);
				// The inner result set and statement are closed on each pass because the next pass
				// reassigns them; finally only closes the outer ones.
				if (rst != null) {
					rst.close();
				}
				if (pst != null) {
					pst.close();
				}
			}
			return tflist;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the distinct ids of tables linked to this one by relations of type 1, taking
	 * whichever end of each relation is not this table's field.
	 */
	public static ArrayList<Integer> getRelationTables(int tableid) {
	
		DBAccess dba = new DBAccess();
		ArrayList<Integer> list = new ArrayList<Integer>();
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// Both orientations are matched, so it does not matter whether this table's field is
			// stored as Field1 or Field2; a type-1 relation between two fields of the same table
			// yields tableid itself.
			String sql = "select distinct c.Table_ID from T_EDS_Relation a,T_EDS_DBField b,T_EDS_DBField c where b.Table_ID=? and ((b.Field_ID=a.Field2_ID and c.Field_ID=a.Field1_ID)"
					+ " or(b.Field_ID=a.Field1_ID and c.Field_ID=a.Field2_ID)) and a.Relation_Type=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, tableid);
			pstmt.setInt(2, 1);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getInt(1));
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	// 查询所有数据表内容信息
	public static ArrayList<DBTable> getTables() {
		DBAccess dba = new DBAccess();
		ArrayList<DBTable> dbtlist = new ArrayList<DBTable>();
		DBTable dbt = null;
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// No filter, so every registered table of every data source is returned.
			String sql = "select * from T_EDS_DBTable";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				dbt = new DBTable();
				dbt.setTable_Name(rs.getString("Table_Name"));
				dbt.setTable_DataSource(rs.getString("Table_DataSource"));
				dbt.setTable_Alias(rs.getString("Table_Alias"));
				dbt.setTable_ID(rs.getInt("Table_ID"));
				dbt.setTable_Schema(rs.getString("Table_Schema"));
				dbt.setTable_Comment(rs.getString("Table_Comment"));
				dbtlist.add(dbt);
			}
			return dbtlist;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The tables registered for the named data source, read from T_EDS_DBTable in the system
	 * database. Null on failure.
	 */
	public static ArrayList<DBTable> getTables(String datasource) {

		ArrayList<DBTable> dbtlist = new ArrayList<DBTable>();
		DBTable dbt = null;
		Connection conn = null;
		DBAccess dba = new DBAccess();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// The connection is requested inside try, so an exception while obtaining it is also
			// caught and gives null.
			conn = dba.getConnectionFromDBA();
			String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, datasource);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				dbt = new DBTable();
				dbt.setTable_Name(rs.getString("Table_Name"));
				dbt.setTable_DataSource(rs.getString("Table_DataSource"));
				dbt.setTable_Alias(rs.getString("Table_Alias"));
				dbt.setTable_ID(rs.getInt("Table_ID"));
				dbt.setTable_Schema(rs.getString("Table_Schema"));
				dbt.setTable_Comment(rs.getString("Table_Comment"));
				dbtlist.add(dbt);
			}
			return dbtlist;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Looks up one registered table by id; id 0 returns an empty placeholder without touching the
	 * database.
	 */
	public static DBTable getTable(int tableid) {
		
		DBTable dbt = new DBTable();

		if (tableid != 0) {
			DBAccess dba = new DBAccess();
			Connection conn = dba.getConnectionFromDBA();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				String sql = "select * from T_EDS_DBTable where Table_ID=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setInt(1, tableid);
				rs = pstmt.executeQuery();
				// When no row matches or the query fails, the DBTable keeps its default property
				// values; Table_Schema is not filled here, unlike getTables.
				if (rs.next()) {
					dbt.setTable_Name(rs.getString("Table_Name"));
					dbt.setTable_DataSource(rs.getString("Table_DataSource"));
					dbt.setTable_Alias(rs.getString("Table_Alias"));
					dbt.setTable_ID(rs.getInt("Table_ID"));
					dbt.setTable_Comment(rs.getString("Table_Comment"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (pstmt != null) {
						pstmt.close();
					}
					if (conn != null) {
						conn.close();
					}
					dba.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} else {
			// The placeholder uses empty strings instead of nulls, so callers can read its text
			// properties directly.
			dbt.setTable_Name("");
			dbt.setTable_DataSource("");
			dbt.setTable_Alias("");
			dbt.setTable_ID(tableid);
			dbt.setTable_Comment("");
		}
		return dbt;
	}

	/**
	 * Returns the tables of the data source and schema that are not yet registered and whose name
	 * contains tableName, ignoring case.
	 */
	public static ArrayList queryUnregisteTablesNames(String dataSource,
			String modelName, String tableName) {
		ArrayList TableName = new ArrayList();
		ArrayList tablelist = new ArrayList();
		try {
			TableName = getTablesName(dataSource, 2, modelName);
			for (int i = 0; i < TableName.size(); i++) {
				// Substring test on lower-cased text: tableName "ord" keeps "T_Orders"; an empty
				// tableName keeps every name, since indexOf of "" is 0.
				if (TableName.get(i).toString().toLowerCase()
						.indexOf(tableName.toLowerCase()) != -1)
					tablelist.add(TableName.get(i).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tablelist;
	}

	/**
	 * Lists the live tables of the data source, filtered by registration: type 1 keeps registered
	 * tables and type 2 keeps unregistered ones; any other type yields an empty list.
	 */
	public static ArrayList getTablesName(String dataSource, int type,
			String modelName) {
		Connection conn = null;

		DataSource ds = DataSourceManager.getDataSource(dataSource);

		ResultSet rs = null;
		ArrayList Namelist = new ArrayList();
		// Registered names come back upper-cased, so the membership test below compares
		// upper-cased live names against them.
		ArrayList templist = getTablesName(dataSource, modelName);
		RQConnection localRQConnection = null;
		try {
			// A missing data source or an OLAP one skips the listing, so the result is empty.
			if ((ds != null) && (!ds.isOLAP())) {
				// The data source's password is replaced with the PwdUtils.encrypt result of its
				// current value before the connection is opened.
				ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
				localRQConnection = ds.getARQConnect();
				Vector tableVector = null;
				// This literal selects all schemas by passing null as the schema to
				// listTableNames; any other value lists only that schema.
				if ("全部".equals(modelName)) {
					tableVector = localRQConnection
							.listTableNames(false, null, false);
				} else {
					tableVector = localRQConnection.listTableNames(false,
							modelName, false);
				}

				for (int i = 0; i < tableVector.size(); i++) {
					String tableName = (String) tableVector.get(i);
					// Example with type 2 and registered names [ORDERS]: live "orders" upper-cases
					// to ORDERS and is dropped, live "items" is kept.
					if (((templist.contains(tableName.toUpperCase())) && (type == 1))
							|| ((!templist.contains(tableName.toUpperCase())) && (type == 2)))
						Namelist.add(tableName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (localRQConnection != null) {
				localRQConnection.close();
			}
			try {
				if (rs != null) {
					rs.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return Namelist;
	}

	/**
	 * Same as the three-argument form, but a live table is kept only when its name also equals
	 * tName exactly, with case counted.
	 */
	public static ArrayList getTablesName(String dataSource, int type,
			String modelName, String tName) {
		Connection conn = null;

		DataSource ds = DataSourceManager.getDataSource(dataSource);

		ResultSet rs = null;
		ArrayList Namelist = new ArrayList();
		ArrayList templist = getTablesName(dataSource, modelName);

		RQConnection localRQConnection = null;
		try {
			if ((ds != null) && (!ds.isOLAP())) {
				ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
				localRQConnection = ds.getARQConnect();
				Vector tableVector = null;
				if ("全部".equals(modelName)) {
					tableVector = localRQConnection
							.listTableNames(false, null, false);
				} else {
					tableVector = localRQConnection.listTableNames(false,
							modelName, false);
				}

				for (int i = 0; i < tableVector.size(); i++) {
					String tableName = (String) tableVector.get(i);
					// The tName test uses equals without case folding, whereas registration is
					// checked on the upper-cased name.
					if (((templist.contains(tableName.toUpperCase())) && (type == 1) && (tableName
							.equals(tName)))
							|| ((!templist.contains(tableName.toUpperCase())) && (type == 2) && (tableName
									.equals(tName))))
						Namelist.add(tableName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (localRQConnection != null) {
				localRQConnection.close();
			}
			try {
				if (rs != null) {
					rs.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return Namelist;
	}

	/**
	 * Returns the registered table names of a data source, upper-cased, optionally limited to one
	 * schema; null on failure.
	 */
	public static ArrayList getTablesName(String dataSource, String modelName) {

		DBAccess dba = new DBAccess();
		ArrayList<DBTable> dbtlist = new ArrayList<DBTable>();
		DBTable dbt = null;
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList Namelist = new ArrayList();

		try {
			String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
			// A null modelName leaves out the schema condition, so the statement then has one
			// parameter instead of two.
			if (modelName != null) {
				sql = sql + " and Table_Schema=?";
			}
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, dataSource);
			if (modelName != null) {
				pstmt.setString(2, modelName);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// Upper-casing makes the registry side of the comparison independent of how names
				// were stored.
				Namelist.add(rs.getString("Table_Name").toUpperCase());
			}

			return Namelist;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the id of the first registered table with this exact name across all data sources; 0
	 * means both "not found" and "failed".
	 */
	public static int getTableid(String tablename) {
		DBAccess dba = new DBAccess();
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int tableid = 0;
		try {
			String sql = "select Table_ID from T_EDS_DBTable where Table_Name=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tablename);
			rs = pstmt.executeQuery();
			// With several data sources registering the same table name, whichever row the
			// database returns first wins.
			if (rs.next()) {
				tableid = rs.getInt(1);
			}
			return tableid;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Like getTableid(String) but limited to one data source, so the same table name under two
	 * data sources resolves separately.
	 */
	public static int getTableid(String tablename, String dsname) {
		DBAccess dba = new DBAccess();
		Connection conn = dba.getConnectionFromDBA();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int tableid = 0;
		try {
			String sql = "select Table_ID from T_EDS_DBTable where Table_Name=? and Table_DataSource=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tablename);
			pstmt.setString(2, dsname);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				tableid = rs.getInt(1);
			}
			return tableid;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				dba.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

}
