/*
 * Serves dataset metadata from XML files named "<dataSource>.<dataSet>.xml" in the dataset XML
 * directory. Field lists come either from the file's table/select elements or, for complex_sql
 * datasets, by building a report SQL dataset with parameter default values and reading its column
 * names. getDataSet and getDataSets load or list the files themselves. The saxBuilder and document
 * fields are reassigned by getDSFields and getDataSetFields on each call, so they hold the last
 * parsed file.
 */
package com.ixrotor.ngr.data.example;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.DataSetInfo;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.ngr.data.IOManagerUtils;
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

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 基于 dsxml 文件的 IDataSetManager 示例实现
 */
public class AboFileDataSetManager implements IDataSetManager {
	private SAXBuilder saxBuilder;
	private Document document;
	/**
	 * Loaded by name in queryComplexSqlFields to build the dataset that yields column names.
	 */
	private static final String SQL_DATA_SET_FACTORY_CLASS = "com.runqian.report4.dataset.SQLDataSetFactory";

	// 创建不解析外部实体的 SAXBuilder
	private static SAXBuilder createSaxBuilder() {
		SAXBuilder builder = new SAXBuilder();
		// Both entity features are turned off before any build. Every parse in this class except
		// getDataSet, which goes through DataSetFacotry, uses a builder from here.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	// 数据源名和数据集名只能对应 dsxml 目录下的文件名，不能含路径分隔符
	private static boolean isFileName(String name) {
		// A null name fails; "orders" passes and "../orders" fails on the '/'.
		return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	public List<String> getDSFields(HttpServletRequest request, String dataSourceName, String dataSetName) {
		// Invalid names or an unparsable file give an empty list, as does a root type other than
		// sql or complex_sql; an exception during extraction also leaves the list empty.
		if (!isFileName(dataSourceName) || !isFileName(dataSetName)) {
			return new ArrayList<String>();
		}
		saxBuilder = createSaxBuilder();
		try {
			// This path is built from the file prefix and getAppPhyPath, while getDataSet uses
			// getAppRealPath and getDataSetFields goes through the IOManagerUtils reader.
			document = saxBuilder.build(JdomMather.getFilePrefix() +PathUtils.getAppPhyPath() + NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".xml");
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<String>();
		}
		Element dataset = document.getRootElement();
		List<String> list = new ArrayList<String>();
		String dsType = dataset.getAttributeValue("type");
		try {
			//如果是SQL数据集则从配置文件中提取字段
			if ("sql".equals(dsType)) {
				list = getSqlFields(dataset);
				//复杂sql数据集创建sql数据集工厂，由其产生的数据集得到字段	
			} else if ("complex_sql".equals(dsType)) {
				list = getComplexSqlFields(dataset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private List<String> getComplexSqlFields(Element dataset) throws Exception {
		CSQLDataSetConfig csdsc = buildComplexSqlConfig(dataset);
		DataSource dataSrc = loadDataSource(dataset);
		return queryComplexSqlFields(csdsc, dataSrc, dataset);
	}

	private CSQLDataSetConfig buildComplexSqlConfig(Element dataset) {
		CSQLDataSetConfig csdsc = new CSQLDataSetConfig();

		// Row range and listener class are copied only when a dataSetFactoryName attribute exists.
		if (dataset.getAttribute("dataSetFactoryName") != null) {
			csdsc.setBeginRow(dataset.getAttributeValue("beginRow"));
			csdsc.setEndRow(dataset.getAttributeValue("endRow"));
			csdsc.setListenerClass(dataset.getAttributeValue("dataSetFactoryName"));

		}
		csdsc.setDataSourceName(dataset.getAttributeValue("datasource"));
		csdsc.setSQL(dataset.getChildText("sql"));
		Element parameters = dataset.getChild("parameters");
		if (parameters != null) {
			List<Element> paramList = parameters.getChildren("parameter");
			for (int k = 0; ((paramList != null) && (k < paramList.size())); k++) {
				Element param = (Element) paramList.get(k);
				String argName = param.getText();
				// A leading '@' is dropped, so "@arg1" becomes "arg1", the same stripping
				// queryComplexSqlFields applies so parameter types and values share one name.
				if (argName.startsWith("@")) {
					argName = argName.substring(1);
				}

				// A paramType that is not a byte number throws NumberFormatException, which
				// reaches the caller's catch.
				csdsc.addParam(argName, Byte.parseByte(param.getAttributeValue("paramType")));
			}
		}
		// Macros are replaced after the SQL is set, so the factory never sees ${...} text.
		proMacroDataSetConfig(csdsc);
		return csdsc;
	}

	// 将 SQL 中的 ${...} 宏替换为 1=1
	public static String  replaceMacroForSQL(String sql){
		// Each ${...} with no '}' inside becomes 1=1: "where ${cond} and x=1" becomes "where 1=1
		// and x=1".
		sql=sql.replaceAll("\\$\\{[^\\}]*\\}","1=1");			
		return sql;
	}
	public static void  proMacroDataSetConfig(DataSetConfig dsConfig){
		// Only CSQL and procedure configs are changed; other config types pass through untouched.
		if(dsConfig instanceof CSQLDataSetConfig){
			String sql=((CSQLDataSetConfig)dsConfig).getSQL();
			((CSQLDataSetConfig)dsConfig).setSQL(replaceMacroForSQL(sql));
		}else if(dsConfig instanceof ProcDataSetConfig){
			String sql=((ProcDataSetConfig)dsConfig).getSQL();
			((ProcDataSetConfig)dsConfig).setSQL(replaceMacroForSQL(sql));
		}
	}

	private List<String> queryComplexSqlFields(CSQLDataSetConfig csdsc, DataSource dataSrc, Element dataset) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		List<String> list = new ArrayList<String>();
		IDataSetFactory dsf = (IDataSetFactory) Class.forName(SQL_DATA_SET_FACTORY_CLASS).newInstance();
		Context ctx = new Context();
		// The data source is registered under the config's data source name, the value taken from
		// the datasource attribute.
		ctx.setConnectionFactory(csdsc.getDataSourceName(), dataSrc);
		ctx.setDataSourceConfig(csdsc.getDataSourceName(), dataSrc);
		Element parameters = dataset.getChild("parameters");
		if (parameters != null) {
			List<Element> paramList = parameters.getChildren("parameter");
			for (int k = 0; ((paramList != null) && (k < paramList.size())); k++) {
				Element param = (Element) paramList.get(k);
				String argName = param.getText();
				if (argName.startsWith("@")) {
					argName = argName.substring(1);
				}
				// Each parameter gets its defaultValue attribute so the query can run; a missing
				// attribute sets null.
				ctx.setParamValue(argName, param.getAttributeValue("defaultValue"));
			}
		}
		DataSet ds = dsf.createDataSet(ctx, csdsc, false);
		for (int i = 0; i < ds.getColNames().length; i++) {
			// The $$rowno column is skipped so only dataset columns are returned.
			if (!"$$rowno".equals(ds.getColName(i))) {
				list.add(ds.getColName(i));
			}
		}
		return list;
	}

	private DataSource loadDataSource(Element dataset) throws Exception {
		// The manager is released in finally even when the lookup fails. The password goes through
		// PwdUtils.encrypt before the source is passed to the report context.
		IDBManager dbMgr = DataManagerUtils.newDBManager();
		DataSource dataSrc;
		try {
			dataSrc = dbMgr.getDataSource(dataset.getAttributeValue("datasource"));
			dataSrc.setPassword(PwdUtils.encrypt(dataSrc.getPassword()));
		} finally {
			dbMgr.release();
		}
		return dataSrc;
	}

	@SuppressWarnings("unchecked")
	private List<String> getSqlFields(Element dataset) {
		List<String> list = new ArrayList<String>();
		List<Element> tableList = dataset.getChildren("table");
		for (int k = 0; ((tableList != null) && k < tableList.size()); k++) {
			Element table = (Element) tableList.get(k);
			List<Element> fieldList = table.getChildren("select");
			for (int i = 0; ((fieldList != null) && (i < fieldList.size())); i++) {
				Element fe = (Element) fieldList.get(i);
				String fname = fe.getAttributeValue("field");
				// Keeps the part after the last dot: "t_user.name" gives "name", and a name with
				// no dot is kept whole since lastIndexOf returns -1.
				int lp = fname.lastIndexOf(".");
				list.add(fname.substring(lp + 1));
			}
		}
		return list;
	}

	public DataSetInfo getDataSet(String dataSourceName, String dataSetName) {
		DataSetInfo info = null;
		// Returns null for invalid names or when reading or importing fails; the stream is closed
		// in finally.
		if (!isFileName(dataSourceName) || !isFileName(dataSetName)) {
			return info;
		}
		InputStream is = null;
		try {
			String xmlPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".xml";
			is = openXmlStream(xmlPath);
			info = DataSetFacotry.importXML(is);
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
		return info;
	}

	private InputStream openXmlStream(String path) {
		if (path == null) return null;
		InputStream is = null;
		// A missing or unreadable file prints the trace and returns null instead of throwing.
		try {
			is = new FileInputStream(PathUtils.getAppRealPath() + path);

		} catch (Exception e) {
			is = null;
			e.printStackTrace();
		}
		return is;
	}

	public List<String> getDataSets(HttpServletRequest request, String dataSourceName) {
		List<String> al = new ArrayList<String>();
		File file = new File(PathUtils.getAppPhyPath() + NGRPathUtils.getDataSetXMLFilePath());
		File[] flist = file.listFiles();
		for (int i = 0; i < flist.length; i++) {
			File f = flist[i];
			String fname = f.getName();
			// Files are matched by prefix, so for source "db1" the file "db1.orders.xml" gives
			// "orders" and "db1.a.b.xml" gives "a.b".
			if (fname.startsWith(dataSourceName + ".") && fname.endsWith(".xml")) {
				String dsName = fname.substring(dataSourceName.length() + 1, fname.lastIndexOf(".xml"));
				al.add(dsName);
			}
		}
		return al;
	}

	public void release() {
		
	}
	
	
	
	public String getFieldRelatedDataSet(String datasetName,String fieldName){
		StringBuffer json=new StringBuffer();
		
		SAXBuilder sax2 = createSaxBuilder();
		Document doc2 = null;
		try {
			// Reads a fixed file under the app's real path rather than the dataset XML directory.
			doc2 = sax2.build("file:///"+PathUtils.getAppRealPath()+"/mis2/dataManager/dsxml/fieldRelatedDataSet.xml");
		} catch (Exception e) {
			e.printStackTrace();
			return json.toString();
		}
		Element root = doc2.getRootElement();
		java.util.List dss = root.getChildren("fielddisplay");
		java.util.Iterator iter = dss.iterator();
		while(iter.hasNext()){
			Element ele = (Element) iter.next();
			// Stops at the first fielddisplay whose datasetName and colName both match and returns
			// "displayType@displayReferDataSet@displayDefine". No match or a parse failure returns
			// an empty string.
			if (ele.getAttributeValue("datasetName").equals(datasetName) && ele.getAttributeValue("colName").equals(fieldName)){
				 json.append(ele.getAttributeValue("displayType")).append("@").append(ele.getAttributeValue("displayReferDataSet")).append("@").append(ele.getAttributeValue("displayDefine"));
				break;
			}
		}
		
		return json.toString();
	}
	
	public static void main(String args[]) {
		// Prints arg1, the result of the '@' stripping used for parameter names.
		String value = "@arg1";
		System.out.println(value.substring(1, value.length()));
	}

	public void addEditStyle(String dataSourceName, String dataSetName,
			String fieldName, String editType, String referDataSet,
			String referColumn, String defineValue) {
		
	}

	public String getDataSetFieldShowValue(String dataSourceName,
			String dataSetName, String FieldName) {
		return "";
	}

	public List<ColInfoBase> getDataSetFields(String dataSourceName,
			String dataSetName) {
		//将dsxml下的文件中的字段解析出来
		if (!isFileName(dataSourceName) || !isFileName(dataSetName)) {
			return new ArrayList<ColInfoBase>();
		}
		saxBuilder = createSaxBuilder();
		IDataReader reader = IOManagerUtils.getReader();
		InputStream is = null;
		try {
			is = reader.getInputStream(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + ".xml");
			// The stream is read as UTF-8. The stream and the reader are closed in finally, after
			// the document is fully built.
			document = saxBuilder.build(new InputStreamReader(is,"UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<ColInfoBase>();
		}finally{
			if (is !=null){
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
		try {
			//复杂sql数据集创建sql数据集工厂，由其产生的数据集得到字段
			if ("complex_sql".equals(dataset.getAttributeValue("type"))) {
				List<String> nameList= getComplexSqlFields(dataset);
				for (int i=0;i<nameList.size();i++){
					ColInfoBase base = new ColInfoBase();
					base.setColName(nameList.get(i));
					list.add(base);
				}
				//其他数据集从配置文件中提取字段
			} else {
				List tableList = dataset.getChildren("table");
				for (int k = 0; ((tableList != null) && k < tableList.size()); k++) {
					Element table = (Element) tableList.get(k);
					List fieldList = table.getChildren("select");
					for (int i = 0; ((fieldList != null) && (i < fieldList.size())); i++) {
						Element fe = (Element) fieldList.get(i);
						String fname = fe.getAttributeValue("field");
						int lp = fname.lastIndexOf(".");
						ColInfoBase base = new ColInfoBase();
						base.setColName(fname.substring(lp + 1));
						list.add(base);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	public String getEditStyle(String dataSourceName,
			String dataSetName, String FieldName){
		return "";
	}
}
