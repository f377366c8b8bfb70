/*
 * Runs the parts that the reporting engine or the settings load by class name inside the started
 * test app, the way the engine or DataServlet calls them. Before each test the app is started and
 * its class loader becomes the thread's context loader. After each test the current request is
 * ended and the old loader is put back. Tests seed system tables with sql(...), register H2 data
 * sources and write data set XML files under /mis2/dataManager/xml. signIn and request build the
 * session and request as dynamic proxies, and signIn hands the request to RequestUtil so that code
 * reading the current request sees that user.
 */
package com.ixrotor.ngr.data;

import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ixrotor.dauc.AloneFilterMatcher;
import com.ixrotor.dauc.DAUCFilter;
import com.ixrotor.dauc.DAUCUtils;
import com.ixrotor.dauc.IUserIdentify;
import com.ixrotor.dauc.MacroDaucFuntion;
import com.ixrotor.factory.CreateDataSetTree;
import com.ixrotor.interfaces.IDataSetTree;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.common.ResourceSystem;
import com.ixrotor.ngr.data.example.AboFileDataSetManager;
import com.ixrotor.ngr.data.example.DMDBManager;
import com.ixrotor.ngr.data.example.DMDataSetManager;
import com.ixrotor.ngr.data.example.FileAliasManager;
import com.ixrotor.ngr.data.example.FileDBManager;
import com.ixrotor.ngr.data.example.FileDataSetManager;
import com.ixrotor.ngr.data.model.DataSetFacotry;
import com.ixrotor.schedule.utils.RequestUtil;
import com.ixrotor.testing.TestApp;
import com.runqian.mis2.access.UserInfo;
import com.runqian.report4.dataset.CustomDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;

/**
 * The parts that the reporting engine or the settings load by class name, called the way the
 * engine or DataServlet calls them, inside the running test app.
 */
public class EnginePartsTest {

	/**
	 * The context loader found before each test, put back in leaveApp so the app's loader does not
	 * stay on the thread for whatever runs next.
	 */
	private ClassLoader oldLoader;

	/** The code under test reaches the system database through the web app's JNDI names. */
	@Before
	public void enterApp() throws Exception {
		// The old loader must be read before the swap below, or leaveApp would restore the app
		// loader instead of the caller's.
		TestApp.start();
		oldLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(TestApp.appLoader());
	}

	@After
	public void leaveApp() {
		// Pairs with the requestInitialized call made by every signIn, ending the current request
		// before the loader is restored.
		new RequestUtil().requestDestroyed(null);
		Thread.currentThread().setContextClassLoader(oldLoader);
	}

	@Test
	public void daucMacroFunctionAndMatcherBuildTheSignedInUsersFilter() throws Exception {
		// Three orders: (1,'a',5), (2,'b',20), (3,'a',30), which the filter traces below count
		// against.
		TestApp.addDataSource("engdauc", "create table ORDERS(ID int, CUST varchar(10), AMOUNT int)",
				"insert into ORDERS values(1,'a',5),(2,'b',20),(3,'a',30)");
		// User engu1 is put in role 9111 and org 9112, and table 9111 is registered for ORDERS on
		// engdauc, so filters can be tied to this user both directly and through a role.
		sql("insert into rt_roleuser values('engu1',9111)");
		sql("insert into rt_orguser values('engu1',9112)");
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_DataSource,Table_Schema) values(9111,'ORDERS','engdauc','PUBLIC')");
		sql("insert into t_dbtable values(9111,'engdauc','ORDERS')");
		// Filter 9111 (AMOUNT > 10) goes to the user directly at 9111's user link, and filter 9112
		// (CUST = 'a') goes to role 9111; the lower-case table name on 9112 must still match, as
		// the two-filter assertions require.
		sql("insert into t_dauc_filter values(9111,9111,'AMOUNT > 10','ORDERS','" + filterJson(3, "AMOUNT", 4, "10") + "')");
		sql("insert into t_dauc_filter values(9112,9111,'CUST = ''a''','orders','" + filterJson(1, "CUST", 11, "a") + "')");
		sql("insert into rt_user_filter values('engu1',9111)");
		sql("insert into rt_role_filter values(9111,9112)");

