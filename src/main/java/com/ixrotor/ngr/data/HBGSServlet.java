/*
 * Serves a target tree and a regrouped quick report configuration over HTTP. doGet and doPost
 * share one dispatcher that parses an integer action, calls the matching handler and writes its
 * string back. The reply is empty when the handler fails or the action is unknown. For action 4,
 * the named report XML has its commonJson and querys elements rewritten and saved to disk. Its
 * group fields, sort order and common query condition are then rebuilt in memory only and returned
 * as pretty-printed XML.
 */
package com.ixrotor.ngr.data;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.impl.dataset.HBGSDynamicTree;
import com.ixrotor.impl.dataset.HBGSTargetDataSet;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取目标树内容及分组统计报表配置
 */
public class HBGSServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Values of the action parameter: 1 builds the tree, 4 the report configuration and 5 the
	 * dynamic flag. Actions 2 and 3 answer with an empty string.
	 */
	private static final int ACTION_TREE = 1;
	private static final int ACTION_2 = 2;
	private static final int ACTION_3 = 3;
	private static final int ACTION_REPORT_CONFIG = 4;
	private static final int ACTION_DYNAMIC_FLAG = 5;

	private void setNoCacheHeaders(HttpServletResponse response) {
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		// A negative Expires value is a date before the epoch, so caches treat the reply as
		// already stale.
		response.setDateHeader("Expires", -10);
		response.setContentType("text/xml;charset=UTF-8");
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setNoCacheHeaders(response);
		String actionStr = request.getParameter("action");
		// Parsing happens outside the try, so a missing or non-numeric action raises
		// NumberFormatException out of doGet instead of giving an empty reply.
		int action = Integer.valueOf(actionStr).intValue();
		String result = "";
		try {
			if (ACTION_TREE == action) {
				result = buildTree(request);// 获取目标树
			} else if (ACTION_2 == action) {
				result = handleAction2(request);
			} else if (ACTION_3 == action) {
				result = handleAction3(request);
			} else if (ACTION_REPORT_CONFIG == action) {
				result = buildReportConfig(request);
			} else if (ACTION_DYNAMIC_FLAG == action) {
				result = getDynamicFlag(request);
			} else {
				// The assert fires only when assertions are enabled; otherwise an unknown action
				// writes an empty body.
				assert false : "无效的HTTP请求！";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		PrintWriter out = response.getWriter();
		out.write(result);
		out.close();
	}

	/**
	 * 返回目标树是否是动态树的选项，目前固定为0
	 * @param request
	 * @return String
	 * @throws Exception
	 */
	private String getDynamicFlag(HttpServletRequest request) throws Exception {
		String isDynamic = "0";
		return isDynamic;
	}

	/**
	 * isDynamic为1时按nodeValue生成动态树的子节点，否则返回固定目标树
	 * 
	 * @return String
	 * @throws Exception
	 */
	private String buildTree(HttpServletRequest request) throws Exception {
		String result = "";
		String isDynamic = request.getParameter("isDynamic");// 0或1
		String nodeValue = request.getParameter("nodeValue");
		// Only the exact string "1" builds children from nodeValue. Null or any other value
		// returns the whole fixed tree.
		if ("1".equals(isDynamic)) {
			result = HBGSDynamicTree.genChildren(nodeValue);
		} else {
			String customerStructureData = HBGSTargetDataSet.getTargetTree(false, null);
			result = formatTree(customerStructureData);
		}
		return result;
	}

	private String handleAction2(HttpServletRequest request) throws Exception {
		return "";
	}

	private String handleAction3(HttpServletRequest request) throws Exception {
		return "";
	}

	/**
	 * 固定树数据原样返回
	 * @param customerData
	 * @return String
	 */
	private String formatTree(String customerData) {
		String result = customerData;

		return result;
	}

	/**
	 * 报表统计分析-分组统计，具体逻辑如下：
	 * 1、根据FastRID读取对应的快速报表配置文件，并保存commonJson
	 * 2、用选中的分组字段groupFiles替换原来配置的分组字段，并调整排序优先级
	 * 3、去掉查询条件querys中的表名前缀后作为通用查询条件加入配置
	 * 4、返回配置的XML字符串
	 * 
	 * @param request
	 * @return
	 */
	private String buildReportConfig(HttpServletRequest request) {
		String configStr = "";
		String FastRID = com.ixrotor.common.util.Base64Util.Base64Decode("FastRID", request);
		String groupFiles = com.ixrotor.common.util.Base64Util.Base64Decode("groupFiles", request);
		String querys = com.ixrotor.common.util.Base64Util.Base64Decode("querys", request);
		String commonJson = com.ixrotor.common.util.Base64Util.Base64Decode("commonJson", request);
		// 报表ID不允许包含路径
		if (FastRID != null && (FastRID.contains("/") || FastRID.contains("\\") || FastRID.contains(".."))) {
			return configStr;
		}
		if (groupFiles == null) {
			groupFiles = "";
		}
		// A null groupFiles becomes "", which splits into one empty name, so no existing group
		// field is kept.
		String[] groupArray = groupFiles.split(",");
		String path = PathUtils.getAppPhyPath() + "/mis2/reportcenter/res/fastReport/jsbb/reportFiles/" + FastRID + ".xml";
		SAXBuilder sb = new SAXBuilder();
		Document doc = null;
		try {
			File file = new File(path);
			doc = sb.build(file);
			// The file is written back here with only the commonJson and querys changes. The group
			// and sort changes below appear only in the returned string.
			saveReportDocument(commonJson, doc, path);
			Element rootElement = doc.getRootElement();
			Element groupItems = rootElement.getChild("groupFields");
			Element sortPriority = rootElement.getChild("sortPriorityStr");
			Element querysItme = rootElement.getChild("querys");
			Map<String, Element> groupFieldMap = new HashMap<String, Element>();
			// getChild returns the querys element that saveReportDocument just added, so its
			// Base64 text is cleared in memory only.
			querysItme.setText("");// 清空原查询条件
			addCommonQueryToDoc(querys, doc);
			List<Element> fieldItemList = groupItems.getChildren();
			// The child list is live, so walking it backwards lets remove(i) drop each field
			// without shifting the ones not yet visited. Every field is removed, and those named
			// in groupArray are held in groupFieldMap for re-adding.
			for (int i = fieldItemList.size() - 1; i >= 0; i--) {
				Element fieldItem = fieldItemList.get(i);
				String fname = fieldItem.getAttributeValue("name");
				boolean hasFlag = false;
				for (int j = 0; j < groupArray.length; j++) {
					if (fname.equals(groupArray[j])) {
						groupFieldMap.put(fname, fieldItem);
					}
				}
				fieldItemList.remove(i);
				// Removes this field's name from the comma-separated sort order. With "a,b,c" and
				// field b, newSortStr is ",a,c" and the text becomes "a,c".
				String sortStr = sortPriority.getText();
				String[] sortArray = sortStr.split(",");
				String newSortStr = "";
				for (int k = 0; k < sortArray.length; k++) {
					if (!fname.equals(sortArray[k]))
						newSortStr = newSortStr + "," + sortArray[k];
				}
				sortPriority.setText(newSortStr.length() > 0 ? newSortStr.substring(1) : "");
			}
			// Kept fields are re-added in groupFiles order, not in their original file order.
			for (int j = 0; j < groupArray.length; j++) {
				Element groupField = groupFieldMap.get(groupArray[j]);
				if (groupField != null) {
					groupItems.addContent(groupField);
				}
			}
			// The selected names go first: with groupFiles "b,a" and remaining "c" the result is
			// "b,a,c", and with nothing remaining it is "b,a".
			String sortStr = sortPriority.getText();
			if (!"".equals(sortStr)) {
				sortStr = groupFiles + "," + sortStr;
			} else {
				sortStr = groupFiles;
			}
			sortPriority.setText(sortStr);
			configStr = documentToString(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configStr;
	}

	/**
	 * Replaces the first commonJson and querys children: commonJson gets the raw text and querys
	 * its Base64 encoding. The whole document is then written to path in raw UTF-8 format, and a
	 * write error is only printed.
	 */
	private void saveReportDocument(String commonjson, Document doc, String path) {

		Element root = doc.getRootElement();
		// 通用查询字段
		Element element = root.getChild("commonJson");
		if (element != null) {
			root.removeChild("commonJson");
		}
		Element commonQuery = new Element("commonJson");
		commonQuery.setText(commonjson);
		root.addContent(commonQuery);

		// 查询字段
		Element querysElement = root.getChild("querys");
		if (querysElement != null) {
			root.removeChild("querys");
		}
		Element querys = new Element("querys");
		querys.setText(com.ixrotor.common.util.Base64Util.Base64Encode(commonjson));
		root.addContent(querys);
		try (FileOutputStream out = new FileOutputStream(path)) {
			Format format = Format.getRawFormat();
			format.setEncoding("UTF-8");
			XMLOutputter output = new XMLOutputter(format);
			output.output(doc, out);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	protected void addCommonQueryToDoc(String query, Document doc) {

		// A null or blank query adds nothing. If parsing fails or the sql or value keys are
		// missing, the original text is encoded unchanged, because query is reassigned only after
		// the loop completes.
		if (query == null || "".equals(query.trim())) {
			return;
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(query);
			// 去掉所有值中的表名前缀
			JSONArray sqlJSON = jo.getJSONArray("sql");
			for (int i = 0; i < sqlJSON.length(); i++) {
				JSONObject jsonObjMcro = (JSONObject) sqlJSON.get(i);
				String value = jsonObjMcro.getString("value");
				value = removeTablePrefixes(value, doc);
				jsonObjMcro.put("value", value);
			}
			query = jo.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Element root = doc.getRootElement();
		Element commonQuery = new Element("commonQueryCondition");
		commonQuery.setText(com.ixrotor.common.util.Base64Util.Base64Encode(query));
		root.addContent(commonQuery);
	}

	private String removeTablePrefixes(String value, Document doc) {

		Element root = doc.getRootElement();
		Element datasets = root.getChild("datasets");
		// Uses the first dataset under datasets, or one directly under the root when there is no
		// datasets element.
		Element dataset = null;
		if (datasets != null) {
			dataset = datasets.getChild("dataset");
		} else {
			dataset = root.getChild("dataset");
		}
		List<Element> tableList = dataset.getChildren("table");
		for (Element table : tableList) {
			String tableName = table.getAttributeValue("name");
			// Every "tableName." occurrence is removed: with table ORDERS, "ORDERS.ID=1" becomes
			// "ID=1".
			value = value.replace(tableName + ".", "");
		}

		return value;
	}

	private String documentToString(Object doc) throws Exception {
		/** 输出xml时，换行，缩进 **/
		XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// 将 jdom 文档打包到字节数组流中
		String xmlStr = "";
		try {
			if (doc instanceof Document) {
				xo.output((Document) doc, bo);
			} else {
				xo.output((Element) doc, bo);
			}
			xmlStr = bo.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			try {
				bo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xmlStr;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Decodes a fixed sample string with Base64Util and prints the result to standard output.
	 */
	public static void main(String[] args) {
		String aa = "eyJhcmdzIjoiIiwibWFjcm9zIjpbXSwic3FsIjpbeyJkc05hbWUiOiJkZW1vX_iuouWNleaVsOaNrl`lj4LmlbAiLCJ2YWx1ZSI6IuWPkei0p_WcsOWdgD0xIGFuZCAgMT0xICBhbmQgIDE9MSAgYW5kICAxPTEgIn1dfQ,,";
		System.out.println(Base64Util.Base64Decode(aa));

	}

}
