/*
 * Creates the database and data set manager objects and runs read-only lookups against system
 * tables and the data set directory. Both factory methods use the static class-name fields that
 * loadConfig fills from GlobalServer.xml. A configured class is created by reflection; otherwise
 * the conf_appType property picks one of the built-in NGR or DM managers. Each query helper opens
 * a DBAccess, maps every row into a list, and in finally closes the result set before the
 * DBAccess.
 */
package com.ixrotor.ngr.data;

import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.ixrotor.eds.domain.DBTable;
import com.ixrotor.ngr.data.example.DMDBManager;
import com.ixrotor.ngr.data.example.DMDataSetManager;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.json.JSONObject;

public class DataManagerUtils {
	/**
	 * Values of conf_appType that pick the built-in managers when GlobalServer.xml names no class.
	 */
	private static final String APP_TYPE_NGR = "1";
	private static final String APP_TYPE_DM = "0";

	/**
	 * Null means not loaded or not configured, so loadConfig runs again on every factory call
	 * while it stays null. An empty string means configured but blank, which falls back to
	 * conf_appType.
	 */
	private static String databaseManagerClass = null;
	private static String dataSetManagerClass = null;

	/**
	 * Stores the text of the databaseManager and dataSetManager children of the dataManager
	 * element in WEB-INF/GlobalServer.xml. A missing file, a missing dataManager element or a
	 * parse error is only printed and leaves both fields unchanged.
	 */
	private static void loadConfig() {
		try {
			String cfgXML = PathUtils.getAppPhyPath() + "/WEB-INF/GlobalServer.xml";
			File cfgFile = new File(cfgXML);
			if (cfgFile.exists()) {
				SAXBuilder sax = new SAXBuilder();
				Document doc = sax.build(cfgFile);
				Element dmNode = doc.getRootElement().getChild("dataManager");
				String dbmClassName = dmNode.getChildText("databaseManager");
				databaseManagerClass = dbmClassName;
				String dsmClassName = dmNode.getChildText("dataSetManager");
				dataSetManagerClass = dsmClassName;
			} else {
				throw new Exception("找不到配置文件 GlobalServer.xml");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得数据库管理器对象
	 * 
	 * @return IDBManager
	 */
	public static IDBManager newDBManager() {
		IDBManager idb = null;
		if (databaseManagerClass == null) {
			loadConfig();
		}
		// A configured class name takes priority over conf_appType. If loading or casting it
		// fails, the trace is printed and null is returned without trying the fallback.
		if (databaseManagerClass != null && !"".equals(databaseManagerClass)) {
			try {
				Class customerClass = Class.forName(databaseManagerClass);
				idb = (IDBManager) customerClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A conf_appType other than "1" or "0", or a missing one, leaves the result null.
			String appType = ReadConfInfo.getPropery("conf_appType");
			if (APP_TYPE_NGR.equals(appType)) {
				idb = new NGRDBManager();
			} else if (APP_TYPE_DM.equals(appType)) {
				idb = new DMDBManager();
			}
		}
		return idb;
	}

	/**
	 * 获得数据集管理器对象
	 * 
	 * @return IDataSetManager
	 */
	public static IDataSetManager newDSManager() {
		IDataSetManager ids = null;
		if (dataSetManagerClass == null) {
			loadConfig();
		}
		if (dataSetManagerClass != null && !"".equals(dataSetManagerClass)) {
			try {
				Class customerClass = Class.forName(dataSetManagerClass);
				ids = (IDataSetManager) customerClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String appType = ReadConfInfo.getPropery("conf_appType");
			if (APP_TYPE_NGR.equals(appType)) {
				ids = new NGRDataSetManager();
			} else if (APP_TYPE_DM.equals(appType)) {
				ids = new DMDataSetManager();
			}
		}
		return ids;
	}

	/**
	 * 取得当前平台选择的用于报表核心的数据源中的报表资源的 res_json内容，已解析为JSON对象
	 * 
	 * @param resType
	 * @return List
	 */
	public static List<JSONObject> getDataManagerResourceResJson(String resType) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			// resType must parse as an integer. A NumberFormatException, a null res_json or text
			// that is not valid JSON is wrapped in a RuntimeException, so no partial list is
			// returned.
			sql = "select res_json from t_res where res_type = ?";
			List params = new ArrayList();
			params.add(Integer.valueOf(resType));
			rs = dba.executeQuery(sql, params);
			while (rs.next()) {
				JSONObject resJsonObj = new JSONObject(rs.getString("res_json"));
				list.add(resJsonObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (dba != null) {
				dba.close();
			}
		}
		return list;
	}

	/**
	 * 取得当前设置的所有E表表源
	 * 
	 * @return
	 */
	public static List<DBTable> getEDSDBTables() {
		List<DBTable> list = new ArrayList<DBTable>();
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from T_EDS_DBTable";
			// Errors here are only printed, so the list holds the rows read before the failure and
			// may be empty.
			rs = dba.executeQuery(sql);
			while (rs.next()) {
				DBTable table = new DBTable();
				table.setTable_ID(rs.getInt("table_id"));
				table.setTable_Name(rs.getString("table_name"));
				table.setTable_DataSource(rs.getString("table_datasource"));
				table.setTable_Schema(rs.getString("table_schema"));
				list.add(table);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}
			if (dba != null) {
				dba.close();
			}
		}
		return list;
	}

	/**
	 * 得到所有的指标库
	 * 
	 * @return List
	 */
	public static List<String> getSubjects() {
		List<String> subjectList = new ArrayList<String>();
		IDataReader reader = null;
		try {
			reader = IOManagerUtils.getReader();
			List<String> fileList = reader.getFileList(NGRPathUtils.getDataSetXMLFilePath());
			// Keeps names starting with "subject_" and ending with ".xml", each as "fileName;"
			// plus the data set directory plus fileName, for example
			// "subject_sales.xml;<dir>subject_sales.xml".
			for (int i = 0; i < fileList.size(); i++) {
				String filePath = fileList.get(i);
				String[] tempArray = filePath.split("/");
				String fileName = tempArray[tempArray.length - 1];
				if (fileName.startsWith("subject_") && fileName.endsWith(".xml")) {
					subjectList.add(fileName + ";" + NGRPathUtils.getDataSetXMLFilePath() + fileName);
				}
			}
			// The first reader is closed here because the variable is reused, and finally closes
			// only the reader it holds last.
			reader.close();
			reader = new SampleDataReader();
			// Sample subjects are merged only when the directory exists on the local file system.
			// A sample whose name was already listed by the first reader is skipped, so the first
			// reader's entry wins.
			File file = new File(NGRPathUtils.getDataSetXMLFilePath());
			if (file.exists()) {
				List<String> sampleFileList = reader.getFileList(NGRPathUtils.getDataSetXMLFilePath());
				for (int i = 0; i < sampleFileList.size(); i++) {
					String filePath = sampleFileList.get(i);
					String[] tempArray = filePath.split("/");
					String fileName = "";
					if (tempArray.length >= 1) {
						fileName = tempArray[tempArray.length - 1];
					}
					boolean includeName = false;
					if (fileName.startsWith("subject_") && fileName.endsWith(".xml")) {
						for (int j = 0; j < subjectList.size(); j++) {
							String name = subjectList.get(j).split(";")[0];
							if (fileName.equals(name)) {
								includeName = true;
								break;
							}
						}
						if (!includeName) {
							// 该指标库没有存在，则将示例指标库添加进去
							subjectList.add(fileName + ";" + NGRPathUtils.getDataSetXMLFilePath() + fileName);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return subjectList;
	}

	public static List<JSONObject> getAllMatrix() {
		List<JSONObject> matrixList = new ArrayList<JSONObject>();
		DBAccess dba = null;
		ResultSet rs = null;
		String sql = "";
		try {
			dba = new DBAccess();
			sql = "select * from T_MATRIX";
			// Each row becomes an object with matrixId, matrixName and status. Errors are printed,
			// and whatever was collected is returned.
			rs = dba.executeQueryCanScroll(sql);
			while (rs.next()) {
				JSONObject matrix = new JSONObject();
				matrix.put("matrixId", rs.getInt("ID"));
				matrix.put("matrixName", rs.getString("NAME"));
				matrix.put("status", rs.getString("status"));

				matrixList.add(matrix);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}
			if (dba != null) {
				dba.close();
			}
		}

		return matrixList;
	}
}
