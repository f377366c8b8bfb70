/*
 * Helpers shared by data set parsers that turn a designer's XML configuration into attributes on a
 * dom4j datasource element. A subclass turns a string into a stream with getStringStream and
 * parses it to a JDOM root with getDataSetConfigRootElement. It flattens the root's parameters and
 * macros into positional lists of delimited strings with getParamsList and getMacrosList, then
 * copies those lists onto the output element with addParamToDataSourceElement and
 * addMacroToDataSourceElement. addColumnToDataSourceElement adds one column child per column info,
 * filled from alias and data set managers it creates and releases itself. The index order each get
 * method produces must match the order the matching add method reads.
 */
package com.ixrotor.impl.parser;

import com.runqian.report4.dataset.ColInfoBase;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.interfaces.IDataSetParser;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDataSetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The default getDataSetInfoFromV5Designer returns null, so concrete parsers override it to
 * produce output.
 */
public abstract class AbstractDataSetParser implements IDataSetParser {
	/**
	 * A subclass that does not override this yields null instead of a data set description.
	 */
	public String getDataSetInfoFromV5Designer(
			HttpServletRequest request, List<ColInfoBase> colInfoBaseList) throws Exception {
		return null;
	}

	/**
	 * Flattens each parameter child of parameters into eleven parallel strings, one per attribute,
	 * joined by "_|_" in document order, so position n in every string belongs to the same
	 * parameter; two parameters a and b give the name string "a_|_b". The list order is name,
	 * type, default, desc, paramType, paramMode, showInCommonQuery, isDsParam, paramExp, edit
	 * style, outPutName, and addParamToDataSourceElement reads it by index. Without a parameters
	 * child the list is empty; with one but no parameter children it holds eleven empty strings.
	 */
	protected List<String> getParamsList(Element rootElement) {
		List<String> rlt = new ArrayList<String>();
		if (rootElement.getChild("parameters") != null) {
			org.jdom.Element params = rootElement.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			StringBuffer defaultValueBuffer = new StringBuffer();
			StringBuffer typeValueBuffer = new StringBuffer();
			StringBuffer nameValueBuffer = new StringBuffer();
			StringBuffer expValueBuffer = new StringBuffer();
			StringBuffer descValueBuffer = new StringBuffer();
			StringBuffer paramTypeBuffer = new StringBuffer();
			StringBuffer paramModeBuffer = new StringBuffer();
			StringBuffer showInCommonQueryBuffer = new StringBuffer();
			StringBuffer isDsParamBuffer = new StringBuffer();
			StringBuffer eidtStyleBuffer = new StringBuffer();
			StringBuffer outPutNameBuffer = new StringBuffer();
			for (int f = 0; f < paramsList.size(); f++) {
				org.jdom.Element param = (org.jdom.Element) paramsList.get(f);
				String defaultValue = param.getAttributeValue("defaultValue");
				String typeValue = param.getAttributeValue("type");
				String paramName = param.getText();
				String paramExp = param.getAttributeValue("paramExp");
				String descValue = param.getAttributeValue("desc");
				String paramType = param.getAttributeValue("paramType");
				String paramMode = param.getAttributeValue("paramMode");
				String outPutName = param.getAttributeValue("outPutName");
				// Both flags start as "true" and become "false" only on an exact "false" attribute
				// value, so a missing or other value stays true.
				String showInCommonQuery = "true";
				String eidtStyle = getEditStyleText(param);
				String isDsParam = "true";
				if ("false".equals(param.getAttributeValue("showInCommonQuery"))) {
					showInCommonQuery = "false";
				}
				if ("false".equals(param.getAttributeValue("isDsParam"))) {
					isDsParam = "false";
				}
				String newParamName = paramName;
				// Only a single leading @ is stripped, so "@id" becomes "id"; an @ elsewhere is
				// kept.
				if (paramName.indexOf("@") == 0) {
					newParamName = paramName.substring(1, paramName.length());
				}
				// A null, empty or literal "null" expression becomes empty so the @ check below
				// never meets null.
				if (paramExp == null || "null".equals(paramExp) || "".equals(paramExp)) {
					paramExp = "";
				}
				String newParamExp = paramExp;
				if (paramExp.indexOf("@") == 0) {
					newParamExp = paramExp.substring(1, paramExp.length());
				}
				// Every parameter but the last gets a trailing separator, so the joined strings
				// never end in "_|_". Attributes other than defaultValue are appended through
				// string concatenation, so a missing one appears as the text "null".
				if (f != paramsList.size() - 1) {
					if (defaultValue == null || "".equals(defaultValue)) {
						defaultValue = "";
					}
					defaultValueBuffer.append(defaultValue + "_|_");
					typeValueBuffer.append(typeValue + "_|_");
					nameValueBuffer.append(newParamName + "_|_");
					descValueBuffer.append(descValue + "_|_");
					paramTypeBuffer.append(paramType + "_|_");
					paramModeBuffer.append(paramMode + "_|_");
					showInCommonQueryBuffer.append(showInCommonQuery + "_|_");
					isDsParamBuffer.append(isDsParam + "_|_");
					expValueBuffer.append(newParamExp + "_|_");
					eidtStyleBuffer.append(eidtStyle + "_|_");
					outPutNameBuffer.append(outPutName + "_|_");
				} else {
					defaultValueBuffer.append(defaultValue == null ? "" : defaultValue);
					typeValueBuffer.append(typeValue);
					nameValueBuffer.append(newParamName);
					descValueBuffer.append(descValue);
					paramTypeBuffer.append(paramType);
					paramModeBuffer.append(paramMode);
					showInCommonQueryBuffer.append(showInCommonQuery);
					isDsParamBuffer.append(isDsParam);
					expValueBuffer.append(newParamExp);
					eidtStyleBuffer.append(eidtStyle);
					outPutNameBuffer.append(outPutName);
				}
			}
			// This adding order fixes the indexes that addParamToDataSourceElement reads.
			rlt.add(nameValueBuffer.toString());
			rlt.add(typeValueBuffer.toString());
			rlt.add(defaultValueBuffer.toString());
			rlt.add(descValueBuffer.toString());
			rlt.add(paramTypeBuffer.toString());
			rlt.add(paramModeBuffer.toString());
			rlt.add(showInCommonQueryBuffer.toString());
			rlt.add(isDsParamBuffer.toString());
			rlt.add(expValueBuffer.toString());
			rlt.add(eidtStyleBuffer.toString());
			rlt.add(outPutNameBuffer.toString());
		}
		return rlt;
	}

