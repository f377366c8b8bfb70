/*
 * Tests AliasManagerServlet, which stores display names ("aliases") per alias set for data
 * sources, schemas, tables, table fields, data sets and data set fields, and lists them. The
 * "lang" parameter names the alias set, and ZH is used as the set already present. setUp registers
 * the in-memory H2 data source alsa1 with tables T1 and T2, and tearDown removes the data set and
 * table records the tests leave under it. The last test adds, renames and deletes alias sets and
 * moves the system default held in t_var as defAlias. Requests go through alias, which
 * Base64-encodes every parameter value but the action.
 */
package com.ixrotor.ngr.servlet;

import static com.ixrotor.testing.TestApp.b64;
import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.testing.TestApp;

public class AliasManagerServletTest {

	private static final String ZH = "简体中文";

	@BeforeClass
	public static void setUp() throws Exception {
		TestApp.start();
		// Creates data source alsa1, backed by the H2 memory database of the same name, with
		// tables T1 and T2 in schema PUBLIC.
		TestApp.addDataSource("alsa1", "create table T1(ID int, NAME varchar(20))", "create table T2(X int)");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		sql("delete from t_dataset where datasource_name='alsa1'");
		// Field rows are deleted before table rows because their subquery finds the table ids
		// through the T_EDS_DBTable rows.
		sql("delete from T_EDS_DBField where Table_ID in (select Table_ID from T_EDS_DBTable where Table_DataSource='alsa1')");
		sql("delete from T_EDS_DBTable where Table_DataSource='alsa1'");
	}

