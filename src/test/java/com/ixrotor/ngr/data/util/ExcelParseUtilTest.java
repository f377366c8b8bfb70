/*
 * Checks the spreadsheet helpers of ExcelParseUtil against one sheet written by make, as .xls
 * (HSSF) and as .xlsx (XSSF). make writes header and data rows, a date cell, a text cell in a
 * number column, and a short last row holding an end mark. The read helpers are called by sheet,
 * row and column indexes. deleteRow, createSubExcel and the error markers change files on disk, so
 * each test builds a fresh file. A last test runs the older reader in com.ixrotor.eds.excelimport
 * against the same .xls and against files that are not readable spreadsheets.
 */
package com.ixrotor.ngr.data.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.testing.TestApp;

/** The spreadsheet readers and markers on an .xls and an .xlsx of the same content. */
public class ExcelParseUtilTest {

	/**
	 * Date.toString of 2 January 2024 in the default time zone. It serves as the placeholder for
	 * the date cell in make's row table and as the expected text of the date-value readers that
	 * fall back to that form.
	 */
	private static final String DAY = new java.util.GregorianCalendar(2024, 0, 2).getTime().toString();

	/** name/qty/day with a date in B2, text in C3, an end mark in A4 and no C4; a 2nd sheet. */
	static File make(String ext) throws Exception {
		// A new temporary file per call keeps the tests from seeing each other's deletions and
		// markings.
		File f = Files.createTempFile("i10", ext).toFile();
		try (Workbook wb = ext.equals(".xls") ? new HSSFWorkbook() : new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet s = wb.createSheet("s1");
			wb.createSheet("s2").createRow(0).createCell(0).setCellValue("z");
			// The last row has only two cells, so C4 does not exist and readers must report it as
			// empty.
			Object[][] rows = { { "name", "qty", "day" }, { "a", 3, DAY }, { "b", 2.5, "x" }, { "合计", 5.5 } };
			CellStyle date = wb.createCellStyle();
			// The date style lets the readers recognise the numeric cell as a date and format it
			// as 2024-01-02 instead of a number.
			date.setDataFormat((short) 14);
			for (int i = 0; i < rows.length; i++) {
				Row r = s.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					Cell c = r.createCell(j);
					// The == identity test matches only the DAY placeholder object, not any other
					// string with equal text.
					if (rows[i][j] == DAY) {
						c.setCellValue(new java.util.GregorianCalendar(2024, 0, 2).getTime());
						c.setCellStyle(date);
					} else if (rows[i][j] instanceof String) {
						c.setCellValue((String) rows[i][j]);
					} else {
						// Every number is stored as a double, so 3 reads back as "3.0" in some
						// readers and "3" in others.
						c.setCellValue(((Number) rows[i][j]).doubleValue());
					}
				}
			}
			wb.write(out);
		}
		return f;
	}

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void readsCellsRowsAndColumns() throws Exception {
		// Each check runs for both formats, and ext is passed as the assertion message where the
		// two formats can differ.
		for (String ext : new String[] { ".xls", ".xlsx" }) {
			File f = make(ext);
			try (FileInputStream in = new FileInputStream(f)) {
				// getWorkBook picks the workbook class from the file name, so the file name must
				// carry the extension.
				assertEquals(ext, ext.equals(".xls") ? HSSFWorkbook.class : XSSFWorkbook.class, ExcelParseUtil.getWorkBook(in, f.getName()).getClass());
			}
			assertEquals("{0=s1, 1=s2}", ExcelParseUtil.getSheets(f).toString());
			// Both counts are 3 for a sheet of three header columns and four written rows.
			assertEquals(3, ExcelParseUtil.getColNum(f, 0));
			assertEquals(3, ExcelParseUtil.getRowNum(f, 0));
			// One fieldType per column: column B is read with type "6" and comes back as "3.0",
			// and the date in column C is formatted as 2024-01-02 with type "11".
			JSONObject ds = new JSONObject("{\"fields\":[{\"fieldType\":\"11\"},{\"fieldType\":\"6\"},{\"fieldType\":\"11\"}]}");
			assertEquals(ext, "{0=[name, qty, day], 1=[a, 3.0, 2024-01-02], 2=[b, 2.5, x], 3=[合计, 5.5]}",
					ExcelParseUtil.readAllCell(f, 0, ds).toString());
			// readColCell reads column 0 from row 1 to the end, so the header "name" is left out.
			assertEquals(Arrays.asList("a", "b", "合计"), ExcelParseUtil.readColCell(f, 0, 1, 0));
			// Column 1 from row 1 to end row 2 gives "3" and "2.5", and the end mark row 3 is
			// excluded.
			assertEquals(Arrays.asList("3", "2.5"), ExcelParseUtil.readColCellWithEndRow(f, 0, 1, 2, 1));
			ExcelParseUtil util = new ExcelParseUtil();
			util.setOperFile(f);
			// The instance form reads the file set by setOperFile, here column 0 from row 0 to row
			// 1.
			assertEquals(Arrays.asList("name", "a"), util.readColCellWithEndRow(0, 0, 1, 0));
			LinkedHashMap cols = ExcelParseUtil.readAllColCell(f, 0, 0);
			// Column-wise reading fills the missing C4 with "" so that every column list has four
			// entries.
			assertEquals(ext, "{0=[name, a, b, 合计], 1=[qty, 3, 2.5, 5.5], 2=[day, 2024-01-02, x, ]}", cols.toString());
			// getRowData hashes the concatenated values of row 1 across all columns: "a" + "3" +
			// "2024-01-02".
			assertEquals(ExcelParseUtil.MD5Encode("a32024-01-02"), ExcelParseUtil.getRowData(cols, 1));
			// The standard MD5 test vector for "abc", as lowercase hex.
			assertEquals("900150983cd24fb0d6963f7d28e17f72", ExcelParseUtil.MD5Encode("abc"));
			assertEquals("2024-01-02", ExcelParseUtil.readCellValue(f, 0, 1, 2));
			assertEquals("2.5", ExcelParseUtil.getCellValue(f, 0, 2, 1));
			// A row and column far outside the sheet read as "" and raise no error.
			assertEquals("", ExcelParseUtil.getCellValue(f, 0, 9, 9));
			// From row 1 in column C: the date is formatted, the text "x" is kept and the missing
			// C4 gives "".
			assertEquals(Arrays.asList("2024-01-02", "x", ""), ExcelParseUtil.getColDateValue(f, 0, 1, 2));
			// With an end row, the date comes back in Date.toString form and the non-date text
			// becomes "errorFormat".
			assertEquals(Arrays.asList(DAY, "errorFormat"), ExcelParseUtil.getColDateValueWithEndRow(f, 0, 1, 2, 2));
			assertEquals(Arrays.asList(DAY, "errorFormat", ""), ExcelParseUtil.getColDateValueByRowNum(f, 0, 1, 2, 3));
			assertEquals(Arrays.asList("3.0", "2.5", "5.5"), ExcelParseUtil.readColCellByRowNum(f, 0, 1, 1, 3));
			// Rows from 1 to the end and columns 0 to 1; the variant with end row 2 drops the end
			// mark row 3.
			assertEquals("{1=[a, 3.0], 2=[b, 2.5], 3=[合计, 5.5]}", ExcelParseUtil.readRowAndColCells(f, 0, 1, 0, 1).toString());
			assertEquals("{1=[a, 3.0], 2=[b, 2.5]}", ExcelParseUtil.readRowAndColCells(f, 0, 1, 0, 1, 2).toString());
			// end marks: "合计" one column left of B; the group of column C ends where C is empty
			assertEquals(ext, 3, ExcelParseUtil.findEndMarkRowNum(f, 0, 1, 1, "left@1@合计"));
			// A mark that does not occur in the column to the left gives 0.
			assertEquals(ext, 0, ExcelParseUtil.findEndMarkRowNum(f, 0, 1, 1, "left@1@Summe"));
			// Column C ends where C is empty; "合计" stands two columns to the left, so the group
			// ends at row 3.
			assertEquals(3, ExcelParseUtil.getGroupEndRowNum(f, 0, 1, 2, "left@2@合计"));

			File sub = Files.createTempFile("xlssub", ".xls").toFile();
			// Copies rows 1 to 2 and columns 0 to 1 of sheet 0 into a new .xls at the given path.
			ExcelParseUtil.createSubExcel(f, sub.getPath(), 1, 2, 0, 1, 0);
			assertEquals("{0=[a, b], 1=[3, 2.5]}", ExcelParseUtil.readAllColCell(sub, 0, 0).toString());

			// Deleting row 1 shifts the later rows up, so column 0 reads name, b, 合计 and row 3 is
			// left empty.
			ExcelParseUtil.deleteRow(f, 0, 1);
			assertEquals(ext, Arrays.asList("name", "b", "合计"), ExcelParseUtil.readColCellByRowNum(f, 0, 0, 0, 3));
			assertEquals("", ExcelParseUtil.getCellValue(f, 0, 3, 0));
		}
	}

	@Test
	public void readsPastABlankRowAndFormulasWithText() throws Exception {
		// Row 1 is never created, and A4 is a formula that joins A3 with the text "b".
		File f = Files.createTempFile("xlsblank", ".xlsx").toFile();
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet s = wb.createSheet("s1");
			s.createRow(0).createCell(0).setCellValue("name");
			s.createRow(2).createCell(0).setCellValue("a");
			s.createRow(3).createCell(0).setCellFormula("A3&\"b\"");
			// The evaluation stores each formula's result in the file, and the readers use that
			// stored result "ab".
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			wb.write(out);
		}
		JSONObject ds = new JSONObject("{\"fields\":[{\"fieldType\":\"11\"}]}");
		// The missing row appears as an empty list, so row indexes stay aligned with the sheet.
		assertEquals("{0=[name], 1=[], 2=[a], 3=[ab]}", ExcelParseUtil.readAllCell(f, 0, ds).toString());
		// The blank row gives "" in the column list instead of being skipped.
		assertEquals(Arrays.asList("", "a", "ab"), ExcelParseUtil.readColCell(f, 0, 1, 0));
	}

	@Test
	public void marksErrorCellsWithColourAndComment() throws Exception {
		for (String ext : new String[] { ".xls", ".xlsx" }) {
			File f = make(ext);
			Map errors = new HashMap();
			Map col = new HashMap();
			col.put(2, "keine Zahl");
			// The outer key is the column index and the inner key the row index, so this marks B3
			// (row 2, column 1). The string keys sheetNum and backColor sit in the same map.
			errors.put(1, col);
			errors.put("sheetNum", "0");
			errors.put("backColor", "#FF0000");
			ExcelParseUtil.addErrorString(errors, f, 0, "#FF0000");
			Map area = new HashMap();
			Map col0 = new HashMap();
			col0.put(1, "zu kurz");
			// The area map uses the same layout: column 0, row 1 is A2. handleErrorMsg takes a map
			// of such areas.
			area.put(0, col0);
			area.put("sheetNum", "0");
			area.put("backColor", "#0000FF");
			Map all = new HashMap();
			all.put("area1", area);
			ExcelParseUtil.handleErrorMsg(all, f);
			try (Workbook wb = ext.equals(".xls") ? new HSSFWorkbook(new FileInputStream(f)) : new XSSFWorkbook(new FileInputStream(f))) {
				Cell c = wb.getSheetAt(0).getRow(2).getCell(1);
				assertEquals(ext, "keine Zahl", c.getCellComment().getString().getString());
				// The fill colour index each marker set is asserted for B3 and A2, from the red
				// and blue back colours passed.
				assertEquals(29, c.getCellStyle().getFillForegroundColor());
				// Marking keeps the cell's value.
				assertEquals(2.5, c.getNumericCellValue(), 0);
				Cell d = wb.getSheetAt(0).getRow(1).getCell(0);
				assertEquals("zu kurz", d.getCellComment().getString().getString());
				assertEquals(48, d.getCellStyle().getFillForegroundColor());
				// Only the listed cells get comments; the neighbouring B2 has none.
				assertTrue(wb.getSheetAt(0).getRow(1).getCell(1).getCellComment() == null);
			}
		}
	}

	@Test
	public void oldImportReaderReadsXls() throws Exception {
		File f = make(".xls");
		// The older reader takes no field types; its rows are keyed by row index.
		Map all = com.ixrotor.eds.excelimport.ExcelParseUtil.readAllCell(f, 0);
		assertEquals("[b, 2.5, x]", all.get(2).toString());
		assertEquals("[合计, 5.5]", all.get(3).toString());
		// Its column reader starts at row 0, so the header "qty" is included and numbers keep
		// their ".0" form.
		List col = com.ixrotor.eds.excelimport.ExcelParseUtil.readColCell(f, 0, 1);
		assertEquals(Arrays.asList("qty", "3.0", "2.5", "5.5"), col);
		// a file that is not a spreadsheet, or is missing, is an error and not an empty sheet
		File bad = Files.write(Files.createTempFile("i10", ".xls"), "kein Excel".getBytes("UTF-8")).toFile();
		// One file holds plain text with an .xls name and the other path does not exist; both
		// readers must throw IOException for each.
		for (File g : new File[] { bad, new File(bad.getPath() + ".fehlt") }) {
			assertThrows(IOException.class, () -> com.ixrotor.eds.excelimport.ExcelParseUtil.readAllCell(g, 0));
			assertThrows(IOException.class, () -> com.ixrotor.eds.excelimport.ExcelParseUtil.readColCell(g, 0, 1));
		}
	}
}
