/*
 * Turns an extended data set's v5 designer configuration from the request into v6 datasource XML.
 * Unlike the other parsers, it returns both the new XML and the decoded v5 content, each
 * re-encoded in Base64. The implementing class name comes from the old root's customDataSetClass
 * attribute, and the SQL is left empty. Parameters and column supplement info are added through
 * the shared AbstractDataSetParser helpers before the DB manager is released.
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
 * 扩展数据集解析
 */
public class ExtendDataSetParser extends AbstractDataSetParser {

	
	
	/*
	 * content:v5配置信息（base64）
	 * dataSetName:当前正在创建的这个的数据集名称
	 * dataSourceName:数据源名称
	 * dataSetType:当前正在创建的这个数据集类型
	 */
	/**
	 * 
	 * @return 0：新的v6xml数据 1：原来数据集的v5配置信息，两段均base64编码，以"--__--"分隔
	 */
	public String getDataSetInfoFromV5Designer(HttpServletRequest request, List<ColInfoBase> pageInfoOfColumnList )throws Exception{
		// The decoded text is kept because it is returned again, re-encoded, as the second
		// segment.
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
		// 创建根节点
		org.dom4j.Element rootNew = document.addElement("root");
		org.dom4j.Element dataSourceElement = rootNew.addElement("datasource");
		// The default-language alias is the display name, or the data set name when the alias is
		// empty.
		dataSourceElement.addAttribute("name",("".equals(dataSetAlias)?dataSetName:dataSetAlias));
		dataSourceElement.addAttribute("value",dataSetName);
		dataSourceElement.addAttribute("dataSourceName",dataSourceName);
		dataSourceElement.addAttribute("type", dataSetType);
		//获取参数信息
		List<String> paramsList = getParamsList(rootOld);

		DataSource dataSource = dbMgr.getDataSource(dataSourceName);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		this.addParamToDataSourceElement(dataSourceElement, paramsList);
		//扩展数据集时，该值留空
		dataSourceElement.addAttribute("sql","");
		// The class name is read from an attribute of the v5 root, not from a child element as in
		// the custom-class parser.
		dataSourceElement.addAttribute("className",rootOld.getAttributeValue("customDataSetClass"));
		this.addColumnToDataSourceElement(lang,dataSourceName,dataSetName,dataSourceElement,pageInfoOfColumnList );
		// Each segment is followed by "--__--", so the string ends with the separator, e.g.
		// "X--__--Y--__--", where X is the encoded new XML and Y the encoded v5 content.
		String retStr =Base64Util.Base64Encode(document.asXML())+"--__--"+Base64Util.Base64Encode(content)+"--__--";
		return retStr;
		} finally {
			// Releases dbMgr on every path after its creation, including exceptions from the alias
			// or column lookups.
			dbMgr.release();
		}
	}
}