		HttpSession session = signIn("engu1", new HashMap<String, String>());
		// The macro joins the user's filters with " or ", each in parentheses, so two filters
		// split into exactly two parts.
		String exp = macro("engdauc.ORDERS");
		assertTrue(exp, exp.contains("(AMOUNT > 10)") && exp.contains("(CUST = 'a')"));
		assertEquals(2, exp.split(" or ").length);
		// a table without filters named beside one with filters leaves the filters in force
		assertEquals(exp, macro("engdauc.CUSTOMER,engdauc.ORDERS"));
		// A table with no filters gives the pass-all term "(1=1) ".
		assertEquals("(1=1) ", macro("engdauc.CUSTOMER"));
		HttpSession root = signIn("root", new HashMap<String, String>());
		// Root is tied to neither filter, and the macro answers with one "(1=0)" term for each of
		// the table's two filters, so nothing passes.
		assertEquals("(1=0) or (1=0) ", macro("engdauc.ORDERS"));
		assertEquals("(1=1) ", macro("engdauc.CUSTOMER"));
		IUserIdentify identify = DAUCUtils.getUserIdentifyInstance();
		// Serialising root's identity and reading it back must give an empty role array rather
		// than a missing one.
		assertEquals(0, ((int[]) identify.unserialize(identify.serialize(identify.getUserIdentity(root))).get("sys_Roles")).length);
		String signedIn = identify.serialize(identify.getUserIdentity(session));
		// Serialise, unserialise and serialise again must give the same text for a signed-in user,
		// so the form survives being stored and read back.
		assertEquals(signedIn, identify.serialize(identify.unserialize(signedIn)));

