/*
 * Serves the data-source management pages. Each GET or POST carries a type parameter, and doGet
 * matches it against the string constants below, calls one private helper, and writes that
 * helper's result as the whole response body. Helpers add a result child to the shared dom4j root,
 * return a different document, or return JSON text built with org.json or by hand. Data comes from
 * DataSourceManager, DataSourceManager2, DataSetManager, AliasManager, direct SQL through DBAccess
 * on the link, resource and registered-table tables, and files handled by IOManagerUtils readers
 * and writers. The class keeps no instance fields besides constants, and init only copies existing
 * data sources into a global context when conf_appType is "1".
 */
package com.ixrotor.ngr.servlet;

import static com.ixrotor.ngr.data.TableRelationTreeGrid.escapeJs;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.tool.Segment;
import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.OLAPSessionFactoryIde;
import com.runqian.report4.ide.base.RQConnection;
import com.runqian.report4.ide.base.TypesEx;
import com.runqian.report4.remote.DataSourceDefine;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.eds.domain.DBTable;
import com.ixrotor.eds.utils.EdsTableUtil;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.ngr.data.managers.DataSourceManager2;
import com.ixrotor.ngr.data.managers.SystemSourceManager;
import com.ixrotor.ngr.data.model.MyDataSet;
import com.ixrotor.ngr.data.model.MyDataSource;
import com.ixrotor.ngr.data.model.MyLink;
import com.ixrotor.ngr.data.util.DBTypesUtil;
import com.ixrotor.ngr.data.util.GetSelectSource;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.FunctionUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DataSourceManagerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant below is one accepted value of the type request parameter. doGet compares them
	 * with equals in one fixed chain, so a value that matches none of them produces an empty
	 * response body. Changing a value here means every client page that sends the old string stops
	 * reaching its branch.
	 */
	private static final String INIT_LEFT_TREE = "initLeftTree";// 数据源管理，左侧树

	private static final String GET_DATA_SOURCE_INFO = "getDataSourceInfo";// 获取数据源信息

	private static final String REMOVE_LINK = "removeLink";

	private static final String REMOVE_SUBJECT = "removeSubject";

	private static final String CHECK_LINK_NAME = "checkLinkName";

	private static final String MODIFY_LINK = "modifyLink";

	private static final String GET_LINK_PATH = "getLinkPath";

	private static final String SAVE_LINK = "saveLink";

	private static final String INIT_LINK_LIST_DIV = "initLinkListDiv";

	private static final String INIT_SUBJECT_LIST_DIV = "initSubjectListDiv";

	private static final String VALIDATE_MANAGER_AUTH = "validateManagerAuth";

	private static final String VALIDATE_PRIVILEGE = "validatePrivilege";

	private static final String SAVE_DATA_SET = "saveDataSet";

	private static final String REMOVE_DATA_SETS = "removeDataSets";

	private static final String DATA_BASE_TYPE_CHANGE = "dataBaseTypeChange";

	private static final String REMOVE_DATA_SOURCE = "removeDataSource";

	private static final String INIT_FIELD_LIST_DIV = "initFieldListDiv";

	private static final String INIT_DATASET_LIST_DIV = "initDatasetListDiv";

	private static final String QUERY_DATA_SET_DIV = "queryDataSetDiv";

	private static final String GET_REGIST_TABLE_FIELDS = "getRegistTableFields";

	private static final String INIT_TABLE_FIELD_LIST_DIV= "initTableFieldListDiv";

	private static final String INIT_MODIFY_DAUC_LIST_DIV = "initModifyDaucListDiv";

	private static final String GET_REGIST_TABLES = "getRegistTables";

	private static final String GET_ALL_UN_REGIST_TABLES = "getAllUnRegistTables";

	private static final String QUERY_UN_REGIST_TABLES = "queryUnRegistTables";

	private static final String INIT_TABLE_LIST_DIV= "initTableListDiv";

	private static final String INIT_DAUC_TABLE_LIST_DIV = "initDaucTableListDiv";

	private static final String DAUC_CHOOSE_REF_TABLE = "DaucChooseRefTable";

	private static final String  INIT_MOD_TABLE_LIST_DIV = "initModTableListDiv";

	private static final String  INIT_TREE_VIEW = "initTreeView";

	private static final String INIT_MODEL_LIST_DIV = "initModelListDiv";

	private static final String INIT_DATA_SOURCE_LIST_DIV = "initDataSourceListDiv";

	private static final String TEST_ESS_BASE_DATA_SOURCE = "testEssBaseDataSource";

	private static final String SAVE_ESS_BASE_DATA_SOURCE = "saveEssBaseDataSource";

	private static final String MODIFY_ESS_BASE_DATA_SOURCE = "modifyEssBaseDataSource";

	private static final String TEST_ODBC_DATA_SOURCE = "testODBCDataSource";

	private static final String SAVE_ODBC_DATA_SOURCE = "saveODBCDataSource";

	private static final String MODIFY_ODBC_DATA_SOURCE = "modifyODBCDataSource";

	private static final String TEST_DATA_SOURCE = "testDataSource";

	private static final String SAVE_DATA_SOURCE = "saveDataSource";

	private static final String MODIFY_DATA_SOURCE = "modifyDataSource";

	private static final String GET_USER_DATA_SOURCE = "getUserDataSource";

	private static final String GET_ALIAS = "getAlias";

	private static final String INIT_DATA_SET_DIV = "initDataSetDiv";

	private static final String INIT_MODEL_DIV = "initModelDiv";

	private static final String INIT_DATA_SET_FILED_DIV = "initDataSetFiledDiv";

	private static final String INIT_TABLE_FILED_DIV = "initTableFiledDiv";

	private static final String INIT_TABLE_COLUMN_DIV = "initTableColumnDiv";

	private static final String INIT_TABLE_COL_LIST = "initTableColList";

	private static final String GET_DATA_SOURCE_TREE = "getDataSourceTree"; // 获取数据源tree

	private static final String GET_DATA_SOURCE_SCHEMA_TREE = "getDataSourceSchemaTree"; // 获取数据源-模式tree

	private static final String GET_ALL_DB_TABLE_DATA_SET_TREE = "getAllDBTableDataSetTree"; // 获取数据库表和数据集tree

	private static final String GET_TABLE_RELATION = "getTableRelation"; // 获取某个表的关系

	private static final String GET_ALL_TABLE_RELATIONS = "getAllTableRelations"; // 获取所有表的关系

	private static final String SAVE_SUBJECT = "saveSubject"; // 保存主题

	private static final String ADD_RELATION = "addRelation";

	private static final String UPDATE_RELATION = "updateRelation";

	private static final String DEL_RELATION = "delRelation";

	private static final String SYS_DATA_SOURCE = "sysDataSource"; // 获取数据源

	private static final String INIT_DB_DATA = "initDBData"; // 初始化数据库

	private static final String UPDATE_DB = "updateDB"; // 数据库更新

	private static final String CHANGE_SYS_DB = "changeSysDB"; // 切换库

	private static final String CHECK_DB = "checkDB"; // 检测库

	private static final String GET_ALIAS_NAMES = "getAliasNames"; // 获取别名信息

	private static final String ONE = "1";

	private static final String ZERO = "0";

	/**
	 * Single entry point for all operations, since doPost delegates here. The content type is
	 * always declared as UTF-8 XML, even for branches that return JSON text. rlt is written once
	 * at the end, so any branch that never assigns it sends an empty body. These are an unknown
	 * type, changeSysDB and the JSP forward.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", -10);
		response.setContentType("text/xml;charset=UTF-8");

		// Most XML branches receive this document's root and add a result element to it. Branches
		// that obtain a document from GetSelectSource replace doc entirely, so their root is a
		// different element.
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("UTF-8");

		Element root = doc.addElement("root");

		String type = request.getParameter("type");

		// code is the default alias set passed to every alias lookup below. If AliasManager
		// throws, code stays the empty string and the lookups still run with it.
		AliasManager aliasManager = AliasManager.getInstance();
		String code = "";
		try {
			code = aliasManager.getDefAlias();
		} catch (FendavikException e1) {
			e1.printStackTrace();
		}

		// Function id 22 is the same id that checkFunctionAuth tests. dataAuthFlag is computed
		// once per request and passed to the list builders. They show an authorize link only when
		// it is true and conf_enableDSPrivCtr is "1" or "2".
		byte dataFunctionId = 22;
		boolean dataAuthFlag = FunctionUtils.isAvailable(dataFunctionId);

		// Physical application path. It is passed to the driver.xml lookup and to GetSelectSource
		// in the branches that build documents.
		String realpath = PathUtils.getAppPhyPath();
		String rlt = "";
		if (INIT_LEFT_TREE.equals(type)) {
			buildLeftTree(root);
			rlt = doc.asXML();
		} else if (GET_DATA_SOURCE_INFO.equals(type)) {// 获取数据源信息

			// This branch answers with bare text rather than XML: "true" or "false" from
			// isUseSchema, or "" when no IDBManager could be created.
			rlt = isDataSourceUseSchema(request);
		} else if (REMOVE_LINK.equals(type)) {// 删除链接
			removeLink(request, root);
			rlt = doc.asXML();
		} else if (REMOVE_SUBJECT.equals(type)) {// 删除主题
			removeSubject(request, root);
			rlt = doc.asXML();
		} else if (CHECK_LINK_NAME.equals(type)) {// 检测链接名称
			checkLinkName(request, root);
			rlt = doc.asXML();
		} else if (MODIFY_LINK.equals(type)) {// 修改链接

			modifyLink(request, root);
			rlt = doc.asXML();
		} else if (GET_LINK_PATH.equals(type)) {// 获取路径
			getLinkPath(request, root);
			rlt = doc.asXML();
		} else if (SAVE_LINK.equals(type)) {// 保存链接
			saveLink(request, root);
			rlt = doc.asXML();
		} else if (INIT_LINK_LIST_DIV.equals(type)) {// json

			// Forwards to a JSP that renders the link list from the linkList and auth request
			// attributes. rlt stays empty here, so the write at the end adds no text of its own.
			JSONObject jsonObj = buildLinkListJson(request);
			request.setAttribute("linkList", jsonObj);
			request.getRequestDispatcher("/mis2/dataManager/getlinkList.jsp").forward(request, response);
		} else if (INIT_SUBJECT_LIST_DIV.equals(type)) {// json

			JSONObject jsonObj = buildSubjectListJson(dataAuthFlag);
			rlt = jsonObj.toString();
		} else if (VALIDATE_MANAGER_AUTH.equals(type)) {// 校验管理权限

			// validateManagerAuth and validatePrivilege run the identical check of function id 22
			// and return the same XML shape.
			checkFunctionAuth(root);
			rlt = doc.asXML();
		} else if (VALIDATE_PRIVILEGE.equals(type)) {
			checkFunctionAuth(root);
			rlt = doc.asXML();
		} else if (SAVE_DATA_SET.equals(type)) {// 保存数据集
			// saveDataSet adds nothing to root, so the reply is an empty root document whether or
			// not the save succeeded.
			saveDataSet(request);
			rlt = doc.asXML();
		} else if (REMOVE_DATA_SETS.equals(type)) {// 删除数据集
			removeDataSets(request, root);
			rlt = doc.asXML();
		} else if (DATA_BASE_TYPE_CHANGE.equals(type)) {

			changeDataBaseType(request, root, realpath);
			rlt = doc.asXML();
		} else if (REMOVE_DATA_SOURCE.equals(type)) {

			removeDataSource(request, root);
			rlt = doc.asXML();
		} else if (INIT_FIELD_LIST_DIV.equals(type)) {// json

			JSONArray jsonArray2 = buildFieldListJson(request, aliasManager, code, dataAuthFlag);
			rlt = jsonArray2.toString();
		} else if (INIT_DATASET_LIST_DIV.equals(type)) {// json

			JSONObject jsonObj = buildDatasetListJson(request, aliasManager, code, dataAuthFlag);
			rlt = jsonObj.toString();
		} else if (QUERY_DATA_SET_DIV.equals(type)) {// json

			JSONObject jsonObj = queryDataSetJson(request, aliasManager, code, dataAuthFlag);
			rlt = jsonObj.toString();
		} else if (GET_REGIST_TABLE_FIELDS.equals(type)) {// json

			JSONObject jsonObj = buildRegistTableFieldsJson(request);
			rlt = jsonObj.toString();
		} else if (INIT_TABLE_FIELD_LIST_DIV.equals(type)) {// json

			JSONArray jaonArray2 = buildTableFieldListJson(request, aliasManager, code, dataAuthFlag);
			rlt = jaonArray2.toString();
		} else if (INIT_MODIFY_DAUC_LIST_DIV.equals(type)) {
			buildModifyDaucColumns(request, root, aliasManager, code);
			rlt = doc.asXML();
		} else if (GET_REGIST_TABLES.equals(type)) {// json

			JSONObject obj = getRegistTablesJson(request);
			rlt = obj.toString();
		} else if (GET_ALL_UN_REGIST_TABLES.equals(type)) {// json

			JSONObject obj = getAllUnRegistTablesJson(request);
			rlt = obj.toString();
		} else if (QUERY_UN_REGIST_TABLES.equals(type)) {// json

			JSONObject obj = queryUnRegistTablesJson(request);
			rlt = obj.toString();
		} else if (INIT_TABLE_LIST_DIV.equals(type)) {// json

			JSONObject jsonObj = buildTableListJson(request, aliasManager, code, dataAuthFlag);
			rlt = jsonObj.toString();
		} else if (INIT_DAUC_TABLE_LIST_DIV.equals(type)) {
			buildDaucTableList(request, root, aliasManager, code);
			rlt = doc.asXML();
		} else if (DAUC_CHOOSE_REF_TABLE.equals(type)) {
			buildDaucChooseRefTable(request, root, aliasManager, code);
			rlt = doc.asXML();
		} else if (INIT_MOD_TABLE_LIST_DIV.equals(type)) {
			buildModTableList(request, root, aliasManager, code);
			rlt = doc.asXML();
		} else if (INIT_TREE_VIEW.equals(type)) {
			rlt = buildTreeView(request.getParameter("root"));
		} else if (INIT_MODEL_LIST_DIV.equals(type)) {
			buildModelList(request, root);
			rlt = doc.asXML();
		} else if (INIT_DATA_SOURCE_LIST_DIV.equals(type)) {// json

			JSONObject jsonObj = buildDataSourceListJson(aliasManager, code, dataAuthFlag);
			rlt = jsonObj.toString();
		} else if (TEST_ESS_BASE_DATA_SOURCE.equals(type)) {
			testEssBaseDataSource(request, root);
			rlt = doc.asXML();
		} else if (SAVE_ESS_BASE_DATA_SOURCE.equals(type)) {
			saveEssBaseDataSource(request, root);
			rlt = doc.asXML();
		} else if (MODIFY_ESS_BASE_DATA_SOURCE.equals(type)) {
			modifyEssBaseDataSource(request, root);
			rlt = doc.asXML();
		} else if (TEST_ODBC_DATA_SOURCE.equals(type)) {
			testODBCDataSource(request, root);
			rlt = doc.asXML();
		} else if (SAVE_ODBC_DATA_SOURCE.equals(type)) {
			saveODBCDataSource(request, root);
			rlt = doc.asXML();
		} else if (MODIFY_ODBC_DATA_SOURCE.equals(type)) {
			modifyODBCDataSource(request, root);
			rlt = doc.asXML();
		} else if (TEST_DATA_SOURCE.equals(type)) {
			testDataSource(request, root);
			rlt = doc.asXML();
		} else if (SAVE_DATA_SOURCE.equals(type)) {

			saveDataSource(request, root);
			rlt = doc.asXML();
		} else if (MODIFY_DATA_SOURCE.equals(type)) {

			modifyDataSource(request, root);
			rlt = doc.asXML();
		} else if (GET_USER_DATA_SOURCE.equals(type)) { // xml

			// The helper may return a new document from GetSelectSource, so the encoding is set
			// again on whatever comes back. If the helper fails, it returns the original doc
			// unchanged.
			doc = getUserDataSourceDoc(request, doc, root, code, realpath);
			doc.setXMLEncoding("UTF-8");
			rlt = doc.asXML();
		} else if (GET_ALIAS.equals(type)) {// xml

			doc = getAliasDoc(request, doc, root, realpath);
			rlt = doc.asXML();
		} else if (INIT_DATA_SET_DIV.equals(type)) {// xml

			doc = buildDataSetDivDoc(request, doc, realpath);
			rlt = doc.asXML();
		} else if (INIT_MODEL_DIV.equals(type)) {// xml

			doc = buildModelDivDoc(request, doc, realpath);
			rlt = doc.asXML();
		} else if (INIT_DATA_SET_FILED_DIV.equals(type)) {// xml

			doc = buildDataSetFieldDoc(request, doc, root, code, realpath);
			rlt = doc.asXML();
		} else if (INIT_TABLE_FILED_DIV.equals(type)) {// xml

			doc = buildTableFieldDoc(request, doc, root, code, realpath);
			rlt = doc.asXML();
		} else if (INIT_TABLE_COLUMN_DIV.equals(type)) {// xml

			doc = buildTableColumnDoc(request, doc, realpath);
			rlt = doc.asXML();
		} else if (INIT_TABLE_COL_LIST.equals(type)) {// json

			JSONObject jsonObj = buildTableColListJson(request, aliasManager, code);
			rlt = jsonObj.toString();
		} else if (GET_DATA_SOURCE_TREE.equals(type)) {
			rlt = buildDataSourceTree(request).toString();
		} else if (GET_DATA_SOURCE_SCHEMA_TREE.equals(type)) {
			rlt = buildDataSourceSchemaTree(request).toString();
		} else if (GET_ALL_DB_TABLE_DATA_SET_TREE.equals(type)) {// 获取数据库表和数据集tree
			StringBuffer result = buildAllDBTableDataSetTree();
			rlt = result.toString();
		} else if (GET_TABLE_RELATION.equals(type)) {// 获取某表的关系
			JSONArray result = getTableRelations(request);
			rlt = result.toString();
		} else if (GET_ALL_TABLE_RELATIONS.equals(type)) {// 获取所有表的关系
			JSONArray result = getAllTableRelationsJson(request);
			rlt = result.toString();
		} else if (SAVE_SUBJECT.equals(type)) {
			rlt = saveSubject(request);
		} else if (ADD_RELATION.equals(type)) {
			StringBuffer result = addRelation(request);
			rlt = result.toString();
		} else if (UPDATE_RELATION.equals(type)) {
			StringBuffer result = updateRelation(request);
			rlt = result.toString();
		} else if (DEL_RELATION.equals(type)) {
			StringBuffer result = delRelation(request);
			rlt = result.toString();
		} else if (GET_ALIAS_NAMES.equals(type)) {// 获取别名信息
			rlt = getAliasNames(request, aliasManager, code);
		} else if (SYS_DATA_SOURCE.equals(type)) {// 获取数据源
			// System data-source list. Any failure is only logged, and the reply is then an empty
			// JSON object with no dsList key.
			JSONObject resultJson = new JSONObject();
			try {
				resultJson.put("dsList", SystemSourceManager.getDataSourceList());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			rlt = resultJson.toString();
		} else if (INIT_DB_DATA.equals(type)) {// 初始化数据库
			// The source name is trimmed, but the schema name is passed exactly as decoded. The
			// boolean is sent in quotes, for example {"result":"true"}, and stays false when
			// initDBData throws.
			String sourceName = Base64Util.Base64Decode("sourceName", request).trim();
			String schema = Base64Util.Base64Decode("schemaName", request);
			boolean result = false;
			try {
				result = SystemSourceManager.initDBData(sourceName, schema);
			} catch (Exception e) {
				e.printStackTrace();
			}
			rlt = "{\"result\":\"" + result + "\"}";
		} else if (UPDATE_DB.equals(type)) {// 数据库更新
			// Unlike initDBData, sourceName is read raw rather than through Base64Util. trim
			// throws a NullPointerException if the parameter is missing.
			String sourceName = request.getParameter("sourceName").trim();
			boolean result = false;
			try {
				result = SystemSourceManager.updateDB(sourceName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			rlt = "{\"result\":\"" + result + "\"}";
		} else if (CHANGE_SYS_DB.equals(type)) {// 切换到系统库
			// changeSysDB receives the request object itself, and nothing is assigned to rlt, so
			// the client gets an empty body.
			String sourceName = request.getParameter("sourceName").trim();
			SystemSourceManager.changeSysDB(request, sourceName);
		} else if (CHECK_DB.equals(type)) {// 检测连接
			// result stays 0 when checkDB throws and is sent as plain digits, not JSON.
			int result = 0; 
			String sourceName = request.getParameter("sourceName").trim();
			String schema = request.getParameter("schema").trim();
			try {
				result = SystemSourceManager.checkDB(sourceName,schema);
			} catch (Exception e) {
				e.printStackTrace();
			}
			rlt = result + "";
		}

		// Closing the writer commits the response. This is the only write for every branch except
		// the forward, where the JSP has already produced the page.
		PrintWriter out = response.getWriter();
		out.write(rlt);
		out.close();
	}

	/**
	 * 判断数据源是否使用schema
	 * @param request
	 * @return
	 */
	private String isDataSourceUseSchema(HttpServletRequest request) {
		// The data source name is read through Base64Util.Base64Decode and looked up in a freshly
		// created IDBManager. The return value is a string, not a boolean.
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String result = "";

		IDBManager idb = null;
		try {
			idb = DataManagerUtils.newDBManager();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (idb != null) {
			DataSource ds = idb.getDataSource(dataSourceName);
			result = ds.isUseSchema() + "";
		}
		return result;
	}

	/**
	 * Always answers success. deleteLink logs and swallows its own failures, so the client cannot
	 * tell whether any rows were removed.
	 */
	private void removeLink(HttpServletRequest request, Element root) {
		Element resultElement = root.addElement("result");

		String shortLink = request.getParameter("shortLink");
		deleteLink(shortLink);

		resultElement.setText("success");
	}

	private void removeSubject(HttpServletRequest request, Element root) {
		Element resultElement = root.addElement("result");

		// Both candidate file names, with and without the subject_ prefix, must resolve inside the
		// data set folder. A name such as ../other.xml fails the canonical-path test, and the
		// reply is fail before any file is touched.
		String subjectName = Base64Util.Base64Decode("subjectName", request);
		try {
			if (!isInsideFolder(NGRPathUtils.getDataSetXMLFilePath(), NGRPathUtils.getDataSetXMLFilePath() + subjectName)
			        || !isInsideFolder(NGRPathUtils.getDataSetXMLFilePath(), NGRPathUtils.getDataSetXMLFilePath() + subjectName.replace("subject_", ""))) {
				resultElement.setText("fail");
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			resultElement.setText("fail");
			return;
		}
		IDataWriter writer = IOManagerUtils.getWriter();
		// Each file is deleted only if it exists, so removing a subject whose files are already
		// gone still answers success.
		if (writer.fileExists(NGRPathUtils.getDataSetXMLFilePath() + subjectName)) {
			writer.deleteFile(NGRPathUtils.getDataSetXMLFilePath() + subjectName);
		}
		// 同时删除不带subject_前缀的文件
		if (writer.fileExists(NGRPathUtils.getDataSetXMLFilePath() + subjectName.replace("subject_", "")))
			writer.deleteFile(NGRPathUtils.getDataSetXMLFilePath() + subjectName.replace("subject_", ""));
		writer.close();
		resultElement.setText("success");
	}

	private void checkLinkName(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		Element resultElement = root.addElement("result");

		// The result text is inverted from what the name suggests: fail means a row with this
		// exact name already exists in t_hyperlink, and success means the name is free.
		String linkName = request.getParameter("linkName");
		linkName = URLDecoder.decode(linkName, "utf-8");
		boolean repeatFlag = linkNameExists(linkName);
		if (repeatFlag) {
			resultElement.setText("fail");
		} else {
			resultElement.setText("success");
		}
	}

	private void modifyLink(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		Element resultElement = root.addElement("result");

		// linkName, linkUrl, linkDes and params must all be present, because URLDecoder.decode
		// throws on null. isRes and targetType must parse as integers, or a NumberFormatException
		// escapes doGet. The row to update is identified by shortLink, which is not URL-decoded.
		String linkName = request.getParameter("linkName");
		linkName = URLDecoder.decode(linkName, "utf-8");
		String linkUrl = request.getParameter("linkUrl");
		linkUrl = URLDecoder.decode(linkUrl, "utf-8");
		String linkDes = request.getParameter("linkDes");
		linkDes = URLDecoder.decode(linkDes, "utf-8");
		String params = request.getParameter("params");
		params = URLDecoder.decode(params, "utf-8");
		String shortLink = request.getParameter("shortLink");

		String isResNum = request.getParameter("isRes");
		String targetType = request.getParameter("targetType");
		MyLink myLink = new MyLink();
		myLink.setLinkUrl(linkUrl);
		myLink.setLinkDes(linkDes);
		myLink.setParams(params);
		myLink.setShortLink(shortLink);
		myLink.setIsRes(Integer.parseInt(isResNum));
		myLink.setLinkName(linkName);
		myLink.setTargetType(Integer.parseInt(targetType));
		// updateLink logs and swallows its own errors, so success is reported even when the update
		// did not happen.
		updateLink(myLink);

		resultElement.setText("success");
	}

	private void getLinkPath(HttpServletRequest request, Element root) {
		Element resultElement = root.addElement("result");
		String resID = request.getParameter("resID");
		// The text is the ancestor path built by getResPath, or empty when the resource id is
		// unknown.
		String path = getResPath(resID);
		resultElement.setText(path);
	}

	private void saveLink(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		Element resultElement = root.addElement("result");

		String linkName = request.getParameter("linkName");
		linkName = URLDecoder.decode(linkName, "utf-8");
		String linkUrl = request.getParameter("linkUrl");
		linkUrl = URLDecoder.decode(linkUrl, "utf-8");
		String linkDes = request.getParameter("linkDes");
		linkDes = URLDecoder.decode(linkDes, "utf-8");
		String params = request.getParameter("params");
		params = URLDecoder.decode(params, "utf-8");

		String isResNum = request.getParameter("isRes");
		String targetType = request.getParameter("targetType");
		MyLink myLink = new MyLink();
		myLink.setLinkUrl(linkUrl);
		myLink.setLinkDes(linkDes);
		myLink.setParams(params);
		myLink.setIsRes(Integer.parseInt(isResNum));
		myLink.setLinkName(linkName);
		myLink.setTargetType(Integer.parseInt(targetType));

		// insertLink generates a fresh short link itself, and the request carries none. A failure
		// inside insertLink is logged, and success is still returned.
		insertLink(myLink);
		resultElement.setText("success");
	}

	private JSONObject buildLinkListJson(HttpServletRequest request) {
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			MyLink[] myLinks = queryLinks();
			for (MyLink myLink : myLinks) {
				JSONObject obj = new JSONObject();
				// When isRes is 1, the stored URL holds a resource id and is shown as that
				// resource's readable path. Other links show their URL as stored.
				if (myLink.getIsRes() == 1) {
					obj.put("linkUrl", getResPath(myLink.getLinkUrl()));
				} else {
					obj.put("linkUrl", myLink.getLinkUrl());
				}
				obj.put("shortName", myLink.getLinkName());
				obj.put("linkDes", myLink.getLinkDes());
				obj.put("option", "<a style=\"cursor:pointer\"  onclick=\"listLinkDetail('" + myLink.getShortLink() + "');\" ><font style=\"font-size:13;color:#487DC0;\">编辑</font></a> " + "<a style=\"cursor:pointer\"  onclick=\"removeLink('" + myLink.getShortLink() + "');\"><font style=\"font-size:13;color:#DB0000;\">删除</font></a>");

				obj.put("shortLink", myLink.getShortLink());
				jsonArray.put(obj);
			}

			// The forwarded JSP reads the auth attribute. It is set only when every row was built
			// without a JSONException.
			request.setAttribute("auth", "authSuccess");

			jsonObj.put("rows", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	private JSONObject buildSubjectListJson(boolean dataAuthFlag) {
		IDataReader reader = null;
		JSONObject rlt = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();

			List<String> subjectList = new ArrayList<String>();
			// Subjects are files named subject_*.xml. The regular store is listed first, then the
			// sample store. A sample file is added only if no file of the same name is already in
			// the list, so each name appears once.
			reader = IOManagerUtils.getReader();
			List<String> fileList = reader.getFileList(NGRPathUtils.getDataSetXMLFilePath());
			for (int i = 0; i < fileList.size(); i++) {
				String filePath = fileList.get(i);
				String[] tempArray = filePath.split("/");
				String fileName = tempArray[tempArray.length - 1];
				if (fileName.startsWith("subject_") && fileName.endsWith(".xml")) {
					subjectList.add(fileName);
				}
			}
			// The first reader is closed here before the variable is reused for the sample reader.
			// The finally block closes only whichever reader the variable holds at that point.
			reader.close();
			reader = new SampleDataReader();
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
						String name = subjectList.get(j);
						if (fileName.equals(name)) {
							includeName = true;
							break;
						}
					}
					if (!includeName)
						subjectList.add(fileName);
				}
			}

			for (String subjectName : subjectList) {
				JSONObject obj = new JSONObject();
				// realName is the text between the first dot and .xml: subject_Sales.Orders.xml
				// gives Orders. The authorize link's first argument is cut between the first
				// underscore and the first dot, which gives Sales.
				String realName = subjectName.substring(subjectName.indexOf(".") + 1, subjectName.lastIndexOf(".xml"));
				String datasetPri = "";
				// The same gate appears in every list builder. The authorize link is added only
				// when function 22 is available and conf_enableDSPrivCtr is exactly "1" or "2".
				// Any other setting, including a missing one, leaves it out.
				if (dataAuthFlag && ("1".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")) || "2".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")))) {
					datasetPri = "&nbsp;&nbsp;&nbsp;&nbsp; <a style=\"cursor:pointer\"  onclick=\"setOneDatasetPri('" + subjectName.substring(subjectName.indexOf("_") + 1, subjectName.indexOf(".")) + "','" + realName + "');\"><font style=\"font-size:13;color:#DB0000;\">授权</font></a>";
				}
				obj.put("name", realName);
				obj.put("operation", "<a style=\"cursor:pointer\"  onclick=\"modifySubject('" + subjectName + "');\" ><font style=\"font-size:13;color:#487DC0;\">修改</font></a>&nbsp;&nbsp;&nbsp;&nbsp; " + "<a style=\"cursor:pointer\"  onclick=\"removeSubject('" + subjectName + "');\"><font style=\"font-size:13;color:#DB0000;\">删除</font></a>" + datasetPri);
				jsonArray.put(obj);
			}

			rlt.put("rows", jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return rlt;
	}

	/**
	 * The answer is carried in the auth attribute of the result element, either authSuccess or
	 * authFailure, and the element has no text.
	 */
	private void checkFunctionAuth(Element root) {
		Element resultElement = root.addElement("result");

		byte functionId = 22;
		if (!FunctionUtils.isAvailable(functionId)) {
			resultElement.addAttribute("auth", "authFailure");
		} else {
			resultElement.addAttribute("auth", "authSuccess");
		}
	}

	/**
	 * 保存数据集
	 * 
	 * @param request
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void saveDataSet(HttpServletRequest request) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		// The target file is <dataSourceName>.<dataSetName>.xml in the data set folder. If that
		// path does not resolve under /mis2/dataManager/xml/, the method returns silently and
		// nothing is saved.
		String dataSetName = request.getParameter("dataSetName");
		dataSetName = URLDecoder.decode(dataSetName, "utf-8");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String dataSetType = request.getParameter("dataSetType");
		String content = request.getParameter("content");

		String path = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".xml";
		if (!isInsideFolder("/mis2/dataManager/xml/", path)) {
			return;
		}

		XMLWriter writer = null;
		IDataWriter dataWriter = null;
		try {
			dataWriter = IOManagerUtils.getWriter();
			// 禁止解析外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// content must be a well-formed XML document. A parse failure is logged and returns
			// before the output stream is opened, so no file is created and the data set is not
			// registered.
			Document dataSetDoc = reader.read(new StringReader(content));
			// The file is written before DataSetManager.addDataSet registers the data set. If
			// registration throws, the written file stays in place.
			writer = new XMLWriter(dataWriter.getOutputStream(path));
			writer.write(dataSetDoc);
			DataSetManager.addDataSet(dataSetName, dataSourceName, path, dataSetType);
		} catch (DocumentException | SAXException e) {
			e.printStackTrace();
			return;
		} finally {
			// The nested finally makes sure the data writer is closed even when closing the
			// XMLWriter throws.
			try {
				if (writer != null) {
					writer.close();
				}
			} finally {
				if (dataWriter != null) {
					dataWriter.close();
				}
			}
		}
	}

	/**
	 * Both paths are made canonical, which resolves . and .. segments, and the base gets a
	 * trailing separator before the prefix test. Example: base /app/xml and path
	 * /app/xml/../conf.xml become /app/xml/ and /app/conf.xml, so the result is false. The
	 * separator also stops /app/xmlold/a.xml from matching /app/xml.
	 */
	private static boolean isInsideFolder(String baseDir, String path) throws IOException {
		String basePath = new File(baseDir).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * 删除数据集
	 * 
	 * @param request
	 * @param root
	 * @throws UnsupportedEncodingException
	 */
	private void removeDataSets(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		// datasetNames is a semicolon-separated list of data sets in one data source. The files
		// are deleted first, then the DataSetManager records. The reply is success whenever no
		// exception escapes, and it echoes the data source name as an attribute.
		Element resultElement = root.addElement("result");
		String datasetNames = request.getParameter("datasetNames");
		datasetNames = URLDecoder.decode(datasetNames, "utf-8");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");

		deleteDataSetFiles(dataSourceName, datasetNames);
		DataSetManager.deleteDataSetsByName(dataSourceName, datasetNames);

		resultElement.setText("success");
		resultElement.addAttribute("dataSourceName", dataSourceName);
	}

	private void changeDataBaseType(HttpServletRequest request, Element root, String realpath) {
		Element resultElement = root.addElement("result");
		String dataBaseType = request.getParameter("dataBaseType");
		String fileName = "driver.xml";
		// DataSourceManager fills resultElement itself from driver.xml under the application path,
		// choosing entries by the requested database type.
		DataSourceManager.getDriverStrByType(dataBaseType, fileName, realpath, resultElement);
	}

	private void removeDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		Element resultElement = root.addElement("result");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");

		try {

			// The text is success or fail, taken from deleteDataSource. If deleteDataSource
			// throws, the result element is left with no text at all.
			if (DataSourceManager.deleteDataSource(dataSourceName)) {
				resultElement.setText("success");
			} else {
				resultElement.setText("fail");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private JSONArray buildFieldListJson(HttpServletRequest request, AliasManager aliasManager, String code, boolean dataAuthFlag) {
		// Builds one grid row per data set column, with HTML snippets for the name, alias, type
		// and action links.
		String datasetName = Base64Util.Base64Decode("datasetName", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		List<ColInfoBase> colList = getDataSetColumns(dataSourceName, datasetName, request);
		JSONArray jsonArray = new JSONArray();
		try {
			for (int i = 0; i < colList.size(); i++) {
				ColInfoBase colInfo = (ColInfoBase) colList.get(i);
				byte dataType = colInfo.getDataType();
				String colName = colInfo.getColName();
				String colTitle = colInfo.getColTitle();
				// A blank or missing title falls back to the column name. That title, not the raw
				// name, is then the key for the alias lookup, the link arguments and keystr.
				colTitle = colTitle != null && !"".equals(colTitle) ? colTitle : colName;
				String alias = aliasManager.getDSFieldAlias(code, dataSourceName, datasetName, colTitle);

				JSONObject obj = new JSONObject();
				String field = escapeJs(dataSourceName) + "," + datasetName + "," + colTitle;
				// Row numbers start at 1, so the spans are dsfield1, dsfield2 and so on. The same
				// number is passed to changeStyle and modifyAlias so the page can find the span.
				obj.put("name", "<span  tips=\"" + colTitle + "\"><a style=\"cursor:pointer\" onclick=\"parent.changeStyle(" + (i + 1) + ") \"> <span id=\"dsfield" + (i + 1) + "\">" + colTitle + "</span></a></span>");
				obj.put("alias", "<span tips=\"" + alias + "\">" + alias + "</span>");
				obj.put("type", "<span tips=\"" + TypesEx.getDataTypeName(dataType) + "\">" + TypesEx.getDataTypeName(dataType) + "</span>");
				// The page functions take the source, data set and title joined by commas or by |,
				// depending on the function. The data source name is passed through escapeJs
				// before it is embedded.
				String tempStr = "<font><a style=\"text-decoration:none;color:#568bb2;\" href=\"javascript:parent.setShowValue('" + escapeJs(dataSourceName) + ',' + datasetName + ',' + colTitle + "')\">预定义显示值</a>" + "&nbsp;&nbsp;<a style=\"text-decoration:none;color:#568bb2;\" href=\"javascript:parent.setEditStyle('" + escapeJs(dataSourceName) + '|' + datasetName + '|' + colTitle + "')\">编辑风格</a>" + "&nbsp;&nbsp;";
				if (dataAuthFlag && ("1".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")) || "2".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")))) {
					tempStr += "<a style=\"text-decoration:none;color:#568bb2;\" href=\"javascript:parent.oneSetFieldParticular('" + field + "')\">授权</a>&nbsp;&nbsp;";
				}
				tempStr += "<a style=\"text-decoration:none;color:#568bb2;\" href=\"javascript:parent.modifyAlias('" + escapeJs(dataSourceName) + "','" + datasetName + "','" + colTitle + "','" + (i + 1) + "')\">修改别名</a>" + "</font>";

				obj.put("option", tempStr);
				obj.put("keystr", dataSourceName + "," + datasetName + "," + colTitle);
				jsonArray.put(obj);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return jsonArray;
	}

	private JSONObject buildDatasetListJson(HttpServletRequest request, AliasManager aliasManager, String code,
	        boolean dataAuthFlag) {
		JSONObject jsonObj = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);

			// Rows keep the order that DataSetManager returns. The row index i, starting at 0,
			// becomes the ds<i> span id and the last argument of initFieldListDiv.
			MyDataSet[] datasets = DataSetManager.getDataSetsByDataSourceName(dataSourceName);

			for (int i = 0; i < datasets.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("name", "<span title=\"" + datasets[i].getDataSetName() + "\">" + "<a style=\"cursor:pointer\" onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "'," + i + ")\">" + "<span id=\"ds" + i + "\">" + datasets[i].getDataSetName() + "</span>" + "</a>" + "</span>");
				obj.put("alias", "<span title=\"" + aliasManager.getDataSetAlias(code, dataSourceName, datasets[i].getDataSetName()) + "\"><a onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "'," + i + ")\"><font style=\"font-size:13\">" + aliasManager.getDataSetAlias(code, dataSourceName, datasets[i].getDataSetName()) + "&nbsp;</font></a></span>");
				obj.put("type", "<span title=\"" + datasets[i].getType() + "\"><a onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "'," + i + ")\"><font style=\"font-size:13\">" + datasets[i].getType() + "&nbsp;</font></a></span>");
				// The cell shows only the part of the update time before the first space, while
				// the title attribute keeps the full value.
				obj.put("time", "<span title=\"" + datasets[i].getUpdateTime() + "\"><a  onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "'," + i + ")\"><font style=\"font-size:13\">" + datasets[i].getUpdateTime().split(" ")[0] + "&nbsp;</font></a></span>");
				// The authorize anchor is always opened here. The branch below either labels and
				// closes it, or closes it around a blank space, so the markup stays balanced in
				// both cases.
				String tempStr = "<a style=\"cursor:pointer\" onclick=\"modifyDataset('" + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "','" + datasets[i].getType() + "');\"><font style=\"font-size:13;color:#487DC0;\">修改</font></a>" + " <a style=\"cursor:pointer\" onclick=\"removeDataSets('" + escapeJs(dataSourceName) + "','" + datasets[i].getDataSetName() + "');\"><font style=\"font-size:13;color:#DB0000;\">删除</font></a> " + "<a style=\"cursor:pointer\" onclick=\"setOneDatasetPri('" + escapeJs(dataSourceName) + "','" + datasets[i].getDataSetName() + "');\">";

				if (dataAuthFlag && ("1".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")) || "2".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")))) {
					tempStr += " <font style=\"font-size:13;color:#487DC0;\">授权" + "</font></a>";
				} else {
					tempStr += " &nbsp;</a>";
				}
				obj.put("option", tempStr);
				obj.put("keystr", datasets[i].getDataSetName());
				jsonArray.put(obj);
			}

			jsonObj.put("rows", jsonArray);
		} catch (Exception e) {
			// On error, the whole body is replaced by the error JSON and no rows are returned. A
			// FendavikException is used as it is, and anything else is wrapped with the module
			// name DataSourceModule.
			FendavikException ge;
			if (e instanceof FendavikException)
				ge = (FendavikException) e;
			else
				ge = new FendavikException("DataSourceModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			try {
				jsonObj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonObj;
	}

	private JSONObject queryDataSetJson(HttpServletRequest request, AliasManager aliasManager, String code,
	        boolean dataAuthFlag) {
		JSONObject jsonObj = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
			String dataSetName = Base64Util.Base64Decode("dataSetName", request);
			// Same row layout as the full data set list, but for the matches from
			// DataSetManager.queryDataSets. Every row uses index 0, so all name spans share the id
			// ds0.
			MyDataSet[] datasets = DataSetManager.queryDataSets(dataSourceName, dataSetName);

			for (int i = 0; i < datasets.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("name", "<a style=\"cursor:pointer\" onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "'," + 0 + ")\">" + "<span id=\"ds" + 0 + "\">" + datasets[i].getDataSetName() + "</span>" + "</a>");
				obj.put("alias", "<a onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "')\"><font style=\"font-size:13\">" + aliasManager.getDataSetAlias(code, dataSourceName, datasets[i].getDataSetName()) + "&nbsp;</font></a>");
				obj.put("type", "<a onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "')\"><font style=\"font-size:13\">" + datasets[i].getType() + "&nbsp;</font></a>");
				obj.put("time", "<span title=\"" + datasets[i].getUpdateTime() + "\"><a  onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "')\"><font style=\"font-size:13\">" + datasets[i].getUpdateTime().split(" ")[0] + "&nbsp;</font></a></span>");
				String tempStr = "<a style=\"cursor:pointer\" onclick=\"modifyDataset('"
				        + datasets[i].getDataSetName() + "','" + escapeJs(dataSourceName) + "','" + datasets[i].getType() + "');\">"
				        + "<font style=\"font-size:13;color:#487DC0;\">修改</font></a>"
				        + " <a style=\"cursor:pointer\" onclick=\"removeDataSets('" + escapeJs(dataSourceName) + "','" 
				        + datasets[i].getDataSetName() + "');\">"
				        + "<font style=\"font-size:13;color:#DB0000;\">删除</font></a> "
				        + "<a style=\"cursor:pointer\" onclick=\"setOneDatasetPri('" + escapeJs(dataSourceName) + "','"
				        + datasets[i].getDataSetName() + "');\">";

				if (dataAuthFlag && ("1".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")) || "2".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")))) {
					tempStr += " <font style=\"font-size:13;color:#487DC0;\">授权" + "</font></a>";
				} else {
					tempStr += " &nbsp;</a>";
				}
				obj.put("option", tempStr);
				obj.put("keystr", datasets[i].getDataSetName());
				jsonArray.put(obj);
			}

			jsonObj.put("rows", jsonArray);
		} catch (Exception e) {
			FendavikException ge;
			if (e instanceof FendavikException)
				ge = (FendavikException) e;
			else
				ge = new FendavikException("DataSourceModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			try {
				jsonObj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonObj;
	}

	private JSONObject buildRegistTableFieldsJson(HttpServletRequest request) {
		String modelName = Base64Util.Base64Decode("modelName", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String tableName = Base64Util.Base64Decode("tableName", request);
		// A missing or OLAP data source yields {"rows":[]} without opening a connection. A schema
		// of 全部 means the columns are listed with a null schema, with no schema filter.
		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
		JSONObject jsonObj = new JSONObject();
		JSONArray array = new JSONArray();
		RQConnection localRQConnection = null;
		try {
			if (dataSource == null || dataSource.isOLAP()) {
			} else {
				// Before getARQConnect opens the connection, the data source's password is
				// replaced with PwdUtils.encrypt of its current value. The column and table
				// listers below repeat the same step before connecting.
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				localRQConnection = dataSource.getARQConnect();
				Vector columnVector = null;
				if ("全部".equals(modelName))
					columnVector = localRQConnection.listColumnNames(tableName, null);
				else
					columnVector = localRQConnection.listColumnNames(tableName, modelName);

				for (int i = 0; i < columnVector.size(); i++) {
					JSONObject fieldObj = new JSONObject();
					fieldObj.put("name", columnVector.get(i).toString());
					array.put(fieldObj);
				}
			}

			jsonObj.put("rows", array);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the connection in finally releases it even when a column lookup throws.
			if (localRQConnection != null) {
				localRQConnection.close();
			}
		}

		return jsonObj;
	}

	private JSONArray buildTableFieldListJson(HttpServletRequest request, AliasManager aliasManager, String code,
	        boolean dataAuthFlag) {

		String modelName = Base64Util.Base64Decode("modelName", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String tableName = Base64Util.Base64Decode("tableName", request);
		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
		JSONArray jsonArray = new JSONArray();
		RQConnection localRQConnection = null;
		try {
			if (dataSource == null || dataSource.isOLAP()) {
			} else {
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				localRQConnection = dataSource.getARQConnect();
				Vector columnVector = null;
				Vector columnInfo = null;
				// Names come from listColumnNames and type codes from listColumnInfo on the same
				// connection, and the loop pairs them by index. For 全部, the queries run without a
				// schema but modelName stays 全部 for alias lookups and link arguments. The literal
				// text null becomes a real null.
				if ("全部".equals(modelName)) {
					columnVector = localRQConnection.listColumnNames(tableName, null);
					columnInfo = localRQConnection.listColumnInfo(tableName, 5, null);
				} else {
					if ("null".equals(modelName)) {
						modelName = null;
					}
					columnVector = localRQConnection.listColumnNames(tableName, modelName);
					columnInfo = localRQConnection.listColumnInfo(tableName, 5, modelName);
				}

				for (int i = 0; i < columnVector.size(); i++) {
					String alias = aliasManager.getFieldAlias(code, dataSourceName, modelName, tableName, (String) columnVector.get(i));
					// Type codes arrive wrapped in quotes, so the quotes are stripped before
					// parsing: "12" becomes 12, which Types.getTypeBySQLType maps and TypesEx
					// names. A non-numeric code throws and sends the whole request into the error
					// path.
					String fieldType = TypesEx.getDataTypeName(Types.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", ""))));// 去掉columnInfo返回值中的引号

					JSONObject obj = new JSONObject();
					obj.put("name", "<span tips=\"" + columnVector.get(i).toString() + "\"><a style=\"cursor:pointer\" onclick=\"changeStyle(" + (i + 1) + ")\"><span id=\"dtfield" + (i + 1) + "\" >" + columnVector.get(i).toString() + "</span></a></span>");
					obj.put("alias", "<span tips=\"" + alias + "\">" + alias + "</span>");
					obj.put("type", "<span tips=\"" + fieldType + "\">" + fieldType + "</span>");
					String tempStr = "<font><a style=\"text-decoration:none;color:#568bb2;\" href=\"javascript:parent.setEditStyleForTableColumn('" + escapeJs(dataSourceName) + '|' + modelName + '|' + tableName + '|' + columnVector.get(i).toString() + "')\">编辑风格</a>" + "&nbsp;&nbsp;";
					if (dataAuthFlag && ("1".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")) || "2".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")))) {
						tempStr += "<a style=\"text-decoration:none;color:#568bb2;\" href=\"javascript:parent.oneFieldParticular('" + escapeJs(dataSourceName) + ',' + modelName + ',' + tableName + ',' + columnVector.get(i).toString() + "')\">授权</a>&nbsp;&nbsp;";
					}
					tempStr += "<a style=\"text-decoration:none;color:#568bb2;\" href=\"javascript:parent.modifyAlias('" + escapeJs(dataSourceName) + "','" + modelName + "','" + tableName + "','" + columnVector.get(i).toString() + "','" + (i + 1) + "')\">修改别名</a>" + "</font>";
					obj.put("option", tempStr);
					obj.put("keystr", dataSourceName + "," + modelName + "," + tableName + "," + columnVector.get(i).toString());
					jsonArray.put(obj);
				}
			}
		} catch (Exception e) {
			FendavikException ge;
			if (e instanceof FendavikException)
				ge = (FendavikException) e;
			else
				ge = new FendavikException("DataSourceModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			try {
				// Unlike the builders that return an object, this one appends the error JSON to
				// the array. The client can therefore receive the rows built so far followed by
				// one error object.
				jsonArray.put(new JSONObject(ge.getErrorMessageJson()));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			if (localRQConnection != null) {
				localRQConnection.close();
			}
		}
		return jsonArray;
	}

	/**
	 * 获取主表及关联表的字段
	 * 
	 * @param request
	 * @param root
	 * @param aliasManager
	 * @param code
	 * @throws UnsupportedEncodingException
	 */
	private void buildModifyDaucColumns(HttpServletRequest request, Element root, AliasManager aliasManager, String code)
	        throws UnsupportedEncodingException {
		// modelName, dataSourceName and tableName are required URL-encoded parameters, because
		// decode throws on null. relTables is optional and comma-separated. An empty modelName
		// means the columns are read without a schema.
		Element resultElement = root.addElement("result");

		String modelName = request.getParameter("modelName");
		modelName = URLDecoder.decode(modelName, "utf-8");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String tableName = request.getParameter("tableName");
		tableName = URLDecoder.decode(tableName, "utf-8");
		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);

		String relTables = request.getParameter("relTables");
		String[] relTableArr = null;
		if (relTables != null) {
			relTables = URLDecoder.decode(relTables, "UTF-8");
			relTableArr = relTables.split(",");

		}

		RQConnection localRQConnection = null;
		try {
			if (dataSource == null || dataSource.isOLAP()) {
			} else {
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				localRQConnection = dataSource.getARQConnect();
				Vector columnVector = null;
				Vector columnInfo = null;
				if ("".equals(modelName)) {
					columnVector = localRQConnection.listColumnNames(tableName, null);
					columnInfo = localRQConnection.listColumnInfo(tableName, 5, null);
				} else {
					columnVector = localRQConnection.listColumnNames(tableName, modelName);
					columnInfo = localRQConnection.listColumnInfo(tableName, 5, modelName);
				}

				for (int i = 0; i < columnVector.size(); i++) {
					// Each column adds two sibling elements: a column element and a tableName
					// element repeating the table name. The reply is therefore a sequence of pairs
					// in document order.
					Element modelElement = resultElement.addElement("column");
					modelElement.addAttribute("name", (String) columnVector.get(i));
					modelElement.addAttribute("alias", aliasManager.getFieldAlias(code, dataSourceName, modelName, tableName, (String) columnVector.get(i)));
					modelElement.addAttribute("type", TypesEx.getDataTypeName(Types.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", "")))));
					Element tbNameElt = resultElement.addElement("tableName");
					tbNameElt.addAttribute("tableName", tableName);

				}
				if (relTableArr != null) {
					for (int j = 0; j < relTableArr.length; j++) {
						String reltableName = relTableArr[j];
						Vector relcolumnVector = null;
						Vector relcolumnInfo = null;
						if ("".equals(modelName)) {
							relcolumnVector = localRQConnection.listColumnNames(reltableName, null);
							relcolumnInfo = localRQConnection.listColumnInfo(reltableName, 5, null);
						} else {
							relcolumnVector = localRQConnection.listColumnNames(reltableName, modelName);
							relcolumnInfo = localRQConnection.listColumnInfo(reltableName, 5, modelName);
						}

						for (int i = 0; i < relcolumnVector.size(); i++) {
							// Columns of related tables use element names built from the table
							// name. For example, relTables B,C produce B_column and B_tableName
							// pairs, then C_column and C_tableName pairs, all after the main
							// table's pairs.
							Element modelElement = resultElement.addElement(reltableName + "_column");
							modelElement.addAttribute("name", (String) relcolumnVector.get(i));
							modelElement.addAttribute("alias", aliasManager.getFieldAlias(code, dataSourceName, modelName, reltableName, (String) relcolumnVector.get(i)));
							modelElement.addAttribute("type", TypesEx.getDataTypeName(Types.getTypeBySQLType(new Integer(((String) relcolumnInfo.get(i)).replaceAll("\"", "")))));
							Element tbNameElt = resultElement.addElement(reltableName + "_tableName");
							tbNameElt.addAttribute("tableName", reltableName);
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (localRQConnection != null) {
				localRQConnection.close();
			}
		}
	}

	private JSONObject getRegistTablesJson(HttpServletRequest request) {
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);

		String modelName = Base64Util.Base64Decode("modelName", request);
		if ("全部".equals(modelName)) {
			modelName = null;
		}
		// Registered tables come from DataSourceManager.getTables, with 全部 turned into null and an
		// empty third argument. Each row carries only the table name, under the key name.
		List<DBTable> tables = DataSourceManager.getTables(dataSourceName, modelName, "");
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();

		try {
			for (int i = 0; i < tables.size(); i++) {
				JSONObject objTable = new JSONObject();
				objTable.put("name", ((DBTable) tables.get(i)).getTable_Name());
				array.put(objTable);
			}
			obj.put("rows", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	private JSONObject getAllUnRegistTablesJson(HttpServletRequest request) {
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);

		String modelName = Base64Util.Base64Decode("modelName", request);

		if ("全部".equals(modelName)) {
			modelName = null;
		}
		// Names come from EdsTableUtil.getTablesName with the fixed argument 2. Rows use the key
		// tableName, whereas getRegistTablesJson uses name.
		List tables = EdsTableUtil.getTablesName(dataSourceName, 2, modelName);
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();

		try {
			for (int i = 0; i < tables.size(); i++) {
				JSONObject objTable = new JSONObject();
				objTable.put("tableName", tables.get(i).toString());
				array.put(objTable);
			}
			obj.put("rows", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取别名信息
	 * @param request
	 * @param code
	 * @return
	 */
	private String getAliasNames(HttpServletRequest request,AliasManager aliasManager,String code) {
		// Aliases are joined in the order of the comma-separated tableName list, and the result is
		// Base64-encoded. For example, T1,T2 with aliases A1 and A2 builds ,A1,A2, which is
		// trimmed to A1,A2 and then encoded.
		String aliasName = "";
		
		String dataSourceName = Base64Util.Base64Decode("dataSource", request);
		String modelName = Base64Util.Base64Decode("tableSchema", request);
		String tableNames  = Base64Util.Base64Decode("tableName", request);
		
		try {
			
			String[] tableNameArray = tableNames.split(",");
			
			for(String tableName:tableNameArray){
				
				// 获取表别名
				aliasName += "," + aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName);
			}
			// 去掉开头的逗号并编码
			if(aliasName.indexOf(",") == 0){
				aliasName = Base64Util.Base64Encode(aliasName.substring(1));
			}
			
		} catch (FendavikException e) {
			// If an alias lookup throws, the text built so far is returned as it is, with its
			// leading comma and without encoding. If the first lookup throws, the result is empty.
			e.printStackTrace();
		}
		return aliasName;
	}
	
	private JSONObject queryUnRegistTablesJson(HttpServletRequest request) {
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);

		String modelName = Base64Util.Base64Decode("modelName", request);

		String tableName = Base64Util.Base64Decode("tableName", request);
		if ("全部".equals(modelName)) {
			modelName = null;
		}
		// tableName is the search text given to EdsTableUtil.queryUnregisteTablesNames. As in the
		// other listers, 全部 means a null schema.
		List tables = EdsTableUtil.queryUnregisteTablesNames(dataSourceName, modelName, tableName);
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();

		try {
			for (int i = 0; i < tables.size(); i++) {
				JSONObject objTable = new JSONObject();
				objTable.put("tableName", tables.get(i).toString());
				array.put(objTable);
			}
			obj.put("rows", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private JSONObject buildTableListJson(HttpServletRequest request, AliasManager aliasManager, String code,
	        boolean dataAuthFlag) {
		// Lists registered tables straight from T_EDS_DBTable. The tableName parameter is
		// optional. When present, it becomes a LIKE pattern wrapped in %, so ord matches any name
		// containing ord, subject to the database's case rules.
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);

		String modelName = Base64Util.Base64Decode("modelName", request);
		String tName = null;
		if ("全部".equals(modelName)) {
			modelName = null;
		}
		if (request.getParameter("tableName") != null) {
			tName = Base64Util.Base64Decode("tableName", request);
		}
		DataSource dataSource = null;

		DBAccess dba = null;
		String sql = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		JSONObject jsonObj = new JSONObject();
		try {
			dataSource = DataSourceManager.getDataSource(dataSourceName);

			dba = new DBAccess();
			if (dataSource == null || dataSource.isOLAP()) {
			} else {
				JSONArray jsonArray = new JSONArray();

				List sqlparams = new ArrayList();
				// Each clause and its bind value are appended together, so the parameter list
				// always lines up with the placeholders: the source, then the schema if given,
				// then the pattern.
				sql = "select * from T_EDS_DBTable where Table_DataSource=?";
				sqlparams.add(dataSourceName);
				if (modelName != null) {
					sql += " and Table_Schema=?";
					sqlparams.add(modelName);
				}
				if (tName != null) {
					sql += " and table_name like ? ";
					sqlparams.add("%" + tName + "%");
				}
				sql += " order by table_id";
				rs = dba.executeQuery(sql, sqlparams);
				// i counts the returned rows from 0. It feeds the dt<i> span id, the
				// deletetablefromlist argument and rowId, so all three agree with the grid's row
				// order.
				int i = 0;
				while (rs.next()) {
					String tableName = rs.getString("Table_Name");
					String modName = rs.getString("Table_Schema");

					JSONObject obj = new JSONObject();
					obj.put("name", "<span title=\"" + tableName + "\"><a style=\"cursor: pointer\" onclick=\"initTableFieldListDiv('" + escapeJs(dataSourceName) + "','" + modName + "','" + tableName + "'," + i + ")\"><span id=\"dt" + i + "\"><font style=\"font-size:13\">" + tableName + "</font></span></a></span>");
					// The alias lookup uses the requested schema, which is null for 全部, not the
					// row's own Table_Schema. The link arguments use the row's Table_Schema.
					obj.put("aliasName", "<span title=\"" + aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName) + "\">" + aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName) + "</span>");
					obj.put("type", "数据库表");
					String tempStr = " <a style=\"cursor: pointer\" onclick=\"deletetablefromlist('" + new Integer(rs.getInt("Table_ID")).toString() + "','" + i + "');\" ><font style=\"font-size:13;color:#DB0000;\">取消登记</font> </a>" + " <a style=\"cursor: pointer\" onclick=\"particularSet('" + rs.getString("Table_DataSource") + "','" + rs.getString("Table_Schema") + "','" + tableName + "')\">";
					if (dataAuthFlag && ("1".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")) || "2".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")))) {
						tempStr += "<font style=\"font-size:13;\">授权" + "</font></a>" + "<a style=\"cursor: pointer\" onclick=\"setTableRelation('" + rs.getString("Table_DataSource") + "','" + rs.getString("Table_Schema") + "','" + tableName + "')\"><font style=\"font-size:13;\">  表间关系</font></a>";
					} else {
						tempStr += "<a style=\"cursor: pointer\" onclick=\"setTableRelation('" + rs.getString("Table_DataSource") + "','" + rs.getString("Table_Schema") + "','" + tableName + "')\"><font style=\"font-size:13;\">  表间关系</font></a>";
					}
					// 加入数据过滤器
					if (isInMatrix(dba, tableName, rs.getString("Table_DataSource"), rs.getString("Table_Schema"))) {
						tempStr += "<a style=\"cursor: pointer\" onclick=\"setDataLink('" + new Integer(rs.getInt("Table_ID")).toString() + "','" + tableName + "')\"><font style=\"font-size:13;\">  数据过滤器</font></a>";
					}
					obj.put("option", tempStr);
					obj.put("tableId", rs.getString("Table_ID"));
					obj.put("tableSchema", rs.getString("Table_Schema"));
					obj.put("tableName", tableName);
					obj.put("datasourcename", dataSourceName);
					obj.put("rowId", i);
					jsonArray.put(obj);
					i++;
				}
				jsonObj.put("rows", jsonArray);
			}
		} catch (Exception e) {
			FendavikException ge;
			if (e instanceof FendavikException)
				ge = (FendavikException) e;
			else
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			try {
				jsonObj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			// Errors during cleanup are only logged, so the JSON built above is still returned.
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
				if (dba != null)
					dba.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return jsonObj;
	}

	private void buildDaucTableList(HttpServletRequest request, Element root, AliasManager aliasManager, String code)
	        throws UnsupportedEncodingException {
		Element resultElement = root.addElement("result");

		String modelName = request.getParameter("modelName");
		modelName = URLDecoder.decode(modelName, "utf-8");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String maintableName = request.getParameter("tableName");
		maintableName = URLDecoder.decode(maintableName, "UTF-8");
		String dauc_choosed_ref_tables = request.getParameter("dauc_choosed_ref_tables");
		dauc_choosed_ref_tables = URLDecoder.decode(dauc_choosed_ref_tables, "UTF-8");
		// Returns the tables that can still be chosen as references: every table in the schema
		// except the main table and the ones already chosen. dauc_choosed_ref_tables must be
		// present because decode throws on null, but it may be empty.
		String[] chooseTablesArr = dauc_choosed_ref_tables.split(",");

		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);

		RQConnection localRQConnection = null;
		try {
			if (dataSource == null || dataSource.isOLAP()) {
			} else {

				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				localRQConnection = dataSource.getARQConnect();
				Vector tableVector = null;
				// An empty modelName lists the tables without a schema filter.
				if ("".equals(modelName))
					tableVector = localRQConnection.listTableNames(false, null, false);
				else {
					tableVector = localRQConnection.listTableNames(false, modelName, false);
				}
				for (int i = 0; i < tableVector.size(); i++) {
					String tableName = (String) tableVector.get(i);

					// A table is left out if its name exactly equals the main table or any chosen
					// name. The comparison is case-sensitive.
					if (!tableName.equals(maintableName)) {
						boolean flag = true;
						for (int j = 0; j < chooseTablesArr.length; j++) {
							if (tableName.equals(chooseTablesArr[j])) {
								flag = false;
								break;
							}
						}
						if (flag) {
							Element modelElement = resultElement.addElement("table");
							modelElement.addAttribute("name", tableName);
							modelElement.addAttribute("alias", aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName));
							modelElement.addAttribute("modelName", modelName);
							modelElement.addAttribute("dataSourceName", dataSourceName);
						}

					}
				}

			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (localRQConnection != null) {
				localRQConnection.close();
			}
		}

	}

	private void buildDaucChooseRefTable(HttpServletRequest request, Element root, AliasManager aliasManager, String code)
	        throws UnsupportedEncodingException {
		// Emits the main table's columns, taken from the TableName parameter with a capital T,
		// then the columns of every table listed in existsTableName. It uses the same
		// column/tableName pairing and <table>_column naming as buildModifyDaucColumns.
		Element resultElement = root.addElement("result");

		String modelName = request.getParameter("modelName");
		modelName = URLDecoder.decode(modelName, "utf-8");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String mainTbName = request.getParameter("TableName");
		mainTbName = URLDecoder.decode(mainTbName, "UTF-8");
		String existsTableName = request.getParameter("existsTableName");
		existsTableName = URLDecoder.decode(existsTableName, "UTF-8");
		String[] existsTableArray = existsTableName.split(",");

		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);

		RQConnection localRQConnection = null;
		try {
			if (dataSource == null|| dataSource.isOLAP()) {
			} else {
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				localRQConnection = dataSource.getARQConnect();
				Vector columnVector = null;
				Vector columnInfo = null;
				if ("".equals(modelName)) {
					columnVector = localRQConnection.listColumnNames(mainTbName, null);
					columnInfo = localRQConnection.listColumnInfo(mainTbName, 5, null);
				} else {
					columnVector = localRQConnection.listColumnNames(mainTbName, modelName);
					columnInfo = localRQConnection.listColumnInfo(mainTbName, 5, modelName);
				}

				for (int i = 0; i < columnVector.size(); i++) {
					Element modelElement = resultElement.addElement("column");
					modelElement.addAttribute("name", (String) columnVector.get(i));
					modelElement.addAttribute("alias", aliasManager.getFieldAlias(code, dataSourceName, modelName, mainTbName, (String) columnVector.get(i)));
					modelElement.addAttribute("type", TypesEx.getDataTypeName(Types.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", "")))));
					Element tbNameElt = resultElement.addElement("tableName");
					tbNameElt.addAttribute("tableName", mainTbName);
				}
				// columnVector and columnInfo are reassigned for each reference table, after the
				// main table's pairs have already been written.
				for (int j = 0; j < existsTableArray.length; j++) {
					String refTableName = existsTableArray[j];
					if ("".equals(modelName)) {
						columnVector = localRQConnection.listColumnNames(refTableName, null);
						columnInfo = localRQConnection.listColumnInfo(refTableName, 5, null);
					} else {
						columnVector = localRQConnection.listColumnNames(refTableName, modelName);
						columnInfo = localRQConnection.listColumnInfo(refTableName, 5, modelName);
					}

					for (int i = 0; i < columnVector.size(); i++) {
						Element modelElement = resultElement.addElement(refTableName + "_column");
						modelElement.addAttribute("name", (String) columnVector.get(i));
						modelElement.addAttribute("alias", aliasManager.getFieldAlias(code, dataSourceName, modelName, refTableName, (String) columnVector.get(i)));
						modelElement.addAttribute("type", TypesEx.getDataTypeName(Types.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", "")))));
						Element tbNameElt = resultElement.addElement(refTableName + "_tableName");
						tbNameElt.addAttribute("tableName", refTableName);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (localRQConnection != null) {
				localRQConnection.close();
			}
		}
	}

	private void buildModTableList(HttpServletRequest request, Element root, AliasManager aliasManager, String code)
	        throws UnsupportedEncodingException {
		Element resultElement = root.addElement("result");

		String modelName = request.getParameter("modelName");
		modelName = URLDecoder.decode(modelName, "utf-8");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");

		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);

		// daucExistTables is required. Tables whose names appear in it are left out, and every
		// other table is returned with its alias. There is no separate exclusion of a main table
		// here.
		String daucExistTables = request.getParameter("daucExistTables");
		daucExistTables = URLDecoder.decode(daucExistTables, "UTF-8");
		String[] daucExistTbArray = daucExistTables.split(",");
		RQConnection localRQConnection = null;
		try {
			if (dataSource == null || dataSource.isOLAP()) {
			} else {
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				localRQConnection = dataSource.getARQConnect();
				Vector tableVector = null;
				if ("".equals(modelName))
					tableVector = localRQConnection.listTableNames(false, null, false);
				else {
					tableVector = localRQConnection.listTableNames(false, modelName, false);
				}
				for (int i = 0; i < tableVector.size(); i++) {
					String tableName = (String) tableVector.get(i);
					boolean flag = true;
					for (int j = 0; j < daucExistTbArray.length; j++) {
						if (tableName.equals(daucExistTbArray[j])) {
							flag = false;
							break;
						}
					}
					if (flag) {
						Element modelElement = resultElement.addElement("table");
						modelElement.addAttribute("name", tableName);
						modelElement.addAttribute("alias", aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName));
						modelElement.addAttribute("modelName", modelName);
						modelElement.addAttribute("dataSourceName", dataSourceName);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (localRQConnection != null) {
				localRQConnection.close();
			}
		}
	}

	private void buildModelList(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		Element resultElement = root.addElement("result");

		String dataSourceName = request.getParameter("dataSourceName");
		String nodeID = request.getParameter("nodeID");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
		RQConnection localRQConnection = null;
		try {
			// An unknown data source and a failed connection both end in the catch below, which
			// marks the result with linkFlag=failure.
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			localRQConnection = dataSource.getARQConnect();
			Vector localVector = localRQConnection.listSchemas();

			for (int i = 0; i < localVector.size(); i++) {
				Element modelElement = resultElement.addElement("model");
				// Blank schema names are shown as 全部. A source that reports no schemas still gets
				// a single 全部 entry, so a successful call always yields at least one model
				// element.
				modelElement.addAttribute("name", ("".equals(((String) localVector.get(i)).trim())) ? "全部" : ((String) localVector.get(i)).trim());
				modelElement.addAttribute("dataSourceName", dataSourceName);
				modelElement.addAttribute("nodeID", nodeID);
			}
			if (localVector.size() == 0) {
				Element modelElement = resultElement.addElement("model");
				modelElement.addAttribute("name", "全部");
				modelElement.addAttribute("dataSourceName", dataSourceName);
				modelElement.addAttribute("nodeID", nodeID);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			resultElement.addAttribute("linkFlag", "failure");
		} finally {
			if (localRQConnection != null) {
				localRQConnection.close();
			}
		}

	}

	private JSONObject buildDataSourceListJson(AliasManager aliasManager, String code, boolean dataAuthFlag) {
		JSONObject jsonObj = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			// Reads from DataSourceManager2, not DataSourceManager, and casts each entry to
			// MyDataSource to get the update time. A ClassCastException falls into the generic
			// catch and replaces the whole list with error JSON.
			DataSource[] dataSources = DataSourceManager2.getDataSources().toArray(new DataSource[] {});
			for (DataSource dataSource : dataSources) {
				String dataSourceName = dataSource.getName();
				JSONObject obj = new JSONObject();
				obj.put("name", dataSourceName);
				obj.put("type", DBTypesUtil.getDBTypeName(dataSource.getDBType()));
				obj.put("date", ((MyDataSource) dataSource).getUpdateTime());
				String tempStr = "";
				// The data source named 其他数据源 gets only the privilege anchor. Every other source
				// also gets modify, delete and register-table links. The privilege anchor opened
				// last is closed by the branch below, with the 授权 label only when the gate is
				// open.
				if (!"其他数据源".equals(dataSourceName)) {
					tempStr += "<a style=\"cursor:pointer\" onclick=\"parent.listDataSourceDetail2('" + dataSourceName + "');\">" + "<font style=\"font-size:13;color:#568bb2;\">修改" + "</font></a> " + " <a style=\"cursor:pointer\" onclick=\"parent.removeDataSource('" + dataSourceName + "');\">" + "<font style=\"font-size:13;color:#DB0000;\">删除" + "</font></a> " + " <a style=\"cursor:pointer\" onclick=\"parent.registerTable('" + dataSourceName + "');\">" + "<font style=\"font-size:13;color:#568bb2;\">登记数据表" + "</font></a> " + " <a style=\"cursor:pointer\" onclick=\"parent.setPrivilete('" + dataSourceName + "')\">";
				} else {
					tempStr += "<a style=\"cursor:pointer\" onclick=\"parent.setPrivilete('" + dataSourceName + "')\">";
				}
				if (dataAuthFlag && ("1".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")) || "2".equals(ReadConfInfo.getPropery("conf_enableDSPrivCtr")))) {
					tempStr += "<font style=\"font-size:13;color:#487DC0;\">" + "授权" + "</font></a>";
				} else {
					tempStr += "</a>";
				}
				obj.put("option", tempStr);

				jsonArray.put(obj);
			}
			jsonObj.put("rows", jsonArray);
		} catch (Exception e) {
			FendavikException ge;
			if (e instanceof FendavikException)
				ge = (FendavikException) e;
			else
				ge = new FendavikException("DataSourceModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			try {
				jsonObj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonObj;
	}

	/**
	 * Rejects a name already used by a data source or data set with nameExist. Otherwise it builds
	 * a temporary DataSource and reports success only when getConnection returns non-null. It then
	 * closes that DataSource without saving anything.
	 */
	private void testEssBaseDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		String dataSourceType = request.getParameter("dataSourceType");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String casesentence = request.getParameter("casesentence");

		String ip = request.getParameter("ip");
		String useschema = request.getParameter("useschema");
		String domain = request.getParameter("domain");
		String isaddtilde = request.getParameter("isaddtilde");
		String orbplugintype = request.getParameter("orbplugintype");
		String svrname = request.getParameter("svrname");
		String port = request.getParameter("port");

		String username = request.getParameter("username");
		username = URLDecoder.decode(username, "utf-8");
		String password = request.getParameter("password");

		Element resultElement = root.addElement("result");
		if (DataSourceManager.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
			resultElement.addText("nameExist");
		} else {
			try {
				DataSource dataSource = createEssDataSource(dataSourceType, dataSourceName, ip, username, password, casesentence, useschema, isaddtilde, domain, orbplugintype, port, svrname);
				if (dataSource.getConnection() != null) {
					resultElement.addText("success");
				} else {
					resultElement.addText("fail");
				}
				// close runs only after getConnection has returned. When getConnection throws, the
				// catch reports fail and skips the close.
				dataSource.close();

			} catch (Exception e) {
				e.printStackTrace();
				resultElement.addText("fail");
			}
		}
	}

	/**
	 * Takes the same parameters as the test call. After the duplicate-name check, the data source
	 * is added to DataSourceManager without any connection test.
	 */
	private void saveEssBaseDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		String dataSourceType = request.getParameter("dataSourceType");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String casesentence = request.getParameter("casesentence");

		String ip = request.getParameter("ip");
		String useschema = request.getParameter("useschema");
		String domain = request.getParameter("domain");
		String isaddtilde = request.getParameter("isaddtilde");
		String orbplugintype = request.getParameter("orbplugintype");
		String svrname = request.getParameter("svrname");
		String port = request.getParameter("port");

		String username = request.getParameter("username");
		username = URLDecoder.decode(username, "utf-8");
		String password = request.getParameter("password");

		Element resultElement = root.addElement("result");
		if (DataSourceManager.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
			resultElement.addText("nameExist");
		} else {
			try {

				DataSource dataSource = createEssDataSource(dataSourceType, dataSourceName, ip, username, password, casesentence, useschema, isaddtilde, domain, orbplugintype, port, svrname);
				DataSourceManager.addDataSource(dataSource);
				resultElement.addText("success");

			} catch (Exception e) {
				e.printStackTrace();
				resultElement.addText("fail");
			}
		}
	}

	private void modifyEssBaseDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		String dataSourceType = request.getParameter("dataSourceType");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String oldDataSourceName = request.getParameter("oldDataSourceName");
		oldDataSourceName = URLDecoder.decode(oldDataSourceName, "utf-8");
		String casesentence = request.getParameter("casesentence");

		String ip = request.getParameter("ip");
		String useschema = request.getParameter("useschema");
		String domain = request.getParameter("domain");
		String isaddtilde = request.getParameter("isaddtilde");
		String orbplugintype = request.getParameter("orbplugintype");
		String svrname = request.getParameter("svrname");
		String port = request.getParameter("port");

		String username = request.getParameter("username");
		username = URLDecoder.decode(username, "utf-8");
		String password = request.getParameter("password");

		Element resultElement = root.addElement("result");
		// The duplicate check is skipped when the name is unchanged, so saving again under the
		// same name is allowed. updateDataSource finds the entry to replace by oldDataSourceName.
		if (!dataSourceName.equals(oldDataSourceName) && DataSourceManager.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
			resultElement.addText("nameExist");
		} else {
			try {
				DataSource dataSource = createEssDataSource(dataSourceType, dataSourceName, ip, username, password, casesentence, useschema, isaddtilde, domain, orbplugintype, port, svrname);
				DataSourceManager.updateDataSource(dataSource, oldDataSourceName);
				resultElement.addText("success");

			} catch (Exception e) {
				e.printStackTrace();
				resultElement.addText("fail");
			}
		}
	}

	private void testODBCDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		String dataSourceType = request.getParameter("dataSourceType");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String casesentence = request.getParameter("casesentence");
		String databaseType = request.getParameter("databaseType");
		String useschema = request.getParameter("useschema");
		String odbcType = request.getParameter("odbcType");// ODBC名称

		String isaddtilde = request.getParameter("isaddtilde");

		String username = request.getParameter("username");
		username = URLDecoder.decode(username, "utf-8");
		String password = request.getParameter("password");
		Element resultElement = root.addElement("result");
		String isModifyDataSource = request.getParameter("isModifyDatasource");
		// The name check runs only when isModifyDatasource is exactly "false". If the flag is
		// missing or has any other value, the check is skipped.
		if ("false".equals(isModifyDataSource) && DataSourceManager.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
			resultElement.addText("nameExist");
		} else {
			try {
				DataSource dataSource = createOdbcDataSource(dataSourceType, dataSourceName, databaseType, odbcType, username, password, casesentence, useschema, isaddtilde);
				if (dataSource.getConnection() != null) {
					resultElement.addText("success");
				} else {
					resultElement.addText("fail");
				}
				dataSource.close();
			} catch (Exception e) {
				e.printStackTrace();
				resultElement.addText("fail");
			}
		}
	}

	private void saveODBCDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		String dataSourceType = request.getParameter("dataSourceType");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String casesentence = request.getParameter("casesentence");
		String databaseType = request.getParameter("databaseType");
		String useschema = request.getParameter("useschema");
		String odbcType = request.getParameter("odbcType");// ODBC名称

		String isaddtilde = request.getParameter("isaddtilde");

		String username = request.getParameter("username");
		username = URLDecoder.decode(username, "utf-8");
		String password = request.getParameter("password");
		Element resultElement = root.addElement("result");
		String isModifyDataSource = request.getParameter("isModifyDatasource");
		if ("false".equals(isModifyDataSource) && DataSourceManager.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
			resultElement.addText("nameExist");
		} else {
			try {
				DataSource dataSource = createOdbcDataSource(dataSourceType, dataSourceName, databaseType, odbcType, username, password, casesentence, useschema, isaddtilde);
				DataSourceManager.addDataSource(dataSource);
				resultElement.addText("success");

			} catch (Exception e) {
				e.printStackTrace();
				resultElement.addText("fail");
			}
		}
	}

	private void modifyODBCDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		String dataSourceType = request.getParameter("dataSourceType");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String oldDataSourceName = request.getParameter("oldDataSourceName");
		oldDataSourceName = URLDecoder.decode(oldDataSourceName, "utf-8");
		String casesentence = request.getParameter("casesentence");
		String databaseType = request.getParameter("databaseType");
		String useschema = request.getParameter("useschema");
		String odbcType = request.getParameter("odbcType");// ODBC名称

		String isaddtilde = request.getParameter("isaddtilde");

		String username = request.getParameter("username");
		username = URLDecoder.decode(username, "utf-8");
		String password = request.getParameter("password");
		Element resultElement = root.addElement("result");

		try {

			// updateDataSource is given the old name, so a rename replaces the existing entry. No
			// name check runs on this path before the update.
			DataSource dataSource = createOdbcDataSource(dataSourceType, dataSourceName, databaseType, odbcType, username, password, casesentence, useschema, isaddtilde);
			DataSourceManager.updateDataSource(dataSource, oldDataSourceName);
			resultElement.addText("success");

		} catch (Exception e) {
			e.printStackTrace();
			resultElement.addText("fail");
		}
	}

	private void testDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		String dataSourceType = request.getParameter("dataSourceType");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String convertsql = request.getParameter("convertsql");
		String databaseType = request.getParameter("databaseType");
		String convertdata = request.getParameter("convertdata");
		String clientcharset = request.getParameter("clientcharset");
		String casesentence = request.getParameter("casesentence");
		String dbcharset = request.getParameter("dbcharset");
		String useschema = request.getParameter("useschema");
		String driver = request.getParameter("driver");

		String isaddtilde = request.getParameter("isaddtilde");

		String url = request.getParameter("url");
		// Clients send & as _|_ in url, username and password, and replaceAll turns it back, with
		// the pipe escaped for the regex. Example: a URL ending a=1_|_b=2 becomes a=1&b=2.
		url = url.replaceAll("_\\|_", "&");
		String username = request.getParameter("username");
		username = username.replaceAll("_\\|_", "&");
		username = URLDecoder.decode(username, "utf-8");
		String password = request.getParameter("password");
		// A password of six asterisks means the user kept the masked value. The real password is
		// then recovered by decrypting hiddenPassword, and createJdbcDataSource encrypts it again
		// before storing it.
		if ("******".equals(password)) {
			password = PwdUtils.decrypt(request.getParameter("hiddenPassword"));
		} else {
			password = password.replaceAll("_\\|_", "&");
			password = URLDecoder.decode(password, "utf-8");
		}
		String extend = request.getParameter("extend");

		String isModifyDataSource = request.getParameter("isModifyDatasource");

		Element resultElement = root.addElement("result");
		// This test checks only isDataSourceNameExist, while saveDataSource also rejects names
		// used by data sets.
		if ("false".equals(isModifyDataSource) && DataSourceManager.isDataSourceNameExist(dataSourceName)) {
			resultElement.addText("nameExist");
		} else {
			try {
				DataSource dataSource = createJdbcDataSource(dataSourceType, dataSourceName, databaseType, clientcharset, dbcharset, driver, url, username, password, convertsql, convertdata, casesentence, useschema, isaddtilde, extend);

				if (dataSource.getConnection() != null) {
					resultElement.addText("success");
				} else {
					resultElement.addText("fail");
				}
				dataSource.close();
			} catch (Exception e) {
				e.printStackTrace();
				resultElement.addText("fail");
			}
		}
	}

	private void saveDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		String dataSourceType = request.getParameter("dataSourceType");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String convertsql = request.getParameter("convertsql");
		String databaseType = request.getParameter("databaseType");
		String convertdata = request.getParameter("convertdata");
		String clientcharset = request.getParameter("clientcharset");
		String casesentence = request.getParameter("casesentence");
		String dbcharset = request.getParameter("dbcharset");
		String useschema = request.getParameter("useschema");
		String driver = request.getParameter("driver");

		String isaddtilde = request.getParameter("isaddtilde");

		String url = request.getParameter("url");
		url = url.replaceAll("_\\|_", "&");
		String username = request.getParameter("username");
		// The username is URL-decoded before _|_ is replaced. The password goes the other way: _|_
		// is replaced first, then the text is decoded.
		username = URLDecoder.decode(username, "utf-8");
		username = username.replaceAll("_\\|_", "&");
		String password = request.getParameter("password");
		password = password.replaceAll("_\\|_", "&");
		password = URLDecoder.decode(password, "utf-8");
		String extend = request.getParameter("extend");
		Element resultElement = root.addElement("result");
		String isModifyDataSource = request.getParameter("isModifyDatasource");
		// Duplicate names are rejected only when isModifyDatasource is "false". Otherwise the new
		// definition is added as it is.
		if ("false".equals(isModifyDataSource) && DataSourceManager.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
			resultElement.addText("nameExist");
		} else {
			try {
				DataSource dataSource = createJdbcDataSource(dataSourceType, dataSourceName, databaseType, clientcharset, dbcharset, driver, url, username, password, convertsql, convertdata, casesentence, useschema, isaddtilde, extend);
				DataSourceManager.addDataSource(dataSource);
				resultElement.addText("success");

			} catch (Exception e) {
				e.printStackTrace();
				resultElement.addText("fail");
			}
		}
	}

	private void modifyDataSource(HttpServletRequest request, Element root) throws UnsupportedEncodingException {
		String dataSourceType = request.getParameter("dataSourceType");
		String dataSourceName = request.getParameter("dataSourceName");
		dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
		String oldDataSourceName = request.getParameter("oldDataSourceName");
		oldDataSourceName = URLDecoder.decode(oldDataSourceName, "utf-8");
		String convertsql = request.getParameter("convertsql");
		String databaseType = request.getParameter("databaseType");
		String convertdata = request.getParameter("convertdata");
		String clientcharset = request.getParameter("clientcharset");
		String casesentence = request.getParameter("casesentence");
		String dbcharset = request.getParameter("dbcharset");
		String useschema = request.getParameter("useschema");
		String driver = request.getParameter("driver");

		String isaddtilde = request.getParameter("isaddtilde");

		String url = request.getParameter("url");
		url = url.replaceAll("_\\|_", "&");
		String username = request.getParameter("username");
		username = URLDecoder.decode(username, "utf-8");
		username = username.replaceAll("_\\|_", "&");
		String password = request.getParameter("password");
		if ("******".equals(password)) {
			password = PwdUtils.decrypt(request.getParameter("hiddenPassword"));
		} else {
			password = password.replaceAll("_\\|_", "&");
			password = URLDecoder.decode(password, "utf-8");
		}
		String extend = request.getParameter("extend");
		Element resultElement = root.addElement("result");
		try {

			DataSource dataSource = createJdbcDataSource(dataSourceType, dataSourceName, databaseType, clientcharset, dbcharset, driver, url, username, password, convertsql, convertdata, casesentence, useschema, isaddtilde, extend);
			// updateDataSource is keyed by oldDataSourceName. The new name is not checked against
			// existing data sources or data sets on this path.
			DataSourceManager.updateDataSource(dataSource, oldDataSourceName);
			resultElement.addText("success");

		} catch (Exception e) {
			e.printStackTrace();
			resultElement.addText("fail");
		}
	}

	private Document getUserDataSourceDoc(HttpServletRequest request, Document doc, Element root, String code,
	        String realpath) {
		byte functionId = 22;
		// Here function 22 is checked through DBAccess.checkFunction, not FunctionUtils. On
		// failure, root gets a result element with auth=authFailure and the original document is
		// returned.
		if (!DBAccess.checkFunction(functionId)) {
			Element resultElement = root.addElement("result");
			resultElement.addAttribute("auth", "authFailure");
		} else {
			String selectedSourceName = request.getParameter("sourceName");
			if (selectedSourceName != null)
				selectedSourceName = Base64Util.Base64Decode(selectedSourceName);
			// no_source short-circuits to a single source element, without any database access.
			if ("no_source".equals(selectedSourceName)) {
				Element source = root.addElement("source");
				source.addAttribute("name", "no_source");
			} else {
				String user = request.getParameter("user");
				String role = request.getParameter("role");
				String org = request.getParameter("org");
				GetSelectSource gss = new GetSelectSource();
				try {
					gss.dba = new DBAccess();
					gss.setRealPath(realpath);
					// The view is chosen by the first present parameter in the order user, role,
					// org, and role and org must be integers. When none of them is present, the
					// view for the user root is built.
					if (user != null) {
						doc = gss.getDataSourceDocForUser(selectedSourceName, user, code);
					} else if (role != null) {
						int role_id = Integer.parseInt(role);
						doc = gss.getDataSourceDocForRole(selectedSourceName, role_id, code);
					} else if (org != null) {
						int org_id = Integer.parseInt(org);
						doc = gss.getDataSourceDocForOrg(selectedSourceName, org_id, code);
					} else {
						doc = gss.getDataSourceDocForUser(selectedSourceName, "root", code);
					}
					// The result element goes on the new document's root. The root passed in
					// belongs to the replaced document. auth2 reports the separate check of
					// function id 23.
					Element resultElement = doc.getRootElement().addElement("result");
					resultElement.addAttribute("auth", "authSuccess");
					byte auth2FunctionId = 23;
					if (!DBAccess.checkFunction(auth2FunctionId)) {
						resultElement.addAttribute("auth2", "authFailure");
					} else {
						resultElement.addAttribute("auth2", "authSuccess");
					}
				} catch (Exception e) {
					// Any failure, including a non-numeric role or org, is logged, and the
					// original document is returned with no result element.
					e.printStackTrace();
				} finally {
					if (gss.dba != null) {
						gss.dba.close();
					}
				}
			}
		}
		return doc;
	}

	private Document getAliasDoc(HttpServletRequest request, Document doc, Element root, String realpath) {
		// Requires function id 18. langName is optional and is passed as null when absent.
		byte functionId = 18;
		if (!DBAccess.checkFunction(functionId)) {
			Element resultElement = root.addElement("result");
			resultElement.addAttribute("auth", "authFailure");
		} else {
			String selectedLangName = request.getParameter("langName");
			if (selectedLangName != null)
				selectedLangName = Base64Util.Base64Decode(selectedLangName);
			GetSelectSource gss = new GetSelectSource();
			try {
				gss.dba = new DBAccess();
				gss.setRealPath(realpath);
				doc = gss.getAliasDoc(selectedLangName);
				Element resultElement = doc.getRootElement().addElement("result");
				resultElement.addAttribute("auth", "authSuccess");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (gss.dba != null) {
					gss.dba.close();
				}
			}

		}
		return doc;
	}

	private Document buildDataSetDivDoc(HttpServletRequest request, Document doc, String realpath) {
		String selectedLangName = request.getParameter("langName");
		if (selectedLangName != null)
			selectedLangName = Base64Util.Base64Decode(selectedLangName);
		String dataSourceName = request.getParameter("dataSourceName");
		if (dataSourceName != null)
			dataSourceName = Base64Util.Base64Decode(dataSourceName);
		String dataSourceCount = request.getParameter("dataSourceCount");
		// Delegates to GetSelectSource with the decoded language and source names and the raw
		// dataSourceCount. Any failure returns the input document, which holds only an empty root.
		GetSelectSource gss = new GetSelectSource();
		try {
			gss.dba = new DBAccess();
			gss.setRealPath(realpath);
			doc = gss.getAliasDataSetDoc(selectedLangName, dataSourceName, dataSourceCount);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (gss.dba != null) {
				gss.dba.close();
			}
		}
		return doc;
	}

	private Document buildModelDivDoc(HttpServletRequest request, Document doc, String realpath) {
		String selectedLangName = request.getParameter("langName");
		if (selectedLangName != null)
			selectedLangName = Base64Util.Base64Decode(selectedLangName);
		String dataSourceName = request.getParameter("dataSourceName");
		if (dataSourceName != null)
			dataSourceName = Base64Util.Base64Decode(dataSourceName);
		String dataSourceCount = request.getParameter("dataSourceCount");
		GetSelectSource gss = new GetSelectSource();
		try {
			gss.dba = new DBAccess();
			gss.setRealPath(realpath);
			doc = gss.getAliasModelDoc(selectedLangName, dataSourceName, dataSourceCount);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (gss.dba != null) {
				gss.dba.close();
			}
		}
		return doc;
	}

	private Document buildDataSetFieldDoc(HttpServletRequest request, Document doc, Element root, String code,
	        String realpath) {
		String selectedSourceName = request.getParameter("sourceName");
		if (selectedSourceName != null)
			selectedSourceName = Base64Util.Base64Decode(selectedSourceName);
		String dataSetName = request.getParameter("dataSetName");
		String indexCount = request.getParameter("indexCount");
		String backType = request.getParameter("backType");
		if (dataSetName != null)
			dataSetName = Base64Util.Base64Decode(dataSetName);
		if ("no_source".equals(selectedSourceName)) {
			Element source = root.addElement("source");
			source.addAttribute("name", "no_source");
		} else {
			String user = request.getParameter("user");
			String role = request.getParameter("role");
			String org = request.getParameter("org");
			GetSelectSource gss = new GetSelectSource();
			try {
				gss.dba = new DBAccess();
				gss.setRealPath(realpath);
				// Uses the same user, role, org and root order as getUserDataSourceDoc, but
				// without any function check.
				if (user != null) {
					doc = gss.getDataSetFieldForUser(selectedSourceName, dataSetName, user, indexCount, code);
				} else if (role != null) {
					int role_id = Integer.parseInt(role);
					doc = gss.getDataSetFieldForRole(selectedSourceName, dataSetName, role_id, indexCount, code);
				} else if (org != null) {
					int org_id = Integer.parseInt(org);
					doc = gss.getDataSetFieldForOrg(selectedSourceName, dataSetName, org_id, indexCount, code);
				} else {
					doc = gss.getDataSetFieldForUser(selectedSourceName, dataSetName, "root", indexCount, code);
				}
				// indexCount is passed through undecoded. backType is echoed back as a backType
				// element with a value attribute on the returned document.
				doc.getRootElement().addElement("backType").addAttribute("value", backType);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (gss.dba != null) {
					gss.dba.close();
				}
			}
		}
		return doc;
	}

	private Document buildTableFieldDoc(HttpServletRequest request, Document doc, Element root, String code,
	        String realpath) {
		String selectedSourceName = request.getParameter("sourceName");
		if (selectedSourceName != null)
			selectedSourceName = Base64Util.Base64Decode(selectedSourceName);
		String modelName = request.getParameter("modelName");
		if (modelName != null)
			modelName = Base64Util.Base64Decode(modelName);
		String tableName = request.getParameter("tableName");
		if (tableName != null)
			tableName = Base64Util.Base64Decode(tableName);
		String backType = request.getParameter("backType");
		String indexCount = request.getParameter("indexCount");
		if ("no_source".equals(selectedSourceName)) {
			Element source = root.addElement("source");
			source.addAttribute("name", "no_source");
		} else {
			String user = request.getParameter("user");
			String role = request.getParameter("role");
			String org = request.getParameter("org");
			GetSelectSource gss = new GetSelectSource();
			try {
				gss.dba = new DBAccess();
				gss.setRealPath(realpath);
				if (user != null) {
					doc = gss.getTableFieldForUser(selectedSourceName, modelName, tableName, user, indexCount, code);
				} else if (role != null) {
					int role_id = Integer.parseInt(role);
					doc = gss.getTableFieldForRole(selectedSourceName, modelName, tableName, role_id, indexCount, code);
				} else if (org != null) {
					int org_id = Integer.parseInt(org);
					doc = gss.getTableFieldForOrg(selectedSourceName, modelName, tableName, org_id, indexCount, code);
				} else {
					doc = gss.getTableFieldForUser(selectedSourceName, modelName, tableName, "root", indexCount, code);
				}
				doc.getRootElement().addElement("backType").addAttribute("value", backType);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (gss.dba != null) {
					gss.dba.close();
				}
			}
		}
		return doc;
	}

	private Document buildTableColumnDoc(HttpServletRequest request, Document doc, String realpath) {
		String selectedLangName = request.getParameter("langName");
		if (selectedLangName != null)
			selectedLangName = Base64Util.Base64Decode(selectedLangName);
		String dataSourceName = request.getParameter("dataSourceName");
		if (dataSourceName != null)
			dataSourceName = Base64Util.Base64Decode(dataSourceName);
		String modelName = request.getParameter("modelName");
		if (modelName != null)
			modelName = Base64Util.Base64Decode(modelName);
		String tableName = request.getParameter("tableName");
		if (tableName != null)
			tableName = Base64Util.Base64Decode(tableName);
		String dataSourceCount = request.getParameter("dataSourceCount");
		String modelCount = request.getParameter("modelCount");
		String tableCount = request.getParameter("tableCount");
		GetSelectSource gss = new GetSelectSource();
		try {
			gss.dba = new DBAccess();
			gss.setRealPath(realpath);
			// The three count parameters are forwarded raw. The decoded source, schema and table
			// names select the table whose alias content is returned.
			doc = gss.getAliasModelTableContentDoc(selectedLangName, dataSourceName, modelName, tableName,
			        dataSourceCount, modelCount, tableCount);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (gss.dba != null) {
				gss.dba.close();
			}
		}
		return doc;
	}

	private JSONObject buildTableColListJson(HttpServletRequest request, AliasManager aliasManager, String code) {
		JSONObject rlt = new JSONObject();
		String modelName = Base64Util.Base64Decode("modelName", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String tableName = Base64Util.Base64Decode("tableName", request);
		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);

		RQConnection localRQConnection = null;
		try {
			JSONArray jsonArray = new JSONArray();
			if (dataSource == null || dataSource.isOLAP()) {
			} else {
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				localRQConnection = dataSource.getARQConnect();
				Vector columnVector = null;
				if ("全部".equals(modelName))
					columnVector = localRQConnection.listColumnNames(tableName, null);
				else {
					columnVector = localRQConnection.listColumnNames(tableName, modelName);
				}
				// Returns plain values without HTML. For 全部, both lookups run without a schema,
				// but the alias lookup below still receives 全部 as the model name.
				Vector columnInfo = localRQConnection.listColumnInfo(tableName, 5, "全部".equals(modelName) ? null : modelName);

				for (int i = 0; i < columnVector.size(); i++) {
					String alias = aliasManager.getFieldAlias(code, dataSourceName, modelName, tableName, (String) columnVector.get(i));
					String fieldType = TypesEx.getDataTypeName(Types.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", ""))));
					JSONObject obj = new JSONObject();
					obj.put("name", columnVector.get(i).toString());
					obj.put("alias", alias);
					obj.put("type", fieldType);
					jsonArray.put(obj);
				}
			}
			rlt.put("rows", jsonArray);
		} catch (Exception e) {
			FendavikException ge;
			if (e instanceof FendavikException)
				ge = (FendavikException) e;
			else
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			try {
				rlt = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			if (localRQConnection != null) {
				localRQConnection.close();
			}
		}
		return rlt;
	}

	/**
	 * 获取数据库表和数据集
	 * 
	 * @return result StringBuffer
	 */
	private StringBuffer buildAllDBTableDataSetTree() {
		// Joins the table objects and the data set objects into one JSON array. A comma follows
		// the tables only if some were written, and a trailing comma is cut. Tables T1 with no
		// data sets give [T1,], trimmed to [T1]. Neither gives [].
		StringBuffer rlt = new StringBuffer("[");

		rlt.append(this.buildTableTreeJson());
		if (!rlt.toString().equals("["))
			rlt.append(",");
		rlt.append(this.buildDataSetTreeJson());

		if (rlt.toString().endsWith(",")) {
			rlt = new StringBuffer(rlt.substring(0, rlt.lastIndexOf(",")));
		}
		rlt.append("]");

		return rlt;
	}

	/**
	 * 得到left tree
	 * 
	 * @param root
	 */
	private void buildLeftTree(Element root) {
		// Adds one dataSource element per entry of DataSourceManager.getDataSources, with only its
		// name.
		Element resultElement = root.addElement("result");
		DataSource[] dataSources = DataSourceManager.getDataSources().toArray(new DataSource[] {});
		for (DataSource dataSource : dataSources) {
			String dataSourceName = dataSource.getName();

			Element dataSourceElement = resultElement.addElement("dataSource");
			dataSourceElement.addAttribute("name", dataSourceName);
		}
	}

	/**
	 * 判断表格模型中是否有该表的信息
	 * 
	 * @param dba
	 * @param tableName
	 * @param dataSourceName
	 * @param modelName
	 * @return
	 */
	private boolean isInMatrix(DBAccess dba, String tableName, String dataSourceName, String modelName) {
		// Returns true when t_matrix has a row for this source, schema and table, and any query
		// error counts as false. Only the result set is closed here, because the DBAccess belongs
		// to the caller.
		boolean result = false;
		String sql = "select * from t_matrix where datasourcename=? and schemaname=? and tablename=? ";
		List<Object> params = new ArrayList<Object>();
		params.add(dataSourceName);
		params.add(modelName);
		params.add(tableName);
		ResultSet rs = null;
		try {
			rs = dba.executeQuery(sql, params);
			if (rs.next()) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		} finally {
			closeQuietly(null, null, rs);
		}
		return result;
	}

	/**
	 * 删除关系
	 * 
	 * @param request
	 * @return
	 */
	private StringBuffer delRelation(HttpServletRequest request) {
		StringBuffer result = new StringBuffer("");
		String rid = request.getParameter("rid");
		// rid must be an integer, or parseInt throws out of doGet. success means deleteRelation
		// reported a count greater than zero.
		int num = DataSourceManager.deleteRelation(Integer.parseInt(rid));

		if (num > 0) {
			result.append("{\"result\":\"success\"}");
		} else {
			result.append("{\"result\":\"fail\"}");
		}

		return result;
	}

	/**
	 * 更新关系
	 * 
	 * @param request
	 * @return
	 */
	private StringBuffer updateRelation(HttpServletRequest request) {
		StringBuffer result = new StringBuffer("");
		String allData = Base64Util.Base64Decode("allData", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String modelName = Base64Util.Base64Decode("modelName", request);
		String refType = Base64Util.Base64Decode("refType", request);
		String deleteRid = Base64Util.Base64Decode("deleteRid", request);
		try {
			// num starts at 1 so that a call with no deletions goes straight to the add and modify
			// step. Deletions run first, and the first one that returns zero or less stops the
			// loop and skips every addition.
			int num = 1;
			// 先删除，再添加
			if (!"".equals(deleteRid)) {
				num = -1;
				String[] tempArray = deleteRid.split(",");
				for (int i = 0; i < tempArray.length; i++) {
					num = DataSourceManager.deleteRelation(Integer.parseInt(tempArray[i]));
					if (num <= 0) {
						break;
					}
				}

			}
			if (num > 0) {// 执行添加
				// allData is a JSON array of objects with rid, tableName, exp and
				// relationTableName. An empty rid adds a new relation, and any other rid modifies
				// that relation. Example: rids "" and "7" add one relation and update relation 7.
				// The loop stops at the first result of zero or less.
				JSONArray jsonArray = new JSONArray(allData);
				for (int i = 0; i < jsonArray.length(); i++) {
					String rid = jsonArray.getJSONObject(i).getString("rid");
					String tableName = jsonArray.getJSONObject(i).getString("tableName");
					String exp = jsonArray.getJSONObject(i).getString("exp");
					String relationTableName = jsonArray.getJSONObject(i).getString("relationTableName");

					// 如果是修改，rid不会为空
					if ("".equals(rid)) {
						num = DataSourceManager.addRelation(dataSourceName, modelName, tableName, exp, refType,
						        relationTableName);
					} else {
						num = DataSourceManager.modifyRelation(exp, refType, relationTableName, Integer.parseInt(rid));
					}
					if (num <= 0) {
						break;
					}
				}

			}

			// An empty allData array with no deletions leaves num at 1, which still reports
			// success.
			if (num > 0) {
				result.append("{\"result\":\"success\"}");
			} else {
				result.append("{\"result\":\"fail\"}");
			}

		} catch (Exception e) {
			e.printStackTrace();
			result.append("{\"result\":\"fail\"}");
		}

		return result;
	}

	/**
	 * 添加关系
	 * 
	 * @param request
	 * @return
	 */
	private StringBuffer addRelation(HttpServletRequest request) {
		StringBuffer result = new StringBuffer("");
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String modelName = Base64Util.Base64Decode("modelName", request);
		String tableName = Base64Util.Base64Decode("tableName", request);
		String exp = Base64Util.Base64Decode("exp", request);
		String refType = Base64Util.Base64Decode("refType", request);
		String relatedTable = Base64Util.Base64Decode("relatedTable", request);
		// On success, the result value is the positive number returned by addRelation itself, not
		// the word success, for example {"result":"15"}.
		int num = DataSourceManager.addRelation(dataSourceName, modelName, tableName, exp, refType, relatedTable);

		if (num > 0) {
			result.append("{\"result\":\"" + num + "\"}");
		} else {
			result.append("{\"result\":\"fail\"}");
		}

		return result;
	}

	/**
	 * 获取某表的所有表关系
	 * 
	 * @param request
	 * @return
	 */
	private JSONArray getTableRelations(HttpServletRequest request) {
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String modelName = Base64Util.Base64Decode("modelName", request);
		String tableName = Base64Util.Base64Decode("tableName", request);
		// isNoRepeat defaults to the empty string, and 全部 becomes an empty schema name here, not
		// null as in the table listers.
		String isNoRepeat = request.getParameter("isNoRepeat");
		if (isNoRepeat == null)
			isNoRepeat = "";
		if ("全部".equals(modelName)) {
			modelName = "";
		}

		JSONArray array = DataSourceManager.getTableRelations(dataSourceName, modelName, tableName, isNoRepeat);
		return array;
	}

	/**
	 * 获取所有关联表关系
	 * 
	 * @param request
	 * @return
	 */
	private JSONArray getAllTableRelationsJson(HttpServletRequest request) {
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String modelName = Base64Util.Base64Decode("modelName", request);
		String tableName = Base64Util.Base64Decode("tableName", request);
		String isNoRepeat = request.getParameter("isNoRepeat");
		if ("全部".equals(modelName)) {
			modelName = "";
		}
		JSONArray array = new JSONArray();
		List<String> tableNameList = new ArrayList<String>();
		// A fresh empty list is passed for getAllTableRelations to collect table names into. No
		// default is applied to isNoRepeat, so it may be null.
		array = DataSourceManager.getAllTableRelations(dataSourceName, modelName, tableName, tableNameList, isNoRepeat);

		return array;
	}

	/**
	 * 保存主题
	 * 
	 * @param request
	 * @return
	 */
	private String saveSubject(HttpServletRequest request) {
		String rlt = "success";

		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String subjectName = Base64Util.Base64Decode("subjectName", request);
		String treeXMLString = Base64Util.Base64Decode("treeXMLString", request);

		NGRPathUtils.getDataSetXMLFilePath();

		IDataWriter writer = IOManagerUtils.getWriter();

		OutputStream os = null;
		try {

			// The file is named subject_<source>.<subject>.xml, the pattern that
			// buildSubjectListJson lists and removeSubject deletes. treeXMLString is stored as
			// UTF-8 bytes without being parsed.
			String path = NGRPathUtils.getDataSetXMLFilePath() + "subject_" + dataSourceName + "." + subjectName + ".xml";
			if (!isInsideFolder(NGRPathUtils.getDataSetXMLFilePath(), path)) {
				// Returning from inside try still runs the finally block, so the writer is closed
				// on this path too.
				rlt = "fail";
				return rlt;
			}
			os = writer.getOutputStream(path);
			os.write(treeXMLString.getBytes("UTF-8"));
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			rlt = "fail";
			return rlt;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (writer != null)
				writer.close();
		}

		return rlt;
	}

	/**
	 * 获取所有数据集信息Json
	 * 
	 * @return String
	 */
	private String buildDataSetTreeJson() {
		StringBuffer result = new StringBuffer("");
		// flag counts the sources that have data sets, so a comma separates groups only and no
		// empty entries appear. Example: source A with two sets, B with none and C with one give
		// A1,A2,C1.
		int flag = 0;
		DataSource[] dataSources = DataSourceManager.getDataSources().toArray(new DataSource[] {});

		for (int i = 0; i < dataSources.length; i++) {
			MyDataSet[] datasets = DataSetManager.getDataSetsByDataSourceName(dataSources[i].getName());
			if (datasets.length > 0) {
				++flag;
				if (flag > 1)
					result.append(",");
			}
			for (int j = 0; j < datasets.length; j++) {
				if (j != 0) {
					result.append(",");
				}
				result.append("{\"text\":\"" + datasets[j].getDataSetName() + "\",\"type\":\"dataSet\",");
				result.append("\"dataSourceName\":\"" + dataSources[i].getName() + "\"}");
			}
		}
		return result.toString();
	}

	/**
	 * 获取所有数据表信息Json
	 * 
	 * @return String
	 */
	private String buildTableTreeJson() {
		StringBuffer result = new StringBuffer("");
		List<DBTable> tables = EdsTableUtil.getTables();
		for (int i = 0; i < tables.size(); i++) {
			DBTable table = tables.get(i);
			if (i != 0) {
				result.append(",");
			}
			result.append("{\"text\":\"" + table.getTable_Name() + "\",");
			result.append("\"type\":\"table\",\"dataSourceName\":\"" + table.getTable_DataSource() + "\",");
			String model = "";
			// A schema that is null or the text null is shown as 全部, the same label the table
			// listers turn back into no schema.
			if (!"null".equals(table.getTable_Schema()) && table.getTable_Schema() != null)
				model = table.getTable_Schema();
			else
				model = "全部";
			result.append("\"modelName\":\"" + model + "\"}");
		}
		return result.toString();
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// POST requests take exactly the same dispatch as GET.
		this.doGet(req, resp);
	}

	/**
	 * 获取数据集字段信息
	 * 
	 * @param dataSourceName
	 * @param dataSetName
	 * @param request
	 * @return List<ColInfoBase>
	 */
	private List<ColInfoBase> getDataSetColumns(String dataSourceName, String dataSetName, HttpServletRequest request) {
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		// A non-empty stored structure string is used directly. Each fieldStructure child gives
		// field as the column name, alias as the title and dataType as a byte code. An empty
		// string falls back to DataSetManager.getDataSetFields, which also receives the request. A
		// structure that fails to parse yields an empty list.
		String dataSetStructure = DataSetTools.getDataSetStructure(dataSourceName, dataSetName);

		Logger.debug("数据集结构信息：" + dataSetStructure);
		if (!"".equals(dataSetStructure)) {
			org.jdom.Document doc = stringToDocmentForJDOM(dataSetStructure);
			if (doc == null) {
				return rlt;
			}
			org.jdom.Element root = doc.getRootElement();
			List fieldStructureList = root.getChildren("fieldStructure");

			if (fieldStructureList != null) {
				for (int i = 0; i < fieldStructureList.size(); i++) {
					org.jdom.Element fieldStructureElement = (org.jdom.Element) fieldStructureList.get(i);
					ColInfoBase base = new ColInfoBase();
					base.setColName(fieldStructureElement.getAttributeValue("field"));
					base.setColTitle(fieldStructureElement.getAttributeValue("alias"));
					// Byte.valueOf throws on a missing or non-numeric dataType, and nothing here
					// catches it.
					base.setDataType(Byte.valueOf(fieldStructureElement.getAttributeValue("dataType")));
					rlt.add(base);
				}
			}
		} else {
			rlt = DataSetManager.getDataSetFields(dataSourceName, dataSetName, request);
		}
		return rlt;
	}

	/**
	 * String 转成 JDOM Document 对象的方法
	 */
	public org.jdom.Document stringToDocmentForJDOM(String docStr) {
		// Returns null, after logging, on malformed XML or read errors, so callers must check for
		// null as getDataSetColumns does. The external entity features are switched off before
		// building.
		org.jdom.Document rlt = null;
		StringReader sr = new StringReader(docStr);

		InputSource is = new InputSource(sr);

		SAXBuilder builder = new SAXBuilder();
		// 禁止解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		try {
			rlt = builder.build(is);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rlt;

	}

	/**
	 * 获取数据源-模式tree
	 * 
	 * @param request
	 * @return
	 */
	private static StringBuffer buildDataSourceSchemaTree(HttpServletRequest request) {
		// Only the source named by dataSourceName is probed, and never the one named 其他数据源. Its
		// connection is tried and, if it opens, its schemas become model children. Every other
		// source is emitted as use:true with an empty children list.
		String dataSourceNameTarget = Base64Util.Base64Decode("dataSourceName", request);

		StringBuffer treeJson = new StringBuffer("[");
		DataSource[] dataSources = DataSourceManager.getDataSources().toArray(new DataSource[] {});
		List modelList = new ArrayList();
		for (int i = 0; i < dataSources.length; i++) {
			DataSource dataSource = dataSources[i];
			String dataSourceName = dataSource.getName();
			int id = i + 1;
			if (i != 0) {
				treeJson.append(",");
			}
			treeJson.append("{\"id\":\"" + id + "\",\"type\":\"source\",\"text\": \"" + dataSourceName + "\"");
			if (!"其他数据源".equals(dataSourceName) && dataSourceName.equals(dataSourceNameTarget)) {

				try {
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					// If getConnection returns null, no use flag is written and no children
					// follow. If anything throws, use is false. modelList lives outside the loop,
					// but only the probed source fills it.
					if (dataSource.getConnection() != null) {// 设置数据源是否可以连接
						treeJson.append(",\"use\":true");
						modelList = DataSourceManager.getModelList(dataSource);
					}
					dataSource.close();
				} catch (Exception e) {
					treeJson.append(",\"use\":false");
				}

				treeJson.append(",\"children\":[");
				for (int j = 0; j < modelList.size(); j++) {
					String modelName = (String) modelList.get(j);
					if (j != 0) {
						treeJson.append(",");
					}

					// A model id concatenates the source id with the model's 1-based position, so
					// the third schema of source 2 gets the id 23.
					treeJson.append("{\"id\":\"" + id + "" + (j + 1) + "\",\"text\": \"" + modelName + "\",\"type\":\"model\",\"children\":[]}");
				}

				treeJson.append("]}");
			} else {
				treeJson.append(",\"use\":true");
				treeJson.append(",\"children\":[");
				treeJson.append("]}");
			}
		}
		treeJson.append("]");

		return treeJson;
	}

	/**
	 * 获取数据根节点，
	 * 
	 * @param request
	 * @return
	 */
	private static StringBuffer buildDataSourceTree(HttpServletRequest request) {
		// A flat list of sources with ids from 1, each marked usable with no children, built
		// without opening any connection.
		StringBuffer treeJson = new StringBuffer("[");
		DataSource[] dataSources = DataSourceManager.getDataSources().toArray(new DataSource[] {});
		for (int i = 0; i < dataSources.length; i++) {
			DataSource dataSource = dataSources[i];
			String dataSourceName = dataSource.getName();
			int id = i + 1;
			if (i != 0) {
				treeJson.append(",");
			}
			treeJson.append("{\"id\":\"" + id + "\",\"type\":\"source\",\"text\": \"" + dataSourceName + "\"");
			treeJson.append(",\"use\":true");
			treeJson.append(",\"children\":[");
			treeJson.append("]}");
		}
		treeJson.append("]");

		return treeJson;
	}

	private static String buildTreeView(String nodeId) {
		// Node ids encode the level. source asks for the data source nodes. A plain number n asks
		// for the two folders of the n-th source, which both get the id 10000n. An id containing
		// 10000 asks for that source's schemas. Example: 3 gives folders with id 100003, and
		// 100003 gives 3 and dataSources[2].
		StringBuffer treeJson = new StringBuffer();
		treeJson.append("[");
		if ("source".equals(nodeId)) {
			treeJson = appendDataSourceNodes(treeJson);

		} else {
			if (nodeId.indexOf("10000") == -1) {
				treeJson = appendDataSourceChildren(nodeId, treeJson);
			}

			else {
				treeJson = appendModelNodes(nodeId, treeJson);
			}
		}
		// Every node is appended with a trailing comma, so when any comma exists the last
		// character is that comma and is removed. With no nodes the buffer is just [ and becomes
		// [].
		if (treeJson.lastIndexOf(",") != -1)
			treeJson.deleteCharAt(treeJson.length() - 1);
		treeJson.append("]");

		return treeJson.toString();
	}

	private static StringBuffer appendDataSourceNodes(StringBuffer treeJson) {
		DataSource[] dataSources = DataSourceManager.getDataSources().toArray(new DataSource[] {});
		for (int i = 0; i < dataSources.length; i++) {
			DataSource dataSource = dataSources[i];
			String dataSourceName = dataSource.getName();
			int id = i + 1;
			treeJson.append("{ \"text\": \"<div style='display: inline;' onclick='changeStyle(this)'><span " + "id='" + id + "'  style='display: inline;' name='" + dataSourceName + "' class='folder'   onclick=listDataSourceDetail('" + dataSourceName + "') " + " title=" + dataSourceName + " >" + dataSourceName + "</span></div>\", \"id\":" + id + " ,\"hasChildren\":true},");
		}
		return treeJson;
	}

	private static StringBuffer appendDataSourceChildren(String nodeId, StringBuffer treeJson) {
		// nodeId is 1-based, so 1 selects dataSources[0], and an id past the end throws. Only the
		// schema folder is marked as having children.
		int nodId = Integer.parseInt(nodeId) - 1;
		DataSource[] dataSources = DataSourceManager.getDataSources().toArray(new DataSource[] {});
		DataSource dataSource = dataSources[nodId];
		String dataSourceName = dataSource.getName();
		String id = "10000" + nodeId;
		treeJson.append("{ \"text\": \"<div style='display: inline;' onclick='changeStyle(this)'><span style='display: inline;cursor:pointer' name='" + dataSourceName + "' class='folder'   onclick=listDataset('" + dataSourceName + "') " + " title=数据集目录 >数据集目录</span></div>\", \"id\":" + id + " ,\"hasChildren\":false},");
		treeJson.append("{ \"text\": \"<div style='display: inline;' onclick='changeStyle(this)'><span style='display: inline;' name='" + dataSourceName + "' class='folder'   onclick=listModel('" + dataSourceName + "') " + " title=模式目录 >模式目录</span></div>\", \"id\":" + id + " ,\"hasChildren\":true},");
		return treeJson;
	}

	private static StringBuffer appendModelNodes(String nodeId, StringBuffer treeJson) {
		DataSource[] dataSources = DataSourceManager.getDataSources().toArray(new DataSource[] {});
		// substring(5) drops the 10000 prefix: 100003 gives 3, and the index 2 is used. Each
		// schema node carries that zero-based index as its id, so all schema nodes of one source
		// share the same id.
		int id = Integer.parseInt(nodeId.substring(5, nodeId.length())) - 1;
		DataSource dataSource = dataSources[id];
		String dataSourceName = dataSource.getName();
		List modelList = new ArrayList();
		modelList = DataSourceManager.getModelList(dataSource);
		for (int i = 0; i < modelList.size(); i++) {
			String modelName = (String) modelList.get(i);
			treeJson.append("{ \"text\": \"<div style='display: inline;' onclick='changeStyle(this)'><span style='display: inline;cursor:pointer' name='" + modelName + "' class='folder'   onclick=listModelTable('" + dataSourceName + "','" + modelName + "') " + " title=" + modelName + " >" + modelName + "</span></div>\", \"id\":" + id + " ,\"hasChildren\":false},");
		}
		return treeJson;
	}

	/**
	 * Removes the t_hyperlink row, then its parameter rows, then its field links, each step with
	 * its own connection. If the first delete throws, the other two are skipped.
	 */
	private void deleteLink(String shortLink) {
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			sql = "delete  from t_hyperlink where short_link=?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			dba.executeUpdate(sql, sqlparams);
			deleteLinkParams(shortLink);
			deleteFieldLinks(shortLink);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeQuietly(dba, pstmt, null);
		}
	}

	private void deleteFieldLinks(String shortLink) {
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			sql = "delete from rt_ngr_dsfieldlink where Short_Link=?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			dba.executeUpdate(sql, sqlparams);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeQuietly(dba, pstmt, null);
		}
	}

	/**
	 * Returns true when any t_hyperlink row has exactly this Link_Name. A query error returns
	 * false.
	 */
	private boolean linkNameExists(String linkName) {
		boolean rlt = false;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_hyperlink where Link_Name=?";
			List sqlparams2 = new ArrayList();
			sqlparams2.add(linkName);
			rs = dba.executeQuery(sql, sqlparams2);
			while (rs.next()) {
				rlt = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return rlt;
		} finally {
			closeQuietly(dba, pstmt, rs);
		}
		return rlt;
	}

	private void updateLink(MyLink myLink) {
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();

			sql = "update t_hyperlink set Link_Href=?,Link_Name=?,Link_Descript=?, Link_IsRes=? where Short_Link=?";
			List sqlparams2 = new ArrayList();
			sqlparams2.add(myLink.getLinkUrl());
			sqlparams2.add(myLink.getLinkName());
			// Link_Descript stores the description and the target type joined by _|_, for example
			// Sales_|_2. queryLinks splits them apart again.
			sqlparams2.add(myLink.getLinkDes() + "_|_" + myLink.getTargetType());
			sqlparams2.add(Integer.valueOf(myLink.getIsRes()));
			sqlparams2.add(myLink.getShortLink());
			dba.executeUpdate(sql, sqlparams2);
			// Parameters are replaced as a whole set: every row for the short link is deleted,
			// then each entry of params is inserted again.
			deleteLinkParams(myLink.getShortLink());
			sql = "insert into t_hyperlinkparameter (Short_Link,Param_Name,Param_Descript,Param_Default) values(?,?,?,?)";
			if (!"".equals(myLink.getParams().trim())) {
				// params holds name,description,default entries separated by semicolons. An entry
				// that trims to ,, is skipped because splitting it gives an empty array. Missing
				// trailing parts become empty strings: p1,, splits to [p1], so the description and
				// default are both empty.
				String[] params = myLink.getParams().split(";");
				List<String> paramNameList = new ArrayList<String>();
				for (String param : params) {
					if (!",,".equals(param.trim())) {
						String[] temps = param.split(",");
						List sqlparams = new ArrayList();
						sqlparams.add(myLink.getShortLink());
						sqlparams.add(temps[0]);
						sqlparams.add(temps.length < 2 ? "" : temps[1]);
						sqlparams.add(temps.length < 3 ? "" : temps[2]);
						dba.executeUpdate(sql, sqlparams);

						paramNameList.add(temps[0]);
					}
				}
				// Field links whose parameter name is no longer listed are removed. This runs only
				// when params is not blank.
				deleteStaleFieldLinks(myLink.getShortLink(), paramNameList);
			}
		} catch (Exception e) {
			e.printStackTrace();

			return;
		} finally {
			closeQuietly(dba, pstmt, null);
		}
	}

	private void insertLink(MyLink myLink) {
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;

		// The short link is chosen before the connection opens. Parameter rows use the same entry
		// format as updateLink.
		String shortLink = generateShortLink();
		try {
			dba = new DBAccess();

			sql = "insert into t_hyperlink (Short_Link,Link_Name,Link_Href,Link_Descript,Link_IsRes) values(?,?,?,?,?)";
			List sqlparams2 = new ArrayList();
			sqlparams2.add(shortLink);
			sqlparams2.add(myLink.getLinkName());
			sqlparams2.add(myLink.getLinkUrl());
			sqlparams2.add(myLink.getLinkDes() + "_|_" + myLink.getTargetType());
			sqlparams2.add(Integer.valueOf(myLink.getIsRes()));
			dba.executeUpdate(sql, sqlparams2);
			sql = "insert into t_hyperlinkparameter (Short_Link,Param_Name,Param_Descript,Param_Default) values(?,?,?,?)";
			if (!"".equals(myLink.getParams().trim())) {
				String[] params = myLink.getParams().split(";");
				for (String param : params) {
					if (!",,".equals(param.trim())) {
						String[] temps = param.split(",");
						List sqlparams3 = new ArrayList();
						sqlparams3.add(shortLink);
						sqlparams3.add(temps[0]);
						sqlparams3.add(temps.length < 2 ? "" : temps[1]);
						sqlparams3.add(temps.length < 3 ? "" : temps[2]);
						dba.executeUpdate(sql, sqlparams3);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			return;
		} finally {
			closeQuietly(dba, pstmt, null);
		}
	}

	/**
	 * Picks /link followed by the smallest positive integer not yet used. With /link1 and /link3
	 * stored it returns /link2. An empty table gives /link1, and a query error returns the bare
	 * /link.
	 */
	private String generateShortLink() {
		List<String> shortLinkList = new ArrayList<String>();
		int i = 1;
		String rlt = "/link";
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select Short_Link from t_hyperlink";

			rs = dba.executeQuery(sql);

			while (rs.next()) {
				shortLinkList.add(rs.getString("Short_Link"));
			}

			if (shortLinkList.size() == 0) {
				rlt += "1";
			} else {
				while (shortLinkList.contains(rlt + i)) {
					i++;
				}
				rlt = rlt + i;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return rlt;
		} finally {
			closeQuietly(dba, pstmt, rs);
		}
		return rlt;
	}

	private String getResPath(String resID) {
		String rlt = "";
		String sql = "";
		DBAccess dba = null;
		try {
			sql = "select * from t_res where res_id=?";
			List sqlparams = new ArrayList();
			sqlparams.add(resID);
			dba = new DBAccess();
			ResultSet rs = dba.executeQuery(sql, sqlparams);
			if (rs.next()) {
				String resName = rs.getString("res_name");
				String fatherIDs = rs.getString("res_gradepath");
				// res_gradepath is a comma-separated list of ancestor ids. Each ancestor found
				// adds its name followed by >, and the resource's own name comes last, so
				// ancestors Root and Sales of Q1 give Root>Sales>Q1. Unknown ancestors are
				// skipped, and an unknown resource returns empty.
				String[] fatherIDArray = fatherIDs.split(",");
				for (int i = 0; i < fatherIDArray.length; i++) {
					sql = "select * from t_res where res_id=?";
					List subParams = new ArrayList();
					subParams.add(fatherIDArray[i].trim());
					ResultSet rsSub = dba.executeQuery(sql, subParams);
					if (rsSub.next()) {
						rlt += rsSub.getString("res_name") + ">";
					}
					rsSub.close();
				}
				rlt += resName;
				rs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return rlt;
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return rlt;

	}

	private MyLink[] queryLinks() {
		List<MyLink> list = new ArrayList<MyLink>();
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_hyperlink";
			rs = dba.executeQuery(sql);

			while (rs.next()) {
				MyLink myLink = new MyLink();
				myLink.setShortLink(rs.getString("Short_Link"));
				myLink.setLinkUrl(rs.getString("Link_Href"));
				// The description is the text before _|_. The target type is the text after it, or
				// 1 when the stored text contains no separator.
				myLink.setLinkDes(rs.getString("Link_Descript").split("_\\|_")[0]);
				// getLinkParams opens its own connection for every link row while this result set
				// is still open.
				myLink.setParams(getLinkParams(rs.getString("Short_Link")));
				myLink.setIsRes(rs.getInt("Link_IsRes"));
				myLink.setLinkName(rs.getString("Link_Name"));
				myLink.setTargetType((rs.getString("Link_Descript").split("_\\|_").length == 1) ? 1 : Integer.parseInt(rs.getString("Link_Descript").split("_\\|_")[1]));
				list.add(myLink);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(dba, pstmt, rs);
		}
		return list.toArray(new MyLink[] {});
	}

	/**
	 * 删除 数据集文件
	 * 
	 * @param dataSourceName
	 * @param names
	 */
	private void deleteDataSetFiles(String dataSourceName, String names) {
		// names is split on semicolons. For each data set, the registered file and two JSON side
		// files, <source>.<name>.json and <source>@<name>.json under /mis2/dataManager/xml/, are
		// deleted when present. A fresh writer is used per name. The data set must still be
		// registered, because its path comes from DataSetManager.
		String[] temps = names.split(";");
		MyDataSet dataSet = null;
		IDataWriter dw = null;
		for (int i = 0; i < temps.length; i++) {
			dataSet = DataSetManager.getDataSetByDataSourceNameAndDataSetName(dataSourceName, temps[i]);
			dw = IOManagerUtils.getWriter();
			String path = dataSet.getPath();
			if (dw.fileExists(path)){
				dw.deleteFile(path);
			}
			String macroJsonPath = "/mis2/dataManager/xml/"+dataSourceName+"."+temps[i] + ".json";
			String macroJsonPath_1 = "/mis2/dataManager/xml/"+dataSourceName+"@"+temps[i] + ".json";
			if (dw.fileExists(macroJsonPath)){
				dw.deleteFile(macroJsonPath);
			}
			if (dw.fileExists(macroJsonPath_1)){
				dw.deleteFile(macroJsonPath_1);
			}
			dw.close();
		}
	}

	private DataSource createEssDataSource(String dataSourceType, String dataSourceName, String ip, String userName,
	        String password, String casesentence, String useschema, String isaddtilde, String domain,
	        String orbplugintype, String port, String svrname) {
		DataSourceDefine dsdf = new DataSourceDefine();
		Segment dsHolder = new Segment();

		// Connection settings are stored in a Segment under the OLAPSessionFactoryIde ESSBASE_*
		// keys, and its text form becomes the driver string. The password is encrypted with
		// PwdUtils before it is stored.
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_IP, ip);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_DOMAIN, domain);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_ORBPLUGINTYPE, orbplugintype);

		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_PORT, port);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_SVRNAME, svrname);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_USER, userName);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_PASSWORD, PwdUtils.encrypt(password));

		dsdf.setDriver(dsHolder.toString());
		// dataSourceType must parse as a byte. The three flags use Boolean.valueOf, so anything
		// other than true in any letter case, including null, means false. The DB type is fixed at
		// 101.
		dsdf.setDSType(Byte.valueOf(dataSourceType));
		dsdf.setDBType(101);
		dsdf.setName(dataSourceName);
		dsdf.setCaseSentence(Boolean.valueOf(casesentence));
		dsdf.setUseSchema(Boolean.valueOf(useschema));
		dsdf.setIsAddTilde(Boolean.valueOf(isaddtilde));
		// isAddTilde is set on both the definition and the created DataSource.
		DataSource rlt = new DataSource(dsdf);
		rlt.setIsAddTilde(Boolean.valueOf(isaddtilde));
		return rlt;
	}

	private DataSource createOdbcDataSource(String dataSourceType, String dataSourceName, String databaseType,
	        String odbcType, String userName, String password, String casesentence, String useschema, String isaddtilde) {
		DataSourceDefine dsdf = new DataSourceDefine();
		// The charsets are fixed to GBK, and the URL is jdbc:odbc: followed by the ODBC name, so
		// sales gives jdbc:odbc:sales. databaseType must parse as an integer.
		dsdf.setDBCharset("GBK");
		dsdf.setClientCharset("GBK");
		dsdf.setDriver("sun.jdbc.odbc.JdbcOdbcDriver");
		dsdf.setUrl("jdbc:odbc:" + odbcType);
		dsdf.setUser(userName);
		dsdf.setPassword(PwdUtils.encrypt(password));
		dsdf.setDSType(Byte.valueOf(dataSourceType));
		dsdf.setDBType(Integer.valueOf(databaseType));
		dsdf.setName(dataSourceName);
		dsdf.setCaseSentence(Boolean.valueOf(casesentence));
		dsdf.setUseSchema(Boolean.valueOf(useschema));
		dsdf.setIsAddTilde(Boolean.valueOf(isaddtilde));
		DataSource rlt = new DataSource(dsdf);
		rlt.setIsAddTilde(Boolean.valueOf(isaddtilde));
		return rlt;
	}

	private DataSource createJdbcDataSource(String dataSourceType, String dataSourceName, String databaseType,
	        String clientcharset, String dbcharset, String driver, String url, String userName, String password,
	        String convertsql, String convertdata, String casesentence, String useschema, String isaddtilde, String extend) {
		DataSourceDefine dsdf = new DataSourceDefine();
		dsdf.setClientCharset(clientcharset);
		dsdf.setDBCharset(dbcharset);
		dsdf.setDriver(driver);
		dsdf.setUrl(url);
		// convertsql and convertdata become setNeedTranSentence and setNeedTranContent through
		// Boolean.valueOf. The plain password received here is encrypted before it is stored.
		dsdf.setNeedTranSentence(Boolean.valueOf(convertsql));
		dsdf.setNeedTranContent(Boolean.valueOf(convertdata));
		dsdf.setExtend(extend);
		dsdf.setUser(userName);
		dsdf.setPassword(PwdUtils.encrypt(password));
		dsdf.setDSType(Byte.valueOf(dataSourceType));
		dsdf.setDBType(Integer.valueOf(databaseType));
		dsdf.setName(dataSourceName);
		dsdf.setCaseSentence(Boolean.valueOf(casesentence));
		dsdf.setUseSchema(Boolean.valueOf(useschema));
		dsdf.setIsAddTilde(Boolean.valueOf(isaddtilde));
		DataSource rlt = new DataSource(dsdf);
		rlt.setIsAddTilde(Boolean.valueOf(isaddtilde));
		return rlt;
	}

	/**
	 * 关闭资源
	 * @param dba
	 * @param ps
	 * @param rs
	 */
	private static void closeQuietly(DBAccess dba, Statement ps, ResultSet rs) {
		// Closes in reverse order of opening: the result set, the statement, then the DBAccess.
		// The first two each have their own try, so an SQLException on one is logged and the next
		// still closes.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (dba != null) {
			dba.close();
		}
	}

	/**
	 * 删除链接的参数
	 * @param shortLink
	 */
	private void deleteLinkParams(String shortLink) {
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			sql = "delete from t_hyperlinkparameter where Short_Link=?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			dba.executeUpdate(sql, sqlparams);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeQuietly(dba, pstmt, null);
		}
	}

	/**
	 * 读取链接的参数
	 * @param shortLink
	 * @return
	 */
	private String getLinkParams(String shortLink) {
		// Rebuilds the name,description,default entries that updateLink parses, separated by
		// semicolons with the last one dropped. Null columns appear as the text null through
		// string concatenation.
		StringBuffer sb = new StringBuffer();
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		String rlt = "";
		try {
			dba = new DBAccess();
			sql = "select * from t_hyperlinkparameter where Short_Link = ?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			rs = dba.executeQuery(sql, sqlparams);

			while (rs.next()) {
				sb.append(rs.getString("Param_Name") + "," + rs.getString("Param_Descript") + "," + rs.getString("Param_Default") + ";");
			}
			rlt = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(dba, pstmt, rs);
		}
		if (!"".equals(rlt)) {
			rlt = rlt.substring(0, rlt.length() - 1);
		}
		return rlt;
	}

	/**
	 * Each rt_ngr_dsfieldlink row for this link whose Param_Name is missing from the new list is
	 * deleted by deleteFieldLink, which opens another connection for each row.
	 */
	private void deleteStaleFieldLinks(String shortLink, List<String> paramNameList) {
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select Param_Name from rt_ngr_dsfieldlink where Short_Link = ?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			rs = dba.executeQuery(sql, sqlparams);
			while (rs.next()) {
				String pName = rs.getString("Param_Name");
				if (!paramNameList.contains(pName)) {
					this.deleteFieldLink(shortLink, pName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeQuietly(dba, pstmt, rs);
		}
	}

	/**
	 * 删除指定的字段链接
	 * 
	 * @param shortLink
	 * @param paramName
	 */
	private void deleteFieldLink(String shortLink, String paramName) {
		// Deletes the single field link matching both the short link and the parameter name.
		// Errors are logged, and the method returns normally.
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			sql = "delete from rt_ngr_dsfieldlink where Short_Link=? and Param_Name=?";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			sqlparams.add(paramName);
			dba.executeUpdate(sql, sqlparams);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeQuietly(dba, pstmt, null);
		}
	}

	@Override
	public void init() throws ServletException {
		super.init();
		// When conf_appType is "1", every data source from DataSourceManager2 is registered in the
		// global context once, at servlet startup. For any other value, nothing happens.
		String appType = ReadConfInfo.getPropery("conf_appType");
		if ("1".equals(appType)) {
			Logger.debug("向全局Context中设置已有数据源开始...");
			List<DataSource> dataSourceList = DataSourceManager2.getDataSources();
			for (DataSource dataSource : dataSourceList) {
				DataSourceManager2.addDataSourceToGlobalConext(dataSource);
			}
			Logger.debug("向全局Context中设置已有数据源结束...");
		}
	}

}
