/*
 * Moves report data-set definitions between three forms: XML configuration files under
 * NGRPathUtils.getDataSetXMLFilePath(), report-engine DataSetConfig objects, and computed DataSet
 * results. On save (saveDataSet, saveDS), request fields are decoded and any txt/xml data file is
 * written. The submitted XML is then evaluated once through getColInfoList to learn its columns
 * and enriched with a structures element, and the file is written before the t_dataset record and
 * field privileges are inserted or updated. On load, the stored XML is opened with
 * openDataSetStream and parsed with external entities disabled. A Context of data source,
 * parameters and macros is built, and the concrete DataSetConfig subclass selects the matching
 * factory. getDataSetXMLInfoByReportDefine works the other way, rebuilding data-set XML from a
 * ReportDefine, and all side files share the "<source>.<set>" name prefix.
 */
package com.ixrotor.ngr.data.managers;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.BuiltinDataSetFactory;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.CustomDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.dataset.TxtDataSetFactory;
import com.runqian.report4.dataset.XMLDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.Types;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.factory.CreateDataSetParser;
import com.ixrotor.flexdesigner.vo.Macro;
import com.ixrotor.interfaces.IDataSetParser;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.model.MyDataSet;
import com.ixrotor.ngr.data.util.SetPrivilete;
import com.ixrotor.schedule.utils.RequestUtil;
import com.ixrotor.utils.CustomerDataReader;
import com.ixrotor.utils.CustomerDataWriter;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.ReadFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Holds no instance state; every helper is static except the first saveDS, which itself only calls
 * static helpers, so instances are interchangeable.
 */
public class DataSetTools {

	/**
	 * Module label passed to each GEZLoggerManager.log call in this class, so its debug output is
	 * grouped under one module.
	 */
	private static final String LOG_MODULE = "数据管理模块";

	/**
	 * Suffix of the main configuration file "<source>.<set>.xml"; buildFileContentElement also
	 * uses it to decide that a data file should be parsed as XML.
	 */
	private static final String XML_SUFFIX = ".xml";

	/**
	 * Result codes of compareDataSetColumns, as listed for saveDataSet: 1 when the old data set
	 * has more fields, 2 when it has fewer, 3 when counts match but names differ or no old data
	 * set exists.
	 */
	private static final int ONE = 1;
	private static final int TWO = 2;
	private static final int THREE = 3;
	
	/**
	 * 保存数据集配置信息，包括数据集配置文件和相关信息保存到数据库里
	 * @param request
	 * @param modifyFlag
	 * @return
	 * @throws Exception 
	 */
	public boolean saveDS(HttpServletRequest request, boolean modifyFlag) throws Exception {
		
		// Nothing is written unless saveConfig is exactly "true". The first step assigns and the
		// later ones use non-short-circuit &=, so every step still runs after an earlier failure,
		// and any single false makes the whole result false.
		boolean rlt = true;
		String saveConfig = request.getParameter("saveConfig");
		if("true".equals(saveConfig)){
			rlt = writeDataSetFile(request);
			
			// The field-comparison code that saveDataSetConfig appends goes into a throwaway
			// buffer, so this caller discards it and reports only success or failure.
			rlt &= saveDataSetConfig(request, modifyFlag, new StringBuffer());
			rlt &= saveMacroInfo(request);
			rlt &= saveCommonQueryInfo(request);
		}
		return rlt;
	}
	
	/**
	 * 保存数据集
	 * @param datasourceName
	 * @param datasetName
	 * @param datasetType
	 * @param configContent
	 * @param otherConfigContent
	 * @return
	 * @throws Exception
	 */
	public static boolean saveDS(String datasourceName, String datasetName, String datasetType, 
			String configContent, String otherConfigContent) throws Exception{
		
		// Writes the given XML configuration, then places the data or JSON side file for the type,
		// then inserts or updates the t_dataset row. Any exception is logged and turns the result
		// false; streams and writers are closed in finally in both cases.
		boolean flag = true;
		
		IDataWriter dbWriter = null;
		IDataWriter fileWriter = null;
		IDataReader fileReader = null;
		OutputStream osConfig = null;
		OutputStream os = null;
		boolean update = false;
		
		try{
			//1.获取IDataWriter
			dbWriter = IOManagerUtils.getWriter();
			fileWriter = new CustomerDataWriter();
			fileReader = new CustomerDataReader();
			
			//2.保存配置文件内容到文件系统里
			checkFileNamePart(datasourceName);
			checkFileNamePart(datasetName);
			String xmlFile = NGRPathUtils.getDataSetXMLFilePath() + datasourceName + "." + datasetName + XML_SUFFIX;
			// Existence must be read before the file is written on the next lines, because step 4
			// uses it to choose between updating the record (with privilege pruning) and inserting
			// a new one.
			update = dbWriter.fileExists(xmlFile);
			osConfig = dbWriter.getOutputStream(xmlFile);
			osConfig.write(configContent.getBytes("UTF-8"));
			osConfig.flush();
			
			//3.保存其他数据源文件内容，如：txt、xml、json文件
			if("txt".equals(datasetType)) {
				String _key = "_txt";
				String key = ".txt";
				os = copyTempDataFile(datasourceName, datasetName, fileWriter, _key, key);
				// deleteTempDataFiles scans the whole directory and removes every file whose name
				// contains both the 其他数据源 marker and the temp pattern, not only this data set's
				// file.
				deleteTempDataFiles(fileReader, fileWriter, _key, key);
			}else if("xml".equals(datasetType)) {
				String _key = "_xml";
				String key = ".xml";
				os = copyTempDataFile(datasourceName, datasetName, fileWriter, _key, key);
				deleteTempDataFiles(fileReader, fileWriter, _key, key);
			}else if("sql".equals(datasetType)){
				// Plain SQL sets write otherConfigContent to "<source>@<set>.json", the same file
				// saveCommonQueryInfo writes.
				String jsonFile = NGRPathUtils.getDataSetXMLFilePath() + datasourceName + "@" + datasetName + ".json";
				os = dbWriter.getOutputStream(jsonFile);
				os.write(otherConfigContent.getBytes("UTF-8"));
				os.flush();
			}else if("complex_sql".equals(datasetType)){
				// Complex SQL sets write to "<source>.<set>.json", the file that saveMacroInfo
				// writes and the getDataSetMacros overloads read condition macros from.
				String jsonFile = NGRPathUtils.getDataSetXMLFilePath() + datasourceName + "." + datasetName + ".json";
				os = dbWriter.getOutputStream(jsonFile);
				os.write(otherConfigContent.getBytes("UTF-8"));
				os.flush();
			}
			
			//4.保存数据集信息到数据库里
			if(update){
				// This overload has no request parameter, so the current one comes from
				// RequestUtil. deleteFieldPrivileges re-evaluates the data set from the XML just
				// written, so only columns that no longer exist lose their privilege rows.
				deleteFieldPrivileges(RequestUtil.getRequest(), datasourceName, datasetName);
				flag &= modifyDataSetRecord(datasourceName, datasetName);
			}else{
				flag &= addDataSetRecord(datasourceName, datasetName, datasetType);
			}
		}catch(Exception e){
			// Returning from the catch block still runs finally, so all streams and writers are
			// closed on failure too.
			Logger.error(e.getMessage());
			flag = false;
			return flag;
		}finally{
			if(osConfig != null){
				osConfig.close();
			}
			if(os != null){ 
				os.close();
			}
			
			if(dbWriter != null){ 
				dbWriter.close();
			}
			if(fileWriter != null){ 
				fileWriter.close();
			}
			if(fileReader != null){ 
				fileReader.close();
			}
		}
		
		return flag;
	}

