/*
 * Backs a data set debugging front end by reading Base64-encoded request values and returning
 * Base64-encoded text. Most calls gather a data set's XML definition, its SQL, its parameters and
 * its macros from one of several sources: posted XML, a named data set, a report resource or a
 * saved debug file. They join these into one string. Top-level fields are separated by "_|_", list
 * items by ";" and the fields of an item by "-_-". Debug configurations are stored as files ending
 * in "_debug.xml" in the data set XML directory. File names and paths from the request are checked
 * by isPlainFileName or hasParentSegment first, and a failed check yields an empty encoded result.
 */
package com.ixrotor.utils;

import com.runqian.mis2.util.ResUtil;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.vo.Macro;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetConfigManager;
import com.ixrotor.ngr.data.managers.DataSetTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and is used without instances.
 */
public abstract class DataSetDebugUtil {
	/**
	 * Numbers new debug file names in saveDebugInfo. It is read and incremented only while holding
	 * the class lock, so concurrent saves get different numbers; it starts again at 0 each time
	 * the class is loaded.
	 */
	public static long suffix = 0;

	/**
	 * 从数据集xml中获取sql、参数和宏，拼接后返回给前端
	 */
	public static String calcDataSet(HttpServletRequest request) {
		String rlt = "";
		// The posted data set definition, decoded from the request value under the key "xmlInfo".
		String xmlInfo = Base64Util.Base64Decode("xmlInfo", request);
		try {
			String dataSetContent = xmlInfo;
			String sql = getSqlFromContent(dataSetContent);
			List paramList = DataSetTools.getDataSetParams(dataSetContent);
			String paramStr = buildParamString(paramList);
			// Macros here come from the XML content alone, unlike getDataSetInfo, which looks them
			// up by source and set name.
			List macroList = DataSetTools.getDataSetMacros(dataSetContent);
			String macroStr = buildMacroString(macroList);
			// The leading "_|_" leaves an empty first field where other calls put a name, e.g.
			// "_|_<xml>_|_select ..._|_<params>_|_<macros>".
			rlt = "_|_" + dataSetContent + "_|_" + sql + "_|_"
					+ paramStr + "_|_" + macroStr;
		} catch (Exception e) {
			e.printStackTrace();
			// The trace is also captured as text and becomes the result, so the front end receives
			// the error in the same Base64 wrapper as normal data.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			rlt = sw.toString();
		}

		return Base64Util.Base64Encode(rlt);
	}

	public static String getDataSetInfo(HttpServletRequest request) {
		String rlt = "";

		String fileName = Base64Util.Base64Decode("fileName", request);
		// The file name is expected as "source.set", e.g. "orders.daily" gives source "orders" and
		// set "daily", and any further dotted parts are dropped. A name with no dot makes index 1
		// fail here, before the try block, so that exception reaches the caller.
		String dataSourceName = fileName.split("\\.")[0];
		String dataSetName = fileName.split("\\.")[1];
		try {
			String dataSetContent = DataSetTools.getDataSetConfigContent(
					dataSourceName, dataSetName);
			String sql = getSqlFromContent(dataSetContent);
			List paramList = DataSetTools.getDataSetParams(dataSetContent);
			String paramStr = buildParamString(paramList);
			// Macros are looked up by data source and data set name rather than parsed from the
			// content.
			List macroList = DataSetTools.getDataSetMacros(dataSourceName,
					dataSetName, false);
			String macroStr = buildMacroString(macroList);
			rlt = fileName + "_|_" + dataSetContent + "_|_" + sql + "_|_"
					+ paramStr + "_|_" + macroStr;
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			rlt = sw.toString();
		}

		return Base64Util.Base64Encode(rlt);
	}

	public static String getDebugDataForComplexSql(HttpServletRequest request)
			throws Exception {
		String rlt = "";

		// Nothing in this method is caught, so any failure while reading or parsing the request's
		// data set propagates to the caller.
		String dataSetContent = DataSetTools.getDataSetContent(request);
		String sql = getSqlFromContent(dataSetContent);
		List paramList = DataSetTools.getDataSetParams(dataSetContent);
		String paramStr = buildParamString(paramList);
		List macroList = DataSetTools.getDataSetMacros(request, false);
		String macroStr = buildMacroString(macroList);
		// In place of a file name, the first field is the dataSourceName value plus "-_-" and the
		// fixed label "临时调试数据集".
		rlt = Base64Util.Base64Decode("dataSourceName", request) + "-_-"
				+ "临时调试数据集" + "_|_" + dataSetContent + "_|_" + sql + "_|_"
				+ paramStr + "_|_" + macroStr;

		return Base64Util.Base64Encode(rlt);
	}

