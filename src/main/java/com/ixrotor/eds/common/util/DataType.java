/*
 * Finds database types and JNDI data sources for named data sources by reading the
 * reportConfig.xml settings, and turns field type codes into SQL column type names for that
 * database. getDataType reads the dataSource setting and caches the type in dbType. getDataSource
 * looks the name up through JNDI, adding the JNDIPrefix setting when one is present, and caches
 * the result in ds. getConnection relies on that cached DataSource, and getFieldType relies on
 * getDataType.
 */
package com.ixrotor.eds.common.util;

import com.runqian.mis2.util.Function;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DataType {

	/**
	 * Keeps the last matched type, so a lookup that finds no match returns the earlier value,
	 * which is null at first.
	 */
	public String dbType = null;
	/**
	 * Set by getDataSource and read by getConnection, so getDataSource must run before
	 * getConnection.
	 */
	public DataSource ds = null;

	/**
	 * Looks up the data source named by the sys_datasourceName property and prints its type and
	 * the DataSource. It then runs one CREATE TABLE statement and closes the statement before the
	 * connection, each in its own try.
	 */
	public static void main(String[] args) {
		DataType d = new DataType();
		System.out.println(d.getDataType(ReadConfInfo
				.getPropery("sys_datasourceName")));

		DataSource ds = d.getDataSource(ReadConfInfo
				.getPropery("sys_datasourceName"));
		System.out.println(ds);
		Connection conn = null;
		Statement state = null;
		try {
			conn = ds.getConnection();
			state = conn.createStatement();

			state.execute("create table qqqq (id int,name varchar(20))");

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (state != null)
					state.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The dataSource value holds semicolon-separated "name,type" pairs. For example,
	 * "sys,oracle;log,mysql" with dsName "log" yields "mysql". If several pairs match, the last
	 * one wins. An exception is printed and the cached dbType is returned.
	 */
	public String getDataType(String dsName) {
		try {
			ServletContext application = Function.sc;
			if (application == null) {
				Context rqCtx = new Context();
				application = rqCtx.getApplication();
			}
			// 读取配置文件
			String configXml = PathUtils.getAppPhyPath()
					+ "/WEB-INF/reportConfig.xml";

			// 开始解析报表配置文件
			System.out.println("[ConnectionManager] - 开始解析报表配置文件：\n"
					+ configXml);

			SAXBuilder sax = new SAXBuilder();
			Document doc = sax.build(new File(configXml).toURI().toString());
			List configs = doc.getRootElement().getChildren();
			for (int i = 0; i < configs.size(); i++) {
				Element config = (Element) configs.get(i);
				if ("dataSource".equals(config.getChildText("name"))) {
					String dsMsg = config.getChildText("value");
					String[] dsArray = dsMsg.split(";");
					for (int j = 0; j < dsArray.length; j++) {
						String[] dsInfo = dsArray[j].split(",");
						// A matching pair without a comma throws here, and the outer catch stops
						// the scan.
						if (dsName.equals(dsInfo[0])) {
							dbType = dsInfo[1];
						}
					}
				}
			}
		} catch (Exception e) {
			if (e instanceof JDOMException) {
				System.out.println("[ConnectionManager] - 读取配置文件出错！");
			}
			if (e instanceof NamingException) {
				System.out.println("[ConnectionManager] - 没有找到数据源");
			}
			e.printStackTrace();
		}
		return dbType;
	}

	/**
	 * Returns null both when no DataSource is cached and when getConnection throws, because the
	 * SQLException is dropped.
	 */
	public Connection getConnection() {
		if (ds == null)
			return null;
		Connection con = null;
		try {
			con = ds.getConnection();
		} catch (SQLException se) {
		}
		return con;
	}

	/**
	 * With no usable prefix, the plain dsName is used as the JNDI name. Any failure leaves ds at
	 * its previous value.
	 */
	public DataSource getDataSource(String dsName) {
		try {
			String jndiName = dsName;
			ServletContext application = Function.sc;
			if (application == null) {
				Context rqCtx = new Context();
				application = rqCtx.getApplication();
			}
			SAXBuilder sax = new SAXBuilder();
			Document doc = sax.build(SourceUtil
					.getConfigInputStream("/WEB-INF/reportConfig.xml"));
			List configs = doc.getRootElement().getChildren();
			for (int i = 0; i < configs.size(); i++) {
				Element config = (Element) configs.get(i);
				if ("JNDIPrefix".equals(config.getChildText("name"))) {
					String jndiPrefix = config.getChildText("value");
					if (jndiPrefix == null || "".equals(jndiPrefix)) {
						// An empty or missing prefix ends the scan, so any later JNDIPrefix entry
						// is ignored.
						break;
					}
					// For example, prefix "java:comp/env" and dsName "sys" give
					// "java:comp/env/sys".
					jndiName = jndiPrefix + "/" + dsName;
				}
			}

			javax.naming.Context ctx = new InitialContext();
			ds = (DataSource) ctx.lookup(jndiName);
		} catch (Exception e) {
		}

		return ds;
	}

	// 返回数据库中的类型
	public String getFieldType(int dataType, String dsname) {
		String dtype = "";
		// Code 1 maps to an integer type, 2 to "double" and 3 to a string type; every other code,
		// including 0, maps to a date type. dsname must resolve to a type, because the result is
		// lowercased here without a check.
		String type = getDataType(dsname).toLowerCase();
		if (dataType == 1) {
			dtype = getInt(type);
		} else if (dataType == 2) {
			dtype = "double";
		} else if (dataType == 3) {
			dtype = getString(type);
		} else {
			dtype = getDate(type);
		}
		return dtype;
	}

	/**
	 * The checks in these helpers are case-sensitive, so callers pass lowercase names as
	 * getFieldType does. Only "oracle" changes the integer and string types, and only "mysql"
	 * changes the date type.
	 */
	public String getInt(String type) {
		String dtype = "";
		// 数据库类型不同,类型也不同
		if ("oracle".equals(type)) {
			dtype = "number";
		} else {
			dtype = "int";
		}

		return dtype;

	}

	public String getString(String type) {
		String dtype = "";
		// 数据库类型不同,类型也不同
		if ("oracle".equals(type)) {
			dtype = "varchar2";
		} else {
			dtype = "varchar";
		}
		return dtype;
	}

	public String getDate(String type) {
		String dtype = "";
		// 数据库类型不同,类型也不同
		if ("mysql".equals(type)) {
			dtype = "datetime";
		} else {
			dtype = "date";
		}
		return dtype;
	}
}
