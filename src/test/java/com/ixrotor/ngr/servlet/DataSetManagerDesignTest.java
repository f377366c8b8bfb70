/*
 * Tests the data set designer actions of DataSetManagerServlet against H2 data source dsnds. setUp
 * creates the orders and cities tables and an alias for bigOrders, then saves the sql set dsns and
 * the complex_sql set dsnc. The later tests read these two sets. Data sets are saved with save,
 * which answers the save or modify code, and other actions run through call, which Base64-encodes
 * every value. Many replies are Base64 text split on "_|_", "-_-" or "@". Several tests count H2
 * sessions before and after their requests to show that connections are closed.
 */
package com.ixrotor.ngr.servlet;

import static com.ixrotor.testing.TestApp.b64;
import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.testing.TestApp;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;

/** The data set designer jobs of DataSetManagerServlet, on data source dsnds. */
public class DataSetManagerDesignTest {

	/**
	 * Name of the data source; it also prefixes saved config file names, such as dsnds.dsns2.xml.
	 */
	private static final String DS = "dsnds";
	private static final String SERVLET = "DataSetManagerServlet";
	/**
	 * Table part with three select fields, reused by several sets; it yields the fields ID,
	 * CUSTOMER and AMOUNT.
	 */
	private static final String ORDERS = "<table name=\"ORDERS\"><select field=\"ORDERS.ID\"/><select field=\"ORDERS.CUSTOMER\"/>"
			+ "<select field=\"ORDERS.AMOUNT\"/></table>";

	/** Factory of the custom kind: one column per name of its first argument, no rows. */
	public static class Fields implements IDataSetFactory {
		/**
		 * The first argument value "A,B" gives columns A and B, which getDataSetFields then lists
		 * for the custom kind.
		 */
		public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
			DataSet ds = new DataSet(config.getName());
			for (String name : ((CustomDataSetConfig) config).getArgValue()[0].split(",")) {
				ds.addCol(name);
			}
			return ds;
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		TestApp.start();
		// The H2 alias DSN_BIG makes bigOrders callable as a stored procedure for the proc kind,
		// and cities has no rows.
		TestApp.addDataSource(DS,
				"create table orders(id int primary key, customer varchar(30), amount decimal(10,2), city varchar(20))",
				"insert into orders values(1,'Ann',10.5,'Oslo'),(2,'Bob',20,'Rome'),(3,'Cid',30,'Oslo')", "create table cities(name varchar(20))",
				"create alias DSN_BIG for \"" + DataSetManagerDesignTest.class.getName() + ".bigOrders\"");
		// dsns filters AMOUNT > ? with parameter min, default 15; ">" is written &gt; because the
		// condition sits inside XML.
		save("saveDataSet", "dsns", "sql", "<dataset type=\"sql\" name=\"dsns\" datasource=\"" + DS + "\" schemaName=\"PUBLIC\">"
				+ ORDERS + "<condition><and type=\"simple\" exp=\"AMOUNT &gt; ?\"/></condition><parameters>"
				+ "<parameter type=\"7\" desc=\"min\" defaultValue=\"15\" paramType=\"0\">@min</parameter></parameters></dataset>", "");
		// dsnc combines parameter min with macro cityCond, whose default city='Oslo' is
		// substituted for ${cityCond}.
		save("saveDataSet", "dsnc", "complex_sql", complex("select id, city from orders where amount &gt; ? and ${cityCond}"), "");
	}

	/**
	 * H2 passes the calling connection first. With min 25 only Cid's order (amount 30) qualifies,
	 * and the result has the columns ID and CUSTOMER.
	 */
	public static java.sql.ResultSet bigOrders(java.sql.Connection con, int min) throws java.sql.SQLException {
		java.sql.PreparedStatement ps = con.prepareStatement("select id, customer from orders where amount >= ?");
		ps.setInt(1, min);
		return ps.executeQuery();
	}

	private static String complex(String sql) {
		return complex("dsnc", sql);
	}

	private static String complex(String name, String sql) {
		// Every complex set built here has parameter min (default 5, marked as a data set
		// parameter) and macro cityCond.
		return "<dataset type=\"complex_sql\" name=\"" + name + "\" datasource=\"" + DS + "\"><sql>" + sql + "</sql><parameters>"
				+ "<parameter type=\"7\" desc=\"min\" defaultValue=\"5\" paramType=\"0\" paramExp=\"\" isDsParam=\"true\">@min</parameter></parameters>"
				+ "<macros><macro defaultValue=\"city=&apos;Oslo&apos;\" desc=\"c\" macroType=\"0\">cityCond</macro></macros></dataset>";
	}

