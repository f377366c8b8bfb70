/*
 * Tests HBGSServlet through TestApp requests, and TestApp.start must run first in each test.
 * Action 1 answers node XML for the target tree, action 5 answers "0", and actions 2 and 3 answer
 * nothing. Action 4 reads the report file named by FastRID under the fastReport reportFiles folder
 * and reorders its group fields and sort priority by the sent groupFiles. It also answers a Base64
 * query condition and rewrites the report file with the sent commonJson. Every request value
 * except action is sent Base64-encoded.
 */
package com.ixrotor.ngr.data;

import static com.ixrotor.testing.TestApp.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

import com.ixrotor.testing.TestApp;

/** HBGSServlet: the target tree and the group-statistics report config. */
public class HBGSServletTest {

	@Test
	public void answersTheTargetTree() throws Exception {
		TestApp.start();
		assertEquals("<node label=\"aa\" data=\"aa\" checkbox=\"false\" type=\"folder\"/>",
				TestApp.get("HBGSServlet", "action", "1", "isDynamic", "1", "nodeValue", ""));
		// Expanding node "aa" answers two nodes: a folder with data "bb" and a "Marketing" node
		// that has no type attribute.
		assertEquals("<node label=\"2\" data=\"bb\" checkbox=\"false\" type=\"folder\"/><node label=\"3\" data=\"Marketing\""
				+ " checkbox=\"false\"/>", TestApp.get("HBGSServlet", "action", "1", "isDynamic", "1", "nodeValue", "aa"));
		assertEquals("0", TestApp.get("HBGSServlet", "action", "5"));
		// Both replies are joined so that a single assertion checks that each of them is empty.
		assertEquals("", TestApp.get("HBGSServlet", "action", "2") + TestApp.get("HBGSServlet", "action", "3"));
	}

	@Test
	public void buildsTheGroupStatisticsConfig() throws Exception {
		TestApp.start();
		File file = TestApp.file("/mis2/reportcenter/res/fastReport/jsbb/reportFiles/hbgsfr.xml");
		file.getParentFile().mkdirs();
		String report = "<report><datasets><dataset><table name=\"CUSTOMER\"/></dataset></datasets><groupFields>"
				+ "<field name=\"CITY\"/><field name=\"CNAME\"/><field name=\"YEAR\"/></groupFields>"
				+ "<sortPriorityStr>CITY,AMOUNT,CNAME</sortPriorityStr><querys>q</querys><commonJson>c</commonJson></report>";
		// The report has three group fields and a sort priority that puts the non-group field
		// AMOUNT between two group fields, so the reordering can be seen.
		Files.write(file.toPath(), report.getBytes(StandardCharsets.UTF_8));
		String querys = "{\"macros\":[],\"sql\":[{\"dsName\":\"d\",\"value\":\"CUSTOMER.CITY='Rome'\"}]}";

		// Whitespace between tags is collapsed so that the contains checks do not depend on how
		// the servlet indents its XML.
		String rlt = TestApp.get("HBGSServlet", "action", "4", "FastRID", b64("hbgsfr"), "groupFiles", b64("CNAME,CITY"),
				"querys", b64(querys), "commonJson", b64("{\"k\":1}")).replaceAll(">\\s+<", "><");
		// The group fields follow the order sent (CNAME, CITY), and YEAR, which was not sent, is
		// dropped.
		assertTrue(rlt.contains("<groupFields><field name=\"CNAME\" /><field name=\"CITY\" /></groupFields>"));
		// The sent groups come first in their sent order and the rest keep their place:
		// "CITY,AMOUNT,CNAME" with groups "CNAME,CITY" becomes "CNAME,CITY,AMOUNT".
		assertTrue(rlt.contains("<sortPriorityStr>CNAME,CITY,AMOUNT</sortPriorityStr>"));
		// (?s) lets .* cross line breaks, so the whole reply is replaced by the Base64 text
		// between the commonQueryCondition tags.
		String condition = rlt.replaceAll("(?s).*<commonQueryCondition>(.*)</commonQueryCondition>.*", "$1");
		// The table prefix is stripped from the sent condition value: "CUSTOMER.CITY='Rome'" comes
		// back as "CITY='Rome'".
		assertTrue(new String(Base64.getDecoder().decode(condition), StandardCharsets.UTF_8).contains("\"value\":\"CITY='Rome'\""));
		String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("<commonJson>{\"k\":1}</commonJson><querys>" + b64("{\"k\":1}") + "</querys>"));
		// MONTH is not a group field of the report, so only CITY of the sent pair is kept.
		rlt = TestApp.get("HBGSServlet", "action", "4", "FastRID", b64("hbgsfr"), "groupFiles", b64("CITY,MONTH"),
				"querys", b64(querys), "commonJson", b64("{\"k\":1}")).replaceAll(">\\s+<", "><");
		assertTrue(rlt.contains("<groupFields><field name=\"CITY\" /></groupFields>"));

		// A FastRID with a parent-directory step gets an empty reply.
		assertEquals("", TestApp.get("HBGSServlet", "action", "4", "FastRID", b64("../hbgsfr"), "groupFiles", b64("CNAME")));
	}
}
