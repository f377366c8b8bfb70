/*
 * Tests the form and table helpers against fixtures built once in start: a data source saved
 * through the servlet, two linked tables EFTF and EFTG, a table OWNM in a separate data source,
 * their registered fields, one relation and two use modes. formsColumnsPrivilegesAndFormInput
 * takes one form through its whole life: create, add columns, grant privileges, edit a column,
 * write rows through it, then delete columns and the form. tableReadersAndSerialKeys reads table
 * metadata, draws serial keys and checks type-name mapping. Both tests rely on the static fixture
 * and on the context class loader that start switches to the app's loader; stop restores the saved
 * loader.
 */
package com.ixrotor.eds.utils;

import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.eds.common.util.CommonMethod;
import com.ixrotor.eds.common.util.FormCommonMethod;
import com.ixrotor.eds.domain.Column;
import com.ixrotor.eds.domain.DBForm;
import com.ixrotor.eds.domain.DBTable;
import com.ixrotor.eds.domain.Privilege;
import com.ixrotor.eds.domain.Relation;
import com.ixrotor.testing.TestApp;
import com.runqian.mis2.util.DBAccess;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The form and table helpers that no servlet calls, on registered tables EFTF (main) and EFTG (its
 * sub-table, EFTG.FID refers to EFTF.ID) kept in the system database, registered as data source eftsys,
 * and OWNM in a database of its own, data source ownbiz.
 */
public class EdsFormAndTableUtilTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		// The eftsys source points at the same H2 database as the system tables, named by the
		// datamanager.db property; DB_CLOSE_DELAY=-1 keeps that database open until the JVM exits
		// instead of closing it with its last connection.
		String url = "jdbc:h2:" + System.getProperty("datamanager.db") + ";DB_CLOSE_DELAY=-1";
		// The source must be saved before any row that names eftsys is read; the servlet reply
		// contains "success" when it is stored.
		assertTrue(TestApp.get("DataSourceManagerServlet", "type", "saveDataSource", "dataSourceType", "0", "dataSourceName",
				"eftsys", "databaseType", "0", "driver", "org.h2.Driver", "url", url, "username", "sa", "password", "",
				"useschema", "true", "isModifyDatasource", "false").contains("success"));
		sql("create table EFTF(ID int primary key, TITLE varchar(20), QTY int)");
		sql("create table EFTG(GID int, FID int, NOTE varchar(20))");
		// Table ids 91001, 91002 and 91101 are used throughout both tests; the schema PUBLIC is
		// what the later table-name lookups filter on.
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_Alias,Table_DataSource,Table_Schema) values"
				+ "(91001,'EFTF','Haupt','eftsys','PUBLIC'),(91002,'EFTG','Unter','eftsys','PUBLIC'),(91101,'OWNM','M','ownbiz','PUBLIC')");
		// Field_DataType codes 1, 2 and 3 are the codes getFieldType later turns into int, double
		// and varchar, so FID is stored as type 2. Field_IsKey marks ID as the key of EFTF and
		// OWNM, while EFTG has no key field.
		sql("insert into T_EDS_DBField(Field_ID,Table_ID,Field_Name,Field_Alias,Field_DataType,Field_IsKey) values"
				+ "(91011,91001,'ID','Id',1,1),(91012,91001,'TITLE','Titel',3,0),(91013,91001,'QTY','Menge',1,0),"
				+ "(91021,91002,'GID','Gid',1,0),(91022,91002,'FID','Fk',2,0),(91023,91002,'NOTE','Notiz',3,0),"
				+ "(91111,91101,'ID','Nr',1,1),(91112,91101,'TXT','Txt',3,0)");
		// OWNM exists only in the ownbiz database, so a form on it must write through that source
		// rather than the system database.
		TestApp.addDataSource("ownbiz", "create table OWNM(ID int primary key, TXT varchar(9))");
		// Field1 91022 is EFTG.FID and Field2 91011 is EFTF.ID; this single row makes EFTG a
		// sub-table of EFTF, and getRelationTables finds it from either table.
		sql("insert into T_EDS_Relation(Relation_ID,Field1_ID,Field2_ID,Relation_Type) values(91031,91022,91011,1)");
		// Two use modes let the privilege checks show that grants for one mode leave the other
		// untouched.
		sql("insert into T_UseMode(Mode_ID,Mode_Name,Mode_Comment) values(91041,'eftmode',''),(91042,'eftmode2','')");
		// The loader is kept before inApp replaces it, so stop can put it back after both tests.
		loader = Thread.currentThread().getContextClassLoader();
		inApp();
	}

	private static ClassLoader loader;

	@AfterClass
	public static void stop() {
		// Restores the loader saved in start so later test classes do not run on the app's loader.
		Thread.currentThread().setContextClassLoader(loader);
	}

	@Test
	public void formsColumnsPrivilegesAndFormInput() throws Exception {
		FormCommonMethod fcm = new FormCommonMethod();
		DBAccess dba = new DBAccess();
		// The finally block closes the shared DBAccess even when an assertion fails midway.
		try {
			int fid = 91051;
			// checkForm answers ErrorCode 0 for a free form name and -24 once a form of that name
			// exists.
			assertEquals("{\"ErrorCode\":0}", fcm.checkForm("form", "eftform", null, dba));
			fcm.insertEdsForm(fid, "eftform", "c", dba);
			assertEquals("{\"ErrorCode\":-24}", fcm.checkForm("form", "eftform", null, dba));
			// Seven columns in order 1 to 7: four type-1 input columns bound to fields (only Id
			// carries the validator "int"), a type-0 column with a content expression, a type-2
			// link column and a type-3 auto-calculated column.
			fcm.addFormColumn(JSONArray.fromObject("[" + input("Id", 1, 91011, "int") + "," + input("Titel", 2, 91012, "")
					+ "," + input("Fk", 3, 91022, "") + "," + input("Notiz", 4, 91023, "")
					+ ",{title:'Sicht',order:5,type:0,contentExp:'=A1'},"
					+ "{title:'Link',order:6,type:2,linkTitle:'mehr',linkRes:7,linkTarge:1,linkURL:'/x.jsp'},"
					+ "{title:'Summe',order:7,type:3,autoCalcExp:'sum(A)'}]"), fid, dba);
			// For "column" checks, ErrorCode -25 means the title is already used in the form; a
			// new title gets 0.
			assertEquals("{\"ErrorCode\":-25}", fcm.checkForm("column", "eftform", "Titel", dba));
			assertEquals("{\"ErrorCode\":0}", fcm.checkForm("column", "eftform", "Neu", dba));
			// The form keeps its name and its comment changes from "c" to "neu", as the next
			// assertion reads back.
			fcm.updateEdsForm("eftform", "neu", fid, dba);

			DBForm form = EdsFormUtil.getForm(fid);
			assertEquals("eftform/neu", form.getForm_Name() + "/" + form.getForm_Comment());
			// An unknown form id gives a form with an empty name rather than null.
			assertEquals("", EdsFormUtil.getForm(0).getForm_Name());
			boolean listed = false;
			for (DBForm f : EdsFormUtil.getForms()) {
				listed |= f.getForm_ID() == fid;
			}
			assertTrue(listed);
			// The tables come from the fields the input columns are bound to: Id and Titel give
			// EFTF, Fk and Notiz give EFTG; names sorts them so row order does not matter.
			assertEquals("[EFTF, EFTG]", names(EdsFormUtil.getTables(fid)));
			assertEquals("EFTF", EdsFormUtil.getMainTable(fid).getTable_Name());
			// Only ID and TITLE of EFTF are bound to columns; QTY is not on the form, so the count
			// is 2 and not 3.
			assertEquals(2, EdsFormUtil.getFields(fid, 91001).size());
			List<Column> cols = EdsFormUtil.getColumns(fid);
			StringBuilder sb = new StringBuilder();
			for (Column c : cols) {
				sb.append(c.getColumn_Title()).append(c.getColumn_Type()).append(' ');
			}
			// Columns come back in their order values, each title followed by its type code, so
			// "Link2" is the type-2 link column.
			assertEquals("Id1 Titel1 Fk1 Notiz1 Sicht0 Link2 Summe3 ", sb.toString());
			assertEquals("int", cols.get(0).getValidate_Exp());
			// Index 5 is the Link column (order 6); its linkTarge value 1 is stored as its link
			// target.
			assertEquals("/x.jsp:1", cols.get(5).getLink_URL() + ":" + cols.get(5).getLink_Target());
			assertEquals("sum(A)", cols.get(6).getAutoCalc_Exp());
			// The Titel column id is reused for column privileges, the column edit and the check
			// after the form is deleted.
			int titel = cols.get(1).getColumn_ID();

			// eftmode2 gets form privilege 5 and column privilege 6 before eftmode is touched.
			fcm.modifyFormPrivilege(JSONArray.fromObject("[{type:'form',useMode:91042,privilege:5},"
					+ "{type:'column',colId:" + titel + ",useMode:91042,privilege:6}]"), dba, fid);
			// The loop runs with p = 1 and then p = 3, so eftmode is written twice; reading back
			// form 3 and column 4 shows the second call replaced the first grants instead of
			// adding rows.
			for (int p = 1; p <= 3; p += 2) {
				fcm.modifyFormPrivilege(JSONArray.fromObject("[{type:'form',useMode:91041,privilege:" + p + "},"
						+ "{type:'column',colId:" + titel + ",useMode:91041,privilege:" + (p + 1) + "}]"), dba, fid);
			}
			List<Privilege> pri = EdsFormUtil.getPrivilege(fid, "eftmode");
			assertEquals("form3 column4", pri.get(0).getType() + pri.get(0).getPrivilege() + " " + pri.get(1).getType() + pri.get(1).getPrivilege());
			// the other use mode keeps its own privileges
			pri = EdsFormUtil.getPrivilege(fid, "eftmode2");
			assertEquals("form5 column6", pri.get(0).getType() + pri.get(0).getPrivilege() + " " + pri.get(1).getType() + pri.get(1).getPrivilege());
			// A use-mode name with no row gives an empty list, not an error.
			assertEquals(0, EdsFormUtil.getPrivilege(fid, "none").size());
			assertTrue(EdsFormUtil.getModes().size() > 0);

			// The column is found by columnId and gets a new title and validator, so later form
			// input must use the title Titel2.
			fcm.modifyFormColumn(JSONArray.fromObject("[{columnId:'" + titel + "',title:'Titel2',comment:'k',order:2,type:1,"
					+ "fieldId:91012,fieldType:3,format:'f',validator:'len'}]"), dba, fid);
			assertEquals("Titel2:len", EdsFormUtil.getColumns(fid).get(1).getColumn_Title() + ":" + EdsFormUtil.getColumns(fid).get(1).getValidate_Exp());

			// form input keyed by column title, then by field name: main row by key, sub-table row by relation
			fcm.getFormInput(JSONObject.fromObject("{key:'ID',mainTable:'EFTF',status:'add',data:{Id:1,Titel2:'t',Fk:1,Notiz:'n'}}"), fid, dba);
			fcm.getFormInput(JSONObject.fromObject("{key:'ID',mainTable:'EFTF',status:'modify',data:{Id:1,Titel2:'t2',Fk:1,Notiz:'n2',edsformkey:1}}"), fid, dba);
			fcm.saveFormInput(JSONObject.fromObject("{key:'ID',mainTable:'EFTF',status:'add',data:{ID:2,TITLE:'s',FID:2,NOTE:'m'}}"), fid, dba);
			// rows joins the first column of each row with commas, so "1t2,2s" shows the modify
			// updated row 1 instead of adding a third row.
			assertEquals("1t2,2s", rows("select ID||TITLE from EFTF order by ID"));
			assertEquals("1n2,2m", rows("select FID||NOTE from EFTG order by FID"));
			try {
				// A key that names no field of the main table is refused with a RuntimeException,
				// and the count check below shows no row was written.
				fcm.getFormInput(JSONObject.fromObject("{key:'NOPE',mainTable:'EFTF',status:'add',data:{Id:3}}"), fid, dba);
				fail("an unknown key is refused");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains("Unknown field NOPE"));
			}
			assertEquals("2", sql("select count(*) from EFTF"));
			// a form on a table of another data source writes there
			fcm.insertEdsForm(91052, "ownform", "", dba);
			fcm.addFormColumn(JSONArray.fromObject("[" + input("Nr", 1, 91111, "") + "," + input("Txt", 2, 91112, "") + "]"), 91052, dba);
			fcm.getFormInput(JSONObject.fromObject("{key:'ID',mainTable:'OWNM',status:'add',data:{Nr:1,Txt:'a'}}"), 91052, dba);
			fcm.saveFormInput(JSONObject.fromObject("{key:'ID',mainTable:'OWNM',status:'add',data:{ID:2,TXT:'b'}}"), 91052, dba);
			// The rows are read over the test's own H2 connection to the ownbiz memory database,
			// independent of the app's lookup.
			try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:ownbiz", "sa", "")) {
				ResultSet rs = c.createStatement().executeQuery("select listagg(ID||TXT, ',') within group (order by ID) from OWNM");
				rs.next();
				assertEquals("1a,2b", rs.getString(1));
			}

			// Column ids read before the rename still hold, since modifyFormColumn kept the column
			// id.
			int summe = cols.get(6).getColumn_ID();
			// Deleting the auto-calculated column by id removes both its column row and its
			// auto-calc row.
			fcm.deleteFormColumn(JSONArray.fromObject("[" + summe + "]"), dba);
			assertEquals("0", sql("select count(*) from T_EDS_FormColumn where Column_ID=" + summe));
			assertEquals("0", sql("select count(*) from T_EDS_AutoCalcColumn where Column_ID=" + summe));
			// Deleting the form also removes its columns and the use-mode privileges of those
			// columns, shown by the Titel column's grants being gone.
			fcm.deleteForm(fid, dba);
			assertEquals("0", sql("select count(*) from T_EDS_FormColumn where Form_ID=" + fid));
			assertEquals("0", sql("select count(*) from T_EDS_Form where Form_ID=" + fid));
			assertEquals("0", sql("select count(*) from RT_EDS_Column_UseMode where Column_ID=" + titel));
		} finally {
			dba.close();
		}
	}

	@Test
	public void tableReadersAndSerialKeys() throws Exception {
		// All three EFTF fields count here, unlike the two form fields above; the key field is the
		// one flagged by Field_IsKey.
		assertEquals(3, EdsTableUtil.getFields(91001).size());
		assertEquals("ID", EdsTableUtil.getKeyField(91001).getField_Name());
		// Read from the EFTG side, the relation names EFTG's FID, EFTF's ID and the related table
		// EFTF.
		Relation r = EdsTableUtil.getRelation(91002).get(0);
		assertEquals("FID-ID EFTF", r.getField1_Name() + "-" + r.getField2_Name() + " " + r.getTable_Name());
		assertEquals(Arrays.asList(91001), EdsTableUtil.getRelationTables(91002));
		assertEquals(Arrays.asList(91002), EdsTableUtil.getRelationTables(91001));
		assertTrue(names(EdsTableUtil.getTables()).contains("EFTG"));
		assertEquals("[EFTF, EFTG]", names(EdsTableUtil.getTables("eftsys")));
		assertEquals("[OWNM]", names(EdsTableUtil.getTables("ownbiz")));
		assertEquals("Haupt", EdsTableUtil.getTable(91001).getTable_Alias());
		// As with forms, an unknown table id gives an empty name instead of null.
		assertEquals("", EdsTableUtil.getTable(0).getTable_Name());
		assertEquals(91002, EdsTableUtil.getTableid("EFTG"));
		assertEquals(91002, EdsTableUtil.getTableid("EFTG", "eftsys"));
		// The id is found only when the table is registered under the given source; otherwise the
		// result is 0.
		assertEquals(0, EdsTableUtil.getTableid("EFTG", "other"));
		// Mode 1 lists registered tables of the source and mode 2 unregistered ones: T_EDS_DBFIELD
		// shows only in mode 2, and filtered on EFTG mode 1 gives [EFTG] while mode 2 gives
		// nothing. An unknown source gives an empty list.
		assertEquals("[EFTF, EFTG]", EdsTableUtil.getTablesName("eftsys", "PUBLIC").toString());
		assertEquals("[EFTF, EFTG]", sorted(EdsTableUtil.getTablesName("eftsys", 1, "PUBLIC")));
		assertTrue(EdsTableUtil.getTablesName("eftsys", 2, "PUBLIC").contains("T_EDS_DBFIELD"));
		assertEquals("[]", EdsTableUtil.getTablesName("nosuchds", 2, "PUBLIC").toString());
		assertEquals("[EFTG]", EdsTableUtil.getTablesName("eftsys", 1, "PUBLIC", "EFTG").toString());
		assertEquals("[]", EdsTableUtil.getTablesName("eftsys", 2, "PUBLIC", "EFTG").toString());
		// The lowercase fragment "t_eds_dbt" still matches T_EDS_DBTABLE, and T_EDS_DBFIELD does
		// not match it.
		assertEquals("[T_EDS_DBTABLE]", EdsTableUtil.queryUnregisteTablesNames("eftsys", "PUBLIC", "t_eds_dbt").toString());

		// Each getPKValue call draws the next value for field 91021 (EFTG.GID): 1, then 2, and
		// T_Seq keeps the last value under the id "EFTG.GID".
		SerialGenerator sg = new SerialGenerator();
		assertArrayEquals(new String[] { "1" }, sg.getPKValue(91002, 91021, null));
		assertArrayEquals(new String[] { "2" }, sg.getPKValue(91002, 91021, null));
		assertEquals("2", sql("select Seq_LastSeq from T_Seq where Seq_ID='EFTG.GID'"));

		CommonMethod cm = new CommonMethod();
		// The H2-backed source has no known type, so the answer is "UNKNOWN".
		assertEquals("UNKNOWN", cm.getDataTypeByDB("eftsys"));
		assertEquals("int double varchar date", cm.getFieldType(1, "eftsys") + " " + cm.getFieldType(2, "eftsys") + " "
				+ cm.getFieldType(3, "eftsys") + " " + cm.getFieldType(4, "eftsys"));
		// Type names differ by database kind, as the two kinds named in the calls show.
		assertEquals("number varchar2 date", cm.getInt("oracle") + " " + cm.getString("oracle") + " " + cm.getDate("oracle"));
		assertEquals("int varchar datetime", cm.getInt("mysql") + " " + cm.getString("mysql") + " " + cm.getDate("mysql"));
		DBAccess dba = new DBAccess();
		try {
			assertEquals("EFTF", cm.getTableName(91001, dba));
			assertEquals("eftsys", cm.getDSName(91001, dba));
			assertEquals(Arrays.<Object>asList(91011, 91012, 91013), cm.getFieldId(91001, dba));
			// The metadata for EFTF has three columns; for a missing table the result is null, and
			// the unchanged session count on ownbiz shows the failed lookup leaves no connection
			// open.
			assertEquals(3, cm.getCreateTableField("eftsys", "EFTF", dba).getColumnCount());
			try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:ownbiz", "sa", "")) {
				String sessions = "select count(*) from information_schema.sessions";
				ResultSet rs = c.createStatement().executeQuery(sessions);
				rs.next();
				int before = rs.getInt(1);
				assertEquals(null, cm.getCreateTableField("ownbiz", "EFTNONE", dba));
				rs = c.createStatement().executeQuery(sessions);
				rs.next();
				assertEquals(before, rs.getInt(1));
			}
			// getArrayList collects the first column of every row of the result set, here the EFTG
			// field names in Field_ID order.
			ResultSet rs = dba.executeQuery("select Field_Name from T_EDS_DBField where Table_ID=91002 order by Field_ID");
			assertEquals(Arrays.<Object>asList("GID", "FID", "NOTE"), cm.getArrayList(rs, dba));
		} finally {
			dba.close();
		}
	}

	/**
	 * Builds one type-1 input column bound to a field; validator "" means no validation
	 * expression.
	 */
	private static String input(String title, int order, int fieldId, String validator) {
		return "{title:'" + title + "',order:" + order + ",type:1,format:'',fieldId:" + fieldId + ",fieldType:1,validator:'" + validator + "'}";
	}

	private static String names(List<DBTable> tables) {
		List<String> n = new ArrayList<String>();
		for (DBTable t : tables) {
			n.add(t.getTable_Name());
		}
		return sorted(n);
	}

	/**
	 * Takes a raw List so it can sort both table names and the plain strings returned by
	 * getTablesName.
	 */
	private static String sorted(List n) {
		List<String> s = new ArrayList<String>(n);
		java.util.Collections.sort(s);
		return s.toString();
	}

	private static String rows(String query) throws Exception {
		DBAccess dba = new DBAccess();
		try {
			ResultSet rs = dba.executeQuery(query);
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
			}
			return sb.toString();
		} finally {
			dba.close();
		}
	}

	/** Lets this thread look up the app's JNDI system database, as a request thread does. */
	private static void inApp() {
		Thread.currentThread().setContextClassLoader(TestApp.appLoader());
	}
}
