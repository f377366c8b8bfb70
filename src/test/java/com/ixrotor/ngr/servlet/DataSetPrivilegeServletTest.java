/*
 * Checks DataSetPrivilegeServlet default grants, and that DataSourceManagerServlet privilege and
 * alias documents release their database sessions. In the first test, privpa saves data set pset,
 * stores default users and roles with action 1, reads them back with action 2, and grants them
 * with action 3. dataSets and fields then read what DataServlet lists to each user. values pulls
 * the value attributes out of that XML. The second test counts database sessions before and after
 * the document requests.
 */
package com.ixrotor.ngr.servlet;

import static com.ixrotor.testing.TestApp.b64;
import static com.ixrotor.testing.TestApp.get;
import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import com.ixrotor.testing.TestApp;

public class DataSetPrivilegeServletTest {

	@Test
	public void grantsTheDefaultPrivilegesOfADataSetToTheRelatedUsersAndRoles() throws Exception {
		TestApp.start();
		TestApp.addDataSource("privp1", "create table P(ID int, NAME varchar(20))");
		// privpb is a related user, privpc is in a related role; both belong to an organisation
		sql("insert into rt_orguser values('privpb',9911),('privpc',9911)");
		sql("insert into rt_roleuser values('privpc',9912)");
		try {
			String xml = "<dataset type=\"complex_sql\" name=\"pset\" datasource=\"privp1\"><sql>select ID,NAME from P</sql></dataset>";
			assertEquals("0", get("DataSetManagerServlet", "sys_userId", "privpa", "type", "saveDataSet", "dataSetName", b64("pset"),
					"dataSourceName", b64("privp1"), "dataSetType", b64("complex_sql"), "content", b64(xml),
					"macroInfo", "", "commonQueryInfo", "", "fileContent", "", "saveConfig", "true"));
			// Before any grant, privpb sees neither the set nor its fields.
			assertEquals("", dataSets("privpb"));
			assertEquals("", fields("privpb"));

			get("DataSetPrivilegeServlet", "sys_userId", "privpa", "action", "1", "userId", "privpa", "users", "privpb", "roles", "9912", "orgs", "");
			assertEquals("{\"roles\":\"9912\",\"orgs\":\"\",\"users\":\"privpb\"}", get("DataSetPrivilegeServlet", "sys_userId", "privpa", "action", "2"));
			// a name without its data source part grants nothing
			assertEquals("", get("DataSetPrivilegeServlet", "sys_userId", "privpa", "action", "3", "dsName", b64("pset")));
			assertEquals("", dataSets("privpb"));

			// With the source part present, privpb is granted as a listed user and privpc through
			// role 9912.
			assertEquals("", get("DataSetPrivilegeServlet", "sys_userId", "privpa", "action", "3", "dsName", b64("privp1,pset")));
			assertEquals("pset", dataSets("privpb"));
			assertEquals("ID,NAME", fields("privpb"));
			assertEquals("pset", dataSets("privpc"));
			assertEquals("ID,NAME", fields("privpc"));
			// Default lists are kept per user: privpc has stored none, so all three come back
			// empty.
			assertEquals("{\"roles\":\"\",\"orgs\":\"\",\"users\":\"\"}", get("DataSetPrivilegeServlet", "sys_userId", "privpc", "action", "2"));
			// lists left out are stored empty
			get("DataSetPrivilegeServlet", "sys_userId", "privpa", "action", "1", "userId", "privpa", "users", "privpb");
			assertEquals("{\"roles\":\"\",\"orgs\":\"\",\"users\":\"privpb\"}", get("DataSetPrivilegeServlet", "sys_userId", "privpa", "action", "2"));
		} finally {
			get("DataSetPrivilegeServlet", "sys_userId", "root");
			sql("delete from t_dataset where datasource_name='privp1'");
		}
	}

	@Test
	public void privilegeAndAliasDocumentsOfATableCloseTheirConnections() throws Exception {
		TestApp.start();
		TestApp.addDataSource("privp2", "create table Q(ID int)");
		// Opens the named in-memory database behind privp2; DB_CLOSE_DELAY=-1 keeps it alive
		// between connections. This connection is itself a session in both counts.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:privp2;DB_CLOSE_DELAY=-1", "sa", "")) {
			String sessions = "select count(*) from information_schema.sessions";
			ResultSet rs = con.createStatement().executeQuery(sessions);
			rs.next();
			int before = rs.getInt(1);
			for (String who : new String[] { "user", "role", "org" }) {
				// The backType flag is sent once each as user, role and org.
				assertTrue(get("DataSourceManagerServlet", "type", "initTableFiledDiv", "sourceName", b64("privp2"), "modelName", b64("PUBLIC"),
						"tableName", b64("Q"), "indexCount", "1", "backType", "a", who, "1").contains("<field name=\"ID\""));
			}
			assertTrue(get("DataSourceManagerServlet", "type", "initTableColumnDiv", "langName", b64("简体中文"), "dataSourceName", b64("privp2"),
					"modelName", b64("PUBLIC"), "tableName", b64("Q"), "dataSourceCount", "1", "modelCount", "1", "tableCount", "1")
					.contains("<field name=\"ID\""));
			assertTrue(get("DataSourceManagerServlet", "type", "initModelDiv", "langName", b64("简体中文"), "dataSourceName", b64("privp2"),
					"dataSourceCount", "1").contains("<mode name=\"PUBLIC\""));
			rs = con.createStatement().executeQuery(sessions);
			rs.next();
			// An equal count means every request closed the connections it opened.
			assertEquals(before, rs.getInt(1));
		}
	}

	/** The data sets of privp1 that DataServlet lists to the user. */
	private static String dataSets(String user) throws Exception {
		// Action 12 lists the data sets of the sources in raqDataSets. The root check tells an
		// empty list apart from a failed request.
		String xml = get("DataServlet", "sys_userId", user, "action", "12", "raqDataSets", b64("[{\"dataSourceName\":\"privp1\"}]"));
		assertTrue(xml, xml.contains("<root"));
		return values(xml, "<dataset ");
	}

	/** The fields of privp1.pset that DataServlet lists to the user. */
	private static String fields(String user) throws Exception {
		String xml = get("DataServlet", "sys_userId", user, "action", "6", "str", b64("privp1.pset"));
		assertFalse(xml, xml.contains("Exception"));
		return values(xml, "<column ");
	}

	/**
	 * Splitting on the tag leaves each element's attributes at the start of a piece. From
	 * name="pset" value="pset"/> it takes the text between value=" and the next quote, pset.
	 * Values are joined with commas, and empty input gives "".
	 */
	private static String values(String xml, String tag) {
		StringBuilder sb = new StringBuilder();
		for (String part : xml.split(tag)) {
			if (part.startsWith("name=") || part.startsWith("value=")) {
				String v = part.substring(part.indexOf("value=\"") + 7);
				sb.append(sb.length() == 0 ? "" : ",").append(v, 0, v.indexOf('"'));
			}
		}
		return sb.toString();
	}
}
