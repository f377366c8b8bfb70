/*
 * Exercises DataServlet actions, chosen by the numeric action parameter, against two added data
 * sources, registered tables, aliases in the default language and data set XML files written to
 * the designer's folder. User datau1 gets grants directly, through organisation 808802 under
 * 808801, and through role 808801; datau2 has only a direct source grant. A user set with
 * sys_userId stays in effect for later calls without it, so every test that sets one ends with
 * action 22 as root in a finally block. tearDown removes the data set and table rows this class
 * added.
 */
package com.ixrotor.ngr.data;

import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.testing.TestApp;

/** DataServlet: the designer's metadata, data set trees, data set definitions and lookups. */
public class DataServletTest {

	/**
	 * Definition files are named source.dataset.xml, with a subject_ prefix for subject data sets
	 * and a .json file beside one for its common-query macros.
	 */
	private static final String XML = "/mis2/dataManager/xml/";
	private static String lang;

	@BeforeClass
	public static void setUp() throws Exception {
		TestApp.start();
		TestApp.addDataSource("datads1", "create table customer(id int primary key, cname varchar(50), city varchar(20))",
				"insert into customer values(1,'Alice','Paris'),(2,'Bob','Rome'),(12,'Carol','Oslo')",
				"create table orders(oid int, cust_id int, amount decimal(10,2))", "create schema sales",
				"create table sales.region(rid int)");
		TestApp.addDataSource("datads2", "create table product(pid int)");
		// Aliases are stored under the language named by defAlias, or 简体中文 when that is empty, so
		// they match what the servlet looks up.
		lang = sql("select var_value from t_var where var_name='defAlias'");
		lang = "".equals(lang) ? "简体中文" : lang;
		// 808802 is a child of 808801, so datau1 reaches the grants of 808801 both as a member of
		// its sub-organisation and through its role.
		sql("insert into t_org values(808801,-1,'datatop'),(808802,808801,'datasub')");
		sql("insert into rt_orguser values('datau1',808802)");
		sql("insert into rt_roleuser values('datau1',808801)");
		// datau1 is granted datads1 directly and reaches datads2 only through the grant to
		// organisation 808801.
		sql("insert into t_user_datasource_privilege values('datau1','datads1',1),('datau2','datads2',1)");
		sql("insert into t_org_datasource_privilege values(808801,'datads2',1)");
		// REGION lives in schema SALES, so it appears only when the schema is left empty.
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_DataSource,Table_Schema) values"
				+ "(808801,'CUSTOMER','datads1','PUBLIC'),(808802,'ORDERS','datads1','PUBLIC'),(808803,'REGION','datads1','SALES')");
		sql("insert into t_user_table_privilege values('datau1','datads1','PUBLIC','CUSTOMER',1)");
		sql("insert into t_org_table_privilege values(808801,'datads1','PUBLIC','ORDERS',1)");
		sql("insert into t_role_table_privilege values(808801,'datads1','SALES','REGION',1)");
		// datau1 may see ID and CNAME of CUSTOMER; CITY comes through the organisation grant.
		sql("insert into t_user_table_field_privilege values('datau1','datads1','PUBLIC','CUSTOMER','ID',1),"
				+ "('datau1','datads1','PUBLIC','CUSTOMER','CNAME',1)");
		sql("insert into t_org_table_field_privilege values(808801,'datads1','PUBLIC','CUSTOMER','CITY',1)");
		sql("insert into t_alias_datasource values('datads1','" + lang + "','业务一')");
		sql("insert into t_alias_table values('datads1','PUBLIC','CUSTOMER','" + lang + "','客户')");
		sql("insert into t_alias_table_field values('datads1','PUBLIC','CUSTOMER','CNAME','" + lang + "','客户名')");

		// The condition ID >= ? with minid defaulting to 2 is why the row lookup returns Bob (2)
		// and Carol (12) but not Alice (1). DBL and NXT are compute columns.
		write(XML + "datads1.cust.xml", "<dataset type=\"sql\" name=\"cust\" datasource=\"datads1\" useSchema=\"false\">"
				+ "<table name=\"CUSTOMER\" macro=\"\"><select field=\"CUSTOMER.ID\" alias=\"ID\"/>"
				+ "<select field=\"CUSTOMER.CNAME\" alias=\"CNAME\"/><compute exp=\"ID*2\" alias=\"DBL\" width=\"70\"/>"
				+ "<compute exp=\"ID+1\" alias=\"NXT\" width=\"70\"/><order field=\"CUSTOMER.ID\" mode=\"asc\"/></table>"
				+ "<condition><and type=\"simple\" exp=\"CUSTOMER.ID &gt;= ?\"/></condition><parameters>"
				+ "<parameter type=\"1\" defaultValue=\"2\" desc=\"min\" paramType=\"0\" paramMode=\"in\">@minid</parameter>"
				+ "</parameters>" + structures("ID:1", "CNAME:11", "DBL:1", "NXT:1") + "</dataset>");
		// Two tables with macros m1 and m2; the relation between them comes from tableRelations.
		write(XML + "datads1.two.xml", "<dataset type=\"sql\" name=\"two\" datasource=\"datads1\">"
				+ "<table name=\"CUSTOMER\" macro=\"m1\"><select field=\"CUSTOMER.CNAME\" alias=\"CNAME\"/></table>"
				+ "<table name=\"ORDERS\" macro=\"m2\"><select field=\"ORDERS.AMOUNT\" alias=\"AMOUNT\"/>"
				+ "<compute exp=\"AMOUNT*2\" alias=\"AMT2\" width=\"70\"/></table>"
				+ structures("CNAME:11", "AMOUNT:7", "AMT2:7") + "</dataset>");
		// The first employees block gives column names and types, the second the rows of values.
		write(XML + "datads1.bi.xml", "<dataset type=\"builtIn\" name=\"bi\" datasource=\"datads1\"><employees>"
				+ "<employee><column>K</column><type>整数</type></employee><employee><column>V</column><type>字符串</type>"
				+ "</employee></employees><employees><employee><value0>1</value0><value1>a</value1></employee>"
				+ "<employee><value0>2</value0><value1>b</value1></employee></employees>" + structures("K:1", "V:11")
				+ "</dataset>");
		// Macro w defaults to 1=1; the .json file beside it adds macro cq1.
		write(XML + "datads1.csql.xml", "<dataset type=\"complex_sql\" name=\"csql\" datasource=\"datads1\">"
				+ "<sql>select ID from CUSTOMER where ${w}</sql><macros><macro defaultValue=\"1=1\" desc=\"d\" macroType=\"0\""
				+ " showInCommonQuery=\"true\" editStyle=\"\">w</macro></macros>" + structures("ID:1") + "</dataset>");
		write(XML + "datads1.csql.json", "{\"macros\":[{\"macro\":\"cq1\"}]}");
		// The file under datads10 checks that subject lookups do not take datads1 as a prefix of
		// another source name.
		write(XML + "subject_datads1.s1.xml", "<dataset type=\"sql\" name=\"s1\"/>");
		write(XML + "subject_datads10.s9.xml", "<dataset type=\"sql\" name=\"s9\"/>");
		// datas1 and datas2 belong to source srbbfx and are what action 17 lists.
		sql("insert into t_dataset(dataset_name,datasource_name,type) values('cust','datads1','sql'),('two','datads1','sql'),"
				+ "('bi','datads1','builtIn'),('csql','datads1','complex_sql'),('datas1','srbbfx','sql'),('datas2','srbbfx','sql')");
		sql("insert into tableRelations(rid,dataSourceName,modelName,tableName,exp,refType,relatedTable) values"
				+ "(808801,'datads1','PUBLIC','CUSTOMER','CUSTOMER.ID=ORDERS.CUST_ID','1','ORDERS'),"
				+ "(808802,'datads1','PUBLIC','CUSTOMER','CUSTOMER.ID=REGION.RID','1','REGION')");
		// ID of cust gets display type 2 referring to data set two with define "ID,CNAME"; CNAME
		// gets display type 1.
		sql("insert into rt_ngr_dsfielddisplay(DataSource_Name,DataSet_Name,Display_Type,Display_Define,"
				+ "Display_ReferDataSet,Column_Name,editor,editorArg,editorConfig,editorConfigArg) values"
				+ "('datads1','cust','2','ID,CNAME','two','ID','sel','a1','cfg',''),('datads1','cust','1','','','CNAME','','','','')");
		sql("insert into t_alias_dataset_field values('datads1','cust','CNAME','" + lang + "','名称')");
		sql("insert into t_user_dataset_privilege values('datau1','datads1','cust',1)");
		sql("insert into t_org_dataset_privilege values(808801,'datads1','two',1)");
		sql("insert into t_user_dataset_field_privilege values('datau1','datads1','two','CNAME',1)");
		sql("insert into t_org_dataset_field_privilege values(808801,'datads1','two','AMOUNT',1)");
		sql("insert into t_report values('datar1','报表一'),('datar2','报表二')");
	}

	/** Data sets and registered tables would become resources if another test restarts the app. */
	@AfterClass
	public static void tearDown() throws Exception {
		sql("delete from t_dataset where datasource_name='datads1' or dataset_name in ('datas1','datas2')");
		sql("delete from T_EDS_DBTable where Table_ID in (808801,808802,808803)");
	}

	@Test
	public void browsesDatabaseMetadataAsRootAndAsAPrivilegedUser() throws Exception {
		// Actions 1 and 7 list sources under their alias 业务一; action 8 lists schemas starting with
		// an empty entry.
		assertTrue(data("1").contains("<datasource name=\"业务一\" value=\"datads1\" selected=\"false\" dbType=\"0\" />"));
		assertTrue(data("7").contains("<dataSource label=\"业务一\" data=\"datads1\"/>"));
		String schemas = data("8", "dataSource", "datads1");
		assertTrue(schemas.startsWith("<root><model label=\"\" data=\"\"/>") && schemas.contains("data=\"SALES\""));
		assertTrue(data("20", "dataSource", "datads1").contains("[\"PUBLIC\",\"PUBLIC\"]"));
		// Only PUBLIC tables are listed; CUSTOMER shows its alias 客户 and ORDERS, with none, its
		// own name.
		assertEquals("<root><node name=\"CUSTOMER\" label=\"客户\"/><node name=\"ORDERS\" label=\"ORDERS\"/></root>",
				data("3", "dataSource", "datads1", "schema", "PUBLIC"));
		assertEquals("[[\"CUSTOMER\",\"CUSTOMER\"],[\"ORDERS\",\"ORDERS\"]]",
				data("19", "dataSource", "datads1", "schema", "PUBLIC"));
		assertEquals("<root><table label=\"\" data=\"\"/><table label=\"客户\" data=\"CUSTOMER\"/>"
				+ "<table label=\"ORDERS\" data=\"ORDERS\"/></root>", data("9", "dataSource", "datads1", "schema", "PUBLIC"));
		String fields = data("11", "dataSource", "datads1", "schema", "PUBLIC", "dbTable", "CUSTOMER");
		assertTrue(fields.contains("<tableField name=\"客户名\" value=\"CNAME\"/>") && fields.contains("value=\"CITY\""));
		// Action 10 appends "__|__", the schema, "_|_" and the table after the field XML.
		assertTrue(data("10", "dataSource", "datads1", "schema", "PUBLIC", "dbTable", "CUSTOMER")
				.endsWith("</root>__|__PUBLIC_|_CUSTOMER"));
		// Node ids join source, schema and table with underscores; ORDERS has one child per
		// column, three.
		JSONArray tree = new JSONArray(data("21", "tables", "CUSTOMER,ORDERS", "dsName", "datads1", "schema", "PUBLIC"));
		assertEquals("datads1_PUBLIC_ORDERS", tree.getJSONObject(1).getString("id"));
		assertEquals(3, tree.getJSONObject(1).getJSONArray("children").length());
		// Actions 2 and 4 both answer with an empty body.
		assertEquals("", data("2") + data("4"));
		try {
			// Sets datau1 as the user for this and the following calls.
			String sources = data("7", "sys_userId", "datau1");
			assertTrue(sources.contains("<dataSource label=\"业务一\" data=\"datads1\"/>") && sources.contains("data=\"datads2\""));
			// With an empty schema, tables of every schema granted to the user are listed, REGION
			// through the role grant.
			String tables = data("9", "dataSource", "datads1", "schema", "");
			assertTrue(tables.contains("<table label=\"CUSTOMER\" data=\"CUSTOMER\"/>") && tables.contains("data=\"REGION\""));
			// datau1 has no field grants on ORDERS, so only the empty placeholder entry is left.
			assertEquals("<root><tableField name=\"\" value=\"\"/></root>",
					data("11", "dataSource", "datads1", "schema", "PUBLIC", "dbTable", "ORDERS"));
		} finally {
			data("22", "sys_userId", "root");
		}
	}

	@Test
	public void rootTableListsCloseTheirConnections() throws Exception {
		// Opens its own session on datads1 to count sessions before and after; an equal count
		// shows actions 3 and 19 closed the connections they opened.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:datads1;DB_CLOSE_DELAY=-1", "sa", "")) {
			String sessions = "select count(*) from information_schema.sessions";
			ResultSet rs = con.createStatement().executeQuery(sessions);
			rs.next();
			int before = rs.getInt(1);
			assertTrue(data("3", "dataSource", "datads1", "schema", "PUBLIC").contains("<node name=\"ORDERS\""));
			assertTrue(data("19", "dataSource", "datads1", "schema", "PUBLIC").contains("[\"ORDERS\",\"ORDERS\"]"));
			rs = con.createStatement().executeQuery(sessions);
			rs.next();
			assertEquals(before, rs.getInt(1));
		}
	}

	@Test
	public void listsDataSetsToPickFrom() throws Exception {
		// A source with no data sets gets one placeholder node, as datads2 shows.
		String tree = data("5");
		assertTrue(tree.contains("<nodes label=\"业务一\" value=\"datads1\"><node label=\"cust\" value=\"cust\"/>"
				+ "<node label=\"two\" value=\"two\"/><node label=\"bi\" value=\"bi\"/><node label=\"csql\" value=\"csql\"/></nodes>"));
		assertTrue(tree.contains("<nodes label=\"datads2\" value=\"datads2\"><node label=\"无可用数据集\" value=\"无可用数据集\"/>"));
		// raqDataSets replaces the tree with the given sources, data sets and aliases; the next
		// call shows those aliases are XML-escaped.
		assertEquals("<root><nodes label=\"D\" value=\"datads1\"><node label=\"C\" value=\"cust\"/></nodes></root>",
				data("5", "raqDataSets", "[{\"name\":\"datads1\",\"alias\":\"D\",\"dataSets\":[{\"name\":\"cust\",\"alias\":\"C\"}]}]"));
		assertEquals("<root><nodes label=\"R&amp;D\" value=\"datads1\"><node label=\"&quot;C&quot;\" value=\"cust\"/></nodes></root>",
				data("5", "raqDataSets", "[{\"name\":\"datads1\",\"alias\":\"R&D\",\"dataSets\":[{\"name\":\"cust\",\"alias\":\"\\\"C\\\"\"}]}]"));
		// Action 12 lists each data set unchecked and not as a branch, and raqDataSets limits it
		// to the named ones.
		assertTrue(data("12").contains("<dataset name=\"bi\" value=\"bi\" type=\"builtIn\" state=\"unchecked\" isBranch=\"false\"/>"));
		assertTrue(data("12", "raqDataSets", "[{\"dataSourceName\":\"datads1\",\"dataSets\":[{\"dataSetName\":\"csql\"}]}]")
				.contains("<dataset name=\"csql\" value=\"csql\" type=\"complex_sql\" state=\"unchecked\" isBranch=\"false\"/></datasource></root>"));
		String complex = data("13");
		// Data sets appear in the order of their t_dataset rows, so bi precedes csql.
		assertTrue(complex.indexOf("<dataSet name=\"bi\"") < complex.indexOf("<dataSet name=\"csql\""));
		assertTrue(complex.contains("<dataSet name=\"two\" alias=\"two\" selected=\"false\" dataSourceName=\"datads1\" />"));
		// isSubject reads the subject_ files instead of the plain definitions.
		assertTrue(data("5", "isSubject", "yes").contains("<nodes label=\"业务一\" value=\"datads1\"><node label=\"s1\" value=\"s1\"/></nodes>"));
		try {
			String mine = data("12", "sys_userId", "datau1");
			// cust comes from the user grant and two from the organisation grant; bi has no grant.
			assertTrue(mine.contains("value=\"cust\"") && mine.contains("value=\"two\"") && !mine.contains("value=\"bi\""));
			// a user whose organisation cannot be read keeps the sources and data sets granted to the user
			sql("alter table rt_orguser rename to rt_orguser_off");
			try {
				assertTrue(data("7").contains("data=\"datads1\""));
				assertTrue(data("12").contains("value=\"cust\""));
			} finally {
				sql("alter table rt_orguser_off rename to rt_orguser");
			}
		} finally {
			data("22", "sys_userId", "root");
		}
	}

	@Test
	public void loadsDataSetDefinitionsAndColumns() throws Exception {
		// Several definitions are asked for at once as comma-separated source.dataset names.
		String both = data("6", "str", "datads1.cust,datads1.bi");
		assertTrue(both.contains("paramName=\"minid\" dataType=\"1\" paramValue=\"2\" paramDesc=\"min\" paramType=\"0\""));
		// The ID column carries its display settings from rt_ngr_dsfielddisplay, and CNAME takes
		// its data set field alias 名称 as its name.
		assertTrue(both.contains("<column value=\"ID\" type=\"1\" name=\"ID\" disType=\"2\" disReferDataSet=\"two\""
				+ " disDefine=\"ID,CNAME\" editor=\"sel\" editorArg=\"a1\" editorConfig=\"cfg\" editorConfigArg=\"\"/>"));
		assertTrue(both.contains("<column value=\"CNAME\" type=\"11\" name=\"名称\" disType=\"1\" disReferDataSet=\"\" disDefine=\"\""));
		// Built-in values are joined by commas within a row and by -_- between rows.
		assertTrue(both.contains("type=\"builtIn\"") && both.contains("colNames=\"K,V\" colTypes=\"1,11\" values=\"1,a-_-2,b\""));
		// The relation comes from tableRelations, and the table macros are joined by semicolons.
		assertTrue(data("6", "str", "datads1.two").contains("tableRelation=\"CUSTOMER.ID=ORDERS.CUST_ID\" macros=\"m1;m2\""));
		// Action 18 takes source:dataset; the file macro w and the json macro cq1 are joined by
		// _|_, and the json text itself comes back escaped as complexSQL.
		String complex = data("18", "dataSetNames", "datads1:csql");
		assertTrue(complex.contains("macroName=\"w_|_cq1\" macroValue=\"1=1_|_1=1\""));
		assertTrue(complex.contains("complexSQL=\"{&quot;macros&quot;:[{&quot;macro&quot;:&quot;cq1&quot;}]}\""));
		// The fields list in raqDataSets keeps only the named columns.
		String picked = data("18", "dataSetNames", "datads1:cust", "raqDataSets",
				"[{\"dataSourceName\":\"datads1\",\"dataSets\":[{\"dataSetName\":\"cust\",\"fields\":[\"CNAME\"]}]}]");
		assertTrue(picked.contains("<column value=\"CNAME\"") && !picked.contains("<column value=\"ID\""));
		// The reply joins display type, referred data set and display define of the ID column with
		// @.
		assertEquals("2@two@ID,CNAME", data("23", "dataSourceName", "datads1", "dataSetName", "cust", "fieldName", "ID"));
		try {
			// datau1 has no field grant on cust, so the reply is the no-field-privilege message;
			// on two, CNAME comes from the user grant and AMOUNT from the organisation.
			assertEquals("数据集【cust】无字段权限!", data("18", "dataSetNames", "datads1:cust", "sys_userId", "datau1"));
			String two = data("6", "str", "datads1.two");
			assertTrue(two.contains("<column value=\"CNAME\"") && two.contains("<column value=\"AMOUNT\""));
		} finally {
			data("22", "sys_userId", "root");
		}
	}

	@Test
	public void looksUpRowsReportsAndDataSets() throws Exception {
		// With both query values empty, all rows passing the data set's own condition are listed.
		assertEquals("<table><num>2</num><name>Bob</name></table><table><num>12</num><name>Carol</name></table>",
				data("14", "dataSourceName", "datads1", "tName", "cust", "qNum", "", "qName", ""));
		// Action 16 lists t_report rows as name and code; action 17 lists data sets of srbbfx.
		String reports = data("16");
		assertTrue(reports.contains("<table name=\"报表一\" code=\"datar1\"></table><table name=\"报表二\" code=\"datar2\"></table>"));
		assertTrue(data("17").contains("<table name=\"datas1\"></table><table name=\"datas2\"></table>"));
	}

	@Test
	public void answersTheAutoSaveDelay() throws Exception {
		// Without a user parameter, action 22 answers the auto-save delay.
		assertEquals("300", data("22"));
	}

	@Test
	public void grantsOfParentOrgsCountAndUsersWithoutOrgSeeTheirSources() throws Exception {
		try {
			// datau1 sees ORDERS through the grant to 808801, the parent of its organisation
			// 808802.
			assertTrue(data("9", "dataSource", "datads1", "schema", "PUBLIC", "sys_userId", "datau1")
					.contains("<table label=\"ORDERS\" data=\"ORDERS\"/>"));
			// Still as datau1; CITY comes from the organisation field grant and, with no alias,
			// shows its own name.
			assertTrue(data("11", "dataSource", "datads1", "schema", "PUBLIC", "dbTable", "CUSTOMER")
					.contains("<tableField name=\"CITY\" value=\"CITY\"/>"));
			// datau2 belongs to no organisation yet still sees datads2 from its own grant, after
			// the empty first entry.
			assertEquals("<root><dataSource label=\"\" data=\"\"/><dataSource label=\"datads2\" data=\"datads2\"/></root>",
					data("7", "sys_userId", "datau2"));
		} finally {
			data("22", "sys_userId", "root");
		}
	}

	@Test
	public void dataSetListsKeepToTheirDataSource() throws Exception {
		assertFalse(data("5", "isSubject", "yes").contains("s9"));
		// A data set named in raqDataSets but unknown to the source is left out of the tree.
		String json = "[{\"dataSourceName\":\"datads1\",\"dataSets\":[{\"dataSetName\":\"cust\"},{\"dataSetName\":\"gone\"}]}]";
		String tree = data("13", "raqDataSets", json);
		assertTrue(tree.contains("<dataSet name=\"cust\" alias=\"cust\" selected=\"false\" dataSourceName=\"datads1\" />"));
		assertFalse(tree.contains("gone"));
	}

	@Test
	public void computeColumnsOfEveryTableComeOnceAsComputeColumns() throws Exception {
		// Compute columns come first as type-0 columns holding "expression as alias" and never
		// again as ordinary columns; an empty table macro gives macros="".
		String cust = data("6", "str", "datads1.cust");
		assertTrue(cust.contains("<column name=\"DBL\" value=\"ID*2 as DBL\" type=\"0\"/>"
				+ "<column name=\"NXT\" value=\"ID+1 as NXT\" type=\"0\"/><column value=\"ID\""));
		assertFalse(cust.contains("<column value=\"NXT\"") || cust.contains("<column value=\"DBL\""));
		assertTrue(cust.contains("macros=\"\""));
		String two = data("18", "dataSetNames", "datads1:two");
		assertTrue(two.contains("<column name=\"AMT2\" value=\"AMOUNT*2 as AMT2\" type=\"0\"/>"));
		assertFalse(two.contains("<column value=\"AMT2\""));
	}

	@Test
	public void searchesRowsByCodeOrByNameAlone() throws Exception {
		// qName matches part of the name, so "Car" finds Carol; qNum matches the code 12.
		assertEquals("<table><num>12</num><name>Carol</name></table>",
				data("14", "dataSourceName", "datads1", "tName", "cust", "qNum", "", "qName", "Car"));
		assertEquals("<table><num>12</num><name>Carol</name></table>",
				data("14", "dataSourceName", "datads1", "tName", "cust", "qNum", "12", "qName", ""));
		// An unknown data set gives an empty reply and an unknown source an empty root.
		assertEquals("", data("14", "dataSourceName", "datads1", "tName", "gone", "qNum", "", "qName", ""));
		assertEquals("<root></root>", data("3", "dataSource", "datagone", "schema", ""));
	}

	@Test
	public void fieldsWithADataSetFieldAliasStayListed() throws Exception {
		// The ID field has an alias both in the definition file and in t_alias_dataset_field; both
		// actions must still list it under that alias.
		write(XML + "datads1.dataa.xml", "<dataset type=\"sql\" name=\"dataa\" datasource=\"datads1\"><table name=\"CUSTOMER\">"
				+ "<select field=\"CUSTOMER.ID\" alias=\"ID\"/></table><structures><fieldStructure alias=\"编号\" dataType=\"1\" field=\"ID\"/>"
				+ "</structures></dataset>");
		sql("insert into t_alias_dataset_field values('datads1','dataa','ID','" + lang + "','编号')");
		String col = "<column value=\"ID\" type=\"1\" name=\"编号\"";
		assertTrue(data("6", "str", "datads1.dataa").contains(col) && data("18", "dataSetNames", "datads1:dataa").contains(col));
	}

	/**
	 * Each "name:type" entry becomes a field structure whose alias and field are both the name.
	 */
	private static String structures(String... fields) {
		StringBuilder sb = new StringBuilder("<structures>");
		for (String f : fields) {
			String[] p = f.split(":");
			sb.append("<fieldStructure alias=\"").append(p[0]).append("\" dataType=\"").append(p[1])
					.append("\" field=\"").append(p[0]).append("\"/>");
		}
		return sb.append("</structures>").toString();
	}

	/**
	 * webPath is resolved under the app's web root, and missing folders are created first.
	 */
	private static void write(String webPath, String text) throws IOException {
		File f = TestApp.file(webPath);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** DataServlet with the action; parameters Base64-encoded as the client sends them (sys_userId, isSubject plain). */
	private static String data(String action, String... params) throws IOException {
		// The first pair is the action; params are taken as name and value pairs, so their count
		// must be even.
		String[] p = new String[params.length + 2];
		p[0] = "action";
		p[1] = action;
		for (int i = 0; i < params.length; i += 2) {
			// Names starting with sys_ and isSubject are sent as given; every other value is
			// Base64-encoded.
			boolean plain = params[i].startsWith("sys_") || "isSubject".equals(params[i]);
			p[i + 2] = params[i];
			p[i + 3] = plain ? params[i + 1] : TestApp.b64(params[i + 1]);
		}
		return TestApp.get("DataServlet", p);
	}
}
