/*
 * Implements IDataSetManager by combining three sources: the t_dataset table for each data set's
 * name and type, the t_alias_dataset table for display aliases keyed by an alias-language value,
 * and each set's XML definition file, located through DataSetManager. The field methods parse that
 * XML and branch on the root "type" attribute. Each branch fills the matching report4 config,
 * registers the data source on a fresh Context with its password passed through PwdUtils.encrypt,
 * and lets the factory build the data set so its column info can be read. No instance state is
 * kept; each table query opens its own DBAccess and closes it through closeResources. Caught
 * exceptions are printed, and the caller gets null, an empty string or a partial list instead.
 */
package com.ixrotor.ngr.data;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.BuiltinDataSetFactory;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.CustomDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.dataset.TxtDataSetFactory;
import com.runqian.report4.dataset.XMLDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.ngr.data.model.MyDataSet;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class TDBDataSetManager implements IDataSetManager{
	/**
	 * Alias-language key passed to queryNameAliasPairs, so getDataSets only picks up aliases
	 * stored under this a_name value.
	 */
	private static final String SIMPLIFIED_CHINESE = "简体中文";

	/**
	 * Looks up one t_dataset row by data source and data set name and, if one is found, adds an
	 * alias for the given a_name from t_alias_dataset. Returns null when no row matches or a
	 * SQLException is caught. Only the first matching row is read.
	 */
	public DataSetInfo getDataSetByName(String dataSourceName, String dataSetName, String aName) {
		DataSetInfo rlt = null;
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_dataset where datasource_name=? and dataset_name =?";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(dataSetName);
			rs = dba.executeQuery(sql, params);
			if (rs.next()) {
				rlt = new DataSetInfo();
				rlt.setName(rs.getString("dataset_name"));
				// The stored type string is converted to the byte form kept in DataSetInfo.
				rlt.setType(DataSetType.getByteByString(rs.getString("type")));
				// queryAlias opens its own DBAccess while this result set is still open. It yields
				// "" when no alias row exists, so a found data set always gets a non-null alias
				// unless the column itself holds null.
				rlt.setAlias(queryAlias(dataSourceName, dataSetName, aName));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeResources(dba, ps, rs);
		}

		return rlt;
	}

	/**
	 * Builds the data set described by the definition file in memory, only to read its column
	 * metadata; request and reportName are not used. The result holds ColInfoBase entries in the
	 * data set's column order. It is empty for unknown types and holds whatever was collected
	 * before a caught failure. The lookup result is dereferenced before the try, so a null there
	 * reaches the caller as a NullPointerException.
	 */
	public List<ColInfoBase> getDSFields(HttpServletRequest request,String reportName, String dataSourceName, String dataSetName) {
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		String realPath = PathUtils.getAppPhyPath();
		MyDataSet mydataSet = DataSetManager.getDataSetByDataSourceNameAndDataSetName(dataSourceName, dataSetName);
		// Plain concatenation: no separator is inserted between the application path and the
		// stored path.
		String path = realPath + mydataSet.getPath();
        InputStream is  = null;
		try {
			is = new FileInputStream(path);
			SAXBuilder builder = new SAXBuilder(false);
			// Decoded explicitly as UTF-8, and the builder is non-validating, so no DTD check is
			// made.
			Document doc = builder.build(new InputStreamReader(is,"UTF-8"));
			Element root = doc.getRootElement();
			String type = root.getAttributeValue("type");
			// The root "type" attribute selects the branch; a missing attribute or an unlisted
			// value matches none and leaves the list empty.
			if ("sql".equals(type)) {
				// Only the text before the first '#' is used as SQL, e.g. "select a from t#note"
				// becomes "select a from t".
				String sql = DataSetManager.getSql(root).split("#")[0];
				SQLDataSetConfig dscf = new SQLDataSetConfig();
				dscf.setName(dataSetName);
				dscf.setDataSourceName(dataSourceName);
				dscf.setSQL(sql);
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				// The password on the object returned by DataSourceManager is replaced with
				// PwdUtils.encrypt of itself before that object is registered on the Context.
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				if (root.getChild("parameters") != null) {
					Element params = root.getChild("parameters");
					List paramsList = params.getChildren("parameter");
					for (int f = 0; f < paramsList.size(); f++) {
						Element param = (Element) paramsList.get(f);
						String defaultValue = param.getAttributeValue("defaultValue");
						String typeValue = param.getAttributeValue("type");
						String paramName = param.getText();
						String newParamName = paramName;
						// A leading '@' is stripped only for the Context key, while the config
						// keeps the original name: "@year" is declared as "@year" and valued under
						// "year".
						if (paramName.indexOf("@") == 0) {
							newParamName = paramName.substring(1, paramName.length());
						}
						String paramValue = defaultValue;
						// Byte.valueOf throws NumberFormatException for a missing or non-numeric
						// type; the generic catch below prints it and the method returns an empty
						// list.
						dscf.addParam(paramName, Byte.valueOf(typeValue));
						ctx.setParamValue(newParamName, paramValue);
					}
				}
				// Registered under the same name the config references through setDataSourceName,
				// so the factory can resolve the connection by that name.
				ctx.setConnectionFactory(dataSourceName, dataSource);
				SQLDataSetFactory dsf = new SQLDataSetFactory();
				DataSet ds = dsf.createDataSet(ctx, dscf, true);
				// Column info is read by index from 0 to getColCount()-1, keeping the data set's
				// column order.
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			} else if ("complex_sql".equals(type)) {
				// Complex SQL comes from the <sql> child. Only the literal placeholder ${macro1}
				// is removed here; any other ${...} text is passed on unchanged.
				String sql = root.getChild("sql").getText();
				sql = sql.replace("${macro1}", "");
				CSQLDataSetConfig dscf = new CSQLDataSetConfig();
				// The paging and listener settings are applied only when dataSetFactoryName is
				// present; beginRow and endRow are then passed as found, possibly null.
				if (root.getAttribute("dataSetFactoryName") != null) {
					dscf.setBeginRow(root.getAttributeValue("beginRow"));
					dscf.setEndRow(root.getAttributeValue("endRow"));
					dscf.setListenerClass(root.getAttributeValue("dataSetFactoryName"));
				}
				dscf.setName(dataSetName);
				dscf.setDataSourceName(dataSourceName);
				dscf.setSQL(sql);
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				if (root.getChild("parameters") != null) {
					Element params = root.getChild("parameters");
					List paramsList = params.getChildren("parameter");
					for (int f = 0; f < paramsList.size(); f++) {
						Element param = (Element) paramsList.get(f);
						String defaultValue = param.getAttributeValue("defaultValue");
						String typeValue = param.getAttributeValue("type");
						String paramName = param.getText();
						String newParamName = paramName;
						if (paramName.indexOf("@") == 0) {
							newParamName = paramName.substring(1, paramName.length());
						}
						String paramValue = defaultValue;
						dscf.addParam(paramName, Byte.valueOf(typeValue));
						ctx.setParamValue(newParamName, paramValue);
					}
				}
				ctx.setConnectionFactory(dataSourceName, dataSource);
				SQLDataSetFactory dsf = new SQLDataSetFactory();
				DataSet ds = dsf.createDataSet(ctx, dscf, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			} else if ("proc".equals(type)) {
				// The procedure call text comes from <procedure>; no <parameters> are read for
				// this type.
				String sql = root.getChild("procedure").getText();
				ProcDataSetConfig dscf = new ProcDataSetConfig();
				dscf.setName(dataSetName);
				dscf.setDataSourceName(dataSourceName);
				dscf.setSQL(sql);
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				ctx.setConnectionFactory(dataSourceName, dataSource);
				ProcDataSetFactory dsf = new ProcDataSetFactory();
				DataSet ds = dsf.createDataSet(ctx, dscf, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			} else if ("custom".equals(type)) {
				// Only the factory class name from <custom_class> is set; creating and running
				// that class is left to CustomDataSetFactory.
				String factoryClass = root.getChild("custom_class").getText();
				CustomDataSetConfig dscf = new CustomDataSetConfig();
				dscf.setName(dataSetName);
				dscf.setDataSourceName(dataSourceName);
				dscf.setFactoryClass(factoryClass);
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				ctx.setConnectionFactory(dataSourceName, dataSource);
				CustomDataSetFactory dsf = new CustomDataSetFactory();
				DataSet ds = dsf.createDataSet(ctx, dscf, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			} else if ("xml".equals(type)) {
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				ctx.setConnectionFactory(dataSourceName, dataSource);
				XMLDataSetFactory xmlDataSetFactory = new XMLDataSetFactory();
				XMLDataSetConfig xmlDataSetConfig = new XMLDataSetConfig();
				// The data file sits beside the definition: the text before the first ".xml" plus
				// "_xml.xml", e.g. ".../sales.xml" gives ".../sales_xml.xml". split takes a regex,
				// hence the escaped dot.
				String xmlPath = path.split("\\.xml")[0];
				xmlDataSetConfig.setFileName(xmlPath + "_xml.xml");
				xmlDataSetConfig.setName(dataSetName);
				xmlDataSetConfig.setDataSourceName(dataSourceName);
				DataSet ds = xmlDataSetFactory.createDataSet(ctx, xmlDataSetConfig, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			} else if ("txt".equals(type)) {
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				ctx.setConnectionFactory(dataSourceName, dataSource);
				TxtDataSetFactory txtDataSetFactory = new TxtDataSetFactory();
				TxtDataSetConfig txtDataSetConfig = new TxtDataSetConfig();
				// Same derivation with "_txt.txt": ".../sales.xml" gives ".../sales_txt.txt".
				String txtPath = path.split("\\.xml")[0];
				txtDataSetConfig.setFileName(txtPath + "_txt.txt");
				txtDataSetConfig.setName(dataSetName);
				txtDataSetConfig.setDataSourceName(dataSourceName);
				DataSet ds = txtDataSetFactory.createDataSet(ctx, txtDataSetConfig, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			} else if ("builtIn".equals(type)) {
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				ctx.setConnectionFactory(dataSourceName, dataSource);
				BuiltinDataSetFactory builtinDataSetFactory = new BuiltinDataSetFactory();
				BuiltinDataSetConfig builtinDataSetConfig = new BuiltinDataSetConfig();
				String[] colNames = null;
				byte[] colTypes = null;
				String[][] values = null;
				int colLength = 0;
				// Built-in data is held in repeated <employees> blocks; the first block describes
				// the columns and each later block adds rows.
				List<Element> employees = root.getChildren("employees");
				for (int i = 0; i < employees.size(); i++) {
					// In the first block each <employee> is one column, with a <column> name and a
					// <type> label. The column count fixed here is the row width used for every
					// later block.
					if (i == 0) {
						List<Element> employee = employees.get(i).getChildren("employee");
						colLength = employee.size();
						colNames = new String[colLength];
						colTypes = new byte[colLength];
						for (int j = 0; j < colLength; j++) {
							colNames[j] = employee.get(j).getChild("column").getText();
							// typeToCode returns a decimal string that is parsed and narrowed to
							// byte; every code it can return, up to 102, fits the byte range.
							colTypes[j] = (byte) Integer.parseInt(typeToCode(employee.get(j).getChild("type").getText()));
						}
						builtinDataSetConfig.setColNames(colNames);
						builtinDataSetConfig.setColTypes(colTypes);
					} else {
						List<Element> employee = employees.get(i).getChildren("employee");
						// Rows are appended by growing the array. With 3 columns, a second block
						// of 2 employees makes a 2x3 array. A third block of 4 makes a 6x3 array
						// whose first 2 row references are copied, and the new rows fill indexes 2
						// to 5.
						int offset = values == null ? 0 : values.length;
						String[][] merged = new String[offset + employee.size()][colLength];
						if (offset > 0) {
							System.arraycopy(values, 0, merged, 0, offset);
						}
						values = merged;
						for (int j = 0; j < employee.size(); j++) {
							for (int k = 0; k < colLength; k++) {
								// Cell k of a row is the text of child "value" + k (value0,
								// value1, ...); a missing child throws NullPointerException, which
								// is caught below.
								values[offset + j][k] = employee.get(j).getChild("value" + k).getText();
							}
							// setValues is called again after every row with the same array, so
							// the last call carries the full table; with no blocks after the
							// first, values are never set.
							builtinDataSetConfig.setValues(values);
						}
					}
				}
				DataSet ds = builtinDataSetFactory.createDataSet(ctx, builtinDataSetConfig, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			}
		} catch (JDOMException jdome) {
			jdome.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// is stays null when opening the file failed, so there is nothing to close.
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

	/**
	 * Maps a column type label from a built-in definition to a numeric code string by exact
	 * equality, so the order of the checks does not matter. Any unmatched label returns "102", and
	 * a null label throws NullPointerException.
	 */
	private String typeToCode(String value) {
		if (value.equals("默认"))
			return "0";
		if (value.equals("整数"))
			return "1";
		if (value.equals("长整数"))
			return "2";
		if (value.equals("短整数"))
			return "3";
		if (value.equals("大整数"))
			return "4";
		if (value.equals("浮点数"))
			return "5";
		if (value.equals("双精度数"))
			return "6";
		if (value.equals("数值"))
			return "7";
		if (value.equals("日期"))
			return "8";
		if (value.equals("时间"))
			return "9";
		if (value.equals("时间日期"))
			return "10";
		if (value.equals("字符串"))
			return "11";
		if (value.equals("布尔值"))
			return "12";
		if (value.equals("整数组"))
			return "51";
		if (value.equals("长整数组"))
			return "52";
		if (value.equals("短整数组"))
			return "53";
		if (value.equals("大整数组"))
			return "54";
		if (value.equals("浮点数组"))
			return "55";
		if (value.equals("双精度数组"))
			return "56";
		if (value.equals("数值数组"))
			return "57";
		if (value.equals("日期数组"))
			return "58";
		if (value.equals("时间数组"))
			return "59";
		if (value.equals("日期时间数组"))
			return "60";
		if (value.equals("字符串组"))
			return "61";
		return "102";
	}

	/**
	 * 获取数据集的名称以及别名
	 */
	public List<DataSetInfo> getDataSets(HttpServletRequest request,String reportName, String dataSourceName) {
		// Starts from the names DataSetManager reports for the source, keeps only those found in
		// t_dataset with their types, then attaches aliases; request and reportName are not used.
		// The initial empty lists are simply replaced.
		List<DataSetInfo> rlt = new ArrayList<DataSetInfo>();
		List<String> dataSetNameList = new ArrayList<String>();
		// 获取数据集的名称
		dataSetNameList = DataSetManager.getDataSetNames(dataSourceName);
		// 获取数据集的类型
		rlt = queryDataSetInfos(dataSetNameList);
		// Alias rows are matched by data set name and a_name only, not by data source.
		List<NameAliasPair> NameAliasPairList = queryNameAliasPairs(dataSetNameList, SIMPLIFIED_CHINESE);
		for (NameAliasPair nameAliasPair : NameAliasPairList) {
			String dataSetName = nameAliasPair.getName();
			String dataSetAlias = nameAliasPair.getAlias();
			// Linear scan per pair: only the first DataSetInfo with an equal name gets the alias,
			// so with duplicate names the later entries keep their default alias.
			for (DataSetInfo dataSetInfo : rlt) {
				if (dataSetName.equals(dataSetInfo.getName())) {
					dataSetInfo.setAlias(dataSetAlias);
					break;
				}
			}
		}
		return rlt;
	}

	// 获取数据集别名
	private String queryAlias(String dataSourceName, String dataSetName, String aName) {
		// Returns the alias of the first matching row, or "" when there is none or a SQLException
		// is caught; a null alias column comes back as null.
		String rlt = "";
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_alias_dataset where a_name = ? and dataset_name =? and datasource_name=?";
			List params = new ArrayList();
			params.add(aName);
			params.add(dataSetName);
			params.add(dataSourceName);
			rs = dba.executeQuery(sql, params);
			if (rs.next()) {
				rlt = rs.getString("alias");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeResources(dba, ps, rs);
		}
		return rlt;
	}

	/**
	 * Returns one pair per alias row matching aName and any listed name, then adds a pair for each
	 * listed name that had no row; several rows for one name all appear. Returns an empty list for
	 * an empty input.
	 */
	private List<NameAliasPair> queryNameAliasPairs(List<String> dataSetNameList, String aName) {
		List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
		// The builder always emits at least one placeholder, so with no names there would be no
		// value for it; the query is skipped instead.
		if (dataSetNameList.size() != 0) {
			DBAccess dba = new DBAccess();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
	            StringBuffer sb = new StringBuffer("select * from t_alias_dataset where a_name = ? and dataset_name in(");
	            // Appends n-1 "?," and then "?)" for n placeholders, e.g. 3 names give
	            // "in(?,?,?)". Parameters are added as aName first and then the names, matching
	            // placeholder order.
	            for (int i = 0; i < dataSetNameList.size()-1; i++) {
	                sb.append("?,");
	            }
	            sb.append("?)");
				List params = new ArrayList();
				params.add(aName);
				for (int i = 0; i < dataSetNameList.size(); i++) {
					params.add(dataSetNameList.get(i));
				}
				rs = dba.executeQuery(sb.toString(), params);
				while (rs.next()) {
					NameAliasPair nameAliasPair = new NameAliasPair();
					nameAliasPair.setName(rs.getString("dataset_name"));
					nameAliasPair.setAlias(rs.getString("alias"));
					rlt.add(nameAliasPair);
				}
				// Fallback for names without an alias row: names [a, b] with a row only for a give
				// pairs (a, aliasA) and (b, b). This loop is skipped when the query threw.
				for (String dataSetName : dataSetNameList) {
					boolean flag = false;
					for (NameAliasPair nameAliasPair : rlt) {
						if (dataSetName.equals(nameAliasPair.getName())) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						NameAliasPair nameAliasPair = new NameAliasPair();
						nameAliasPair.setName(dataSetName);
						nameAliasPair.setAlias(dataSetName);
						rlt.add(nameAliasPair);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				closeResources(dba, ps, rs);
			}
		}
		return rlt;
	}

	/**
	 * Reads name and type of each t_dataset row whose name is in the list. Count and order follow
	 * the database rows, not the list: names absent from the table are dropped, and a name stored
	 * for several data sources yields several entries.
	 */
	private List<DataSetInfo> queryDataSetInfos(List<String> dataSetNameList) {
		List<DataSetInfo> rlt = new ArrayList<DataSetInfo>();
		if (dataSetNameList.size() != 0) {
			DBAccess dba = new DBAccess();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
	            StringBuffer sb = new StringBuffer("select * from t_dataset where dataset_name in(");
	            for (int i = 0; i < dataSetNameList.size()-1; i++) {
	                sb.append("?,");
	            }
	            sb.append("?)");
				List params = new ArrayList();
		        for(int i=0;i<dataSetNameList.size();i++){
		        	params.add(dataSetNameList.get(i));
		        }
				rs = dba.executeQuery(sb.toString(), params);
				while (rs.next()) {
					DataSetInfo dataSetInfo = new DataSetInfo();
					dataSetInfo.setName(rs.getString("dataset_name"));
					dataSetInfo.setType(DataSetType.getByteByString(rs.getString("type")));
					rlt.add(dataSetInfo);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				closeResources(dba, ps, rs);
			}
		}
		return rlt;
	}

	/**
	 * Closes in reverse order of opening: result set, statement, then DBAccess. Each close failure
	 * is printed rather than thrown, so the later closes still run, and null arguments are
	 * skipped.
	 */
	private void closeResources(DBAccess dba, Statement ps, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (dba != null) {
			dba.close();
		}
	}

	/**
	 * Same per-type build as the path-based overload, but reads the definition through the
	 * IDataReader from IOManagerUtils using the stored path as is, and returns only column names.
	 * xml and txt types contribute nothing; request is not used. A null lookup result fails inside
	 * the try here, so the result is an empty list.
	 */
	public List<String> getDSFields(HttpServletRequest request, String dataSourceName, String dataSetName) {
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		IDataReader dr = null;
		MyDataSet mydataSet = DataSetManager.getDataSetByDataSourceNameAndDataSetName(dataSourceName, dataSetName);
		InputStream is = null;
		try {
			dr = IOManagerUtils.getReader();
			is = dr.getInputStream(mydataSet.getPath());
			SAXBuilder builder = new SAXBuilder(false);
			Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
			Element root = doc.getRootElement();
			String type = root.getAttributeValue("type");
			if ("sql".equals(type)) {
				String sql = DataSetManager.getSql(root).split("#")[0];
				SQLDataSetConfig dscf = new SQLDataSetConfig();
				dscf.setName(dataSetName);
				dscf.setDataSourceName(dataSourceName);
				dscf.setSQL(sql);
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				if (root.getChild("parameters") != null) {
					Element params = root.getChild("parameters");
					List paramsList = params.getChildren("parameter");
					for (int f = 0; f < paramsList.size(); f++) {
						Element param = (Element) paramsList.get(f);
						String defaultValue = param.getAttributeValue("defaultValue");
						String typeValue = param.getAttributeValue("type");
						String paramName = param.getText();
						String newParamName = paramName;
						if (paramName.indexOf("@") == 0) {
							newParamName = paramName.substring(1, paramName.length());
						}
						String paramValue = defaultValue;
						dscf.addParam(paramName, Byte.valueOf(typeValue));
						ctx.setParamValue(newParamName, paramValue);
					}
				}
				ctx.setConnectionFactory(dataSourceName, dataSource);
				SQLDataSetFactory dsf = new SQLDataSetFactory();
				DataSet ds = dsf.createDataSet(ctx, dscf, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			} else if ("complex_sql".equals(type)) {
				String sql = root.getChild("sql").getText();
				// stripMacros turns every ${...} into 1=1: "where ${c} and x=1" becomes "where 1=1
				// and x=1", which keeps the clause complete when the macro stood for a condition.
				sql = stripMacros(sql);
				CSQLDataSetConfig dscf = new CSQLDataSetConfig();
				if (root.getAttribute("dataSetFactoryName") != null) {
					dscf.setBeginRow(root.getAttributeValue("beginRow"));
					dscf.setEndRow(root.getAttributeValue("endRow"));
					dscf.setListenerClass(root.getAttributeValue("dataSetFactoryName"));
				}
				dscf.setName(dataSetName);
				dscf.setDataSourceName(dataSourceName);
				dscf.setSQL(sql);
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				if (root.getChild("parameters") != null) {
					Element params = root.getChild("parameters");
					List paramsList = params.getChildren("parameter");
					for (int f = 0; f < paramsList.size(); f++) {
						Element param = (Element) paramsList.get(f);
						String defaultValue = param.getAttributeValue("defaultValue");
						String typeValue = param.getAttributeValue("type");
						String paramName = param.getText();
						String newParamName = paramName;
						if (paramName.indexOf("@") == 0) {
							newParamName = paramName.substring(1, paramName.length());
						}
						String paramValue = defaultValue;
						dscf.addParam(paramName, Byte.valueOf(typeValue));
						ctx.setParamValue(newParamName, paramValue);
					}
				}
				ctx.setConnectionFactory(dataSourceName, dataSource);
				SQLDataSetFactory dsf = new SQLDataSetFactory();
				DataSet ds = dsf.createDataSet(ctx, dscf, true);
				for (int i = 0; i < ds.getColCount(); i++) {
					rlt.add(ds.getColInfo(i));
				}
			} else if ("proc".equals(type)) {
				String sql = root.getChild("procedure").getText();
				ProcDataSetConfig dscf = new ProcDataSetConfig();
				dscf.setName(dataSetName);
				dscf.setDataSourceName(dataSourceName);
				dscf.setSQL(sql);
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				ctx.setConnectionFactory(dataSourceName, dataSource);
				ProcDataSetFactory dsf = new ProcDataSetFactory();
				DataSet ds = dsf.createDataSet(ctx, dscf, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			} else if ("custom".equals(type)) {
				String factoryClass = root.getChild("custom_class").getText();
				CustomDataSetConfig dscf = new CustomDataSetConfig();
				dscf.setName(dataSetName);
				dscf.setDataSourceName(dataSourceName);
				dscf.setFactoryClass(factoryClass);
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				ctx.setConnectionFactory(dataSourceName, dataSource);
				CustomDataSetFactory dsf = new CustomDataSetFactory();
				DataSet ds = dsf.createDataSet(ctx, dscf, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			} else if ("xml".equals(type)) {
				// xml data sets contribute no fields here
			} else if ("txt".equals(type)) {
				// txt data sets contribute no fields here
			} else if ("builtIn".equals(type)) {
				DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				Context ctx = new Context();
				ctx.setConnectionFactory(dataSourceName, dataSource);
				BuiltinDataSetFactory builtinDataSetFactory = new BuiltinDataSetFactory();
				BuiltinDataSetConfig builtinDataSetConfig = new BuiltinDataSetConfig();
				String[] colNames = null;
				byte[] colTypes = null;
				String[][] values = null;
				int colLength = 0;
				// Same block layout as in the path-based overload: the first <employees> fixes the
				// columns and each later block appends rows.
				List<Element> employees = root.getChildren("employees");
				for (int i = 0; i < employees.size(); i++) {
					if (i == 0) {
						List<Element> employee = employees.get(i).getChildren("employee");
						colLength = employee.size();
						colNames = new String[colLength];
						colTypes = new byte[colLength];
						for (int j = 0; j < colLength; j++) {
							colNames[j] = employee.get(j).getChild("column").getText();
							colTypes[j] = (byte) Integer.parseInt(typeToCode(employee.get(j).getChild("type").getText()));
						}
						builtinDataSetConfig.setColNames(colNames);
						builtinDataSetConfig.setColTypes(colTypes);
					} else {
						List<Element> employee = employees.get(i).getChildren("employee");
						int offset = values == null ? 0 : values.length;
						String[][] merged = new String[offset + employee.size()][colLength];
						if (offset > 0) {
							System.arraycopy(values, 0, merged, 0, offset);
						}
						values = merged;
						for (int j = 0; j < employee.size(); j++) {
							for (int k = 0; k < colLength; k++) {
								values[offset + j][k] = employee.get(j).getChild("value" + k).getText();
							}
							builtinDataSetConfig.setValues(values);
						}
					}
				}
				DataSet ds = builtinDataSetFactory.createDataSet(ctx, builtinDataSetConfig, true);
				for (int i = 0; i < ds.getColCount(); i++)
					rlt.add(ds.getColInfo(i));
			}
		} catch (JDOMException jdome) {
			jdome.printStackTrace();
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
		// Each collected ColInfoBase contributes its getColName in the same order; the list is
		// empty when nothing was collected.
		List<String> list = new ArrayList<String>();
		for (int i=0;i<rlt.size();i++){
			list.add(rlt.get(i).getColName());
		}		
		return list;
	}

	/**
	 * The regex matches "${", then any characters other than "}", then "}", so nested braces are
	 * not handled as one macro; text without macros is returned unchanged.
	 */
	private String stripMacros(String sql) {
		sql = sql.replaceAll("\\$\\{[^\\}]*\\}", "1=1");
		return sql;
	}

	/**
	 * Same t_dataset lookup as getDataSetByName but without the alias query: the alias is the
	 * dataset_name itself, and the result is null when no row matches.
	 */
	@Override
	public DataSetInfo getDataSet(String dataSourceName, String dataSetName) {
		DataSetInfo rlt = null;
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_dataset where datasource_name=? and dataset_name =?";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(dataSetName);
			rs = dba.executeQuery(sql, params);
			if (rs.next()) {
				rlt = new DataSetInfo();
				rlt.setName(rs.getString("dataset_name"));
				rlt.setType(DataSetType.getByteByString(rs.getString("type")));
				rlt.setAlias(rs.getString("dataset_name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeResources(dba, ps, rs);
		}
		return rlt;
	}

	/**
	 * Returns the DataSetManager names directly, with no check against t_dataset and no aliases.
	 */
	@Override
	public List<String> getDataSets(HttpServletRequest request, String dataSourceName) {
		List<String> dataSetNameList = new ArrayList<String>();
		dataSetNameList = DataSetManager.getDataSetNames(dataSourceName);
		return dataSetNameList;
	}

	@Override
	public void release() {
	}

	public void saveDataSet(String content, String fileName) {
	}

	public InputStream getDataSetInputStream(String path) {
		return null;
	}

	@Override
	public String getEditStyle(String dataSource, String dataSetName, String fieldName) {
		return "";
	}

	@Override
	public void addEditStyle(String dataSetName, String dataSourceName, String columnName, String editor, String editorArg, String editorConfig, String editorConfigArg) {
	}
	public String getDataSetFieldShowValue(String dataSourceName, String dsName, String fieldName) {
		return null;
	}
	public List<ColInfoBase> getDataSetFields(String dataSourceName, String datasetName) {
		return null;
	}
	public String getFieldRelatedDataSet(String datasetName, String fieldName) {
		return null;
	}
}
