/*
 * Writes a small xls sheet, saves a rule task for it through SaveRules, and checks the rows that
 * save leaves in the task, file and rule-file tables. It then saves the task again, makes a save
 * fail on an over-long file type, and finally reads the rule XML through VerifyUtil and runs the
 * check on the sheet. The context class loader is switched to the app's loader only around
 * VerifyUtil and restored before the workbook is read back.
 */
package com.ixrotor.eds.verify;

import static com.ixrotor.testing.TestApp.b64;
import static com.ixrotor.testing.TestApp.post;
import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

import com.ixrotor.testing.TestApp;

public class SaveRulesTest {

	@Test
	public void savesTheRulesOfATaskAndChecksItsSheetAgainstThem() throws Exception {
		TestApp.start();
		// The sheet sits in the upload folder, whose path SaveRules stores in t_fileinfo.
		File sheet = TestApp.file("/eds/excelImport/uploadFile/rulesales.xls");
		sheet.getParentFile().mkdirs();
		try (Workbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(sheet)) {
			Sheet s = wb.createSheet("s");
			// Below the header: 3 and 4 pass the integer rule on column 0, while "x" and 2.5 fail
			// it.
			Object[][] cells = { { "qty", "name" }, { 3, "a" }, { "x", "b" }, { 2.5, "c" }, { 4, "d" } };
			for (int i = 0; i < cells.length; i++) {
				Row r = s.createRow(i);
				for (int j = 0; j < 2; j++) {
					if (cells[i][j] instanceof String) {
						r.createCell(j).setCellValue((String) cells[i][j]);
					} else {
						r.createCell(j).setCellValue(((Number) cells[i][j]).doubleValue());
					}
				}
			}
			wb.write(out);
		}
		// Each value is Base64-encoded inside semicolon-separated key=value pairs, the same form
		// used for globalParam and the column rules.
		String taskInfo = "taskName=" + b64("ruletask") + ";taskDes=" + b64("Mengen prüfen") + ";fileName=" + b64("rulesales.xls")
				+ ";fileType=" + b64("xls");
		// An empty reply means the save went through; startRow=1 skips the header, and col1 sets
		// the int rule on column 0.
		assertEquals("", post("SaveRules", "taskInfo", taskInfo, "globalParam", "sheetNum=0;backColor=#FF0000;startRow=1",
				"col1", "num=" + b64("0") + ";type=" + b64("int"), "col2", "num=" + b64("1") + ";type=" + b64("text") + ";note="));
		// The task id read here is reused to find the file and rule rows and to run the check.
		String taskId = sql("select task_id from t_task_excel where task_name='ruletask'");
		assertEquals("Mengen prüfen", sql("select task_desc from t_task_excel where task_id=" + taskId));
		assertEquals(sheet.getCanonicalPath(), new File(sql("select file_path from t_fileinfo where task_id=" + taskId)).getCanonicalPath());
		String rulePath = sql("select rule_filepath from t_rulefile where task_id=" + taskId);
		// The rule file is named after the task and written to the ruleFile folder.
		assertEquals(TestApp.file("/eds/excelImport/ruleFile/ruletask.xml").getCanonicalPath(), new File(rulePath).getCanonicalPath());

		// saving the task again keeps its id and updates it
		post("SaveRules", "taskInfo", taskInfo.replace(b64("Mengen prüfen"), b64("neu")), "globalParam", "sheetNum=0;backColor=#FF0000;startRow=1",
				"col1", "num=" + b64("0") + ";type=" + b64("int"));
		assertEquals("1", sql("select count(*) from t_task_excel where task_name='ruletask'"));
		assertEquals("neu", sql("select task_desc from t_task_excel where task_id=" + taskId));

		// a file type longer than its column fails the second insert: the task is not kept and the reply says so
		String reply = post("SaveRules", "taskInfo", "taskName=" + b64("langtask") + ";fileName=" + b64("rulesales.xls") + ";fileType="
				+ b64(new String(new char[60]).replace('\0', 'x')), "globalParam", "");
		// The reply is the server's 500 error page and the count below shows no task row stays
		// behind.
		assertTrue(reply, reply.contains("HTTP ERROR 500"));
		assertEquals("0", sql("select count(*) from t_task_excel where task_name='langtask'"));

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		inApp();
		VerifyUtil vu = new VerifyUtil();
		// getShow gives the display text of each rule type and getClassPath the class that checks
		// it.
		assertEquals("整数", vu.getShow().get("int"));
		assertEquals(IntVerify.class.getName(), vu.getClassPath().get("int"));
		// Rules come back keyed rule0, rule1 and so on, with the text as posted in col1, and
		// global settings under their own names.
		Map rules = vu.readRuleXml(rulePath);
		assertEquals("num=0;type=int", rules.get("rule0"));
		assertEquals("#FF0000", rules.get("backColor"));
		assertTrue(new IntVerify("12").verify(null));
		assertTrue(!new IntVerify("1.5").verify(null));

		// Checks the task's sheet against its rules and writes the result into the same file.
		vu.doVerify(Integer.parseInt(taskId));
		Thread.currentThread().setContextClassLoader(loader);
		try (Workbook wb = new HSSFWorkbook(new FileInputStream(sheet))) {
			Sheet s = wb.getSheetAt(0);
			// Failing cells get a comment holding the rule's display text and a new fill; passing
			// cells get no comment.
			assertNull(s.getRow(1).getCell(0).getCellComment());
			assertEquals("整数", s.getRow(2).getCell(0).getCellComment().getString().getString());
			assertEquals("整数", s.getRow(3).getCell(0).getCellComment().getString().getString());
			assertNull(s.getRow(4).getCell(0).getCellComment());
			assertEquals(29, s.getRow(2).getCell(0).getCellStyle().getFillForegroundColor());
		}
	}

	/** Lets this thread look up the app's JNDI system database, as a request thread does. */
	private static void inApp() {
		Thread.currentThread().setContextClassLoader(TestApp.appLoader());
	}
}
