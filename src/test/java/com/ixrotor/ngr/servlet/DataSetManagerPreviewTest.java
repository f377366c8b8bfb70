/*
 * Checks DataSetManagerServlet previews against the data source prvpv, plus how plain SQL runs
 * through type=getDataNew. setUp runs once before any test. It starts the app and creates the
 * orders table with four rows. It binds the alias PRV_CITY to cityTotal and writes the same fruit
 * sheet as .xls and .xlsx into a temporary folder. preview wraps each type=value request,
 * Base64-encoding every value except the request type. Each test compares the servlet's text
 * output as a whole, so a change to separators or order breaks them.
 */
package com.ixrotor.ngr.servlet;

import static com.ixrotor.testing.TestApp.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.testing.TestApp;

/** DataSetManagerServlet type=value (every kind) and type=getDataNew, on data source prvpv. */
public class DataSetManagerPreviewTest {

	private static final String DS = "prvpv";
	/**
	 * Set only in setUp, so excelConfig and writeWorkbook depend on setUp having run first.
	 */
	private static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		TestApp.start();
		// The alias binds PRV_CITY to cityTotal by this class's name, and the database passes the
		// open connection as the first argument.
		TestApp.addDataSource(DS,
				"create table orders(id int primary key, customer varchar(30), amount decimal(10,2), city varchar(20))",
				"insert into orders values(1,'Ann',10.5,'Oslo'),(2,'Bob',20,'Rome'),(3,'Cid',30,'Oslo'),(4,'Dan',40,'Paris')",
				"create alias PRV_CITY for \"" + DataSetManagerPreviewTest.class.getName() + ".cityTotal\"");
		dir = Files.createTempDirectory("prvpv").toFile();
		// Both formats get an identical sheet, so the excel and custom previews below expect one
		// and the same result.
		writeWorkbook(new HSSFWorkbook(), "fruit.xls");
		writeWorkbook(new XSSFWorkbook(), "fruit.xlsx");
	}

	/** The procedure PRV_CITY(city, total): the city and its total amount; total is an output. */
	public static ResultSet cityTotal(Connection con, String city, Integer total) throws SQLException {
		// The total argument is never read: the sum comes back as the TOTAL column, so for Oslo
		// 10.5 + 30 gives 40.50.
		PreparedStatement ps = con.prepareStatement(
				"select city, sum(amount) as total from orders where city = ? group by city");
		ps.setString(1, city);
		return ps.executeQuery();
	}

	private static void writeWorkbook(Workbook wb, String name) throws Exception {
		Sheet sheet = wb.createSheet("fruit");
		// Row 0 is the header and rows 1 to 3 hold data; every value, numbers included, is written
		// as a string cell.
		String[][] cells = { { "name", "qty", "price" }, { "apple", "3", "1.5" }, { "pear", "5", "2" }, { "plum", "7", "0.5" } };
		for (int r = 0; r < cells.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < cells[r].length; c++) {
				row.createCell(c).setCellValue(cells[r][c]);
			}
		}
		OutputStream os = new FileOutputStream(new File(dir, name));
		wb.write(os);
		os.close();
	}

	/** type=value of the kind; the other values are name, value pairs, sent Base64-encoded. */
	private static String preview(String kind, String... params) throws Exception {
		// Eight fixed entries come first, then params as name, value pairs; an odd params length
		// throws at params[i + 1].
		String[] all = new String[params.length + 8];
		String[] head = { "type", "value", "dsType", b64(kind), "dataSourceName", b64(DS), "dsName", b64("prvset") };
		System.arraycopy(head, 0, all, 0, 8);
		for (int i = 0; i < params.length; i += 2) {
			all[8 + i] = params[i];
			all[9 + i] = b64(params[i + 1]);
		}
		return TestApp.post("DataSetManagerServlet", all);
	}

	private static String excelConfig(String file) {
		// Backslashes become slashes so a Windows path is not read as JSON escapes. Reading starts
		// at sheet row 3, which is pear, and covers columns A to B.
		return "{\"filePath\":\"" + new File(dir, file).getAbsolutePath().replace("\\", "/") + "\",\"sheetTable\":\"0\","
				+ "\"fields\":[{\"fieldName\":\"fruit\",\"fieldType\":\"11\"}],\"startCol\":\"A\",\"endCol\":\"B\",\"startRow\":\"3\",\"endRow\":\"\"}";
	}

	@Test
	public void previewsEveryKindFromItsInput() throws Exception {
		String sql = "select id, city from orders where amount > ? and ${cityCond} order by id";
		// Response parts are split by @@: column names, column keys, one table element per row,
		// then the parameter echo. With min 5 and city='Oslo', only ids 1 (10.5) and 3 (30)
		// qualify. The digits after the last ';' are stripped, so they are not compared.
		assertEquals("ID,CITY@@a0,a1,a2@@<table><a0>1</a0><a1>Oslo</a1></table><table><a0>3</a0><a1>Oslo</a1></table>"
				+ "@@min : 5\r\ncityCond : city='Oslo'\r\n;2;",
				preview("complex_sql", "size", "10", "sql", sql, "params", "min;min;5;7;0;true",
						"macros", "cityCond-_-city='Oslo'-_-静态宏").replaceAll(";\\d+$", ";"));
		// The dynamic macro builds its condition from @cty, and size 1 caps the rows; only id 2 is
		// in Rome anyway.
		String rome = preview("complex_sql", "size", "1", "sql", sql, "params", "min;min;0;7;0;true#cty;cty;Rome;11;0;false",
				"macros", "cityCond-_-\"city='\" + @cty + \"'\"-_-动态宏");
		// Only the start is compared, since the tail after the parameter echo is left unchecked.
		assertTrue(rome, rome.startsWith("ID,CITY@@a0,a1,a2@@<table><a0>2</a0><a1>Rome</a1></table>@@min : 0\r\ncty : Rome\r\n"));
		assertEquals("CITY,TOTAL@@a0,a1,a2@@<table><a0>Oslo</a0><a1>40.50</a1></table>",
				preview("proc", "sql", "{call PRV_CITY(?, ?)}", "params", "city;Oslo;11;0;null;0#total;;1;1;total;0"));
		String fruit = "name,qty@@a0,a1,a2@@<table><a0>apple</a0><a1>3</a1></table><table><a0>fig</a0><a1>9</a1></table>";
		// size 2 keeps apple and fig and drops kiwi.
		assertEquals(fruit, preview("txt", "size", "2", "content", "name,qty\napple,3\nfig,9\nkiwi,1\n"));
		// a text without columns gives an empty header
		assertEquals("@@a0@@", preview("txt", "content", ""));
		assertEquals(fruit, preview("xml", "content", "<rows><row><name>apple</name><qty>3</qty></row>"
				+ "<row><name>fig</name><qty>9</qty></row></rows>"));
		String excel = "fruit,3@@a0,a1,a2@@<table><a0>pear</a0><a1>5</a1></table><table><a0>plum</a0><a1>7</a1></table>";
		assertEquals(excel, preview("excel", "params", "cfg;" + excelConfig("fruit.xlsx") + ";11;0"));
		assertEquals(excel, preview("custom", "className", "com.ixrotor.impl.dataset.ExcelDataSet",
				"params", "cfg;" + excelConfig("fruit.xls") + ";11;0"));
	}

	@Test
	public void previewsPlainSqlWithItsParameters() throws Exception {
		// sys_UserID resolves to the requesting user, root. hi defaults to @lo + 20, which is 35,
		// so amounts above 15 and below 35 give ids 2 (20) and 3 (30).
		String params = "{\"rows\":[{\"paramName\":\"sys_UserID\",\"paramExp\":\"sys_UserID\",\"argDefaultValue\":\"\",\"dataType\":\"11\",\"paramType\":\"2\"},"
				+ "{\"paramName\":\"lo\",\"paramExp\":\"lo\",\"argDefaultValue\":\"15\",\"dataType\":\"7\",\"paramType\":\"0\"},"
				+ "{\"paramName\":\"hi\",\"paramExp\":\"hi\",\"argDefaultValue\":\"@lo + 20\",\"dataType\":\"7\",\"paramType\":\"1\"}]}";
		assertEquals("{\"rows\":[{\"ID\":2,\"WHO\":\"root\"},{\"ID\":3,\"WHO\":\"root\"}]}", TestApp.get("DataSetManagerServlet",
				"type", "getDataNew", "dataSourceName", b64(DS), "count", "10", "params", b64(params),
				"sql", b64("select id, ? as who from orders where amount > ? and amount < ? order by id")));
		// a like parameter matches inside the text; a literal keeps its case; count caps the rows
		assertEquals("{\"rows\":[{\"ID\":4}]}", TestApp.get("DataSetManagerServlet", "type", "getDataNew",
				"dataSourceName", b64(DS), "count", "10", "sql", b64("select id from orders where customer like ?"),
				"params", b64("{\"rows\":[{\"paramName\":\"n\",\"paramExp\":\"n\",\"argDefaultValue\":\"a\",\"dataType\":\"11\",\"paramType\":\"0\"}]}")));
		// Both Oslo rows match, and count 1 keeps only id 1; upper-case WHERE and ORDER BY are
		// accepted.
		assertEquals("{\"rows\":[{\"ID\":1}]}", TestApp.get("DataSetManagerServlet", "type", "getDataNew",
				"dataSourceName", b64(DS), "count", "1", "params", b64("{\"rows\":[]}"),
				"sql", b64("select id from orders WHERE city = 'Oslo' ORDER BY id")));
		// where inside a name or a literal is no keyword
		assertEquals("{\"rows\":[{\"NOWHERE\":2}]}", TestApp.get("DataSetManagerServlet", "type", "getDataNew",
				"dataSourceName", b64(DS), "count", "9", "params", b64("{\"rows\":[]}"),
				"sql", b64("select id as nowhere from orders where city <> 'Elsewhere' and city = 'Rome'")));
	}

	@Test
	public void previewKeepsTheSavedDataFileAndReportsFailures() throws Exception {
		String content = "k,v\nsaved,1";
		String xml = "<dataset type=\"txt\" name=\"prvtxt\" datasource=\"" + DS + "\"><file>/mis2/dataManager/xml/" + DS
				+ ".prvtxt_txt.txt</file><content>" + content + "</content></dataset>";
		// Saves a txt set, so the preview below can show that it leaves the stored content in
		// place.
		assertEquals("0", TestApp.post("DataSetManagerServlet", "type", "saveDataSet", "dataSetName", b64("prvtxt"),
				"dataSourceName", b64(DS), "dataSetType", b64("txt"), "content", b64(xml), "fileContent", b64(content),
				"saveConfig", "true", "roleType", "public"));
		String other = TestApp.post("DataSetManagerServlet", "type", "value", "dsType", b64("txt"), "dataSourceName", b64(DS),
				"dsName", b64("prvtxt"), "content", b64("a,b\n1,2"));
		assertEquals("a,b@@a0,a1,a2@@<table><a0>1</a0><a1>2</a1></table>", other);
		// The saved content is returned unchanged, despite the preview above sending other content
		// under the same set name.
		assertEquals(content + "\n|_____|txt", TestApp.get("DataSetManagerServlet", "type", "getDataSetForModify",
				"datasetName", b64("prvtxt"), "dataSourceName", b64(DS)));

		// A failing query still echoes its parameters before the error message.
		assertEquals("min : 5\r\n\r\n\r\n数据集运算出错!", preview("complex_sql", "sql", "select nosuch from orders where amount > ?",
				"params", "min;min;5;7;0;true", "macros", ""));
		// A missing workbook yields an empty response rather than an error text.
		assertEquals("", preview("excel", "params", "cfg;" + excelConfig("missing.xls") + ";11;0"));
		// sql sets preview through getDataNew: type=value has no sql branch
		assertEquals("", preview("sql", "sql", "select id from orders"));
	}
}
