/*
 * Drives DBManageServlet through TestApp and checks the results in two places. The first is the
 * system tables: table, field, relation, privilege and sequence rows. The second is the H2
 * in-memory databases behind the data sources, which the rows helpers query directly. The class
 * setup starts the app once and adds data source edtds1 with tables EDTA and EDTB, and every test
 * shares them. Each answer is JSON with ErrorCode 0 on success; an unknown action and a missing
 * data source both give -2.
 */
package com.ixrotor.eds.servlet;

import static com.ixrotor.testing.TestApp.b64;
import static com.ixrotor.testing.TestApp.get;
import static com.ixrotor.testing.TestApp.post;
import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.testing.TestApp;

public class DBManageServletTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		TestApp.addDataSource("edtds1", "create table EDTA(ID int primary key, NAME varchar(20))",
				"create table EDTB(BID int, NOTE varchar(10))");
	}

	@Test
	public void registersTablesAndChecksNames() throws Exception {
		// Before registration EDTA is a free name, so the check passes.
		assertEquals("{\"ErrorCode\":0}", check("table", "EDTA", "", ""));
		// The three list parameters begin with a comma and line up by position: EDTA gets alias
		// Kunde and forced columns, EDTB gets Notiz and none. hasForce is sent as plain text, the
		// others Base64.
		JSONObject r = new JSONObject(post("DBManageServlet", "action", "register", "tableName", b64(",EDTA,EDTB"),
				"aliasName", b64(",Kunde,Notiz"), "tableSchema", b64("PUBLIC"), "dataSource", b64("edtds1"),
				"hasForce", ",true,false"));
		assertEquals(0, r.getInt("ErrorCode"));
		// tableID comes back in the same order as the table names.
		String[] ids = r.getString("tableID").split(",");
		assertEquals("Kunde", sql("select Table_Alias from T_EDS_DBTable where Table_ID=" + ids[0]));
		assertEquals("EDTB", sql("select Table_Name from T_EDS_DBTable where Table_ID=" + ids[1]));
		// forced columns go into the table of the data source, then all its fields are registered
		assertEquals("EDS_UPDATE_USER", biz("edtds1", "select column_name from information_schema.columns"
				+ " where table_name='EDTA' and ordinal_position=5"));
		// EDTA's 2 own columns plus the 3 forced ones make 5 fields, and 3 of them are forced
		// references. EDTB keeps its 2 fields and has none.
		assertEquals("5", sql("select count(*) from T_EDS_DBField where Table_ID=" + ids[0]));
		assertEquals("3", sql("select count(*) from T_EDS_ForceField_Reference where Table_ID=" + ids[0]));
		assertEquals("2", sql("select count(*) from T_EDS_DBField where Table_ID=" + ids[1]));
		assertEquals("0", sql("select count(*) from T_EDS_ForceField_Reference where Table_ID=" + ids[1]));
		// Registration gives user root privilege symbol 1 on the table and on each of its fields.
		assertEquals("1", sql("select privilege_symbol from t_user_table_privilege where user_id='root'"
				+ " and datasource_name='edtds1' and table_name='EDTB'"));
		assertEquals("1", sql("select privilege_symbol from t_user_table_field_privilege where user_id='root'"
				+ " and datasource_name='edtds1' and table_name='EDTA' and field_name='NAME'"));
		// names already taken
		assertEquals("{\"ErrorCode\":-20}", check("table", "EDTA", "", ""));
		// EDTX is unused, but Notiz is EDTB's alias, so the alias alone triggers this code.
		assertEquals("{\"ErrorCode\":-21}", check("table", "EDTX", "Notiz", ""));
		assertEquals("{\"ErrorCode\":-23}", check("field", "EDTA", "", "NAME"));
		// This goes through post directly because check sends no fieldAlias. ID is already a field
		// of EDTA, so the alias collides.
		assertEquals("{\"ErrorCode\":-22}", post("DBManageServlet", "action", "check", "type", "field",
				"tableName", "EDTA", "fieldName", "N2", "fieldAlias", "ID", "tableSchema", "PUBLIC"));
		assertEquals("{\"ErrorCode\":0}", check("field", "EDTA", "", "CITY"));
		assertEquals("{\"ErrorCode\":-2}", post("DBManageServlet", "action", "nothing"));
	}

	@Test
	public void createsModifiesAndDeletesATable() throws Exception {
		// The largest id of EDTA's NAME field becomes the relation target; an empty result falls
		// back to field 0.
		String nameId = sql("select max(f.Field_ID) from T_EDS_DBField f,T_EDS_DBTable t where f.Table_ID=t.Table_ID"
				+ " and t.Table_Name='EDTA' and f.Field_Name='NAME'");
		// Field JSON dataType 1, 3, 2 and 4 become INTEGER, CHARACTER VARYING, DOUBLE PRECISION
		// and DATE in edtds1.
		int tid = create("EDTC", "{\"name\":\"ID\",\"alias\":\"Nr\",\"dataType\":1,\"length\":0,\"isKey\":1,\"pkGenerator\":0,\"encrypt\":0},"
				+ field("NAME", 3, 20) + "," + field("PRICE", 2, 0) + "," + field("MADE", 4, 0),
				"{\"myField\":\"NAME\",\"field\":" + (nameId.isEmpty() ? "0" : nameId) + ",\"type\":1}");
		assertEquals("ID:INTEGER,NAME:CHARACTER VARYING,PRICE:DOUBLE PRECISION,MADE:DATE,EDS_DEFAULT:CHARACTER VARYING,"
				+ "EDS_UPDATE_TIME:CHARACTER VARYING,EDS_UPDATE_USER:CHARACTER VARYING", columns("edtds1", "EDTC"));
		// Created tables register only their 4 own fields. The three EDS_ columns exist in the
		// database but are not counted, unlike registration above.
		assertEquals("4", sql("select count(*) from T_EDS_DBField where Table_ID=" + tid));
		assertEquals("Nr", sql("select Field_Alias from T_EDS_DBField where Field_Name='ID' and Table_ID=" + tid));
		String rel = sql("select r.Relation_ID from T_EDS_Relation r,T_EDS_DBField f where r.Field1_ID=f.Field_ID and f.Table_ID=" + tid);
		assertTrue(rel.length() > 0);

		String fieldsBefore = sql("select count(*) from T_EDS_DBField");
		// A single modify adds CITY, widens NAME to 40 with a new alias, drops ID and removes the
		// relation.
		assertEquals("{\"ErrorCode\":0}", post("DBManageServlet", "action", "modify", "tableId", "" + tid, "data",
				"{\"name\":\"EDTC\",\"alias\":\"Waren\",\"comment\":\"c\",\"addFields\":[" + field("CITY", 3, 9) + "],"
						+ "\"changeFields\":[{\"oldname\":\"NAME\",\"name\":\"NAME\",\"alias\":\"edtTitel\",\"dataType\":3,\"length\":40,\"isKey\":0,\"pkGenerator\":0,\"encrypt\":0}],"
						+ "\"deleteFields\":[{\"name\":\"ID\"}],\"addRelations\":[],\"changeRelations\":[],"
						+ "\"deleteRelations\":[{\"relationId\":" + rel + "}]}"));
		assertEquals("Waren", sql("select Table_Alias from T_EDS_DBTable where Table_ID=" + tid));
		assertEquals("edtTitel", sql("select Field_Alias from T_EDS_DBField where Field_Name='NAME' and Table_ID=" + tid));
		assertEquals("CITY", sql("select Field_Name from T_EDS_DBField where Field_Alias='CITY' and Table_ID=" + tid));
		// same-named fields of other tables stay as they are
		assertEquals("0", sql("select count(*) from T_EDS_DBField where Field_Alias='edtTitel' and Table_ID<>" + tid));
		// Adding CITY and deleting ID balance out, so the total field count is unchanged.
		assertEquals(fieldsBefore, sql("select count(*) from T_EDS_DBField"));
		assertEquals("0", sql("select count(*) from T_EDS_Relation where Relation_ID=" + rel));
		// only a relation on a field already there, and PRICE renamed; the table follows every change
		assertEquals("{\"ErrorCode\":0}", post("DBManageServlet", "action", "modify", "tableId", "" + tid, "data",
				"{\"name\":\"EDTC\",\"alias\":\"Waren\",\"comment\":\"c\",\"changeFields\":[{\"oldname\":\"PRICE\","
						+ field("COST", 2, 0).substring(1) + "],\"addRelations\":[{\"myField\":\"NAME\",\"field\":4242,\"type\":1}]}"));
		assertEquals(fieldId(tid, "NAME"), sql("select Field1_ID from T_EDS_Relation where Field2_ID=4242"));
		// coalesce turns the null length of non-character columns into 0. The NAME:40 and CITY:9
		// results show both modifications reached the real table.
		assertEquals("NAME:40,COST:0,MADE:0,CITY:9", rows("select column_name||':'||coalesce(character_maximum_length,0) from"
				+ " information_schema.columns where table_name='EDTC' and column_name not like 'EDS%' order by ordinal_position"));

		// EDTD's key CODE points at EDTC's CITY, so deleting EDTC must also clean up a relation
		// owned by another table.
		int tid2 = create("EDTD", field("CODE", 3, 5).replace("\"isKey\":0", "\"isKey\":1"), "{\"myField\":\"CODE\",\"field\":" + fieldId(tid, "CITY") + ",\"type\":1}");
		assertEquals("{\"ErrorCode\":0}", post("DBManageServlet", "action", "delete", "tableId", "" + tid,
				"dataSourceName", b64("edtds1"), "modelName", b64("PUBLIC")));
		assertEquals("0", sql("select count(*) from T_EDS_DBTable where Table_ID=" + tid));
		assertEquals("0", sql("select count(*) from T_EDS_DBField where Table_ID=" + tid));
		assertEquals("0", sql("select count(*) from t_user_table_privilege where table_name='EDTC'"));
		// the relation from the other table to a field of the deleted one goes too
		assertEquals("0", sql("select count(*) from T_EDS_Relation r,T_EDS_DBField f where r.Field1_ID=f.Field_ID and f.Table_ID=" + tid2));
		// CODE no longer the key: the table loses its primary key
		assertEquals("CODE", rows("select column_name from information_schema.key_column_usage where table_name='EDTD'"));
		// The change repeats CODE with the helper's isKey 0, which is what drops the key.
		assertEquals("{\"ErrorCode\":0}", post("DBManageServlet", "action", "modify", "tableId", "" + tid2, "data",
				"{\"name\":\"EDTD\",\"alias\":\"EDTD\",\"comment\":\"\",\"changeFields\":[{\"oldname\":\"CODE\"," + field("CODE", 3, 5).substring(1) + "]}"));
		// rows returns "" when there are no rows.
		assertEquals("", rows("select column_name from information_schema.key_column_usage where table_name='EDTD'"));
		// a data source that is not there: an error code, nothing registered
		assertEquals("{\"ErrorCode\":-2}", post("DBManageServlet", "action", "create", "dataSource", "edtnone", "tableSchema",
				"PUBLIC", "data", "{\"name\":\"EDTZ\",\"addFields\":[" + field("X", 1, 0) + "],\"addRelations\":[]}"));
		assertEquals("0", sql("select count(*) from T_EDS_DBTable where Table_Name='EDTZ'"));
		// EDTC is still in the data source, no longer registered: the answer is the CREATE error
		assertEquals("{\"ErrorCode\":42101}", post("DBManageServlet", "action", "create", "dataSource", "edtds1", "tableSchema",
				"PUBLIC", "data", "{\"name\":\"EDTC\",\"addFields\":[" + field("X", 1, 0) + "],\"addRelations\":[]}"));
	}

	@Test
	public void entersRowsWithForcedFieldsAndSerialKeys() throws Exception {
		// pkGenerator 1 on K makes the servlet number new rows itself; LABEL and QTY use the
		// helper defaults.
		int tid = create("EDTE", "{\"name\":\"K\",\"alias\":\"K\",\"dataType\":1,\"length\":0,\"isKey\":1,\"pkGenerator\":1,\"encrypt\":0},"
				+ field("LABEL", 3, 20) + "," + field("QTY", 1, 0), "");
		assertEquals("{\"ErrorCode\":0}", input(tid, "{\"new\":[{\"LABEL\":\"pen\",\"QTY\":2},{\"LABEL\":\"ink\",\"QTY\":5}],\"change\":[],\"delete\":[]}"));
		// The two new rows got K 1 and 2 in input order.
		assertEquals("1:pen:2,2:ink:5", rows("select K||':'||LABEL||':'||QTY from EDTE order by K"));
		// The forced columns are filled on insert: the signed-in user, an empty default and a
		// yyyy-MM-dd HH:mm:ss timestamp.
		assertEquals("root", biz("edtds1", "select EDS_UPDATE_USER from EDTE where K=2"));
		assertEquals("", biz("edtds1", "select EDS_DEFAULT from EDTE where K=2"));
		assertTrue(biz("edtds1", "select EDS_UPDATE_TIME from EDTE where K=1").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// After handing out keys 1 and 2, the sequence row for EDTE.K holds 2.
		assertEquals("1", sql("select Seq_LastSeq - 1 from T_Seq where Seq_ID='EDTE.K'"));

		// In a change row, oldName names the column used to find the row: K=1 gets LABEL pencil,
		// and the row with LABEL ink gets QTY 7.
		assertEquals("{\"ErrorCode\":0}", input(tid, "{\"new\":[],\"change\":[{\"oldName\":\"K\",\"K\":1,\"LABEL\":\"pencil\"},"
				+ "{\"oldName\":\"LABEL\",\"LABEL\":\"ink\",\"QTY\":7}],\"delete\":[]}"));
		assertEquals("1:pencil:2,2:ink:7", rows("select K||':'||LABEL||':'||QTY from EDTE order by K"));
		// A new row that supplies K keeps 9 instead of a sequence number. Each delete names its
		// match column, which removes both old rows.
		assertEquals("{\"ErrorCode\":0}", input(tid, "{\"new\":[{\"K\":9,\"LABEL\":\"cap\"}],\"change\":[],"
				+ "\"delete\":[{\"name\":\"K\",\"K\":1},{\"name\":\"LABEL\",\"LABEL\":\"ink\"}]}"));
		assertEquals("9:cap", rows("select K||':'||LABEL from EDTE order by K"));
	}

	@Test
	public void tableDdlFollowsTheDatabaseTypeOfTheDataSource() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this throwaway connection
		// closes, so the servlet and rows see the same data.
		String url = "jdbc:h2:mem:edtora;DB_CLOSE_DELAY=-1";
		DriverManager.getConnection(url, "sa", "").close();
		assertTrue(get("DataSourceManagerServlet", "type", "saveDataSource", "dataSourceType", "0", "dataSourceName", "edtora",
				"databaseType", "1", "driver", "org.h2.Driver", "url", url, "username", "sa", "password", "",
				"useschema", "true", "isModifyDatasource", "false").contains("success"));
		// The trailing table id is stripped, so the assertion does not depend on which id was
		// assigned.
		assertEquals("{\"ErrorCode\":0,\"tableID\":", post("DBManageServlet", "action", "create", "dataSource", "edtora",
				"tableSchema", "PUBLIC", "data", "{\"name\":\"EDTO\",\"addFields\":[" + field("N", 1, 0) + "," + field("S", 3, 8)
						+ "],\"addRelations\":[]}").replaceAll("\\d+}$", ""));
		// ORACLE: number (H2 makes it DECFLOAT) and varchar2
		assertEquals("N:DECFLOAT,S:CHARACTER VARYING,EDS_DEFAULT:CHARACTER VARYING,EDS_UPDATE_TIME:CHARACTER VARYING,"
				+ "EDS_UPDATE_USER:CHARACTER VARYING", columns("edtora", "EDTO"));
	}

	/**
	 * Builds one field's JSON with isKey, pkGenerator and encrypt set to 0. Callers replace or cut
	 * the text to vary it.
	 */
	private static String field(String name, int type, int length) {
		return "{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"dataType\":" + type + ",\"length\":" + length
				+ ",\"isKey\":0,\"pkGenerator\":0,\"encrypt\":0}";
	}

	/**
	 * Creates the table in edtds1/PUBLIC, fails the test unless ErrorCode is 0, and returns the
	 * new table id.
	 */
	private static int create(String table, String fields, String relations) throws Exception {
		JSONObject r = new JSONObject(post("DBManageServlet", "action", "create", "dataSource", "edtds1", "tableSchema",
				"PUBLIC", "data", "{\"name\":\"" + table + "\",\"addFields\":[" + fields + "],\"addRelations\":[" + relations + "]}"));
		assertEquals(0, r.getInt("ErrorCode"));
		return r.getInt("tableID");
	}

	private static String fieldId(int tid, String name) throws Exception {
		return sql("select Field_ID from T_EDS_DBField where Table_ID=" + tid + " and Field_Name='" + name + "'");
	}

	/**
	 * The table and field checks share this request; the unused name is sent empty.
	 */
	private static String check(String type, String table, String alias, String field) throws Exception {
		return post("DBManageServlet", "action", "check", "type", type, "tableName", table, "tableAlias", alias,
				"fieldName", field, "dataSource", "edtds1", "tableSchema", "PUBLIC");
	}

	private static String input(int tid, String data) throws Exception {
		return post("DBManageServlet", "action", "input", "tableId", "" + tid, "data", data);
	}

	private static String columns(String ds, String table) throws Exception {
		return rows(ds, "select column_name||':'||data_type from information_schema.columns where table_name='" + table
				+ "' order by ordinal_position");
	}

	/**
	 * Returns the first row only, the text before the first comma, so a value that itself contains
	 * a comma would be cut short.
	 */
	private static String biz(String ds, String query) throws Exception {
		String r = rows(ds, query);
		return r.contains(",") ? r.substring(0, r.indexOf(',')) : r;
	}

	private static String rows(String query) throws Exception {
		return rows("edtds1", query);
	}

	/** The rows of the first column in the data source's H2 database, comma-joined. */
	private static String rows(String ds, String query) throws Exception {
		// The H2 database name is the data source name; try-with-resources closes the result set
		// and then the connection.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:" + ds, "sa", "");
				ResultSet rs = con.createStatement().executeQuery(query)) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				// A comma goes before every value except the first, so one row comes back bare and
				// a SQL NULL shows as "null".
				sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
			}
			return sb.toString();
		}
	}
}