	/**
	 * Prefers a direct editStyle attribute; otherwise, only when editStyleConfigArg exists, it
	 * turns single quotes in that argument into double quotes, joins edit, editArg,
	 * editStyleConfig and the argument with "-_-", and Base64-encodes the result. With neither
	 * attribute it returns an empty string.
	 */
	private String getEditStyleText(org.jdom.Element param) {
		String rlt = "";
		String editStyle = param.getAttributeValue("editStyle");
		if (editStyle != null) {
			rlt = editStyle;
		} else {
			String edit = param.getAttributeValue("edit");
			String editArg = param.getAttributeValue("editArg");
			String editStyleConfig = param.getAttributeValue("editStyleConfig");
			String editStyleConfigArg = param.getAttributeValue("editStyleConfigArg");
			if (editStyleConfigArg != null) {
				editStyleConfigArg = editStyleConfigArg.replaceAll("'", "\"");
				rlt = Base64Util.Base64Encode(edit + "-_-" + editArg + "-_-" + editStyleConfig + "-_-" + editStyleConfigArg);
			}
		}
		return rlt;
	}

	/**
	 * 得到宏定义的信息
	 */
	protected List<String> getMacrosList(Element rootElement) {
		// Builds six "_|_"-joined strings for the macro children in the same positional way as
		// getParamsList: name, default, desc, macroType, showInCommonQuery, editStyle. Unlike
		// parameters, showInCommonQuery and editStyle are copied raw with no default value.
		List<String> rlt = new ArrayList<String>();
		if (rootElement.getChild("macros") != null) {
			org.jdom.Element params = rootElement.getChild("macros");
			List macrosList = params.getChildren("macro");
			StringBuffer defaultValueBuffer = new StringBuffer();
			StringBuffer nameValueBuffer = new StringBuffer();
			StringBuffer descValueBuffer = new StringBuffer();
			StringBuffer macroTypeBuffer = new StringBuffer();
			StringBuffer showInCommonQueryBuffer = new StringBuffer();
			StringBuffer editStyleBuffer = new StringBuffer();
			for (int f = 0; f < macrosList.size(); f++) {
				org.jdom.Element param = (org.jdom.Element) macrosList.get(f);
				String defaultValue = param.getAttributeValue("defaultValue");
				String macroName = param.getText();
				String descValue = param.getAttributeValue("desc");
				String macroType = param.getAttributeValue("macroType");
				String showInCommonQuery = param.getAttributeValue("showInCommonQuery");
				String editStyle = param.getAttributeValue("editStyle");
				if (f != macrosList.size() - 1) {
					if (defaultValue == null || "".equals(defaultValue)) {
						defaultValue = "";
					}
					defaultValueBuffer.append(defaultValue + "_|_");
					nameValueBuffer.append(macroName + "_|_");
					descValueBuffer.append(descValue + "_|_");
					macroTypeBuffer.append(macroType + "_|_");
					showInCommonQueryBuffer.append(showInCommonQuery + "_|_");
					editStyleBuffer.append(editStyle + "_|_");
				} else {
					defaultValueBuffer.append(defaultValue == null ? "" : defaultValue);
					nameValueBuffer.append(macroName);
					descValueBuffer.append(descValue);
					macroTypeBuffer.append(macroType);
					showInCommonQueryBuffer.append(showInCommonQuery);
					editStyleBuffer.append(editStyle);
				}
			}
			// The list stays empty when the joined names are empty, for example with no macro
			// children, which makes addMacroToDataSourceElement write empty attributes.
			if (!"".equals(nameValueBuffer.toString())) {
				rlt.add(nameValueBuffer.toString());
				rlt.add(defaultValueBuffer.toString());
				rlt.add(descValueBuffer.toString());
				rlt.add(macroTypeBuffer.toString());
				rlt.add(showInCommonQueryBuffer.toString());
				rlt.add(editStyleBuffer.toString());
			}
		}
		return rlt;
	}