	private static String save(String type, String set, String kind, String xml, String fileContent) throws Exception {
		// type, saveConfig and roleType go plain and all other values are Base64-encoded. The
		// reply is the servlet's result code, such as "0" for a successful save.
		return TestApp.post(SERVLET, "type", type, "dataSetName", b64(set), "dataSourceName", b64(DS), "dataSetType", b64(kind),
				"content", b64(xml), "fileContent", b64(fileContent), "macroInfo", b64(""), "saveConfig", "true",
				"roleType", "public");
	}

	/** A DataSetManagerServlet reply; every value is sent Base64-encoded. */
	private static String call(String type, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "type";
		all[1] = type;
		// params are name/value pairs; each value is encoded and the name is not, so an odd count
		// runs past the array end.
		for (int i = 0; i < params.length; i += 2) {
			all[i + 2] = params[i];
			all[i + 3] = b64(params[i + 1]);
		}
		return TestApp.post(SERVLET, all);
	}

	private static String unb64(String text) {
		// Replies of the debug and compare actions are Base64 of UTF-8 text.
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}

	@Test
	public void browsesDatabaseMetadata() throws Exception {
		assertTrue(call("schema", "dataSourceName", DS).contains("<node name=\"PUBLIC\"></node>"));
		// Registering ORDERS in T_EDS_DBTable makes the table action list it with an empty fields
		// attribute.
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_DataSource,Table_Schema) values(96701,'ORDERS','" + DS + "','PUBLIC')");
		assertEquals("<node name=\"ORDERS\" source=\"dsnds\" schema=\"PUBLIC\" fields=\"\"></node>",
				call("table", "dataSourceName", DS, "schemaName", "PUBLIC"));
		String fields = call("field", "dataSourceName", DS, "schemaName", "PUBLIC", "tableName", "ORDERS");
		// The field list ends with "@@" and the table name.
		assertTrue(fields, fields.contains("<node name=\"CITY\" label=\"CITY\" isselect=\"true\"></node>") && fields.endsWith("@@ORDERS"));
		// A known source answers its database type code, and an unknown one answers "fail".
		assertEquals("0", call("getdbtype", "dataSourceName", DS));
		assertEquals("fail", call("getdbtype", "dataSourceName", "dsnnone"));
		// Each result column comes back as NAME_|_type code, joined by "-_-", from statement
		// metadata; the ? placeholder needs no value.
		assertEquals("ID_|_1-_-CUSTOMER_|_11-_-AMOUNT_|_7",
				call("gettablefielddatatype", "dataSourceName", DS, "sql", "select id, customer, amount from orders where id > ?"));
		// A resource row of type 10023 carries table JSON; a table without an alias reports its
		// name as tableAlias.
		sql("insert into t_res(res_id,res_type,res_json) values(96701,10023,'{\"tableName\":\"ORDERS\",\"dataSourceName\":\"" + DS
				+ "\",\"modelName\":\"PUBLIC\"}')");
		assertEquals("ORDERS", new org.json.JSONObject(TestApp.get(SERVLET, "type", "getTableInfoByResID", "resID", "96701"))
				.getString("tableAlias"));
		assertTrue(TestApp.get(SERVLET, "type", "getDataSetInfoByResID", "resID", "96701").contains("\"modelName\":\"PUBLIC\""));
	}

	@Test
	public void savesAndEditsEveryKind() throws Exception {
		// Uses the current default alias set, or 简体中文 when defAlias is empty, so that the
		// pre-inserted field alias "No" lands in the set the save reads.
		String lang = sql("select var_value from t_var where var_name='defAlias'");
		sql("insert into t_alias_dataset_field values('" + DS + "','dsns2','ID','" + ("".equals(lang) ? "简体中文" : lang) + "','No')");
		String reply = TestApp.post(SERVLET, "type", "saveDataSet", "dataSetName", b64("dsns2"), "dataSourceName", b64(DS),
				"dataSetType", b64("sql"), "returnInfo", "true", "saveConfig", "true", "roleType", "public", "content",
				b64("<dataset type=\"sql\" name=\"dsns2\" datasource=\"" + DS + "\"><table name=\"ORDERS\"><select field=\"ORDERS.ID\"/>"
						+ "<compute exp=\"AMOUNT*2\" alias=\"TWICE\" width=\"\"/><order field=\"ORDERS.ID\" mode=\"desc\"/></table>"
						+ "<condition><and type=\"simple\" exp=\"ORDERS.ID in (1,2)\"/><and type=\"complex\"><or exp=\"CITY=&apos;Oslo&apos;\"/>"
						+ "<or exp=\"CITY=&apos;Rome&apos;\"/></and></condition></dataset>"));
		// With returnInfo the reply is Base64 column info, "--__--" and the result code.
		assertTrue(reply, reply.endsWith("--__--0"));
		String info = unb64(reply.substring(0, reply.indexOf("--__--")));
		// Plain columns carry their field name and a data type, and compute columns carry name,
		// "exp as alias" and type 0.
		assertTrue(info, info.contains("<column value=\"ID\" type=\"1\"") && info.contains("<column name=\"TWICE\" value=\"AMOUNT*2 as TWICE\" type=\"0\"/>"));
		// a compute column of a later table is a compute column too
		reply = TestApp.post(SERVLET, "type", "saveDataSet", "dataSetName", b64("dsns3"), "dataSourceName", b64(DS), "dataSetType", b64("sql"),
				"returnInfo", "true", "saveConfig", "true", "roleType", "public", "content", b64("<dataset type=\"sql\" name=\"dsns3\" datasource=\""
						+ DS + "\">" + ORDERS + "<table name=\"CITIES\"><compute exp=\"LOWER(NAME)\" alias=\"LC\" width=\"\"/></table></dataset>"));
		info = unb64(reply.substring(0, reply.indexOf("--__--")));
		// The compute column of the second table appears only as a compute column, never as a
		// plain value.
		assertTrue(info, info.contains("<column name=\"LC\" value=\"LOWER(NAME) as LC\" type=\"0\"/>") && !info.contains("value=\"LC\""));
		String file = new String(Files.readAllBytes(TestApp.file("/mis2/dataManager/xml/" + DS + ".dsns2.xml").toPath()), "UTF-8");
		// The saved config file records the field alias "No" for ID.
		assertTrue(file, file.contains("<fieldStructure alias=\"No\" dataType=\"1\" field=\"ID\" />"));
		assertEquals("1", sql("select count(*) from t_dataset where datasource_name='" + DS + "' and dataset_name='dsns2'"));
		assertEquals("1", sql("select privilege_symbol from t_user_dataset_privilege where user_id='root' and dataset_name='dsns2'"));
		assertEquals("true", call("getDataSetNames", "dataSetName", "dsns2", "dataSourceName", DS));
		assertEquals("false", call("getDataSetNames", "dataSetName", "dsnnone", "dataSourceName", DS));
		// Fields are separated by "@": selects, computes, tables, where, order, full SQL, then
		// "|_____|" and the type. The simple and complex conditions combine to "ORDERS.ID in (1,2)
		// and ( CITY='Oslo' or CITY='Rome' )".
		assertEquals("ORDERS.ID@AMOUNT*2 as TWICE@ORDERS@ORDERS.ID in (1,2) and ( CITY='Oslo' or CITY='Rome' )@ORDERS.ID desc"
				+ "@select ORDERS.ID,AMOUNT*2 as TWICE from ORDERS where ORDERS.ID in (1,2) and ( CITY='Oslo' or CITY='Rome' ) order by ORDERS.ID desc"
				+ "@|_____|sql", call("getDataSetForModify", "datasetName", "dsns2", "dataSourceName", DS));

		// modify: fewer, more, other and the same columns; a set that does not compute is refused
		String where = " from orders where amount &gt; ? and ${cityCond}";
		assertEquals("0", save("saveDataSet", "dsnm", "complex_sql", complex("dsnm", "select id, city" + where), ""));
		// A set of the same name under dsnother must survive the modifications below, which the
		// check after them confirms.
		sql("insert into t_dataset(dataset_name,datasource_name,dataset_config_file,type) values('dsnm','dsnother','/dsnother.dsnm.xml','txt')");
		// Each modify answers a code: 1 when columns are dropped, 2 when added, 3 when replaced, 0
		// when unchanged, and Base64 "error" when the SQL fails.
		assertEquals("1", save("modifyDataSet", "dsnm", "complex_sql", complex("dsnm", "select id" + where), ""));
		assertEquals("2", save("modifyDataSet", "dsnm", "complex_sql", complex("dsnm", "select id, city, amount" + where), ""));
		assertEquals("3", save("modifyDataSet", "dsnm", "complex_sql", complex("dsnm", "select id, customer, amount" + where), ""));
		assertEquals("0", save("modifyDataSet", "dsnm", "complex_sql", complex("dsnm", "select id, customer, amount" + where), ""));
		assertEquals(b64("error"), save("modifyDataSet", "dsnm", "complex_sql", complex("dsnm", "select nosuch from orders"), ""));
		assertEquals("ID,CUSTOMER,AMOUNT", call("getDataSetFields", "dsName", "dsnm", "dataSourceName", DS));
		// a set of the same name in another data source keeps its record
		assertEquals("/dsnother.dsnm.xml txt", sql("select dataset_config_file || ' ' || type from t_dataset where datasource_name='dsnother'"));

		String text = "name,qty\napple,3";
		// The txt set stores its content in a file named after the source and set inside the data
		// manager folder.
		file = "<file>/mis2/dataManager/xml/" + DS + ".dsnt_txt.txt</file><content>" + text + "</content>";
		String xmlText = "<rows><row><name>fig</name><qty>9</qty></row></rows>";
		String cols = "<parameter type=\"11\" desc=\"d\" defaultValue=\"A,B\" paramType=\"0\">@cols</parameter></parameters>";
		// Writes an .xls with the header fruit and qty and one data row for the excel kind, whose
		// path is passed in JSON.
		File xls = TestApp.file("/mis2/dataManager/xml/dsnfruit.xls");
		HSSFWorkbook wb = new HSSFWorkbook();
		wb.createSheet("s").createRow(0).createCell(0).setCellValue("fruit");
		wb.getSheetAt(0).createRow(1).createCell(0).setCellValue("fig");
		wb.getSheetAt(0).getRow(0).createCell(1).setCellValue("qty");
		wb.write(xls);
		// The JSON is escaped with &quot; because it becomes an XML attribute value; the expected
		// edit text below unescapes it.
		String excel = "{&quot;filePath&quot;:&quot;" + xls.getPath().replace("\\", "/") + "&quot;,&quot;sheetTable&quot;:&quot;0&quot;,"
				+ "&quot;fields&quot;:[],&quot;startCol&quot;:&quot;&quot;,&quot;endCol&quot;:&quot;&quot;,&quot;startRow&quot;:&quot;&quot;,&quot;endRow&quot;:&quot;&quot;}";
		// Each row holds the set name, the kind, the inner XML, the expected fields and the
		// expected start of the edit text. A null edit text means the reply starts with the stored
		// dataset XML.
		String[][] kinds = {
				{ "dsnp", "proc", "<procedure>{call DSN_BIG(?)}</procedure><parameters><parameter type=\"1\" desc=\"m\" defaultValue=\"25\""
						+ " paramMode=\"0\" outPutName=\"\" paramType=\"0\">@min</parameter></parameters>", "ID,CUSTOMER",
						"{call DSN_BIG(?)}-_-min_|_1_|_m_|_25_|_0_|__|_0" },
				{ "dsnt", "txt", file, "name,qty", text + "\n" },
				{ "dsnb", "builtIn", "<employees><employee><number>1</number><column>k</column><type>字符串</type></employee></employees>"
						+ "<employees><employee><value0>x</value0></employee></employees>", "k",
						"<employees><employee><number>1</number><column>k</column><type>字符串</type></employee></employees>-_-"
								+ "<employees><employee><value0>x</value0></employee></employees>" },
				{ "dsnx", "xml", "<file>/mis2/dataManager/xml/" + DS + ".dsnx_xml.xml</file><content>" + xmlText.replace("<", "&lt;")
						+ "</content>", "name,qty", xmlText + "\n" },
				{ "dsnu", "custom", "<custom_class>" + Fields.class.getName() + "</custom_class><parameters>" + cols, "A,B",
						Fields.class.getName() + "-_-cols_|_11_|_d_|_A,B_|_0" },
				{ "dsnxl", "excel", "<parameters><parameter type=\"11\" desc=\"d\" paramType=\"0\" defaultValue=\"" + excel
						+ "\">@cfg</parameter></parameters>", "fruit,qty", "-_-cfg_|_11_|_d_|_" + excel.replace("&quot;", "\"") + "_|_0" },
				{ "dsne", "dsnkind", "<structures><fieldStructure field=\"A\"/><fieldStructure field=\"B\"/></structures>", "A,B", null } };
		for (String[] k : kinds) {
			String xml = "<dataset type=\"" + k[1] + "\" name=\"" + k[0] + "\" datasource=\"" + DS + "\" customDataSetClass=\""
					+ "com.ixrotor.impl.dataset.HBGSTargetDataSet\">" + k[2] + "</dataset>";
			// The xml kind gets the XML text as fileContent and every other kind gets the comma
			// text; the kind name is the assertion message.
			assertEquals(k[1], "0", save("saveDataSet", k[0], k[1], xml, "xml".equals(k[1]) ? xmlText : text));
			assertEquals(k[1], k[3], call("getDataSetFields", "dsName", k[0], "dataSourceName", DS));
			String edit = call("getDataSetForModify", "datasetName", k[0], "dataSourceName", DS);
			assertTrue(edit, edit.startsWith(k[4] == null ? "<dataset type=\"dsnkind\"" : k[4] + "|_____|" + k[1]));
		}

		// The "edit" action takes "source.set" and appends each parameter as
		// name__type__default__desc__paramType__paramExp.
		assertEquals("ORDERS.ID,ORDERS.CUSTOMER,ORDERS.AMOUNT@@ORDERS@AMOUNT > ?@@select ORDERS.ID,ORDERS.CUSTOMER,ORDERS.AMOUNT from ORDERS"
				+ " where AMOUNT > ?@min__7__15__min__0__null", TestApp.get(SERVLET, "type", "edit", "dsName", DS + ".dsns"));
		assertTrue(TestApp.get(SERVLET, "type", "getCustomDataSetConfig").contains("\"className\""));
		// Reads back the txt file the dsnt save wrote, including its trailing newline.
		assertEquals(text + "\n", call("getTxtOrXmlContent", "filePath",
				TestApp.file("/mis2/dataManager/xml/" + DS + ".dsnt_txt.txt").getPath(), "fileType", "txt"));
		// a file outside the web app is not read
		File outside = File.createTempFile("dsnout", ".txt");
		Files.write(outside.toPath(), "outside".getBytes(StandardCharsets.UTF_8));
		assertEquals("", call("getTxtOrXmlContent", "filePath", outside.getPath(), "fileType", "txt"));
		// A missing workbook answers "fail".
		assertEquals("fail", call("getsheettables", "excelPath", "/dsn/none.xls"));
	}

	@Test
	public void designerInfoOfEveryKindClosesItsConnections() throws Exception {
		String sessions = "select count(*) from information_schema.sessions";
		// Session count of the H2 database before the saves; it must match afterwards.
		String before = sql(sessions);
		String[][] kinds = { { "dsnip", "proc", "<procedure>{call DSN_BIG(?)}</procedure><parameters><parameter type=\"1\" desc=\"m\""
				+ " defaultValue=\"25\" paramMode=\"0\" outPutName=\"\" paramType=\"0\">@min</parameter></parameters>", "" },
				{ "dsnit", "txt", "<file>/mis2/dataManager/xml/" + DS + ".dsnit_txt.txt</file><content>a,b\n1,2</content>", "a,b\n1,2\n" },
				{ "dsnix", "xml", "<file>/mis2/dataManager/xml/" + DS + ".dsnix_xml.xml</file><content>&lt;r&gt;&lt;w&gt;&lt;a&gt;1"
						+ "&lt;/a&gt;&lt;/w&gt;&lt;/r&gt;</content>", "<r><w><a>1</a></w></r>\n" },
				{ "dsnis", "sql", ORDERS, "" }, { "dsnic", "complex_sql", "<sql>select id from orders</sql>", "" },
				{ "dsnib", "builtIn", "<employees><employee><number>1</number><column>k</column><type>字符串</type></employee></employees>"
						+ "<employees><employee><value0>x</value0></employee></employees>", "" },
				{ "dsniu", "custom", "<custom_class>" + Fields.class.getName() + "</custom_class><parameters><parameter type=\"11\" desc=\"d\""
						+ " defaultValue=\"A\" paramType=\"0\">@cols</parameter></parameters>", "" },
				{ "dsnie", "dsnkind", "<structures><fieldStructure field=\"A\"/></structures>", "" } };
		for (String[] k : kinds) {
			// Each kind is saved with returnInfo so that the servlet builds its column info, the
			// step that opens connections.
			String reply = TestApp.post(SERVLET, "type", "saveDataSet", "dataSetName", b64(k[0]), "dataSourceName", b64(DS),
					"dataSetType", b64(k[1]), "returnInfo", "true", "saveConfig", "true", "roleType", "public", "content",
					b64("<dataset type=\"" + k[1] + "\" name=\"" + k[0] + "\" datasource=\"" + DS + "\" customDataSetClass=\""
							+ "com.ixrotor.impl.dataset.HBGSTargetDataSet\">" + k[2] + "</dataset>"),
					"fileContent", b64(k[3]), "macroInfo", b64(""));
			// Each kind must succeed with code 0 and describe at least one column.
			assertTrue(k[1] + ": " + reply, reply.endsWith("--__--0") && unb64(reply.substring(0, reply.indexOf("--__--"))).contains("<column "));
		}
		assertEquals(before, sql(sessions));
	}

	@Test
	public void keepsParametersAndMacros() throws Exception {
		// A set-level macro and a report-level macro are saved; getMacros prefers the report entry
		// and falls back to the set entry for another report.
		call("saveMacros", "dataSetName", "dsns", "dataSourceName", DS, "json", "{\"m\":1}");
		call("saveMacrosForReport", "reportName", "/dsnr.raq", "dataSetName", "dsns", "dataSourceName", DS, "json", "{\"m\":2}");
		assertEquals("{\"m\":2}", call("getMacros", "reportName", "/dsnr.raq", "dataSetName", "dsns", "dataSourceName", DS));
		assertEquals("{\"m\":1}", call("getMacros", "reportName", "/dsnother.raq", "dataSetName", "dsns", "dataSourceName", DS));
		// Neither entry exists for an unknown set and report, so the reply is empty.
		assertEquals("", call("getMacros", "reportName", "none", "dataSetName", "dsnnone", "dataSourceName", DS));
		// A macro comes back as name-_-value-_-description-_-type.
		assertEquals("cityCond-_-city='Oslo'-_-c-_-0", call("getTableMacros", "dataSetName", "dsnc", "dataSourceName", DS));
		assertTrue(call("getExp", "dataSetName", "dsnc", "dataSourceName", DS).endsWith("-_-min_|_7_|__|_min_|_5_|_0_|_null_|_true_|_null_|_null-_-cityCond_|_0_|_c_|_city='Oslo'_|_null_|_null"));

		assertEquals("", call("saveParamInfo", "fileName", "dsnparam.json", "paramInfo", "{\"p\":1}"));
		assertTrue(TestApp.file("/mis2/dataManager/xml/dsnparam.json").exists());
		// A file name with a parent-directory step is refused with Base64 "error".
		assertEquals(b64("error"), call("saveParamInfo", "fileName", "../dsnout.json", "paramInfo", "{}"));

		String link = "{\"shortLink\":\"dsnL\",\"paramName\":\"p\",\"fieldArr\":[{\"sourceName\":\"" + DS + "\",\"setName\":\"dsns\",\"fieldName\":\"ID\"},"
				+ "{\"sourceName\":\"" + DS + "\",\"setName\":\"dsns\",\"fieldName\":\"AMOUNT\"}]}";
		assertEquals("success", call("saveParamAndFieldExp", "jsonStr", link));
		// Saving the same link twice leaves one row per field (two in all), not four.
		assertEquals("success", call("saveParamAndFieldExp", "jsonStr", link));
		assertEquals("2", sql("select count(*) from rt_ngr_dsfieldlink where Short_Link='dsnL' and Param_Name='p'"));
		// A field entry without set and field name is refused with "fail".
		assertEquals("fail", call("saveParamAndFieldExp", "jsonStr", "{\"shortLink\":\"dsnL\",\"paramName\":\"p\",\"fieldArr\":[{\"sourceName\":\"" + DS + "\"}]}"));

		String xml = call("getDataSetXML", "dataSourceName", DS, "dataSetName", "dsns", "xmlInfo", "");
		// The rebuilt XML adds each select's dataType and marks the parameter as a data set
		// parameter.
		assertTrue(xml, xml.contains("<select field=\"ORDERS.AMOUNT\" alias=\"\" width=\"\" dataType=\"7\" />")
				&& xml.contains("isDsParam=\"true\">@min</parameter>"));
		assertTrue(call("getDataSetXMLPrivate", "datasetXML", "<dataset name=\"p\" datasource=\"d\"><parameters>"
				+ "<parameter type=\"1\" isDsParam=\"false\">@x</parameter></parameters></dataset>").contains("isDsParam=\"false\">@x<"));
	}

	@Test
	public void keepsFieldDisplayAndEditStyles() throws Exception {
		// The second save for ID replaces the first, so getConfig answers
		// dispType@dispRefDS@dispDefine of the later one.
		assertEquals("success", call("saveShowValue", "dsName", "dsns", "dataSourceName", DS, "columnName", "ID", "dispType", "1",
				"dispDefine", "1,one", "dispRefDS", ""));
		assertEquals("success", call("saveShowValue", "dsName", "dsns", "dataSourceName", DS, "columnName", "ID", "dispType", "2",
				"dispDefine", "x", "dispRefDS", "dsnc"));
		assertEquals("2@dsnc@x", call("getConfig", "dsName", "dsns", "dataSourceName", DS, "columnName", "ID"));
		assertEquals("success", call("saveEditStyle", "dsName", "dsns", "dataSourceName", DS, "columnName", "AMOUNT",
				"editor", "num", "editorArg", "2", "editorConfig", "c", "editorConfigArg", "ca"));
		// Edit style comes back as editor@editorArg@editorConfig@editorConfigArg.
		assertEquals("num@2@c@ca", call("getEditStyleConfig", "dsName", "dsns", "dataSourceName", DS, "columnName", "AMOUNT"));
		// display settings of a field with an edit style go into the same row
		assertEquals("success", call("saveShowValue", "dsName", "dsns", "dataSourceName", DS, "columnName", "AMOUNT", "dispType", "1",
				"dispDefine", "1,one", "dispRefDS", ""));
		assertEquals("success", call("saveShowValue", "dsName", "dsns", "dataSourceName", DS, "columnName", "AMOUNT", "dispType", "2",
				"dispDefine", "x", "dispRefDS", "dsnc"));
		assertEquals("2@dsnc@x", call("getConfig", "dsName", "dsns", "dataSourceName", DS, "columnName", "AMOUNT"));
		// After the display settings are saved for AMOUNT, its edit style is still there, so both
		// live in one record.
		assertEquals("num@2@c@ca", call("getEditStyleConfig", "dsName", "dsns", "dataSourceName", DS, "columnName", "AMOUNT"));

		// Registering table CITYT and its CUSTOMER field lets a table column edit style be saved
		// for it.
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_DataSource,Table_Schema) values(96702,'CITYT','" + DS + "','PUBLIC')");
		sql("insert into T_EDS_DBField(Field_ID,Table_ID,Field_Name) values(96702,96702,'CUSTOMER')");
		assertEquals("success", call("saveEditStyleForTableColumn", "tableName", "CITYT", "dataSourceName", DS, "schemaName", "PUBLIC",
				"columnName", "CUSTOMER", "editor", "sel", "editorArg", "a", "editorConfig", "b", "editorConfigArg", "c"));
		String json = call("getTableColumnEditStyleConfig", "tableName", "CITYT", "dataSourceName", DS, "schemaName", "PUBLIC",
				"columnName", "CUSTOMER");
		// The editor value comes back Base64-encoded in the JSON reply.
		assertEquals(b64("sel"), new org.json.JSONObject(json).getString("editor"));
		// Copies the table column edit styles onto the set's fields of the same name; CUSTOMER
		// gets sel, and ID has no table style.
		call("saveDSFieldEditStyle", "dataSourceName", DS, "dataSetName", "dsns", "schemaName", "PUBLIC", "tableNames", "CITYT",
				"fieldNames", "CUSTOMER,ID");
		assertEquals("sel@a@b@c", call("getEditStyleConfig", "dsName", "dsns", "dataSourceName", DS, "columnName", "CUSTOMER"));
	}

	@Test
	public void listsDataSetsAndFields() throws Exception {
		// Wrapping the list in commas matches dsns as a whole name, not as part of another name.
		assertTrue(("," + call("getDataSets", "dataSourceName", DS) + ",").contains(",dsns,"));
		assertEquals("ID,CUSTOMER,AMOUNT", call("getDataSetFields", "dsName", "dsns", "dataSourceName", DS));
		assertEquals("", call("getDataSetFields", "dsName", "dsnnone", "dataSourceName", DS));
		assertTrue(call("getDatasetBySourceName", "sourceName", DS).contains("{\"set\":\"dsns\",\"alias\":\"dsns\"}"));
		assertEquals("{\"fieldArr\":[{\"field\":\"ID\",\"alias\":\"ID\"},{\"field\":\"CUSTOMER\",\"alias\":\"CUSTOMER\"},"
				+ "{\"field\":\"AMOUNT\",\"alias\":\"AMOUNT\"}]}",
				call("getDatasetFieldBySourceNameAndDataset", "sourceName", DS, "setName", "dsns"));
	}

	@Test
	public void debugsDataSets() throws Exception {
		assertTrue(unb64(call("getDataSetList")).contains(DS + ".dsnc"));
		// The set info splits on "_|_": index 2 is the SQL with " 1=1 " inserted, and index 3 is
		// the parameter list.
		String[] info = unb64(call("getDataSetInfo", "fileName", DS + ".dsns")).split("_\\|_");
		assertEquals("select ORDERS.ID,ORDERS.CUSTOMER,ORDERS.AMOUNT from ORDERS where  1=1  and AMOUNT > ?", info[2]);
		// A parameter is name-_-paramType-_-type-_-Base64 default-_--_-param, here min with
		// default 15.
		assertEquals("min-_-0-_-7-_-" + b64("15") + "-_--_-param", info[3]);
		String xml = complex("select id from orders where amount &gt; ? and ${cityCond}");
		// Parameters and macros follow the XML and the unexpanded SQL, and each macro default is
		// Base64-encoded and tagged "macro".
		assertEquals("_|_" + xml + "_|_select id from orders where amount > ? and ${cityCond}_|_min-_-0-_-7-_-" + b64("5")
				+ "-_--_-param_|_cityCond-_-0-_--_-" + b64("city='Oslo'") + "-_--_-macro", unb64(call("calcDataSet", "xmlInfo", xml)));
		assertTrue(unb64(call("getDebugDataForComplexSql", "content", xml, "macroInfo", "", "dataSourceName", DS))
				.startsWith(DS + "-_-临时调试数据集_|_"));

		// A debug save answers "success", and a name with a parent-directory step answers empty
		// text.
		assertEquals("success", unb64(call("saveDebugInfo", "fileName", "dsndbg", "configXML", "<d>1</d>")));
		assertEquals("", unb64(call("saveDebugInfo", "fileName", "../dsndbg", "configXML", "<d/>")));
		String name = null;
		// The stored debug name starts with "dsndbg_"; the loop keeps the last such entry in the
		// list for the read below.
		for (String n : unb64(call("getDebugNameList")).split(",")) {
			name = n.startsWith("dsndbg_") ? n : name;
		}
		assertEquals("<d>1</d>", unb64(call("getDebugInfo", "fileName", name)));

		// chooseCommonQuery answers the text after "|_|" without the trailing ";": "head|_|{...};"
		// gives "{...}".
		Files.write(TestApp.file("/mis2/dataManager/xml/dsncq.txt").toPath(), "head|_|{\"groups\":[]};".getBytes(StandardCharsets.UTF_8));
		assertEquals("{\"groups\":[]}", unb64(call("chooseCommonQuery", "filePath", "/mis2/dataManager/xml/dsncq.txt")));
		Files.write(TestApp.file("/mis2/dataManager/xml/dsnres.xml").toPath(), ("<res><realDataset>&lt;dataset type=\"sql\" "
				+ "name=\"r\"&gt;&lt;sql&gt;select 1&lt;/sql&gt;&lt;/dataset&gt;</realDataset></res>").getBytes(StandardCharsets.UTF_8));
		sql("insert into t_res(res_id,res_type) values(96703,12)");
		// The reply holds the resource name, the unescaped dataset XML, its SQL and two empty
		// parts, joined by "_|_".
		assertEquals("dsnres_|_<dataset type=\"sql\" name=\"r\"><sql>select 1</sql></dataset>_|_select 1_|__|_", unb64(call("chooseRes",
				"resID", "96703", "resName", "dsnres", "resPath", "/mis2/dataManager/xml/dsnres.raq")));
	}

	@Test
	public void comparesChanges() throws Exception {
		String xml = "<dataset type=\"complex_sql\" name=\"dsnc\" datasource=\"" + DS + "\"><sql>select id, customer from orders "
				+ "where amount &gt; ? and city = ?</sql><parameters><parameter type=\"7\" desc=\"min\" defaultValue=\"5\" paramType=\"0\" paramExp=\"\">@min</parameter>"
				+ "<parameter type=\"11\" desc=\"c\" defaultValue=\"x\" paramType=\"0\" paramExp=\"\">@c</parameter></parameters></dataset>";
		// The sent XML is compared with the saved dsnc, so its extra parameter c and field
		// CUSTOMER count as deleted, and the saved CITY and cityCond count as added.
		String diff = unb64(call("compareDataSetChange", "dataSetInfos", xml + "_|_"));
		assertTrue(diff, diff.startsWith(DS + "_|_dsnc_|_删除参数\"c\"") && diff.contains("删除字段\"CUSTOMER\"")
				&& diff.contains("新增字段\"CITY\"") && diff.endsWith("新增宏\"cityCond\""));
		// a kept parameter without paramExp, a kept macro without description
		String sqlSet = "<dataset type=\"sql\" name=\"dsns\" datasource=\"" + DS + "\">" + ORDERS + "<condition><and type=\"simple\" exp=\"AMOUNT &gt; ?\"/>"
				+ "</condition><parameters><parameter type=\"7\" desc=\"min\" defaultValue=\"9\" paramType=\"0\">@min</parameter></parameters></dataset>";
		// Two sets are sent joined by "-_-". Each result is
		// source_|_set_|_parameters_|_fields_|_macros, with min going from 9 to 15 and cityCond
		// from Rome to Oslo.
		assertEquals(DS + "_|_dsns_|_参数\"min\"改变(参数值由\"9\"更新为\"15\")_|__|_-_-" + DS + "_|_dsnc_|__|__|_宏\"cityCond\"改变(宏值由\"city='Rome'\"更新为\"city='Oslo'\")",
				unb64(call("compareDataSetChange", "dataSetInfos", sqlSet + "-_-" + complex("select id, city from orders where amount &gt; ? and ${cityCond}").replace("Oslo", "Rome"))));
		String filter = "\"compare\":\"=\",\"editor\":\"e\",\"condition\":\"\",\"editorArg\":\"\",\"editorConfig\":\"\",\"editorConfigArg\":\"\","
				+ "\"leftBrace\":\"\",\"rightBrace\":\"\",\"logic\":\"and\",\"row\":\"1\",\"width\":\"9\",\"height\":\"1\"}";
		String old = "{\"groups\":[{\"name\":\"g\",\"filters\":[{\"name\":\"a\",\"dataType\":\"7\",\"title\":\"A\"," + filter
				+ ",{\"name\":\"b\",\"dataType\":\"7\",\"title\":\"B\"," + filter + "]},{\"name\":\"h\",\"filters\":[]}]}";
		// The reply splits on "_|_" into a query JSON and a change text.
		String[] rlt = unb64(call("compareCommonQueryChange", "oldCommonQuery", old, "newCommonQuery",
				"{\"groups\":[{\"name\":\"g\",\"filters\":[{\"name\":\"a\",\"dataType\":\"7\",\"title\":\"new\"}]}]}")).split("_\\|_");
		// The filter kept in both queries keeps its old title "A" in the returned JSON.
		assertEquals("A", new org.json.JSONObject(rlt[0]).getJSONArray("groups").getJSONObject(0).getJSONArray("filters")
				.getJSONObject(0).getString("title"));
		// The removed filter b and group h are each reported, and each note ends with ";".
		assertEquals("组【g】中删除字段【b】;删除组【h】;", rlt[1]);
	}
}
