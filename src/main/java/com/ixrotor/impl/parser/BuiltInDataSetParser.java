/*
 * Builds the description of a built-in data set for the v5 designer. It decodes the request
 * fields, parses the content XML, and returns a Base64-encoded dom4j document with one datasource
 * element. That element carries the data set name or alias, the inherited parameter attributes,
 * the column names and types, inline row values flattened to delimited strings, and one column
 * child per supplied column info. The inline rows come from getBuiltinDataSetConfig, which reads
 * the employees elements and maps type labels through getDataTypeValue.
 */
package com.ixrotor.impl.parser;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.jdom.Element;

public class BuiltInDataSetParser extends AbstractDataSetParser {
	/**
	 * 从v5版的设计器中，获得内置数据集相关信息
	 */
	@Override
	public String getDataSetInfoFromV5Designer(HttpServletRequest request,
			List<ColInfoBase> ls) throws Exception {
		// Each request field is decoded by name with Base64Util; content is the XML parsed just
		// below.
		String content = Base64Util.Base64Decode("content", request);
		InputStream is = getStringStream(content);
		org.jdom.Element rootOld = getDataSetConfigRootElement(is);
		String dataSetName = Base64Util.Base64Decode("dataSetName", request);

		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String dataSetType = Base64Util.Base64Decode("dataSetType", request);
		AliasManager am = AliasManager.getInstance();
		// The default alias language is used for every alias lookup in this method.
		String lang = am.getDefAlias();

		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		IDBManager dbMgr = DataManagerUtils.newDBManager();
		try {
		// 数据集别名
		String dataSetAlias = aliasMgr
				.getDataSetAlias(dataSourceName, dataSetName, lang);
		Document document = DocumentHelper.createDocument();
		org.dom4j.Element rootNew = document.addElement("root");
		org.dom4j.Element dataSourceElement = rootNew.addElement("datasource");
		// The display name falls back to the data set name when no alias exists.
		dataSourceElement.addAttribute("name", "".equals(dataSetAlias) ? dataSetName : dataSetAlias);// 添加数据集别名
		dataSourceElement.addAttribute("value", dataSetName);
		dataSourceElement.addAttribute("dataSourceName", dataSourceName);
		dataSourceElement.addAttribute("type", dataSetType);
		List<String> paramsList = getParamsList(rootOld);
		// 数据源访问密码加密
		DataSource dataSource = dbMgr.getDataSource(dataSourceName);
		// Replaces the password on the returned DataSource object with its PwdUtils.encrypt form.
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		addParamToDataSourceElement(dataSourceElement, paramsList);
		// Built-in data sets carry an empty sql attribute.
		dataSourceElement.addAttribute("sql", "");
		BuiltinDataSetConfig builtinDataSetConfig = getBuiltinDataSetConfig(rootOld);
		String colNames = "";
		String colTypes = "";
		String values = "";
		// Names and types are comma-joined. Each row's values are comma-joined and rows are joined
		// by "-_-", so two rows of two columns give "1,a-_-2,b".
		for (int j = 0; j < builtinDataSetConfig.getColNames().length; j++) {
			colNames += builtinDataSetConfig.getColNames()[j] + ",";
			colTypes += builtinDataSetConfig.getColType()[j] + ",";
		}
		for (int k = 0; k < builtinDataSetConfig.getValues().length; k++) {
			for (int j = 0; j < builtinDataSetConfig.getColNames().length; j++) {
				values += builtinDataSetConfig.getValues()[k][j] + ",";
			}
			values = values.substring(0, values.length() - 1) + "-_-";
		}
		colNames = colNames.substring(0, colNames.length() - 1);
		colTypes = colTypes.substring(0, colTypes.length() - 1);
		// The final "-_-" is stripped only when at least one row was written.
		if (!"".equals(values)) {
			values = values.substring(0, values.length() - 3);
		}
		dataSourceElement.addAttribute("colNames", colNames);
		dataSourceElement.addAttribute("colTypes", colTypes);
		dataSourceElement.addAttribute("values", values);
		addColumnToDataSourceElement(lang, dataSourceName, dataSetName, dataSourceElement, ls);
		// The whole document is serialised to XML and Base64-encoded as the result.
		return Base64Util.Base64Encode(document.asXML());
		} finally {
			dbMgr.release();
		}
	}

