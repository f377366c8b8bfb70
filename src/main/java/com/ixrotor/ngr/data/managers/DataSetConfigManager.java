/*
 * Builds a report-engine DataSetConfig from a JDOM dataset-definition document, choosing one
 * builder by the root element's type attribute. Each builder reads the root's name and datasource
 * attributes and then its own child elements, such as sql text, a procedure, parameters or macros.
 * The xml and txt builders first check that a target path stays under the application directory,
 * then write the document's inline content to that file and point the config at it. When an sql
 * dataset has no sql child, buildSqlText assembles a SELECT from table, condition and relation
 * elements and returns "SQL#macros", of which only the SQL part is used. Every method is static
 * and no state is shared between calls.
 */
package com.ixrotor.ngr.data.managers;

import com.fendavik.exception.FendavikException;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Raw types are suppressed because JDOM's getChildren returns an untyped List, so each element is
 * cast at the point of use.
 */
@SuppressWarnings("rawtypes")
public class DataSetConfigManager {
	/**
	 * 根据配置文档根节点的type属性生成对应的数据集配置对象
	 * @param doc
	 * @return
	 * @throws NumberFormatException
	 * @throws Exception
	 */
	public static DataSetConfig getDataSetConfig(Document doc)
			throws NumberFormatException, Exception {
		Element root = doc.getRootElement();
		// The root must carry a type attribute; if it is missing, type is null and the equals call
		// below throws NullPointerException.
		String type = root.getAttributeValue("type");
		DataSetConfig dsc = null;
		if (type.equals("sql")) {
			dsc = buildSqlConfig(root);
		} else if (type.equals("complex_sql")) {
			dsc = buildComplexSqlConfig(root);
		} else if (type.equals("proc")) {
			dsc = buildProcConfig(root);
		} else if (type.equals("custom")) {
			dsc = buildCustomConfig(root);
		}
		else if (type.equals("excel")) {
			dsc = buildExcelConfig(root);
		} else if (type.equals("xml")) {
			dsc = buildXmlConfig(root);
		} else if (type.equals("txt")) {
			dsc = buildTxtConfig(root);
		} else if (type.equals("builtIn")) {
			dsc = buildBuiltInConfig(root);
		} 
		else {
			dsc = buildDefaultConfig(root);
		}
		return dsc;
	}
	
	/**
	 * 返回默认数据集配置文件对象
	 * 额外增加一个目标字段串 :targetFields
	 * @param root
	 * @return
	 */
	private static DataSetConfig buildDefaultConfig(Element root){
		String datasetName = root.getAttributeValue("name");
		String dataSourceName = root.getAttributeValue("datasource");
		
		// The three arguments are flattened to strings. For example, parameters "@a" with default
		// 1 and "b" with default 2 become "a=1;b=2", and two fieldStructure fields become
		// "id,name".
		String params = "";
		String macros = "";
		String targetFields = "";
		if (root.getChild("parameters") != null) {
			Element paramsElt = root.getChild("parameters");
			List paramsList = paramsElt.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String paramName = param.getText();
				String newParamName = paramName;
				// Only a leading '@' is removed, so "@a" becomes "a" while "x@y" stays unchanged.
				if(paramName.indexOf("@") == 0){
					newParamName = paramName.substring(1,paramName.length());
				}
				// A missing defaultValue attribute is null, and string concatenation renders it as
				// the text "null".
				params += newParamName+"="+param.getAttributeValue("defaultValue");
				// The separator goes only between entries, so no trailing ';' is left.
				if (f != paramsList.size() - 1) {
					params += ";";
				}
			}
		}
		if (root.getChild("macros") != null) {
			Element macrosElt = root.getChild("macros");
			List macrosList = macrosElt.getChildren("macro");
			for (int f = 0; f < macrosList.size(); f++) {
				Element macro = (Element) macrosList.get(f);
				String macroName = macro.getText();
				String newmacroName = macroName;
				if(macroName.indexOf("@") == 0){
					newmacroName = macroName.substring(1,macroName.length());
				}
				macros += newmacroName+"="+macro.getAttributeValue("defaultValue");
				if (f != macrosList.size() - 1) {
					macros += ";";
				}
			}
		}
		
