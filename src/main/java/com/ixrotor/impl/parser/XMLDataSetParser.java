/*
 * Converts an XML-file dataset definition from the designer into a Base64-encoded dom4j XML
 * descriptor. It reads the config and names from Base64 request parameters and writes the basic
 * datasource attributes. It adds parameters and macros and leaves sql empty. The fileName
 * attribute is set from the application's physical path plus the config's file name, with the
 * temporary suffix mapped to the final one. Columns are appended last, and the DB manager is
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
import com.ixrotor.schedule.utils.PathUtils;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.jdom.Element;

public class XMLDataSetParser extends AbstractDataSetParser {
	@SuppressWarnings("unchecked")
	public String getDataSetInfoFromV5Designer(HttpServletRequest request,List<ColInfoBase> list) throws Exception {
		String content = Base64Util.Base64Decode("content", request);
		InputStream is = getStringStream(content);
		Element rootOld = getDataSetConfigRootElement(is);
		String dataSetName = Base64Util.Base64Decode("dataSetName", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String dataSetType = Base64Util.Base64Decode("dataSetType", request);
		AliasManager am = AliasManager.getInstance();
		String lang = am.getDefAlias();
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		IDBManager dbMgr = DataManagerUtils.newDBManager();
		try {
		String dataSetAlias = aliasMgr.getDataSetAlias(dataSourceName, dataSetName, lang);
		Document document = DocumentHelper.createDocument();
		org.dom4j.Element rootNew = document.addElement("root");
		org.dom4j.Element dataSourceElement = rootNew.addElement("datasource");
		// An empty alias for the default language falls back to the raw dataset name.
		dataSourceElement.addAttribute("name", "".equals(dataSetAlias) ? dataSetName : dataSetAlias);
		dataSourceElement.addAttribute("value", dataSetName);
		dataSourceElement.addAttribute("dataSourceName", dataSourceName);
		dataSourceElement.addAttribute("type", dataSetType);

		List<String> paramsList = getParamsList(rootOld);
		List<String> macrosList = getMacrosList(rootOld);
		DataSource dataSource = dbMgr.getDataSource(dataSourceName);
		// Sets the data source's password to the PwdUtils-encrypted form of its current value.
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		
		addParamToDataSourceElement(dataSourceElement, paramsList);
		addMacroToDataSourceElement(dataSourceElement, macrosList);
		
		// XML-file datasets have no query, so the sql attribute is written as empty.
		dataSourceElement.addAttribute("sql", "");
		String tempFileName = rootOld.getChild("file").getText();
		// "a_xml(temp).xml" becomes "a_xml.xml"; other names are left as they are before the
		// application path is prefixed.
		tempFileName = tempFileName.replace("_xml(temp).xml","_xml.xml");
		dataSourceElement.addAttribute("fileName",PathUtils.getAppPhyPath() + tempFileName);

		addColumnToDataSourceElement(lang, dataSourceName, dataSetName, dataSourceElement,list);
		return Base64Util.Base64Encode(document.asXML());
		} finally {
			dbMgr.release();
		}
	}
}
