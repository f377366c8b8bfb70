/*
 * Turns a dataset definition in XML into a DataSetInfo that carries a report dataset config.
 * parseDataSet reads the root element, picks a per-type parser from its "type" attribute, then
 * stamps the type, name and datasource onto the result. SQL datasets get their SELECT statement
 * assembled from table, select, compute, order and condition elements. Parameters come from
 * "parameters/parameter" elements whose text starts with "@", and macros from "macros/macro". Any
 * exception while parsing is printed and gives null.
 */
package com.ixrotor.ngr.data.model;

import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.ixrotor.flexdesigner.vo.Macro;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.data.DataSetInfo;
import com.ixrotor.ngr.data.DataSetType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DataSetFacotry {

	/**
	 * Value of a condition element's "type" attribute; it, or a missing attribute, means the
	 * element's "exp" is appended as is.
	 */
	private static final String SIMPLE_TYPE = "simple";

	/**
	 * Value of a condition element's "type" attribute that makes appendCondition recurse into the
	 * element's children as a nested group.
	 */
	private static final String COMPLEX_TYPE = "complex";

	public static String exportXML(DataSetConfig config) {
		return null;
	}

	/**
	 * 从输入XML流汇入数据集信息
	 * 
	 * @param xml
	 *            输入XML流
	 * @return 数据集信息DataSetInfo，如果出错则返回null
	 */
	public static DataSetInfo importXML(String xml) {
		return parseDataSet(new StringReader(xml));
	}

	/**
	 * 从输入流汇入数据集信息
	 * 
	 * @param stream
	 *            输入流，采用UTF-8字符集编码
	 * @return 数据集信息DataSetInfo，如果出错则返回null
	 */
	public static DataSetInfo importXML(InputStream stream) {
		DataSetInfo info = null;
		try {
			// The stream is decoded as UTF-8; a failure to build the reader is caught here, and
			// parse failures are already caught inside parseDataSet.
			info = parseDataSet(new InputStreamReader(stream, "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 解析数据集信息
	 * 
	 * @param reader
	 *            输入流
	 * @return 数据集信息DataSetInfo，如果出错则返回null
	 */
	private static DataSetInfo parseDataSet(Reader reader) {
		DataSetInfo info = null;
		try {
			SAXBuilder sax = new SAXBuilder();
			Document doc = sax.build(reader);
			Element root = doc.getRootElement();
			// A root element named "rows", in any letter case, yields null without reading a type.
			if ("rows".equals(root.getName().toLowerCase())) {
				return null;
			}
			// Matches are exact and case-sensitive, so "builtIn" selects the built-in parser but
			// "builtin" or a missing type falls through to parseCustomDataSet.
			String type = root.getAttributeValue("type");
			if ("sql".equals(type)) {
				info = parseSqlDataSet(root);
			} else if ("complex_sql".equals(type)) {
				info = parseComplexSqlDataSet(root);
			} else if ("proc".equals(type)) {
				info = parseProcDataSet(root);
			} else if ("xml".equals(type)) {
				info = parseXmlDataSet(root);
			} else if ("txt".equals(type)) {
				info = parseTxtDataSet(root);
			} else if ("builtIn".equals(type)) {
				info = parseBuiltinDataSet(root);
			} else if ("custom".equals(type)) {
				info = parseCustomDataSetWithClass(root);
			} else if ("excel".equals(type)) {
				info = parseExcelDataSet(root);
			} else { // 自定义数据集
				info = parseCustomDataSet(root);
			}
			if (info != null) {
				// Overwrites the TYPE_* value each parser set with the byte mapped from the raw
				// type string; the name is copied to both the info and its config.
				info.setType(DataSetType.getByteByString(type));
				String name = root.getAttributeValue("name");
				info.setName(name);
				info.getConfig().setName(name);
				String dataSrcName = root.getAttributeValue("datasource");
				info.getConfig().setDataSourceName(dataSrcName);
			}
		} catch (Exception e) {
			// Any exception, such as a NumberFormatException from a parameter attribute, discards
			// the half-built info so callers see only null.
			info = null;
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 解析自定义数据集
	 * 
	 * @param node
	 *            根节点
	 * @return 数据集信息DataSetInfo
	 */
	private static DataSetInfo parseCustomDataSet(Element node) {
		// Reads the factory class from the "customDataSetClass" attribute. Parameter names and
		// valueExp attributes are collected in two parallel arrays, so index i pairs a name with
		// its value; without a parameters element the argument arrays are never set.
		DataSetInfo info = new DataSetInfo();
		CustomDataSetConfig dsc = new CustomDataSetConfig();
		dsc.setFactoryClass(node.getAttributeValue("customDataSetClass"));
		// add the parameters
		Element paramsNode = node.getChild("parameters");
		if (paramsNode != null) {
			List<String> argNames = new ArrayList<String>();
			List<String> argValues = new ArrayList<String>();
			List params = paramsNode.getChildren("parameter");
			for (int i = 0; i < params.size(); i++) {
				Element p = (Element) params.get(i);
				argNames.add(p.getAttributeValue("name"));
				argValues.add(p.getAttributeValue("valueExp"));
			}
			dsc.setArgNames(argNames.toArray(new String[0]));
			dsc.setArgValues(argValues.toArray(new String[0]));
		}
		info.setType(DataSetType.TYPE_EXTEND);
		info.setConfig(dsc);
		return info;
	}

	private static DataSetInfo parseSqlDataSet(Element node) {
		DataSetInfo info = new DataSetInfo();
		SQLDataSetConfig dsc = new SQLDataSetConfig();
		// The SQL is assembled before the params are read, so parameter references in conditions
		// are kept as plain text of the expression.
		dsc.setSQL(buildSql(node, info));
		info.setConfig(dsc);
		info.setType(DataSetType.TYPE_SQL);
		List<Param> params = parseParams(node, info);
		// Clears the config's params first so that it holds exactly the parsed "@" parameters,
		// each with the byte parsed back from its stored paramType string.
		dsc.clearParams();
		for (int i = 0; i < params.size(); i++) {
			Param param = params.get(i);
			dsc.addParam(param.getParamName(), Byte.parseByte(param
					.getParamType()));
		}
		return info;
	}

	/**
	 * 根据XML结构构造SQL语句
	 * 
	 * @param node
	 *            - 根节点
	 * @return 构造的SQL语句
	 */
	private static String buildSql(Element node, DataSetInfo info) {
		List<String> tables = new ArrayList<String>();
		List<String> fields = new ArrayList<String>();
		List<String> orders = new ArrayList<String>();
		StringBuffer where = new StringBuffer();

		// Tables are taken in document order, and the select, compute and order entries of every
		// table are merged into shared lists. For example, <table name="t"><select field="a"
		// alias="x"/><order field="a" mode="desc"/></table> gives "SELECT a AS x FROM t ORDER BY a
		// desc".
		for (Object table : node.getChildren("table")) {
			Element tableNode = (Element) table;
			String tableName = tableNode.getAttributeValue("name");
			tables.add(tableName);
			addSelectFields(tableNode.getChildren("select"), fields);
			addComputeFields(tableNode.getChildren("compute"), fields);
			addOrderFields(tableNode.getChildren("order"), orders);
		}

		// build the condition expression recursively
		if (node.getChild("condition") != null) {
			appendCondition(node.getChild("condition").getChildren(), where);
		}

		String sql = composeSql(tables, fields, orders, where.toString());
		return sql;
	}

	/**
	 * 获取Select元素的内容并添加到fields里
	 * 
	 * @param nodes
	 *            Select节点的集合
	 * @param fields
	 *            SQL语句选择部分中要显示的字段集合
	 */
	private static void addSelectFields(List nodes, List<String> fields) {
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			Element select = (Element) nodes.get(i);
			String name = select.getAttributeValue("field");
			String alias = select.getAttributeValue("alias");
			// " AS alias" is added only for a non-empty alias; otherwise the field is selected
			// under its own name.
			if (alias != null && !"".equals(alias)) {
				name += " AS " + alias;
			}
			fields.add(name);
		}
	}

	/**
	 * 获取Compute元素的内容并添加到fields里
	 * 
	 * @param nodes
	 *            Compute节点的集合
	 * @param fields
	 *            SQL语句选择部分中要显示的字段集合
	 */
	private static void addComputeFields(List nodes, List<String> fields) {
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			Element compute = (Element) nodes.get(i);
			String exp = compute.getAttributeValue("exp");
			String alias = compute.getAttributeValue("alias");
			// A compute entry always takes the form "exp AS alias".
			fields.add(exp + " AS " + alias);
		}
	}

	/**
	 * 获取Order元素的内容并添加到orders里
	 * 
	 * @param nodes
	 *            Order节点的集合
	 * @param orders
	 *            SQL语句排序部分的字段集合
	 */
	private static void addOrderFields(List nodes, List<String> orders) {
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			Element order = (Element) nodes.get(i);
			String field = order.getAttributeValue("field");
			String mode = order.getAttributeValue("mode");
			// Without a mode the bare field is used, which leaves the ordering direction to the
			// database.
			orders.add(mode == null ? field : field + " " + mode);
		}
	}

	/**
	 * 根据XML节点构造SQL条件表达式
	 * 
	 * @param nodes
	 *            条件节点的集合
	 * @param where
	 *            SQL语句where部分的结果
	 */
	private static void appendCondition(List nodes, StringBuffer where) {
		where.append("(");
		// Each call wraps its nodes in one pair of parentheses, and the element name of every node
		// after the first, upper-cased, is the connective. For example, <and exp="a=1"/><or
		// exp="b=2"/> gives "(a=1 OR b=2 ) ", and the first node's name is ignored.
		if (nodes.isEmpty()) {
			where.append("1=1");
		} else {
			for (int i = 0; i < nodes.size(); i++) {
				Element node = (Element) nodes.get(i);
				String logic = node.getName();
				String type = node.getAttributeValue("type");
				if (i != 0) {
					where.append(logic.toUpperCase()).append(" ");
				}
				if (type == null || SIMPLE_TYPE.equals(type)) {
					String exp = node.getAttributeValue("exp");
					// An empty or missing exp becomes 1=1 so the connective before it still joins
					// two valid terms.
					if (exp == null || "".equals(exp)) {
						exp = "1=1";
					}
					where.append(exp).append(" ");
				} else if (COMPLEX_TYPE.equals(type)) {
					// A complex node becomes a nested parenthesised group built from its own
					// children by the same rules.
					appendCondition(node.getChildren(), where);
				}
			}
		}
		where.append(") ");
	}

	private static String composeSql(List<String> tables, List<String> fields,
			List<String> orders, String conditions) {
		StringBuffer buf = new StringBuffer();
		buf.append("SELECT ").append(join(fields, ",")).append(" FROM ")
				.append(join(tables, ","));
		// The WHERE and ORDER BY clauses are added only when they have content; fields and tables
		// are always joined with commas.
		if (conditions != null && conditions.length() > 0) {
			buf.append(" WHERE ").append(conditions);
		}
		if (orders != null && orders.size() > 0) {
			buf.append(" ORDER BY ").append(join(orders, ","));
		}
		return buf.toString();
	}

	/**
	 * Puts the separator before every element but the first, so ["a","b"] with "," gives "a,b" and
	 * an empty collection gives "".
	 */
	private static String join(Collection<String> strs, String seperate) {
		StringBuffer buf = new StringBuffer();
		String sep = "";
		for (String str : strs) {
			buf.append(sep).append(str);
			sep = seperate;
		}
		return buf.toString();
	}

	/**
	 * 解析复杂SQL数据集
	 * 
	 * @param node
	 *            根节点
	 * @return 数据集信息DataSetInfo
	 */
	private static DataSetInfo parseComplexSqlDataSet(Element node) {
		DataSetInfo info = new DataSetInfo();
		CSQLDataSetConfig csqlConfig = new CSQLDataSetConfig();
		// beginRow, endRow and the listener class are set only when the dataSetFactoryName
		// attribute is present.
		if (node.getAttribute("dataSetFactoryName") != null) {
			csqlConfig.setBeginRow(node.getAttributeValue("beginRow"));
			csqlConfig.setEndRow(node.getAttributeValue("endRow"));
			csqlConfig.setListenerClass(node
					.getAttributeValue("dataSetFactoryName"));
		}
		// The SQL text of the "sql" child is used verbatim, not built from table elements.
		csqlConfig.setSQL(node.getChildText("sql"));
		info.setConfig(csqlConfig);
		info.setType(DataSetType.TYPE_CSQL);
		csqlConfig.clearParams();
		List<Param> params = parseParams(node, info);
		for (int i = 0; i < params.size(); i++) {
			Param param = params.get(i);
			// Every parsed parameter is added to the info, but only those marked isDsParam="true"
			// go into the config.
			if (param.isDsParam()) {
				csqlConfig.addParam(param.getParamName(),
						Byte.parseByte(param.getParamType()));
			}
		}
		// Macros reach the caller through info.addMacro; the returned list is not needed here.
		parseMacros(node, info);
		return info;
	}

	/**
	 * 解析Procedure数据集信息
	 * 
	 * @param node
	 *            根节点
	 * @return 数据集信息DataSetInfo
	 */
	private static DataSetInfo parseProcDataSet(Element node) {
		DataSetInfo info = new DataSetInfo();
		ProcDataSetConfig dsc = new ProcDataSetConfig();
		dsc.setSQL(node.getChildText("procedure"));
		info.setConfig(dsc);
		info.setType(DataSetType.TYPE_PROC);
		// This call only registers Param objects on the info; its list is discarded and the config
		// is filled by the loop below.
		parseParams(node, info);
		Element paramsNode = node.getChild("parameters");
		if (paramsNode != null) {
			for (Object obj : paramsNode.getChildren("parameter")) {
				if (isParamNode((Element) obj)) {
					// Each "@" parameter goes to the procedure config together with its type,
					// paramMode and outPutName attributes.
					addParamToConfig(dsc, (Element) obj);
				}
			}
		}
		return info;
	}

	/**
	 * 解析Xml数据集
	 * 
	 * @param node
	 *            根节点
	 * @return 数据集信息DataSetInfo
	 */
	private static DataSetInfo parseXmlDataSet(Element node) {
		DataSetInfo info = new DataSetInfo();
		XMLDataSetConfig dsc = new XMLDataSetConfig();
		// The file name comes from the text of the "file" child element.
		dsc.setFileName(node.getChildText("file"));
		info.setType(DataSetType.TYPE_XML);
		info.setConfig(dsc);
		return info;
	}

	private static DataSetInfo parseTxtDataSet(Element node) {
		DataSetInfo info = new DataSetInfo();
		TxtDataSetConfig dsc = new TxtDataSetConfig();
		// As with XML datasets, the file name is the text of the "file" child.
		dsc.setFileName(node.getChildText("file"));
		info.setType(DataSetType.TYPE_TXT);
		info.setConfig(dsc);
		return info;
	}

	/**
	 * 解析内置数据集
	 * 
	 * @param node
	 *            根节点
	 * @return 数据集信息DataSetInfo
	 */
	private static DataSetInfo parseBuiltinDataSet(Element node) {
		DataSetInfo info = new DataSetInfo();
		info.setType(DataSetType.TYPE_BUILTIN);
		info.setConfig(buildBuiltinConfig(node));
		return info;
	}

	private static BuiltinDataSetConfig buildBuiltinConfig(Element node) {
		BuiltinDataSetConfig dsc = new BuiltinDataSetConfig();
		String[] colNames = null;
		byte[] colTypes = null;
		String[][] values = null;
		// The first child element holds the column definitions, each with "column" and "type"
		// children. The second child holds the rows, each with value0 to valueN-1 children. An
		// element with no children makes get(0) throw, which parseDataSet turns into a null
		// result.
		List<Element> list = node.getChildren();
		if (list != null) {
			Element colName = list.get(0);
			List<Element> fieldList = colName.getChildren();
			int count = 0;
			if (fieldList != null) {
				count = fieldList.size();
				colNames = new String[count];
				colTypes = new byte[count];
				for (int i = 0; i < count; i++) {
					Element col = fieldList.get(i);
					colNames[i] = col.getChildText("column");
					colTypes[i] = fieldTypeOf(col.getChildText("type"));
				}
			}
			dsc.setColNames(colNames);
			dsc.setColTypes(colTypes);
			// A missing second child is replaced by an empty element, giving zero rows but keeping
			// the column setup.
			Element colValue = list.size() > 1 ? list.get(1) : new Element("values");
			List<Element> fieldValueList = colValue.getChildren();
			int valueCount = 0;
			if (fieldValueList != null) {
				valueCount = fieldValueList.size();
				values = new String[valueCount][count];
				for (int j = 0; j < valueCount; j++) {
					Element col = fieldValueList.get(j);
					for (int k = 0; k < count; k++) {
						// For two columns a row with value0 "1" and value1 "x" becomes {"1","x"};
						// a missing valueK child leaves null in that cell.
						String key = "value" + k;
						values[j][k] = col.getChildText(key);
					}
				}
			}
			dsc.setValues(values);
		}
		return dsc;
	}

	/**
	 * Maps a Chinese type label from the built-in column definition to its type byte, for example
	 * "日期" to 8 and "游标" to 101.
	 */
	private static byte fieldTypeOf(String type) {
		byte fieldType = 11;
		if ("整数".equals(type))
			fieldType = 1;
		else if ("长整数".equals(type))
			fieldType = 2;
		else if ("短整数".equals(type))
			fieldType = 3;
		else if ("大整数".equals(type))
			fieldType = 4;
		else if ("浮点数".equals(type))
			fieldType = 5;
		else if ("双精度数".equals(type))
			fieldType = 6;
		else if ("数值".equals(type))
			fieldType = 7;
		else if ("日期".equals(type))
			fieldType = 8;
		else if ("时间".equals(type))
			fieldType = 9;
		else if ("日期时间".equals(type))
			fieldType = 10;
		else if ("布尔值".equals(type))
			fieldType = 12;
		else if ("字符串".equals(type))
			fieldType = 11;
		else if ("整数组".equals(type))
			fieldType = 51;
		else if ("长整数组".equals(type))
			fieldType = 52;
		else if ("短整数组".equals(type))
			fieldType = 53;
		else if ("大整数组".equals(type))
			fieldType = 54;
		else if ("浮点数组".equals(type))
			fieldType = 55;
		else if ("双精度数组".equals(type))
			fieldType = 56;
		else if ("数值数组".equals(type))
			fieldType = 57;
		else if ("日期数组".equals(type))
			fieldType = 58;
		else if ("时间数组".equals(type))
			fieldType = 59;
		else if ("日期时间数组".equals(type))
			fieldType = 60;
		else if ("字符串组".equals(type))
			fieldType = 61;
		else if ("二进制".equals(type))
			fieldType = 62;
		else if ("默认".equals(type))
			fieldType = 0;
		else if ("自动增长".equals(type))
			fieldType = 102;
		else if ("大文本".equals(type))
			fieldType = 103;
		else if ("游标".equals(type))
			fieldType = 101;
		else {
			// Any label not listed, including null, ends as 0, so the starting value 11 survives
			// only for "字符串".
			fieldType = 0;
		}
		return fieldType;
	}

	/**
	 * 解析自定义数据集
	 * 
	 * @param node
	 *            根节点
	 * @return 数据集信息DataSetInfo
	 */
	private static DataSetInfo parseCustomDataSetWithClass(Element node) {
		DataSetInfo info = new DataSetInfo();
		CustomDataSetConfig dsc = new CustomDataSetConfig();
		// Same layout as parseCustomDataSet, except that the factory class is read from the
		// "custom-class" attribute and the type is TYPE_CUSTOM.
		dsc.setFactoryClass(node.getAttributeValue("custom-class"));
		// add the parameters
		Element paramsNode = node.getChild("parameters");
		if (paramsNode != null) {
			List<String> argNames = new ArrayList<String>();
			List<String> argValues = new ArrayList<String>();
			List params = paramsNode.getChildren("parameter");
			for (int i = 0; i < params.size(); i++) {
				Element p = (Element) params.get(i);
				argNames.add(p.getAttributeValue("name"));
				argValues.add(p.getAttributeValue("valueExp"));
			}
			dsc.setArgNames(argNames.toArray(new String[0]));
			dsc.setArgValues(argValues.toArray(new String[0]));
		}
		info.setType(DataSetType.TYPE_CUSTOM);
		info.setConfig(dsc);
		return info;
	}

	/**
	 * 解析excel数据集
	 * 
	 * @param node
	 *            根节点
	 * @return 数据集信息DataSetInfo
	 */
	private static DataSetInfo parseExcelDataSet(Element node) {
		DataSetInfo info = new DataSetInfo();
		CustomDataSetConfig dsc = new CustomDataSetConfig();
		// The factory class is fixed, and parameters are paired by index just as in the custom
		// parsers.
		dsc.setFactoryClass("com.ixrotor.impl.dataset.ExcelDataSet");
		// add the parameters
		Element paramsNode = node.getChild("parameters");
		if (paramsNode != null) {
			List<String> argNames = new ArrayList<String>();
			List<String> argValues = new ArrayList<String>();
			List params = paramsNode.getChildren("parameter");
			for (int i = 0; i < params.size(); i++) {
				Element p = (Element) params.get(i);
				argNames.add(p.getAttributeValue("name"));
				argValues.add(p.getAttributeValue("valueExp"));
			}
			dsc.setArgNames(argNames.toArray(new String[0]));
			dsc.setArgValues(argValues.toArray(new String[0]));
		}
		info.setType(DataSetType.TYPE_EXCEL);
		info.setConfig(dsc);
		return info;
	}

	/**
	 * 获取并添加参数节点
	 * 
	 * @param node
	 *            根节点
	 * @param info
	 *            数据集信息
	 * @return 参数列表
	 */
	private static List<Param> parseParams(Element node, DataSetInfo info) {
		List<Param> dataSetParams = new ArrayList<Param>();
		Element paramsNode = node.getChild("parameters");
		if (paramsNode == null) {
			return dataSetParams;
		}
		List params = paramsNode.getChildren("parameter");
		for (Object obj : params) {
			Element param = (Element) obj;
			// Only parameter elements whose text starts with "@" are taken; others are skipped.
			if (!isParamNode(param)) {
				continue;
			}
			// Drops the leading "@", so the text "@year" gives the name "year".
			String paramName = param.getText().substring(1);
			String defValue = param.getAttributeValue("defaultValue");
			String dataTypeStr = param.getAttributeValue("type");
			String paramDesc = param.getAttributeValue("desc");
			String paramTypeStr = param.getAttributeValue("paramType");
			String isDsParam = param.getAttributeValue("isDsParam");
			// The type and paramType attributes must be base-10 byte numbers. A missing or
			// non-numeric value throws, and parseDataSet then returns null for the whole dataset.
			byte dataType = Byte.parseByte(dataTypeStr, 10);
			byte paramType = Byte.parseByte(paramTypeStr, 10);
			Param pm = new Param();
			pm.setParamName(paramName);
			pm.setDescription(paramDesc);
			pm.setParamType("" + paramType);
			pm.setDataType("" + dataType);
			pm.setValue(defValue);
			// Only the exact string "true" marks a dataset parameter; anything else, or no
			// attribute, gives false.
			pm.setDsParam("true".equals(isDsParam));
			// Every parameter is added to the info even when it repeats, while the returned list
			// skips any already contained under Param's equals.
			info.addParam(pm);
			if (!dataSetParams.contains(pm)) {
				dataSetParams.add(pm);
			}
		}
		return dataSetParams;
	}
	
	

	/**
	 * 获取并添加宏定义节点
	 * 
	 * @param node
	 *            根节点
	 * @param info
	 *            数据集信息
	 * @return 宏定义列表
	 */
	private static List<Macro> parseMacros(Element node, DataSetInfo info) {
		List<Macro> dataSetMacross = new ArrayList<Macro>();
		Element macrosNode = node.getChild("macros");
		if (macrosNode == null) {
			return dataSetMacross;
		}
		List macros = macrosNode.getChildren("macro");
		for (Object obj : macros) {
			Element macro = (Element) obj;
			// Unlike parameters there is no "@" filter; the whole element text is the macro name.
			String macroName = macro.getText();
			String macroType = macro.getAttributeValue("macroType");
			String desc = macro.getAttributeValue("desc");
			String defaultValue = macro.getAttributeValue("defaultValue");
			Macro mac = new Macro();
			mac.setMacroName(macroName);
			mac.setType(macroType);
			mac.setDescription(desc);
			mac.setValue(defaultValue);
			// Every macro is added to the info, and the returned list leaves out repeats under
			// Macro's equals.
			info.addMacro(mac);
			if (!dataSetMacross.contains(mac)) {
				dataSetMacross.add(mac);
			}
		}
		return dataSetMacross;
	}

	/**
	 * 判断节点是否是参数
	 * 
	 * @param node
	 *            根节点
	 * @return 如果是参数返回true，否则返回false
	 */
	private static boolean isParamNode(Element node) {
		// True when the element text begins with "@"; empty text gives false.
		return node.getText().startsWith("@");
	}

	/**
	 * 添加参数到SQL数据集配置信息中
	 * 
	 * @param config
	 *            DataSetConfig
	 * @param node
	 *            根节点
	 */
	private static void addParamToConfig(DataSetConfig config, Element node) {
		// Called only from parseProcDataSet here. SQL and complex SQL configs get the name without
		// "@" and type 0. A procedure config also gets its type, paramMode and outPutName from the
		// element's attributes.
		if (config == null) {
			return;
		}
		if ((config instanceof SQLDataSetConfig)
				|| (config instanceof CSQLDataSetConfig)) {
			((SQLDataSetConfig) config).addParam(
					node.getText().substring(1),
					(byte) 0);
		} else if (config instanceof ProcDataSetConfig) {
			((ProcDataSetConfig) config).addParam(node.getText().substring(1),
					Byte.parseByte(node.getAttributeValue("type")),
					Byte.parseByte(node.getAttributeValue("paramMode")), node.getAttributeValue("outPutName"));
		}
	}
}
