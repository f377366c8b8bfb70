/*
 * Turns a custom-class data set's v5 designer configuration from the request into v6 datasource
 * XML and returns it Base64-encoded. The data set's parameters come from the old config and its
 * implementing class name from the custom_class element. The SQL attribute is left empty. Column
 * supplement info is added through the shared AbstractDataSetParser helpers, and the DB manager is
 * released in a finally block.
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

public class CustomDataSetParser extends AbstractDataSetParser {
	
	/**
	 * Expects Base64-encoded content, dataSetName, dataSourceName and dataSetType request
	 * parameters. Unlike the composite parser, it copies no row range, factory name or macros.
	 */
	public String getDataSetInfoFromV5Designer(HttpServletRequest request,List<ColInfoBase> pageInfoOfColumnList)throws Exception{
		//v5数据集配置信息，v6数据集基本不变，只有补录信息不同
		String content = Base64Util.Base64Decode("content", request);
		InputStream is = this.getStringStream(content);
		Element rootOld = this.getDataSetConfigRootElement(is);
		//当前创建的这个数据集名称
		String dataSetName = Base64Util.Base64Decode("dataSetName", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String dataSetType = Base64Util.Base64Decode("dataSetType", request);
		AliasManager am = AliasManager.getInstance();
		String lang = am.getDefAlias();
		final IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		final IDBManager dbMgr=DataManagerUtils.newDBManager();
		try {
		String dataSetAlias=aliasMgr.getDataSetAlias(dataSourceName, dataSetName, lang);
		Document document = DocumentHelper.createDocument();
		// 创建根节点
		org.dom4j.Element rootNew = document.addElement("root");
		org.dom4j.Element dataSourceElement = rootNew.addElement("datasource");
		// Uses the default-language alias as the display name, or the data set name when the alias
		// is an empty string.
		dataSourceElement.addAttribute("name",("".equals(dataSetAlias)?dataSetName:dataSetAlias));
		dataSourceElement.addAttribute("value",dataSetName);
		dataSourceElement.addAttribute("dataSourceName",dataSourceName);
		dataSourceElement.addAttribute("type", dataSetType);
		//获取参数信息
		List<String> paramsList = getParamsList(rootOld);
		//加密数据源密码
		DataSource dataSource = dbMgr.getDataSource(dataSourceName);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		//把参数放入xml中
		this.addParamToDataSourceElement(dataSourceElement, paramsList);
		// No query text applies to this type, so sql is always an empty string rather than absent.
		dataSourceElement.addAttribute("sql","");
		// The v5 config must have a custom_class child element; its text is the class name used
		// for the data set.
		dataSourceElement.addAttribute("className",rootOld.getChild("custom_class").getText());
		//获取补录信息
		this.addColumnToDataSourceElement(lang,dataSourceName,dataSetName,dataSourceElement,pageInfoOfColumnList );
		return Base64Util.Base64Encode(document.asXML());
		} finally {
			// Runs on every path after dbMgr is created, including failures while reading the old
			// config.
			dbMgr.release();
		}
	}
}
