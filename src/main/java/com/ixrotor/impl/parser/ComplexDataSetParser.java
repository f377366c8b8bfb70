/*
 * Turns a composite data set's v5 designer configuration, sent Base64-encoded in the request, into
 * v6 datasource XML and returns that XML Base64-encoded. getDataSetInfoFromV5Designer parses the
 * old config and looks up the alias and data source. It copies the row range, factory name,
 * parameters, macros and SQL onto one datasource element. It then adds column supplement info
 * through the shared AbstractDataSetParser helpers. appendMacroInfo merges the macros named in the
 * request's macroInfo JSON into the six parallel "_|_"-joined macro strings read from the old
 * config.
 */
package com.ixrotor.impl.parser;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.ide.base.DataSource;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 复合数据集解析
 * 
 */
public class ComplexDataSetParser extends AbstractDataSetParser {

	/**
	 * Reads the request parameters content, macroInfo, dataSetName, dataSourceName and
	 * dataSetType, each Base64-decoded. The result is a single root/datasource element,
	 * Base64-encoded.
	 */
	public String getDataSetInfoFromV5Designer(HttpServletRequest request,	List<ColInfoBase> pageInfoOfColumnList) throws Exception {
		
		//v5数据集配置信息，v6数据集基本不变，只有补录信息不同
		String content=Base64Util.Base64Decode("content", request);
		// JSON text with a "macros" array; it is merged into the old config's macros by
		// appendMacroInfo, and an empty or missing value leaves them unchanged.
		String macroInfo = Base64Util.Base64Decode("macroInfo", request);
		InputStream is = this.getStringStream(content);
		Element rootOld = this.getDataSetConfigRootElement(is);
		//当前创建的这个数据集名称
		String dataSetName=Base64Util.Base64Decode("dataSetName", request);
		String dataSourceName=Base64Util.Base64Decode("dataSourceName", request);
		String dataSetType=Base64Util.Base64Decode("dataSetType", request);
		AliasManager am = AliasManager.getInstance();
		String lang = am.getDefAlias();
		final  IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		final IDBManager dbMgr=DataManagerUtils.newDBManager();
		try {
		String dataSetAlias=aliasMgr.getDataSetAlias(dataSourceName, dataSetName, lang);
		Document document = DocumentHelper.createDocument();
		org.dom4j.Element rootNew = document.addElement("root");
		org.dom4j.Element dataSourceElement = rootNew.addElement("datasource");
		// The display name is the alias for the default language, falling back to the raw data set
		// name when no alias is stored (empty string).
		dataSourceElement.addAttribute("name",("".equals(dataSetAlias)?dataSetName:dataSetAlias));
		dataSourceElement.addAttribute("value",dataSetName);
		dataSourceElement.addAttribute("dataSourceName",dataSourceName);
		dataSourceElement.addAttribute("type", dataSetType);
		// The database type is written as the string form of whatever getDBType returns for the
		// named data source.
		dataSourceElement.addAttribute("dbType" ,dbMgr.getDataSource(dataSourceName).getDBType()+"");
		/**简单配置*/
		dataSourceElement.addAttribute("selected", "false");
		// Row range and factory name are copied verbatim from the v5 root's attributes.
		dataSourceElement.addAttribute("beginRow", rootOld.getAttributeValue("beginRow"));
		dataSourceElement.addAttribute("endRow", rootOld.getAttributeValue("endRow"));
		dataSourceElement.addAttribute("dataSetFactoryName",rootOld.getAttributeValue("dataSetFactoryName"));
		//获取参数信息
		List<String> paramsList = getParamsList(rootOld);
		//获取宏信息
		List<String> macrosList = getMacrosList(rootOld);
		//合并请求中的宏信息
		macrosList = appendMacroInfo(macrosList, macroInfo);
		//加密数据源密码
		DataSource dataSource = dbMgr.getDataSource(dataSourceName);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		//把参数和宏放入xml中
		this.addParamToDataSourceElement(dataSourceElement, paramsList);
		this.addMacroToDataSourceElement(dataSourceElement, macrosList);
		// The v5 config must contain a sql child element; its text becomes the sql attribute.
		dataSourceElement.addAttribute("sql",rootOld.getChild("sql").getText());
		//获取补录信息
		this.addColumnToDataSourceElement(lang,dataSourceName,dataSetName,dataSourceElement,pageInfoOfColumnList );
		// Only the new XML is returned; the decoded v5 content is not echoed back.
		return Base64Util.Base64Encode(document.asXML());
		} finally {
			// dbMgr is created just before the try, so every path after its creation releases it,
			// including exceptions thrown while building the XML.
			dbMgr.release();
		}
	}

