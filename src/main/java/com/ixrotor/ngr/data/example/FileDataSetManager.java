/*
 * Reads data set definitions stored as XML files named "<source>.<set>.xml" and reports their
 * columns, lists the sets defined for a source, and looks up field display settings from a
 * separate XML file. getDSFields and getDataSetFields parse a definition and branch on the root
 * element's "type" attribute. The "sql" type reads field names straight from table/select
 * elements, while "complex_sql" builds a CSQLDataSetConfig, fills in parameter and macro defaults,
 * and runs it through the report engine's SQL factory to learn its columns. The txt, xml, builtIn
 * and custom types build the matching engine config and factory and keep the column info the
 * resulting DataSet reports. Parse failures are printed and yield an empty list, or null from
 * getDataSet.
 */
package com.ixrotor.ngr.data.example;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.dataset.BuiltinDataSetFactory;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.CustomDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.TxtDataSetFactory;
import com.runqian.report4.dataset.XMLDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.DataSetInfo;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.ngr.data.model.DataSetFacotry;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.JdomMather;
import com.ixrotor.utils.NGRPathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FileDataSetManager implements IDataSetManager {

	/**
	 * Both fields are reassigned by every parse in getDSFields and getDataSetFields, so the last
	 * parsed definition stays in instance state until the next such call on the same object
	 * replaces it.
	 */
	private SAXBuilder saxBuilder;
	private Document document;
	
	/**
	 * Loaded by name and instantiated in getComplexSqlColNames; a missing class surfaces as
	 * ClassNotFoundException, which the public callers catch and print.
	 */
	private static final String SQL_DATASET_FACTORY_CLASS = "com.runqian.report4.dataset.SQLDataSetFactory";

	//禁止解析外部实体
	private static void disableExternalEntities(SAXBuilder builder) {
		// With both features off, the parser does not read general or parameter entities declared
		// as external in the definition files.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}

	//数据集定义文件名，不允许包含目录
	private static String dataSetFileName(String dataSourceName, String dataSetName) {
		// Example: source "ds1" and set "emp" give "ds1.emp.xml". Rejecting '/', '\' and NUL keeps
		// the result a single name inside the definitions directory. The IllegalArgumentException
		// is not caught in getDSFields or getDataSetFields, but getDataSet calls this inside its
		// try and returns null instead.
		String fileName = dataSourceName + "." + dataSetName + ".xml";
		if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0) {
			throw new IllegalArgumentException("Invalid data set name: " + fileName);
		}
		return fileName;
	}

	@Override
	public List<String> getDSFields(HttpServletRequest request,
			String dataSourceName, String dataSetName) {
		// Runs before the try, so a bad name reaches the caller as an exception rather than as an
		// empty list.
		String fileName = dataSetFileName(dataSourceName, dataSetName);
		// The name becomes part of a URI string passed to build, where '%' would begin an escape
		// sequence, so it is refused here too.
		if (fileName.indexOf('%') >= 0) {
			throw new IllegalArgumentException("Invalid data set name: " + fileName);
		}
		saxBuilder = new SAXBuilder();
		disableExternalEntities(saxBuilder);
		try {
			// A missing file or malformed XML lands in the catch and returns an empty list.
			document = saxBuilder.build(JdomMather.getFilePrefix()+PathUtils.getAppRealPath()+ "/mis2/dataManager/xml/"+ fileName);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<String>();
		}
		// Parsing succeeded, so document holds this call's tree.
		Element dataset = document.getRootElement();
		List<String> list = new ArrayList<String>();
		String dsType = dataset.getAttributeValue("type");
		try {
			// Only "complex_sql" and the fallback branch actually fetch data. The fallback runs
			// the set through DataSetTools with "-1","-1" and keeps every column name except the
			// row-number column.
			if("sql".equals(dsType)){//sql结构化数据集
				list = getSqlFieldNames(dataset);			
			}else if("complex_sql".equals(dsType)){//复杂sql结构化数据集
				list = getComplexSqlFieldNames(dataset);
			}else{ //其他数据集类型，直接执行取值
				DataSet ds = DataSetTools.getDataSet(dataSourceName, dataSetName, request,false, "-1","-1");
				for (int i = 0; i < ds.getColNames().length; i++) {
					if(!"$$rowno".equals(ds.getColName(i))){
						list.add(ds.getColName(i));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 复杂sql结构化dataset获取列信息
	 * @param dataset
	 * @return
	 * @throws Exception
	 */
	private List<String> getComplexSqlFieldNames(Element dataset) throws Exception {
		// Order matters: the config and its declared parameters come first, then the data source,
		// then the query that yields the column names.
		CSQLDataSetConfig csdsc = buildCSQLDataSetConfig(dataset);
		DataSource dataSrc = getDataSource(dataset);
		return getComplexSqlColNames(csdsc,dataSrc,dataset);
	}
	/**
	 * 根据dataset对象构建CSQLDataSetConfig
	 * @param dataset
	 * @return
	 */
	private CSQLDataSetConfig buildCSQLDataSetConfig(Element dataset) {
		CSQLDataSetConfig csdsc = new CSQLDataSetConfig();
		// Row range and listener class are copied only when the element carries a
		// dataSetFactoryName attribute.
		if (dataset.getAttribute("dataSetFactoryName")!=null) {
			csdsc.setBeginRow(dataset.getAttributeValue("beginRow"));
			csdsc.setEndRow(dataset.getAttributeValue("endRow"));
			csdsc.setListenerClass(dataset.getAttributeValue("dataSetFactoryName"));
		}
		csdsc.setDataSourceName(dataset.getAttributeValue("datasource"));
		csdsc.setSQL(dataset.getChildText("sql"));
		Element parameters = (Element) dataset.getChild("parameters");
		if(parameters != null) {
			List<Element> paramList = parameters.getChildren("parameter");
			for(int k=0; paramList != null && k<paramList.size(); k++){
				Element param = (Element) paramList.get(k);
				String argName = param.getText();
				String isDsParam = param.getAttributeValue("isDsParam");
				// A leading '@' is stripped, so "@arg1" is registered as "arg1".
				if (argName.startsWith("@")) {
					argName = argName.substring(1,argName.length());
				}
				// A missing isDsParam counts as true, and any value other than "true" skips the
				// parameter. paramType must parse as a byte, or NumberFormatException ends the
				// whole lookup.
				if(isDsParam == null || "true".equals(isDsParam)){
					csdsc.addParam(argName, Byte.parseByte(param.getAttributeValue("paramType")));
				}
			}
		}
		return csdsc;
	}
	/**
	 * 复杂sql结构化dataset获取列
	 * @param csdsc
	 * @param dataSrc
	 * @param dataset
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	private List<String> getComplexSqlColNames(CSQLDataSetConfig csdsc,DataSource dataSrc,Element dataset)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		List<String> list = new ArrayList<String>();
		// A fresh factory instance is created for each call through reflection.
		IDataSetFactory dsf = (IDataSetFactory) Class.forName(SQL_DATASET_FACTORY_CLASS).newInstance();
		Context ctx = new Context();
		// The data source is registered under the config's own data source name, both as
		// connection factory and as configuration, so the factory can resolve it from csdsc.
		ctx.setConnectionFactory(csdsc.getDataSourceName(), dataSrc);
		ctx.setDataSourceConfig(csdsc.getDataSourceName(), dataSrc);
		//处理参数
		Element parameters = (Element) dataset.getChild("parameters");
		if(parameters != null) {
			List<Element> paramList = parameters.getChildren("parameter");
			for(int k=0; paramList != null && k<paramList.size(); k++){
				Element param = (Element) paramList.get(k);
				String argName = param.getText();
				if (argName.startsWith("@")) {
					argName = argName.substring(1);
				}
				// Parameters receive their XML defaultValue; a missing attribute sets null.
				ctx.setParamValue(argName, param.getAttributeValue("defaultValue"));
			}
		}
		//处理宏
		Element macros = (Element) dataset.getChild("macros");
		if(macros != null) {
			List<Element> macroList = macros.getChildren("macro");
			for(int k=0; macroList != null && k<macroList.size(); k++){
				Element macro = (Element) macroList.get(k);
				String macroName = macro.getText();
				String macroType = macro.getAttributeValue("macroType");
				String macroValue = macro.getAttributeValue("defaultValue");
				// Type "1" treats the default as an expression evaluated against ctx, which
				// already holds the parameter values. Other types use the text as is. A missing
				// macroType throws NullPointerException, and a failed evaluation is rethrown as
				// RuntimeException.
				if(macroType.equals("1")){
				        Expression expression=new Expression(ctx,macroValue);
				        Object result1=null;
				        try{
				          result1=Variant2.getValue(expression.calculate(ctx,false),false,false);
				        }catch(Exception e){
				          e.printStackTrace();
				          throw new RuntimeException(e);
				        }
				        macroValue = result1.toString();
				    }
				// Both arguments go through regex handling. The macro name is a pattern, so "cond"
				// replaces "${cond}". The value is quoted, so '$' and '\' are inserted literally.
				csdsc.setSQL(csdsc.getSQL().replaceAll("\\$\\{" + macroName + "\\}", Matcher.quoteReplacement(macroValue)));
				// The value is also stored on the context, so the factory sees it alongside the
				// text already substituted into the SQL.
				ctx.setMacroValue(macroName, macroValue);
			}
		}
		//处理宏 完毕
		//处理参数和宏 完毕
		proMacroDataSetConfig(csdsc);
		// Executes the prepared SQL; the column names come from the result's structure, and
		// "$$rowno" is left out.
		DataSet ds = dsf.createDataSet(ctx, csdsc, false);
		for (int i = 0; i < ds.getColNames().length; i++) {
			if(!"$$rowno".equals(ds.getColName(i))){
				list.add(ds.getColName(i));
			}
		}
		return list;
	}
	
	  public static String replaceMacroForSQL(String sql)
	  {
	    // Example: "where ${cond} and x>0" becomes "where 1=1 and x>0". The pattern stops at the
	    // first '}', so each placeholder is replaced separately.
	    return sql.replaceAll("\\$\\{[^\\}]*\\}", "1=1");
	  }

	  public static void proMacroDataSetConfig(DataSetConfig dsConfig)
	  {
	    // Only CSQL and procedure configs have their SQL rewritten; any other config is left
	    // unchanged.
	    if ((dsConfig instanceof CSQLDataSetConfig)) {
	      String sql = ((CSQLDataSetConfig)dsConfig).getSQL();
	      ((CSQLDataSetConfig)dsConfig).setSQL(replaceMacroForSQL(sql));
	    } else if ((dsConfig instanceof ProcDataSetConfig)) {
	      String sql = ((ProcDataSetConfig)dsConfig).getSQL();
	      ((ProcDataSetConfig)dsConfig).setSQL(replaceMacroForSQL(sql));
	    }
	  }
	
	/**
	 * 获取数据源
	 * @param dataset
	 * @return
	 * @throws Exception
	 */
	private DataSource getDataSource(Element dataset) throws Exception {
		// The manager is released in finally whether the lookup succeeds or throws.
		IDBManager dbMgr = DataManagerUtils.newDBManager();
		try {
			DataSource dataSrc = dbMgr.getDataSource(dataset.getAttributeValue("datasource"));
			// The returned source carries PwdUtils.encrypt applied to the password it was loaded
			// with.
			dataSrc.setPassword(PwdUtils.encrypt(dataSrc.getPassword()));
			return dataSrc;
		} finally {
			dbMgr.release();
		}
	}
	/**
	 * Example: a select field "emp.NAME" yields "NAME". A name without a dot is kept whole because
	 * lastIndexOf returns -1. A select without a field attribute throws NullPointerException,
	 * which getDSFields catches.
	 */
	private List<String> getSqlFieldNames(Element dataset) {
		List<String> list = new ArrayList<String>();		
		List<Element> tableList = (List<Element>) dataset.getChildren("table");
		for(int k=0; tableList != null && k<tableList.size(); k++){
			Element table = (Element) tableList.get(k);
			List<Element> fieldList = (List) table.getChildren("select");
			for(int i=0; fieldList != null && i<fieldList.size(); i++){
				Element fe = (Element) fieldList.get(i);
				String fname = fe.getAttributeValue("field");
				int lp = fname.lastIndexOf(".");
				list.add(fname.substring(lp+1));
			}
		}
		return list;
	}
	@Override
	public DataSetInfo getDataSet(String dataSourceName, String dataSetName) {
		DataSetInfo info = null;
		InputStream is = null;
		try {
			// Any failure, including an invalid name, is printed and leaves info null, so callers
			// must handle a null result.
			String xmlPath = NGRPathUtils.getDataSetXMLFilePath()+ dataSetFileName(dataSourceName, dataSetName);
			is = openXmlStream(xmlPath);
			// The stream is closed in finally whatever importXML does.
			info = DataSetFacotry.importXML(is);
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return info;
	}

	/**
	 * Returns null for a null path or when the file cannot be opened. The path is resolved against
	 * the application's real path.
	 */
	private InputStream openXmlStream(String path) {
		if(path == null){
			return null;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(PathUtils.getAppRealPath() + path);
		}catch(Exception e) {
			is = null;
			e.printStackTrace();
		}
		return is;
	}
	@Override
	public List<String> getDataSets(HttpServletRequest request,
			String dataSourceName) {
		List<String> al = new ArrayList<String>();
		// A missing or unreadable directory makes listFiles return null, and an empty list is
		// returned.
		File file = new File(PathUtils.getAppRealPath() + "/mis2/dataManager/xml");
		File[] flist = file.listFiles();
		if(flist == null){
			return al;
		}
		for(int i=0; i<flist.length; i++){
			File f = flist[i];
			String fname = f.getName();
			// Matching on the source name plus a dot keeps "ds1" from picking up "ds10.emp.xml".
			if(fname.startsWith(dataSourceName+".") &&fname.endsWith(".xml")){
				// "ds1.emp.xml" yields "emp". The cut starts right after the source name and its dot.
				String dsName = fname.substring(dataSourceName.length()+1,fname.lastIndexOf(".xml"));
				al.add(dsName);
			}
		}
		return al;
	}
	
	/**
	 * Nothing is held between calls; each method closes its own streams, readers and DB managers
	 * before returning.
	 */
	@Override
	public void release() {
		
	}

	@Override
	public List<ColInfoBase> getDataSetFields(String dataSourceName, String dataSetName) {
		String fileName = dataSetFileName(dataSourceName, dataSetName);
		saxBuilder = new SAXBuilder();
		disableExternalEntities(saxBuilder);
		// The stream and reader are both closed in finally, even when parsing fails. The file is
		// decoded explicitly as UTF-8 instead of relying on the XML declaration.
		IDataReader reader = IOManagerUtils.getReader();
		InputStream is = null;
		try {
			is = reader.getInputStream(NGRPathUtils.getDataSetXMLFilePath() + fileName);
			document = saxBuilder.build(new InputStreamReader(is,"UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<ColInfoBase>();
		}finally{
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader.close();
		}
		List<ColInfoBase> list = new ArrayList<ColInfoBase>();
		Element dataset = document.getRootElement();
		String dsType = dataset.getAttributeValue("type");
		try {
			// Both SQL branches wrap bare names in ColInfoBase with only the column name set,
			// unlike the other types, which return the engine's full column info.
			if("complex_sql".equals(dsType)){//复杂sql结构化数据集
				List<String> nameList = getComplexSqlFieldNames(dataset);
				for (int i = 0; i < nameList.size(); i++) {
					ColInfoBase base = new ColInfoBase();
					base.setColName(nameList.get(i));
					list.add(base);
				}
			}else if("sql".equals(dsType)){
				List tableList = (List) dataset.getChildren("table");
				for(int k=0; tableList != null && k<tableList.size(); k++){
					Element table = (Element) tableList.get(k);
					List fieldList = (List) table.getChildren("select");
					for(int i=0; fieldList != null && i<fieldList.size(); i++){
						Element fe = (Element) fieldList.get(i);
						String fname = fe.getAttributeValue("field");
						int lp = fname.lastIndexOf(".");
						ColInfoBase base = new ColInfoBase();
						base.setColName(fname.substring(lp+1));
						list.add(base);
					}
				}
			}else if("txt".equals(dsType)){
				list = getTxtColInfos(dataset);
			}else if("xml".equals(dsType)){
				list = getXmlColInfos(dataset);
			}else if("builtIn".equals(dsType)){
				list = getBuiltinColInfos(dataset);
			}else if("custom".equals(dsType)){
				list = getCustomColInfos(dataset);
			}else{
				System.out.println("目前该模块尚未处理的数据集类型:" + dsType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取文本文件结构化dataset 获取列信息
	 * @param dataset
	 * @return
	 */
	private static List<ColInfoBase> getTxtColInfos(Element dataset){
		// The file child is appended to the physical application path and read as UTF-8. Columns
		// whose info is null are skipped.
		TxtDataSetConfig tdsc = new TxtDataSetConfig();
		List<ColInfoBase> list = new ArrayList<ColInfoBase>();
		tdsc.setEncoding("UTF-8");
		tdsc.setFileName(PathUtils.getAppPhyPath() + dataset.getChildText("file"));
		TxtDataSetFactory tdsf = new TxtDataSetFactory();
		DataSet ds = tdsf.createDataSet(new Context(), tdsc,false);
		for (int i = 0; i < ds.getColNames().length; i++) {
			ColInfoBase ci = ds.getColInfo(i);
			if(ci != null){
				list.add(ci);
			}
		}
		return list;
	}
	/**
	 * Maps a Chinese type label to a byte code. Any unmatched label, including null, gives 0
	 * because the final else overrides the initial 11.
	 */
	private static byte toFieldType(String type){
		byte fieldType = 11;
		if("整数".equals(type)){
			fieldType = 1;
		}else if("长整数".equals(type)){
			fieldType = 2;
		}else if("短整数".equals(type)){
			fieldType = 3;
		}else if("大整数".equals(type)){
			fieldType = 4;
		}else if("浮点数".equals(type)){
			fieldType = 5;
		}else if("双精度数".equals(type)){
			fieldType = 6;
		}else if("数值".equals(type)){
			fieldType = 7;
		}else if("日期".equals(type)){
			fieldType = 8;
		}else if("时间".equals(type)){
			fieldType = 9;
		}else if("日期时间".equals(type)){
			fieldType = 10;
		}else if("布尔值".equals(type)){
			fieldType = 12;	
		}else if("字符串".equals(type)){
			fieldType = 11;
		}else if("整数组".equals(type)){
			fieldType = 51;
		}else if("长整数组".equals(type)){
			fieldType = 52;
		}else if("短整数组".equals(type)){
			fieldType = 53;
		}else if("大整数组".equals(type)){
			fieldType = 54;
		}else if("浮点数组".equals(type)){
			fieldType = 55;
		}else if("双精度数组".equals(type)){
			fieldType = 56;
		}else if("数值数组".equals(type)){
			fieldType = 57;
		}else if("日期数组".equals(type)){
			fieldType = 58;
		}else if("时间数组".equals(type)){
			fieldType = 59;
		}else if("日期时间数组".equals(type)){
			fieldType = 60;
		}else if("字符串组".equals(type)){
			fieldType = 61;
		}else if("二进制".equals(type)){
			fieldType = 62;
		}else if( "默认".equals(type) ){
			fieldType = 0;
		}else if( "自动增长".equals(type) ){
			fieldType = 102;
		}else if( "大文本".equals(type) ){
			fieldType = 103;	
		}else if( "游标".equals(type) ){
			fieldType = 101;	
		}else{
			fieldType = 0;
		}
		return fieldType;
	}
	/**
	 * 读取xml文件结构化dataset 获取列信息
	 * @param dataset
	 * @return
	 */
	private static List<ColInfoBase> getXmlColInfos(Element dataset){
		XMLDataSetConfig tdsc = new XMLDataSetConfig();
		List<ColInfoBase> list = new ArrayList<ColInfoBase>();
		tdsc.setEncoding("UTF-8");
		tdsc.setFileName(PathUtils.getAppPhyPath() + dataset.getChildText("file"));
		XMLDataSetFactory tdsf = new XMLDataSetFactory();
		DataSet ds = tdsf.createDataSet(new Context(), tdsc,false);
		for (int i = 0; i < ds.getColNames().length; i++) {
			ColInfoBase ci = ds.getColInfo(i);
			if(ci != null){
				list.add(ci);
			}
		}
		return list;
	}
	//读取内置dataset 获取列信息
	@SuppressWarnings("deprecation")
	private static List<ColInfoBase> getBuiltinColInfos(Element dataset){
		// The empty config built on this line is replaced at once by the one assembled from the
		// XML.
		BuiltinDataSetConfig tdsc = new BuiltinDataSetConfig();
		tdsc = buildBuiltinDataSetConfig(dataset);
		List<ColInfoBase> list = new ArrayList<ColInfoBase>();
		BuiltinDataSetFactory tdsf = new BuiltinDataSetFactory();
		DataSet ds = tdsf.createDataSet(new Context(), tdsc,false);
		for (int i = 0; i < ds.getColNames().length; i++) {
			ColInfoBase ci = ds.getColInfo(i);
			if(ci != null){
				list.add(ci);
			}
		}
		return list;
	}
	/**
	 * 构建BuiltinDataSetConfig
	 * @param node	BuiltinDataSet节点
	 */
	private static BuiltinDataSetConfig buildBuiltinDataSetConfig(Element node){
		// The first employees element defines the columns: each employee holds a column name and a
		// type label. Each later employees element appends rows whose employee entries hold value0
		// through value(n-1). If there is no employees element, names, types and values all stay
		// null.
		String datasetName = node.getAttributeValue("name");
		String dataSourceName = node.getAttributeValue("datasource");
		BuiltinDataSetConfig builtinDataSetConfig = new BuiltinDataSetConfig();
		builtinDataSetConfig.setName(datasetName);
		builtinDataSetConfig.setDataSourceName(dataSourceName);
		
		String[] colNames = null;
		byte[] colTypes = null;
		String[][] values = null;
		int colLength = 0;
		List<Element> employees = node.getChildren("employees");
		for(int i=0;i<employees.size();i++){
			if(i == 0){
				List<Element> employee = employees.get(i).getChildren("employee");
				colLength = employee.size();
				colNames = new String[colLength];
				colTypes = new byte[colLength];
				for(int j=0;j<colLength;j++){
					colNames[j] = employee.get(j).getChild("column").getText();
					// The label is turned into a numeric code string and then narrowed to a byte;
					// every code returned fits in a byte.
					colTypes[j] = (byte)Integer.parseInt(toFieldTypeCode(employee.get(j).getChild("type").getText()));
				}
			}else{
				List<Element> employee = employees.get(i).getChildren("employee");
				int offset = values == null ? 0 : values.length;
				// Example: a block of 3 rows followed by a block of 1 grows values from 3 to 4
				// rows, with the earlier rows copied across before the new ones are filled.
				String[][] merged = new String[offset + employee.size()][colLength];
				if (offset > 0) {
					System.arraycopy(values, 0, merged, 0, offset);
				}
				values = merged;
				for(int j=0;j<employee.size();j++){
					for(int k=0; k<colLength;k++){
						 // valueK lines up with column K from the first block. A missing value
						 // child throws NullPointerException.
						 values[offset + j][k] = employee.get(j).getChild("value" + k).getText();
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
	 * 转换数据类型描述
	 * @param value
	 * @return
	 */
	private static String toFieldTypeCode(String value) {
		if(value.equals("默认")){
			return "0";
		}else if(value.equals("整数")){
			return "1";
		}else if(value.equals("长整数")){
			return "2";
		}else if(value.equals("短整数")){
			return "3";
		}else if(value.equals("大整数")){
			return "4";
		}else if(value.equals("浮点数")){
			return "5";
		}else if(value.equals("双精度数")){
			return "6";
		}else if(value.equals("数值")){
			return "7";
		}else if(value.equals("日期")){
			return "8";
		}else if(value.equals("时间")){
			return "9";
		}else if(value.equals("时间日期")){
			return "10";
		}else if(value.equals("字符串")){
			return "11";
		}else if(value.equals("布尔值")){
			return "12";	
		}else if(value.equals("整数组")){
			return "51";
		}else if(value.equals("长整数组")){
			return "52";
		}else if(value.equals("短整数组")){
			return "53";
		}else if(value.equals("大整数组")){
			return "54";
		}else if(value.equals("浮点数组")){
			return "55";
		}else if(value.equals("双精度数组")){
			return "56";
		}else if(value.equals("数值数组")){
			return "57";
		}else if(value.equals("日期数组")){
			return "58";
		}else if(value.equals("时间数组")){
			return "59";
		}else if(value.equals("日期时间数组")){
			return "60";
		}else if(value.equals("字符串组")){
			return "61";
		}else{
			return "102";
		}
	}
	/**
	 * 读取定制型结构化dataset 获取列信息
	 * @param dataset
	 * @return
	 */
	private static List<ColInfoBase> getCustomColInfos(Element dataset){
		// The factory class name is taken from the custom_class child's text.
		CustomDataSetConfig cdsc = new CustomDataSetConfig();
		cdsc.setFactoryClass(dataset.getChildText("custom_class"));
		//处理参数
		Element parameters = (Element) dataset.getChild("parameters");
		String[] paramNames = null;
		String[] paramValues = null;
		if(parameters != null) {
			List<Element> paramList = parameters.getChildren("parameter");
			// The arrays are sized once from the parameter count. Argument names and values are
			// set on the config only when at least one parameter exists.
			int count = paramList.size();
			paramNames = new String[count];
			paramValues = new String[count];
			for(int k=0; paramList != null && k<paramList.size(); k++){
				Element param = (Element) paramList.get(k);
				String argName = param.getText();
				if (argName.startsWith("@")) {
					argName = argName.substring(1,argName.length());
				}
				paramNames[k] = argName;
				paramValues[k] = param.getAttributeValue("defaultValue");
			}
			if (count != 0) {
				cdsc.setArgNames(paramNames);
				cdsc.setArgValues(paramValues);
			}
		}
		List<ColInfoBase> list = new ArrayList<ColInfoBase>();
		CustomDataSetFactory cdsf = new CustomDataSetFactory();
		// Runs with an empty Context; only the XML defaults reach the custom factory. Columns with
		// null info are skipped.
		DataSet ds = cdsf.createDataSet(new Context(), (DataSetConfig)cdsc, false);
		for (int i = 0; i < ds.getColNames().length; i++) {
			if(ds.getColInfo(i)!=null){
				list.add(ds.getColInfo(i));
			}
		}
		return list;
	}
	
	@Override
	public String getDataSetFieldShowValue(String dataSourceName, String dataSetName, String fieldName) {
		return "";
	}

	@Override
	public String getEditStyle(String dataSourceName, String dataSetName,
			String fieldName) {
		return "";
	}

	@Override
	public String getFieldRelatedDataSet(String datasetName, String fieldName) {
		// Builds "displayType@displayReferDataSet@displayDefine" from the first fielddisplay
		// element matching both the data set and the column. Example: "list@depts@id,name". No
		// match gives "".
		StringBuffer json = new StringBuffer();
		SAXBuilder sax2 = new SAXBuilder();
		disableExternalEntities(sax2);
		Document doc2 = null;
		try {
			// If this file cannot be parsed, an empty string is returned.
			doc2 = sax2.build("file:///"+PathUtils.getAppRealPath()+"/mis2/dataManager/dsxml/fieldRelatedDataSet.xml");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		Element root = doc2.getRootElement();
		List dss = root.getChildren("fielddisplay");
		Iterator iter = dss.iterator();
		while (iter.hasNext()) {
			Element ele = (Element) iter.next();
			// An element missing datasetName throws NullPointerException here; this loop has no
			// catch.
			if (ele.getAttributeValue("datasetName").equals(datasetName)
					&& ele.getAttributeValue("colName").equals(fieldName)) {
				json.append(ele.getAttributeValue("displayType")).append("@")
						.append(ele.getAttributeValue("displayReferDataSet"))
						.append("@").append(ele.getAttributeValue("displayDefine"));
				break;
			}
		}
		return json.toString();
	}
	/**
	 * Prints "arg1", the same '@' stripping applied to parameter names above.
	 */
	public static void main(String[] args){
		String text = "@arg1";
		System.out.println(text.substring(1,text.length()));
	}
	
	@Override
	public void addEditStyle(String dataSourceName, String dataSetName,
			String fieldName, String editType, String editValue, String referDataSet, String defineValue) {

	}
}