		Map<String, Object> user = DAUCUtils.getUserIdentifyInstance().getUserIdentity(session);
		// The configured matcher finds both filters for engu1, while AloneFilterMatcher finds none
		// for the same table and user.
		List<DAUCFilter> filters = DAUCUtils.getMatcherClassInstance().getFilters("engdauc", "ORDERS", "s", user);
		assertEquals(2, filters.size());
		assertTrue(new AloneFilterMatcher().getFilters("engdauc", "ORDERS", "s", user).isEmpty());
		SQLDataSetConfig config = new SQLDataSetConfig();
		config.setName("s");
		config.setDataSourceName("engdauc");
		config.setSQL("select ID from ORDERS");
		// Filters narrow the data set as a whole. AMOUNT > 10 keeps IDs 2 and 3 and CUST = 'a'
		// keeps 1 and 3, so only ID 3 passes both and one row remains, even though the macro text
		// joins them with or.
		DataSet ds = DAUCUtils.calcDataSet(config, new Context(), user, new HashMap<String, Object>());
		assertEquals(1, ds.getRowCount());
		assertEquals("3", String.valueOf(ds.getRowData(1)[0]));
		// the filters hold over each branch of an OR in the WHERE, before its ORDER BY
		config.setSQL("select ID from ORDERS where ID = 3 or ID = 2 order by ID");
		assertEquals(1, DAUCUtils.calcDataSet(config, new Context(), user, new HashMap<String, Object>()).getRowCount());
		// a WHERE on its own line is found, and a new WHERE goes before the ORDER BY
		config.setSQL("select ID from ORDERS\nwhere ID = 3 or ID = 2");
		assertEquals(1, DAUCUtils.calcDataSet(config, new Context(), user, new HashMap<String, Object>()).getRowCount());
		// With no WHERE at all, one must be made and placed before the ORDER BY for the query to
		// stay valid.
		config.setSQL("select ID from ORDERS order by ID");
		assertEquals(1, DAUCUtils.calcDataSet(config, new Context(), user, new HashMap<String, Object>()).getRowCount());
		// a filter's parameter is bound after those of the WHERE
		sql("insert into t_dauc_filter values(9113,9111,'CUST = @{cust<string>}','ORDERS','" + filterJson(1, "CUST", 11, "a") + "')");
		sql("insert into rt_user_filter values('engu1',9113)");
		// The statement's own ? is declared through addParam and filled from minAmount, while the
		// filter's cust comes from the same context.
		config.setSQL("select ID from ORDERS where AMOUNT > ?");
		config.addParam("minAmount", (byte) 1);
		Context params = new Context();
		params.setParamValue("minAmount", 25);
		params.setParamValue("cust", "a");
		// The WHERE's ? binds to 25 and the filter's to 'a'; in the reverse order 'a' would meet
		// AMOUNT. AMOUNT > 25 keeps only ID 3, which also passes all three filters, so one row
		// with ID 3 is expected.
		ds = DAUCUtils.calcDataSet(config, params, user, new HashMap<String, Object>());
		assertEquals(1, ds.getRowCount());
		assertEquals("3", String.valueOf(ds.getRowData(1)[0]));
		// the start-up upgrade turns registered tables and data sets into resources: leave none behind
		sql("delete from T_EDS_DBTable where Table_ID=9111");
	}

	@Test
	public void engineRunsTheDataSetFactoriesThroughItsCustomFactory() throws Exception {
		// Table T holds (1,'a') and (2,'b').
		TestApp.addDataSource("engref", "create table T(ID int, NAME varchar(10))", "insert into T values(1,'a'),(2,'b')");
		SQLDataSetConfig real = new SQLDataSetConfig();
		real.setName("saved");
		real.setDataSourceName("engref");
		real.setSQL("select * from T order by ID");
		// A refer config wraps the saved SQL config. Going through CustomDataSetFactory it yields
		// the real set's rows, and row indexes start at 1, so row 2, column 1 is 'b'.
		ReferDataSetConfig refer = new ReferDataSetConfig();
		refer.setName("ref");
		refer.setRealDataset(real);
		DataSet ds = new CustomDataSetFactory().createDataSet(new Context(), refer, true);
		assertEquals(2, ds.getRowCount());
		assertEquals("b", ds.getRowData(2)[1]);
		// A complex SQL config whose macro m has no value still runs and keeps only ID 2 through
		// ID > 1. Its stored SQL must stay unchanged afterwards, so the substitution works on a
		// copy of the text.
		CSQLDataSetConfig complex = new CSQLDataSetConfig();
		complex.setDataSourceName("engref");
		complex.setSQL("select * from T where ${m} and ID > 1");
		refer.setRealDataset(complex);
		assertEquals(1, new CustomDataSetFactory().createDataSet(new Context(), refer, true).getRowCount());
		assertEquals("select * from T where ${m} and ID > 1", complex.getSQL());
		// a procedure data set read from its stored definition is called with its parameters
		DataSetConfig proc = DataSetFacotry.importXML("<dataset type=\"proc\" name=\"p\" datasource=\"engref\">"
				+ "<procedure>{call ABS(CAST(? AS INT))}</procedure><parameters>"
				+ "<parameter type=\"1\" paramType=\"0\" paramMode=\"0\">@x</parameter></parameters></dataset>").getConfig();
		Context ctx = new Context();
		// The fresh context gets engref's connection factory copied from the initial context so
		// the procedure factory can open a connection; x = "-3" makes ABS return 3.
		ctx.setConnectionFactory("engref", Context.getInitCtx().getConnectionFactory("engref"));
		ctx.setParamValue("x", "-3");
		assertEquals("3", String.valueOf(new ProcDataSetFactory().createDataSet(ctx, proc, true).getRowData(1)[0]));

		// A custom factory loaded by class name with three arguments; the row, column and cell
		// counts are pinned as the test expects them.
		CustomDataSetConfig target = custom("com.ixrotor.impl.dataset.HBGSTargetDataSet", "1=1", "m1=x>0", "a,b");
		ds = new CustomDataSetFactory().createDataSet(new Context(), target, true);
		assertEquals(10, ds.getRowCount());
		assertEquals(2, ds.getColCount());
		assertEquals(6, ds.getRowData(3)[1]);
		// The same factory with only one argument gives null rather than a data set.
		assertNull(new CustomDataSetFactory().createDataSet(new Context(), custom(target.getFactoryClass(), "1=1"), true));

		// A sheet of one header row and three data rows: ID/NAME, 1/a, 2/b, 3/c.
		File xls = File.createTempFile("i11", ".xls");
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet();
		String[][] cells = { { "ID", "NAME" }, { "1", "a" }, { "2", "b" }, { "3", "c" } };
		for (int i = 0; i < cells.length; i++) {
			Row row = sheet.createRow(i);
			row.createCell(0).setCellValue(cells[i][0]);
			row.createCell(1).setCellValue(cells[i][1]);
		}
		try (FileOutputStream out = new FileOutputStream(xls)) {
			wb.write(out);
		}
		// Reading starts at sheet row 3 and column B with open ends, which leaves rows 2/b and 3/c
		// and only the NAME column, hence 2 rows, 1 column and "c" in row 2. Backslashes become
		// slashes so the path stays valid inside the JSON string.
		String json = "{\"filePath\":\"" + xls.getAbsolutePath().replace("\\", "/") + "\",\"sheetTable\":\"0\","
				+ "\"fields\":[{\"fieldName\":\"ID\",\"fieldType\":\"11\"},{\"fieldName\":\"NAME\",\"fieldType\":\"11\"}],"
				+ "\"startCol\":\"B\",\"endCol\":\"\",\"startRow\":\"3\",\"endRow\":\"\"}";
		ds = new CustomDataSetFactory().createDataSet(new Context(), custom("com.ixrotor.impl.dataset.ExcelDataSet", json), true);
		assertEquals(2, ds.getRowCount());
		assertEquals(1, ds.getColCount());
		assertEquals("c", ds.getRowData(2)[0]);
		// The excel type from stored XML passes its JSON through a parameter's valueExp and is
		// still built by CustomDataSetFactory.
		DataSetConfig excel = DataSetFacotry.importXML("<dataset type=\"excel\" name=\"e\" datasource=\"engref\"><parameters>"
				+ "<parameter name=\"cfg\" valueExp='" + json + "'/></parameters></dataset>").getConfig();
		assertEquals(2, new CustomDataSetFactory().createDataSet(new Context(), excel, true).getRowCount());
		// Once the workbook file is gone, the same config yields null instead of throwing.
		assertTrue(xls.delete());
		assertNull(new CustomDataSetFactory().createDataSet(new Context(), custom("com.ixrotor.impl.dataset.ExcelDataSet", json), true));
	}

	@Test
	public void alternativeManagersAnswerTheBrowseAndPickJobsFromTheirOwnBacking() throws Exception {
		// The source engdm holds two tables, ORDERS and ITEMS.
		TestApp.addDataSource("engdm", "create table ORDERS(ID int, CUST varchar(10))", "create table ITEMS(ID int)");
		// Sets a and b belong to engdm. Set c sits on engdm0, whose file name begins with "engdm",
		// and must not be listed for engdm.
		writeSet("engdm", "a");
		writeSet("engdm", "b");
		writeSet("engdm0", "c");
		// Every manager below reads the user from this request's session.
		HttpServletRequest req = request(new HashMap<String, String>(), signIn("root", new HashMap<String, String>()));

		IDBManager dm = new DMDBManager();
		assertTrue(dm.getDataSources(req).contains("engdm"));
		assertTrue(dm.getDBSchemas(req, "engdm").contains("PUBLIC"));
		assertEquals(Arrays.asList("CUST", "ID"), sorted(dm.getDBFields(req, "engdm", "PUBLIC", "ORDERS")));
		assertNull(dm.getDataSource("engnosuch"));
		dm.release();
		// The three file-backed managers must agree: sets a and b only, with a saved sql set
		// reporting type 3, and an unknown name giving null.
		for (IDataSetManager sets : new IDataSetManager[] { new DMDataSetManager(), new FileDataSetManager(), new AboFileDataSetManager() }) {
			assertEquals(sets.getClass().getName(), Arrays.asList("a", "b"), sorted(sets.getDataSets(req, "engdm")));
			assertEquals(3, sets.getDataSet("engdm", "b").getType());
			assertNull(sets.getDataSet("engdm", "zz"));
		}

		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so
		// FileDBManager opening its own connection to "example" sees ENGT.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", "sa", "")) {
			con.createStatement().execute("create table if not exists ENGT(K int, V varchar(5))");
			IDBManager file = new FileDBManager();
			assertTrue(file.getDataSources(req).contains("example"));
			assertTrue(file.getDBTables(req, "example", "PUBLIC").contains("ENGT"));
			assertEquals(Arrays.asList("K", "V"), file.getDBFields(req, "example", "PUBLIC", "ENGT"));
			assertNull(file.getDataSource("engnosuch"));
			IAliasManager alias = new FileAliasManager();
			assertEquals("example", alias.getDataSourceAlias("example", "x"));
		}

		// TDBDataSetManager lists sets from t_dataset rows, not from the files written above, so
		// file set a is unknown to it.
		sql("insert into t_dataset(dataset_name,datasource_name,type) values('t1','engdm','sql'),('t2','engdm','xml')");
		IDBManager tdb = new TDBDBManager();
		assertEquals("root", tdb.getUserId(req));
		assertEquals(Arrays.asList("ITEMS", "ORDERS"), sorted(tdb.getDBTables(req, "engdm", "PUBLIC")));
		assertTrue(tdb.getDBTables(req, "engnosuch", "PUBLIC").isEmpty());
		IDataSetManager tdbSets = new TDBDataSetManager();
		assertEquals(Arrays.asList("t1", "t2"), sorted(tdbSets.getDataSets(req, "engdm")));
		assertEquals(DataSetType.getByteByString("xml"), tdbSets.getDataSet("engdm", "t2").getType());
		assertNull(tdbSets.getDataSet("engdm", "a"));

		// engu2 may use engdm, is granted ORDERS (1) and denied ITEMS (-1), so the FTP manager
		// lists one source and only ORDERS.
		sql("insert into t_user_datasource_privilege(user_id,datasource_name,privilege_symbol) values('engu2','engdm',1)");
		sql("insert into t_user_table_privilege(user_id,datasource_name,mode_name,table_name,privilege_symbol)"
				+ " values('engu2','engdm','PUBLIC','ORDERS',1),('engu2','engdm','PUBLIC','ITEMS',-1)");
		req = request(new HashMap<String, String>(), signIn("engu2", new HashMap<String, String>()));
		IDBManager ftp = new NGRDBManagerForFTP();
		assertEquals("engu2", ftp.getUserId(req));
		assertEquals(Arrays.asList("engdm"), ftp.getDataSources(req));
		assertEquals(Arrays.asList("ORDERS"), ftp.getDBTables(req, "engdm", "PUBLIC"));
		assertTrue(ftp.getDBSchemas(req, "engdm").contains("PUBLIC"));
		ftp.release();
		sql("delete from t_dataset where datasource_name='engdm'");
	}

	@Test
	public void ngrAndTdbManagersCloseTheirConnectionsKeepRowFiltersWholeAndRunMacroSql() throws Exception {
		TestApp.addDataSource("engngr", "create table ORDERS(ID int, CUST varchar(10))");
		HttpServletRequest req = request(new HashMap<String, String>(), signIn("root", new HashMap<String, String>()));
		NGRDBManager ngr = new NGRDBManager();
		// Counting H2 sessions before and after the manager calls checks that each connection they
		// open is closed again; an unclosed one would raise the count.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:engngr;DB_CLOSE_DELAY=-1", "sa", "")) {
			String sessions = "select count(*) from information_schema.sessions";
			ResultSet rs = con.createStatement().executeQuery(sessions);
			rs.next();
			int before = rs.getInt(1);
			assertEquals(Arrays.asList("CUST", "ID"), sorted(ngr.getDBFields(req, "engngr", "PUBLIC", "ORDERS")));
			assertTrue(new TDBDBManager().getDBSchemas(req, "engngr").contains("PUBLIC"));
			rs = con.createStatement().executeQuery(sessions);
			rs.next();
			assertEquals(before, rs.getInt(1));
		}
		assertTrue(ngr.getDBTables(req, "engnosuch", "PUBLIC").isEmpty());
		// under privilege control, the all-schemas option and no schema list the tables granted in any schema
		sql("insert into t_user_table_privilege values('engu4','engngr','PUBLIC','ORDERS',1)");
		// The NGR and FTP managers read dataSource and schema as Base64 from the request.
		Map<String, String> params = new HashMap<String, String>();
		params.put("dataSource", TestApp.b64("engngr"));
		params.put("schema", TestApp.b64("全部"));
		HttpServletRequest mine = request(params, signIn("engu4", new HashMap<String, String>()));
		assertEquals("ORDERS", ngr.getDBTables(mine).get(0).getName());
		assertEquals("ORDERS", new NGRDBManagerForFTP().getDBTables(mine).get(0).getName());
		Map<String, String> plain = new HashMap<String, String>();
		plain.put("dataSource", "engngr");
		// The TDB manager reads plain parameters. The schema string is the UTF-8 bytes of the name
		// read as ISO-8859-1, and it must still be recognised as the all-schemas option.
		plain.put("schema", new String("全部".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
		assertEquals("ORDERS", new TDBDBManager().getDBTables(request(plain, mine.getSession())).get(0).getName());
		// The request proxy holds this map itself, so removing schema here takes it off the
		// already built request.
		params.remove("schema");
		assertEquals("ORDERS", ngr.getDBTables(mine).get(0).getName());
		assertEquals("ORDERS", new NGRDBManagerForFTP().getDBTables(mine).get(0).getName());
		sql("delete from t_user_table_privilege where user_id='engu4'");

		// A user-level and an org-level row filter on ORDERS. Each is wrapped in parentheses
		// before joining with and, so the user's inner or stays whole: (ID=1 or ID=2) and
		// (CUST='a').
		sql("insert into t_user_data_privilege values('engu4','engngr','PUBLIC','ORDERS','ID=1 or ID=2')");
		sql("insert into t_org_data_privilege values(9114,'engngr','PUBLIC','ORDERS','CUST=''a''')");
		// engu4 is given no roles and org 9114, so only the two rows just inserted apply.
		com.ixrotor.ngr.data.managers.UserInfo user = new com.ixrotor.ngr.data.managers.UserInfo("engu4", new ArrayList<Integer>(), 9114);
		assertEquals("(ID=1 or ID=2) and (CUST='a')", ngr.getTablesDataFilter("engngr", "PUBLIC", "ORDERS", user).trim());
		assertEquals("(ID=1 or ID=2) and (CUST='a')", new NGRDBManagerForFTP().getTablesDataFilter("engngr", "PUBLIC", "ORDERS", user).trim());
		ngr.release();
		sql("delete from t_user_data_privilege where user_id='engu4'");
		sql("delete from t_org_data_privilege where org_id=9114");

		// A complex_sql set whose macro1 has no value must still yield its one field, ID.
		sql("insert into t_dataset(dataset_name,datasource_name,type,dataset_config_file) values('m1','engngr','complex_sql','/mis2/dataManager/xml/engngr.m1.xml')");
		Files.write(TestApp.file("/mis2/dataManager/xml/engngr.m1.xml").toPath(), "<dataset type=\"complex_sql\"><sql>select ID from ORDERS ${macro1}</sql></dataset>"
				.getBytes(StandardCharsets.UTF_8));
		assertEquals(1, new TDBDataSetManager().getDSFields(req, "", "engngr", "m1").size());
		sql("delete from t_dataset where datasource_name='engngr'");
	}

	@Test
	public void resourceSystemAndDataSetTrees() throws Exception {
		// Folder 9111 under 10000 holds report 9112, whose path /raq/engr.raq decides the file
		// names opened below.
		sql("insert into t_res(res_id,res_fatherid,res_type,res_name,res_gradepath,res_path) values"
				+ "(9111,10000,1,'i11 folder','10000,9111',''),(9112,9111,4,'i11 report','10000,9111,9112','/raq/engr.raq')");
		sql("insert into rt_userres(user_id,res_id,privtype,noprivtype,sys_statu) values('root',9112,31,0,1),('engu3',9112,7,2,1)");
		ResourceSystem rs = ResourceSystem.getResourceSystem();
		// Listing 9111's children of type 4 finds only the report.
		assertEquals(Arrays.asList((Object) 9112), Arrays.asList(rs.listResources("9111", new int[] { 4 })));
		assertEquals("i11 report", rs.getResourceName(9112));
		UserInfo root = new UserInfo("root", null);
		assertTrue(rs.resourceCanRead("9112", root) && rs.resourceCanWrite("9112", root));
		assertTrue(rs.resourceCanCreate("9112", root) && rs.resourceCanDelete("9112", root));
		UserInfo reader = new UserInfo("engu3", null);
		// Under its privilege codes engu3 may read and write the report but neither create nor
		// delete.
		assertTrue(rs.resourceCanRead("9112", reader) && rs.resourceCanWrite("9112", reader));
		assertFalse(rs.resourceCanCreate("9112", reader) || rs.resourceCanDelete("9112", reader));
		// The resource streams work under the web dir's ngr folder, which must exist first; mkdirs
		// is false when it already does.
		File dir = new File(TestApp.webDir.toFile(), "ngr");
		assertTrue(dir.mkdirs() || dir.isDirectory());
		rs.openOutputStream("9112", root).close();
		try (InputStream in = rs.openInputStream("9112", root)) {
			assertNotNull(in);
		}
		// The query streams use a file of their own next to the report, named from the report's
		// base name with _arg.xml.
		rs.openQueryOutputStream("9112", root).close();
		try (InputStream in = rs.openQueryInputStream("9112", root)) {
			assertNotNull(in);
		}
		assertTrue(new File(dir, "engr_arg.xml").exists());
		// A user with no privilege row, or engu4 with code 4, gets null instead of a stream.
		assertNull(rs.openInputStream("9112", new UserInfo("engnobody", null)));
		assertNull(rs.openOutputStream("9112", new UserInfo("engnobody", null)));
		sql("insert into rt_userres(user_id,res_id,privtype,noprivtype,sys_statu) values('engu4',9112,4,0,1)");
		assertNull(rs.openInputStream("9112", new UserInfo("engu4", null)));
		// Name-based streams need no resource row, and a name never written gives null.
		rs.openOutputStreamByName("engn.txt", root).close();
		try (InputStream in = rs.openInputStreamByName("engn.txt", root)) {
			assertNotNull(in);
		}
		assertNull(rs.openInputStreamByName("engnone.txt", root));

		// Three sql sets, two of them sharing the prefix "sale".
		TestApp.addDataSource("engtree");
		sql("insert into t_dataset(dataset_name,datasource_name,type) values('sale_2024','engtree','sql'),"
				+ "('sale_2025','engtree','sql'),('stock','engtree','sql')");
		Map<String, String> params = new HashMap<String, String>();
		HttpServletRequest req = request(params, signIn("root", params));
		IDataSetManager sets = DataManagerUtils.newDSManager();
		IAliasManager alias = AliasManagerUtils.newAliasManager();
		StringBuffer buf = new StringBuffer();
		IDataSetTree names = CreateDataSetTree.create("com.ixrotor.impl.NameDataSetTree");
		names.genDataSetTree(buf, req, "engtree", sets, alias, "");
		// The name tree has to write "sale" before "2024", placing the shared prefix ahead of the
		// rest of the name.
		assertTrue(buf.toString(), buf.indexOf("sale") >= 0 && buf.indexOf("2024") > buf.indexOf("sale"));
		buf.setLength(0);
		names.genDataSetTree(buf, req, "engnone", sets, alias, "");
		// A source without sets gives exactly this one placeholder node.
		assertEquals("<node label=\"无可用数据集\" value=\"无可用数据集\"/>", buf.toString());
		Element element = new Element("dataSource");
		names.genDataSetTree(req, "", "", sets, alias, "engtree", element);
		assertFalse(element.getChildren().isEmpty());

		// The V5 tree writes one node for each of the three sets.
		IDataSetTree v5 = CreateDataSetTree.create("com.ixrotor.impl.V5DataSetTree");
		buf.setLength(0);
		v5.genDataSetTree(buf, req, "engtree", sets, alias, "");
		assertEquals(3, buf.toString().split("<node ").length - 1);
		// The request holds this params map, so raqDataSets is seen even though it is added after
		// sign-in. It names stock, which gets a file below, and enggone, which has none.
		params.put("raqDataSets", TestApp.b64("[{\"dataSourceName\":\"engtree\",\"dataSets\":[{\"dataSetName\":\"stock\"},"
				+ "{\"dataSetName\":\"enggone\"}]},{\"dataSourceName\":\"engother\"}]"));
		writeSet("engtree", "stock");
		element = new Element("dataSource");
		// With the list in force V5 shows only stock; enggone is dropped and the other source is
		// ignored.
		v5.genDataSetTree(req, "", "x", sets, alias, "engtree", element);
		assertEquals(1, element.getChildren().size());
		assertEquals("stock", ((Element) element.getChildren().get(0)).getAttributeValue("name"));
		element = new Element("dataSource");
		names.genDataSetTree(req, "", "x", sets, alias, "engtree", element);
		assertEquals(2, element.getChildren().size());
		sets.release();
		alias.release();
		sql("delete from t_dataset where datasource_name='engtree'");
	}

	@Test
	public void exampleDataSetManagersReadTheSetsOfADottedSourceAndForgetAMissingOne() throws Exception {
		// The source's name contains a dot, while set files are named source.name.xml, so the
		// managers must split the file names after the full source name.
		TestApp.addDataSource("i11.ex", "create table ORDERS(ID int, CUR varchar(3))");
		writeSet("i11.ex", "a");
		// Set m is complex_sql with macro c defaulting to CUR = '$', so its fields can be found
		// without any value given.
		Files.write(TestApp.file("/mis2/dataManager/xml/i11.ex.m.xml").toPath(), ("<dataset type=\"complex_sql\" name=\"m\""
				+ " datasource=\"i11.ex\"><sql>select ID from ORDERS where ${c}</sql>"
				+ "<macros><macro macroType=\"0\" defaultValue=\"CUR = '$'\">c</macro></macros></dataset>").getBytes(StandardCharsets.UTF_8));
		HttpServletRequest req = request(new HashMap<String, String>(), signIn("root", new HashMap<String, String>()));
		for (IDataSetManager sets : new IDataSetManager[] { new DMDataSetManager(), new FileDataSetManager(), new AboFileDataSetManager() }) {
			assertEquals(sets.getClass().getName(), Arrays.asList("a", "m"), sorted(sets.getDataSets(req, "i11.ex")));
			assertEquals(Arrays.asList("ID"), sets.getDSFields(req, "i11.ex", "a"));
			// An unknown set gives empty field lists through both calls, not null.
			assertTrue(sets.getDSFields(req, "i11.ex", "zz").isEmpty());
			assertTrue(sets.getDataSetFields("i11.ex", "zz").isEmpty());
		}
		// Only FileDataSetManager is checked for the fields of the macro set m.
		assertEquals(Arrays.asList("ID"), new FileDataSetManager().getDSFields(req, "i11.ex", "m"));
	}

	/**
	 * Builds the one-group, one-condition JSON stored beside a filter's SQL; the compare and data
	 * type codes are passed through as given.
	 */
	private static String filterJson(int compare, String field, int dataType, String value) {
		return "{\"groups\":[{\"name\":\"ORDERS\",\"dataSource\":\"undefined\",\"filters\":[{\"name\":\"" + field
				+ "\",\"dataType\":" + dataType + ",\"compare\":" + compare + ",\"condition\":\"1\",\"editorArg\":\""
				+ value + "\",\"leftBrace\":0,\"rightBrace\":0,\"logic\":0}]}]}";
	}

	/** The engine evaluating the DAUC macro function with one parameter. */
	@SuppressWarnings("unchecked")
	private static String macro(String param) throws Exception {
		// The parameter is put straight into the engine Function's private paramList by
		// reflection, skipping expression parsing, so calculate sees the raw string as its only
		// argument.
		MacroDaucFuntion f = new MacroDaucFuntion();
		Field list = com.runqian.report4.model.expression.Function.class.getDeclaredField("paramList");
		list.setAccessible(true);
		((List<Object>) list.get(f)).add(param);
		return (String) f.calculate(new Context(), false);
	}

	/** A saved sql data set file, as the data set designer writes it. */
	private static void writeSet(String dataSource, String name) throws Exception {
		// Files are named source.name.xml; the managers find sets by that pattern, each with one
		// ORDERS.ID field aliased ID.
		Files.write(TestApp.file("/mis2/dataManager/xml/" + dataSource + "." + name + ".xml").toPath(), ("<dataset type=\"sql\" name=\""
				+ name + "\" datasource=\"" + dataSource + "\"><table name=\"ORDERS\"><select field=\"ORDERS.ID\" alias=\"ID\"/></table></dataset>")
				.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Custom config whose factory class and argument strings are taken as given; the name is fixed
	 * because the tests never look it up.
	 */
	private static CustomDataSetConfig custom(String factory, String... args) {
		CustomDataSetConfig c = new CustomDataSetConfig();
		c.setName("engcustom");
		c.setFactoryClass(factory);
		c.setArgValues(args);
		return c;
	}

	/**
	 * Copies and sorts, so assertions hold whatever order a manager returns.
	 */
	private static List<String> sorted(List<String> list) {
		String[] a = list.toArray(new String[0]);
		Arrays.sort(a);
		return Arrays.asList(a);
	}

	/** A session signed in as the platform's sign-in filter does, and the current request on it. */
	private static HttpSession signIn(String userId, Map<String, String> params) throws Exception {
		// The three session attributes the DAUC and manager code read for the user.
		UserInfo user = new UserInfo(userId, null);
		final Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("sys_UserInfo", user);
		attrs.put("sys_UserID", userId);
		attrs.put("sys_Roles", user.getRoles());
		// The session proxy answers only getAttribute from the map; every other method gives null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(EnginePartsTest.class.getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> "getAttribute".equals(m.getName()) ? attrs.get(a[0]) : null);
		ServletContext sc = (ServletContext) Proxy.newProxyInstance(EnginePartsTest.class.getClassLoader(),
				new Class[] { ServletContext.class }, (p, m, a) -> null);
		// Registers the request so code that reads the current request sees this session; leaveApp
		// ends it.
		new RequestUtil().requestInitialized(new ServletRequestEvent(sc, request(params, session)));
		return session;
	}

	private static HttpServletRequest request(final Map<String, String> params, final HttpSession session) {
		// The proxy keeps the map and session by reference and answers getParameter and getSession
		// only; later changes to the map show in the request.
		return (HttpServletRequest) Proxy.newProxyInstance(EnginePartsTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> "getParameter".equals(m.getName()) ? params.get(a[0])
						: "getSession".equals(m.getName()) ? session : null);
	}
}
