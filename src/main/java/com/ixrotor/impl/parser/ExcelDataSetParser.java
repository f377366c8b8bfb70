/*
 * Turns an Excel data set's v5 designer configuration from the request into v6 datasource XML and
 * returns it Base64-encoded. Only the old config's parameters are carried over. The SQL is left
 * empty, and the class name is always the fixed ExcelDataSet implementation rather than a value
 * read from the config. Column supplement info is added through the shared AbstractDataSetParser
 * helpers before the DB manager is released.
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
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.jdom.Element;

/**
 * 
 * excel数据集解析
 * 
 */
public class ExcelDataSetParser extends AbstractDataSetParser {

	/**
	 * Expects Base64-encoded content, dataSetName, dataSourceName and dataSetType request
	 * parameters.
	 */
	public String getDataSetInfoFromV5Designer(HttpServletRequest request,	List<ColInfoBase> pageInfoOfColumnList) throws Exception {
		String content=Base64Util.Base64Decode("content", request);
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
		// An empty alias for the default language falls back to the raw data set name.
		dataSourceElement.addAttribute("name",("".equals(dataSetAlias)?dataSetName:dataSetAlias));
		dataSourceElement.addAttribute("value",dataSetName);
		dataSourceElement.addAttribute("dataSourceName",dataSourceName);
		dataSourceElement.addAttribute("type", dataSetType);
		//获取参数信息
		List<String> paramsList = this.getParamsList(rootOld);
		DataSource dataSource = dbMgr.getDataSource(dataSourceName);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		this.addParamToDataSourceElement(dataSourceElement, paramsList);
		// The sql attribute is kept but empty, since this type has no query text.
		dataSourceElement.addAttribute("sql","");
		// Every Excel data set gets this same implementing class, whatever the old config says.
		dataSourceElement.addAttribute("className","com.ixrotor.impl.dataset.ExcelDataSet");
		this.addColumnToDataSourceElement(lang,dataSourceName,dataSetName,dataSourceElement,pageInfoOfColumnList );
		return Base64Util.Base64Encode(document.asXML());
		} finally {
			// The finally block releases dbMgr even when building the XML or reading column info
			// throws.
			dbMgr.release();
		}
	}
}