	@Test
	public void savesAndReadsTheAliasOfEachObject() throws Exception {
		String xml = "<dataset type=\"complex_sql\" name=\"aset\" datasource=\"alsa1\"><sql>select ID,NAME from T1</sql></dataset>";
		// The data set aset is saved first so that the data set and data set field aliases refer
		// to an existing set.
		assertEquals("0", TestApp.get("DataSetManagerServlet", "type", "saveDataSet", "dataSetName", b64("aset"),
				"dataSourceName", b64("alsa1"), "dataSetType", b64("complex_sql"), "content", b64(xml),
				"macroInfo", "", "commonQueryInfo", "", "fileContent", "", "saveConfig", "true"));
		String[] t1 = { "tableName", "T1", "modelName", "PUBLIC", "dataSourceName", "alsa1" };
		String[] set = { "dataSetName", "aset", "dataSourceName", "alsa1" };
		assertEquals("{}", alias("saveDataSourceAlias", "lang", ZH, "alias", "业务库", "dataSourceName", "alsa1").toString());
		alias("saveSchemaAlias", "lang", ZH, "alias", "公共", "modelName", "PUBLIC", "dataSourceName", "alsa1");
		alias("saveTableAlias", join(t1, "lang", ZH, "alias", "旧名"));
		// A second save for the same table replaces the first alias: one row remains, and the get
		// below answers 表一.
		alias("saveTableAlias", join(t1, "lang", ZH, "alias", "表一"));
		alias("saveTableFieldAlias", join(t1, "lang", ZH, "alias", "名称", "tableFieldName", "NAME"));
		alias("saveDataSetAlias", join(set, "lang", ZH, "alias", "集一"));
		alias("saveDataSetFieldAlias", join(set, "lang", ZH, "alias", "编号", "dataSetFieldName", "ID"));
		assertEquals("1", sql("select count(*) from t_alias_table where datasource_name='alsa1' and table_name='T1'"));

		assertEquals("业务库", alias("getDataSourceAlias", "lang", ZH, "dataSourceName", "alsa1").getString("aliasName"));
		assertEquals("公共", alias("getSchemaAlias", "lang", ZH, "modelName", "PUBLIC", "dataSourceName", "alsa1").getString("aliasName"));
		assertEquals("表一", alias("getTableAlias", join(t1, "lang", ZH)).getString("aliasName"));
		assertEquals("名称", alias("getTableFieldAlias", join(t1, "lang", ZH, "fieldName", "NAME")).getString("aliasName"));
		assertEquals("集一", alias("getDatasetAlias", join(set, "lang", ZH)).getString("aliasName"));
		assertEquals("编号", alias("getDatasetFieldAlias", join(set, "lang", ZH, "fieldName", "ID")).getString("aliasName"));
		// A table without an alias answers its own name as aliasName.
		assertEquals("T2", alias("getTableAlias", "lang", ZH, "tableName", "T2", "modelName", "PUBLIC", "dataSourceName", "alsa1").getString("aliasName"));

		assertTrue(pairs(alias("getAllDataSourceAlias", "lang", ZH).getJSONArray("rows"), "aliasName").contains("alsa1=业务库"));
		// The schema list begins with a 全部 entry, and schemas without an alias, such as
		// INFORMATION_SCHEMA, carry their own name.
		assertEquals("全部=全部,INFORMATION_SCHEMA=INFORMATION_SCHEMA,PUBLIC=公共",
				pairs(alias("getAllSchemaAlias", "lang", ZH, "dataSourceName", "alsa1").getJSONArray("rows"), "aliasName"));
		assertEquals("ID=ID,NAME=名称", pairs(alias("getAllTableFieldAlias", join(t1, "lang", ZH)).getJSONArray("rows"), "aliasName"));
		assertEquals("aset=集一", pairs(alias("getAllDataSetAlias", join(set, "lang", ZH)).getJSONArray("rows"), "aliasName"));
		// Data set fields without an alias show their own name, so NAME maps to NAME.
		assertEquals("ID=编号,NAME=NAME", pairs(alias("getAllDatasetFieldAlias", join(set, "lang", ZH)).getJSONArray("rows"), "aliasName"));
		assertTrue(pairs(alias("getAllDataSourceSchemaAlias", "lang", ZH).getJSONArray("rows"), "alias").contains("alsa1=业务库,INFORMATION_SCHEMA=INFORMATION_SCHEMA,PUBLIC=公共"));
		// Registers T1 and T2 as tables of alsa1 so that getAllTableAlias can list them; each list
		// value starts with a comma.
		assertTrue(TestApp.get("DBManageServlet", "action", "register", "tableName", b64(",T1,T2"), "tableSchema", b64("PUBLIC"),
				"dataSource", b64("alsa1"), "hasForce", ",false,false").startsWith("{\"ErrorCode\":0"));
		// An empty tableName lists every registered table of the schema; naming T1 lists only T1.
		assertEquals("T1=表一,T2=T2", pairs(alias("getAllTableAlias", "lang", "", "modelName", "PUBLIC", "dataSourceName", "alsa1", "tableName", "").getJSONArray("rows"), "aliasName"));
		assertEquals("T1=表一", pairs(alias("getAllTableAlias", join(t1, "lang", "")).getJSONArray("rows"), "aliasName"));
		// The field tree answers each named table with its alias and with its fields and their
		// aliases.
		JSONArray tables = alias("getTablesFieldTree", "dataSourceName", "alsa1", "tableName", "T1,T2", "schemaName", "PUBLIC").getJSONArray("tables");
		assertEquals("T1=表一,T2=T2", pairs(tables, "alias"));
		assertEquals("ID=ID,NAME=名称", pairs(tables.getJSONObject(0).getJSONArray("fields"), "alias"));
	}

