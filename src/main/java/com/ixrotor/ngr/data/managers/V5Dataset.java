/*
 * Base for the dataset types that persist a dataset definition. saveDataSetConfig is the shared
 * path. It builds the dataset through DataSetTools to learn its columns, and rewrites the XML
 * content with column types and a structures block. It writes the result to datasource.dataset.xml
 * under the data set directory, then adds or updates the t_dataset row. Subclasses call it from
 * saveDataSet and may write extra files. The request set by each subclass constructor is the only
 * instance state, and both column discovery and privilege cleanup use it.
 */
package com.ixrotor.ngr.data.managers;

import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.DataSet;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.model.MyDataSet;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public abstract class V5Dataset {
	
	private HttpServletRequest request;

	protected void setRequest(HttpServletRequest req) {
		this.request = req;
	}
	
	/**
	 * 保存数据集
	 * @param datasourceName
	 * @param datasetName
	 * @param datasetType
	 * @param content
	 * @param conditionInfo
	 * @param updateDataset
	 * @return
	 * @throws Exception
	 */
	public abstract boolean saveDataSet(String datasourceName, String datasetName, String datasetType, String content, String conditionInfo, boolean updateDataset) throws Exception;
	
	
	/**
	 * 获取返回的列的信息
	 * 
	 * @param request
	 * @param content
	 * @return
	 * @throws Exception
	 */
	protected static List<ColInfoBase> getColBaseList(HttpServletRequest request, String content) throws Exception {
		// Column info comes from actually building the dataset from the XML content. A null
		// dataset becomes an exception, which aborts saveDataSetConfig before any file is written.
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		DataSet ds = DataSetTools.getDataSet(content, request, false);
		if (ds != null) {
			for (int i = 0; i < ds.getColCount(); i++) {
				rlt.add(ds.getColInfo(i));
			}
			return rlt;
		} else {
			throw new Exception("获取数据集失败!");
		}
	}
	
	
	/**
	 * 追加每一个节点字段的信息
	 * 
	 * @param content
	 * @param colBaseList
	 * @return
	 * @throws Exception
	 */
	private String appendStructures(String content, List<ColInfoBase> colBaseList) throws Exception {
		String rlt = "";
		// Any existing structures element is removed first, so running this again on its own
		// output replaces the block instead of adding a second one.
		Element dataset = parseXml(content);
		
		if (dataset.getChild("structures") != null) {
			dataset.removeChild("structures");
		}
		
		Element structuresElement = new Element("structures");
		for (int i = 0; i < colBaseList.size(); i++) {
			ColInfoBase colInfo = colBaseList.get(i);
			// Each column becomes one fieldStructure element in column order, with its alias
			// looked up by the dataset's datasource attribute.
			structuresElement.addContent(createFieldStructure(colInfo.getColName(),colInfo.getDataType(), dataset.getAttributeValue("datasource")));
		}
		dataset.addContent(structuresElement);
		
		ByteArrayOutputStream byteRep = new ByteArrayOutputStream();
		Format format = Format.getPrettyFormat();
		format.setEncoding("UTF-8");
		XMLOutputter docWriter = new XMLOutputter();
		// The whole document containing the root is serialized, then decoded as UTF-8 to match the
		// bytes written.
		docWriter.output(dataset.getDocument(), byteRep);
		rlt = byteRep.toString("UTF-8");
		return rlt;
	}
	
	
	
	/**
	 * 解析xml，将xml转化为element
	 * 
	 * @param xmlContent
	 * @return
	 */
	private Element parseXml(String xmlContent) {
		// Returns null when the content is not well-formed XML; the exception is only printed.
		Element rlt = null;
		StringReader read = new StringReader(xmlContent);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		// 不解析外部实体
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Also skips loading an external DTD, so a DOCTYPE reference does not trigger a fetch.
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		try {
			doc = sb.build(source);
			rlt = doc.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}
	
	
	/**
	 * 创建字段信息
	 * 
	 * @param colName
	 * @param dataType
	 * @return
	 */
	private Element createFieldStructure(String colName, byte dataType, String dataSourceName) throws Exception {
		Element rlt = new Element("fieldStructure");
		// A fresh alias manager is made for each field.
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		// If the alias lookup throws, the exception is passed on and fails the save. release
		// runs either way.
		try {
			String dataSetAlias = aliasMgr.getDataSetAlias(dataSourceName, colName, AliasManager.getInstance().getDefAlias());
			// A missing alias is stored as an empty string; dataType is the column's byte type
			// code written in decimal.
			rlt.setAttribute("alias", "" + nullToEmpty(dataSetAlias));
			rlt.setAttribute("dataType", "" + dataType);
			rlt.setAttribute("field", "" + colName);
		} catch (Exception e) {
			throw e;
		}finally {
			aliasMgr.release();
		}
		
		return rlt;
	}
	
	/**
	 * 空安全处理
	 * 
	 * @param srcValue
	 * @return
	 */
	private String nullToEmpty(String srcValue) {
		String rlt = "";
		if (srcValue != null) {
			rlt = srcValue;
		}
		return rlt;
	}
	
	/**
	 * 去除权限
	 */
	private void deleteFieldPrivileges(HttpServletRequest request, String dataSourceName, String datasetName) {
		// Deletes user, role and org field privilege rows for this dataset whose field_name is not
		// among its kept columns, and leaves rows for kept columns. Errors are printed and
		// swallowed, so the save continues.
		List<String> columnsList = new ArrayList<String>();
		DBAccess dba = null;
		String[] tables = new String[] { "t_user_dataset_field_privilege", "t_role_dataset_field_privilege", "t_org_dataset_field_privilege" };
		String sqlExp = "";
		List<String> sqlparams = null;
		StringBuffer conditions = new StringBuffer();
		try {
			dba = new DBAccess();
			DataSet ds = DataSetTools.getDataSet(dataSourceName, datasetName, request, false, "-1", "-1");
			//过滤参数字段
			for(int i = 0; i < ds.getColNames().length; i++) {
				if(i != 0) {
					columnsList.add(ds.getColNames()[i]);				
				}
			}
			// With columns b and c kept, the clause is "and field_name not in(?,?)". With none
			// kept it is "not in('')", which keeps the SQL valid.
			conditions.append("and field_name not in(");
			for (int i = 0; i < columnsList.size(); i++) {
				if (i != columnsList.size() - 1) {
					conditions.append("?,");
				} else {
					conditions.append("?");
				}
			}
			if(columnsList.size() == 0) {
				conditions.append("'')");
			}else {
				conditions.append(")");
			}
			for (int i = 0; i < tables.length; i++) {
				// Parameters follow placeholder order: data source, dataset, then each kept
				// column.
				sqlExp = "delete from " + tables[i] + " where datasource_name=? and dataset_name=? " + conditions.toString();
				sqlparams = new ArrayList<String>();
				sqlparams.add(dataSourceName);
				sqlparams.add(datasetName);
				for (int k = 0; k < columnsList.size(); k++) {
					sqlparams.add(columnsList.get(k));
				}
				dba.executeUpdate(sqlExp, sqlparams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null)
				dba.close();
		}
	}
	
	/**
	 * 在t_dataset中增加记录
	 * 
	 * @param datasourceName
	 * @param datasetName
	 * @param datasetType
	 * @return
	 */
	private boolean addDataSetRecord(String datasourceName, String datasetName, String datasetType) {
		// The stored config path is a fixed web path built from the same datasource.dataset.xml
		// name as the written file.
		return DataSetManager.addDataSet(datasetName, datasourceName, "/mis2/dataManager/xml/" + datasourceName + "." + datasetName + ".xml", datasetType);
	}
	
	/**
	 * 在t_dataset中更新记录
	 * 
	 * @param datasourceName
	 * @param datasetName
	 * @return
	 */
	private boolean updateDataSetRecord(String datasourceName, String datasetName) {
		// Reads the existing row first and passes it to modifyDataSet; queryDataSetRecord returns
		// null when no row matches.
		MyDataSet mydataSet = queryDataSetRecord(datasourceName, datasetName);
		
		return DataSetManager.modifyDataSet(datasourceName, mydataSet, datasetName);
	}

	
	/**
	 * 查询数据集
	 * 
	 * @param dataSourceName
	 * @param dataSetName
	 * @return
	 */
	private MyDataSet queryDataSetRecord(String dataSourceName, String dataSetName) {
		// Only the first matching row is used; on error or no match the result stays null.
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
			if (rs.next()) {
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
			if (dba != null)
				dba.close();
		}
		return rlt;
	}


	protected boolean saveDataSetConfig(String datasourceName, String datasetName, String datasetType, String content, 
			boolean updateDataset) throws Exception {
		boolean flag = true;
		// Column discovery runs first, so a dataset that cannot be built throws before anything is
		// written.
		List<ColInfoBase> colBaseList = getColBaseList(request, content);
		// Only the sql type gets its select field dataType attributes refreshed from the
		// discovered columns.
		if("sql".equals(datasetType)) {
			content = updateColumnTypes(content, colBaseList);
		}
		// The path is validated before writing. A name whose segments escape the data set
		// directory throws IOException out of the method.
		String xmlFile = checkDataSetPath(NGRPathUtils.getDataSetXMLFilePath() + datasourceName + "." + datasetName + ".xml");
		content = appendStructures(content, colBaseList);
		
		IDataWriter writer = null;
		OutputStream os = null;
		try {
			writer = new SampleDataWriter();
			// appendStructures replaces any existing structures block, so applying it again here
			// yields the same structures.
			content = appendStructures(content, colBaseList);
			os = writer.getOutputStream(xmlFile);
			os.write(content.getBytes("UTF-8"));
			os.flush();
		}catch(Exception ex) {
			flag = false;
			ex.printStackTrace();
		}
		finally {
			if (os != null) {
				os.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		//t_dataset的数据
		if (updateDataset) {
			//过滤掉在数据库中有，但在数据集中删除的参数过滤信息
			deleteFieldPrivileges(request, datasourceName, datasetName);
			// Runs only after the XML file step, with privileges already pruned for the columns
			// the dataset now has.
			flag &= updateDataSetRecord(datasourceName, datasetName);
			
		} else {
			// First saves insert a t_dataset row. The flag ends true only if both the file write
			// and the record step succeed.
			flag &= addDataSetRecord(datasourceName, datasetName, datasetType);
		}
		return flag;
	}
	
	private static String checkDataSetPath(String filePath) throws IOException {
		// Returns the path unchanged if its canonical form lies inside the data set directory. For
		// example, with base /d/xml the input /d/xml/../conf/a.xml canonicalizes to /d/conf/a.xml
		// and is rejected.
		String basePath = new File(NGRPathUtils.getDataSetXMLFilePath()).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		String targetPath = new File(filePath).getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("Invalid data set file path: " + filePath);
		}
		return filePath;
	}
	
	/**
	 * On any failure the original content is returned unchanged, because content is reassigned
	 * only after serialization succeeds.
	 */
	private String updateColumnTypes(String content, List<ColInfoBase> colBaseList) {
		try {
			Element dataset = parseXml(content);		
			for (int i = 0; i < colBaseList.size(); i++) {
				ColInfoBase cib = (ColInfoBase)colBaseList.get(i);
				if (cib != null) {
					updateFieldDataType(dataset, cib);
				}
			}
			
			ByteArrayOutputStream byteRep = new ByteArrayOutputStream();
			Format format = Format.getPrettyFormat();
			format.setEncoding("UTF-8");
			XMLOutputter docWriter = new XMLOutputter();
			docWriter.output(dataset.getDocument(), byteRep);
			content = byteRep.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 根据返回的列名的信息，更新对应返回列名的datatype值
	 * 
	 * @param dataSetElement
	 * @param colInfoBase
	 */
	private void updateFieldDataType(Element dataSetElement, ColInfoBase colInfoBase) {
		// Matches on the part of each table/select field attribute after its last dot. Field
		// t_order.amount matches column amount, and a field with no dot is compared whole since
		// lastIndexOf gives -1. Every matching select in every table is updated.
		List<Element> tableList = dataSetElement.getChildren("table");
		if (tableList != null) {
			for (int k = 0; k < tableList.size(); k++) {
				Element tableElement = tableList.get(k);
				List<Element> fieldList = tableElement.getChildren("select");
				if (fieldList != null) {
					for (int i = 0; i < fieldList.size(); i++) {
						Element fieldElement = fieldList.get(i);
						
						String fname = fieldElement.getAttributeValue("field");
						int index = fname.lastIndexOf(".");
						if (fname.substring(index + 1).equals(colInfoBase.getColName())) {
							fieldElement.setAttribute("dataType", colInfoBase.getDataType() + "");
						}
					}
				}
			}
		}
	}
	
}