		if(root.getChild("structures") != null){
			Element structElt = root.getChild("structures");
			List fieldList = structElt.getChildren("fieldStructure");
			for (int f = 0; f < fieldList.size(); f++) {
				Element field = (Element) fieldList.get(f);
				targetFields += field.getAttributeValue("field");
				if (f != fieldList.size() - 1) {
					targetFields += ",";
				}
			}
		}
		
		CustomDataSetConfig cdsc = new CustomDataSetConfig();
		// Here the factory class comes from the root's customDataSetClass attribute, not from a
		// child element as in buildCustomConfig.
		cdsc.setFactoryClass(root.getAttributeValue("customDataSetClass")); 
		
		// The factory receives three arguments: params, macros and targetFields.
		String[] argNames = new String[]{"params", "macros", "targetFields"};
		String[] argValues = new String[] {params, macros, targetFields};
		// The names and values arrays are parallel, so index i of one pairs with index i of the
		// other.
		cdsc.setArgNames(argNames);
		cdsc.setArgValues(argValues);
		
		cdsc.setName(datasetName);
		cdsc.setDataSourceName(dataSourceName);
		return cdsc;
	}

	/**
	 * 生成Excel数据集的配置文件信息 Excel数据集内部是走的自定义数据集。
	 * @param root
	 * @return
	 */
	private static DataSetConfig buildExcelConfig(Element root) {
		String datasetName = root.getAttributeValue("name");
		String dataSourceName = root.getAttributeValue("datasource");
		// The factory class is fixed, and the document cannot choose another one.
		String factoryClass = "com.ixrotor.impl.dataset.ExcelDataSet";
		CustomDataSetConfig cdsc = new CustomDataSetConfig();
		cdsc.setName(datasetName);
		cdsc.setDataSourceName(dataSourceName);
		cdsc.setFactoryClass(factoryClass);
		// Without a parameters child, no argument names or values are set on the config at all.
		if (root.getChild("parameters") != null) {
			Element params = root.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			String[] names  = new String[paramsList.size()];
			String[] values = new String[paramsList.size()];
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String paramName = param.getText();
				String newParamName = paramName;
				if(paramName.indexOf("@") == 0){
					newParamName = paramName.substring(1,paramName.length());
				}
				names[f] = newParamName;
				values[f] = param.getAttributeValue("defaultValue");
			}
			cdsc.setArgNames(names);
			cdsc.setArgValues(values);
		}
		return cdsc;
	}

	/**
	 * 运算sql数据集的配置信息
	 */
	private static DataSetConfig buildSqlConfig(Element root) throws NumberFormatException, Exception {
		String datasetName = root.getAttributeValue("name");
		String datasourceName = root.getAttributeValue("datasource");
		String schemaName = root.getAttributeValue("schemaName");
		SQLDataSetConfig scf = new SQLDataSetConfig();
		String sql = "";
		// An explicit sql child takes precedence. getChildText returns null only when the child is
		// absent, so an empty sql element gives empty SQL and does not fall back to building one.
		if (root.getChildText("sql") != null) {
			sql = root.getChildText("sql");
		}
		else {
			// buildSqlText returns "SQL#macros", and split keeps only the text before the first
			// '#'.
			sql = buildSqlText(root, datasourceName, schemaName).split("#")[0];
		}
		scf.setName(datasetName);
		scf.setDataSourceName(datasourceName);
		scf.setSQL(sql);
		if (root.getChild("parameters") != null) {
			Element params = root.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String typeValue = param.getAttributeValue("type");
				String paramName = param.getText();
				if(paramName.indexOf("@") == 0){
					paramName = paramName.substring(1,paramName.length());
				}
				// The type attribute is parsed with Byte.valueOf, so a missing, non-numeric or
				// out-of-range (-128..127) value throws NumberFormatException.
				scf.addParam(paramName, Byte.valueOf(typeValue));
			}
		}
		return scf;
	}

	/**
	 * 构建一个复杂SQL数据集的配置信息
	 */
	private static DataSetConfig buildComplexSqlConfig(Element root) throws NumberFormatException, Exception {
		String datasetName = root.getAttributeValue("name");
		String dataSourceName = root.getAttributeValue("datasource");
		CSQLDataSetConfig dscf = new CSQLDataSetConfig();
		// The sql child is required here; without it, getChild returns null and getText throws
		// NullPointerException.
		String sql = root.getChild("sql").getText();
		// beginRow, endRow and the listener class are set only when dataSetFactoryName is present,
		// and beginRow and endRow are read as they stand, even when absent.
		if (root.getAttribute("dataSetFactoryName") != null) {
			dscf.setBeginRow(root.getAttributeValue("beginRow"));
			dscf.setEndRow(root.getAttributeValue("endRow"));
			dscf.setListenerClass(root.getAttributeValue("dataSetFactoryName"));
		}
		dscf.setName(datasetName);
		dscf.setDataSourceName(dataSourceName);
		dscf.setSQL(sql);
		if (root.getChild("parameters") != null) {
			Element params = root.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String dataType = param.getAttributeValue("type");
				String paramName = param.getText();
				// isDsParam defaults to true when absent. Boolean.parseBoolean treats any text
				// other than "true" (in any case) as false, so "yes" excludes the parameter.
				boolean isDsParam = param.getAttributeValue("isDsParam") == null ? true
						: Boolean.parseBoolean(param.getAttributeValue("isDsParam").toString());
				String newParamName = paramName;
				if(paramName.indexOf("@") == 0){
					newParamName = paramName.substring(1,paramName.length());
				}
				// Parameters marked isDsParam=false are read but never added to the config.
				if (isDsParam) {
					dscf.addParam(newParamName, Byte.valueOf(dataType));
				}
			}
		}
		return dscf;
	}

	/**
	 * 构建存储过程数据集的配置文件
	 * 
	 * @param root
	 * @return
	 * @throws Exception
	 * @throws NumberFormatException
	 */
	private static DataSetConfig buildProcConfig(Element root) throws NumberFormatException, Exception {
		String datasetName = root.getAttributeValue("name");
		String dataSourceName = root.getAttributeValue("datasource");
		ProcDataSetConfig pdsc = new ProcDataSetConfig();
		// The procedure child is required, and its text becomes the config's SQL.
		String sql = root.getChild("procedure").getText();
		pdsc.setName(datasetName);
		pdsc.setDataSourceName(dataSourceName);
		pdsc.setSQL(sql);
		if (root.getChild("parameters") != null) {
			Element params = root.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String typeValue = param.getAttributeValue("type");
				String outPutName = param.getAttributeValue("outPutName");
				String paramMode = param.getAttributeValue("paramMode");
				String paramName = param.getText();
				if(paramName.indexOf("@") == 0){
					paramName = paramName.substring(1,paramName.length());
				}
				// paramMode is also parsed as a byte, so it must be numeric. outPutName may be
				// null and is passed on unchanged.
				pdsc.addParam(paramName, Byte.valueOf(typeValue), Byte.valueOf(paramMode), outPutName);
			}
		}
		return pdsc;
	}

	/**
	 * 构建自定义数据集的配置
	 * 
	 * @param root
	 * @return
	 */
	private static DataSetConfig buildCustomConfig(Element root) throws NumberFormatException, Exception {
		String datasetName = root.getAttributeValue("name");
		String dataSourceName = root.getAttributeValue("datasource");
		// The custom_class child is required; without it, getChild returns null and getText throws
		// NullPointerException.
		String factoryClass = root.getChild("custom_class").getText();
		CustomDataSetConfig cdsc = new CustomDataSetConfig();
		cdsc.setName(datasetName);
		cdsc.setDataSourceName(dataSourceName);
		cdsc.setFactoryClass(factoryClass);
		if(root.getChild("parameters")!=null){
			// Unlike the other builders, this one takes every child of parameters whatever its
			// element name, and keeps any leading '@' in the names.
			List<Element> paramList = root.getChild("parameters").getChildren();
			int size = paramList.size();
			String[] argNames = new String[size];
			String[] argValues = new String[size];
			for(int i = 0;i<size;i++){
				Element param = paramList.get(i);
				argNames[i] = param.getText();
				argValues[i] = param.getAttributeValue("defaultValue");
			}
			cdsc.setArgNames(argNames);
			cdsc.setArgValues(argValues);
		}
		return cdsc;
	}
	
	/**
	 * xml数据集
	 * 从xml字符串里取得xml数据集配置类
	 * @param root
	 * @return
	 * @throws NumberFormatException
	 * @throws Exception
	 */
	private static DataSetConfig buildXmlConfig(Element root) throws NumberFormatException, Exception {
		String datasetName 		= root.getAttributeValue("name");
		String dataSourceName 	= root.getAttributeValue("datasource");
		String roleType 		= root.getAttributeValue("roleType");
		String content 			= root.getChildText("content");
		String filePath 		= root.getChildText("file");
		String root_path = PathUtils.getAppPhyPath();
		// The path is a plain concatenation with no separator added, so an application root of
		// "/app/" and a file of "data/x.xml" give "/app/data/x.xml".
		String realPath = root_path + filePath;
		// The check runs before the write, so content is never written to a path that resolves
		// outside the application root.
		ensureInsideBase(root_path, realPath);
		// The content is rewritten on every build. A missing content child makes getBytes fail
		// inside writeContentToFile, and that failure surfaces as an IOException.
		writeContentToFile(content, realPath);
		XMLDataSetConfig xmlDataSetConfig = new XMLDataSetConfig();
		xmlDataSetConfig.setFileName(realPath);
		// The declared encoding matches the UTF-8 bytes that writeContentToFile writes.
		xmlDataSetConfig.setEncoding("UTF-8");
		xmlDataSetConfig.setName(datasetName);
		xmlDataSetConfig.setDataSourceName(dataSourceName);
		return xmlDataSetConfig;
	}
	
	/**
	 * txt数据集
	 * 从txt字符串里取得txt数据集配置类
	 * @param root
	 * @return
	 * @throws NumberFormatException
	 * @throws Exception
	 */
	private static DataSetConfig buildTxtConfig(Element root) throws NumberFormatException, Exception {
		String datasetName 		= root.getAttributeValue("name");
		String dataSourceName 	= root.getAttributeValue("datasource");
		String roleType 		= root.getAttributeValue("roleType");
		String content 			= root.getChildText("content");
		String filePath 		= root.getChildText("file");
		String root_path = PathUtils.getAppPhyPath();
		String realPath = root_path + filePath;
		// The same containment check and rewrite steps as in buildXmlConfig apply here, with the
		// file read back as UTF-8 text.
		ensureInsideBase(root_path, realPath);
		writeContentToFile(content, realPath);
		TxtDataSetConfig txtDataSetConfig = new TxtDataSetConfig();
		txtDataSetConfig.setFileName(realPath);
		txtDataSetConfig.setEncoding("UTF-8");
		txtDataSetConfig.setName(datasetName);
		txtDataSetConfig.setDataSourceName(dataSourceName);
		return txtDataSetConfig;
	}
	
	/** 
	 * 内置数据集
	 * 从xml字符串里取得内置数据集配置类
	 * @param root
	 * @return
	 * @throws NumberFormatException
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static DataSetConfig buildBuiltInConfig(Element root) throws NumberFormatException, Exception {
		String datasetName 		= root.getAttributeValue("name");
		String dataSourceName 	= root.getAttributeValue("datasource");
		BuiltinDataSetConfig builtinDataSetConfig=new BuiltinDataSetConfig();
		builtinDataSetConfig.setName(datasetName);
		builtinDataSetConfig.setDataSourceName(dataSourceName);
		String[] colNames = null;
		byte[] colTypes = null;
		String [][] values = null;
		int colLength = 0;
		// The first employees element defines the columns, and each later employees element
		// contributes rows.
		List<Element> employees =root.getChildren("employees");
		for(int i=0;i<employees.size();i++){
			if(i==0){
				List<Element> employee = employees.get(i).getChildren("employee");
				//获得列数
				colLength = employee.size();
				//初始化colNames
				colNames = new String[colLength];
				colTypes = new byte[colLength];
				//添加列名以及列类型
				for(int j=0;j<colLength;j++){
					colNames[j]=employee.get(j).getChild("column").getText();
					// Each type label is mapped by toTypeCode, then parsed and narrowed to a byte;
					// every code it returns fits in a byte.
					colTypes[j]=(byte) Integer.parseInt(toTypeCode(employee.get(j).getChild("type").getText()));
				}
			}else{
				List<Element> employee = employees.get(i).getChildren("employee");
				// The value matrix grows by copying into a larger array for each later group. With
				// groups of 3 and 2 rows, the first pass creates 3 rows, and the second copies
				// them and fills rows 3 to 4 at offset 3.
				int offset = values == null ? 0 : values.length;
				String[][] merged = new String[offset + employee.size()][colLength];
				if (offset > 0) {
					System.arraycopy(values, 0, merged, 0, offset);
				}
				values = merged;
				for(int j=0;j<employee.size();j++){
					for(int k=0;k<colLength;k++){
						// Each row element needs children value0 through value{colLength-1}; a
						// missing one makes getChild return null and getText throw
						// NullPointerException.
						values[offset+j][k]=employee.get(j).getChild("value"+k).getText();
					}
				}
			}
		}
		// With no employees elements, all three arrays stay null. With only one, the columns are
		// set but values stays null.
		builtinDataSetConfig.setColNames(colNames);
		builtinDataSetConfig.setColTypes(colTypes);
		builtinDataSetConfig.setValues(values);
		return builtinDataSetConfig;
	}
	
	/**
	 * 根据String获取数据类型code
	 * @return
	 */
	private static String toTypeCode(String value){
		// Labels must match exactly, and any unrecognized label, including surrounding spaces,
		// yields "102".
		if(value.equals("默认"))return "0";
		if(value.equals("整数"))return "1";
		if(value.equals("长整数"))return "2";
		if(value.equals("短整数"))return "3";
		if(value.equals("大整数"))return "4";
		if(value.equals("浮点数"))return "5";
		if(value.equals("双精度数"))return "6";
		if(value.equals("数值"))return "7";
		if(value.equals("日期"))return "8";
		if(value.equals("时间"))return "9";
		if(value.equals("时间日期"))return "10";
		if(value.equals("字符串"))return "11";
		if(value.equals("布尔值"))return "12";
		if(value.equals("整数组"))return "51";
		if(value.equals("长整数组"))return "52";
		if(value.equals("短整数组"))return "53";
		if(value.equals("大整数组"))return "54";
		if(value.equals("浮点数组"))return "55";
		if(value.equals("双精度数组"))return "56";
		if(value.equals("数值数组"))return "57";
		if(value.equals("日期数组"))return "58";
		if(value.equals("时间数组"))return "59";
		if(value.equals("日期时间数组"))return "60";
		if(value.equals("字符串组"))return "61";
		return "102";
	}
	
	
	
	private static void ensureInsideBase(String basePath, String realPath) throws IOException {
		// Canonical paths resolve ".." segments and symbolic links, so a file path such as
		// "data/../../x" is judged by where it really lands.
		String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
		String target = new File(realPath).getCanonicalPath();
		// A trailing separator is required so that a sibling such as "/app2" does not pass as
		// being inside "/app". A target equal to the base itself also fails.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.startsWith(prefix)) {
			throw new IOException("File path is outside the application directory: " + realPath);
		}
	}
	
	/**
	 * Any existing file is truncated. Failures inside the try are rethrown as IOException, and
	 * failures from close() also propagate to the caller.
	 */
	private static void writeContentToFile(String content, String realPath) throws IOException {
		File file = new File(realPath);
		FileOutputStream fos = null;
		BufferedOutputStream buff = null;
		try {
			fos = new FileOutputStream(file);
			buff = new BufferedOutputStream(fos);
			buff.write(content.getBytes("UTF-8"));
			buff.flush();
		} catch (Exception e) {
			throw new IOException("Failed to write dataset file: " + realPath, e);
		} finally {
			if (buff != null) {
				// The buffered stream is closed first; closing it also closes the file stream
				// beneath it.
				buff.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * 根据表、字段、条件等节点拼接SQL，返回格式为 SQL#宏
	 */
	@SuppressWarnings("unchecked")
	private static String buildSqlText(Element element, String datasourceName, String schemaName) throws Exception {
		List tables = element.getChildren("table");
		String sqlSSelect = "";
		String sqlOrder = "";
		String sqlTable = "";
		String sqlWhere = "";
		String sqlRelation = "";
		String sqlOr = "";
		String sqlExp = "";
		String sqlParam = "";
		String macros = "";
		// Only the exact value "true" turns on schema-qualified table names.
		String useSchema = element.getAttributeValue("useSchema");
		List<String> aliasList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		List<String> isComputeList = new ArrayList<String>();
		List<String> widthList = new ArrayList<String>();

		IAliasManager iam = null;
		AliasManager am = AliasManager.getInstance();
		StringBuffer sql = new StringBuffer();
		try {
			// The alias manager obtained here must be released, and the finally block releases it
			// whether the build succeeds or fails.
			iam = AliasManagerUtils.newAliasManager();
			for (int i = 0; i < tables.size(); i++) {
				Element table = (Element) tables.get(i);
				String tableName = table.getAttributeValue("name");
				if ("true".equals(useSchema)) {
					sqlTable += schemaName + "." + tableName + ",";
				} else {
					sqlTable += tableName + ",";
				}
				String macro = table.getAttributeValue("macro");
				// Each table's macro is appended with ';', and a table without a macro attribute
				// contributes "null;".
				macros += macro+";";
				List selects = table.getChildren("select");
				for (int k = 0; k < selects.size(); k++) {
					Element field = (Element) selects.get(k);
					String fieldName = field.getAttributeValue("field");
					String alias = "";
					String fieldNameWithOutTableName = fieldName;
					// For a qualified field such as "t.col", the alias lookup uses only "col",
					// while the select list keeps "t.col".
					if (fieldName.indexOf(".") != -1) {
						String[] arr = fieldName.split("\\.");
						int len = arr.length;
						if (len > 1) {
							fieldNameWithOutTableName = arr[arr.length - 1];
						}
					}
					alias = iam.getDBFieldAlias(datasourceName, schemaName, tableName, fieldNameWithOutTableName, am.getDefAlias());
					// When the looked-up alias differs from the bare field name, the column is
					// emitted as, for example, "t.col as Col"; otherwise it is emitted plainly.
					if (!alias.equals(fieldNameWithOutTableName)) {
						sqlSSelect += fieldName + " as " + alias + ",";
					} else {
						sqlSSelect += fieldName + ",";
					}

				}
				if (table.getChild("compute") != null) {
					List computes = table.getChildren("compute");
					for (int f = 0; f < computes.size(); f++) {
						Element compute = (Element) computes.get(f);
						nameList.add(compute.getAttributeValue("exp"));
						isComputeList.add("yes");
						// Computed expressions go into a separate list that is placed after the
						// plain select columns.
						sqlExp += compute.getAttributeValue("exp") + " as " + compute.getAttributeValue("alias") + ",";
						aliasList.add(compute.getAttributeValue("alias"));
						widthList.add(compute.getAttributeValue("width") == "" ? "70" : compute.getAttributeValue("width"));
					}
				}
				if (table.getChild("order") != null) {
					List orders = table.getChildren("order");
					for (int f = 0; f < orders.size(); f++) {
						Element order = (Element) orders.get(f);
						// The mode defaults to empty, so an order element with field "id" and mode
						// "desc" gives "id desc", and one without a mode gives "id ".
						sqlOrder += order.getAttributeValue("field") + " " + order.getAttributeValue("mode", "") + ",";
					}
				}
			}
			// 判断表与表之间的关联条件是否为空
			if (element.getChild("relation") != null) {
				Element condition = element.getChild("relation");
				sqlRelation = condition.getText();
				if (!"".equals(sqlRelation)) {
					// A non-empty relation is joined to the fixed " 1=1 " clause with " and ", so
					// the WHERE clause always has a valid start.
					sqlRelation = sqlRelation + " and ";
				}
			}
			if (element.getChild("condition") != null) {
				Element condition = element.getChild("condition");
				List ands = condition.getChildren("and");
				for (int i = 0; i < ands.size(); i++) {
					Element and = (Element) ands.get(i);
					// Every and element needs a type attribute. A simple and with a blank exp is
					// skipped; otherwise it appends " and exp".
					if (and.getAttributeValue("type").equals("simple")) {
						if (!"".equals(and.getAttributeValue("exp").trim())) {
							sqlWhere += " and " + and.getAttributeValue("exp");
						}
					}
					else if (and.getAttributeValue("type").equals("complex")) {
						List ors = and.getChildren("or");
						for (int k = 0; k < ors.size(); k++) {
							Element or = (Element) ors.get(k);
							// The or expressions from all complex and elements are gathered into
							// one shared group.
							sqlOr = sqlOr + " " + or.getAttributeValue("exp") + " or";
						}
					}
				}
			}
			// or 查询条件
			if (sqlOr != "") {
				// Removes the final "or", so expressions a and b become " a or b " and then " and
				// (  a or b  ) ".
				if (sqlOr.lastIndexOf("or") > 0) {
					sqlOr = sqlOr.substring(0, sqlOr.length() - 2);
				}
				sqlWhere += " and ( " + sqlOr + " ) ";
			}

			// 构建参数
			if (element.getChild("parameters") != null) {
				Element params = element.getChild("parameters");
				List paramsList = params.getChildren("parameter");
				for (int f = 0; f < paramsList.size(); f++) {
					Element param = (Element) paramsList.get(f);
					String desc = param.getAttributeValue("desc");
					String type = param.getAttributeValue("type");
					String defaultValue = param.getAttributeValue("defaultValue");
					
					String paramType = param.getAttributeValue("paramType");
					sqlParam+= desc + "__" + type + "__" + defaultValue + "__" + param.getText().substring(1) +"__"+paramType+",";
				}
			}
			// The select list keeps its trailing comma only when computed expressions follow, so
			// "a,b," joined with "x as y" gives "a,b,x as y".
			if (sqlExp == "") {
				if (sqlSSelect.endsWith(",")) {
					sqlSSelect = sqlSSelect.substring(0, sqlSSelect.length() - 1);
				}
			}
			else if (sqlExp.endsWith(",")) {
				sqlExp = sqlExp.substring(0, sqlExp.length() - 1);
			}
			if (sqlParam.endsWith(",")) {
				sqlParam = sqlParam.substring(0, sqlParam.length() - 1);
			}
			if (sqlOrder.endsWith(",")) {
				sqlOrder = sqlOrder.substring(0, sqlOrder.length() - 1);
			}
			if (sqlTable.endsWith(",")) {
				sqlTable = sqlTable.substring(0, sqlTable.length() - 1);
			}
			if (macros.endsWith(";")) {
				macros = macros.substring(0, macros.length() - 1);
			}
			// This gives, for example, "select a,b from t1,t2 where t1.id=t2.id and  1=1  and
			// x>0", with ORDER BY appended only when order fields exist.
			sql.append("select ").append(sqlSSelect).append(sqlExp).append(" from ").append(sqlTable).append(" where ").append(sqlRelation).append(" 1=1 ").append(sqlWhere);
			if (!"".equals(sqlOrder.trim())) {
				sql.append(" order by ").append(sqlOrder);
			}
			
			// The macros follow a single '#', and buildSqlConfig splits the string on that
			// character.
			sql.append("#").append(macros);
		} catch (Exception e) {
			// Any failure is wrapped in FendavikException, and the alias manager is released in
			// finally either way.
			throw new FendavikException("DataSetModule",GEZLoggerManager.LOGLEVEL_ERROR,"运算普通SQL数据集配置文件时，发生错误", e,"{}");
		} finally {
			if (iam != null) {
				iam.release();
			}
		}
		return sql.toString();
	}
}
