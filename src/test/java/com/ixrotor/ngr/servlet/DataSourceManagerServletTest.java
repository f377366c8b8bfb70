package com.ixrotor.ngr.servlet;

import static com.ixrotor.testing.TestApp.b64;
import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.testing.TestApp;
import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.usermodel.Context;

/** The jobs of DataSourceManagerServlet, called as the client does. */
public class DataSourceManagerServletTest {

	private static final String BIZ = "srcbiz";

	@BeforeClass
	public static void setUp() throws Exception {
		TestApp.start();
		TestApp.addDataSource(BIZ, "create table orders(id int primary key, cust varchar(20), amount decimal(10,2))",
				"create table customer(id int primary key, name varchar(30))", "create schema s2",
				"create table s2.items(id int, label varchar(10))");
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_DataSource,Table_Schema) values(9501,'ORDERS','srcbiz','PUBLIC')");
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_DataSource,Table_Schema) values(9502,'ITEMS','srcbiz','S2')");
		sql("insert into t_alias_table values('srcbiz','PUBLIC','ORDERS','简体中文','订单')");
	}

	private static String call(String... params) throws Exception {
		return TestApp.get("DataSourceManagerServlet", params);
	}

	private static String post(String... params) throws Exception {
		return TestApp.post("DataSourceManagerServlet", params);
	}

	/** The JDBC form: type, name, then the form fields, then more. */
	private static String jdbc(String type, String name, String url, String password, String... more) throws Exception {
		List<String> p = new ArrayList<String>(Arrays.asList("type", type, "dataSourceName", name, "dataSourceType", "0",
				"databaseType", "0", "driver", "org.h2.Driver", "url", url, "username", "u1", "password", password,
				"useschema", "true"));
		p.addAll(Arrays.asList(more));
		return call(p.toArray(new String[0]));
	}

	private static String result(String xml) {
		return xml.replaceAll("(?s).*<result[^>]*>(.*)</result>.*", "$1");
	}

	private static List<String> column(JSONArray rows, String key) {
		List<String> rlt = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			rlt.add(rows.getJSONObject(i).getString(key));
		}
		return rlt;
	}

	private static List<String> rows(String json, String key) {
		return column(new JSONObject(json).getJSONArray("rows"), key);
	}

	@Test
	public void registersTestsEditsAndRemovesAJdbcSource() throws Exception {
		String url = "jdbc:h2:mem:srcpw;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			st.execute("create user u1 password 'p&w%' admin");
		}
		// the form sends '&' as _|_ and the password URL-encoded once more
		assertEquals("fail", result(jdbc("testDataSource", "srcpw", url, "nope", "isModifyDatasource", "false")));
		assertEquals("success", result(jdbc("testDataSource", "srcpw", url, "p_|_w%25", "isModifyDatasource", "false")));
		// a kept password comes back as the stored one, encrypted, and is used as it is
		String kept = PwdUtils.encrypt("p&w%");
		assertEquals("success", result(jdbc("testDataSource", "srcpw", url, "******", "hiddenPassword", kept, "isModifyDatasource", "true")));
		assertEquals("success", result(jdbc("saveDataSource", "srcpw", url, "p_|_w%25", "isModifyDatasource", "false")));
		assertEquals("nameExist", result(jdbc("saveDataSource", "srcpw", url, "p_|_w%25", "isModifyDatasource", "false")));
		assertEquals("1", sql("select privilege_symbol from t_user_datasource_privilege where datasource_name='srcpw' and user_id='root'"));
		assertNotNull(Context.getInitCtx().getConnectionFactory("srcpw"));

		// the edit form sends the same encoding: the renamed source still connects
		assertEquals("success", result(jdbc("modifyDataSource", "srcpw2", url, "p_|_w%25", "oldDataSourceName", "srcpw")));
		assertEquals("0", sql("select count(*) from t_datasource where name='srcpw'"));
		assertNull(Context.getInitCtx().getConnectionFactory("srcpw"));
		assertEquals("success", result(jdbc("modifyDataSource", "srcpw2", url, "******", "hiddenPassword", kept, "oldDataSourceName", "srcpw2")));
		assertTrue(call("type", "getDataSourceSchemaTree", "dataSourceName", b64("srcpw2")).contains("\"text\": \"srcpw2\",\"use\":true"));
		// the tests and the schema tree close the connections they open
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.sessions")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}

		assertEquals("success", result(call("type", "removeDataSource", "dataSourceName", "srcpw2")));
		assertEquals("0", sql("select count(*) from t_datasource where name='srcpw2'"));
		assertNull(Context.getInitCtx().getConnectionFactory("srcpw2"));
	}

	@Test
	public void removingASourceRemovesWhatHangsOnIt() throws Exception {
		TestApp.addDataSource("srcrm");
		sql("insert into t_user_table_privilege values('root','srcrm','PUBLIC','T',1)");
		sql("insert into t_role_table_field_privilege values(1,'srcrm','PUBLIC','T','F',1)");
		sql("insert into t_alias_datasource values('srcrm','简体中文','R')");
		sql("insert into t_alias_table values('srcrm','PUBLIC','T','简体中文','表')");
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_DataSource,Table_Schema) values(9509,'T','srcrm','PUBLIC')");
		sql("insert into tableRelations values(9509,'srcrm','PUBLIC','T','T.A=U.A','1','U')");
		sql("insert into t_dataset values('srcset','srcrm','/mis2/dataManager/xml/srcrm.srcset.xml','sql','1')");
		sql("insert into t_user_dataset_privilege values('root','srcrm','srcset',1)");

		assertEquals("success", result(call("type", "removeDataSource", "dataSourceName", "srcrm")));
		for (String t : new String[] { "t_datasource where name", "t_user_datasource_privilege where datasource_name",
				"t_user_table_privilege where datasource_name", "t_role_table_field_privilege where datasource_name",
				"t_alias_datasource where source_name", "t_alias_table where datasource_name",
				"T_EDS_DBTable where Table_DataSource", "tableRelations where dataSourceName",
				"t_dataset where datasource_name", "t_user_dataset_privilege where datasource_name" }) {
			assertEquals(t, "0", sql("select count(*) from " + t + "='srcrm'"));
		}
		assertEquals("1", sql("select count(*) from t_alias_table where datasource_name='srcbiz'"));
	}

	@Test
	public void odbcAndOlapFormsStoreTheirConfigAndTheirTestFails() throws Exception {
		String[] odbc = { "dataSourceName", "srcodbc", "dataSourceType", "1", "databaseType", "2", "username", "sa",
				"password", "", "useschema", "false", "isModifyDatasource", "false" };
		assertEquals("fail", result(call(with(odbc, "type", "testODBCDataSource", "odbcType", "Dsn1"))));
		assertEquals("success", result(call(with(odbc, "type", "saveODBCDataSource", "odbcType", "Dsn1"))));
		assertEquals("nameExist", result(call(with(odbc, "type", "saveODBCDataSource", "odbcType", "Dsn1"))));
		assertEquals("success", result(call(with(odbc, "type", "modifyODBCDataSource", "odbcType", "Dsn2",
				"oldDataSourceName", "srcodbc"))));
		assertTrue(sql("select config from t_datasource where name='srcodbc'").contains("jdbc:odbc:Dsn2"));

		String[] olap = { "dataSourceType", "2", "domain", "d", "orbplugintype", "TCP", "port", "1423", "svrname", "s",
				"username", "u", "password", "p", "useschema", "false" };
		assertEquals("success", result(call(with(olap, "type", "saveEssBaseDataSource", "dataSourceName", "srcess", "ip", "h1"))));
		assertEquals("fail", result(call(with(olap, "type", "testEssBaseDataSource", "dataSourceName", "srcess2", "ip", "h1"))));
		// editing keeps the name
		assertEquals("success", result(call(with(olap, "type", "modifyEssBaseDataSource", "dataSourceName", "srcess",
				"oldDataSourceName", "srcess", "ip", "h2"))));
		assertTrue(sql("select config from t_datasource where name='srcess'").contains("ip=h2"));
		assertEquals("nameExist", result(call(with(olap, "type", "modifyEssBaseDataSource", "dataSourceName", BIZ,
				"oldDataSourceName", "srcess", "ip", "h3"))));

		String h2 = call("type", "dataBaseTypeChange", "dataBaseType", "0");
		assertTrue(h2, h2.contains("<driver name=\"org.h2.Driver\"/>") && h2.contains("<url name="));
		assertTrue(call("type", "dataBaseTypeChange", "dataBaseType", "999").contains("<result/>"));
		for (String n : new String[] { "srcodbc", "srcess" }) {
			call("type", "removeDataSource", "dataSourceName", n);
		}
	}

	private static String[] with(String[] form, String... more) {
		List<String> p = new ArrayList<String>(Arrays.asList(form));
		p.addAll(Arrays.asList(more));
		return p.toArray(new String[0]);
	}

	@Test
	public void browsesSourcesAndSchemas() throws Exception {
		assertTrue(call("type", "initLeftTree").contains("<dataSource name=\"srcbiz\"/>"));
		JSONArray tree = new JSONArray(call("type", "getDataSourceTree"));
		String id = null;
		for (int i = 0; i < tree.length(); i++) {
			if (BIZ.equals(tree.getJSONObject(i).getString("text"))) {
				id = tree.getJSONObject(i).getString("id");
			}
		}
		assertTrue(call("type", "initTreeView", "root", "source").contains("listDataSourceDetail('srcbiz')"));
		String children = call("type", "initTreeView", "root", id);
		assertTrue(children.contains("listDataset('srcbiz')") && children.contains("listModel('srcbiz')"));
		assertTrue(call("type", "initTreeView", "root", "10000" + id).contains("listModelTable('srcbiz','S2')"));

		JSONArray list = new JSONObject(call("type", "initDataSourceListDiv")).getJSONArray("rows");
		assertEquals("UNKNOWN", list.getJSONObject(column(list, "name").indexOf(BIZ)).getString("type"));
		assertTrue(call("type", "initModelListDiv", "dataSourceName", BIZ, "nodeID", "7")
				.contains("<model name=\"S2\" dataSourceName=\"srcbiz\" nodeID=\"7\"/>"));
		assertTrue(call("type", "initModelListDiv", "dataSourceName", "srcnone", "nodeID", "7").contains("linkFlag=\"failure\""));

		JSONArray schemas = new JSONArray(call("type", "getDataSourceSchemaTree", "dataSourceName", b64(BIZ)));
		JSONObject biz = schemas.getJSONObject(column(schemas, "text").indexOf(BIZ));
		assertTrue(biz.getBoolean("use"));
		assertTrue(column(biz.getJSONArray("children"), "text").contains("S2"));
		assertEquals("true", call("type", "getDataSourceInfo", "dataSourceName", b64(BIZ)));
	}

	@Test
	public void browsesTheTableRegistry() throws Exception {
		String all = b64("全部");
		String pub = b64("PUBLIC");
		assertEquals(Arrays.asList("ORDERS", "ITEMS"), rows(call("type", "initTableListDiv", "dataSourceName", b64(BIZ),
				"modelName", all), "tableName"));
		String one = call("type", "initTableListDiv", "dataSourceName", b64(BIZ), "modelName", pub, "tableName", b64("ORD"));
		assertEquals(Arrays.asList("ORDERS"), rows(one, "tableName"));
		assertTrue(one.contains("订单"));

		JSONArray fields = new JSONArray(call("type", "initTableFieldListDiv", "dataSourceName", b64(BIZ), "modelName", pub,
				"tableName", b64("ORDERS")));
		assertEquals(Arrays.asList("srcbiz,PUBLIC,ORDERS,ID", "srcbiz,PUBLIC,ORDERS,CUST", "srcbiz,PUBLIC,ORDERS,AMOUNT"),
				column(fields, "keystr"));
		assertTrue(fields.getJSONObject(0).getString("type").contains("整数"));

		// registered tables come from the system database, by schema
		assertEquals(Arrays.asList("ORDERS"), rows(call("type", "getRegistTables", "dataSourceName", b64(BIZ), "modelName", pub), "name"));
		assertEquals(Arrays.asList("ORDERS", "ITEMS"), rows(call("type", "getRegistTables", "dataSourceName", b64(BIZ),
				"modelName", all), "name"));
		assertEquals(Arrays.asList("CUSTOMER"), rows(call("type", "getAllUnRegistTables", "dataSourceName", b64(BIZ),
				"modelName", pub), "tableName"));
		assertEquals(Arrays.asList("CUSTOMER"), rows(call("type", "queryUnRegistTables", "dataSourceName", b64(BIZ),
				"modelName", all, "tableName", b64("cus")), "tableName"));
		// a registered name that the database reports in lower case is registered all the same
		TestApp.addDataSource("srclc", "create table \"memo\"(id int)", "create table note(id int)");
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_DataSource,Table_Schema) values(9503,'memo','srclc','PUBLIC')");
		assertEquals(Arrays.asList("NOTE"), rows(call("type", "getAllUnRegistTables", "dataSourceName", b64("srclc"),
				"modelName", pub), "tableName"));
		assertEquals(Arrays.asList("ID", "CUST", "AMOUNT"), rows(call("type", "getRegistTableFields", "dataSourceName",
				b64(BIZ), "modelName", pub, "tableName", b64("ORDERS")), "name"));
		assertEquals(Arrays.asList("整数", "字符串", "数值"), rows(call("type", "initTableColList", "dataSourceName", b64(BIZ),
				"modelName", pub, "tableName", b64("ORDERS")), "type"));
		String aliases = call("type", "getAliasNames", "dataSource", b64(BIZ), "tableSchema", pub, "tableName", b64("ORDERS,CUSTOMER"));
		assertEquals("订单,CUSTOMER", new String(Base64.getDecoder().decode(aliases), StandardCharsets.UTF_8));
	}

	@Test
	public void picksTablesAndColumnsForAccessRules() throws Exception {
		String[] src = { "dataSourceName", BIZ, "modelName", "PUBLIC" };
		assertEquals("<table name=\"CUSTOMER\" alias=\"CUSTOMER\" modelName=\"PUBLIC\" dataSourceName=\"srcbiz\"/>",
				result(call(with(src, "type", "initDaucTableListDiv", "tableName", "ORDERS", "dauc_choosed_ref_tables", ""))));
		assertTrue(call(with(src, "type", "initDaucTableListDiv", "tableName", "ORDERS", "dauc_choosed_ref_tables", "CUSTOMER"))
				.contains("<result/>"));
		String ref = call(with(src, "type", "DaucChooseRefTable", "TableName", "ORDERS", "existsTableName", "CUSTOMER"));
		assertTrue(ref, ref.contains("<column name=\"AMOUNT\" alias=\"AMOUNT\" type=\"数值\"/>")
				&& ref.contains("<CUSTOMER_column name=\"NAME\""));
		assertTrue(call(with(src, "type", "initModTableListDiv", "daucExistTables", "ORDERS")).contains("<table name=\"CUSTOMER\""));
		assertTrue(call(with(src, "type", "initModifyDaucListDiv", "tableName", "ORDERS", "relTables", "CUSTOMER"))
				.contains("<CUSTOMER_tableName tableName=\"CUSTOMER\"/>"));
		String main = call(with(src, "type", "initModifyDaucListDiv", "tableName", "ORDERS"));
		assertTrue(main.contains("<column name=\"CUST\"") && !main.contains("CUSTOMER"));
	}

	@Test
	public void managesTableRelations() throws Exception {
		String[] src = { "dataSourceName", b64("srcrel"), "modelName", b64("PUBLIC") };
		String r1 = new JSONObject(call(with(src, "type", "addRelation", "tableName", b64("A"), "exp", b64("A.X=B.X"),
				"refType", b64("1"), "relatedTable", b64("B")))).getString("result");
		String r2 = new JSONObject(call(with(src, "type", "addRelation", "tableName", b64("A"), "exp", b64("A.Y=B.Y"),
				"refType", b64("1"), "relatedTable", b64("B")))).getString("result");
		call(with(src, "type", "addRelation", "tableName", b64("B"), "exp", b64("B.X=A.X"), "refType", b64("2"),
				"relatedTable", b64("A")));
		assertEquals(2, new JSONArray(call(with(src, "type", "getTableRelation", "tableName", b64("A")))).length());
		JSONArray noRepeat = new JSONArray(call("type", "getTableRelation", "dataSourceName", b64("srcrel"), "modelName",
				b64("全部"), "tableName", b64("A"), "isNoRepeat", "1"));
		assertEquals(1, noRepeat.length());
		// A -> B -> A stops at the second A
		JSONObject sub = new JSONArray(call(with(src, "type", "getAllTableRelations", "tableName", b64("A"))))
				.getJSONObject(0).getJSONArray("subRelation").getJSONObject(0);
		assertEquals("A", sub.getString("relationTableName"));
		assertEquals(0, sub.getJSONArray("subRelation").length());

		String all = "[{\"rid\":\"" + r1 + "\",\"tableName\":\"A\",\"exp\":\"A.Z=B.Z\",\"relationTableName\":\"B\"},"
				+ "{\"rid\":\"\",\"tableName\":\"A\",\"exp\":\"A.X=C.X\",\"relationTableName\":\"C\"}]";
		assertEquals("success", new JSONObject(call(with(src, "type", "updateRelation", "allData", b64(all), "refType",
				b64("3"), "deleteRid", b64(r2)))).getString("result"));
		assertEquals("A.Z=B.Z", sql("select exp from tableRelations where rid=" + r1));
		assertEquals("0", sql("select count(*) from tableRelations where rid=" + r2));
		assertEquals("3", sql("select refType from tableRelations where dataSourceName='srcrel' and relatedTable='C'"));
		assertEquals("fail", new JSONObject(call(with(src, "type", "updateRelation", "allData", b64("[]"), "refType",
				b64("3"), "deleteRid", b64(r2)))).getString("result"));

		assertEquals("{\"result\":\"success\"}", call("type", "delRelation", "rid", r1));
		assertEquals("{\"result\":\"fail\"}", call("type", "delRelation", "rid", r1));
		sql("delete from tableRelations where dataSourceName='srcrel'");
	}

	@Test
	public void managesDataSetFiles() throws Exception {
		post("type", "saveDataSet", "dataSetName", "srcdsA", "dataSourceName", BIZ, "dataSetType", "sql", "content",
				"<dataset type=\"sql\" name=\"srcdsA\" datasource=\"srcbiz\"><sql>select id, cust from orders</sql></dataset>");
		post("type", "saveDataSet", "dataSetName", "srcdsB", "dataSourceName", BIZ, "dataSetType", "sql", "content",
				"<dataset type=\"sql\" name=\"srcdsB\" datasource=\"srcbiz\"><sql>select * from customer</sql><structures>"
						+ "<fieldStructure field=\"ID\" alias=\"编号\" dataType=\"1\"/></structures></dataset>");
		post("type", "saveDataSet", "dataSetName", "srcdsBad", "dataSourceName", BIZ, "dataSetType", "sql", "content", "<dataset");
		// saved under the web app, where the readers of the data set folder look
		File a = TestApp.file("/mis2/dataManager/xml/srcbiz.srcdsA.xml");
		assertTrue(a.exists());
		assertEquals("/mis2/dataManager/xml/srcbiz.srcdsA.xml", sql("select dataset_config_file from t_dataset where dataset_name='srcdsA'"));
		assertEquals("0", sql("select count(*) from t_dataset where dataset_name='srcdsBad'"));

		String list = call("type", "initDatasetListDiv", "dataSourceName", b64(BIZ));
		assertEquals(Arrays.asList("srcdsA", "srcdsB"), rows(list, "keystr"));
		assertTrue(rows(list, "time").get(0).contains(">" + LocalDate.now() + "&nbsp;<"));
		assertEquals(Arrays.asList("srcdsB"), rows(call("type", "queryDataSetDiv", "dataSourceName", b64(BIZ), "dataSetName",
				b64("dsB")), "keystr"));
		assertEquals(Arrays.asList("srcbiz,srcdsA,ID", "srcbiz,srcdsA,CUST"), column(new JSONArray(call("type", "initFieldListDiv",
				"dataSourceName", b64(BIZ), "datasetName", b64("srcdsA"))), "keystr"));
		assertEquals(Arrays.asList("srcbiz,srcdsB,编号"), column(new JSONArray(call("type", "initFieldListDiv",
				"dataSourceName", b64(BIZ), "datasetName", b64("srcdsB"))), "keystr"));

		sql("insert into t_user_dataset_privilege values('root','srcbiz','srcdsA',1)");
		assertEquals("success", result(call("type", "removeDataSets", "dataSourceName", BIZ, "datasetNames", "srcdsA;srcdsB")));
		assertFalse(a.exists() || TestApp.file("/mis2/dataManager/xml/srcbiz.srcdsB.xml").exists());
		assertEquals("0", sql("select count(*) from t_dataset where dataset_name like 'srcds%'"));
		assertEquals("0", sql("select count(*) from t_user_dataset_privilege where dataset_name='srcdsA'"));
	}

	@Test
	public void managesSubjects() throws Exception {
		assertEquals("success", call("type", "saveSubject", "dataSourceName", b64(BIZ), "subjectName", b64("主题一"),
				"treeXMLString", b64("<tree><node name=\"ORDERS\"/></tree>")));
		assertEquals("success", call("type", "saveSubject", "dataSourceName", b64(BIZ), "subjectName", b64("srcs2"),
				"treeXMLString", b64("<tree/>")));
		File one = TestApp.file("/mis2/dataManager/xml/subject_srcbiz.主题一.xml");
		assertEquals("<tree><node name=\"ORDERS\"/></tree>", new String(Files.readAllBytes(one.toPath()), StandardCharsets.UTF_8));
		List<String> names = rows(call("type", "initSubjectListDiv"), "name");
		assertTrue(names.contains("主题一") && names.contains("srcs2"));

		assertEquals("success", result(call("type", "removeSubject", "subjectName", b64("subject_srcbiz.srcs2.xml"))));
		assertFalse(TestApp.file("/mis2/dataManager/xml/subject_srcbiz.srcs2.xml").exists());
		assertFalse(rows(call("type", "initSubjectListDiv"), "name").contains("srcs2"));
		one.delete();

		sql("insert into t_dataset values('srctree','srcbiz','/mis2/dataManager/xml/srcbiz.srctree.xml','sql','1')");
		JSONArray tree = new JSONArray(call("type", "getAllDBTableDataSetTree"));
		sql("delete from t_dataset where dataset_name='srctree'");
		List<String> nodes = new ArrayList<String>();
		for (int i = 0; i < tree.length(); i++) {
			JSONObject n = tree.getJSONObject(i);
			nodes.add(n.getString("type") + ":" + n.getString("dataSourceName") + ":" + n.optString("modelName") + ":" + n.getString("text"));
		}
		assertTrue(nodes.contains("table:srcbiz:S2:ITEMS") && nodes.contains("dataSet:srcbiz::srctree"));
	}

	@Test
	public void managesLinks() throws Exception {
		sql("insert into t_res(res_id,res_fatherid,res_name,res_gradepath) values(95001,10000,'i5报表','10000')");
		assertEquals("success", result(call("type", "checkLinkName", "linkName", "srclk1")));
		assertEquals("success", result(call("type", "saveLink", "linkName", "srclk1", "linkUrl", "/a.jsp", "linkDes", "one",
				"params", "p1,参数一,1;p2,d2", "isRes", "0", "targetType", "2")));
		assertEquals("success", result(call("type", "saveLink", "linkName", "srclk2", "linkUrl", "95001", "linkDes", "two",
				"params", "", "isRes", "1", "targetType", "1")));
		assertEquals("fail", result(call("type", "checkLinkName", "linkName", "srclk1")));
		String link = sql("select Short_Link from t_hyperlink where Link_Name='srclk1'");
		assertEquals("one_|_2", sql("select Link_Descript from t_hyperlink where Short_Link='" + link + "'"));
		assertEquals("", sql("select Param_Default from t_hyperlinkparameter where Short_Link='" + link + "' and Param_Name='p2'"));
		assertEquals("资源中心&gt;i5报表", result(call("type", "getLinkPath", "resID", "95001")));

		JSONArray list = new JSONObject(call("type", "initLinkListDiv")).getJSONArray("rows");
		List<String> names = column(list, "shortName");
		assertEquals(link, list.getJSONObject(names.indexOf("srclk1")).getString("shortLink"));
		assertEquals("资源中心>i5报表", list.getJSONObject(names.indexOf("srclk2")).getString("linkUrl"));

		sql("insert into rt_ngr_dsfieldlink(Short_Link,Param_Name) values('" + link + "','p1'),('" + link + "','p2')");
		assertEquals("success", result(call("type", "modifyLink", "shortLink", link, "linkName", "srclk1b", "linkUrl", "/b.jsp",
				"linkDes", "one b", "params", "p1,参数一,2", "isRes", "0", "targetType", "1")));
		assertEquals("srclk1b", sql("select Link_Name from t_hyperlink where Short_Link='" + link + "'"));
		assertEquals("2", sql("select Param_Default from t_hyperlinkparameter where Short_Link='" + link + "'"));
		assertEquals("p1", sql("select group_concat(Param_Name) from rt_ngr_dsfieldlink where Short_Link='" + link + "'"));

		for (String l : new String[] { link, sql("select Short_Link from t_hyperlink where Link_Name='srclk2'") }) {
			assertEquals("success", result(call("type", "removeLink", "shortLink", l)));
			assertEquals("0", sql("select count(*) from t_hyperlink where Short_Link='" + l + "'"));
		}
		assertEquals("0", sql("select count(*) from rt_ngr_dsfieldlink where Short_Link='" + link + "'"));
		sql("delete from t_res where res_id=95001");
	}

	@Test
	public void buildsPrivilegeAndAliasEditorDocuments() throws Exception {
		// licence refusals
		for (String type : new String[] { "getUserDataSource", "getAlias", "validateManagerAuth", "validatePrivilege" }) {
			assertTrue(type, call("type", type, "sourceName", b64(BIZ), "langName", b64("简体中文")).contains("auth=\"authFailure\""));
		}
		post("type", "saveDataSet", "dataSetName", "srcdsF", "dataSourceName", BIZ, "dataSetType", "sql", "content",
				"<dataset type=\"sql\" name=\"srcdsF\" datasource=\"srcbiz\"><sql>select id, cust from orders</sql></dataset>");
		sql("insert into t_user_dataset_field_privilege values('srcu','srcbiz','srcdsF','CUST',1)");
		sql("insert into t_user_table_field_privilege values('srcu','srcbiz','PUBLIC','ORDERS','AMOUNT',1)");
		String lang = b64("简体中文");

		assertTrue(call("type", "initDataSetDiv", "langName", lang, "dataSourceName", b64(BIZ), "dataSourceCount", "1")
				.contains("<dataCollection name=\"srcdsF\" alias=\"srcdsF\"><field name=\"ID\""));
		assertTrue(call("type", "initModelDiv", "langName", lang, "dataSourceName", b64(BIZ), "dataSourceCount", "1")
				.contains("<mode name=\"PUBLIC\"><table name=\"ORDERS\" alias=\"订单\"/></mode>"));
		String set = call("type", "initDataSetFiledDiv", "sourceName", b64(BIZ), "dataSetName", b64("srcdsF"), "indexCount", "2",
				"backType", "b", "user", "srcu");
		assertTrue(set, set.contains("<field name=\"ID\" alias=\"ID\" value=\"0\"/><field name=\"CUST\" alias=\"CUST\" value=\"1\"/>"));
		String table = call("type", "initTableFiledDiv", "sourceName", b64(BIZ), "modelName", b64("PUBLIC"), "tableName",
				b64("ORDERS"), "indexCount", "1", "backType", "a", "user", "srcu");
		assertTrue(table, table.contains("<field name=\"CUST\" alias=\"CUST\" value=\"0\"/><field name=\"AMOUNT\" alias=\"AMOUNT\" value=\"1\"/>"));
		assertTrue(call("type", "initTableColumnDiv", "langName", lang, "dataSourceName", b64(BIZ), "modelName", b64("PUBLIC"),
				"tableName", b64("ORDERS"), "dataSourceCount", "1", "modelCount", "1", "tableCount", "1")
				.contains("<tableNameAlias value=\"订单\"/>"));
		assertEquals("success", result(call("type", "removeDataSets", "dataSourceName", BIZ, "datasetNames", "srcdsF")));
		sql("delete from t_user_table_field_privilege where user_id='srcu'");
	}

	@Test
	public void initialisesChecksUpdatesAndSwitchesTheSystemDatabase() throws Exception {
		JSONObject list = new JSONObject(call("type", "sysDataSource")).getJSONObject("dsList");
		assertEquals("sysdb", list.getString("nowUseSource"));
		assertTrue(list.getJSONArray("sourceList").toList().contains("sysdb"));

		TestApp.addDataSource("srcsys2", "create schema app", "create table t_var(var_name varchar(200))");
		assertTrue(Integer.parseInt(call("type", "checkDB", "sourceName", "srcsys2", "schema", "APP")) > 50);
		assertEquals("{\"result\":\"true\"}", call("type", "initDBData", "sourceName", b64("srcsys2"), "schemaName", b64("APP")));
		assertEquals("0", call("type", "checkDB", "sourceName", "srcsys2", "schema", "APP"));
		// PUBLIC: no system tables but a t_var that lacks a column
		assertTrue(Integer.parseInt(call("type", "checkDB", "sourceName", "srcsys2", "schema", "PUBLIC")) > 50);
		assertEquals("{\"result\":\"true\"}", call("type", "updateDB", "sourceName", "srcsys2"));
		assertEquals("0", call("type", "checkDB", "sourceName", "srcsys2", "schema", "PUBLIC"));
		assertEquals("{\"result\":\"false\"}", call("type", "initDBData", "sourceName", b64("srcnone"), "schemaName", b64("APP")));

		File config = TestApp.file("/WEB-INF/misInitConfig.xml");
		try {
			call("type", "changeSysDB", "sourceName", "srcnone");
			assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("value=\"srcnone\""));
			assertEquals("{}", call("type", "sysDataSource"));
		} finally {
			call("type", "changeSysDB", "sourceName", "sysdb");
		}
		assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("<sys_datasourceName value=\"sysdb\""));
		assertEquals("sysdb", new JSONObject(call("type", "sysDataSource")).getJSONObject("dsList").getString("nowUseSource"));
		call("type", "removeDataSource", "dataSourceName", "srcsys2");
	}

	@Test
	public void startRegistersTheSourcesInTheEngineContext() throws Exception {
		sql("insert into t_datasource(name,config,update_time) values('srcinit','name=\"srcinit\";type=\"10\";','1')");
		TestApp.restart();
		assertNotNull(Context.getInitCtx().getConnectionFactory("srcinit"));
		assertEquals(10, Context.getInitCtx().getDataSourceConfig("srcinit").getDBType());
		assertEquals("success", result(call("type", "removeDataSource", "dataSourceName", "srcinit")));
	}

	@Test
	public void aQuoteInTheSourceNameStaysInsideTheListsScriptText() throws Exception {
		post("type", "saveDataSet", "dataSetName", "srcq1", "dataSourceName", "src'q", "dataSetType", "sql", "content",
				"<dataset type=\"sql\" name=\"srcq1\" datasource=\"src'q\"><sql>select 1</sql></dataset>");
		String name = rows(call("type", "initDatasetListDiv", "dataSourceName", b64("src'q")), "name").get(0);
		assertTrue(name, name.contains("initFieldListDiv('srcq1','src\\u0027q',0)"));
	}

	@Test
	public void aMalformedSaveKeepsTheSavedDataSetFile() throws Exception {
		String xml = "<dataset type=\"sql\" name=\"k\" datasource=\"srckeep\"><sql>select id from orders</sql></dataset>";
		post("type", "saveDataSet", "dataSetName", "k", "dataSourceName", "srckeep", "dataSetType", "sql", "content", xml);
		post("type", "saveDataSet", "dataSetName", "k", "dataSourceName", "srckeep", "dataSetType", "sql", "content", "<dataset");
		File file = TestApp.file("/mis2/dataManager/xml/srckeep.k.xml");
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("select id from orders"));
	}
}