	/**
	 * The first employees element defines the columns: each of its employee children gives a
	 * column text and a type label. Each later employees element appends rows, one per employee
	 * child, reading children value0 to value(N-1) for the N columns. The array is regrown by
	 * copying, so rows from several employees elements accumulate in document order.
	 */
	private BuiltinDataSetConfig getBuiltinDataSetConfig(org.jdom.Element rootElement) {
		BuiltinDataSetConfig builtinDataSetConfig = new BuiltinDataSetConfig();
		String[] colNames = null;
		byte[] colTypes = null;
		String[][] values = null;
		int colLength = 0;
		List<org.jdom.Element> employees = rootElement
				.getChildren("employees");
		for (int i = 0; i < employees.size(); i++) {
			if (i == 0) {
				List<org.jdom.Element> employee = employees.get(i)
						.getChildren("employee");
				colLength = employee.size();
				colNames = new String[colLength];
				colTypes = new byte[colLength];
				for (int j = 0; j < colLength; j++) {
					colNames[j] = employee.get(j).getChild("column").getText();
					colTypes[j] = (byte) Integer.parseInt(getDataTypeValue(employee
							.get(j).getChild("type").getText()));
				}
			} else {
				List<org.jdom.Element> employee = employees.get(i)
						.getChildren("employee");
				// offset is the number of rows already gathered and the index where the new rows
				// start.
				int offset = values == null ? 0 : values.length;
				String[][] merged = new String[offset + employee.size()][colLength];
				if (offset > 0) {
					System.arraycopy(values, 0, merged, 0, offset);
				}
				values = merged;
				for (int j = 0; j < employee.size(); j++) {
					for (int k = 0; k < colLength; k++) {
						values[offset + j][k] = employee.get(j).getChild("value" + k)
								.getText();
					}
				}
			}
		}
		builtinDataSetConfig.setColNames(colNames);
		builtinDataSetConfig.setColTypes(colTypes);
		builtinDataSetConfig.setValues(values);
		return builtinDataSetConfig;
	}

	/**
	 * Maps each listed type label, by exact match, to its code as a string, which
	 * getBuiltinDataSetConfig parses and narrows to a byte. Any unlisted label returns "102", and
	 * value must not be null.
	 */
	public static String getDataTypeValue(String value) {
		if (value.equals("默认")) {
			return "0";
		} else if (value.equals("整数")) {
			return "1";
		} else if (value.equals("长整数")) {
			return "2";
		} else if (value.equals("短整数")) {
			return "3";
		} else if (value.equals("大整数")) {
			return "4";
		} else if (value.equals("浮点数")) {
			return "5";
		} else if (value.equals("双精度数")) {
			return "6";
		} else if (value.equals("数值")) {
			return "7";
		} else if (value.equals("日期")) {
			return "8";
		} else if (value.equals("时间")) {
			return "9";
		} else if (value.equals("时间日期")) {
			return "10";
		} else if (value.equals("字符串")) {
			return "11";
		} else if (value.equals("布尔值")) {
			return "12";
		} else if (value.equals("整数组")) {
			return "51";
		} else if (value.equals("长整数组")) {
			return "52";
		} else if (value.equals("短整数组")) {
			return "53";
		} else if (value.equals("大整数组")) {
			return "54";
		} else if (value.equals("浮点数组")) {
			return "55";
		} else if (value.equals("双精度数组")) {
			return "56";
		} else if (value.equals("数值数组")) {
			return "57";
		} else if (value.equals("日期数组")) {
			return "58";
		} else if (value.equals("时间数组")) {
			return "59";
		} else if (value.equals("日期时间数组")) {
			return "60";
		} else if (value.equals("字符串组")) {
			return "61";
		} 
		return "102";
		
	}

	

}