	@Test
	public void schemaAliasesCloseTheirConnections() throws Exception {
		// A second connection to the same H2 memory database counts its sessions. An equal count
		// after the request shows that the servlet's connections for the schema list have been
		// closed.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:alsa1;DB_CLOSE_DELAY=-1", "sa", "")) {
			String sessions = "select count(*) from information_schema.sessions";
			ResultSet rs = con.createStatement().executeQuery(sessions);
			rs.next();
			int before = rs.getInt(1);
			assertTrue(pairs(alias("getAllSchemaAlias", "lang", ZH, "dataSourceName", "alsa1").getJSONArray("rows"), "name").contains("PUBLIC=PUBLIC"));
			rs = con.createStatement().executeQuery(sessions);
			rs.next();
			assertEquals(before, rs.getInt(1));
		}
	}

	@Test
	public void aFailedSaveOrGetAnswersItsError() throws Exception {
		// The %600s format pads "x" with spaces to 600 characters so that the stored alias value
		// is too long.
		String tooLong = String.format("%600s", "x");
		JSONObject rlt = alias("saveDataSourceAlias", "lang", "alserr", "alias", tooLong, "dataSourceName", "alsa1");
		assertTrue(rlt.toString(), rlt.has("errormessage"));
		// The failed save leaves no row for the set alserr.
		assertEquals("", sql("select alias from t_alias_datasource where a_name='alserr'"));
		// An unknown data source makes the field tree fail with an errormessage.
		rlt = alias("getTablesFieldTree", "dataSourceName", "alsnods", "tableName", "T1", "schemaName", "PUBLIC");
		assertTrue(rlt.toString(), rlt.has("errormessage"));
		// An unknown action answers the errormessage NoSuchAction.
		assertEquals("NoSuchAction", alias("alsnothing").getString("errormessage"));
	}

	@Test
	public void managesAliasSetsAndTheSystemAlias() throws Exception {
		// Two alias sets are created. The data source alias saved under alsset1 must follow it
		// through the rename below.
		alias("addAlias", "a_name", "alsset1", "language", "als_A");
		alias("addAlias", "a_name", "alsset2", "language", "als_B");
		alias("saveDataSourceAlias", "lang", "alsset1", "alias", "一号", "dataSourceName", "alsa1");
		assertEquals("als_A", alias("getAlias", "a_name", "alsset1").getString("language"));
		// Renaming alsset1 to alsset3 leaves no set named alsset1, changes its language and keeps
		// its data source aliases.
		assertEquals("{}", alias("updateAlias", "a_name", "alsset3", "language", "als_C", "old_a_name", "alsset1").toString());
		assertEquals("", alias("getAlias", "a_name", "alsset1").getString("a_name"));
		assertEquals("als_C", alias("getAlias", "a_name", "alsset3").getString("language"));
		assertEquals("一号", alias("getDataSourceAlias", "lang", "alsset3", "dataSourceName", "alsa1").getString("aliasName"));
		try {
			// Marks alsset3 as the system alias; getAllAlias then flags it true and every other
			// set false.
			assertEquals("{}", alias("setSystemAlias", "alias", "alsset3").toString());
			String all = pairs(alias("getAllAlias").getJSONArray("rows"), "systemAlias");
			assertTrue(all, all.contains("alsset3=true") && all.contains("alsset2=false") && all.contains(ZH + "=false"));
			// Renaming the system set carries the defAlias value in t_var along to the new name
			// alsset4.
			alias("updateAlias", "a_name", "alsset4", "language", "als_C", "old_a_name", "alsset3");
			alias("deleteAlias", "a_name", "alsset2");
			assertEquals("alsset4", sql("select var_value from t_var where var_name='defAlias'"));
		} finally {
			// The finally block deletes the system set even when an assertion fails, so defAlias
			// does not point to a set left behind for other tests.
			alias("deleteAlias", "a_name", "alsset4");
		}
		// Deleting the system set puts defAlias back to ZH, and its sets and data source aliases
		// are deleted with it.
		assertEquals(ZH, sql("select var_value from t_var where var_name='defAlias'"));
		assertEquals("0", sql("select count(*) from t_alias where a_name like 'alsset%'"));
		assertEquals("0", sql("select count(*) from t_alias_datasource where a_name='alsset4'"));
	}

	/** AliasManagerServlet with the given action and the other parameters Base64-encoded. */
	private static JSONObject alias(String action, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "action";
		all[1] = action;
		for (int i = 0; i < params.length; i++) {
			// Names sit at even indexes and values at odd ones, so ("lang", ZH) is sent as lang
			// and b64(ZH). The params must therefore come in name/value pairs.
			all[i + 2] = i % 2 == 0 ? params[i] : b64(params[i]);
		}
		return new JSONObject(TestApp.get("AliasManagerServlet", all));
	}

	/**
	 * Appends more parameters to a fixed name/value array, for example the T1 identity followed by
	 * lang and alias.
	 */
	private static String[] join(String[] first, String... more) {
		String[] all = new String[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	/** "name=value,..." of the rows, value taken from the given key. */
	private static String pairs(JSONArray rows, String key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// Rows that have a_name are keyed by it and the others by name, so one helper serves
			// the alias sets and the object lists.
			sb.append(i == 0 ? "" : ",").append(row.has("a_name") ? row.get("a_name") : row.get("name")).append('=').append(row.get(key));
		}
		return sb.toString();
	}
}