	/**
	 * 拷贝临时数据文件到指定文件
	 * @param datasourceName
	 * @param datasetName
	 * @param writer
	 * @param _key
	 * @param key
	 * @return
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private static OutputStream copyTempDataFile(String datasourceName, String datasetName, IDataWriter writer,
			String _key, String key) throws IOException, UnsupportedEncodingException {
		
		// Returns the open output stream so the caller closes it in its finally block. Returns
		// null when no temp file exists, for example when the designer wrote the final name
		// directly; the caller's null check covers that case.
		OutputStream os = null;
		// Example: source "其他数据源", set "s1", _key "_txt" and key ".txt" give the target
		// "其他数据源.s1_txt.txt" and the temp "其他数据源.s1_txt(temp).txt".
		String dataFile = NGRPathUtils.getDataSetXMLFilePath() + datasourceName + "." + datasetName + _key + key;
		String tempDataFile = NGRPathUtils.getDataSetXMLFilePath() + datasourceName + "." + datasetName + _key 
				+ "(temp)" + key;
		if(writer.fileExists(tempDataFile)){
			// The content passes through readTextFile, which rebuilds the text line by line, so
			// line endings become the platform separator and a trailing separator is always added.
			String otherConfigContent = readTextFile(tempDataFile);
			os = writer.getOutputStream(dataFile);
			os.write(otherConfigContent.getBytes("UTF-8"));
			os.flush();
		}
		return os;
	}

	/**
	 * 读文本文件的全部内容
	 * @param filepath
	 * @return
	 */
	private static String readTextFile(String filepath){
		
		BufferedReader bufReader = null;
		// Appends each line plus line.separator. On a read error the stack trace is printed and
		// the text gathered so far is returned, which is empty if opening failed.
		String rlt = "";
		
		IDataReader reader = null;
		
		try{
			reader = new CustomerDataReader();
			bufReader = new BufferedReader(new InputStreamReader(reader.getInputStream(filepath), "UTF-8"));
			String temp = "";
			while((temp = bufReader.readLine()) != null){
				rlt += temp + System.getProperty("line.separator");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(bufReader != null){
				try{
					bufReader.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			reader.close();
		}
		return rlt;
	}

	/**
	 * 删除临时数据文件
	 * @param idr
	 * @param idw
	 * @param _key
	 * @param key
	 */
	private static void deleteTempDataFiles(IDataReader idr, IDataWriter idw, String _key, String key) {
		
		// Only names listed directly in the data-set directory are considered, and each is deleted
		// by joining it back onto that directory path.
		List<String> fileList = idr.getFileList(NGRPathUtils.getDataSetXMLFilePath());
		for(int i = 0; i < fileList.size(); i++){
			String fileName = fileList.get(i);
			// Example: for _key "_xml" and key ".xml", "其他数据源.s1_xml(temp).xml" matches, but
			// "其他数据源.s1_xml.xml" and "db1.s1_xml(temp).xml" do not.
			if(fileName.indexOf("其他数据源") != -1 && fileName.indexOf(_key + "(temp)" + key) != -1){
				idw.deleteFile(NGRPathUtils.getDataSetXMLFilePath() + fileName);
			}
		}
	}

	private static Element createSqlElement(String sql) {

		// Holds the SQL as element text; JDOM escapes characters such as < and & when the element
		// is written out.
		Element rlt = new Element("sql");
		rlt.setText(sql);
		
		return rlt;
	}

	/* --------------------------------------parameters start----------------------------------- */
	private static Element buildSqlParameters(ReportDefine rd, SQLDataSetConfig sqlDataSetConfig){
		
		Element rlt = new Element("parameters");
		
		for(int i = 0; i < sqlDataSetConfig.getParamCount(); i++){
			Element parameterElement = new Element("parameter");
			
			parameterElement.setText("@autonamearg" + (i + 1));
			parameterElement.setAttribute("paramExp", "@" + sqlDataSetConfig.getParamExp(i));
			parameterElement.setAttribute("type", sqlDataSetConfig.getParamType(i) + "");
			parameterElement.setAttribute("desc", "");
			// When no report parameter name occurs in the expression, addReportParamElement
			// returns "" and the default becomes just "@".
			parameterElement.setAttribute("defaultValue", "@" + addReportParamElement(rd.getParamMetaData(),
					sqlDataSetConfig.getParamExp(i), rlt));
			parameterElement.setAttribute("paramType", "1");
			parameterElement.setAttribute("showInCommonQuery", "false");
			parameterElement.setAttribute("editStyle", "");
			parameterElement.setAttribute("isDsParam", "true");
			parameterElement.setAttribute("fromMacroName", "");
			
			rlt.addContent(parameterElement);
		}
		
		//设置SQL内引用的宏所用到的参数信息
		MacroMetaData mmd = rd.getMacroMetaData();
		String sql = sqlDataSetConfig.getSQL();
		
		if(mmd != null){
			for(int i = 0; i < mmd.getMacroCount(); i++){
				String macroName = mmd.getMacro(i).getMacroName();
				String macroValue = mmd.getMacro(i).getMacroValue();
				byte macroType = mmd.getMacro(i).getType();
				// A macro contributes parameters only when the SQL references it as ${name}, its
				// type is 1, and its value contains at least one @ reference; each contributed
				// entry records the macro in fromMacroName.
				if(sql.indexOf("${" + macroName + "}") != -1 && macroType == 1 && macroValue.indexOf("@") != -1){
					addMacroParams(rd, rlt, macroName, macroValue);
				}
			}
		}
		return rlt;
	}
	
	private static Element buildProcParameters(ProcDataSetConfig procDataSetConfig){
		
		// Follows the SQL layout but with paramType 0 and an empty default. outPutName and
		// paramMode are copied from the procedure config so that createParamVO can read them back.
		Element rlt = new Element("parameters");
		
		for(int i = 0; i < procDataSetConfig.getParamCount(); i++){
			Element parameterElement = new Element("parameter");
			
			parameterElement.setText("@autonamearg" + (i + 1));
			parameterElement.setAttribute("type", procDataSetConfig.getParamType(i) + "");
			parameterElement.setAttribute("desc", "");
			parameterElement.setAttribute("defaultValue", "");
			parameterElement.setAttribute("paramType", "0");
			parameterElement.setAttribute("showInCommonQuery", "false");
			parameterElement.setAttribute("isDsParam", "true");
			parameterElement.setAttribute("outPutName", procDataSetConfig.getParamOutName(i));
			parameterElement.setAttribute("paramMode", procDataSetConfig.getParamMode(i) + "");
			
			rlt.addContent(parameterElement);
		}
		return rlt;
	}
	
	private static Element buildCustomParameters(CustomDataSetConfig customDataSetConfig){
		
		// Uses the custom config's own argument names as the parameter text and the entry of
		// getArgValue at the same index as the default. The type is fixed at 0, so getArgValue
		// must be at least as long as getArgNames.
		Element rlt = new Element("parameters");
		
		for(int i = 0; i < customDataSetConfig.getArgNames().length; i++){
			Element parameterElement = new Element("parameter");
			
			parameterElement.setText(customDataSetConfig.getArgNames()[i]);
			parameterElement.setAttribute("type", "0");
			parameterElement.setAttribute("desc", "");
			parameterElement.setAttribute("defaultValue", customDataSetConfig.getArgValue()[i]);
			parameterElement.setAttribute("paramType", "0");
			
			rlt.addContent(parameterElement);
		}
		return rlt;
	}
	/*--------------------------------------parameters end---------------------------------*/
	
	/**
	 * 添加宏参数信息
	 * @param rd
	 * @param rlt
	 * @param macroName
	 * @param macroValue
	 */
	private static void addMacroParams(ReportDefine rd, Element rlt, 
			String macroName, String macroValue) {
		// Splits the macro value on @ and skips piece 0, the text before the first @. The name
		// characters at the start of each later piece form a parameter name. Example: "a=@p1 and
		// b=@p2 or c=@p1" yields p1 and p2, and the second p1 is skipped.
		String[] macroArray = macroValue.split("@");
		String macroParamNameCache = "";
		for(int j = 1; j < macroArray.length; j++){
			String tempValue = macroArray[j];
			String regEx = "^[\\w|\\u4e00-\\u9fa5]+"; //用于匹配@后的参数名
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(tempValue);
			boolean rs = matcher.find();
			if(rs){
				String macroParamName = matcher.group();
				// Names already emitted are kept in one comma-joined string, so each macro
				// parameter is added at most once per macro.
				if(macroParamNameCache.indexOf(macroParamName + ",") == -1){
					macroParamNameCache += macroParamName + ",";
					Element macroParamElement = buildMacroParamElement(rd, macroName, macroParamName);
					rlt.addContent(macroParamElement);
				}
			}
		}
	}
	
	/**
	 * 创建存储过程元素
	 * @param procedure
	 * @return
	 */
	private static Element createProcedureElement(String procedure){
		
		// Holds the procedure call text; fillDataSetElement puts it where SQL sets put their <sql>
		// element.
		Element rlt = new Element("procedure");
		rlt.setText(procedure);
		
		return rlt;
	}
	
	/**
	 * 创建自定义元素
	 * @param customClass
	 * @return
	 */
	private static Element createCustomClassElement(String customClass){
		
		// Holds the custom factory class name taken from CustomDataSetConfig.getFactoryClass.
		Element rlt = new Element("custom_class");
		rlt.setText(customClass);
		
		return rlt;
	}
	
	/**
	 * 构建XML文件元素
	 * @param filePath
	 * @return
	 */
	private static Element createFileElement(String filePath){
		
		// Records the data file path only; buildFileContentElement stores the file's content
		// beside it.
		Element rlt = new Element("file");
		rlt.setText(filePath);
		return rlt;
	}
	
	/* --------------------------------------columns start----------------------------------- */
	
	private static Element buildBuiltinColumns(BuiltinDataSetConfig builtinDataSetConfig){
		
		// Emits one <employee> per column holding its 1-based number, name and numeric type code.
		// The root is named employees, like the one from buildBuiltinValues, and
		// fillDataSetElement adds columns first and values second.
		Element rlt = new Element("employees");
		
		for(int i = 0; i < builtinDataSetConfig.getColCount(); i++){
			Element employeeElement = new Element("employee");
			
			Element numberElement = new Element("number");
			numberElement.setText((i + 1) + "");
			
			Element columnElement = new Element("column");
			columnElement.setText(builtinDataSetConfig.getColNames()[i]);
			
			Element typeElement = new Element("type");
			typeElement.setText(builtinDataSetConfig.getColType()[i] + "");
			
			employeeElement.addContent(numberElement);
			employeeElement.addContent(columnElement);
			employeeElement.addContent(typeElement);
			
			rlt.addContent(employeeElement);
		}
		
		GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "内建数据集字段内容：" + rlt.getText());
		return rlt;
	}
	
	private static Element buildBuiltinValues(BuiltinDataSetConfig builtinDataSetConfig){
		
		Element rlt = new Element("employees");
		// values is indexed [row][column]. Each row becomes an <employee> with children value0,
		// value1 and so on, one per column; a 2×3 table gives two employees, each with value0 to
		// value2.
		String values[][] = builtinDataSetConfig.getValues();
		for(int i = 0; i < builtinDataSetConfig.getRowCount(); i++){
			Element employeeElement = new Element("employee");
			for(int j = 0; j < builtinDataSetConfig.getColCount(); j++){
				Element valueElement = new Element("value" + j);
				valueElement.setText(values[i][j]);
				
				employeeElement.addContent(valueElement);
			}
			rlt.addContent(employeeElement);
		}
		
		GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "内建数据集值内容：" + rlt.getText());
		return rlt;
	}
	/*--------------------------------------columns end---------------------------------*/
	
	private static Element buildFileContentElement(String filePath){
		
		// Reads the data file with a FileInputStream on the local file system, not through the
		// IDataReader used elsewhere. Files ending in .xml are parsed and pretty-printed, .txt
		// files are read line by line as UTF-8, and any other suffix leaves <content> empty.
		// Errors are printed and an empty element is returned.
		Element rlt = new Element("content");
		
		InputStream is = null;
		try{
			is = new FileInputStream(filePath);
			if(filePath.endsWith(XML_SUFFIX)){
				rlt.setText(outputXml(parseXmlDocument(is)));
				GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "XML文件内容：" + rlt.getText());
			}else if(filePath.endsWith(".txt")){
				
				InputStreamReader read = new InputStreamReader(is, "UTF-8");
				BufferedReader bufferedReader = new BufferedReader(read);
	            StringBuffer sb = new StringBuffer();
	            String lineTxt = null;
	            while((lineTxt = bufferedReader.readLine()) != null){
	            	sb.append(lineTxt).append(System.getProperty("line.separator"));
	            }
	            
		        rlt.setText(sb.toString());
		        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "TXT文件内容：" + rlt.getText());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			if(is != null){
				try{
					is.close();  
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return rlt;
	}
	
	/**
	 * 构建 structures 元素信息
	 * @param ds
	 * @param dataSourceName 
	 * @return
	 * @throws Exception 
	 */
	private static Element buildStructuresElement(DataSet ds, String dataSourceName) throws Exception{
		
		// The column loop starts at 1, so column 0 of the DataSet is not listed;
		// compareDataSetColumns and deleteFieldPrivileges skip index 0 as well. Types come from
		// the DataSet's type array when present, otherwise from each column's ColInfoBase, with 11
		// used when that is null.
		Element rlt = new Element("structures");
		for(int i = 1; i < ds.getColNames().length; i++){
			if(ds.getColType() != null){
				rlt.addContent(buildFieldStructure(ds.getColName(i), 
						(byte)ds.getColType()[i], dataSourceName, ds.getDataSetName()));
			}else{
				ColInfoBase cib = ds.getColInfo(i);
				byte dataType = 11;
				if(cib != null){
					dataType = cib.getDataType();
				}
				rlt.addContent(buildFieldStructure(ds.getColName(i), dataType, dataSourceName, ds.getDataSetName()));
			}
		}
		return rlt;
	}

	/**
	 * Returns the first report parameter whose name occurs in paramExp as a whole word, with no
	 * word or CJK character directly on either side. With parameters "id" and "uid", "uid+1"
	 * matches only "uid". Quoting keeps regex characters in a name literal. The loop stops at the
	 * first match, so at most one element is added per call; "" means no match.
	 */
	private static String addReportParamElement(ParamMetaData pmd, String paramExp, Element parentElement) {
		String rlt = "";
		for(int i = 0; i < pmd.getParamCount(); i++){
			String reportParamName = pmd.getParam(i).getParamName();
			if(!Pattern.compile("(?<![\\w\\u4e00-\\u9fa5])" + Pattern.quote(reportParamName)
					+ "(?![\\w\\u4e00-\\u9fa5])").matcher(paramExp).find()){
				continue;
			}else{
				Element parameterElement = new Element("parameter");
				
				// The added element carries the report parameter's own type, description, default
				// and paramType, with isDsParam false to set it apart from positional entries.
				parameterElement.setText("@" + reportParamName);
				parameterElement.setAttribute("paramExp", "@" + reportParamName);
				parameterElement.setAttribute("type", pmd.getParam(i).getDataType() + "");
				parameterElement.setAttribute("desc", pmd.getParam(i).getDescription());
				parameterElement.setAttribute("defaultValue", pmd.getParam(i).getValue());
				parameterElement.setAttribute("paramType", pmd.getParam(i).getParamType() + "");
				parameterElement.setAttribute("showInCommonQuery", "false");
				parameterElement.setAttribute("editStyle", "");
				parameterElement.setAttribute("isDsParam", "false");
				parameterElement.setAttribute("fromMacroName", "");
				
				parentElement.addContent(parameterElement);
				
				rlt = reportParamName;
				break;
			}
		}
		return rlt;
	}

	/**
	 * Same layout as buildSqlParameters, but reads a CSQLDataSetConfig. Both feed createParamVO,
	 * so layout changes need to be made in both.
	 */
	private static Element buildCSqlParameters(ReportDefine rd, CSQLDataSetConfig cSQLDataSetConfig) {
		
		Element rlt = new Element("parameters");
		
		for(int i = 0; i < cSQLDataSetConfig.getParamCount(); i++){
			Element parameterElement = new Element("parameter");
			
			parameterElement.setText("@autonamearg" + (i + 1));
			parameterElement.setAttribute("paramExp", "@" + cSQLDataSetConfig.getParamExp(i));
			parameterElement.setAttribute("type", cSQLDataSetConfig.getParamType(i) + "");
			parameterElement.setAttribute("desc", "");
			parameterElement.setAttribute("defaultValue", "@" + addReportParamElement(rd.getParamMetaData(),
					cSQLDataSetConfig.getParamExp(i), rlt));
			parameterElement.setAttribute("paramType", "1");
			parameterElement.setAttribute("showInCommonQuery", "false");
			parameterElement.setAttribute("editStyle", "");
			parameterElement.setAttribute("isDsParam", "true");
			parameterElement.setAttribute("fromMacroName", "");
			
			rlt.addContent(parameterElement);
		}
		
		//设置SQL内引用的宏所用到的参数信息
		MacroMetaData mmd = rd.getMacroMetaData();
		String sql = cSQLDataSetConfig.getSQL();
		
		if(mmd != null){
			for(int i = 0; i < mmd.getMacroCount(); i++){
				String macroName = mmd.getMacro(i).getMacroName();
				String macroValue = mmd.getMacro(i).getMacroValue();
				byte macroType = mmd.getMacro(i).getType();
				if(sql.indexOf("${" + macroName + "}") != -1 && macroType == 1 && macroValue.indexOf("@") != -1){
					addMacroParams(rd, rlt, macroName, macroValue);
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 创建宏参数元素
	 * @param rd
	 * @param macroName
	 * @param macroParamName
	 * @return
	 */
	private static Element buildMacroParamElement(ReportDefine rd, String macroName, String macroParamName){
		
		// Looks the parameter up by name in the report's ParamMetaData, so each @name inside a
		// qualifying macro value is expected to name a defined report parameter. paramExp stays
		// empty and fromMacroName records the macro.
		Element rlt = new Element("parameter");
		
		Param param = rd.getParamMetaData().getParam(macroParamName);
		rlt.setText("@" + macroParamName);
		rlt.setAttribute("paramExp", "");
		rlt.setAttribute("type", param.getDataType() + "");
		rlt.setAttribute("desc", nullToEmpty(param.getDescription()));
		rlt.setAttribute("defaultValue", nullToEmpty(param.getValue()));
		rlt.setAttribute("paramType", param.getParamType() + "");
		rlt.setAttribute("showInCommonQuery", "false");
		rlt.setAttribute("editStyle", "");
		rlt.setAttribute("isDsParam", "false");
		rlt.setAttribute("fromMacroName", macroName);
		
		return rlt;
	}
	
	private static String nullToEmpty(String srcValue){
		// Keeps XML attribute values non-null; a null description or default becomes "".
		String rlt = "";
		if(srcValue != null){
			rlt = srcValue;
		}
		return rlt;
	}

	/**
	 * 校验用于组成文件名的数据源名称或数据集名称，不允许包含路径分隔符
	 * @param name
	 * @return
	 */
	private static String checkFileNamePart(String name){
		// Null passes through unchanged. A name with '/', '\\' or NUL throws, so "../x" is
		// rejected because of its slash, while "a.b" is accepted.
		if(name != null && (name.indexOf('/') != -1 || name.indexOf('\\') != -1 || name.indexOf('\0') != -1)){
			throw new IllegalArgumentException("数据源名称或数据集名称不合法：" + name);
		}
		return name;
	}

	/**
	 * 构建 macros 元素
	 * @param rd
	 * @param sql 
	 * @return
	 */
	private static Element buildMacrosElement(ReportDefine rd, String sql){
		
		// Tests for "{name}" rather than "${name}", and takes macros of every type.
		// buildSqlParameters, by contrast, only draws parameters from type-1 macros that contain
		// @.
		Element rlt = new Element("macros");
		MacroMetaData mmd = rd.getMacroMetaData();
		if(mmd != null){
			for(int i = 0; i < mmd.getMacroCount(); i++){
				String macroName = mmd.getMacro(i).getMacroName();
				String macroValue = mmd.getMacro(i).getMacroValue();
				String desc = mmd.getMacro(i).getDescription();
				byte macroType = mmd.getMacro(i).getType();
				if(sql.indexOf("{" + macroName + "}") != -1){
					Element macroElement = new Element("macro");
					macroElement.setText(macroName);
					macroElement.setAttribute("macroType", macroType + "");
					macroElement.setAttribute("desc", nullToEmpty(desc));
					macroElement.setAttribute("defaultValue", nullToEmpty(macroValue));
					macroElement.setAttribute("showInCommonQuery", "false");
					macroElement.setAttribute("editStyle", "");
					rlt.addContent(macroElement);
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 根据ReportDefine获取数据集配置信息
	 * 
	 * @param rd
	 * @param dataSourceName
	 * @param dataSetName  
	 * @return
	 */
	public static String getDataSetXMLInfoByReportDefine(ReportDefine rd,
			String dataSourceName, String dataSetName) {
		
		// Tries two sources in turn: a dataSetConfigJSON custom property whose dsFeature array
		// holds ready-made xmlInfo per data set, then XML rebuilt from the DataSetMetaData. Any
		// exception is printed and yields "" or whatever was found before it.
		String rlt = "";
		
		try{
			//优先从custom properties内获取数据集信息
			Map customPropertiesMap = rd.getCustomProperties();
			if(customPropertiesMap != null && customPropertiesMap.get("dataSetConfigJSON") != null){
				String dataSetConfigJSON = (String)customPropertiesMap.get("dataSetConfigJSON");
				JSONObject dataSetConfigJSONObject = new JSONObject(dataSetConfigJSON);
				JSONArray jsonArray = dataSetConfigJSONObject.getJSONArray("dsFeature");
				if(jsonArray.length() > 0){
					for(int i = 0;i < jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String tempDatasourceName = jsonObject.getString("dataSourceName");
						String tempDsName = jsonObject.getString("name");
						// The loop does not stop on a match, so if several dsFeature entries share
						// the same source and name, the last one wins.
						if(dataSourceName.equals(tempDatasourceName) && dataSetName.equals(tempDsName)){
							rlt = jsonObject.getString("xmlInfo");
						}
					}
				}
				
			}
			
			//custom properties内无数据集时，根据dataSetConfig节点信息构建数据集XML文件信息
			if("".equals(rlt)){
			
				// The DataSet is computed with retrieval before the XML is built so that
				// buildStructuresElement can read column names and types; this runs the query
				// against the data source.
				DataSet ds = getDataSetByReportDefine(rd, dataSourceName, dataSetName);
				
				Element rootElement = new Element("dataset");
				
				DataSetMetaData dsmd = rd.getDataSetMetaData();
				for(int i = 0; i < dsmd.getDataSetConfigCount(); i++){
					DataSetConfig dataSetConfig =dsmd.getDataSetConfig(i);
					//根据数据源名称和数据集名称查询配置信息
					if(dataSourceName.equals(dataSetConfig.getDataSourceName()) &&
							dataSetName.equals(dataSetConfig.getName())){
						fillDataSetElement(rd, dataSourceName, dataSetName, ds, rootElement,
								dataSetConfig);
						
						break;
					}
				}
				
				
				List<Element> list = rootElement.getChildren();
				
				int size = list.size();
				// A root without children means no config matched the names, and "" is returned
				// instead of an empty <dataset/>.
				if(size != 0){
					rlt = outputXml(rootElement);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rlt;
	}
	
	/**
	 * 填充数据集XML元素
	 * @param rd
	 * @param dataSourceName
	 * @param dataSetName
	 * @param ds
	 * @param rootElement
	 * @param dataSetConfig
	 * @throws Exception
	 */
	private static void fillDataSetElement(ReportDefine rd, String dataSourceName,
			String dataSetName, DataSet ds, Element rootElement,
			DataSetConfig dataSetConfig) throws Exception {
		
		// The order of the instanceof tests decides which branch a config takes, and
		// CSQLDataSetConfig is tested before SQLDataSetConfig. Both SQL kinds are written with
		// type complex_sql; the plain SQL branch blanks the factory and the row limits.
		if(dataSetConfig instanceof CSQLDataSetConfig){
			
			CSQLDataSetConfig cSQLDataSetConfig = (CSQLDataSetConfig)dataSetConfig;
			rootElement.setAttribute("name", dataSetName);
			rootElement.setAttribute("datasource", dataSourceName);
			rootElement.setAttribute("type", "complex_sql");
			rootElement.setAttribute("version", "1.0");
			rootElement.setAttribute("dataSetFactoryName", cSQLDataSetConfig.getFactoryClass());
			// Null row bounds become "" so that setAttribute always receives a value; the
			// procedure branch passes its bounds unchanged.
			rootElement.setAttribute("beginRow", cSQLDataSetConfig.getBeginRow() == null ? "" : cSQLDataSetConfig.getBeginRow());
			rootElement.setAttribute("endRow", cSQLDataSetConfig.getEndRow() == null ? "" : cSQLDataSetConfig.getEndRow());
			
			rootElement.addContent(createSqlElement(cSQLDataSetConfig.getSQL()));
			rootElement.addContent(buildCSqlParameters(rd, cSQLDataSetConfig));
			rootElement.addContent(buildMacrosElement(rd, cSQLDataSetConfig.getSQL()));
			rootElement.addContent(buildStructuresElement(ds, dataSourceName));
		}else if(dataSetConfig instanceof SQLDataSetConfig){
			
			SQLDataSetConfig sqlDataSetConfig = (SQLDataSetConfig)dataSetConfig;
			rootElement.setAttribute("name", dataSetName);
			rootElement.setAttribute("datasource", dataSourceName);
			rootElement.setAttribute("type", "complex_sql");
			rootElement.setAttribute("version", "1.0");
			rootElement.setAttribute("dataSetFactoryName", "");
			rootElement.setAttribute("beginRow", "");
			rootElement.setAttribute("endRow", "");
			
			rootElement.addContent(createSqlElement(sqlDataSetConfig.getSQL()));
			rootElement.addContent(buildSqlParameters(rd, sqlDataSetConfig));
			rootElement.addContent(buildMacrosElement(rd, sqlDataSetConfig.getSQL()));
			rootElement.addContent(buildStructuresElement(ds, dataSourceName));
		}else if(dataSetConfig instanceof ProcDataSetConfig){
			
			ProcDataSetConfig procDataSetConfig = (ProcDataSetConfig)dataSetConfig;
			rootElement.setAttribute("name", dataSetName);
			rootElement.setAttribute("datasource", dataSourceName);
			rootElement.setAttribute("type", "proc");
			rootElement.setAttribute("version", "1.0");
			rootElement.setAttribute("dataSetFactoryName", procDataSetConfig.getFactoryClass());
			rootElement.setAttribute("beginRow", procDataSetConfig.getBeginRow());
			rootElement.setAttribute("endRow", procDataSetConfig.getEndRow());
			
			rootElement.addContent(createProcedureElement(procDataSetConfig.getSQL()));
			rootElement.addContent(buildProcParameters(procDataSetConfig));
			rootElement.addContent(buildStructuresElement(ds, dataSourceName));
		}else if(dataSetConfig instanceof CustomDataSetConfig){
			
			CustomDataSetConfig customDataSetConfig = (CustomDataSetConfig)dataSetConfig;
			rootElement.setAttribute("name", dataSetName);
			// File-based and custom kinds are stored under the fixed data source label 其他数据源 with
			// roleType private, while their structures still use the caller's dataSourceName for
			// alias lookup.
			rootElement.setAttribute("datasource", "其他数据源");
			rootElement.setAttribute("type", "custom");
			rootElement.setAttribute("roleType", "private");
			rootElement.setAttribute("version", "1.0");
			
			rootElement.addContent(createCustomClassElement(customDataSetConfig.getFactoryClass()));
			rootElement.addContent(buildCustomParameters(customDataSetConfig));
			rootElement.addContent(buildStructuresElement(ds, dataSourceName));
		}else if(dataSetConfig instanceof XMLDataSetConfig){
			
			XMLDataSetConfig xmlDataSetConfig = (XMLDataSetConfig)dataSetConfig;
			rootElement.setAttribute("name", dataSetName);
			rootElement.setAttribute("datasource", "其他数据源");
			rootElement.setAttribute("type", "xml");
			rootElement.setAttribute("roleType", "private");
			rootElement.setAttribute("version", "1.0");
			
			rootElement.addContent(createFileElement(xmlDataSetConfig.getFileName()));
			rootElement.addContent(buildFileContentElement(xmlDataSetConfig.getFileName()));
			rootElement.addContent(buildStructuresElement(ds, dataSourceName));
		}else if(dataSetConfig instanceof TxtDataSetConfig){
			
			TxtDataSetConfig txtDataSetConfig = (TxtDataSetConfig)dataSetConfig;
			
			rootElement.setAttribute("name", dataSetName);
			rootElement.setAttribute("datasource", "其他数据源");
			rootElement.setAttribute("type", "txt");
			rootElement.setAttribute("roleType", "private");
			rootElement.setAttribute("version", "1.0");
			
			rootElement.addContent(createFileElement(txtDataSetConfig.getFileName()));
			rootElement.addContent(buildFileContentElement(txtDataSetConfig.getFileName()));
			rootElement.addContent(buildStructuresElement(ds, dataSourceName));
		}else if(dataSetConfig instanceof BuiltinDataSetConfig){
			
			BuiltinDataSetConfig builtinDataSetConfig = (BuiltinDataSetConfig)dataSetConfig;
			rootElement.setAttribute("name", dataSetName);
			rootElement.setAttribute("datasource", dataSourceName);
			rootElement.setAttribute("type", "builtIn");
			rootElement.setAttribute("version", "1.0");
			
			rootElement.addContent(buildBuiltinColumns(builtinDataSetConfig));
			rootElement.addContent(buildBuiltinValues(builtinDataSetConfig));
			rootElement.addContent(buildStructuresElement(ds, dataSourceName));
		}
	}
	
	
	/**
	 * Builds the Context once, then evaluates the first config whose data source and name both
	 * match, always with retrieve true. Returns null when no config matches or when its class is
	 * none of the seven handled.
	 */
	public static DataSet getDataSetByReportDefine(ReportDefine rd, 
			String dataSourceName, String dataSetName){
		
		DataSet rlt = null;
		
		DataSetMetaData dsmd = rd.getDataSetMetaData();
		
		Context ctx = buildContext(rd, dataSourceName, dataSetName);

		for(int i = 0; i < dsmd.getDataSetConfigCount(); i++){
			DataSetConfig dataSetConfig = dsmd.getDataSetConfig(i);
			
			//根据数据源名称和数据集名称查询配置信息
			if(dataSourceName.equals(dataSetConfig.getDataSourceName()) &&
					dataSetName.equals(dataSetConfig.getName())){
				if(dataSetConfig instanceof CSQLDataSetConfig){
					rlt = calcDataSet(ctx, dataSetConfig, new SQLDataSetFactory(), true);
				}else if(dataSetConfig instanceof SQLDataSetConfig){
					// Only plain SQL sets get % wrapping of LIKE parameters here; complex SQL sets
					// are evaluated without macro substitution, unlike in createDataSetByConfig.
					proSQLDataSetSpecialParams(ctx, dataSetConfig);
					rlt = calcDataSet(ctx, dataSetConfig, new SQLDataSetFactory(), true);
				}else if(dataSetConfig instanceof ProcDataSetConfig){
					rlt = calcDataSet(ctx, dataSetConfig, new ProcDataSetFactory(), true);
				}else if(dataSetConfig instanceof CustomDataSetConfig){
					rlt = calcDataSet(ctx, dataSetConfig, new CustomDataSetFactory(), true);
				}else if(dataSetConfig instanceof XMLDataSetConfig){
					rlt = calcDataSet(ctx, dataSetConfig, new XMLDataSetFactory(), true);
				}else if(dataSetConfig instanceof TxtDataSetConfig){
					rlt = calcDataSet(ctx, dataSetConfig, new TxtDataSetFactory(), true);
				}else if(dataSetConfig instanceof BuiltinDataSetConfig){
					rlt = calcDataSet(ctx, dataSetConfig, new BuiltinDataSetFactory(), true);
				}
				break;
			}
		}
		
		return rlt;
	}
	
	/**
	 * 针对简单数据集，为like ?对应的参数值两端加上%，实现模糊查询
	 * @param ctx
	 * @param dataSetConfig
	 */
	public static void proSQLDataSetSpecialParams(Context ctx, DataSetConfig dataSetConfig){
		
		// Lower-cases the SQL so that LIKE in any case is found, then wraps each matching
		// parameter's current Context value as "%value%", with null becoming "%%". For "select *
		// from t where a = ? and b LIKE ?" index 1 is found and "ab" becomes "%ab%". Each call
		// wraps again, so it runs once per Context.
		if(dataSetConfig instanceof SQLDataSetConfig){
			SQLDataSetConfig sdsc = (SQLDataSetConfig)dataSetConfig;
			List<Integer> specialIndexList = findLikeParamIndexes(sdsc.getSQL().toLowerCase());
			Iterator it = specialIndexList.iterator();
			while(it.hasNext()){
				int index = ((Integer)it.next()).intValue();
				String paramName = sdsc.getParamExp(index);
				
				String paramValue = (String)ctx.getParamValue(paramName);
				ctx.setParamValue(paramName, "%" + nullToEmpty(paramValue) + "%");
			}
		}
	}

	private static List<Integer> findLikeParamIndexes(String sql) {
		
		// For each ? the slice from just after the previous ? up to and including this one is
		// tested, and the zero-based position of the ? is recorded on a match. For "a=? and b like
		// ?" the slices are "a=?" (no match) and " and b like ?" (match), giving [1].
		List<Integer> rlt = new ArrayList<Integer>();
		int count = 0;
		int startIndex = -1;
		int index = sql.indexOf("?");
		
		while(index != -1){
			String tempStr = sql.substring(startIndex + 1, index + 1);
			String regEx = "like[\\s]+\\?"; //用于模糊参数查询
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(tempStr);
			boolean rs = matcher.find();
			if(rs){
				rlt.add(count);
			}
			startIndex = index;
			index = sql.indexOf("?", index + 1);
			count++;
		}

		return rlt;
	}

	private static Context buildContext(ReportDefine rd, String dataSourceName, String dataSetName) {
		
		// Uses the globally initialised data source config and connection factory when
		// Context.getInitCtx() knows the name, and otherwise builds them with initDataSource.
		// Parameters are set before macros because type-1 macro values are evaluated against this
		// Context and can refer to those parameters.
		Context rlt = new Context();
		
		try{
			//设置数据源信息
			if(Context.getInitCtx().getDataSourceConfig(dataSourceName) == null){
				initDataSource(dataSourceName, rlt);
			}else{
				rlt.setDataSourceConfig(dataSourceName, Context.getInitCtx().getDataSourceConfig(dataSourceName));
				rlt.setConnectionFactory(dataSourceName, Context.getInitCtx().getConnectionFactory(dataSourceName));
				rlt.setDefDataSourceName(dataSourceName);
			}
			
			//设置参数信息
			setParamValues(rd, rlt);
			
			//设置宏信息
			setMacroValues(rd, rlt);

		}catch(Exception e){
			e.printStackTrace();
		}
		return rlt;
	}

	private static void setMacroValues(ReportDefine rd, Context rlt) throws Exception {
		
		// Only type-1 macros are evaluated as expressions; other types are stored as their raw
		// value. A failed or null evaluation also keeps the raw text.
		MacroMetaData mmd = rd.getMacroMetaData();
		
		if(mmd != null){
			for(int i = 0; i < mmd.getMacroCount(); i++){
				String macroName = mmd.getMacro(i).getMacroName();
				String macroValue = mmd.getMacro(i).getMacroValue();
				byte macroType = mmd.getMacro(i).getType();
	
				if(macroType == 1){
					macroValue = getCalcExpValueForParamAndMacro(rlt, macroValue);
				}
				
				GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "设置宏:" + macroName + "," + macroValue);
				rlt.setMacroValue(macroName, macroValue);
			}
		}
	}

	private static void setParamValues(ReportDefine rd, Context rlt) throws Exception {
		
		// Uses two passes. The first gives every parameter its typed default, so that in the
		// second pass dynamic expressions evaluated by setParamValueByType can refer to any
		// parameter, whatever its declaration order. request is null, so type-2 parameters get a
		// typed null instead of a session value.
		ParamMetaData pmd = rd.getParamMetaData();
		
		if(pmd != null){
			for(int i = 0; i < pmd.getParamCount(); i++){
				Param param = pmd.getParam(i);
				String paramName = param.getParamName();
				// A leading @ is removed so that names match how expressions and configs look them
				// up; "@p1" is stored as "p1".
				if(paramName.indexOf("@") == 0){
					paramName = paramName.substring(1, paramName.length());
				}
				
				//首先按数据类型为所有参数赋值
				rlt.setParamValue(paramName, Types.getProperData(param.getDataType(), 
						param.getValue()));
			}	
			
			//然后按参数类型赋值
			for(int i = 0; i < pmd.getParamCount(); i++){
				Param param = pmd.getParam(i);
				String paramName = param.getParamName();
				if(paramName.indexOf("@") == 0){
					paramName = paramName.substring(1, paramName.length());
				}
				rlt.setParamValue(paramName, Types.getProperData(param.getDataType(), 
						param.getValue()));
			
				setParamValueByType(null, rlt, param.getDataType() + "", param.getParamType() + "", 
						paramName, param.getValue());
			}
		}
	}
	
	/**
	 * 获取数据集
	 * @param content
	 * @param request
	 * @param retrieve
	 * @return
	 */
	public static DataSet getDataSet(String content, HttpServletRequest request, boolean retrieve) throws Exception{
		
		// Evaluates a data set from XML text rather than a stored file. It parses the text, builds
		// the Context from the document and request, converts it with DataSetConfigManager and
		// dispatches through createDataSetByConfig. Any failure, including blank content, is
		// printed and yields null; getColInfoList turns that null into an exception.
		DataSet rlt = null;
		InputStream is = null;
		
		try{
			GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "数据集文件信息：" + content);
			
			is = toInputStream(content);
			Document doc = parseXmlDocument(is);
			Context ctx = getContext(doc, request);
			
			DataSetConfig dsc = DataSetConfigManager.getDataSetConfig(doc);
			rlt = createDataSetByConfig(dsc, ctx, retrieve);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	
	private static InputStream toInputStream(String sInputString) {

		// Null, empty or whitespace-only text gives null instead of an empty stream. Otherwise the
		// bytes are UTF-8, matching the UTF-8 reader in parseXmlDocument.
		if (sInputString == null || sInputString.trim().equals("")) {
			return null;
		}

		try {
			ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(sInputString.getBytes("UTF-8"));
			return tInputStringStream;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static void initDataSource(String dataSourceName, Context ctx){
		
		IDBManager idb = null;
		
		try{
			// Looks the data source up through IDBManager and copies its charsets, database type
			// and translation flags into a fresh DataSourceConfig. Both the config and the fetched
			// data source, as connection factory, are registered under the name. The manager is
			// released in finally, and failures are printed.
			DataSourceConfig rlt = new DataSourceConfig(); 
			idb = DataManagerUtils.newDBManager();
			DataSource dataSource = idb.getDataSource(dataSourceName);
			if(dataSource != null){
				// The password on the fetched object is passed through PwdUtils.encrypt before the
				// object is registered as the connection factory.
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			}
			
			// && binds tighter than ||, so the copy runs when the name is neither 其他数据源 nor empty,
			// or when a data source was found. For 其他数据源 with no match, an empty config and a null
			// factory are registered.
			if(!"其他数据源".equals(dataSourceName) && !"".equals(dataSourceName) || dataSource != null){
				rlt.setClientCharset(dataSource.getClientCharset());
				rlt.setDBCharset(dataSource.getDBCharset());
				rlt.setDBType(dataSource.getDBType());
				rlt.setNeedTranContent(dataSource.getNeedTranContent());
				rlt.setNeedTranSentence(dataSource.getNeedTranSentence());
			}
			
			ctx.setDataSourceConfig(dataSourceName, rlt);
			ctx.setConnectionFactory(dataSourceName, dataSource);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(idb != null){
				idb.release();
			}
		}
	}
	
	/**
	 * Casts to CSQLDataSetConfig, so it is only called for complex SQL. Each "${key}" is replaced
	 * with the Context's macro value and the SQL is written back into the same config object;
	 * macro cond = "a>1" turns "where ${cond}" into "where a>1".
	 */
	private static CSQLDataSetConfig replaceMacrosInSql(Context ctx, DataSetConfig dsc) {
		CSQLDataSetConfig temp = (CSQLDataSetConfig)dsc;
        String sql = temp.getSQL();
    	
		Map<String, String> macroMap = ctx.getMacroMap(false);
		if (macroMap != null) {
			Iterator iter = macroMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
				String key = entry.getKey();
				String value = macroMap.get(key);
				
				//实现${}的替换
				sql = sql.replace("${" + key + "}", value);
			}
		}
		temp.setSQL(sql);
		return temp;
	}

	/**
	 * 将复合SQL数据集内剩余的宏替换为1=1
	 * @param dsConfig
	 */
	private static void applyMacroPlaceholderReplacement(DataSetConfig dsConfig){
		
		// Runs after replaceMacrosInSql, so only placeholders without a Context macro value are
		// left to replace; other config kinds are left untouched.
		if(dsConfig instanceof CSQLDataSetConfig){
			String sql = ((CSQLDataSetConfig)dsConfig).getSQL();
			((CSQLDataSetConfig)dsConfig).setSQL(replaceMacroPlaceholders(sql));
		}
		
	}
	
	/**
	 * 所有宏采用1=1替换
	 * @param sql
	 * @return
	 */
	private static String replaceMacroPlaceholders(String sql) {
		// Every "${…}" placeholder becomes the always-true condition 1=1, so "where a=1 and
		// ${cond}" becomes "where a=1 and 1=1" and the WHERE clause stays valid when a condition
		// macro has no value.
		sql = sql.replaceAll("\\$\\{[^\\}]*\\}", "1=1");
		return sql;
	}

	public static DataSet getDataSet(String dataSourceName, String dataSetName, 
			HttpServletRequest request, boolean retrieve, String startRow, String endRow) throws Exception {
		
		// Loads the stored config and, separately, a Context built from the same file. Row bounds
		// are applied unless they equal "-1". Complex SQL has its macros substituted and leftovers
		// set to 1=1 before evaluation. Exceptions are printed and yield null.
		DataSet ds = null;
		
		try{
			Context ctx = getContext(dataSourceName, dataSetName, request);
			DataSetConfig dsc = getDataSetConfig(dataSourceName, dataSetName);
			
			if(dsc instanceof CSQLDataSetConfig){
				dsc = replaceMacrosInSql(ctx, dsc);
				// "-1" means keep the row bound already in the configuration; any other string
				// replaces it.
				if(!"-1".equals(startRow)){
					((CSQLDataSetConfig)dsc).setBeginRow(startRow);
				}
				
				if(!"-1".equals(endRow)){
					((CSQLDataSetConfig)dsc).setEndRow(endRow);
				}
				applyMacroPlaceholderReplacement(dsc);
				ds = calcDataSet(ctx, dsc, new SQLDataSetFactory(), retrieve);
			}else if(dsc instanceof SQLDataSetConfig){
				if(!"-1".equals(startRow)){
					((SQLDataSetConfig)dsc).setBeginRow(startRow);
				}
				
				if(!"-1".equals(endRow)){
					((SQLDataSetConfig)dsc).setEndRow(endRow);
				}
				// The LIKE wrapping runs after the row bounds are set and only for plain SQL sets,
				// once per Context built above.
				proSQLDataSetSpecialParams(ctx, dsc);
				ds = calcDataSet(ctx, dsc, new SQLDataSetFactory(), retrieve);
			}else if(dsc instanceof ProcDataSetConfig){
				if(!"-1".equals(startRow)){
					((ProcDataSetConfig)dsc).setBeginRow(startRow);
				}
				
				if(!"-1".equals(endRow)){
					((ProcDataSetConfig)dsc).setEndRow(endRow);
				}
				ds = calcDataSet(ctx, dsc, new ProcDataSetFactory(), retrieve);
			}else if(dsc instanceof CustomDataSetConfig){
				ds = calcDataSet(ctx, dsc, new CustomDataSetFactory(), retrieve);
			}else if(dsc instanceof XMLDataSetConfig){
				ds = calcDataSet(ctx, dsc, new XMLDataSetFactory(), retrieve);
			}else if(dsc instanceof TxtDataSetConfig){
				ds = calcDataSet(ctx, dsc, new TxtDataSetFactory(), retrieve);
			}else if(dsc instanceof BuiltinDataSetConfig){
				ds = calcDataSet(ctx, dsc, new BuiltinDataSetFactory(), retrieve);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return ds;
	}

	/**
	 * 保存数据集配置信息到文件中和数据库数据集管理表内
	 * 
	 * @param request
	 * @param modifyFlag
	 * @return String 字段比较结果：
	 *             0,新旧数据集字段相同；
	 *             1,旧数据集字段数多于新数据集;
	 *             2,旧数据集字段数少于新数据集;
	 *             3,字段数相同但字段不同，或旧数据集不存在;
	 *             
	 * @throws Exception 
	 */
	public static String saveDataSet(HttpServletRequest request, boolean modifyFlag) throws Exception{
		
		// writeDataSetFile runs whatever saveConfig is. With saveConfig "true", config, macros and
		// common-query info are saved, and the comparison code becomes the result, or "0" when
		// none was appended because no old file existed. Otherwise public sets are saved the same
		// way and compute the code through checkDataSetChange; other roles only write the data
		// file and return "0".
		StringBuffer rlt = new StringBuffer();
		boolean flag = true;
		String saveConfig = request.getParameter("saveConfig");
		
		flag &= writeDataSetFile(request);
		String returnInfo = request.getParameter("returnInfo");
		if("true".equals(saveConfig)){
			
			flag &= saveDataSetConfig(request, modifyFlag, rlt);
			flag &= saveMacroInfo(request);//保存宏的配置信息
			flag &= saveCommonQueryInfo(request);
			if("".equals(rlt.toString())){
				rlt.append("0");
			}
		}else{
			String roleType = request.getParameter("roleType");
			if(roleType != null && "public".equals(roleType)){
				flag &= saveDataSetConfig(request, modifyFlag, rlt);
				flag &= saveMacroInfo(request);//保存宏的配置信息
				flag &= saveCommonQueryInfo(request);
				if("".equals(rlt.toString())){
					rlt.append(checkDataSetChange(request));
				}
			}else{
				rlt.append("0");
			}
		}
		
		// With returnInfo "true", the designer tree info and the comparison code are joined as
		// "<tree>--__--<code>" and returned even if a save step failed; otherwise a failure
		// throws.
		if("true".equals(returnInfo)){
			String treeInfo = getDataSetInfoFromDesigner(request);
			return treeInfo + "--__--" + rlt.toString();
		}else{
			if(flag){
				return rlt.toString();
			}else{
				throw new Exception("数据集配置文件保存失败!");
			}
		}
	}

	/**
	 * 检查数据集字段变化
	 * 
	 * @param request
	 * @return
	 */
	private static int checkDataSetChange(HttpServletRequest request) {
		
		// Evaluates the submitted XML for its columns, and for sql sets rewrites select data
		// types, before comparing with the data set from the stored file. Returns 0 when no stored
		// file exists or on any exception, and otherwise the code from compareDataSetColumns.
		boolean hasFile = false;
		IDataWriter writer = null;
		
		try{
			writer = IOManagerUtils.getWriter();
			String datasetName = checkFileNamePart(Base64Util.Base64Decode("dataSetName",request));
			String datasourceName  = checkFileNamePart(Base64Util.Base64Decode("dataSourceName",request));
			String xmlFile = NGRPathUtils.getDataSetXMLFilePath() + datasourceName + "." + datasetName + XML_SUFFIX;
			String newContent = Base64Util.Base64Decode("content",request);
			String dataSetType = Base64Util.Base64Decode("dataSetType",request);
			//获取运算的字段信息列表
			List<ColInfoBase> colBaseList = getColInfoList(request, newContent);
			if("sql".equals(dataSetType)){
				newContent = updateContentDataTypes(newContent,colBaseList);
			}
			//判断是否已存在 
			hasFile = writer.fileExists(xmlFile);
			if(hasFile == false){
				return 0;
			}else if(hasFile == true){
				return compareDataSetColumns(request, datasourceName, datasetName, newContent);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(writer != null){
				writer.close();
			}
		}
		return 0;
	}
	
	/**
	 * 为数据集XML内容添加 structures 元素信息
	 * @param content
	 * @param colBaseList 
	 * @return
	 * @throws Exception 
	 */
	private static String addStructuresToContent(String content, List<ColInfoBase> colBaseList) throws Exception{
		
		// Replaces any existing structures child with one built from the evaluated columns,
		// looking up aliases with the dataset's datasource and name attributes. parseXmlRoot gives
		// null for unparsable content, so a bad document surfaces here as an exception to the
		// caller.
		String rlt = "";
		Element dataset = parseXmlRoot(content);
		//移除已有的structures元素
		if(dataset.getChild("structures") != null){
			// JDOM's removeChild removes only the first child with that name.
			dataset.removeChild("structures");
		}
		Element structuresElement = new Element("structures");
		for(int i = 0; i < colBaseList.size(); i++){
			ColInfoBase colInfo = colBaseList.get(i);
			structuresElement.addContent(buildFieldStructure(colInfo.getColName(),
					colInfo.getDataType(),dataset.getAttributeValue("datasource"),dataset.getAttributeValue("name")));
		}
		dataset.addContent(structuresElement);
		
		ByteArrayOutputStream byteRep = new ByteArrayOutputStream();
		Format format = Format.getPrettyFormat();
		format.setEncoding("UTF-8");
		XMLOutputter docWriter = new XMLOutputter();

		docWriter.output(dataset.getDocument(), byteRep);
		rlt = byteRep.toString("UTF-8");
		return rlt;
	}

	private static Element buildFieldStructure(String colName, byte dataType, 
			String dataSourceName, String dataSetName) throws Exception{
		
		// Each call opens its own alias manager and releases it in finally, even when the lookup
		// throws, and then rethrows. The alias is looked up with AliasManager's default alias as
		// the last argument and becomes "" when none exists.
		Element rlt = new Element("fieldStructure");
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		
		try{
			String dataSetAlias = aliasMgr.getDSFieldAlias(dataSourceName, dataSetName, colName, AliasManager.getInstance().getDefAlias());
			rlt.setAttribute("alias", "" + nullToEmpty(dataSetAlias));
			rlt.setAttribute("dataType", "" + dataType);
			rlt.setAttribute("field", "" + colName);
		}catch(Exception e){
			throw e;
		}finally{
			aliasMgr.release();
		}
		
		return rlt;
	}
	
	/**
	 * 输出XML文件信息，采用UTF-8编码输出。
	 * 
	 * @param doc Document或Element
	 * @return String
	 */
	private static String outputXml(Object doc){
		
		// Accepts a Document or an Element; any other object fails the Element cast with an
		// uncaught ClassCastException. Output is pretty-printed UTF-8, and "" is returned on an
		// I/O error.
		XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		
		String xmlStr = "";
		
		try {
			if(doc instanceof Document){
				xo.output((Document)doc, bo);
			}else{
				xo.output((Element)doc, bo);
			}
			xmlStr = bo.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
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
	 * 获取数据集XML信息内的字段结构，包括别名。
	 * @param xmlInfo
	 * @return
	 */
	public static String getDataSetStructure(String xmlInfo){
		
		// Returns the <structures> element serialised on its own, or "" when it is absent or the
		// text cannot be parsed.
		String rlt = "";
		
		InputStream is = null;
		
		try{
			is = toInputStream(xmlInfo);
			Element rootElement = parseXmlDocument(is).getRootElement();
			if(rootElement.getChild("structures") != null){
				rlt = outputXml(rootElement.getChild("structures"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 获取指定数据集的字段结构，包括别名。
	 * @param dataSourceName
	 * @param dataSetName
	 * @return
	 */
	public static String getDataSetStructure(String dataSourceName, String dataSetName){
		
		// Same as the text overload, but reads the stored "<source>.<set>.xml" file.
		String rlt = "";
		
		InputStream is = null;
		
		try{
			is = openDataSetStream(dataSourceName, dataSetName);
			Element rootElement = parseXmlDocument(is).getRootElement();
			if(rootElement.getChild("structures") != null){
				rlt = outputXml(rootElement.getChild("structures"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	
	public static String getDataSetStructure(Element rootElement){
		// Serialises the given root's <structures> child, or returns "" when it has none.
		String rlt = "";
		InputStream is = null;
		try{
			if(rootElement.getChild("structures") != null){
				rlt = outputXml(rootElement.getChild("structures"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}

	/**
	 * select内字段类型更新
	 * 
	 * @param dataSetElement
	 * @param colInfoBase
	 */
	private static void updateSelectDataTypes(Element dataSetElement,ColInfoBase colInfoBase) {
		
		// Visits each <select> under each <table> and sets dataType where the part of the field
		// name after the last dot equals the column name, so "t_user.name" matches column "name".
		// A field without a dot is compared whole because lastIndexOf gives -1.
		List<Element> tableList = dataSetElement.getChildren("table");
		if(tableList != null){
			for(int k = 0; k < tableList.size(); k++){
				Element tableElement = (Element)tableList.get(k);
				List<Element> fieldList = tableElement.getChildren("select");
				if(fieldList != null){
					for(int i = 0; i < fieldList.size(); i++){
						Element fieldElement = (Element)fieldList.get(i);
						String fname = fieldElement.getAttributeValue("field");
						int index = fname.lastIndexOf(".");
						if(fname.substring(index + 1).equals(colInfoBase.getColName())){
							fieldElement.setAttribute("dataType", "" +  colInfoBase.getDataType());
						}
					}
				}
			}
		}
	}
	

	/**
	 * 更新数据集XML文件内select元素的字段数据类型
	 * 
	 * @param content
	 * @param colBaseList
	 * @return
	 */
	private static String updateContentDataTypes(String content,List<ColInfoBase> colBaseList) {
		
		// On any failure the input content is returned unchanged; null column entries are skipped.
		try{
			Element dataset = parseXmlRoot(content);

			for(int i = 0; i < colBaseList.size(); i++){
				ColInfoBase cib = (ColInfoBase)colBaseList.get(i);
				if(cib != null){
					updateSelectDataTypes(dataset,cib);
				}
			}

			ByteArrayOutputStream byteRep = new ByteArrayOutputStream();
			Format format = Format.getPrettyFormat();
			format.setEncoding("UTF-8");
			XMLOutputter docWriter = new XMLOutputter();
			docWriter.output(dataset.getDocument(), byteRep);
			content = byteRep.toString("UTF-8");
		}catch(Exception e){
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 获取数据集信息，从报表设计器中
	 * 
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	private static String getDataSetInfoFromDesigner(HttpServletRequest request) throws Exception {
		
		// Evaluates the submitted XML for its columns and delegates to the parser that
		// CreateDataSetParser picks for the data-set type; an evaluation failure throws out of
		// getColInfoList.
		String content = Base64Util.Base64Decode("content", request);
		GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "数据集信息：" + content);
		
		String dataSetType = Base64Util.Base64Decode("dataSetType",request);
		List<ColInfoBase> rlt = getColInfoList(request, content);
		
		IDataSetParser idsp = CreateDataSetParser.create(dataSetType);
		return idsp.getDataSetInfoFromV5Designer(request, rlt);
	}

	/**
	 * 获取数据集字段信息
	 * 
	 * @param request
	 * @param content
	 * @return
	 * @throws Exception 
	 */
	private static List<ColInfoBase> getColInfoList(HttpServletRequest request, String content) throws Exception {
		
		// Evaluates the submitted XML with retrieve false and collects ColInfoBase for columns 0
		// to getColCount()-1. A null DataSet becomes an exception, which is the point where an
		// invalid submitted definition stops a save before any file is written.
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		DataSet ds = getDataSet(content, request, false);
		if(ds != null){
			for(int  i= 0; i < ds.getColCount(); i++){
				rlt.add(ds.getColInfo(i));
			}
		}else{
			throw new Exception("获取数据集失败!");
		}
		
		return rlt;
	}

	public static Context getContext(Document doc, HttpServletRequest request){
		
		// Parameters and macros come from DataSetConfigContextManager. The data source named by
		// the root's datasource attribute is then registered through initDataSource rather than
		// taken from the global init context, unlike buildContext.
		Context rlt = new Context();
		try{
			rlt = DataSetConfigContextManager.getContext(doc, request);
			
			//设置数据源信息
			String dataSourceName = doc.getRootElement().getAttributeValue("datasource");
			
			initDataSource(dataSourceName, rlt);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}
	
	/**
	 * 判断数据集是否存在
	 * @param dataSourceName
	 * @param dataSetName
	 * @param request
	 * @throws UnsupportedEncodingException
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static void dataSetIsExsit(String dataSourceName,String dataSetName,HttpServletRequest request) throws UnsupportedEncodingException, JDOMException, IOException {

		// Reports existence only through exceptions: parsing throws when the stored file cannot be
		// opened or is not well-formed, and a normal return means it parsed.
		InputStream is = null;
		is = openDataSetStream(dataSourceName,dataSetName);//转换成输入流
		parseXmlDocument(is);//解析输入流
		if(is != null){
			try{
				is.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取数据库上下文信息
	 * 
	 * @param dataSourceName
	 * @param dataSetName
	 * @param request
	 * @return
	 */
	public static Context getContext(String dataSourceName, 
			String dataSetName, HttpServletRequest request) {
		
		// Same as the Document overload, but reads the stored file first. If the context manager
		// throws, a plain new Context without parameters or data source is returned, and the error
		// is only printed.
		Context rlt = new Context();
		InputStream is = null;
		
		try{
			is = openDataSetStream(dataSourceName, dataSetName);
			Document doc = parseXmlDocument(is);
			
			//设置参数信息
			rlt = DataSetConfigContextManager.getContext(doc, request);
			
			//设置数据源信息
			initDataSource(dataSourceName, rlt);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 获取数据集配置信息
	 * 
	 * @param dataSourceName
	 * @param dataSetName
	 * @return
	 */
	public static DataSetConfig getDataSetConfig(String dataSourceName, 
			String dataSetName) {
		
		// Returns null when the file cannot be opened or parsed. The whole document is serialised
		// for the debug log on every call.
		DataSetConfig rlt = null;
		
		InputStream is = null;
		try{
			is = openDataSetStream(dataSourceName, dataSetName);
			Document doc = parseXmlDocument(is);
			GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, 
					"数据集文件信息：" + outputXml(doc));
			
			rlt = DataSetConfigManager.getDataSetConfig(doc);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return rlt;
	}
	
	/**
	 * 获取数据集配置文件内容（XML格式）
	 * 
	 * @param dataSourceName
	 * @param dataSetName
	 * @return
	 * @throws Exception 
	 */
	public static String getDataSetConfigContent(String dataSourceName, String dataSetName) throws Exception{

		// Checks existence through the writer before opening, so a missing file returns "" instead
		// of a parse error. The content is re-serialised pretty-printed, so its layout can differ
		// from what was saved.
		String rlt = "";
		InputStream is = null;
		IDataWriter writer = null;
		
		try{
			writer = IOManagerUtils.getWriter();
			String dataSetConfigPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".xml";
			if(writer.fileExists(dataSetConfigPath)){
				is = openDataSetStream(dataSourceName, dataSetName);
				Document doc = parseXmlDocument(is);
				rlt = outputXml(doc);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			if(writer != null){
				writer.close();
			}
		}
		return rlt;
	}
	
	/**
	 * 获取数据集参数信息
	 * 
	 * @param content
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static List getDataSetParams(String content) {
		
		List rlt = new ArrayList();
		InputStream is = null;
		try{
			is = toInputStream(content);
			if(is == null)
				return rlt;
			Document doc = parseXmlDocument(is);
			if(doc.getRootElement().getChild("parameters") != null){
				Element paramsElement = doc.getRootElement().getChild("parameters");
				List parameterList = paramsElement.getChildren("parameter");
				for(int f = 0; f < parameterList.size(); f++){

					Element paramElement = (Element)parameterList.get(f);
					rlt.add(createParamVO(paramElement));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 获取数据集参数列表
	 * 
	 * @param dataSourceName
	 * @param dataSetName
	 * @param isCalc		   true为返回参数运算后的值,false否
	 * @param request
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static List getDataSetParams(String dataSourceName, 
			String dataSetName, boolean isCalc, HttpServletRequest request) {
		
		// With isCalc each list entry is a one-entry map from the Param VO to the value the
		// Context holds for it, otherwise the VO itself, so the element type depends on the flag.
		// The Context is built once, and only when a parameters element exists.
		List rlt = new ArrayList();
		InputStream is = null;
		try{
			is = openDataSetStream(dataSourceName, dataSetName);
			if(is == null)
				return rlt;
			Document doc = parseXmlDocument(is);
			if(doc.getRootElement().getChild("parameters") != null){
				Element paramsElement = doc.getRootElement().getChild("parameters");
				List parameterList = paramsElement.getChildren("parameter");
				Context context = getContext(dataSourceName, dataSetName, request);
				for(int f = 0; f < parameterList.size(); f++){

					Element paramElement = (Element)parameterList.get(f);
					if(isCalc){
						com.ixrotor.flexdesigner.vo.Param paramVO = createParamVO(paramElement);
						Object paramValue = context.getParamValue(paramVO.getParamName());
						Map<com.ixrotor.flexdesigner.vo.Param, Object> paramMap = new HashMap<com.ixrotor.flexdesigner.vo.Param,Object>();
						GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, 
								"运算后的参数：" + paramVO.getParamName() + "," + paramValue);
						
						paramMap.put(paramVO, paramValue);
						
						rlt.add(paramMap);
					}else{
						
						rlt.add(createParamVO(paramElement));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return rlt;
	}

	/**
	 * 创建参数VO
	 * 
	 * @param paramElement
	 * @return
	 */
	private static com.ixrotor.flexdesigner.vo.Param createParamVO(Element paramElement) {
		
		// A leading @ is stripped, so "@autonamearg1" becomes "autonamearg1". dataType is set from
		// a dataType attribute and then overwritten by the type attribute, which is the one the
		// builders here write. Optional flags are set only when their attributes exist, so
		// otherwise the VO keeps its own defaults.
		com.ixrotor.flexdesigner.vo.Param rlt = new com.ixrotor.flexdesigner.vo.Param();
		
		String newParamName = paramElement.getText();
		if(newParamName.indexOf("@") == 0){
			newParamName = newParamName.substring(1, newParamName.length());
		}
		
		rlt.setDataType(paramElement.getAttributeValue("dataType"));
		rlt.setParamName(newParamName);
		rlt.setParamExp(paramElement.getAttributeValue("paramExp"));
		rlt.setDescription(paramElement.getAttributeValue("desc"));
		rlt.setValue(paramElement.getAttributeValue("defaultValue"));
		rlt.setParamType(paramElement.getAttributeValue("paramType"));
		if(paramElement.getAttributeValue("isDsParam") != null)
			rlt.setDsParam("true".equals(paramElement.getAttributeValue("isDsParam")));
		if(paramElement.getAttributeValue("showInCommonQuery") != null)
			rlt.setShowInCommonQuery("true".equals(paramElement.getAttributeValue("showInCommonQuery")));
		if(paramElement.getAttributeValue("editStyle") != null)
			rlt.setEditStyleStr(paramElement.getAttributeValue("editStyle"));
		rlt.setDataType(paramElement.getAttributeValue("type"));
		if(paramElement.getAttributeValue("outPutName") != null){
			rlt.setOutPutName(paramElement.getAttributeValue("outPutName"));
		}
		if(paramElement.getAttributeValue("paramMode") != null){
			rlt.setParamMode(paramElement.getAttributeValue("paramMode"));
		}
		GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, 
				"参数：" + rlt.getParamName() + "," + rlt.getValue());
		
		return rlt;
	}

	/**
	 * 获取数据集宏列表信息
	 *
	 * @param xmlInfo 		数据集信息
	 * @param macroInfo 	条件宏信息
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static List getDataSetMacros(String xmlInfo, String macroInfo){
		
		// For complex_sql, macros from the <macros> element keep their type and default value. For
		// sql and complex_sql, each entry of the macroInfo JSON "macros" array becomes a type "2"
		// macro whose value is that entry's whole JSON text. Other types give an empty list, and
		// errors are printed.
		List rlt = new ArrayList();
		InputStream is = null;
		try{
			is = toInputStream(xmlInfo);
			Document doc = parseXmlDocument(is);
			String type = doc.getRootElement().getAttributeValue("type");
			if(!"sql".equals(type)){
				// Of all non-sql types, only complex_sql has macros read from the XML; plain sql
				// sets get only condition macros.
				if("complex_sql".equals(type)){
					Element macros = doc.getRootElement().getChild("macros");
					if(macros != null){
						List<Element> macroList = macros.getChildren("macro");
						for(int k = 0; macroList != null && k < macroList.size(); k++){
							Element macroElement = (Element)macroList.get(k);
							Macro macro = new Macro();
							macro.setMacroName(macroElement.getText());
							macro.setType(macroElement.getAttributeValue("macroType"));
							macro.setValue(macroElement.getAttributeValue("defaultValue"));
							GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
									"宏：" + macro.getMacroName() + "," + macro.getValue());
							rlt.add(macro);
						}
					}
				}
			}
			
			//2.简单数据集和复合查询都需要获取条件宏信息，条件宏在macroInfo内
			if("sql".equals(type) || "complex_sql".equals(type)){
				//获取条件宏信息
				IDataWriter writer = IOManagerUtils.getWriter();
				// An empty macroInfo skips the JSON step, leaving only the XML macros.
				if(!"".equals(macroInfo)){
					JSONObject jsonObject = new JSONObject(macroInfo);
					JSONArray jsonArray = jsonObject.getJSONArray("macros");
					for(int i = 0;i < jsonArray.length();i++){
						JSONObject marcoObject = jsonArray.getJSONObject(i);
						Macro macro = new Macro();
						macro.setMacroName(marcoObject.getString("macro"));
						macro.setType("2");
						macro.setValue(marcoObject.toString());
						GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
								"条件宏：" + macro.getMacroName() + "," + macro.getValue());
						rlt.add(macro);
					}
				}
				writer.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	
	@Deprecated
	@SuppressWarnings({ "unchecked", "unused" })
	public static List getDataSetMacros(String xmlInfo){
		
		// Reads condition macros from the stored "<datasource>.<name>.json" file named by the
		// XML's own attributes instead of from a parameter; saveMacroInfo writes that file.
		List rlt = new ArrayList();
		InputStream is = null;
		try{
			is = toInputStream(xmlInfo);
			Document doc = parseXmlDocument(is);
			String type = doc.getRootElement().getAttributeValue("type");
			if(!"sql".equals(type)){
				if("complex_sql".equals(type)){
					Element macros = doc.getRootElement().getChild("macros");
					if(macros != null){
						List<Element> macroList = macros.getChildren("macro");
						for(int k = 0; macroList != null && k < macroList.size(); k++){
							Element macroElement = (Element)macroList.get(k);
							Macro macro = new Macro();
							macro.setMacroName(macroElement.getText());
							macro.setType(macroElement.getAttributeValue("macroType"));
							macro.setValue(macroElement.getAttributeValue("defaultValue"));
							GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
									"宏：" + macro.getMacroName() + "," + macro.getValue());
							rlt.add(macro);
						}
					}
				}
			}
			
			String dataSourceName = doc.getRootElement().getAttributeValue("datasource");
			String dataSetName = doc.getRootElement().getAttributeValue("name");
			
			//2.简单数据集和复合查询都需要获取条件宏信息，条件宏在json内
			if("sql".equals(type) || "complex_sql".equals(type)){
				//获取条件宏信息
				IDataWriter writer = IOManagerUtils.getWriter();
				if(writer.fileExists(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".json")){
					String jsonStr = ReadFile.getCustomFileContent(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".json");
					JSONObject jsonObject = new JSONObject(jsonStr);
					JSONArray jsonArray = jsonObject.getJSONArray("macros");
					for(int i = 0;i < jsonArray.length();i++){
						JSONObject marcoObject = jsonArray.getJSONObject(i);
						Macro macro = new Macro();
						macro.setMacroName(marcoObject.getString("macro"));
						macro.setType("2");
						macro.setValue(marcoObject.toString());
						GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
								"条件宏：" + macro.getMacroName() + "," + macro.getValue());
						rlt.add(macro);
					}
				}
				writer.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 获取数据集宏列表信息
	 *
	 * @param dataSourceName
	 * @param dataSetName
	 * @param isCalc	  true运算表达式，false不运算
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static List getDataSetMacros(String dataSourceName, 
			String dataSetName, boolean isCalc){
		
		// With isCalc, each complex_sql macro value is replaced by the macro value held in a
		// Context built from the stored file with a null request. Condition macros come from the
		// "<source>.<set>.json" file when it exists.
		List rlt = new ArrayList();
		InputStream is = null;
		try{
			is = openDataSetStream(dataSourceName, dataSetName);
			Document doc = parseXmlDocument(is);
			String type = doc.getRootElement().getAttributeValue("type");
			
			//1.复合查询sql需要获取宏信息
			if(!"sql".equals(type)){
				if("complex_sql".equals(type)){
					Element macros = doc.getRootElement().getChild("macros");
					if(macros != null){
						List<Element> macroList = macros.getChildren("macro");
						Context context = getContext(dataSourceName, dataSetName, null);
						for(int k = 0; macroList != null && k < macroList.size(); k++){
							Element macroElement = (Element)macroList.get(k);
							Macro macro = new Macro();
							macro.setMacroName(macroElement.getText());
							macro.setType(macroElement.getAttributeValue("macroType"));
							macro.setValue(macroElement.getAttributeValue("defaultValue"));
							if(isCalc)
								macro.setValue(context.getMacroValue(macro.getMacroName()));
							
							GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
									"宏：" + macro.getMacroName() + "," + macro.getValue());
							
							rlt.add(macro);
						}
					}
				}
			}
			
			//2.简单数据集和复合查询都需要获取条件宏信息，条件宏在json内
			if("sql".equals(type) || "complex_sql".equals(type)){
				//获取条件宏信息
				IDataWriter writer = IOManagerUtils.getWriter();
				if(writer.fileExists(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".json")){
					String jsonStr = ReadFile.getCustomFileContent(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".json");
					JSONObject jsonObject = new JSONObject(jsonStr);
					JSONArray jsonArray = jsonObject.getJSONArray("macros");
					for(int i = 0;i < jsonArray.length();i++){
						JSONObject marcoObject = jsonArray.getJSONObject(i);
						Macro macro = new Macro();
						macro.setMacroName(marcoObject.getString("macro"));
						macro.setType("2");
						macro.setValue(marcoObject.toString());
						GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
								"条件宏：" + macro.getMacroName() + "," + macro.getValue());
						rlt.add(macro);
					}
				}
				writer.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 根据不同的数据集工厂获取数据集
	 * 
	 * @param ctx
	 * @param dsc
	 * @param dsFactory
	 * @param retrieve
	 * @return
	 */
	public static DataSet calcDataSet(Context ctx, DataSetConfig dsc, IDataSetFactory dsFactory, boolean retrieve){
		
		// The factory builds the DataSet from the Context and the config; retrieve is passed
		// through unchanged.
		return dsFactory.createDataSet(ctx, dsc, retrieve);
	}

	/**
	 * 获取数据集文件对应的根元素
	 * 
	 * @param dataSourceName
	 * @param dataSetName 
	 * @return
	 */
	@SuppressWarnings("unused")
	private static Element getRootElementOfDataSet(String dataSourceName, 
			String dataSetName){
		
		// Returns the parsed root element of the stored configuration, or null when the file
		// cannot be opened or parsed.
		Element rlt = null;
		InputStream is = null;
		try{
			is = openDataSetStream(dataSourceName, dataSetName);
			Document doc = parseXmlDocument(is);
			rlt = doc.getRootElement();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 获取数据集配置文件的输入流
	 * 
	 * @param dataSourceName
	 * @param datasetName
	 * @return
	 */
	private static InputStream openDataSetStream(String dataSourceName, 
			String datasetName){
		
		// Builds "<dir><source>.<set>.xml" and opens it through the configured IDataReader. The
		// caller owns and closes the returned stream. A failure to open is printed and gives null,
		// which parseXmlDocument then rejects with an exception.
		String dataSetConfigPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." 
		+ datasetName + XML_SUFFIX;
		
		InputStream is = null;
		IDataReader dr = null;
		try{
			dr = IOManagerUtils.getReader();
			is = dr.getInputStream(dataSetConfigPath);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(dr != null){
				dr.close();
			}
		}
		return is;
	}
	
	/**
	 * 解析XML文件输入流
	 * 
	 * @param is
	 * @return
	 * @throws JDOMException 
	 * @throws IOException 
	 * @throws UnsupportedEncodingException 
	 */
	private static Document parseXmlDocument(InputStream is)
			throws UnsupportedEncodingException, JDOMException, IOException{
		
		// A null stream is only logged; the InputStreamReader constructor then throws
		// NullPointerException, so callers still see an exception.
		if(is == null){
			Logger.error("数据集文件输入流为空!");
		}
		// The builder does not validate, and external general entities, external parameter
		// entities and external DTD loading are switched off, so a DOCTYPE pointing at outside
		// resources is not fetched.
		SAXBuilder builder = new SAXBuilder(false); // 输入缺省处理器,设置XML文件不用检查
		// 禁止加载外部实体和外部DTD
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Because a Reader is supplied, the bytes are always decoded as UTF-8 and the encoding in
		// any XML declaration is ignored.
		Document doc = builder.build(new InputStreamReader(is,"UTF-8"));//设置UTF-8编码
		return doc;
	}
	
	/**
	 * 保存普通SQL数据集的通用查询信息
	 * 
	 * @param request
	 * @return
	 */
	private static boolean saveCommonQueryInfo(HttpServletRequest request) {
		
		// Writes commonQueryInfo to "<source>@<set>.json", the same file saveDS writes for sql
		// sets. Empty or missing info leaves any existing file untouched, unlike saveMacroInfo,
		// which deletes its file in that case.
		boolean flag = true;
		String dataSetName = checkFileNamePart(Base64Util.Base64Decode("dataSetName",request));
		String dataSourceName  = checkFileNamePart(Base64Util.Base64Decode("dataSourceName",request));
		String commonQueryInfo = Base64Util.Base64Decode("commonQueryInfo",request);
		
		String filePath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "@" + dataSetName + ".json";
		
		if(commonQueryInfo == null || "".equals(commonQueryInfo) ){
			return flag;
		}
		
		IDataWriter dw = null;
		OutputStream os = null;
		try{
			dw = IOManagerUtils.getWriter();
			os = dw.getOutputStream(filePath);
			GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "普通SQL数据集的通用查询信息：" + commonQueryInfo);
			os.write(commonQueryInfo.getBytes("UTF-8"));
		}catch(IOException e){
			flag = false;
			e.printStackTrace();
		}finally{
			try{
				if(os != null){
					os.close();
				}
				dw.close();
			}catch(IOException e1){
				e1.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * 保存宏信息
	 * 
	 * @param request
	 * @return
	 */
	private static boolean saveMacroInfo(HttpServletRequest request) {
		
		// Empty macroInfo deletes "<source>.<set>.json" so that stale condition macros are not
		// read back by getDataSetMacros; otherwise the file is overwritten with the new JSON.
		boolean flag = true;
		String dataSetName = checkFileNamePart(Base64Util.Base64Decode("dataSetName",request));
		String dataSourceName  = checkFileNamePart(Base64Util.Base64Decode("dataSourceName",request));
		String macroInfo = Base64Util.Base64Decode("macroInfo",request);
		
		String filePath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".json";
		IDataWriter dw = null;
		
		if(macroInfo == null || "".equals(macroInfo)){
			dw = IOManagerUtils.getWriter();//获取当前使用的数据文件系统版本作为Writer
			if(dw.fileExists(filePath)){
				dw.deleteFile(filePath);
			}
			dw.close();
			return flag;
		}
		
		OutputStream os = null;
		try{
			dw = IOManagerUtils.getWriter();
			os = dw.getOutputStream(filePath);
			GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
					"数据集条件宏配置文件保存信息：" + macroInfo);
			os.write(macroInfo.getBytes("UTF-8"));
		}catch(IOException e){
			flag = false;
			e.printStackTrace();
		}finally{
			try{
				if(os != null){
					os.close();
				}
				dw.close();
			}catch(IOException e1){
				e1.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * 保存xml或txt类型数据集的数据文件
	 * 
	 * @param request
	 * @return
	 */
	private static boolean writeDataSetFile(HttpServletRequest request) {
		
		// Only xml and txt sets write a data file; for other types fileName stays "", nothing is
		// written, and true is returned. With saveConfig "true", or a role other than public, the
		// final name is used, such as "src.set_xml.xml"; a public set without saveConfig writes
		// "src.set_xml(temp).xml", which saveDS later copies into place.
		String fileName = "";
		String fileContent = "";
		String dataSetName = checkFileNamePart(Base64Util.Base64Decode("dataSetName",request));
		String dataSourceName  = checkFileNamePart(Base64Util.Base64Decode("dataSourceName",request));
		String dataSetType = Base64Util.Base64Decode("dataSetType",request);
		String saveConfig = request.getParameter("saveConfig");
		String roleType = request.getParameter("roleType");
		boolean flag = true;
		IDataWriter writer = null;
		OutputStream os = null;
		
		if("xml".equals(dataSetType)){
			
			fileContent = Base64Util.Base64Decode(request.getParameter("fileContent"));
			fileName = "/mis2/dataManager/xml/" + dataSourceName + "." + dataSetName + "_xml.xml";
			if("true".equals(saveConfig)){
				
			}else if("public".equals(roleType)){
				fileName = "/mis2/dataManager/xml/" + dataSourceName + "." + dataSetName + "_xml(temp).xml";
			}
		}else if("txt".equals(dataSetType)){
			
			fileContent = Base64Util.Base64Decode(request.getParameter("fileContent"));
			fileName = "/mis2/dataManager/xml/" + dataSourceName + "." + dataSetName + "_txt.txt";
			if("true".equals(saveConfig)){
				
			}else if("public".equals(roleType)){
				fileName = "/mis2/dataManager/xml/" + dataSourceName + "." + dataSetName + "_txt(temp).txt";
			}
		}
		
		try{
			writer = new CustomerDataWriter();
			if(!"".equals(fileName)){
				os = writer.getOutputStream(fileName);
				os.write(fileContent.getBytes("UTF-8"));
				os.flush();
			}
		}catch(Exception e){
			flag = false;
			e.printStackTrace();
		}finally{
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			writer.close();
		}
		return flag;
	}
	
	/**
	 * 比较获取了新旧的数据集字段结果，对其进行比较
	 * 
	 * @param request
	 * @param dataSourceName
	 * @param dataSetName
	 * @param newContent
	 * @return int
	 * @throws Exception 
	 */
	private static int compareDataSetColumns(HttpServletRequest request, 
			String dataSourceName, String dataSetName, String newContent) throws Exception {
		
		// The old data set comes from the stored file and the new one from the submitted XML, both
		// without retrieval. With equal counts, names are compared while ignoring column 0: 0 when
		// every old name is among the new ones, otherwise THREE, so old [x,a,b] against new
		// [x,a,c] gives 3. Different counts give ONE or TWO.
		DataSet oldDs = DataSetTools.getDataSet(dataSourceName, dataSetName, 
				request, false, "-1","-1");
		DataSet newDs = DataSetTools.getDataSet(newContent, request, 
				false);
		if(newDs == null){
			throw new Exception("数据集比较失败,新数据集运算字段失败!");
		}
		if(oldDs != null){
			int oldCount = oldDs.getColNames().length;
			int newCount = newDs.getColNames().length;
			if(oldCount == newCount){
				List<String> columnsList = new ArrayList<String>();
				for(int i = 0; i < oldDs.getColNames().length; i++){
					if(i != 0){
						columnsList.add(oldDs.getColNames()[i]);
					}
				}
				for(int i = 0; i< newDs.getColNames().length; i++){
					if(i != 0){
						String fieldName = newDs.getColNames()[i];
						if(columnsList.contains(fieldName)){
							columnsList.remove(fieldName);
						}
					}
				}
				
				if(columnsList.size() != 0){
					return THREE;
				}
				return 0;
			}else if(oldCount > newCount){
				return ONE;
			}else{
				return TWO;
			}
		}else{
			// No evaluable old data set counts as a structural change, code 3.
			return THREE;
		}
	}

	/**
	 * 保存配置文件
	 * 
	 * @param request
	 * @param remove 
	 * @param sb 
	 * @return
	 */
	private static boolean saveDataSetConfig(HttpServletRequest request, boolean remove, StringBuffer sb) {

		// The order matters. The submitted XML is evaluated first, so an invalid definition fails
		// before anything is written. Old and new are compared before the file is overwritten, and
		// privileges are pruned against the freshly written file. remove selects an update (prune
		// privileges, modify record) rather than an insert (add record, grant privileges).
		String dataSetName = checkFileNamePart(Base64Util.Base64Decode("dataSetName",request));
		String dataSourceName  = checkFileNamePart(Base64Util.Base64Decode("dataSourceName",request));
		boolean hasFile = false;
		IDataWriter writer = null;
		OutputStream os = null;
		boolean flag = true;
		
		try{
			writer = IOManagerUtils.getWriter();
			String xmlFile = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + XML_SUFFIX;
			String newContent = Base64Util.Base64Decode("content",request);
			String dataSetType = Base64Util.Base64Decode("dataSetType",request);
			//获取运算的字段信息列表
			List<ColInfoBase> colBaseList = getColInfoList(request, newContent);
			//sql类型数据集按运算后的字段类型更新select元素
			if("sql".equals(dataSetType)){
				newContent = updateContentDataTypes(newContent,colBaseList);
			}
			//判断是否已存在 
			hasFile = writer.fileExists(xmlFile);
			// The comparison runs only when an old file exists, and it has to precede the write
			// below because it reads that old file.
			if(hasFile == true){
				sb.append(checkDataSetChange(request));
			}
			// Only the listed types get a structures element; any other type is saved without one.
			if("sql".equals(dataSetType) || "builtIn".equals(dataSetType) || "complex_sql".equals(dataSetType)
					 || "custom".equals(dataSetType) || "excel".equals(dataSetType) || "proc".equals(dataSetType) 
					 || "txt".equals(dataSetType) || "sql".equals(dataSetType) || "xml".equals(dataSetType)){
				//添加structures字段信息
				newContent = addStructuresToContent(newContent, colBaseList);
			}
			Logger.debug("数据集保存信息："+newContent);
			os = writer.getOutputStream(xmlFile);
			os.write(newContent.getBytes("UTF-8"));
			os.flush();
			//保存数据集信息到数据库表内
			if(remove){
				// deleteFieldPrivileges re-evaluates the file written just above, so the columns
				// kept are the new ones.
				deleteFieldPrivileges(request, dataSourceName, dataSetName);
				flag &= modifyDataSetRecordFromRequest(request);
			}else{
				flag &= addDataSetRecordFromRequest(request);
				flag &= setDataSetPrivileges(request, colBaseList);
			}
			
		}catch(Exception e){
			flag = false;
			e.printStackTrace();
		}finally{
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			if(writer != null){
				writer.close();
			}
		}
		return flag;
	}
	
	/**
	 * 获取数据集XML文件内容
	 * 
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	public static String getDataSetContent(HttpServletRequest request) throws Exception{
		
		// Applies the same enrichment as saveDataSetConfig without writing anything: it evaluates
		// the submitted XML, updates select types for sql sets, and adds structures.
		String newContent = Base64Util.Base64Decode("content",request);
		String dataSetType = Base64Util.Base64Decode("dataSetType",request);
		//获取运算的字段信息列表
		List<ColInfoBase> colBaseList = getColInfoList(request, newContent);
		//sql类型数据集按运算后的字段类型更新select元素
		if("sql".equals(dataSetType)){
			newContent = updateContentDataTypes(newContent,colBaseList);
		}
		if("sql".equals(dataSetType) || "builtIn".equals(dataSetType) || "complex_sql".equals(dataSetType)
				 || "custom".equals(dataSetType) || "excel".equals(dataSetType) || "proc".equals(dataSetType) 
				 || "txt".equals(dataSetType) || "sql".equals(dataSetType) || "xml".equals(dataSetType)){
			//添加structures字段信息
			newContent = addStructuresToContent(newContent, colBaseList);
		}
		Logger.debug("数据集信息："+newContent);
		return newContent;
	}
	
	/**
	 * 从请求内获取数据集宏列表信息
	 * 
	 * @param request
	 * @param isCalc
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static List getDataSetMacros(HttpServletRequest request, boolean isCalc) throws Exception{
		
		// Reads macros from the enriched request content rather than a stored file or plain text,
		// and rethrows exceptions to the caller, unlike the other overloads.
		List rlt = new ArrayList();
		InputStream is = null;
		try{
			is = toInputStream(getDataSetContent(request));
			Document doc = parseXmlDocument(is);
			String type = doc.getRootElement().getAttributeValue("type");
			
			//1.复合查询sql需要获取宏信息
			if(!"sql".equals(type)){
				if("complex_sql".equals(type)){
					Element macros = doc.getRootElement().getChild("macros");
					if(macros != null){
						List<Element> macroList = macros.getChildren("macro");
						for(int k = 0; macroList != null && k < macroList.size(); k++){
							Element macroElement = (Element)macroList.get(k);
							Macro macro = new Macro();
							macro.setMacroName(macroElement.getText());
							macro.setType(macroElement.getAttributeValue("macroType"));
							macro.setValue(macroElement.getAttributeValue("defaultValue"));
							
							rlt.add(macro);
						}
					}
				}
			}
			
			//2.简单数据集和复合查询都需要获取条件宏信息，条件宏在请求的macroInfo内
			if("sql".equals(type) || "complex_sql".equals(type)){
				//获取条件宏信息
				String macroInfo = Base64Util.Base64Decode("macroInfo", request);
				if(!"".equals(macroInfo) && macroInfo != null){
					JSONObject jsonObject = new JSONObject(macroInfo);
					JSONArray jsonArray = jsonObject.getJSONArray("macros");
					for(int i = 0;i < jsonArray.length();i++){
						JSONObject marcoObject = jsonArray.getJSONObject(i);
						Macro macro = new Macro();
						macro.setMacroName(marcoObject.getString("macro"));
						macro.setType("2");
						macro.setValue(marcoObject.toString());
						rlt.add(macro);
					}
				}
			}
		}catch(Exception e){
			throw e;
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}

	/**
	 * 设置数据集权限
	 * 
	 * @param request
	 * @param colBaseList 
	 * @return
	 */
	private static boolean setDataSetPrivileges(HttpServletRequest request, List<ColInfoBase> colBaseList) {
		
		// Acts only when saveConfig is "true". It grants the current user, from
		// RequestUtil.getUserId(), the value 1 on the data source, on "source,set", and on
		// "source,set,column" for each column with a non-empty name. Returns true whenever no
		// exception occurs, including when saveConfig is not "true".
		boolean result = false;
		SetPrivilete sp = new SetPrivilete();
		try{
			String saveConfig = request.getParameter("saveConfig");
			if("true".equals(saveConfig)){
				String dataSetName = Base64Util.Base64Decode("dataSetName",request);
				String dataSourceName = Base64Util.Base64Decode("dataSourceName",request);
				sp.dba = new DBAccess();
				sp.setDataSourcePriUser(RequestUtil.getUserId(), dataSourceName, 1);
				sp.setDatasetPriUser(RequestUtil.getUserId(), dataSourceName + "," + dataSetName, 1);
				Iterator<ColInfoBase> iter = colBaseList.iterator();
				while(iter.hasNext()){
					ColInfoBase colInfoBase = (ColInfoBase)iter.next();
					if(!"".equals(colInfoBase.getColName())){
						sp.setDatasetFieldPriUser(RequestUtil.getUserId(), dataSourceName + "," + dataSetName + 
								"," + colInfoBase.getColName(), 1);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
			return result;
		}finally{
			sp.dba.close();
		}
		result = true;
		return result;
	}

	/**
	 * 从请求信息中保存数据集基本信息到数据库
	 * 
	 * @param request
	 * @return
	 */
	private static boolean addDataSetRecordFromRequest(HttpServletRequest request) {
		
		// Registers the record with config path "/mis2/dataManager/xml/<source>.<set>.xml". The
		// names are decoded again here; the caller has already passed these same fields through
		// checkFileNamePart.
		String dataSetName = Base64Util.Base64Decode("dataSetName",request);
		String dataSourceName  = Base64Util.Base64Decode("dataSourceName",request);
		String dataSetType = Base64Util.Base64Decode("dataSetType",request);
		
		return DataSetManager.addDataSet(dataSetName, dataSourceName, 
				"/mis2/dataManager/xml/" + dataSourceName + "." + dataSetName + XML_SUFFIX, 
				dataSetType);
	}
	
	/**
	 * 保存数据集基本信息到数据库
	 * @param datasourceName
	 * @param datasetName
	 * @param datasetType
	 * @return
	 */
	private static boolean addDataSetRecord(String datasourceName, String datasetName, String datasetType) {
		
		// Same record as addDataSetRecordFromRequest, built from explicit arguments for the
		// non-request saveDS path.
		return DataSetManager.addDataSet(datasetName, datasourceName, "/mis2/dataManager/xml/" + 
						datasourceName + "." + datasetName + XML_SUFFIX, datasetType);
	}
	
	/**
	 * 从请求信息中更新数据集基本信息到数据库
	 * 
	 * @param request
	 * @return
	 */
	private static boolean modifyDataSetRecordFromRequest(HttpServletRequest request) {

		// Loads the current t_dataset row and hands it back to DataSetManager.modifyDataSet; when
		// no row exists, a null MyDataSet is passed.
		String dataSetName = Base64Util.Base64Decode("dataSetName",request);
		String dataSourceName  = Base64Util.Base64Decode("dataSourceName",request);
		
		MyDataSet mydataSet = queryDataSetRecord(dataSourceName, dataSetName);
		return DataSetManager.modifyDataSet(dataSourceName, mydataSet, dataSetName);
	}
	
	private static boolean modifyDataSetRecord(String datasourceName, String datasetName){
		
		// Same as modifyDataSetRecordFromRequest, but with explicit names.
		MyDataSet mydataSet = queryDataSetRecord(datasourceName, datasetName);
		return DataSetManager.modifyDataSet(datasourceName, mydataSet, datasetName);
	}
	
	/**
	 * 获取数据库内数据集信息
	 * 
	 * @param dataSourceName
	 * @param dataSetName
	 * @return
	 */
	private static MyDataSet queryDataSetRecord(String dataSourceName, String dataSetName) {
		
		// Looks t_dataset up by name and source with bound parameters. Only the first row is used,
		// and null is returned when there is none or on error.
		MyDataSet rlt = null;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_dataset where dataset_name = ? and datasource_name=?";
			List<String> params = new ArrayList<String>();
			params.add(dataSetName);
			params.add(dataSourceName);
			rs = dba.executeQuery(sql, params);
			//处理结果集
			if(rs.next()){
				String name = rs.getString("dataset_name");

				rlt = new MyDataSet(name);
				rlt.setType(rs.getString("type"));
				rlt.setUpdateTime(rs.getString("update_time"));
				rlt.setPath(rs.getString("dataset_config_file"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (dba != null) {
				dba.close();
			}
		}
		return rlt;
	}
	
	/**
	 * 删除已经废弃的字段的权限
	 * 
	 * @param request
	 * @param dataSourceName
	 * @param datasetName 
	 */
	private static void deleteFieldPrivileges(HttpServletRequest request, 
			String dataSourceName, String datasetName) {
		
		// Re-evaluates the data set from the stored file. From the user, role and org
		// field-privilege tables it then deletes this data set's rows whose field is not among its
		// current columns, leaving out column 0.
		List<String> columnsList = new ArrayList<String>();
		DBAccess dba = null;
		String[] tables = {"t_user_dataset_field_privilege", "t_role_dataset_field_privilege", 
				"t_org_dataset_field_privilege"};
		String sqlExp = "";
		StringBuffer conditions = new StringBuffer();
		
		try{
			dba = new DBAccess();
			DataSet ds = DataSetTools.getDataSet(dataSourceName, datasetName, 
					request, false, "-1", "-1");
			for(int i = 0; i < ds.getColNames().length; i++){
				if(i != 0){
					columnsList.add(ds.getColNames()[i]);
				}
			}
			
			// Builds one placeholder per column, so columns a and b give "and field_name not
			// in(?,?)" with the parameters [source, set, a, b]. With no columns the clause becomes
			// "not in('')", so every row with a non-empty field name is deleted.
			conditions.append("and field_name not in(");
			
			for(int i = 0; i < columnsList.size(); i++){
				if(i != columnsList.size() - 1){
					conditions.append("?,");
				}else{
					conditions.append("?");
				}
			}
			
			if(columnsList.size() == 0){
				conditions.append("'')");
			}else{
				conditions.append(")");
			}
				
			for(int i = 0; i < tables.length; i++){
				sqlExp = "delete from " + tables[i] + " where datasource_name=? and"
						+ " dataset_name=? " + conditions.toString();
				List<String> sqlparams = new ArrayList<String>();
				sqlparams.add(dataSourceName);
				sqlparams.add(datasetName);
				for(int k = 0; k < columnsList.size(); k++){
					sqlparams.add(columnsList.get(k));
				}
				
				dba.executeUpdate(sqlExp, sqlparams);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(dba != null){
				dba.close();
			}
		}
	}
	
	/**
	 * 解析XML文档根元素信息
	 * 
	 * @param xmlContent
	 * @return
	 */
	private static Element parseXmlRoot(String xmlContent){
		
		// Parses from a string with the same external-entity settings as parseXmlDocument; returns
		// null when parsing fails.
		Element rlt = null;
		
		StringReader read = new StringReader(xmlContent);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		// 禁止加载外部实体和外部DTD
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		try{
			doc = sb.build(source);
			rlt = doc.getRootElement();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return rlt;
	}

	/**
	 * 参数赋值，根据元素参数
	 * 
	 * @param paramsList
	 * @param ctx 
	 * @param request 
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public static void preparedParamsByParamElementList(List<Element> paramsList, 
			Context ctx, HttpServletRequest request) throws Exception {
		
		// The first pass sorts parameters by paramType. Type 2 takes the session attribute of the
		// same name, or "" without a request. Type 1 is deferred. Any other type gets its default
		// converted with Types.getProperData, where "" converts as null. paramType and type must
		// be numeric, or Byte.parseByte throws out of this method.
		List<String> paramNameList = new ArrayList<String>();
		List<Element> dynamticParamList = new ArrayList<Element>();
		
		for(int i = 0; i < paramsList.size(); i++){
			Element param = paramsList.get(i);
			byte paramType = Byte.parseByte(param.getAttributeValue("paramType"));
			byte dataType = Byte.parseByte(param.getAttributeValue("type"));
			String paramName = param.getText();
			if(paramName.startsWith("@")){
				paramName = paramName.substring(1, paramName.length());
			}
			String paramValue = param.getAttributeValue("defaultValue");
			
			if(paramType == 1){//1.动态参数集合
				dynamticParamList.add(param);
			}else if(paramType == 2){
				if(request != null){
					ctx.setParamValue(paramName, request.getSession().getAttribute(paramName));
				}else{
					ctx.setParamValue(paramName, "");
				}
				paramNameList.add(paramName);
			}else{//0.基本参数集合，包括单值参数和多值参数
				try{
					//空值按null转换
					if(!"".equals(paramValue)){
						ctx.setParamValue(paramName, Types.getProperData(dataType, paramValue));
					}else{
						ctx.setParamValue(paramName, Types.getProperData(dataType, null));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				paramNameList.add(paramName);
			}
		}
		
		// Names resolved in the first pass are in paramNameList, which the dynamic pass uses to
		// decide which expressions can be evaluated yet.
		if(dynamticParamList.size() > 0){
			calcDynamicElementParams(ctx, paramNameList, dynamticParamList);
		}
	}

	/**
	 * 参数赋值，根据参数集合
	 * 
	 * @param sqlParamList
	 * @param ctx 
	 * @param request 
	 */
	@SuppressWarnings("unchecked")
	public static void preparedParamsByParamList(List sqlParamList, 
			Context ctx, HttpServletRequest request){
		
		// Same scheme as preparedParamsByParamElementList, but for Param VOs; here a failure while
		// resolving dynamic parameters is printed rather than thrown.
		List<String> paramNameList = new ArrayList<String>();
		List<com.ixrotor.flexdesigner.vo.Param> dynamticParamList = new ArrayList<com.ixrotor.flexdesigner.vo.Param>();
		
		for(int i = 0; i < sqlParamList.size(); i++){
			com.ixrotor.flexdesigner.vo.Param tempParam = (com.ixrotor.flexdesigner.vo.Param)sqlParamList.get(i);
			
			byte paramType = Byte.parseByte(tempParam.getParamType());
			byte dataType = Byte.parseByte(tempParam.getDataType());
			String paramName = tempParam.getParamName();
			String paramValue = tempParam.getValue();
			if(paramType == 1){//1.动态参数集合
				dynamticParamList.add(tempParam);
			}else if(paramType == 2){
				if(request != null){
					ctx.setParamValue(paramName, request.getSession().getAttribute(paramName));
				}else{
					ctx.setParamValue(paramName, "");
				}
				paramNameList.add(paramName);
			}else{//0.基本参数集合，包括单值参数和多值参数
				try{
					//空值按null转换
					if(!"".equals(((com.ixrotor.flexdesigner.vo.Param)sqlParamList.get(i)).getValue())){
						ctx.setParamValue(paramName, Types.getProperData(dataType, paramValue));
					}else{
						ctx.setParamValue(paramName, Types.getProperData(dataType, null));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				paramNameList.add(paramName);
			}
		}
		
		try{
			if(dynamticParamList.size() > 0){
				calcDynamicParams(ctx, paramNameList, dynamticParamList);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 计算依赖参数值的动态参数的值
	 * 
	 * @param ctx
	 * @param paramNameList
	 * @param dynamticParamList 
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private static void calcDynamicElementParams(Context ctx, List<String> paramNameList, 
			List<Element> dynamticParamList) throws Exception {
		
		// Resolves dynamic parameters in dependency order. Each round evaluates those whose
		// @-references are all in paramNameList, adds them to it, and recurses with the rest; a
		// round that resolves none throws. With p3=@p2+1, p2=@p1*2 and p1 basic, round 1 computes
		// p2 and round 2 computes p3.
		List<Element> dynamticParamListNew = new ArrayList<Element>();
		
		for(int i = 0; i < dynamticParamList.size(); i++){
			Element param = dynamticParamList.get(i);
			String paramName = param.getText();
			if(paramName.startsWith("@")){
				paramName = paramName.substring(1, paramName.length());
			}
			String defaultValue = param.getAttributeValue("defaultValue");
			
			List<String> useParamList = extractParamNames(defaultValue);
			
			boolean hasUnresolvedParam = hasUnresolvedParam(useParamList, paramNameList);
			
			if(!hasUnresolvedParam){
				Expression exp = new Expression(ctx, defaultValue);
				Object tempObj = null;
				try { 
					// An evaluation error is only logged. tempObj stays null, the parameter is
					// still set from Variant2.getValue(null, …) and counted as resolved, so
					// parameters depending on it can proceed.
					tempObj = exp.calculate(ctx, false);
				} catch (Exception e) {
					GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
							"动态参数值运算错误，请检查!");
				}
				Object result1 = Variant2.getValue(tempObj, false, false);
				ctx.setParamValue(paramName, result1);//重新设置参数对象的值
				paramNameList.add(paramName);
			}else{
				dynamticParamListNew.add(param);
			}
		}
		if(dynamticParamListNew.size() == dynamticParamList.size()){
			GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
					"动态参数值存在错误，请检查!");
			throw new Exception("动态参数值存在错误，请检查!");
		}else if(dynamticParamListNew.size() > 0){
			calcDynamicElementParams(ctx, paramNameList, dynamticParamListNew);
		}
	}
	
	
	/**
	 * 计算依赖参数值的动态参数的值
	 * 
	 * @param ctx
	 * @param paramNameList
	 * @param dynamticParamList 
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private static void calcDynamicParams(Context ctx, List<String> paramNameList, 
			List<com.ixrotor.flexdesigner.vo.Param> dynamticParamList) throws Exception {
		
		// Same round-based resolution as calcDynamicElementParams, but reading the name and
		// expression from Param VOs.
		List<com.ixrotor.flexdesigner.vo.Param> dynamticParamListNew = new ArrayList<com.ixrotor.flexdesigner.vo.Param>();
		
		for(int i = 0; i < dynamticParamList.size(); i++){
			com.ixrotor.flexdesigner.vo.Param tempParam = dynamticParamList.get(i);
			String paramName = tempParam.getParamName();
			if(paramName.startsWith("@")){
				paramName = paramName.substring(1, paramName.length());
			}
			String paramValue = tempParam.getValue();
			List<String> useParamList = extractParamNames(paramValue);
			
			boolean hasUnresolvedParam = hasUnresolvedParam(useParamList, paramNameList);
			
			if(!hasUnresolvedParam){
				Expression param = new Expression(ctx, paramValue);
				Object tempObj = null;
				try { 
					tempObj = param.calculate(ctx, false);
				} catch (Exception e) {
					GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
							"动态参数值运算错误，请检查!");
				}
				Object result1 = Variant2.getValue(tempObj, false, false);
				ctx.setParamValue(paramName, result1);//重新设置参数对象的值
				paramNameList.add(paramName);
			}else{
				dynamticParamListNew.add(tempParam);
			}
		}
		if(dynamticParamListNew.size() == dynamticParamList.size()){
			GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
					"动态参数值存在错误，请检查!");
			throw new Exception("动态参数值存在错误，请检查!");
		}else if(dynamticParamListNew.size() > 0){
			calcDynamicParams(ctx, paramNameList, dynamticParamListNew);
		}
	}

	/**
	 * 是否存在依赖参数
	 * 
	 * @param useParamList
	 * @param paramNameList
	 * @return
	 */
	private static boolean hasUnresolvedParam(List<String> useParamList, 
			List<String> paramNameList) {
		
		// True as soon as one referenced name is not yet resolved; an expression with no @
		// references counts as resolved.
		boolean rlt = false;
		
		for (String useParamName : useParamList) {
			if (!paramNameList.contains(useParamName)) {
				rlt = true;
				break;
			}
		}
		
		return rlt;
	}

	/**
	 * 提取表达式中参数名列表
	 * 
	 * @param paramValue
	 * @return
	 */
	private static List<String> extractParamNames(String paramValue) {
		
		// Same name extraction as addMacroParams but keeps duplicates, so "@a+@b*@a" gives [a, b,
		// a]; text before the first @ is skipped.
		List<String> rlt = new ArrayList<String>();
		String[] macroArray = paramValue.split("@");
		
		for(int j = 1; j < macroArray.length; j++){
			
			String tempValue = macroArray[j];
			String regEx = "^[\\w|\\u4e00-\\u9fa5]+"; //用于匹配@后的参数名
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(tempValue);
			boolean rs = matcher.find();
			if(rs){
				String paramName = matcher.group();
				rlt.add(paramName);
			}
		}
		
		return rlt;
	}

	/**
	 * 根据参数类型进行参数赋值
	 * 
	 * @param request 
	 * @param ctx
	 * @param dataType
	 * @param paramType
	 * @param newParamName
	 * @param paramValue
	 * @throws Exception 
	 */
	private static void setParamValueByType(HttpServletRequest request, Context ctx, 
			String dataType, String paramType, String newParamName, String paramValue) throws Exception {
		
		// paramType and dataType are parsed as bytes, so both must be numeric strings. Type 0
		// converts the value, and type 2 uses the session attribute or a typed null without a
		// request. Any other type is treated as dynamic and stored as the evaluated expression's
		// string form.
		if(Byte.parseByte(paramType) == 0){//0.基本参数集合，包括单值参数和多值参数
			ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), paramValue));
		}else if(Byte.parseByte(paramType) == 2){//2.请求参数集合
			if(request != null){
				ctx.setParamValue(newParamName, request.getSession().getAttribute(newParamName));
			}else{
				ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), null));
			}
		}else{//1.基本动态参数集合
			paramValue = getCalcExpValueForParamAndMacro(ctx, paramValue);
			ctx.setParamValue(newParamName, paramValue);
		}
	}

	/**
	 * 获取表达式运算后的值，运算结果为空时返回原值
	 * 
	 * @param ctx
	 * @param srcValue
	 */
	public static String getCalcExpValueForParamAndMacro(Context ctx, 
			String srcValue) {
		
		// Evaluates srcValue as an expression in ctx and returns its string form. When calculate
		// throws or the result is null, srcValue is returned unchanged; the Expression constructor
		// sits outside the try, so a failure there propagates.
		String rlt = "";
		Expression expression = new Expression(ctx, srcValue);
		Object result = null;
		try{
			result = Variant2.getValue(expression.calculate(ctx, false), false, false);
		}catch(Exception e){
			e.printStackTrace();
		}
	
		if(result != null){
			rlt = result.toString();
		}else{
			rlt = srcValue;
		}
		return rlt;
	}

	/**
	 * 根据数据集对象获取数据集
	 * @param dsc
	 * @param request
	 * @param retrieve
	 * @return
	 */
	public static DataSet getDataSet(DataSetConfig dsc, HttpServletRequest request,
			boolean retrieve) throws Exception {
		
		// Builds the Context from the stored file named by the config's data source and name, but
		// evaluates the config object passed in, whose content can differ from the stored one.
		DataSet rlt = null;
		InputStream is = null;
		
		try{
			String dataSourceName = dsc.getDataSourceName();
			String dataSetName = dsc.getName();
			Context ctx = getContext(dataSourceName, dataSetName, request);
			
			rlt = createDataSetByConfig(dsc, ctx, retrieve);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}

	/**
	 * 创建数据集对象
	 * @param dsc
	 * @param ctx
	 * @param retrieve
	 * @return
	 */
	private static DataSet createDataSetByConfig(DataSetConfig dsc, Context ctx,
			boolean retrieve) {
		
		// Shared dispatch for callers that already hold a config and a Context. Complex SQL gets
		// macro substitution and then 1=1 for leftovers, and plain SQL gets LIKE wrapping, both
		// changing dsc in place. Other supported kinds go straight to their factory, and an
		// unsupported config yields null.
		DataSet rlt = null;
		
		if(dsc instanceof CSQLDataSetConfig){
			dsc = DataSetTools.replaceMacrosInSql(ctx, dsc);
			applyMacroPlaceholderReplacement(dsc);
			rlt = DataSetTools.calcDataSet(ctx, dsc, new SQLDataSetFactory(), retrieve);
		}else if(dsc instanceof SQLDataSetConfig){
			DataSetTools.proSQLDataSetSpecialParams(ctx, dsc);
			rlt = DataSetTools.calcDataSet(ctx, dsc, new SQLDataSetFactory(), retrieve);
		}else if(dsc instanceof ProcDataSetConfig){
			rlt = DataSetTools.calcDataSet(ctx, dsc, new ProcDataSetFactory(), retrieve);
		}else if(dsc instanceof CustomDataSetConfig){
			rlt = DataSetTools.calcDataSet(ctx, dsc, new CustomDataSetFactory(), retrieve);
		}else if(dsc instanceof XMLDataSetConfig){
			rlt = DataSetTools.calcDataSet(ctx, dsc, new XMLDataSetFactory(), retrieve);
		}else if(dsc instanceof TxtDataSetConfig){
			rlt = DataSetTools.calcDataSet(ctx, dsc, new TxtDataSetFactory(), retrieve);
		}else if(dsc instanceof BuiltinDataSetConfig){
			rlt = DataSetTools.calcDataSet(ctx, dsc, new BuiltinDataSetFactory(), retrieve);
		}
		
		return rlt;
	}
}
