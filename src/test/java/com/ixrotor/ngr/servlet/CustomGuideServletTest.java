/*
 * Tests CustomGuideServlet, whose actions 1 to 7 look up guide items in the km, coa and
 * xaracn_glseg4 tables of the business data source named by dataSourceName. Items come back joined
 * by "_|_", and the values within an item are joined by "-_-". items sorts them so that row order
 * does not matter. A data source without these tables gets an HTTP 500 error page instead of an
 * empty list.
 */
package com.ixrotor.ngr.servlet;

import static com.ixrotor.testing.TestApp.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.ixrotor.testing.TestApp;

public class CustomGuideServletTest {

	@Test
	public void looksUpTheGuideItemsInTheRegisteredBusinessDatabase() throws Exception {
		TestApp.start();
		TestApp.addDataSource("guide1",
				"create table km(kmid varchar(10), Kmname varchar(40), Fathername varchar(40))",
				"insert into km values('1001','现金',''),('100101','人民币','现金')",
				"create table coa(lecode varchar(10), companyname varchar(40), L varchar(10), Region varchar(20),"
						+ " OPS1 varchar(20), pccode varchar(10), pcc varchar(40))",
				"insert into coa values('L01','公司甲','L1','华北','O1','P01','中心一'),('L02','公司乙','L2','华南','O2','P02','中心二')",
				"create table xaracn_glseg4(seg varchar(10), Desc1 varchar(40))",
				"insert into xaracn_glseg4 values('S1','段一'),('S2','段二'),('S2','段二')");
		// Action 1 keeps the row order and shows each account with its code and father name; the
		// empty father gives a trailing "-_-".
		assertEquals("现金-_-1001-_-_|_人民币-_-100101-_-现金", guide("1"));
		assertEquals("[公司乙-_-L02-_-公司乙, 公司甲-_-L01-_-公司甲]", items(guide("2")));
		assertEquals("[L1, L2]", items(guide("3")));
		assertEquals("[华北, 华南]", items(guide("4")));
		assertEquals("[O1, O2]", items(guide("5")));
		assertEquals("[中心一-_-P01, 中心二-_-P02]", items(guide("6")));
		// The duplicate S2 row appears only once.
		assertEquals("[段一-_-S1, 段二-_-S2]", items(guide("7")));
		// A POST request gets the same answer as the GET request.
		assertEquals("[段一-_-S1, 段二-_-S2]", items(TestApp.post("CustomGuideServlet", "action", "7", "dataSourceName", b64("guide1"))));
	}

	@Test
	public void aFailedLookupAnswersAnErrorNotAnEmptyList() throws Exception {
		TestApp.start();
		TestApp.addDataSource("guide2", "create table other(id int)");
		String reply = TestApp.get("CustomGuideServlet", "action", "1", "dataSourceName", b64("guide2"));
		// Guide2 has no km table, so the lookup fails with a server error.
		assertTrue(reply, reply.contains("HTTP ERROR 500"));
	}

	private static String guide(String action) throws Exception {
		return TestApp.get("CustomGuideServlet", "action", action, "dataSourceName", b64("guide1"));
	}

	private static String items(String reply) {
		// The split on the item separator and the sort make the comparisons independent of
		// database row order.
		String[] items = reply.split("_\\|_");
		Arrays.sort(items);
		return Arrays.toString(items);
	}
}
