/*
 * Reports and switches the system's current data source and hands database setup, upgrade and
 * check work to the ETL database managers. The current source is resolved by reading the in-memory
 * sys_datasourceName property and looking it up through DataSourceManager. Because of that,
 * changeSysDB, which rewrites that property and misInitConfig.xml, changes what every later call
 * here treats as the current source. getDataSourceList builds its list by walking a JNDI directory
 * and keeping only the names DataSourceManager also knows.
 */
package com.ixrotor.ngr.data.managers;

import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.ide.base.DataSource;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.etl.console.DataBaseManager;
import com.ixrotor.etl.console.DatabaseManager2;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.json.JSONObject;

public class SystemSourceManager {

	/**
	 * Returns JSON with two keys. nowUseSource holds the current source's name. sourceList holds,
	 * in JNDI listing order, the names under the configured JNDIPrefix that DataSourceManager
	 * resolves; names it returns null for are dropped.
	 */
	public static JSONObject getDataSourceList() throws Exception {
		String jndiPrefix = (String)SourceUtil.loadReportConfig().get("JNDIPrefix");
		GEZLoggerManager.log("数据管理模块", GEZLoggerManager.LOGLEVEL_DEBUG, "jndiPrefix：" + jndiPrefix);
		Context context = new InitialContext();
		NamingEnumeration<NameClassPair> results = null;
		try {
			results = context.list(jndiPrefix);
			List<String> datasourceList = new ArrayList<String>();
			JSONObject obj = new JSONObject();
			DataSource nowSource = getCurrentDataSource();
			while (results.hasMore()) {
				NameClassPair nc = (NameClassPair)results.next();
				String jndiDatasourceName = nc.getName();
				GEZLoggerManager.log("数据管理模块", GEZLoggerManager.LOGLEVEL_DEBUG, "jndiDatasourceName：" + jndiDatasourceName);
				DataSource tempSource = findDataSource(jndiDatasourceName);
				GEZLoggerManager.log("数据管理模块", GEZLoggerManager.LOGLEVEL_DEBUG, "tempSource：" + tempSource);
				if (tempSource != null) {
					datasourceList.add(jndiDatasourceName);
				}
			}
			int size = datasourceList.size();
			GEZLoggerManager.log("数据管理模块", GEZLoggerManager.LOGLEVEL_DEBUG, "数据源个数：" + size);
			String[] sourceArray = new String[size];
			sourceArray = (String[])datasourceList.toArray(sourceArray);
			obj.put("nowUseSource", nowSource.getName());
			obj.put("sourceList", sourceArray);
			return obj;
		} finally {
			// The enumeration and the naming context are closed on every exit, including when
			// listing or lookup throws.
			if (results != null) {
				results.close();
			}
			context.close();
		}
	}

	/**
	 * Passes the current system source first and the chosen source second; the boolean comes
	 * straight from DatabaseManager2.
	 */
	public static boolean initDBData(String dataSourceName, String schema) throws Exception {
		DataSource selectDataSource = DataSourceManager.getDataSource(dataSourceName);
		DataSource currentDataSource = getCurrentDataSource();
		DatabaseManager2 db2 = new DatabaseManager2();
		return db2.initDataBase(currentDataSource, selectDataSource, schema);
	}


	public static boolean updateDB(String dataSourceName) throws Exception {
		DataSource selectDataSource = DataSourceManager.getDataSource(dataSourceName);
		DataSource currentDataSource = getCurrentDataSource();
		DatabaseManager2 db2 = new DatabaseManager2();
		return db2.updateDataBase(currentDataSource, selectDataSource);
	}


	/**
	 * Updates the setting in two places. Memory comes first, so later getCurrentDataSource calls
	 * see the new name at once. Then the value attribute of basicInfo/sys_datasourceName in
	 * misInitConfig.xml is rewritten. Write errors are only printed, so the in-memory change
	 * stands even if the file keeps the old name.
	 */
	public static void changeSysDB(HttpServletRequest request, String changeDbName) {
		//修改内存中当前系统的数据源
		ReadConfInfo.setProperty("sys_datasourceName", changeDbName);
		//修改misInitConfig.xml文件中的数据源
		String configPath = PathUtils.getGezRealPath(request, "/WEB-INF/misInitConfig.xml");
		// buildDocument returns null when the file cannot be read or parsed.
		Document doc = buildDocument(configPath);
		Element rootEle = doc.getRootElement();
    	Element basicInfoEle = rootEle.getChild("basicInfo");
    	Element sysDatasourceNameEle = basicInfoEle.getChild("sys_datasourceName");
    	sysDatasourceNameEle.setAttribute("value", changeDbName);
    	XMLOutputter xo = new XMLOutputter();
    	FileOutputStream out = null;
    	try {
			// Opening the stream truncates the file, so the whole parsed document is written back,
			// not just the one attribute.
			out = new FileOutputStream(configPath);
			xo.output(doc, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * @param dataSourceName
	 * @param schema
	 * @return 表不一致个数
	 * @throws Exception
	 */
	public static int checkDB(String dataSourceName, String schema) throws Exception {
		// Uses DataBaseManager rather than DatabaseManager2, again with the current source passed
		// first and the chosen one second.
		DataSource selectDataSource = DataSourceManager.getDataSource(dataSourceName);
		DataSource currentDataSource = getCurrentDataSource();
		DataBaseManager dbm = new DataBaseManager();
		return dbm.checkDatabase(currentDataSource, selectDataSource, schema);
	}


	/**
	 * Returns null instead of throwing when the file cannot be read or parsed; the error is only
	 * printed.
	 */
	private static Document buildDocument(String fileName) {
		Document result = null;
		SAXBuilder sb = new SAXBuilder();
		try {
			result = sb.build(new File(fileName));
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}


	private static DataSource findDataSource(String datasourceName) {
		DataSource currentDataSource = DataSourceManager.getDataSource(datasourceName);
		return currentDataSource;
	}

	/**
	 * Reads sys_datasourceName on each call with no caching, so a name set by changeSysDB takes
	 * effect on the next call.
	 */
	public static DataSource getCurrentDataSource() {
		String currentDataSourceName = ReadConfInfo.getPropery("sys_datasourceName");
		DataSource currentDataSource = DataSourceManager.getDataSource(currentDataSourceName);
		String connInfo = currentDataSource.getUser() + "||" + currentDataSource.getPassword() + "||" + currentDataSource.getDriver() +
				"||" + currentDataSource.getUrl();
		return currentDataSource;
	}

}
