/*
 * Serves database metadata (data source names, schemas, tables and columns) from data sources
 * described in an XML file that is parsed once in the constructor. Every lookup reads the shared
 * rootElement. getDataSource builds a DataSource from the first matching datasource element. Each
 * listing method then opens a connection from that DataSource, queries the catalogue, copies the
 * results into a new list and closes the connection in a finally block. Parse and query failures
 * are rethrown as RuntimeException carrying only the original message, and the remaining interface
 * methods return fixed values.
 */
package com.ixrotor.ngr.data.example;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.access.UserIdentity;
import com.ixrotor.schedule.utils.PathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FileDBManager implements IDBManager {
	/**
	 * Root of the parsed XML; null only if construction failed, in which case no instance exists.
	 */
	private Element rootElement = null;

	public FileDBManager() {
		try {
			SAXBuilder sax = new SAXBuilder();
			// These two features stop the parser from resolving external general and parameter
			// entities while building the document.
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The path is built from the application's real path, so the file must exist before
			// any instance is created.
			Document doc = sax.build("file:///" + PathUtils.getAppRealPath() + "/mis2/custom/exampleSources.xml");
			this.rootElement = doc.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	public List<String> getDBFields(HttpServletRequest request, String dataSourceName, String schemaName, String tableName) {
		// An empty string or the literal sentinel both become null, which is passed on to
		// listColumnNames as "no schema".
		if (("".equals(schemaName)) || ("全部".equals(schemaName))) {
			schemaName = null;
		}
		List<String> results = new ArrayList();
		DataSource ds = getDataSource(dataSourceName);
		// The stored password is replaced with PwdUtils.encrypt of itself before connecting.
		// getDataSource hands back the value as stored in the file, so this step is repeated on
		// every call.
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		RQConnection con = null;
		try {
			con = ds.getARQConnect();
			Vector vecs = con.listColumnNames(tableName, schemaName);
			for (int i = 0; i < vecs.size(); i++) {
				results.add((String) vecs.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return results;
	}

	public List<String> getDBSchemas(HttpServletRequest request, String dataSourceName) {
		List<String> results = new ArrayList();
		DataSource ds = getDataSource(dataSourceName);
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		RQConnection con = null;
		try {
			con = ds.getARQConnect();
			Vector vecs = con.listSchemas();
			results.addAll(vecs);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return results;
	}

	public List<String> getDBTables(HttpServletRequest request, String dataSourceName, String schemaName) {
		// Only the sentinel maps to null here. An empty schema name is passed through unchanged,
		// unlike in getDBFields.
		if (("全部" == schemaName) || ("全部".equals(schemaName))) {
			schemaName = null;
		}
		List<String> results = new ArrayList();
		DataSource ds = getDataSource(dataSourceName);
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		RQConnection con = null;
		try {
			con = ds.getARQConnect();
			// The false argument is passed unchanged to listTableNames, and the result is copied
			// into a list the caller owns.
			Vector vecs = con.listTableNames(false, schemaName);
			results.addAll(vecs);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return results;
	}

	/**
	 * Returns null when no datasource element has a matching name. With duplicate names, the first
	 * in document order wins because of the break.
	 */
	public DataSource getDataSource(String name) {
		DataSource result = null;
		List eles = this.rootElement.getChildren("datasource");
		Iterator iter = eles.iterator();
		while (iter.hasNext()) {
			Element ele = (Element) iter.next();
			// Elements without a name attribute are skipped, so a null name never matches.
			if (ele.getAttributeValue("name") != null && ele.getAttributeValue("name").equals(name)) {
				result = new DataSource();

				result.setClientCharset(ele.getAttributeValue("clientCharset"));
				result.setDBCharset(ele.getAttributeValue("dbCharset"));
				result.setDBType(parseDbType(ele.getAttributeValue("dbType")));
				result.setDriver(ele.getAttributeValue("driver"));
				result.setPassword(ele.getAttributeValue("password"));
				result.setUrl(ele.getAttributeValue("url"));
				result.setUser(ele.getAttributeValue("user"));

				break;
			}
		}
		return result;
	}

	/**
	 * Matching ignores case, and a null or unrecognised type falls through to 0, the same result
	 * as UNKNOWN. Code 7 is never produced; for example, "FoxBas" maps to 8.
	 */
	private int parseDbType(String type) {
		int result = 0;
		if ("UNKNOWN".equalsIgnoreCase(type)) {
			result = 0;
		} else if ("ORACLE".equalsIgnoreCase(type)) {
			result = 1;
		} else if ("SQLSVR".equalsIgnoreCase(type)) {
			result = 2;
		} else if ("SYBASE".equalsIgnoreCase(type)) {
			result = 3;
		} else if ("SQLANY".equalsIgnoreCase(type)) {
			result = 4;
		} else if ("INFMIX".equalsIgnoreCase(type)) {
			result = 5;
		} else if ("FOXPRO".equalsIgnoreCase(type)) {
			result = 6;
		} else if ("FOXBAS".equalsIgnoreCase(type)) {
			result = 8;
		} else if ("DB2".equalsIgnoreCase(type)) {
			result = 9;
		} else if ("MYSQL".equalsIgnoreCase(type)) {
			result = 10;
		} else if ("KINGBASE".equalsIgnoreCase(type)) {
			result = 11;
		} else if ("DERBY".equalsIgnoreCase(type)) {
			result = 12;
		}
		return result;
	}

	/**
	 * Names are listed in document order. An element lacking the attribute contributes a null
	 * entry.
	 */
	public List<String> getDataSources(HttpServletRequest request) {
		List<String> results = new ArrayList();
		List eles = this.rootElement.getChildren("datasource");
		Iterator iter = eles.iterator();
		while (iter.hasNext()) {
			Element ele = (Element) iter.next();
			results.add(ele.getAttributeValue("name"));
		}
		return results;
	}

	public void release() {
	}

	/**
	 * Manual check: lists the columns of t_user in data source test1. The empty schema means no
	 * schema filter.
	 */
	public static void main(String[] args) {
		FileDBManager fdm = new FileDBManager();
		List<String> fields = fdm.getDBFields(null, "test1", "", "t_user");
		System.out.println("====begin====");

		Iterator<String> iter = fields.iterator();
		while (iter.hasNext()) {
			System.out.println(iter.next());
		}
		System.out.println("==== end ====");
	}

	public String getTablesDataFilter(String dataSourceName, String schemaName, String tableName, UserIdentity userIdentity) throws Exception {
		return "";
	}

	public int getOrgIdByUserId(String userId) {
		return 0;
	}

	public List<Integer> getRoleIdByUserId(String userId) {
    return null;
  }

	public List<String> getTableRelation(String dataSourceName, String schemaName, String tableName) {
		return null;
	}

	/**
	 * Every request resolves to the same fixed user id.
	 */
	public String getUserId(HttpServletRequest req) {
		return "root";
	}

	public void addTableColumnEditStyle(String dataSourceName, String schemaName, String tableName, String columnName, String editor, String editorArg, String editorConfig, String editorConfigArg) {
	}

	public String getTableColumnEditStyle(String dataSource, String schemaName, String tableName, String fieldName) {
		return null;
	}
}