	/**
	 * Returns the string's UTF-8 bytes as a stream, or null for null or whitespace-only input or
	 * when encoding fails; getDataSetConfigRootElement reads the stream back as UTF-8.
	 */
	protected static InputStream getStringStream(String sInputString) {
		if (sInputString != null && !sInputString.trim().equals("")) {
			try {
				ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(sInputString.getBytes("UTF-8"));
				return tInputStringStream;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	protected static Element getDataSetConfigRootElement(
			InputStream is) throws UnsupportedEncodingException,
			JDOMException, IOException {
		// Builds without validation, with external general and parameter entities turned off, and
		// reads the stream as UTF-8 to match getStringStream.
		SAXBuilder builder = new SAXBuilder(false);
		// 不解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
		if (doc == null)
			return null;
		org.jdom.Element root = doc.getRootElement();
		return root;
	}

	/**
	 * Copies the eleven strings from getParamsList onto the element by index. An empty list writes
	 * empty values except showInCommonQuery and isDsParam, which default to "true" as they do in
	 * getParamsList. A non-empty list must hold all eleven entries.
	 */
	protected void addParamToDataSourceElement(org.dom4j.Element dataSourceElement,
			List<String> paramsList)
			throws NumberFormatException {
		if (paramsList.size() == 0) {
			dataSourceElement.addAttribute("paramName", "");
			dataSourceElement.addAttribute("dataType", "");
			dataSourceElement.addAttribute("paramValue", "");
			dataSourceElement.addAttribute("paramDesc", "");
			dataSourceElement.addAttribute("paramType", "");
			dataSourceElement.addAttribute("paramMode", "");
			dataSourceElement.addAttribute("showInCommonQuery", "true");
			dataSourceElement.addAttribute("isDsParam", "true");
			dataSourceElement.addAttribute("paramExp", "");
			dataSourceElement.addAttribute("editStyle", "");
			dataSourceElement.addAttribute("outPutName", "");
		} else {
			dataSourceElement.addAttribute("paramName", paramsList.get(0));
			dataSourceElement.addAttribute("dataType", paramsList.get(1));
			dataSourceElement.addAttribute("paramValue", paramsList.get(2));
			dataSourceElement.addAttribute("paramDesc", paramsList.get(3));
			dataSourceElement.addAttribute("paramType", paramsList.get(4));
			dataSourceElement.addAttribute("paramMode", paramsList.get(5));
			dataSourceElement.addAttribute("showInCommonQuery", paramsList.get(6));
			dataSourceElement.addAttribute("isDsParam", paramsList.get(7));
			dataSourceElement.addAttribute("paramExp", paramsList.get(8));
			dataSourceElement.addAttribute("editStyle", paramsList.get(9));
			dataSourceElement.addAttribute("outPutName", paramsList.get(10));
		}
	}

	/**
	 * Works like addParamToDataSourceElement for the six macro strings; with an empty list every
	 * macro attribute, including macroShowInCommonQuery, is empty.
	 */
	protected void addMacroToDataSourceElement(org.dom4j.Element dataSourceElement,
			List<String> macrosList)
			throws NumberFormatException {
		if (macrosList.size() == 0) {
			dataSourceElement.addAttribute("macroName", "");
			dataSourceElement.addAttribute("macroValue", "");
			dataSourceElement.addAttribute("macroDesc", "");
			dataSourceElement.addAttribute("macroType", "");
			dataSourceElement.addAttribute("macroShowInCommonQuery", "");
			dataSourceElement.addAttribute("macroEditStyle", "");
		} else {
			dataSourceElement.addAttribute("macroName", macrosList.get(0));
			dataSourceElement.addAttribute("macroValue", macrosList.get(1));
			dataSourceElement.addAttribute("macroDesc", macrosList.get(2));
			dataSourceElement.addAttribute("macroType", macrosList.get(3));
			dataSourceElement.addAttribute("macroShowInCommonQuery", macrosList.get(4));
			dataSourceElement.addAttribute("macroEditStyle", macrosList.get(5));
		}
	}

	/**
	 * For each column info, adds a column child. Its value is the column title, or the column name
	 * when the title is null or empty. Its name is that title's field alias in the given language,
	 * or the title itself when the alias is empty. Display and edit settings come from the data
	 * set manager as @-separated strings keyed by the same title.
	 */
	protected void addColumnToDataSourceElement(String language, String dataSourceName,
			String dataSetName, org.dom4j.Element dataSourceElement, List<ColInfoBase> colInfoBaseList)
			throws Exception {
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		IAliasManager aliasManager = AliasManagerUtils.newAliasManager();
		try {
		for (ColInfoBase colInfoBase : colInfoBaseList) {
			String colName = colInfoBase.getColName();
			String colTitle = colInfoBase.getColTitle();
			colTitle = (colTitle == null || "".equals(colTitle)) ? colName : colTitle;
			//栏位别名
			String columnAlias = aliasManager.getDSFieldAlias(dataSourceName, dataSetName, colTitle, language);
			org.dom4j.Element columnElement = dataSourceElement.addElement("column");
			columnElement.addAttribute("value", colTitle);
			columnElement.addAttribute("type", "" + colInfoBase.getDataType());
			columnElement.addAttribute("name", "".equals(columnAlias) ? colTitle : columnAlias);
			//显示风格，引用的数据集,显示栏位
			String reference = dsMgr.getDataSetFieldShowValue(dataSourceName, dataSetName, colTitle);
			if ("".equals(reference)) {
				columnElement.addAttribute("disType", "");
				columnElement.addAttribute("disReferDataSet", "");
				columnElement.addAttribute("disDefine", "");
			} else {
				// The display setting is read as type@referenced data set@definition, so "a@b@c"
				// fills disType, disReferDataSet and disDefine in that order.
				String[] arr = reference.split("@");
				columnElement.addAttribute("disType", arr[0]);
				columnElement.addAttribute("disReferDataSet", arr[1]);
				columnElement.addAttribute("disDefine", arr[2]);
			}
			//editStyle
			String s2 = dsMgr.getEditStyle(dataSourceName, dataSetName, colTitle);
			// The edit style splits into editor, argument, config and config argument; double
			// quotes in the last part are backslash-escaped before being stored.
			if ("".equals(s2) || s2.split("@").length == 0) {

				columnElement.addAttribute("editor", "");
				columnElement.addAttribute("editorArg", "");
				columnElement.addAttribute("editorConfig", "");
				columnElement.addAttribute("editorConfigArg", "");
			} else {
				String[] arr = s2.split("@");
				columnElement.addAttribute("editor", arr[0]);
				columnElement.addAttribute("editorArg", arr[1]);
				columnElement.addAttribute("editorConfig", arr[2]);
				columnElement.addAttribute("editorConfigArg", arr[3].replace("\"", "\\\""));
			}
		}
		} finally {
			// Both managers are created per call and are released even when a lookup throws.
			aliasManager.release();
			dsMgr.release();
		}
	}

}