	public static String getDataSetList(HttpServletRequest request) {
		String rlt = "";
		IDBManager dbMgr = null;
		IDataSetManager dsMgr = null;
		IAliasManager aliasMgr = null;

		try {
			// All three managers are released in finally if they were created, so any made before
			// a failure are still released.
			dbMgr = DataManagerUtils.newDBManager();
			dsMgr = DataManagerUtils.newDSManager();
			aliasMgr = AliasManagerUtils.newAliasManager();
			String lang = (String) request.getAttribute("language");
			List<String> dataSourceNameList = dbMgr.getDataSources(request);
			String labelStr = "";
			String dataStr = "";
			for (String dataSourceName : dataSourceNameList) {
				// The data source with this literal name is left out of the list.
				if ("其他数据源".equals(dataSourceName)) {
					continue;
				}
				String dataSourceAlias = aliasMgr.getDataSourceAlias(
						dataSourceName, lang);
				List<String> dataSetNameList = dsMgr.getDataSets(request,
						dataSourceName);
				for (String dataSetName : dataSetNameList) {
					String dataSetAlias = aliasMgr.getDataSetAlias(
							dataSourceName, dataSetName, lang);
					// Labels and names are built as two parallel comma lists, so item i of one
					// matches item i of the other.
					labelStr += dataSourceAlias + "." + dataSetAlias + ",";
					dataStr += dataSourceName + "." + dataSetName + ",";
				}
			}
			// The trailing commas are trimmed and the lists joined, e.g.
			// "LabelA.SetA,LabelB.SetB-_-srcA.setA,srcB.setB". When there are no data sets or an
			// exception occurs, the result stays empty.
			if (!"".equals(labelStr)) {
				labelStr = labelStr.substring(0, labelStr.length() - 1);
				dataStr = dataStr.substring(0, dataStr.length() - 1);
				rlt = labelStr + "-_-" + dataStr;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (aliasMgr != null)
				aliasMgr.release();
			if (dsMgr != null)
				dsMgr.release();
			if (dbMgr != null)
				dbMgr.release();
		}

		return Base64Util.Base64Encode(rlt);
	}

	@SuppressWarnings("deprecation")
	public static String getDebugInfo(HttpServletRequest request) {
		String rlt = "";

		String fileName = Base64Util.Base64Decode("fileName", request);
		// Only a bare name is accepted, so the joined path names an entry directly inside the data
		// set XML directory; otherwise an empty encoded string is returned.
		if (!isPlainFileName(fileName)) {
			return Base64Util.Base64Encode(rlt);
		}

		rlt = ReadFile.getCustomFileContent(NGRPathUtils.getDataSetXMLFilePath() + fileName);

		return Base64Util.Base64Encode(rlt);
	}

	public static String getDebugNameList(HttpServletRequest request) {
		String rlt = "";
		IDataReader reader = null;

		try {
			reader = IOManagerUtils.getReader();
			List<String> fileList = reader.getFileList(NGRPathUtils.getDataSetXMLFilePath());
			for (String filePath : fileList) {
				// The part after the last "/" is taken as the file name, and only names ending in
				// "_debug.xml" are kept, joined by commas.
				String[] temps = filePath.split("/");
				String fileName = "";
				if (temps.length >= 1) {
					fileName = temps[(temps.length - 1)];
				}
				if (fileName.endsWith("_debug.xml")) {
					rlt = rlt + fileName + ",";
				}
			}
			if (!"".equals(rlt))
				rlt = rlt.substring(0, rlt.length() - 1);
		} finally {
			if (reader != null)
				reader.close();
		}

		return Base64Util.Base64Encode(rlt);
	}

	/**
	 * 保存配置信息
	 */
	@SuppressWarnings("deprecation")
	public static String saveDebugInfo(HttpServletRequest request) {
		String rlt = "";
		String fileName = Base64Util.Base64Decode("fileName", request);
		String configXML = Base64Util.Base64Decode("configXML", request);
		// The name is checked before any path is built from it.
		if (!isPlainFileName(fileName)) {
			return Base64Util.Base64Encode(rlt);
		}

		IDataWriter dw = null;
		Writer out = null;
		OutputStream os = null;
		String filePath = "";
		synchronized (DataSetDebugUtil.class) {
			// A name that already ends in "_debug.xml" is reused, so that file is written again.
			// Any other name is numbered, e.g. "sales" with suffix 3 becomes "sales_3_debug.xml"
			// and leaves suffix at 4.
			if (fileName.endsWith("_debug.xml")) {
				filePath = NGRPathUtils.getDataSetXMLFilePath() + fileName;
			} else {
				filePath = NGRPathUtils.getDataSetXMLFilePath() + fileName + "_"
						+ (suffix++) + "_debug.xml";
			}
		}
		try {
			dw = IOManagerUtils.getWriter();
			os = dw.getOutputStream(filePath);
			// The XML is written as UTF-8 bytes. The result becomes "success" only after the write
			// returns, so an IOException leaves it empty.
			os.write(configXML.getBytes("UTF-8"));
			rlt = "success";
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
				// The stream is closed before the writer that supplied it.
				if (os != null)
					os.close();
				if (dw != null)
					dw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return Base64Util.Base64Encode(rlt);
	}

	@SuppressWarnings("deprecation")
	public static String chooseCommonQuery(HttpServletRequest request) {
		String rlt = "";
		String filePath = Base64Util.Base64Decode("filePath", request);

		String contextPath = request.getContextPath();
		// Strips everything up to the first occurrence of the context path, e.g. context "/app"
		// and "/app/res/q.txt" give "/res/q.txt". String.split treats contextPath as a regular
		// expression.
		if (!"".equals(contextPath) && filePath.contains(contextPath)) {
			filePath = filePath.split(contextPath)[1];
		}
		// Paths with a ".." segment or a NUL character are refused before any read.
		if (hasParentSegment(filePath)) {
			return Base64Util.Base64Encode(rlt);
		}
		rlt = ReadFile.getCustomFileContent(filePath);

		// A trailing ";" is dropped, then the second "|_|"-separated field is returned, e.g.
		// "name|_|select 1;" gives "select 1". Content without "|_|" makes index 1 fail.
		if (rlt.endsWith(";")) {
			rlt = rlt.substring(0, rlt.length() - 1);
		}
		rlt = rlt.split("\\|_\\|")[1];

		return Base64Util.Base64Encode(rlt);
	}

	public static void main(String[] args) {
	}

	private static boolean isPlainFileName(String name) {
		// Accepts only a non-empty name with no "/", "\" or NUL that is not "." or "..".
		return name != null && name.length() > 0 && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

	/**
	 * A null path yields false, so it is not refused here. A segment counts as ".." after
	 * trimming, so "a/ ../b" gives true but "a/..b" gives false.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		if (path.indexOf('\0') >= 0) {
			return true;
		}
		for (String part : path.split("[/\\\\]")) {
			if ("..".equals(part.trim())) {
				return true;
			}
		}
		return false;
	}

	public static String chooseRes(HttpServletRequest request) {
		String rlt = "";
		String resID = Base64Util.Base64Decode("resID", request);
		String resName = Base64Util.Base64Decode("resName", request);
		String resPath = Base64Util.Base64Decode("resPath", request);
		if (hasParentSegment(resPath)) {
			return Base64Util.Base64Encode(rlt);
		}

		// A resID that is not an integer makes Integer.valueOf throw, and that is not caught.
		// Types outside the four handled below leave rlt empty, so the result is just
		// "resName_|_".
		int resType = ResUtil.getResType(Integer.valueOf(resID));
		if ((12 == resType) || (14 == resType)) {
			// For these types the definition is read from the ".xml" file beside a ".raq" path,
			// e.g. "/r/a.raq" becomes "/r/a.xml".
			if (resPath.endsWith(".raq")) {
				resPath = resPath.substring(0, resPath.length() - 4) + ".xml";
			}
			Document doc = readDocument(resPath);
			if (doc == null) {
				return Base64Util.Base64Encode(resName + "_|_" + rlt);
			}
			Element root = doc.getRootElement();
			// The data set XML is the text of the root's "realDataset" child.
			String dataSetContent = root.getChildText("realDataset");

			String sql = getSqlFromContent(dataSetContent);
			List paramList = DataSetTools.getDataSetParams(dataSetContent);
			String paramStr = buildParamString(paramList);
			List macroList = DataSetTools.getDataSetMacros(dataSetContent);
			String macroStr = buildMacroString(macroList);
			rlt = dataSetContent + "_|_" + sql + "_|_" + paramStr + "_|_"
					+ macroStr;
		} else if ((13 == resType) || (18 == resType)) {
			InputStream is = null;
			try {
				is = openStream(resPath);
				ReportDefine rd = (ReportDefine) ReportUtils.read(is);
				DataSetMetaData dsmd = rd.getDataSetMetaData();

				String dataSourceName = "";
				String dataSetName = "";
				// Only the first data set config is used. With no configs, both names stay "" and
				// the lookups below receive empty names.
				for (int i = 0; i < dsmd.getDataSetConfigCount(); i++) {
					DataSetConfig dataSetConfig = dsmd.getDataSetConfig(i);
					dataSourceName = dataSetConfig.getDataSourceName();
					dataSetName = dataSetConfig.getName();
					break;// 只处理第一个
				}
				String dataSetContent = DataSetTools
						.getDataSetXMLInfoByReportDefine(rd, dataSourceName,
								dataSetName);
				String sql = getSqlFromContent(dataSetContent);
				List paramList = DataSetTools.getDataSetParams(dataSetContent);
				String paramStr = buildParamString(paramList);
				List macroList = DataSetTools.getDataSetMacros(dataSetContent);
				// Private macros from the report's custom properties are appended after those
				// parsed from the content.
				addPrivateMacros(rd, dataSourceName, dataSetName, macroList);
				String macroStr = buildMacroString(macroList);
				rlt = dataSetContent + "_|_" + sql + "_|_" + paramStr + "_|_"
						+ macroStr;
			} catch (Exception e) {
				// On any failure rlt stays empty, so the caller gets "resName_|_".
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		rlt = resName + "_|_" + rlt;

		return Base64Util.Base64Encode(rlt);
	}

	/**
	 * 添加私有宏
	 */
	private static void addPrivateMacros(ReportDefine rd,
			String dataSourceName, String dataSetName, List macroList) {
		try {
			// Looks in the "dsFeature" array of the report's "dataSetConfigJSON" property for the
			// first entry whose dataSourceName and name match. The loop stops at that entry even
			// if it is not private. If the entry's roleType is "private" and its complexSQL is
			// non-empty, complexSQL is parsed and one Macro is added per element of its "macros"
			// array. A missing key or bad JSON is printed and swallowed, and macros added before
			// the error stay in the list.
			Map customPropertiesMap = rd.getCustomProperties();
			if (customPropertiesMap != null
					&& customPropertiesMap.get("dataSetConfigJSON") != null) {
				String dataSetConfigJSON = (String) customPropertiesMap
						.get("dataSetConfigJSON");
				JSONObject dataSetConfigJSONObject = new JSONObject(
						dataSetConfigJSON);
				JSONArray jsonArray = dataSetConfigJSONObject
						.getJSONArray("dsFeature");
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String tempDatasourceName = jsonObject
								.getString("dataSourceName");
						String tempDsName = jsonObject.getString("name");
						if (dataSourceName.equals(tempDatasourceName)
								&& dataSetName.equals(tempDsName)) {
							String roleType = jsonObject.getString("roleType");
							String complexSQL = jsonObject
									.getString("complexSQL");
							if ("private".equals(roleType)
									&& !"".equals(complexSQL)) {
								JSONObject macroObject = new JSONObject(
										complexSQL);
								JSONArray macroArray = macroObject
										.getJSONArray("macros");
								for (int k = 0; k < macroArray.length(); k++) {
									JSONObject marcoObject = macroArray
											.getJSONObject(k);
									Macro macro = new Macro();
									macro.setMacroName(marcoObject
											.getString("macro"));
									// Type "2" makes buildMacroString leave the value slot empty.
									// The whole element JSON is stored as the value.
									macro.setType("2");
									macro.setValue(marcoObject.toString());
									macroList.add(macro);
								}
							}
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String buildParamString(List list) {
		String rlt = "";
		// Each parameter becomes "name-_-type-_-dataType-_-base64(value)-_--_-param", and items
		// are joined by ";" with no trailing separator. Parameters that are not from the data set
		// get "非数据集" prefixed to their type. An empty list yields "".
		for (int i = 0; i < list.size(); i++) {
			Param param = (Param) list.get(i);
			String temp = "";
			temp += param.getParamName() + "-_-";
			if (param.isDsParam())
				temp += param.getParamType() + "-_-";
			else {
				temp += "非数据集" + param.getParamType() + "-_-";
			}
			temp += param.getDataType() + "-_-";
			temp += Base64Util.Base64Encode(param.getValue()) + "-_-";
			temp += "-_-";
			temp += "param";

			rlt += temp;
			if (i != list.size() - 1)
				rlt = rlt + ";";
		}
		return rlt;
	}

	private static String buildMacroString(List list) {
		String rlt = "";
		// Each macro becomes "name-_-type-_--_-base64(value)-_--_-macro". A type "2" macro leaves
		// the value slot empty, giving "name-_-2-_--_--_--_-macro".
		for (int i = 0; i < list.size(); i++) {
			Macro macro = (Macro) list.get(i);
			String temp = "";
			temp += macro.getMacroName() + "-_-";
			temp += macro.getType() + "-_-";
			temp += "-_-";
			if ("2".equals(macro.getType()))
				temp += "-_-";
			else {
				temp += Base64Util.Base64Encode(macro.getValue()) + "-_-";
			}
			temp += "-_-";
			temp += "macro";

			rlt += temp;
			if (i != list.size() - 1)
				rlt = rlt + ";";
		}
		return rlt;
	}

	private static InputStream toInputStream(String sInputString) {
		// Null or blank input returns null instead of a stream. Otherwise the stream holds the
		// UTF-8 bytes of the string.
		if (sInputString == null || sInputString.trim().equals("")) {
			return null;
		}

		try {
			ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
					sInputString.getBytes("UTF-8"));
			return tInputStringStream;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	private static Document buildDocument(InputStream is) throws UnsupportedEncodingException, JDOMException, IOException {
		if (is == null) {
			Logger.error("数据集文件输入流为空!");
		}
		// Non-validating parser with external general and parameter entities switched off, so
		// entity references are not loaded from outside the document. A null stream is only
		// logged, and building from it then throws.
		SAXBuilder builder = new SAXBuilder(false);
		// 禁止解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
		return doc;
	}

	/**
	 * Returns the SQL for CSQL, SQL and procedure configs, "无" for custom, XML, text and builtin
	 * configs, and "" for any other config type. Unparsable or blank content is printed and also
	 * yields "".
	 */
	private static String getSqlFromContent(String content) {
		String rlt = "";
		InputStream is = null;

		try {
			is = toInputStream(content);
			Document doc = buildDocument(is);
			DataSetConfig dataSetConfig = DataSetConfigManager
					.getDataSetConfig(doc);
			if ((dataSetConfig instanceof CSQLDataSetConfig))
				rlt = ((CSQLDataSetConfig) dataSetConfig).getSQL();
			else if ((dataSetConfig instanceof SQLDataSetConfig))
				rlt = ((SQLDataSetConfig) dataSetConfig).getSQL();
			else if ((dataSetConfig instanceof ProcDataSetConfig))
				rlt = ((ProcDataSetConfig) dataSetConfig).getSQL();
			else if ((dataSetConfig instanceof CustomDataSetConfig))
				rlt = "无";
			else if ((dataSetConfig instanceof XMLDataSetConfig))
				rlt = "无";
			else if ((dataSetConfig instanceof TxtDataSetConfig))
				rlt = "无";
			else if ((dataSetConfig instanceof BuiltinDataSetConfig))
				rlt = "无";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return rlt;
	}

	private static String toXmlString(Object doc) throws Exception {
		XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
		String xmlStr = "";
		try {
			if ((doc instanceof Document))
				xo.output((Document) doc, bo);
			else {
				xo.output((Element) doc, bo);
			}
			xmlStr = bo.toString("UTF-8");
		} catch (java.io.IOException e) {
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

	/**
	 * Returns null when the path cannot be opened or parsed, and closes the stream either way.
	 */
	private static Document readDocument(String path) {
		Document rlt = null;
		InputStream is = null;
		try {
			is = openStream(path);
			rlt = parseDocument(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}

	private static Document parseDocument(InputStream is) {
		Document doc = null;
		try {
			// Uses the same parser settings as buildDocument, but returns null on failure instead
			// of throwing.
			SAXBuilder builder = new SAXBuilder(false);
			// 禁止解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builder.build(new InputStreamReader(is, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	private static InputStream openStream(String path) throws Exception {
		InputStream is = null;
		IDataReader dr = null;
		try {
			// The stream comes from the shared IO reader. Failures are printed and rethrown as a
			// plain Exception carrying the original message.
			dr = IOManagerUtils.getReader();
			is = dr.getInputStream(path);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			if (dr != null)
				dr.close();
		}
		return is;
	}
}