	/**
	 * macrosList holds six parallel strings, each with one value per macro separated by "_|_":
	 * names, default values, descriptions, macro types, show-in-common-query flags and edit
	 * styles. A non-empty list must have all six entries.
	 */
	private List<String> appendMacroInfo(List<String> macrosList, String content) {
		if(content!=null&&!"".equals(content)){
			try {
				// Index 1 is the default values and index 0 the names; the buffers are seeded out
				// of order, but each reads its own slot.
				StringBuffer defaultValueBuffer =new StringBuffer(macrosList.size()>0?macrosList.get(1).toString():"") ;
				StringBuffer nameValueBuffer =new StringBuffer( macrosList.size()>0?macrosList.get(0).toString():"") ;
				StringBuffer descValueBuffer= new StringBuffer( macrosList.size()>0?macrosList.get(2).toString():"");
				StringBuffer macroTypeBuffer= new StringBuffer(macrosList.size()>0?macrosList.get(3).toString():"");
				StringBuffer showInCommonQueryBuffer=new StringBuffer(macrosList.size()>0?macrosList.get(4).toString():"");
				StringBuffer editStyleBuffer=new StringBuffer(macrosList.size()>0?macrosList.get(5).toString():"");
				JSONArray macroArray = new JSONObject(content).getJSONArray("macros");
				JSONObject obj = null;
				for (int i = 0; i < macroArray.length(); i++) {
					obj = macroArray.getJSONObject(i);
					// Equivalent to "the list was non-empty or this is not the first macro", so a
					// separator is added only when something precedes it. For example, an empty
					// list and macros a and b give names "a_|_b" and defaults "1=1_|_1=1". A list
					// with names "x" gives "x_|_a_|_b".
					if(macrosList.size()>0||(macrosList.size()==0&&i!=0)){
						defaultValueBuffer.append("_|_").append("1=1");
						nameValueBuffer.append("_|_").append(obj.getString("macro"));
						descValueBuffer.append("_|_").append("为通用查询的宏，不可改");
						macroTypeBuffer.append("_|_").append("0");
						showInCommonQueryBuffer.append("_|_").append("false");
						editStyleBuffer.append("_|_").append("");
					}else{
						defaultValueBuffer.append("1=1");
						nameValueBuffer.append(obj.getString("macro"));
						descValueBuffer.append("为通用查询的宏，不可改");
						macroTypeBuffer.append("0");
						showInCommonQueryBuffer.append("false");
						editStyleBuffer.append("");
					}
				}
				// The list is rebuilt from the buffers. It is empty when there were no existing
				// macros and the JSON array was empty.
				macrosList = new ArrayList<String>();
				if(!"".equals(nameValueBuffer.toString())){
					macrosList.add(nameValueBuffer.toString());
					macrosList.add(defaultValueBuffer.toString());
					macrosList.add(descValueBuffer.toString());
					macrosList.add(macroTypeBuffer.toString());
					macrosList.add(showInCommonQueryBuffer.toString());
					macrosList.add(editStyleBuffer.toString());
				}
			} catch (JSONException e) {
				// On malformed JSON the error is printed and the list passed in is returned
				// unchanged, because the reassignment comes after all parsing.
				e.printStackTrace();
			}
			
		}
		
		return macrosList;
	}
	
	
}
