/*
 * Serves a data-management admin UI over GET. The type request parameter picks one action, and
 * most actions fill a dom4j XML document that doGet writes as the response at its end. The actions
 * cover several areas: the navigation tree, returned as a JSON string; hyperlink records kept in
 * t_hyperlink, t_hyperlinkparameter and rt_ngr_dsfieldlink; data set files under
 * /mis2/dataManager/xml/; data source definitions built by the create*DataSource helpers and
 * stored through DataSourceManager2; and schema, table and column listings read live over an
 * RQConnection. Grid listings build JSON rows with embedded HTML links, put them in a request
 * attribute and forward to a JSP. Alias text comes from AliasManager in the default alias language
 * resolved at the start of each request, and the link helpers each open their own DBAccess and
 * release it through closeQuietly.
 */
package com.ixrotor.ngr.servlet;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.tool.Segment;
import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.ide.base.DBTypeEx;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.OLAPSessionFactoryIde;
import com.runqian.report4.ide.base.RQConnection;
import com.runqian.report4.ide.base.TypesEx;
import com.runqian.report4.remote.DataSourceDefine;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSourceManager2;
import com.ixrotor.ngr.data.model.MyDataSet;
import com.ixrotor.ngr.data.model.MyDataSource;
import com.ixrotor.ngr.data.model.MyLink;
import com.ixrotor.ngr.data.util.GetSelectSource;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.FunctionUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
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
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Holds no per-request fields. Each action reads its inputs from request parameters, session
 * attributes or static managers such as DataSourceManager2, DataSetManager and AliasManager.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DataSourceManagerServlet2 extends HttpServlet{

	private static final long serialVersionUID = 1L;
	// Fallback language name for alias lookups, kept when AliasManager.getDefAlias throws; the
	// same value seeds langSelect in the GetSelectSource branches.
	private static final String DEFAULT_LANGUAGE_NAME = "简体中文";

	// Dispatches on the type parameter through one if-else chain, and a value matching no branch
	// still gets an empty root document. The GetSelectSource branches reassign doc, so their
	// output replaces the whole response body instead of being added under the local root.
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Together these three headers keep the answer from being cached, because the same URL and
		// type return different data after edits; the negative Expires date marks the response as
		// already stale.
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", -10);
		// The content type is set up front for the default XML answer; the initTreeView branch
		// writes its JSON array under this same header.
		response.setContentType("text/xml;charset=UTF-8");
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("UTF-8");
		Element root = doc.addElement("root");
		String type = request.getParameter("type");
		// code is the alias language passed to every AliasManager lookup below. If getDefAlias
		// fails the default constant is kept, so alias queries still run against that name.
		String code = DEFAULT_LANGUAGE_NAME;
		AliasManager aliasManager = AliasManager.getInstance();
		try {
			code = aliasManager.getDefAlias();
		} catch (FendavikException e1) {
			e1.printStackTrace();
		}
		// The application's physical path, handed to GetSelectSource.setRealPath in the alias and
		// permission branches and to addDriverAndUrls.
		String realpath = PathUtils.getAppPhyPath();
		// dataAuthFlag is evaluated once per request from FunctionUtils with function id 22. It
		// decides, for each grid built below, whether the option column gets the 授权 link or only
		// filler markup.
		byte DATA_FUNCTION_ID = 22;
		boolean dataAuthFlag = FunctionUtils.isAvailable(DATA_FUNCTION_ID);
		//根据请求获取数据并封装结果xml文档 
		if ("initLeftTree".equals(type)) {
			// Lists only the names of all registered data sources, one dataSource element per
			// entry in DataSourceManager2 order, with no alias lookup and no permission check.
			Element resultElement = root.addElement("result");
			//此次是需要获取dataSourceName
			DataSource[] dataSources = DataSourceManager2.getDataSources().toArray(new DataSource[0]);
			for(DataSource dataSource : dataSources) {
				String dataSourceName = dataSource.getName();
				Element dataSourceElement = resultElement.addElement("dataSource");
				dataSourceElement.addAttribute("name", dataSourceName);
			}
		} else if ("initTreeView".equals(type)) {
			// The root parameter is the id of the tree node being expanded. buildTreeJson returns
			// a JSON array string that is written directly, and the early return skips the shared
			// XML write at the end.
			String nodeId = request.getParameter("root");
			String treeJson = buildTreeJson(nodeId);
			PrintWriter out = response.getWriter();
			out.write(treeJson);
			out.close();
			return;
		} else if ("removeLink".equals(type)) {
			Element resultElement = root.addElement("result");
			// removeLink deletes the link row, its parameters and its field bindings. The reply is
			// success even when a delete fails, because removeLink catches and prints its own
			// exceptions.
			String shortLink = request.getParameter("shortLink");
			removeLink(shortLink);
			resultElement.setText("success");
		}else if ("modifyLink".equals(type)) {
			Element resultElement = root.addElement("result");
			String linkUrl = request.getParameter("linkUrl");
			// getParameter has already undone the form encoding once. This second decode turns any
			// remaining %XX sequences and plus signs into characters, and it throws
			// NullPointerException out of doGet if the parameter is absent.
			linkUrl = URLDecoder.decode(linkUrl, "utf-8");
			String linkDes = request.getParameter("linkDes");
			linkDes = URLDecoder.decode(linkDes, "utf-8");
			String params = request.getParameter("params");
			params = URLDecoder.decode(params, "utf-8");
			// shortLink identifies the existing row and is used undecoded. isRes must be an
			// integer string, or Integer.parseInt throws NumberFormatException out of doGet.
			String shortLink = request.getParameter("shortLink");
			String isResNum = request.getParameter("isRes");
			MyLink myLink = new MyLink();
			myLink.setLinkUrl(linkUrl);
			myLink.setLinkDes(linkDes);
			myLink.setParams(params);
			myLink.setShortLink(shortLink);
			myLink.setIsRes(Integer.parseInt(isResNum));
			// updateLink rewrites the link row, replaces all its parameter rows and prunes field
			// bindings for parameters that were dropped. The reply is success regardless, since
			// updateLink swallows its failures.
			updateLink(myLink);
			resultElement.setText("success");
		}else if ("saveLink".equals(type)) {
			Element resultElement = root.addElement("result");
			//此次是需要获取URL
			String linkUrl = request.getParameter("linkUrl");
			linkUrl = URLDecoder.decode(linkUrl, "utf-8");
			String linkDes = request.getParameter("linkDes");
			linkDes = URLDecoder.decode(linkDes, "utf-8");
			String params = request.getParameter("params");
			params = URLDecoder.decode(params, "utf-8");
			// No shortLink is read for a new link: insertLink generates one with
			// generateShortLink, for example /link3 when /link1 and /link2 are taken.
			String isResNum = request.getParameter("isRes");
			MyLink myLink = new MyLink();
			myLink.setLinkUrl(linkUrl);
			myLink.setLinkDes(linkDes);
			myLink.setParams(params);
			myLink.setIsRes(Integer.parseInt(isResNum));
			insertLink(myLink);
			resultElement.setText("success");
		}else if ("initLinkListDiv".equals(type)) {
			//权限判别
			Element resultElement = root.addElement("result");
			// Function id 19 gates the link list. On failure only auth=authFailure is returned and
			// t_hyperlink is not queried.
			byte FUNCTION_ID = 19;
			if (!DBAccess.checkFunction(FUNCTION_ID)) {
				resultElement.addAttribute("auth", "authFailure");
			} else {
				// Each link's params attribute is the name,description,default;... string rebuilt
				// by getLinkParams, the same format that insertLink and updateLink parse.
				MyLink[] myLinks = listLinks();
				for(MyLink myLink : myLinks) {
					Element dataSourceElement = resultElement.addElement("link");
					dataSourceElement.addAttribute("linkUrl", myLink.getLinkUrl());
					dataSourceElement.addAttribute("linkDes", myLink.getLinkDes());
					dataSourceElement.addAttribute("params", myLink.getParams());
					dataSourceElement.addAttribute("shortLink",myLink.getShortLink());
				}
				resultElement.addAttribute("auth", "authSuccess");
			}
		}else if ("validateManagerAuth".equals(type)) {
			Element resultElement = root.addElement("result");
			// validateManagerAuth and validatePrivilege only probe DBAccess.checkFunction, with
			// ids 22 and 23 respectively, and report authSuccess or authFailure on the result
			// element.
			byte FUNCTION_ID = 22;
			if (!DBAccess.checkFunction(FUNCTION_ID)) {
				resultElement.addAttribute("auth", "authFailure");
			}  else {
				resultElement.addAttribute("auth", "authSuccess");
			}
		}else if ("validatePrivilege".equals(type)) {
			Element resultElement = root.addElement("result");
			byte FUNCTION_ID = 23;
			if (!DBAccess.checkFunction(FUNCTION_ID)) {
				resultElement.addAttribute("auth", "authFailure");
			}  else {
				resultElement.addAttribute("auth", "authSuccess");
			}
		}
		else if ("saveDataSet".equals(type)) {
			// This branch adds no result element, so the caller receives the bare root whether the
			// save worked or a parse error was caught and printed.
			String dataSetName = request.getParameter("dataSetName");
			dataSetName = URLDecoder.decode(dataSetName, "utf-8");
			String dataSourceName = request.getParameter("dataSourceName");
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			String dataSetType = request.getParameter("dataSetType");
			String content = request.getParameter("content");
			// The target path is formed from the decoded data set name before that name is
			// checked; isInsideFolder must pass before anything is parsed or written.
			String path = "/mis2/dataManager/xml/" + dataSetName;
			XMLWriter writer = null;
			try {
				// Rejects names whose canonical path leaves /mis2/dataManager/xml/, for example
				// ../other.xml. The IOException is not caught by the clauses below and propagates
				// out of doGet, so no file or record is created.
				if (!isInsideFolder("/mis2/dataManager/xml/", dataSetName)) {
					throw new IOException("Invalid data set name: " + dataSetName);
				}
				//解析时不加载外部实体
				SAXReader saxReader = new SAXReader();
				// These three settings turn off external general entities, external parameter
				// entities and external DTD loading, so the content is parsed only from the
				// submitted text. setFeature throws SAXException for a feature the parser does not
				// know, and the catch below only prints it.
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The content is parsed before the output file is opened, so malformed XML never
				// reaches disk. The data set is registered with DataSetManager only after the file
				// is written, so a parse failure leaves neither a file nor a record.
				Document dataSetDoc = saxReader.read(new StringReader(content));
				writer = new XMLWriter(new FileOutputStream(path));
				writer.write(dataSetDoc);
				DataSetManager.addDataSet(dataSetName, dataSourceName, path, dataSetType);
			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} finally {
				// The XMLWriter wraps the FileOutputStream, and closing it in finally is what
				// releases the file, including when write throws.
				if (writer != null) {
					writer.close();
				}
			}

		} else if ("removeDataSets".equals(type)) {
			Element resultElement = root.addElement("result");
			//获取被删除的数据集名称
			String datasetNames = request.getParameter("datasetNames");
			datasetNames = URLDecoder.decode(datasetNames, "utf-8");
			String dataSourceName = request.getParameter("dataSourceName");
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			//删除数据集文件和对应的json文件
			deleteDataSets(dataSourceName, datasetNames);
			//删除下面对应的数据库中的记录
			DataSetManager.deleteDataSetsByName(dataSourceName, datasetNames);
			resultElement.setText("success");
			resultElement.addAttribute("dataSourceName", dataSourceName);

		} else if ("dataBaseTypeChange".equals(type)) {
			Element resultElement = root.addElement("result");
			// dataBaseType is matched against the type attribute of the entries in driver.xml. The
			// first matching entry's drivers and urls are appended to result as driver and url
			// elements, and nothing is appended if no entry matches.
			String dataBaseType = request.getParameter("dataBaseType");
			String fileName = "driver.xml";
			addDriverAndUrls(dataBaseType, fileName, realpath, resultElement);
		} else if ("removeDataSource".equals(type)) {
			Element resultElement = root.addElement("result");
			//被删除的数据源名称
			String dataSourceName = request.getParameter("dataSourceName");
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			try {
				// success or fail mirrors the boolean returned by deleteDataSource. If the call
				// throws, the result element stays empty, so the client sees neither value.
				if (DataSourceManager2.deleteDataSource(dataSourceName)) {
					resultElement.setText("success");
				} else {
					resultElement.setText("fail");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if ("initFieldListDiv".equals(type)) {
			// Inputs come from the session, not the request. fieldParam must hold
			// dataSetName,dataSourceName in that order, for example sales,ds1; a missing attribute
			// throws NullPointerException out of doGet.
			String[] param = request.getSession().getAttribute("fieldParam").toString().split(",");
			//数据集名称
			String datasetName = param[0];
			//数据源名称
			String dataSourceName = param[1];
			// Each ColInfoBase returned for the data set becomes one JSON row with name, alias,
			// type, option and keystr.
			List<ColInfoBase> colList = DataSetManager.getDataSetFields(dataSourceName, datasetName, request);
			JSONObject jsonObj = new JSONObject();
			try {
				JSONArray jsonArray = new JSONArray();
				for(int i = 0; i < colList.size(); i++) {
					ColInfoBase colInfo = colList.get(i);
					// getDataType is passed to Types.getTypeBySQLType, so it is treated as a SQL
					// type code, and TypesEx turns the mapped type into a display name.
					byte dataType = colInfo.getDataType();
					//别名
					String alias = aliasManager.getDSFieldAlias(code, dataSourceName, datasetName, colInfo.getColName());
					JSONObject obj = new JSONObject();
					// field, like keystr, is the comma-joined source,dataset,column triple, for
					// example ds1,sales,amount, and it is the argument given to
					// oneSetFieldParticular.
					String field = dataSourceName + "," + datasetName + "," +colInfo.getColName();
					obj.put("name", colInfo.getColName());
					obj.put("alias", alias);
					obj.put("type", TypesEx.getDataTypeName(Types
								.getTypeBySQLType(dataType)));
					// The edit-style link joins the same three names with the pipe character, for
					// example ds1|sales|amount, while the show-value link uses commas, so the two
					// links pass differently delimited keys.
					String tempStr = "<font style=\"font-size:13\"><a style=\"cursor:pointer\" href=\"javascript:setShowValue('"
							+ dataSourceName + "," + datasetName + "," + colInfo.getColName() + "')\">预定义显示值</a>"
							+" <a style=\"cursor:pointer\" href=\"javascript:setEditStyle('"
							+ dataSourceName + "|" + datasetName + "|" + colInfo.getColName() + "')\">编辑风格</a>";
					// Without the data permission flag, the font tag is closed after a
					// non-breaking space instead of after the 授权 link.
					if (dataAuthFlag) {
						tempStr = tempStr
						+ " <a style=\"cursor:pointer\" href=\"javascript:oneSetFieldParticular('"
						+ field + "')\">授权</a></font>";
					} else {
						tempStr += "&nbsp;</font>";
					}
					obj.put("option", tempStr);
					obj.put("keystr", dataSourceName + "," + datasetName + "," + colInfo.getColName());
					jsonArray.put(obj);
				}
				jsonObj.put("rows", jsonArray);
				// The JSON object travels as request attribute fieldList to getFieldList.jsp. Any
				// exception, including one from the forward, is only printed.
				request.setAttribute("fieldList", jsonObj);
				request.getRequestDispatcher("/mis2/dataManager/getFieldList.jsp").forward(request, response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("initDatasetListDiv".equals(type)) {
			JSONObject jsonObj = new JSONObject();
			PrintWriter out = response.getWriter();
			try {
				JSONArray jsonArray = new JSONArray();
				Element resultElement = root.addElement("result");
				//数据源参数经过base64编码
				String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
				MyDataSet[] datasets = DataSetManager.getDataSetsByDataSourceName(dataSourceName);
				for (int i = 0; i < datasets.length; i++) {
					Element modelElement = resultElement.addElement("dataset");
					//别名
					String datasetalias = aliasManager.getDataSetAlias(code, dataSourceName, datasets[i].getDataSetName());
					modelElement.addAttribute("sourceName", dataSourceName);
					modelElement.addAttribute("name", datasets[i].getDataSetName());
					modelElement.addAttribute("alias",datasetalias);
					modelElement.addAttribute("type", datasets[i].getType());
					modelElement.addAttribute("time", datasets[i].getUpdateTime());
					JSONObject obj = new JSONObject();
					// Row index i is built into the name link and into the span id ds followed by
					// i, for example ds0 for the first data set, so the row markup follows the
					// order in which DataSetManager returns the data sets.
					obj.put("name","<a style=\"cursor:pointer\" onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() 
							+ "','" + dataSourceName +"',"+i+")\">"
							+ "<span id=\"ds" + i+"\">"
							+ datasets[i].getDataSetName()+"</span></a>");
					obj.put("alias","<a onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + dataSourceName + "')\">"
							+ "<font style=\"font-size:13\">" 
							+  aliasManager.getDataSetAlias(code, dataSourceName, datasets[i].getDataSetName())+"&nbsp;</font></a>");
					obj.put("type","<a onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + dataSourceName + "')\">"
							+ "<font style=\"font-size:13\">" + datasets[i].getType()+"&nbsp;</font></a>" );
					obj.put("time","<a onclick=\"initFieldListDiv('" + datasets[i].getDataSetName() + "','" + dataSourceName + "')\">"
							+ "<font style=\"font-size:13\">" + datasets[i].getUpdateTime()+"&nbsp;</font></a>");
					// The option cell holds the modify and delete links and then opens the
					// setOneDatasetPri anchor. The dataAuthFlag branch closes that anchor either
					// with the 授权 label or with a space.
					String tempStr = "<a style=\"cursor:pointer\" onclick=\"modifyDataset('" + datasets[i].getDataSetName() + "','"
							+ dataSourceName + "','" + datasets[i].getType()
							+ "');\"><font style=\"font-size:13;color:#487DC0;\">修改</font></a>"
							+ " <a style=\"cursor:pointer\" onclick=\"removeDataSets('" + dataSourceName + "','" + 
							datasets[i].getDataSetName()+"');\"><font style=\"font-size:13;color:#DB0000;\">删除</font></a> "								
							+ "<a style=\"cursor:pointer\" onclick=\"setOneDatasetPri('" + dataSourceName +"','" + datasets[i].getDataSetName()+"');\">";
					if (dataAuthFlag) {
						tempStr = tempStr + " <font style=\"font-size:13;color:#487DC0;\">授权</font></a>";
					} else {
						tempStr += " &nbsp;</a>";
					}
					obj.put("option", tempStr);
					obj.put("keystr", datasets[i].getDataSetName());
					jsonArray.put(obj);
				}
				jsonObj.put("rows", jsonArray);
				request.setAttribute("dataSetList", jsonObj);
				request.getRequestDispatcher("/mis2/dataManager/getDataSetList.jsp").forward(request, response);
			} catch (Exception e) {
				// Any failure, including one from the forward, becomes a FendavikException: an
				// existing one is reused and anything else is wrapped under DataSourceModule. Its
				// error JSON is written to the writer obtained before the try.
				FendavikException ge;
				if (e instanceof FendavikException) {
					ge = (FendavikException) e;
				} else {
					ge = new FendavikException("DataSourceModule",
										GEZLoggerManager.LOGLEVEL_ERROR,
										"其他错误", e, "{}");
				}
				out.write(ge.getErrorMessageJson());
			} finally {
				// The writer is closed in finally on every path, including after a successful
				// forward.
				out.close();
			}
		}else if ("initTableFieldListDiv".equals(type)) {
			// Session attribute tableFieldParam holds schema,dataSource,table. Each part is
			// URL-decoded only after the split, so a comma inside a name must arrive as %2C to
			// keep the three parts aligned.
			String[] param = request.getSession().getAttribute("tableFieldParam").toString().split(",");
			Element resultElement = root.addElement("result");
			//模式名称
			String modelName = param[0];
			modelName = URLDecoder.decode(modelName, "utf-8");
			//数据源名称
			String dataSourceName = param[1];
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			//表名称
			String tableName = param[2];
			tableName = URLDecoder.decode(tableName, "utf-8");
			// A missing or OLAP data source lists nothing. The rows array stays empty, but the JSP
			// is still forwarded to.
			DataSource dataSource = DataSourceManager2.getDataSource(dataSourceName);
			JSONObject jsonObj = new JSONObject();
			RQConnection localRQConnection = null;
			try {
				JSONArray jsonArray = new JSONArray();
				if (dataSource != null && !dataSource.isOLAP()) {
					// The stored password is passed through PwdUtils.encrypt and written back onto
					// the DataSource object before getARQConnect opens the connection. The same
					// step comes before every getARQConnect call in this servlet.
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					localRQConnection = dataSource.getARQConnect();
					Vector columnVector = null;
					Vector columnInfo = null;
					// The schema name 全部 means no schema filter, so null is passed as the schema;
					// any other value restricts the listing to that schema. The same rule recurs
					// in each live listing below.
					if ("全部".equals(modelName)) {
						columnVector = localRQConnection.listColumnNames(tableName, null);
						// columnInfo is read with the same table and schema as columnVector, and
						// the loop indexes both by i, so the two vectors must be parallel and of
						// equal length.
						columnInfo = localRQConnection.listColumnInfo(tableName, 5, null);
					} else {
						columnVector = localRQConnection.listColumnNames(tableName, modelName);
						columnInfo = localRQConnection.listColumnInfo(tableName, 5, modelName);
					}
					for (int i = 0; i < columnVector.size(); i++) {
						Element modelElement = resultElement.addElement("column");
						modelElement.addAttribute("name", (String) columnVector.get(i));
						modelElement.addAttribute("alias", aliasManager.getFieldAlias(code, dataSourceName, modelName, tableName, (String) columnVector.get(i)));
						// Any double quotes are stripped from each columnInfo entry before it is
						// parsed, so a quoted 4 becomes 4, which is then mapped as a SQL type
						// code. A non-numeric entry throws, which skips the forward and lands in
						// the catch.
						modelElement.addAttribute("type", TypesEx.getDataTypeName(Types
								.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", "")))));
						// A tableName element is added once per column, not once per table, so the
						// XML repeats the table name for every column.
						Element tbNameElt = resultElement.addElement("tableName");
						tbNameElt.addAttribute("tableName", tableName);

						String alias = aliasManager.getFieldAlias(code, dataSourceName, modelName, tableName, (String) columnVector.get(i));
						String fieldType = TypesEx.getDataTypeName(Types
								.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", ""))));
						JSONObject obj = new JSONObject();
						obj.put("name", columnVector.get(i).toString());
						obj.put("alias", alias);
						obj.put("type", fieldType);
						// The option link carries the four-part key source,schema,table,column,
						// which is the same string stored as keystr.
						String tempStr = "<a style=\"cursor: pointer\" onclick=\"oneFieldParticular('"
							+ dataSourceName + "," + modelName + "," + tableName
							+ "," + columnVector.get(i).toString() + "')\">";
						if (dataAuthFlag) {
							tempStr += "<font style=\"font-size:13;\">授权</font></a>";
						} else {
							tempStr +="&nbsp;</a>";
						}
						obj.put("option", tempStr);
						obj.put("keystr", dataSourceName + "," + modelName + "," + tableName
								+ "," + columnVector.get(i).toString());
						jsonArray.put(obj);
					}
				}
				jsonObj.put("rows", jsonArray);
				request.setAttribute("tableFieldList", jsonObj);
				request.getRequestDispatcher("/eds/dataTableManager/getTableFieldList.jsp").forward(request, response);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// The connection opened inside the try is closed in finally, whether the listing
				// failed, the forward failed or both succeeded.
				if (localRQConnection != null) {
					localRQConnection.close();
				}
			}
		}else if ("initModifyDaucListDiv".equals(type)) {
			// Unlike the session-driven column grid, this branch reads schema, source and table
			// from request parameters and answers with XML only.
			Element resultElement = root.addElement("result");
			String modelName = request.getParameter("modelName");
			modelName = URLDecoder.decode(modelName, "utf-8");
			String dataSourceName = request.getParameter("dataSourceName");
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			String tableName = request.getParameter("tableName");
			tableName = URLDecoder.decode(tableName, "utf-8");
			DataSource dataSource = DataSourceManager2.getDataSource(dataSourceName);
			//关联表
			String relTables = request.getParameter("relTables");
			// relTables is optional. When present it is a comma list, and each table's columns
			// follow the main table's under element names derived from the table, for example
			// orders_column and orders_tableName for table orders.
			String[] relTableArr = null;
			if(relTables!=null){
				relTables = URLDecoder.decode(relTables, "UTF-8");
				relTableArr = relTables.split(",");
			}
			RQConnection localRQConnection = null;
			try {
				if (dataSource != null && !dataSource.isOLAP()) {
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					localRQConnection = dataSource.getARQConnect();
					Vector columnVector = null;
					Vector columnInfo = null;
					if ("全部".equals(modelName)) {
						columnVector = localRQConnection.listColumnNames(tableName, null);
						columnInfo = localRQConnection.listColumnInfo(tableName, 5, null);
					} else {
						columnVector = localRQConnection.listColumnNames(tableName, modelName);
						columnInfo = localRQConnection.listColumnInfo(tableName, 5, modelName);
					}
					for (int i = 0; i < columnVector.size(); i++) {
						Element modelElement = resultElement.addElement("column");
						modelElement.addAttribute("name", (String) columnVector.get(i));
						String alias = aliasManager.getFieldAlias(code, dataSourceName, modelName, tableName, (String) columnVector.get(i));
						modelElement.addAttribute("alias", alias);
						modelElement.addAttribute("type", TypesEx.getDataTypeName(Types
								.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", "")))));
						Element tbNameElt = resultElement.addElement("tableName");
						tbNameElt.addAttribute("tableName", tableName);
					}
					// Related tables are read over the same connection and with the same 全部 schema
					// rule as the main table.
					if(relTableArr!=null)
					for(int j = 0; j < relTableArr.length; j++){
						String reltableName = relTableArr[j];
						Vector relcolumnVector = null;
						Vector relcolumnInfo = null;
						if ("全部".equals(modelName)) {
							relcolumnVector = localRQConnection.listColumnNames(reltableName, null);
							relcolumnInfo = localRQConnection.listColumnInfo(reltableName, 5, null);
						} else {
							relcolumnVector = localRQConnection.listColumnNames(reltableName, modelName);
							relcolumnInfo = localRQConnection.listColumnInfo(reltableName, 5, modelName);
						}
						for (int i = 0; i < relcolumnVector.size(); i++) {
							Element modelElement = resultElement.addElement(reltableName+"_column");
							modelElement.addAttribute("name", (String) relcolumnVector.get(i));
							String alias = aliasManager.getFieldAlias(code, dataSourceName, modelName, reltableName, (String) relcolumnVector.get(i));
							modelElement.addAttribute("alias", alias);
							modelElement.addAttribute("type", TypesEx.getDataTypeName(Types
									.getTypeBySQLType(new Integer(((String) relcolumnInfo.get(i)).replaceAll("\"", "")))));
							Element tbNameElt = resultElement.addElement(reltableName+"_tableName");
							tbNameElt.addAttribute("tableName", reltableName);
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
		}else if ("initTableListDiv".equals(type)) {
			Element resultElement = root.addElement("result");
			//模式名称:如全部模式，mis2...
			String[] param = request.getSession().getAttribute("param").toString().split(",");
			String modelName = param[0];
			modelName = URLDecoder.decode(modelName, "utf-8");
			String modeName = modelName;
			// modeName, which is null for 全部, drives the SQL filter, while modelName keeps the raw
			// value for the alias lookups.
			if ("全部".equals(modelName)){
				modeName = null;
			}
			//数据源名称
			String dataSourceName = param[1];
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			DataSource dataSource = DataSourceManager2.getDataSource(dataSourceName);
			DBAccess dba = new DBAccess();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			response.getWriter();
			JSONObject jsonObj = new JSONObject();
			try {
				if (dataSource != null && !dataSource.isOLAP()) {
					JSONArray jsonArray = new JSONArray();
					// The SQL text and the parameter list grow together. With a schema the query
					// has two placeholders and two values, for example ds1 and sales; without one
					// it has only the data source. order by table_id fixes the row order that the
					// rowId index follows.
					String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
					if (modeName != null) {
						sql += " and Table_Schema=?";
					}
					sql += " order by table_id";
					List sqlparams = new ArrayList();
					sqlparams.add(dataSourceName);
					if (modeName != null) {
						sqlparams.add(modeName);
					}
					rs = dba.executeQuery(sql, sqlparams);
					// i counts emitted rows. It becomes rowId and the second argument to
					// deletetablefromlist, so it matches each row's position in the JSON array.
					int i = 0;
					while (rs.next()) {
						Element modelElement = resultElement.addElement("table");
						//表名称
						String tableName = rs.getString("Table_Name");						
						modelElement.addAttribute("name", tableName);
						modelElement.addAttribute("alias", aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName));
						modelElement.addAttribute("tableID", new Integer(rs.getInt("Table_ID")).toString());
						modelElement.addAttribute("modelName", rs.getString("Table_Schema"));
						//模式名称
						String modName = rs.getString("Table_Schema");
						modelElement.addAttribute("dataSourceName", rs.getString("Table_DataSource"));
						JSONObject obj = new JSONObject();
						obj.put("name", "<a style=\"cursor: pointer\" onclick=\"initTableFieldListDiv('" + 
								dataSourceName + "','" + modName + "','"+ tableName + "')\">"
								+"<font style=\"font-size:13\">"+tableName+"&nbsp;</font></a>");
						obj.put("aliasName",aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName));
						obj.put("type","数据库表");
						String tempStr = " <a style=\"cursor: pointer\" onclick=\"deletetablefromlist('"
										+ new Integer(rs.getInt("Table_ID")).toString()
										+ "','"+i+"');\" ><font style=\"font-size:13;color:#DB0000;\">删除</font> </a> "
										+ "<a style=\"cursor: pointer\" onclick=\"particularSet('"
										+ rs.getString("Table_DataSource") + "','"
										+ rs.getString("Table_Schema") + "','"
										+ tableName + "')\">";
						// With the data permission flag, the particularSet anchor gets the 授权
						// label, a fixed 数据权限 alert link and the table-relation link. Without the
						// flag, only the table-relation link is appended after the particularSet
						// opening tag.
						if (dataAuthFlag) {
							tempStr = tempStr
									+ "<font style=\"font-size:13;\">授权</font></a> "
									+ "<a style=\"cursor: pointer\" onclick=\"javascript:top.alertClose('该功能暂未开放!');\"><font style=\"font-size:13;\">数据权限</font></a>"
									+ "<a style=\"cursor: pointer\" onclick=\"setTableRelation('"
									+ rs.getString("Table_DataSource") + "','"
									+ rs.getString("Table_Schema") + "','"
									+ tableName + "')\"><font style=\"font-size:13;\">  表间关系</font></a>";
						} else {
							tempStr = tempStr
									+ "<a style=\"cursor: pointer\" onclick=\"setTableRelation('"
									+ rs.getString("Table_DataSource") + "','"
									+ rs.getString("Table_Schema") + "','"
									+ tableName + "')\"><font style=\"font-size:13;\">  表间关系</font></a>";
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
				// tableList is set even for a missing or OLAP source, and in that case jsonObj has
				// no rows key at all.
				request.setAttribute("tableList", jsonObj);
				request.getRequestDispatcher("/eds/dataTableManager/getTableList.jsp").forward(request, response);
			}catch (Throwable e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) rs.close();
					if (pstmt != null) pstmt.close();
					if (dba != null) dba.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}else if ("initDaucTableListDiv".equals(type)) {
			// Lists candidate reference tables: every table in the schema except the main table
			// and those already named in dauc_choosed_ref_tables. For example, with tables a, b, c
			// and d, main table a and chosen tables b and c, only d is emitted.
			Element resultElement = root.addElement("result");
			String modelName = request.getParameter("modelName");
			modelName = URLDecoder.decode(modelName, "utf-8");
			String dataSourceName = request.getParameter("dataSourceName");
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			String maintableName = request.getParameter("tableName");
			maintableName = URLDecoder.decode(maintableName,"UTF-8");
						
			String dauc_choosed_ref_tables = request.getParameter("dauc_choosed_ref_tables");
			dauc_choosed_ref_tables = URLDecoder.decode(dauc_choosed_ref_tables, "UTF-8");
			// An empty dauc_choosed_ref_tables splits to one empty string, which no table name
			// equals, so nothing extra is excluded.
			String [] chooseTablesArr = dauc_choosed_ref_tables.split(",");
			
			DataSource dataSource = DataSourceManager2.getDataSource(dataSourceName);
			RQConnection localRQConnection = null;
			try {
				if (dataSource != null && !dataSource.isOLAP()) {
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					localRQConnection = dataSource.getARQConnect();
					Vector tableVector = null;
					if ("全部".equals(modelName)) {
						// listTableNames gets false for both flags in either case; only the schema
						// argument changes, following the 全部 rule.
						tableVector = localRQConnection.listTableNames(false, null, false);
					} else {
						tableVector = localRQConnection.listTableNames(false, modelName, false);
					}
					for (int i = 0; i < tableVector.size(); i++) {
						String tableName = (String)tableVector.get(i);
						if(!tableName.equals(maintableName)){
							boolean flag = true;
							for(int j=0;j<chooseTablesArr.length;j++){
								if(tableName.equals(chooseTablesArr[j])){
									flag = false;
									break;
								}
							}
							if(flag){
								Element modelElement = resultElement.addElement("table");
								modelElement.addAttribute("name",tableName );
								String alias = aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName);
								modelElement.addAttribute("alias", alias);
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
		}else if ("DaucChooseRefTable".equals(type)) {
			// Returns the main table's columns as column and tableName elements, and the columns
			// of each table in existsTableName under element names prefixed with that table's
			// name.
			Element resultElement = root.addElement("result");
			//模式名称
			String modelName = request.getParameter("modelName");
			modelName = URLDecoder.decode(modelName, "utf-8");
			//数据源名称
			String dataSourceName = request.getParameter("dataSourceName");
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			//表名称
			String mainTbName = request.getParameter("TableName");
			mainTbName = URLDecoder.decode(mainTbName, "UTF-8");
			//已存在的表
			String existsTableName = request.getParameter("existsTableName");
			existsTableName = URLDecoder.decode(existsTableName, "UTF-8");
			// existsTableName must be present. An empty value still splits to one entry, which is
			// then looked up as a table with an empty name.
			String[] existsTableArray = existsTableName.split(",");
			DataSource dataSource = DataSourceManager2.getDataSource(dataSourceName);
			RQConnection localRQConnection = null;
			try {
				if (dataSource != null && !dataSource.isOLAP()) {
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					localRQConnection = dataSource.getARQConnect();
					Vector columnVector = null;
					Vector columnInfo = null;
					if ("全部".equals(modelName)) {
						columnVector = localRQConnection.listColumnNames(mainTbName, null);
						columnInfo = localRQConnection.listColumnInfo(mainTbName, 5, null);
					} else {
						columnVector = localRQConnection.listColumnNames(mainTbName, modelName);
						columnInfo = localRQConnection.listColumnInfo(mainTbName, 5, modelName);
					}
					for (int i = 0; i < columnVector.size(); i++) {
						Element modelElement = resultElement.addElement("column");
						modelElement.addAttribute("name", (String) columnVector.get(i));
						String alias = aliasManager.getFieldAlias(code, dataSourceName, modelName, mainTbName, (String) columnVector.get(i));
						modelElement.addAttribute("alias", alias);
						// 写数据类型
						modelElement.addAttribute("type", TypesEx.getDataTypeName(Types
								.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", "")))));
						Element tbNameElt = resultElement.addElement("tableName");
						tbNameElt.addAttribute("tableName", mainTbName);
					}
					
					// columnVector and columnInfo are reused for each referenced table, so the
					// values left after the loop belong to the last table.
					for(int j=0;j<existsTableArray.length;j++){
						String refTableName = existsTableArray[j];
						if ("全部".equals(modelName)) {
							columnVector = localRQConnection.listColumnNames(refTableName, null);
							columnInfo = localRQConnection.listColumnInfo(refTableName, 5, null);
						} else {
							columnVector = localRQConnection.listColumnNames(refTableName, modelName);
							columnInfo = localRQConnection.listColumnInfo(refTableName, 5, modelName);
						}
						for (int i = 0; i < columnVector.size(); i++) {
							Element modelElement = resultElement.addElement(refTableName+"_column");
							modelElement.addAttribute("name", (String) columnVector.get(i));
							String alias = aliasManager.getFieldAlias(code, dataSourceName, modelName, refTableName, (String) columnVector.get(i));
							modelElement.addAttribute("alias", alias);
							// 写数据类型
							modelElement.addAttribute("type", TypesEx.getDataTypeName(Types
									.getTypeBySQLType(new Integer(((String) columnInfo.get(i)).replaceAll("\"", "")))));
							Element tbNameElt = resultElement.addElement(refTableName+"_tableName");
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
		}else if ("initModTableListDiv".equals(type)) {
			// Lists the schema's tables that are not yet in daucExistTables. Unlike
			// initDaucTableListDiv, it does not also exclude a main table.
			Element resultElement = root.addElement("result");
			String modelName = request.getParameter("modelName");
			modelName = URLDecoder.decode(modelName, "utf-8");
			String dataSourceName = request.getParameter("dataSourceName");
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			DataSource dataSource = DataSourceManager2.getDataSource(dataSourceName);
			
			String daucExistTables = request.getParameter("daucExistTables");
			daucExistTables = URLDecoder.decode(daucExistTables, "UTF-8");
			// As with the chosen-table list, an empty daucExistTables splits to a single empty
			// string, which excludes nothing.
			String[] daucExistTbArray = daucExistTables.split(",");
			RQConnection localRQConnection = null;
			try {
				if (dataSource != null && !dataSource.isOLAP()) {
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					localRQConnection = dataSource.getARQConnect();
					Vector tableVector = null;
					if ("全部".equals(modelName)) {
						tableVector = localRQConnection.listTableNames(false, null, false);
					} else {
						tableVector = localRQConnection.listTableNames(false, modelName, false);
					}
					for (int i = 0; i < tableVector.size(); i++) {
						String tableName = (String)tableVector.get(i);
						boolean flag = true;
						for(int j=0;j<daucExistTbArray.length;j++){
							if(tableName.equals(daucExistTbArray[j])){
								flag = false;
								break;
							}
						}
						if(flag){
							Element modelElement = resultElement.addElement("table");
							modelElement.addAttribute("name",tableName );
							String alias = aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName);
							modelElement.addAttribute("alias", alias);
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
		}else if ("initModelListDiv".equals(type)) {
			// nodeID is echoed on every model element so the client can attach the schemas to the
			// tree node that asked for them.
			Element resultElement = root.addElement("result");
			String dataSourceName = request.getParameter("dataSourceName");
			String nodeID = request.getParameter("nodeID");
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			DataSource dataSource = DataSourceManager2.getDataSource(dataSourceName);
			RQConnection localRQConnection = null;
			try {
				// This branch has no null or OLAP test. A missing data source or a failed
				// connection lands in the catch, which sets linkFlag=failure on result.
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				localRQConnection = dataSource.getARQConnect();
				Vector localVector = localRQConnection.listSchemas();
				for (int i = 0; i < localVector.size(); i++) {
					Element modelElement = resultElement.addElement("model");
					// Blank schema names are shown as 全部, and a source reporting no schemas gets a
					// single 全部 entry, so a successful call never returns an empty list.
					modelElement.addAttribute("name", "".equals(((String)localVector.get(i)).trim()) ? "全部"
							: ((String)localVector.get(i)).trim());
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
		}else if ("initDataSourceListDiv".equals(type)) {
			// Each DataSource from DataSourceManager2 must be a MyDataSource, because
			// getUpdateTime is read through a cast. A ClassCastException is caught as an Exception
			// and reported through the error JSON.
			PrintWriter write = response.getWriter();
			JSONObject jsonObj = new JSONObject();
			try {
				JSONArray jsonArray = new JSONArray();
				Element resultElement = root.addElement("result");
				// The XML dataSource elements and the JSON rows are built from the same loop; the
				// JSON copy is what reaches getDatasourceList.jsp.
				DataSource[] dataSources = DataSourceManager2.getDataSources().toArray(new DataSource[0]);
				for(DataSource dataSource : dataSources) {
					Element dataSourceElement = resultElement.addElement("dataSource");
					String dataSourceName = dataSource.getName();
					dataSourceElement.addAttribute("name", dataSourceName);
					dataSourceElement.addAttribute("aliasName", aliasManager.getDataSourceAlias(code, dataSourceName));
					// DBTypeEx.getDBName turns the numeric database type of the source into the
					// display name used in both the XML and the JSON.
					dataSourceElement.addAttribute("type", DBTypeEx.getDBName(dataSource.getDBType()));
					dataSourceElement.addAttribute("date", ((MyDataSource)dataSource).getUpdateTime());
					JSONObject obj = new JSONObject();
					obj.put("name",dataSourceName);
					obj.put("aliasName", aliasManager.getDataSourceAlias(code, dataSourceName));
					obj.put("type", DBTypeEx.getDBName(dataSource.getDBType()));
					obj.put("date", ((MyDataSource)dataSource).getUpdateTime());
					String tempStr = "<a  style=\"cursor:pointer\"  onclick=\"listDataSourceDetail2('"
							+ dataSourceName + "');\" >"
							+ "<font style=\"font-size:13;color:#487DC0;\">修改</font> </a>"
							+ "<a  style=\"cursor:pointer\"  onclick=\"removeDataSource('"
							+ dataSourceName + "');\" >"
							+ "<font style=\"font-size:13;color:#DB0000;\">删除</font></a>  "
							+ "<a  style=\"cursor:pointer\"  onclick=\"setPrivilete('"
							+ dataSourceName + "')\"> ";
					if (dataAuthFlag) {
						tempStr += "<font style=\"font-size:13;color:#487DC0;\">授权</font></a>";
					} else {
						tempStr +="</a>";
					}
					obj.put("option", tempStr);
					jsonArray.put(obj);
				}
				jsonObj.put("rows", jsonArray);
				request.setAttribute("dataSourceList", jsonObj);
				request.getRequestDispatcher("/mis2/dataManager/getDatasourceList.jsp").forward(request, response);
			} catch (Exception e) {
				FendavikException ge;
				if (e instanceof FendavikException) {
					ge = (FendavikException) e;
				} else {
					ge = new FendavikException("DataSourceModule",
										GEZLoggerManager.LOGLEVEL_ERROR,
										"其他错误", e, "{}");
				}	
				write.write(ge.getErrorMessageJson());
			} finally {
				write.close();
			}
		}else if ("testEssBaseDataSource".equals(type)) {
			// Builds a throwaway definition with createEssbaseDataSource and reports success only
			// if getConnection returns non-null. Nothing is registered with DataSourceManager2.
			String dataSourceType = request.getParameter("dataSourceType");
			String dataSourceName = (request.getParameter("dataSourceName"));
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
			
			// The name check runs before any connection attempt, so a name already reported by
			// isDataSourceNameOrDataSetNameExist answers nameExist even for a test.
			if (DataSourceManager2.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
				resultElement.addText("nameExist");
			} else {
				try {
					DataSource dataSource = createEssbaseDataSource(dataSourceType, dataSourceName,
							ip, username, password, casesentence, useschema,
							isaddtilde, domain, orbplugintype, port, svrname);
					// Any exception while building the definition or connecting, such as a
					// non-numeric dataSourceType, is reported as fail rather than propagated.
					if (dataSource.getConnection() != null) {
						resultElement.addText("success");
					} else {
						resultElement.addText("fail");
					}
				} catch (Exception e) {
					e.printStackTrace();
					resultElement.addText("fail");
				}
			}
		}else if ("saveEssBaseDataSource".equals(type)) {
			String dataSourceType = request.getParameter("dataSourceType");
			String dataSourceName = (request.getParameter("dataSourceName"));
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
			
			if (DataSourceManager2.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
				resultElement.addText("nameExist");
			} else {
				try {
					DataSource dataSource = createEssbaseDataSource(dataSourceType, dataSourceName,
							ip, username, password, casesentence, useschema,
							isaddtilde, domain, orbplugintype, port, svrname);
					// addDataSource stores the new definition. Any failure while building or
					// adding it, for example from Byte.valueOf on a bad dataSourceType, becomes
					// fail.
					DataSourceManager2.addDataSource(dataSource);
					resultElement.addText("success");
				} catch (Exception e) {
					e.printStackTrace();
					resultElement.addText("fail");
				}
			}
		}else if ("modifyEssBaseDataSource".equals(type)) {
			String dataSourceType = request.getParameter("dataSourceType");
			String dataSourceName = (request.getParameter("dataSourceName"));
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			String oldDataSourceName = (request.getParameter("oldDataSourceName"));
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
			
			// The name check is skipped when the name is unchanged, so saving an edit under its
			// own name does not hit nameExist. For example, renaming ds1 to ds2 answers nameExist
			// only if ds2 is already taken.
			if (!dataSourceName.equals(oldDataSourceName) && DataSourceManager2.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
				resultElement.addText("nameExist");
			} else {
				try {
					DataSource dataSource = createEssbaseDataSource(dataSourceType, dataSourceName,
							ip, username, password, casesentence, useschema,
							isaddtilde, domain, orbplugintype, port, svrname);
					DataSourceManager2.updateDataSource(dataSource, oldDataSourceName);
					resultElement.addText("success");
				} catch (Exception e) {
					e.printStackTrace();
					resultElement.addText("fail");
				}
			}
		}else if ("testODBCDataSource".equals(type)) {
			String dataSourceType = request.getParameter("dataSourceType");
			String dataSourceName = (request.getParameter("dataSourceName"));
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			String casesentence = request.getParameter("casesentence");
			String databaseType = request.getParameter("databaseType");
			String useschema = request.getParameter("useschema");
			String odbcType = request.getParameter("odbcType");
			String isaddtilde = request.getParameter("isaddtilde");
			String username = request.getParameter("username");
			username = URLDecoder.decode(username, "utf-8");
			String password = request.getParameter("password");
			
			Element resultElement = root.addElement("result");
			
			if (DataSourceManager2.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
				resultElement.addText("nameExist");
			} else {
				try {
					DataSource dataSource = createOdbcDataSource(dataSourceType, dataSourceName,
							databaseType, odbcType, username, password,
							casesentence, useschema, isaddtilde);
					if (dataSource.getConnection() != null) {
						resultElement.addText("success");
					} else {
						resultElement.addText("fail");
					}
				} catch (Exception e) {
					e.printStackTrace();
					resultElement.addText("fail");
				}
			}
		}else if ("saveODBCDataSource".equals(type)) {
			String dataSourceType = request.getParameter("dataSourceType");
			String dataSourceName = (request.getParameter("dataSourceName"));
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			String casesentence = request.getParameter("casesentence");
			String databaseType = request.getParameter("databaseType");
			String useschema = request.getParameter("useschema");
			String odbcType = request.getParameter("odbcType");
			String isaddtilde = request.getParameter("isaddtilde");
			String username = request.getParameter("username");
			username = URLDecoder.decode(username, "utf-8");
			String password = request.getParameter("password");
			
			Element resultElement = root.addElement("result");
			
			if (DataSourceManager2.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
				resultElement.addText("nameExist");
			} else {
				try {
					DataSource dataSource = createOdbcDataSource(dataSourceType, dataSourceName,
							databaseType, odbcType, username, password,
							casesentence, useschema, isaddtilde);
					DataSourceManager2.addDataSource(dataSource);
					resultElement.addText("success");
				} catch (Exception e) {
					e.printStackTrace();
					resultElement.addText("fail");
				}
			}
		}else if ("modifyODBCDataSource".equals(type)) {
			String dataSourceType = request.getParameter("dataSourceType");
			String dataSourceName = (request.getParameter("dataSourceName"));
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			String oldDataSourceName = (request.getParameter("oldDataSourceName"));
			oldDataSourceName = URLDecoder.decode(oldDataSourceName, "utf-8");
			String casesentence = request.getParameter("casesentence");
			String databaseType = request.getParameter("databaseType");
			String useschema = request.getParameter("useschema");
			String odbcType = request.getParameter("odbcType");
			String isaddtilde = request.getParameter("isaddtilde");
			String username = request.getParameter("username");
			username = URLDecoder.decode(username, "utf-8");
			String password = request.getParameter("password");
			
			Element resultElement = root.addElement("result");
			
			// This edit branch calls updateDataSource directly with oldDataSourceName; any
			// exception from building or updating the definition yields fail.
			try {
				DataSource dataSource = createOdbcDataSource(dataSourceType, dataSourceName,
						databaseType, odbcType, username, password,
						casesentence, useschema, isaddtilde);
				DataSourceManager2.updateDataSource(dataSource, oldDataSourceName);
				resultElement.addText("success");
			} catch (Exception e) {
				e.printStackTrace();
				resultElement.addText("fail");
			}
		}else if ("testDataSource".equals(type)) {
			String dataSourceType = request.getParameter("dataSourceType");
			String dataSourceName = (request.getParameter("dataSourceName"));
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
			username = URLDecoder.decode(username, "utf-8");
			String password = request.getParameter("password");
			
			// extend is passed through unchanged to DataSourceDefine.setExtend and is null when
			// the parameter is absent.
			String extend = request.getParameter("extend");
			
			Element resultElement = root.addElement("result");
			
			if (DataSourceManager2.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
				resultElement.addText("nameExist");
			} else {
				try {
					DataSource dataSource = createDataSource(dataSourceType, dataSourceName,
							databaseType, clientcharset, dbcharset, driver, url,
							username, password, convertsql, convertdata,
							casesentence, useschema, isaddtilde, extend);
					if (dataSource.getConnection() != null) {
						resultElement.addText("success");
					} else {
						resultElement.addText("fail");
					}
				} catch (Exception e) {
					e.printStackTrace();
					resultElement.addText("fail");
				}
			}
		}else if ("saveDataSource".equals(type)) {
			String dataSourceType = request.getParameter("dataSourceType");
			String dataSourceName = (request.getParameter("dataSourceName"));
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
			username = URLDecoder.decode(username, "utf-8");
			String password = request.getParameter("password");
			
			String extend = request.getParameter("extend");
			
			Element resultElement = root.addElement("result");
			
			if (DataSourceManager2.isDataSourceNameOrDataSetNameExist(dataSourceName)) {
				resultElement.addText("nameExist");
			} else {
				try {
					DataSource dataSource = createDataSource(dataSourceType, dataSourceName,
							databaseType, clientcharset, dbcharset, driver, url,
							username, password, convertsql, convertdata,
							casesentence, useschema, isaddtilde, extend);
					DataSourceManager2.addDataSource(dataSource);
					resultElement.addText("success");
				} catch (Exception e) {
					e.printStackTrace();
					resultElement.addText("fail");
				}
			}
		}else if ("modifyDataSource".equals(type)) {
			String dataSourceType = request.getParameter("dataSourceType");
			String dataSourceName = (request.getParameter("dataSourceName"));
			dataSourceName = URLDecoder.decode(dataSourceName, "utf-8");
			String oldDataSourceName = (request.getParameter("oldDataSourceName"));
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
			String password = request.getParameter("password");
			
			String extend = request.getParameter("extend");
			
			Element resultElement = root.addElement("result");
			
			try {
				DataSource dataSource = createDataSource(dataSourceType, dataSourceName,
						databaseType, clientcharset, dbcharset, driver, url,
						username, password, convertsql, convertdata,
						casesentence, useschema, isaddtilde, extend);
				DataSourceManager2.updateDataSource(dataSource, oldDataSourceName);
				resultElement.addText("success");
			} catch (Exception e) {
				e.printStackTrace();
				resultElement.addText("fail");
			}
		}else if ("getUserDataSource".equals(type)) {
			// Gated by function 22. On success the response document is replaced by the one
			// GetSelectSource builds, and auth2 reports function 23, so both permissions come back
			// in one call.
			byte FUNCTION_ID = 22;
			if (!DBAccess.checkFunction(FUNCTION_ID)) {
				Element resultElement = root.addElement("result");
				resultElement.addAttribute("auth", "authFailure");
			}else {
				String selectedSourceName = request.getParameter("sourceName");
				// sourceName is Base64-encoded. The decoded literal no_source short-circuits to a
				// placeholder source element without touching the database.
				if (selectedSourceName != null) {
					selectedSourceName = Base64Util.Base64Decode(selectedSourceName);
				}
				if ("no_source".equals(selectedSourceName)) {
					Element source = root.addElement("source");
					source.addAttribute("name", "no_source");
				} else {
					String user = (String) request.getParameter("user");
					String role = (String) request.getParameter("role");
					String org = (String) request.getParameter("org");
					String langSelect = DEFAULT_LANGUAGE_NAME;
					AliasManager am = AliasManager.getInstance();
					GetSelectSource gss = null;
					try {
						langSelect = am.getDefAlias();
						gss = new GetSelectSource();
						// GetSelectSource runs its queries through its public dba field, so dba is
						// assigned before any get*Doc call and closed in finally.
						gss.dba = new DBAccess();
						gss.setRealPath(realpath);
						// The subject comes from user, then role, then org; when none is given,
						// the document is built for user root. role and org must be integers, so
						// role=7 calls getDataSourceDocForRole with 7, and a non-numeric value
						// throws into the catch.
						if (user != null) {
							doc = gss.getDataSourceDocForUser(selectedSourceName, user,langSelect);
						} else if (role != null) {
							int role_id = Integer.parseInt(role);
							doc = gss.getDataSourceDocForRole(selectedSourceName, role_id,langSelect);
						} else if (org != null) {
							int org_id = Integer.parseInt(org);
							doc = gss.getDataSourceDocForOrg(selectedSourceName, org_id,langSelect);
						} else {
							doc = gss.getDataSourceDocForUser(selectedSourceName, "root",langSelect);
						}
						// result is appended to the root of the new document, because doc now
						// points at the GetSelectSource output. If a get*Doc call threw, doc is
						// still the original and carries no result element.
						Element resultElement = doc.getRootElement().addElement("result");
						resultElement.addAttribute("auth", "authSuccess");
						byte FUNCTION_ID_2 = 23;
						if (!DBAccess.checkFunction(FUNCTION_ID_2)) {
							resultElement.addAttribute("auth2", "authFailure");
						}  else {
							resultElement.addAttribute("auth2", "authSuccess");
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (gss != null && gss.dba != null) {
							gss.dba.close();
						}
					}
				}
			}
		}else if ("getAlias".equals(type)) {
			// Gated by function 18. On success doc becomes the getAliasDoc output for the decoded
			// langName, with result auth=authSuccess appended.
			byte FUNCTION_ID = 18;
			if (!DBAccess.checkFunction(FUNCTION_ID)) {
				Element resultElement = root.addElement("result");
				resultElement.addAttribute("auth", "authFailure");
			} else {
				String selectedLangName = request.getParameter("langName");
				if (selectedLangName != null) {
					selectedLangName = Base64Util.Base64Decode(selectedLangName);
				}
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
		}else if ("initDataSetDiv".equals(type)) {
			// langName and dataSourceName arrive Base64-encoded and stay null when absent;
			// dataSourceCount is passed to getAliasDataSetDoc as raw text.
			String selectedLangName = request.getParameter("langName");
			if (selectedLangName != null) {
				selectedLangName = Base64Util.Base64Decode(selectedLangName);
			}
			String dataSourceName = request.getParameter("dataSourceName");
			if (dataSourceName != null) {
				dataSourceName = Base64Util.Base64Decode(dataSourceName);
			}
			String dataSourceCount = request.getParameter("dataSourceCount");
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
		}else if ("initModelDiv".equals(type)) {
			// Takes the same parameters as initDataSetDiv, but the document comes from
			// getAliasModelDoc.
			String selectedLangName = request.getParameter("langName");
			if (selectedLangName != null) {
				selectedLangName = Base64Util.Base64Decode(selectedLangName);
			}
			String dataSourceName = request.getParameter("dataSourceName");
			if (dataSourceName != null) {
				dataSourceName = Base64Util.Base64Decode(dataSourceName);
			}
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
		}else if ("initDataSetFiledDiv".equals(type)) {
			// sourceName and dataSetName are Base64-decoded, and indexCount is passed through as
			// text. The user, role and org priority and the root default follow getUserDataSource.
			String selectedSourceName = request.getParameter("sourceName");
			if (selectedSourceName != null) {
				selectedSourceName = Base64Util.Base64Decode(selectedSourceName);
			}
			String dataSetName = request.getParameter("dataSetName");
			String indexCount = request.getParameter("indexCount");
			if (dataSetName != null) {
				dataSetName = Base64Util.Base64Decode(dataSetName);
			}
			if ("no_source".equals(selectedSourceName)) {
				Element source = root.addElement("source");
				source.addAttribute("name", "no_source");
			} else {
				String user = request.getParameter("user");
				String role = request.getParameter("role");
				String org = request.getParameter("org");
				String langSelect = DEFAULT_LANGUAGE_NAME;
				AliasManager am = AliasManager.getInstance();
				GetSelectSource gss = null;
				try {
					langSelect = am.getDefAlias();
					gss = new GetSelectSource();
					gss.dba = new DBAccess();
					gss.setRealPath(realpath);
					if (user != null) {
						doc = gss.getDataSetFieldForUser(selectedSourceName, dataSetName, user,indexCount, langSelect);
					} else if (role != null) {
						int role_id = Integer.parseInt(role);
						doc = gss.getDataSetFieldForRole(selectedSourceName, dataSetName, role_id,indexCount, langSelect);
					} else if (org != null) {
						int org_id = Integer.parseInt(org);
						doc = gss.getDataSetFieldForOrg(selectedSourceName, dataSetName, org_id,indexCount, langSelect);
					} else {
						doc = gss.getDataSetFieldForUser(selectedSourceName, dataSetName, "root",indexCount, langSelect);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (gss != null && gss.dba != null) {
						gss.dba.close();
					}
				}
			}
		}else if ("initTableFiledDiv".equals(type)) {
			// Adds modelName and tableName, also Base64-encoded, to the same subject scheme and
			// builds the document with the getTableField* methods.
			String selectedSourceName = request.getParameter("sourceName");
			if (selectedSourceName != null) {
				selectedSourceName = Base64Util.Base64Decode(selectedSourceName);
			}
			String modelName = request.getParameter("modelName");
			if (modelName != null) {
				modelName = Base64Util.Base64Decode(modelName);
			}
			String tableName = request.getParameter("tableName");
			if (tableName != null) {
				tableName = Base64Util.Base64Decode(tableName);
			}
			String indexCount = request.getParameter("indexCount");

			if ("no_source".equals(selectedSourceName)) {
				Element source = root.addElement("source");
				source.addAttribute("name", "no_source");
			} else {
				String user = request.getParameter("user");
				String role = request.getParameter("role");
				String org = request.getParameter("org");
				String langSelect = DEFAULT_LANGUAGE_NAME;
				AliasManager am = AliasManager.getInstance();
				GetSelectSource gss = null;
				try {
					langSelect = am.getDefAlias();
					gss = new GetSelectSource();
					gss.dba = new DBAccess();
					gss.setRealPath(realpath);
					if (user != null) {
						doc = gss.getTableFieldForUser(selectedSourceName, modelName, tableName, user,indexCount, langSelect);
					} else if (role != null) {
						int role_id = Integer.parseInt(role);
						doc = gss.getTableFieldForRole(selectedSourceName, modelName, tableName, role_id,indexCount, langSelect);
					} else if (org != null) {
						int org_id = Integer.parseInt(org);
						doc = gss.getTableFieldForOrg(selectedSourceName, modelName, tableName, org_id,indexCount, langSelect);
					} else {
						doc = gss.getTableFieldForUser(selectedSourceName, modelName, tableName, "root",indexCount, langSelect);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (gss != null && gss.dba != null) {
						gss.dba.close();
					}
				}
			}
		}else if ("initTableColumnDiv".equals(type)) {
			// All four names are Base64-decoded when present, and the three count parameters go to
			// getAliasModelTableContentDoc as raw strings.
			String selectedLangName = request.getParameter("langName");
			if (selectedLangName != null) {
				selectedLangName = Base64Util.Base64Decode(selectedLangName);
			}
			String dataSourceName = request.getParameter("dataSourceName");
			if (dataSourceName != null) {
				dataSourceName = Base64Util.Base64Decode(dataSourceName);
			}
			String modelName = request.getParameter("modelName");
			if (modelName != null) {
				modelName = Base64Util.Base64Decode(modelName);
			}
			String tableName = request.getParameter("tableName");
			if (tableName != null) {
				tableName = Base64Util.Base64Decode(tableName);
			}
			String dataSourceCount = request.getParameter("dataSourceCount");
			String modelCount = request.getParameter("modelCount");
			String tableCount = request.getParameter("tableCount");
			GetSelectSource gss = new GetSelectSource();
			try {
				gss.dba = new DBAccess();
				gss.setRealPath(realpath);
				doc = gss.getAliasModelTableContentDoc(selectedLangName, dataSourceName, modelName, tableName, dataSourceCount, modelCount, tableCount);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (gss.dba != null) {
					gss.dba.close();
				}
			}
		}
		// Shared exit. It serializes doc, which is either the local root with its result element
		// or a document substituted by a GetSelectSource branch.
		PrintWriter out = response.getWriter();
		out.write(doc.asXML());
		out.close();
	}

	// Delegates to HttpServlet's default doPost, which runs none of the actions above and answers
	// with an error status, so every action must be requested with GET.
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		super.doPost(req, resp);
	}

	/**
	 * 构建树形结构的Json字符串
	 */
	private static String buildTreeJson(String nodeId) {
		// Node ids encode the tree level. source is the root; a plain number n is the n-th data
		// source, counted from 1, and expands to its two folders; 10000 followed by n is that
		// source's schema folder. For example, expanding 2 gives two nodes with id 100002, and
		// expanding 100002 lists the schemas of the data source at index 1.
		StringBuffer treeJson = new StringBuffer();
		treeJson.append("[");
		//最上层为数据源
		if ("source".equals(nodeId)) {
			treeJson = appendDataSourceNodes(treeJson);
		} else if (nodeId.indexOf("10000") == -1) {
			// 非第二级节点，父节点为数据源，则创建数据集目录和模式目录
			treeJson = appendDataSetAndModelNodes(nodeId, treeJson);
		} else {
			//第三级节点
			treeJson = appendModelNodes(nodeId, treeJson);
		}
		// Every appended node ends with a comma, so the last character is dropped before the
		// bracket closes. With no nodes the buffer holds only the opening bracket, nothing is
		// removed and the result is an empty array.
		if (treeJson.lastIndexOf(",") != -1) {
			treeJson.deleteCharAt(treeJson.length() - 1);
		}
		treeJson.append("]");
		return treeJson.toString();
		
	}
		/**
		 * 创建数据源节点
		 */
		private static StringBuffer appendDataSourceNodes(StringBuffer treeJson) {
			// Ids are the 1-based positions in DataSourceManager2.getDataSources(). The later
			// lookups by index rely on that collection keeping the same order between requests.
			DataSource[] dataSources = DataSourceManager2.getDataSources().toArray(new DataSource[0]);
			for (int i = 0; i < dataSources.length; i++) {
				DataSource  dataSource = dataSources[i];
				String dataSourceName = dataSource.getName();
				int id = i + 1;
				// Each node object carries HTML text, its numeric id and hasChildren true, so
				// expanding it sends that id back as root.
				treeJson.append("{ \"text\": \"<div style='display: inline;' onclick='changeStyle(this)'><span id='"+ id +"'  style='display: inline;' name='"+ dataSourceName + "' class='folder'   onclick=listDataSourceDetail('"				
						+ dataSourceName
						+ "')  title="+ dataSourceName + " >"+dataSourceName+"</span></div>\", \"id\":"+ id +" ,\"hasChildren\":true},");
			}
			return treeJson;
		}
		
		/**
		 * 创建数据集和模式节点
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private static StringBuffer appendDataSetAndModelNodes(String nodeId, StringBuffer treeJson) {
			// nodeId is the 1-based id from appendDataSourceNodes, turned back into an array
			// index, so 3 becomes index 2. A non-numeric id throws NumberFormatException.
			int nodId = Integer.parseInt(nodeId) - 1;
			DataSource[] dataSources = DataSourceManager2.getDataSources().toArray(new DataSource[0]);
			DataSource  dataSource = dataSources[nodId];
			String dataSourceName = dataSource.getName();
			// Both folder nodes share the id 10000 followed by nodeId. Only the schema folder has
			// hasChildren true, so only its expansion reaches appendModelNodes.
			String id = "10000" + nodeId;
			//二级
			treeJson.append("{ \"text\": \"<div style='display: inline;' onclick='changeStyle(this)'><span style='display: inline;cursor:pointer' name='"+ dataSourceName + "' class='folder'   onclick=listDataset('"				
					+ dataSourceName
					+ "')  title=数据集目录 >数据集目录</span></div>\", \"id\":"+ id +" ,\"hasChildren\":false},");

			treeJson.append("{ \"text\": \"<div style='display: inline;' onclick='changeStyle(this)'><span style='display: inline;' name='"+ dataSourceName + "' class='folder'   onclick=listModel('"				
					+ dataSourceName
					+ "')  title=模式目录 >模式目录</span></div>\", \"id\":"+ id +" ,\"hasChildren\":true},");
			return treeJson;
		}
		
		/**
		 * 创建module节点
		 */
		private static StringBuffer appendModelNodes(String nodeId, StringBuffer treeJson) {
			DataSource[] dataSources = DataSourceManager2.getDataSources().toArray(new DataSource[0]);
			// substring(5) strips the five-character 10000 prefix, so 100003 becomes 3 and then
			// index 2. Every schema node gets this index as its id and hasChildren false, which
			// makes schemas leaves.
			int id = Integer.parseInt(nodeId.substring(5, nodeId.length())) - 1;
			DataSource  dataSource = dataSources[id];
			String dataSourceName = dataSource.getName();
			//模式名称
			List modelList = new ArrayList();
			modelList = listModelNames(dataSource);
			for (int i = 0; i < modelList.size(); i++) {
				String modelName = (String) modelList.get(i);
				treeJson.append("{ \"text\": \"<div style='display: inline;' onclick='changeStyle(this)'><span style='display: inline;cursor:pointer' name='"+ modelName + "' class='folder'   onclick=listModelTable('"				
						+ dataSourceName + "','" + modelName
						+ "')  title=" + modelName + " >" + modelName+"</span></div>\", \"id\":"+ id +" ,\"hasChildren\":false},");
			}
			return treeJson;
		}
		
		/**
		 * 查找所有模式
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private static List listModelNames(DataSource dataSource) {
			// Looks the data source up again by name before connecting. Blank schema names become
			// 全部, and an empty schema list yields only 全部. A connection failure is printed, and
			// whatever was collected so far, possibly nothing, is returned.
			List modelList = new ArrayList();
			String dataSourceName = dataSource.getName();
			dataSource = DataSourceManager2.getDataSource(dataSourceName);
			RQConnection localRQConnection = null;
			try {
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				localRQConnection = dataSource.getARQConnect();
				Vector localVector = localRQConnection.listSchemas();
				for (int i = 0; i < localVector.size(); i++) {
					modelList.add("".equals(((String)localVector.get(i)).trim()) ? "全部"
							: ((String)localVector.get(i)).trim());
				}
				if (localVector.size() == 0) {
				
					modelList.add("全部");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (localRQConnection != null) {
					localRQConnection.close();
				}
			}
			return modelList;
		}
		
	
	
	/**
	 * 根据短链名来移除短链和它的参数
	 * @param shortLink
	 */
	private void removeLink(String shortLink){
		// Deletes, in order, the t_hyperlink row, its t_hyperlinkparameter rows and its
		// rt_ngr_dsfieldlink rows, each helper on its own DBAccess. If the first delete throws,
		// neither helper is called.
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
			removeDsFieldLinks(shortLink);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeQuietly(dba, pstmt, null);
		}
	}
	
	/**
	 * 当删除超链接时，一并删除数据集字段或者表字段的对应关联
	 * @param shortLink
	 */
	private void removeDsFieldLinks(String shortLink){
		// Removes every field binding of this link, whatever parameter it names; deleteDsFieldLink
		// is the per-parameter variant.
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
		}finally{
			closeQuietly(dba, pstmt, null);
		}
	}
	
	/**
	 * 检查链接名是否在数据库中存在，如果不存在，返回false 否则，返回true
	 * @param linkName
	 * @return
	 */
	private boolean isLinkNameExists(String linkName){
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
			while(rs.next()){
				rlt = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeQuietly(dba, pstmt, rs);
		}
		return rlt;
	}
	
	// Replaces the link's parameters wholesale: the row is updated, all parameter rows are
	// deleted, and the params string is inserted again. Bindings whose Param_Name is no longer
	// listed are pruned only when params is non-blank; with blank params the parameter rows go but
	// rt_ngr_dsfieldlink is left as it is.
	private void updateLink(MyLink myLink){
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			sql = "update t_hyperlink set Link_Href=?,Link_Name=?,Link_Descript=?"
				+ ", Link_IsRes=? where Short_Link=?";
			List sqlparams2 = new ArrayList();
			sqlparams2.add(myLink.getLinkUrl());
			sqlparams2.add(myLink.getLinkName());
			// Link_Descript stores the description and the target type joined by _|_, for example
			// Monthly_|_2; listLinks splits them apart again.
			sqlparams2.add(myLink.getLinkDes() + "_|_" + myLink.getTargetType());
			sqlparams2.add(myLink.getIsRes());
			sqlparams2.add(myLink.getShortLink());
			dba.executeUpdate(sql, sqlparams2);
			deleteLinkParams(myLink.getShortLink());
			sql = "insert into t_hyperlinkparameter (Short_Link,Param_Name,Param_Descript,Param_Default) values(?,?,?,?)";
			// params holds name,description,default entries joined by semicolons. An entry that
			// trims to exactly ,, is skipped, and missing parts become empty strings, so
			// p1,First,5;p2 inserts (p1, First, 5) and (p2, '', ''). String.split drops trailing
			// empty strings, so p2,, also yields only p2.
			if(!"".equals(myLink.getParams().trim())){
				String [] params = myLink.getParams().split(";");
				List<String> paramNameList = new ArrayList<String>();
				for(String param : params){
					if(!",,".equals(param.trim())){
						String [] temps = param.split(",");
						List sqlparams = new ArrayList();
						sqlparams.add(myLink.getShortLink());
						sqlparams.add(temps[0]);
						sqlparams.add(temps.length>1?temps[1]:"");
						sqlparams.add(temps.length>2?temps[2]:"");
						dba.executeUpdate(sql, sqlparams);
						// Names are collected as they are inserted, so the prune step knows which
						// parameters still exist.
						paramNameList.add(temps[0]);
					}
				}
				// Passes the surviving names so that only bindings to parameters removed in this
				// edit are deleted.
				deleteStaleDsFieldLinks(myLink.getShortLink(),paramNameList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeQuietly(dba, pstmt, null);
		}
		
	}
	
	/**
	 * 插入连接数据
	 * @param myLink
	 */
	private void insertLink(MyLink myLink){
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		// The short link is generated before this DBAccess is opened, through its own connection.
		// The same value keys the link row and every parameter row inserted below.
		String shortLink = generateShortLink();
		try {
			dba = new DBAccess();
			sql = "insert into t_hyperlink (Short_Link,Link_Name,Link_Href,Link_Descript,Link_IsRes) values(?,?,?,?,?)";
			List sqlparams = new ArrayList();
			sqlparams.add(shortLink);
			sqlparams.add(myLink.getLinkName());
			sqlparams.add(myLink.getLinkUrl());
			sqlparams.add(myLink.getLinkDes() + "_|_" + myLink.getTargetType());
			sqlparams.add(myLink.getIsRes());
			dba.executeUpdate(sql, sqlparams);	
			sql = "insert into t_hyperlinkparameter (Short_Link,Param_Name,Param_Descript,Param_Default) values(?,?,?,?)";
			// Parses params exactly as updateLink does; blank params insert the link with no
			// parameter rows.
			if(!"".equals(myLink.getParams().trim())){
				String [] params = myLink.getParams().split(";");
				for(String param : params){
					if(!",,".equals(param.trim())){
						String [] temps = param.split(",");
						List sqlparams2 = new ArrayList();
						sqlparams2.add(shortLink);
						sqlparams2.add(temps[0]);
						sqlparams2.add(temps.length>1?temps[1]:"");
						sqlparams2.add(temps.length>2?temps[2]:"");
						dba.executeUpdate(sql, sqlparams2);	
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeQuietly(dba, pstmt, null);
		}
	}
	
	
	/**
	 * 生成短链名
	 * @return
	 */
	private String generateShortLink(){
		// Returns /link plus the smallest positive integer not already stored. With /link1 and
		// /link3 present it returns /link2, and with no rows it returns /link1. If the query
		// fails, the bare /link is returned.
		List<String> shortLinkList = new ArrayList<String>();
		String rlt = "/link";
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select Short_Link from t_hyperlink";
			rs = dba.executeQuery(sql);
			while(rs.next()){
				shortLinkList.add(rs.getString("Short_Link"));
			}
			if(shortLinkList.size()==0){
				rlt = rlt + "1";
			}else{
				int i = 1;
				// contains compares whole strings, so /link1 does not block /link10 and each
				// candidate is tested exactly.
				while(shortLinkList.contains(rlt + i)){
					i++;
				}
				rlt = rlt + i;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeQuietly(dba, pstmt, rs);
		}
		return rlt;
	}
	
	/**
	 * 获取资源的完整路径名称（各级父资源名称加资源名称）
	 * @param resID
	 * @return
	 */
	private String getResPath(String resID){
		String rlt = "";
		DBAccess dba = null;
		try{
			String sql = "select * from t_res where res_id=?";
			List sqlparams = new ArrayList();
			sqlparams.add(resID);
			dba = new DBAccess();
			ResultSet rs = dba.executeQuery(sql, sqlparams);
			if(rs.next()){
				String resName = rs.getString("res_name");
				String fatherIDs = rs.getString("res_gradepath");
				String [] fatherIDArray = fatherIDs.split(",");
				for(int i = 0 ; i < fatherIDArray.length ; i++){
					sql = "select * from t_res where res_id=?";
					List subParams = new ArrayList();
					subParams.add(fatherIDArray[i].trim());
					ResultSet rsSub = dba.executeQuery(sql, subParams);
					if(rsSub.next()){
						rlt += rsSub.getString("res_name") + ">";
					}
					rsSub.close();
				}
				rlt += resName;
				rs.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return rlt;
	}
	
	// Builds one MyLink per t_hyperlink row. Parameters are fetched per row through getLinkParams,
	// each call opening its own DBAccess while this result set is still open.
	private MyLink[] listLinks(){
		List<MyLink> list = new ArrayList<MyLink>();
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
        try {
			dba = new DBAccess();
			sql = "select * from t_hyperlink";
			rs = dba.executeQuery(sql);
			while(rs.next()){
				MyLink myLink = new MyLink();
				myLink.setShortLink(rs.getString("Short_Link"));
				myLink.setLinkUrl(rs.getString("Link_Href"));
				// Link_Descript is split on _|_. The first part is the description and the second,
				// when present, is the target type; a value without the separator gets target type
				// 1, so Sales gives (Sales, 1) and Sales_|_2 gives (Sales, 2).
				myLink.setLinkDes(rs.getString("Link_Descript").split("_\\|_")[0]);
				myLink.setParams(getLinkParams(rs.getString("Short_Link")));
				myLink.setIsRes(rs.getInt("Link_IsRes"));
				myLink.setLinkName(rs.getString("Link_Name"));
				myLink.setTargetType(rs.getString("Link_Descript").split("_\\|_").length == 1 
						? 1 : Integer.parseInt(rs.getString("Link_Descript").split("_\\|_")[1]));
				list.add(myLink);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeQuietly(dba, pstmt, rs);
		}
		return list.toArray(new MyLink[0]);
	}
	
	/**
	 * 删除数据集文件及其对应的json文件
	 * @param dataSourceName
	 * @param names
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	private void deleteDataSets(String dataSourceName, String names) {
		// names is semicolon-separated. For each name the stored file path comes from
		// DataSetManager, and the companion JSON is /mis2/dataManager/xml/ followed by
		// source.name.json, for example ds1.sales.json. Each file is deleted only if it exists.
		String[] temps = names.split(";");
		IDataWriter dw = null;
		for (int i = 0; i < temps.length; i++) {
			// The data set must exist for every name; a null lookup makes getPath throw
			// NullPointerException and stops the loop.
			MyDataSet dataSet =DataSetManager.getDataSetByDataSourceNameAndDataSetName(dataSourceName, temps[i]);
			dw = IOManagerUtils.getWriter();
			String path = dataSet.getPath();
			if (dw.fileExists(path)) {
				dw.deleteFile(path);
			}
			String macroJsonPath = "/mis2/dataManager/xml/" + dataSourceName + "." + temps[i] + ".json";
			if (dw.fileExists(macroJsonPath)) {
				dw.deleteFile(macroJsonPath);
			}
		}
	}
	
	/**
	 * 根据配置创建essbase数据源
	 */
	@SuppressWarnings("deprecation")
	private DataSource createEssbaseDataSource(String dataSourceType, String dataSourceName, String ip, String userName, String password, 
			String casesentence, String useschema, String isaddtilde, String domain, String orbplugintype, String port, String svrname){
		// The Essbase settings are packed into a Segment under OLAPSessionFactoryIde keys and
		// stored as the definition's driver string. The DB type is fixed at 101, and the password
		// is stored through PwdUtils.encrypt.
		DataSourceDefine dsdf = new DataSourceDefine();
		Segment dsHolder = new Segment();
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_IP, ip);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_DOMAIN, domain);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_ORBPLUGINTYPE, orbplugintype);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_PORT, port);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_SVRNAME, svrname);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_USER, userName);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_PASSWORD, PwdUtils.encrypt(password));
		dsdf.setDriver(dsHolder.toString());
		// Byte.valueOf throws NumberFormatException for a null or non-numeric dataSourceType,
		// which the calling branch reports as fail. Boolean.valueOf yields true only for the text
		// true in any letter case, so null or other text gives false.
		dsdf.setDSType(Byte.valueOf(dataSourceType));
		dsdf.setDBType(101);
		dsdf.setName(dataSourceName);
		dsdf.setCaseSentence(Boolean.valueOf(casesentence));
		dsdf.setUseSchema(Boolean.valueOf(useschema));
		dsdf.setIsAddTilde(Boolean.valueOf(isaddtilde));
		DataSource rlt = new DataSource(dsdf);
		// isAddTilde is set on both the definition and the resulting DataSource.
		rlt.setIsAddTilde(Boolean.valueOf(isaddtilde));
		return rlt;
	}
	
	/**
	 * 根据配置创建ODBC数据源
	 */
	@SuppressWarnings("deprecation")
	private DataSource createOdbcDataSource(String dataSourceType, String dataSourceName, String databaseType
			,String odbcType, String userName, String password, String casesentence, String useschema, String isaddtilde){
		// ODBC sources use GBK for both charsets and the JDBC-ODBC bridge driver. The URL is
		// jdbc:odbc: followed by odbcType, so sales gives jdbc:odbc:sales.
		DataSourceDefine dsdf = new DataSourceDefine();
		dsdf.setDBCharset("GBK");
		dsdf.setClientCharset("GBK");
		dsdf.setDriver("sun.jdbc.odbc.JdbcOdbcDriver");
		dsdf.setUrl("jdbc:odbc:" + odbcType);
		dsdf.setUser(userName);
		dsdf.setPassword(PwdUtils.encrypt(password));
		dsdf.setDSType(Byte.valueOf(dataSourceType));
		// databaseType must be an integer string; Integer.valueOf throws otherwise, and the caller
		// turns that into fail.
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
	 * 根据配置创建本地数据源
	 */
	@SuppressWarnings("deprecation")
	private DataSource createDataSource(String dataSourceType, String dataSourceName, String databaseType, String clientcharset
			,String dbcharset, String driver, String url, String userName, String password, String convertsql,
			String convertdata, String casesentence, String useschema, String isaddtilde, String extend){
		// Copies every form field into DataSourceDefine, and the password is stored through
		// PwdUtils.encrypt. Driver and URL come from the request as given after the _|_
		// substitution done by the caller.
		DataSourceDefine dsdf = new DataSourceDefine();
		dsdf.setClientCharset(clientcharset);
		dsdf.setDBCharset(dbcharset);
		dsdf.setDriver(driver);
		dsdf.setUrl(url);
		// convertsql and convertdata become the translate-sentence and translate-content flags
		// through Boolean.valueOf, so any value other than true in any case counts as false.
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
	 * 判断文件名解析后是否仍位于指定目录之内
	 */
	private static boolean isInsideFolder(String baseFolder, String name) throws IOException {
		// Both paths are made canonical, so dot-dot segments and symbolic links are resolved
		// before the comparison.
		File base = new File(baseFolder).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// The trailing separator in the prefix keeps a sibling such as xmlx from matching xml, and
		// it also makes a name that resolves to the folder itself fail. So a.xml passes, while
		// ../a.xml and a lone dot do not.
		return target.getPath().startsWith(base.getPath() + File.separator);
	}
	
	/**
	 * 关闭数据库资源
	 */
	private static void closeQuietly(DBAccess dba, Statement ps, ResultSet rs) {
		// Closes in order: the result set, then the statement, then the DBAccess. SQLExceptions
		// from the first two are printed, so a failed close does not stop the later ones, and null
		// arguments are skipped.
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if (ps != null)
				ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (dba != null) {
			dba.close();
		}
	}
	
	// Removes all parameter rows of a link. updateLink calls it before inserting the rows again,
	// and removeLink calls it as part of full removal.
	private void deleteLinkParams(String shortLink){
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
		}finally{
			closeQuietly(dba, pstmt, null);
		}
	}
	
	// Rebuilds params in the format insertLink parses. Rows are joined as name,description,default
	// with semicolons and the final semicolon is trimmed, so two rows give a,A,1;b,B,2. A null
	// column is concatenated as the text null.
	private String getLinkParams(String shortLink){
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
			while(rs.next()){
				sb.append(rs.getString("Param_Name") + "," 
						+ rs.getString("Param_Descript") + "," 
						+ rs.getString("Param_Default") + ";" );
			}
			rlt = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeQuietly(dba, pstmt, rs);
		}
		// No rows, or a query failure, leave rlt empty; the check avoids calling substring on an
		// empty string.
		if (!"".equals(rlt)) {
			rlt = rlt.substring(0, rlt.length() - 1);
		}
		return rlt;
	}
	
	// Reads every binding of the link and deletes, through deleteDsFieldLink, those whose
	// Param_Name is not in paramNameList. With bindings for p1 and p3 and the list [p1, p2], only
	// p3 is removed. The deletes run on separate DBAccess instances while this result set is open.
	private void deleteStaleDsFieldLinks(String shortLink,List<String> paramNameList){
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
					deleteDsFieldLink(shortLink,pName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeQuietly(dba, pstmt, rs);
		}
	}
	
	/**
	 * 删除跟某一个超链接和某一个参数相关联的设置
	 * @param shortLink
	 * @param paramName
	 */
	private void deleteDsFieldLink(String shortLink,String paramName){
		// Deletes only the bindings that match both the link and the parameter name; bindings of
		// the link's other parameters stay.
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
		}finally{
			closeQuietly(dba, pstmt, null);
		}
	}
	
	/**
	 * 增加Driver和URL
	 */
	private void addDriverAndUrls(String type, String fileName, String realpath, Element resultElement) {
		// driver.xml is read through IOManagerUtils' reader from /mis2/dataManager/xml/ and parsed
		// by JDOM as GBK without validation. The root's children are scanned in order; for
		// example, a matching entry with two drivers and one URL adds two driver elements and one
		// url element to result.
		InputStream is = null;
		IDataReader reader = null;
		try {
			reader = IOManagerUtils.getReader();
			SAXBuilder builder = new SAXBuilder(false);
			is = reader.getInputStream("/mis2/dataManager/xml/" + fileName);
			org.jdom.Document doc = builder.build(is, "GBK");
			List<org.jdom.Element> driverUrlList = doc.getRootElement().getChildren();
			for (org.jdom.Element temp : driverUrlList) {
				// A child without a type attribute makes getAttributeValue return null, and equals
				// then throws. The catch prints the error, which ends the scan with whatever was
				// already added.
				if(temp.getAttributeValue("type").equals(type)) {
					org.jdom.Element driverElement = temp.getChild("drivers");
					List<org.jdom.Element> tempDirverList = driverElement.getChildren();
					for (org.jdom.Element tempDirver : tempDirverList) {
						resultElement.addElement("driver").addAttribute("name", tempDirver.getText().trim());
					}
					org.jdom.Element urlElement = temp.getChild("urls");
					List<org.jdom.Element> tempUrlList = urlElement.getChildren();
					for (org.jdom.Element tempUrl : tempUrlList) {
						resultElement.addElement("url").addAttribute("name", tempUrl.getText().trim());
					}
					// Only the first entry with the requested type is used; later duplicates are
					// never read.
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream and the reader are closed separately in finally. A failed stream close
			// only triggers an assertion, which does nothing unless assertions are enabled.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					assert false : e.getMessage();
				}
			}
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	
	
	
}
