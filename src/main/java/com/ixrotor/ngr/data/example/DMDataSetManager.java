/*
 * Reads per-dataset XML definitions, stored as <datasource>.<dataset>.xml in the dataset
 * directory, and turns them into column name lists, column info lists, dataset summaries and
 * directory listings. getDSFields and getDataSetFields parse the file into the shared document
 * field and then branch on the root "type" attribute. For sql, names come straight from select
 * elements; complex_sql goes through the reflectively loaded SQL factory; other types build a live
 * dataset through the matching report factory. Because getSqlDataSetFields reads the document
 * field, it only works after one of those two parse steps on the same instance. Failures are
 * printed and yield an empty or partial result rather than an exception.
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
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.ixrotor.common.log.Logger;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.DataSetInfo;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.ngr.data.model.DataSetFacotry;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;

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

public class DMDataSetManager implements IDataSetManager {
   /**
    * Parser and parsed tree are fields because getSqlDataSetFields reads the tree left by the last
    * getDSFields or getDataSetFields call; each parse replaces it.
    */
   private SAXBuilder saxBuilder;
   private Document document;
   /**
    * Loaded by name through reflection in getSqlDataSetFields.
    */
   private static final String SQL_FACTORY_CLASS_NAME = "com.runqian.report4.dataset.SQLDataSetFactory";
   private static final String XML_SUFFIX = ".xml";
   
   /**
    * Returns the dataset's field names. For types other than sql and complex_sql it runs the
    * dataset through DataSetTools with "-1" arguments and drops the "$$rowno" column. On any
    * failure the list gathered so far, usually empty, is returned.
    */
   public List<String> getDSFields(HttpServletRequest request, String dataSourceName, String dataSetName) {
	   IDataReader idr =null;
	   this.saxBuilder = new SAXBuilder();
	   // Turning off external general and parameter entities keeps the parser from reading outside
	   // resources named in a dataset file.
	   this.saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	   this.saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    InputStream is = null;
	    List<String> list = new ArrayList<String>();
		try {
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(getDataSetFilePath(dataSourceName, dataSetName));
			// The tree is kept in the field so the complex_sql branch can read the root's
			// datasource and name attributes from it.
			this.document = this.saxBuilder.build(is);
			Element dataset = this.document.getRootElement();
			String dsType = dataset.getAttributeValue("type");
			if ("sql".equals(dsType))
				list = getSqlSelectFields(dataset);
			else if ("complex_sql".equals(dsType))
				list = getComplexSqlFields(request);
			else {
				DataSet ds = DataSetTools.getDataSet(dataSourceName, dataSetName, request, false, "-1", "-1");
				for (int i = 0; i < ds.getColNames().length; i++) {
					if (!"$$rowno".equals(ds.getColName(i))) {
						list.add(ds.getColName(i));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the stream and reader whether parsing succeeds or fails;
			// the null checks cover a failure before either was obtained.
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(idr != null)
				idr.close();
		}
		return list;
    }

    private List<String> getComplexSqlFields(HttpServletRequest request) throws Exception {
      return getSqlDataSetFields(request);
   }

   /**
    * For ("ds1", "orders") this gives the dataset XML directory plus "ds1.orders.xml". Rejecting
    * '/', '\\' and NUL keeps the result a single file name inside that directory. A null name
    * passes the check and appears as "null" in the path.
    */
   private static String getDataSetFilePath(String dataSourceName, String dataSetName) {
      if (hasPathSeparator(dataSourceName) || hasPathSeparator(dataSetName)) {
         throw new IllegalArgumentException("Invalid data set name: " + dataSourceName + "." + dataSetName);
      }
      return NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName + XML_SUFFIX;
   }

   private static boolean hasPathSeparator(String name) {
      return name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0);
   }
   
   /**
    * Example: "select * from t where ${cond}" becomes "select * from t where 1=1", so the SQL can
    * run without macro values; a null argument throws NullPointerException.
    */
   public static String replaceMacroForSQL(String sql){
      // 将${...}形式的宏替换为恒真条件
      sql = sql.replaceAll("\\$\\{[^\\}]*\\}", "1=1");
      return sql; 
   }
   
   /**
    * Rewrites the SQL in place for plain SQL and procedure configs; any other config type is left
    * unchanged.
    */
   public static void proMacroDataSetConfig(DataSetConfig dsConfig){
      if (dsConfig instanceof CSQLDataSetConfig){
         String sql = ((CSQLDataSetConfig)dsConfig).getSQL();
         ((CSQLDataSetConfig)dsConfig).setSQL(replaceMacroForSQL(sql));
      }
      else if (dsConfig instanceof ProcDataSetConfig){
         String sql = ((ProcDataSetConfig)dsConfig).getSQL();
         ((ProcDataSetConfig)dsConfig).setSQL(replaceMacroForSQL(sql));
      }
   }

    /**
     * Builds the context from the stored document and the request, looks up the config by the
     * root's datasource and name attributes, runs it through the SQL factory and collects every
     * column except "$$rowno".
     */
    private List<String> getSqlDataSetFields(HttpServletRequest request) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    	List<String> list = new ArrayList<String>();

        IDataSetFactory dsf = (IDataSetFactory)Class.forName(SQL_FACTORY_CLASS_NAME).newInstance();
        Context ctx = DataSetTools.getContext(this.document, request);
        String dataSourceName = this.document.getRootElement().getAttributeValue("datasource");
        String dataSetName = this.document.getRootElement().getAttributeValue("name");
        DataSet ds = dsf.createDataSet(ctx, DataSetTools.getDataSetConfig(dataSourceName, dataSetName), false);
        for (int i = 0; i < ds.getColNames().length; i++) {
           if (!"$$rowno".equals(ds.getColName(i))) {
              list.add(ds.getColName(i));
           }
        }
        return list;
    }

    private DataSource getEncryptedDataSource(Element dataset) throws Exception {
       IDBManager dbMgr = DataManagerUtils.newDBManager();
       DataSource dataSrc = dbMgr.getDataSource(dataset.getAttributeValue("datasource"));
       dataSrc.setPassword(PwdUtils.encrypt(dataSrc.getPassword()));
       dbMgr.release();
       return dataSrc;
    }
    /**
     * Each select's field attribute is cut after its last dot, so "t.name" gives "name", while
     * "name" (lastIndexOf is -1) stays whole. Names keep table-then-select order, and duplicates
     * are kept.
     */
    private List<String> getSqlSelectFields(Element dataset) {
       List<String> list = new ArrayList<String>();

       List tableList = dataset.getChildren("table");
       for (int k = 0; (tableList != null) && (k < tableList.size()); k++) {
          Element table = (Element)tableList.get(k);

          List fieldList = table.getChildren("select");
          for (int i = 0; (fieldList != null) && (i < fieldList.size()); i++) {
             Element fe = (Element)fieldList.get(i);
             String fname = fe.getAttributeValue("field");
             int lp = fname.lastIndexOf(".");
             list.add(fname.substring(lp + 1));
          }
       }
       return list;
    }

	/**
	 * Returns null when the reader yields no stream or the import throws; otherwise returns the
	 * DataSetInfo built by DataSetFacotry.importXML.
	 */
	public DataSetInfo getDataSet(String dataSourceName, String dataSetName) {
		IDataReader reader = IOManagerUtils.getReader();
		DataSetInfo info = null;		
		InputStream is = null;
		try {
			is = reader.getInputStream(getDataSetFilePath(dataSourceName, dataSetName));
			if(is == null) return null;
			info = DataSetFacotry.importXML(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader.close();
		}
		return info;
	}

	/**
	 * Lists the dataset XML directory once and sorts the names into two lists. An isSubject
	 * request parameter equal to "yes" returns the subject list; any other value returns the list
	 * for dataSourceName.
	 */
	public List<String> getDataSets(HttpServletRequest request, String dataSourceName) {
		IDataReader reader = null;
		List<String> al = new ArrayList<String>();
		List<String> subjectList = new ArrayList<String>();
		List<String> fileNameList = new ArrayList<String>();
		
		String isSubject = request.getParameter("isSubject");
		
		try {
			reader = IOManagerUtils.getReader();
			fileNameList = reader.getFileList(NGRPathUtils.getDataSetXMLFilePath());
			int len = fileNameList.size();
			for(int i=0;i<len;i++){
				String filePath = fileNameList.get(i);
				int pos = filePath.lastIndexOf("/");
				String fileName = filePath.substring(pos + 1);
				// Subject files are checked first and are not filtered by data source. For
				// "subject_a.orders.xml" the text between the first dot and ".xml" is taken,
				// giving "orders".
				if(fileName.startsWith("subject_") && fileName.endsWith(XML_SUFFIX)){
					subjectList.add(fileName.substring(fileName.indexOf(".")+1, fileName.indexOf(XML_SUFFIX)));
				}else if(fileName.startsWith(dataSourceName + ".") && fileName.endsWith(XML_SUFFIX)){
					String dsName = "";
					try{
						dsName = fileName.substring(dataSourceName.length()+1, fileName.lastIndexOf(XML_SUFFIX));
						al.add(dsName);
					}catch(Exception e){
						Logger.error("数据集文件名称异常:["+dsName+"]");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(reader != null)
				reader.close();
		}
		if("yes".equals(isSubject)){
			return subjectList;
		}
		return al;
	}
	
	public void release(){
		
	}

	/**
	 * Uses only the first fielddisplay whose datasetName and colName both match. Returns an empty
	 * string when the file can't be parsed or nothing matches, and a missing output attribute
	 * appears as "null".
	 */
	public String getFieldRelatedDataSet(String datasetName, String fieldName) {
		StringBuffer json = new StringBuffer();
		SAXBuilder sax2 = new SAXBuilder();
		sax2.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc2 = null;
		try {
			// The path is built from the application real path on every call, so the lookup file
			// is read fresh each time.
			doc2 = sax2.build("file:///" + PathUtils.getAppRealPath() + "/mis2/dataManager/dsxml/fieldRelatedDataSet.xml");
        } catch (Exception e) {
        	e.printStackTrace();
        	return json.toString();
        }
        Element root = doc2.getRootElement();// 获得根元素
		List dss = root.getChildren("fielddisplay");// 取得根元素下的fielddisplay子元素列表
		Iterator iter = dss.iterator();
		while (iter.hasNext()) {// 逐个检查fielddisplay子元素
			Element ele = (Element)iter.next();
			if(ele.getAttributeValue("datasetName").equals(datasetName) && ele.getAttributeValue("colName").equals(fieldName)){
				// 结果格式：显示类型@关联数据集@显示格式
				json.append(ele.getAttributeValue("displayType")).append("@").append(ele.getAttributeValue("displayReferDataSet")).
				append("@").append(ele.getAttributeValue("displayDefine"));
				break;
			}
		}
		return json.toString();
	}

	public void addEditStyle(String dataSourceName, String dataSetName,
			String fieldName, String property, String value, String language,
			String style) {
		
	}

	public String getDataSetFieldShowValue(String dataSourceName, String dataSetName,
			String fieldName) {
		return "";
	}

	/**
	 * Parses the file as UTF-8 into the shared document, then picks a column source by type. Parse
	 * failure returns an empty list, and an unknown type prints a message and returns an empty
	 * list. An exception inside a branch is printed and the list as it stands is returned; for
	 * sql, that is the columns added before the failure.
	 */
	public List<ColInfoBase> getDataSetFields(String dataSourceName, String dataSetName) {
		this.saxBuilder = new SAXBuilder();
		this.saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		this.saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		IDataReader reader =  IOManagerUtils.getReader();
	    InputStream is = null;
		try {
			is = reader.getInputStream(getDataSetFilePath(dataSourceName, dataSetName));
			this.document = this.saxBuilder.build(new InputStreamReader(is, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<ColInfoBase>();
		} finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader.close();
		}
		List<ColInfoBase> list = new ArrayList<ColInfoBase>();
		 Element dataset = this.document.getRootElement();
		 String dsType = dataset.getAttributeValue("type");
		 try{
			 if ("complex_sql".equals(dsType)){
				 // Passes null as the request; the datasource and name come from the document
				 // parsed just above.
				 List<String> nameList = getComplexSqlFields(null);
				 for(int i=0;i<nameList.size();i++){
					 ColInfoBase base = new ColInfoBase();
					 base.setColName(nameList.get(i));
					 list.add(base);				 
				 }
			 }else if ("sql".equals(dsType)) {
		         // Same extraction as getSqlSelectFields, but each name is wrapped in a
		         // ColInfoBase that carries only the column name.
		         List tableList = dataset.getChildren("table");
		         for (int k = 0; (tableList != null) && (k < tableList.size()); k++) {
		            Element table = (Element)tableList.get(k);

		            List fieldList = table.getChildren("select");
		            for (int i = 0; (fieldList != null) && (i < fieldList.size()); i++) {
		               Element fe = (Element)fieldList.get(i);
		               String fname = fe.getAttributeValue("field");
		               int lp = fname.lastIndexOf(".");
		               ColInfoBase base = new ColInfoBase();
		               base.setColName(fname.substring(lp + 1));
		               list.add(base);
		            }
		         }
		      }else if ("txt".equals(dsType)){
		    	  list = getTxtColumns(dataset);
		      }
		      else if ("xml".equals(dsType)){
		    	  list = getXmlColumns(dataset);
		      }
		      else if ("builtIn".equals(dsType)){
		    	  list = getBuiltinColumns(dataset);
		      }
		      else if ("custom".equals(dsType)){
		    	  list = getCustomColumns(dataset);
		      }else {
		    	  System.out.println("目前该模块尚未处理的数据集类型:" + dsType);
		    	  return list;
		      }
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		return list;
	}
	
	private static List<ColInfoBase> getTxtColumns(Element dataset){
		TxtDataSetConfig tdsc = new TxtDataSetConfig();
		List list = new ArrayList();
	    tdsc.setEncoding("UTF-8");
	    tdsc.setFileName(PathUtils.getAppPhyPath() + dataset.getChildText("file"));
	    TxtDataSetFactory tdsf = new TxtDataSetFactory();
	    DataSet ds = tdsf.createDataSet(new Context(), tdsc, false);
	    for (int i = 0; i < ds.getColNames().length; i++) {
	       ColInfoBase ci = ds.getColInfo(i);
	       if (ci != null)
	          list.add(ci);
	    }
		return list;
	}
	/**
	 * Same steps as getTxtColumns, but through the XML factory.
	 */
	private static List<ColInfoBase> getXmlColumns(Element dataset){
		XMLDataSetConfig tdsc = new XMLDataSetConfig();
		List list = new ArrayList();
	    tdsc.setEncoding("UTF-8");
	    tdsc.setFileName(PathUtils.getAppPhyPath() + dataset.getChildText("file"));
	    XMLDataSetFactory tdsf = new XMLDataSetFactory();
	    DataSet ds = tdsf.createDataSet(new Context(), tdsc, false);
	    for (int i = 0; i < ds.getColNames().length; i++) {
	       ColInfoBase ci = ds.getColInfo(i);
	       if (ci != null)
	          list.add(ci);
	    }
		return list;
	}
	
	/**
	 * Builds the inline config from the XML and keeps each non-null column info of the resulting
	 * dataset.
	 */
	private static List<ColInfoBase> getBuiltinColumns(Element dataset){
		BuiltinDataSetConfig tdsc =new BuiltinDataSetConfig();
		tdsc = parseBuiltinConfig(dataset);
		List list = new ArrayList();
		BuiltinDataSetFactory tdsf = new BuiltinDataSetFactory();
	    DataSet ds = tdsf.createDataSet(new Context(), tdsc, false);
	    for (int i = 0; i < ds.getColNames().length; i++) {
	       ColInfoBase ci = ds.getColInfo(i);
	       if (ci != null)
	          list.add(ci);
	    }
		return list;
	}
	
	/**
	 * The first employees element defines the columns: each employee's column text, and its type
	 * name converted to a byte by toTypeCode. Every later employees element adds rows, where cell
	 * k comes from child "value"+k. With no employees elements, names, types and values all stay
	 * null; with only the header, values stays null.
	 */
	private static BuiltinDataSetConfig parseBuiltinConfig(Element node){
		String datasetName = node.getAttributeValue("name");
		String dataSourceName = node.getAttributeValue("datasource");
		
		BuiltinDataSetConfig builtinDataSetConfig = new BuiltinDataSetConfig();
        builtinDataSetConfig.setName(datasetName);
        builtinDataSetConfig.setDataSourceName(dataSourceName); 
        
        String[] colNames = null;
        byte[] colTypes = null;
        String[][] values = null;
        int colLength =0;
        
        
        // 第一个employees为列定义，其余为数据行
        List<Element> employees = node.getChildren("employees");
        for (int i = 0; i < employees.size(); i++) {
        	if(i==0){
	        	List<Element> employee = employees.get(i).getChildren("employee");
	        	colLength = employee.size();
	        	colNames = new String[colLength];
	        	colTypes = new byte[colLength];
	        	for(int j=0;j<colLength;j++){
	        		colNames[j] = employee.get(j).getChild("column").getText();
	        		colTypes[j] = (byte)Integer.parseInt(toTypeCode(employee.get(j).getChild("type").getText()));
	        	}
        	}else{
	        	List<Element> employee = employees.get(i).getChildren("employee");
	        	// Rows accumulate across groups. With a 2-column header followed by groups of 3
	        	// and 1 rows, the first group gives offset 0 and a 3x2 array. The second gives
	        	// offset 3 and a 4x2 array whose first 3 rows are copied from the old one.
	        	int offset = values == null ? 0 : values.length;
	        	String[][] merged = new String[offset + employee.size()][colLength];
	        	if (offset > 0) {
	        		System.arraycopy(values, 0, merged, 0, offset);
	        	}
	        	values = merged;
	        	for(int j=0;j<employee.size();j++){
	        		for(int k=0;k<colLength;k++){
	        			values[offset + j][k] = employee.get(j).getChild("value"+k).getText();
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
	 * Maps the type names to numeric codes as strings: scalar names give 0 to 12, array names 51
	 * to 61, and any other name gives "102". Every code fits in a byte for the cast in
	 * parseBuiltinConfig.
	 */
	private static String toTypeCode(String value){
		if(value.equals("默认")) return "0";
		if(value.equals("整数")) return "1";
		if(value.equals("长整数")) return "2";
		if(value.equals("短整数")) return "3";
		if(value.equals("大整数")) return "4";
		if(value.equals("浮点数")) return "5";
		if(value.equals("双精度数")) return "6";
		if(value.equals("数值")) return "7";
		if(value.equals("日期")) return "8";
		if(value.equals("时间")) return "9";
		if(value.equals("时间日期")) return "10";
		if(value.equals("字符串")) return "11";
		if(value.equals("布尔值")) return "12";
		
		if(value.equals("整数组")) return "51";
		if(value.equals("长整数组")) return "52";
		if(value.equals("短整数组")) return "53";
		if(value.equals("大整数组")) return "54";
		if(value.equals("浮点数组")) return "55";
		if(value.equals("双精度数组")) return "56";
		if(value.equals("数值数组")) return "57";
		if(value.equals("日期数组")) return "58";
		if(value.equals("时间数组")) return "59";
		if(value.equals("日期时间数组")) return "60";
		if(value.equals("字符串组")) return "61";
		return "102";
	}
	
	/**
	 * Sets the factory class from custom_class. Each parameter's text becomes an argument name and
	 * its defaultValue attribute, possibly null, the value. The factory is then run with an empty
	 * Context, and non-null column infos are kept.
	 */
	private static List<ColInfoBase> getCustomColumns(Element dataset){
		CustomDataSetConfig cdsc = new CustomDataSetConfig();
		cdsc.setFactoryClass(dataset.getChildText("custom_class"));
		Element parameters = dataset.getChild("parameters");
        String[] paramNames = null;
        String[] paramValues = null;
        if (parameters != null) {
           List<Element> paramList = parameters.getChildren("parameter");
           int count = paramList.size();


           paramNames = new String[count];
           paramValues = new String[count];
           for (int k = 0; (paramList != null) && (k < paramList.size()); k++) {
              Element param = (Element)paramList.get(k);
              String argName = param.getText();
              // A leading "@" is dropped, so "@arg1" becomes "arg1".
              if (argName.startsWith("@")) {
                 argName = argName.substring(1);
              }
              paramNames[k] = argName;
              paramValues[k] = param.getAttributeValue("defaultValue");
           }

           // With zero parameters the config gets no argument arrays rather than empty ones.
           if (count != 0) {
              cdsc.setArgNames(paramNames);
              cdsc.setArgValues(paramValues);
           }
        }
        List list = new ArrayList();
        CustomDataSetFactory cdsf = new CustomDataSetFactory();
        DataSet ds = cdsf.createDataSet(new Context(), cdsc, false);
        for (int i = 0; i < ds.getColNames().length; i++) {
           if (ds.getColInfo(i) != null) {
              list.add(ds.getColInfo(i));
           }
        }
		return list;
	}

	public String getEditStyle(String dataSourceName, String dataSetName,
			String fieldName) {
		
		return "";
	}
	
	/**
	 * Prints "aaa.sss.xml", the same last-slash cut getDataSets applies to listed paths.
	 */
	public static void main(String[] args){
		String path = "bbb/aaa.sss.xml";
		int pos = path.lastIndexOf("/");
		String fileName = path.substring(pos + 1);
		System.out.println(fileName);
	}
}
