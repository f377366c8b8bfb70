/*
 * Converts a dataset definition posted by the designer into a Base64-encoded dom4j XML descriptor
 * for a SQL dataset. The request's Base64 parameters give the old config XML and the dataset, data
 * source and type names. getSql rebuilds a query from the config's table, select, compute, order
 * and condition elements and appends a '#' followed by the macros. fillSqlDataSource splits that
 * string into the "sql" and "macros" attributes and derives table relations. It also writes
 * compute columns as column elements and removes them from the caller's column list before the
 * regular columns are added.
 */
package com.ixrotor.impl.parser;

import com.runqian.base4.util.PwdUtils;
import com.runqian.base4.util.SQLParser;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.ide.base.DataSource;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.managers.DataSourceManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.jdom.Element;

public class NormalSQLDataSetParser extends AbstractDataSetParser {
	
	
	/**
	 * Builds the descriptor in a fixed order: header attributes, then parameters and macros, then
	 * SQL, then columns. The caller's list is changed in place: compute columns are removed from
	 * it. The DB manager is released in the finally block, so it is freed even when a lookup or
	 * parse step throws.
	 */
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
		// An empty alias means none is defined for the current language, so the raw dataset name
		// is shown instead.
		dataSourceElement.addAttribute("name", "".equals(dataSetAlias) ? dataSetName : dataSetAlias);
		dataSourceElement.addAttribute("value", dataSetName);
		dataSourceElement.addAttribute("dataSourceName", dataSourceName);
		dataSourceElement.addAttribute("type", dataSetType);
		// Concatenating with "" turns the numeric DB type into a string attribute value.
		dataSourceElement.addAttribute("dbType", "" + dbMgr.getDataSource(dataSourceName).getDBType());
		dataSourceElement.addAttribute("selected", "false");
		dataSourceElement.addAttribute("beginRow", rootOld.getAttributeValue("beginRow"));
		dataSourceElement.addAttribute("endRow", rootOld.getAttributeValue("endRow"));
		dataSourceElement.addAttribute("dataSetFactoryName", rootOld.getAttributeValue("dataSetFactoryName"));
		List<String> paramsList = getParamsList(rootOld);
		List<String> macrosList = getMacrosList(rootOld);
		DataSource dataSource = dbMgr.getDataSource(dataSourceName);
		// Sets the data source's password to the PwdUtils-encrypted form of its current value.
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		
		addParamToDataSourceElement(dataSourceElement, paramsList);
		addMacroToDataSourceElement(dataSourceElement, macrosList);
		// Must run before addColumnToDataSourceElement, because it strips compute columns from the
		// list that method receives.
		fillSqlDataSource(dataSetType, dataSourceElement, rootOld,list);
		addColumnToDataSourceElement(lang, dataSourceName, dataSetName, dataSourceElement,list);
		return Base64Util.Base64Encode(document.asXML());
		} finally {
			dbMgr.release();
		}
	}
	
	/**
	 * Writes the rebuilt query, its table relations and its macros as attributes. It appends one
	 * type "0" column element per compute column, then deletes from colInfoBaseList every entry
	 * whose name equals a compute alias after trimming.
	 */
	private void fillSqlDataSource(String dataSetType, org.dom4j.Element dataSourceElement, Element rootElement,List<ColInfoBase> colInfoBaseList) throws Exception {
		String sqlStr = getSql(rootElement);
		// Keeps only the query part, which is the text before the first '#'.
		String sql = sqlStr.split("#")[0];
		
		SQLParser sqlParser = new SQLParser(sql);
		String from = sqlParser.getClause(1);
		dataSourceElement.addAttribute("sql", sql);
		dataSourceElement.addAttribute("tableRelation", buildTableRelation(dataSourceElement, from));
		// The -1 limit keeps a trailing empty field. "q#".split("#") gives only ["q"], so index 1
		// would fail when there are no macros; with -1 it yields "".
		dataSourceElement.addAttribute("macros", sqlStr.split("#", -1)[1]);
		
		List<String[]> computeList = getComputeColumns(rootElement);
		if (computeList.size() != 0) {
			for (int k = 0; k < computeList.size(); k++) {
				org.dom4j.Element columnElement = dataSourceElement.addElement("column");
				columnElement.addAttribute("name", computeList.get(k)[0]);
				columnElement.addAttribute("value", computeList.get(k)[1]);
				columnElement.addAttribute("type", "0");
			}
		}
		//移除计算列字段
		for(int i=0;i<colInfoBaseList.size();i++){
			boolean flag = false;
			for(String[] temps:computeList){
				if(colInfoBaseList.get(i).getColName().equals(temps[0].trim())){
					// The index steps back after a removal so the element that shifts into slot i
					// is still checked.
					colInfoBaseList.remove(i);
					i--;
					flag = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Concatenates fields, compute expressions, tables, conditions and order clauses, then appends
	 * "#" and the table macros joined by ';'. Example: table T with selects T.A and T.B, order T.A
	 * desc, a simple condition T.A>1 and macro m gives "select T.A,T.B from T where 1=1  and T.A>1
	 * order by T.A desc#m".
	 */
	public static String getSql(Element element) throws Exception {
		List tables = element.getChildren("table");
		String sqlSSelect = "";// select字段
		String sqlOrder = "";// order字段
		String sqlTable = "";// 表字段
		String sqlWhere = "";// condition字段
		String sqlOr = "";// or字段
		String sqlExp = "";// 计算列字段
		String sqlParam = "";// 高级参数
		String macros="";//表达式与宏
		List<String> aliasList = new ArrayList();
		List<String> nameList = new ArrayList();
		List<String> isComputeList = new ArrayList();
		List<String> widthList = new ArrayList();
		for (int i = 0; i < tables.size(); i++) {
			Element table = (Element) tables.get(i);
			String tableName = table.getAttributeValue("name");
			// Every list gets a trailing separator here, which is trimmed once after the loop.
			sqlTable += tableName + ",";
			String macro = table.getAttributeValue("macro");
			macros+=macro+";";
			List selects = table.getChildren("select");
			for (int k = 0; k < selects.size(); k++) {
				Element field = (Element) selects.get(k);
				String fieldName = field.getAttributeValue("field");
				String fieldTrueName = "";
				if (fieldName.indexOf(".") > -1) {
					fieldTrueName = fieldName.substring(fieldName.lastIndexOf(".") + 1, fieldName.length());
				} else {
					fieldTrueName = fieldName;
				}
				sqlSSelect = sqlSSelect + fieldName + ",";
			}
			if (table.getChild("compute") != null) {
				List computes = table.getChildren("compute");
				for (int f = 0; f < computes.size(); f++) {
					Element compute = (Element) computes.get(f);
					nameList.add(compute.getAttributeValue("exp"));
					isComputeList.add("yes");
					// Each compute becomes "exp as alias," and ends up after the plain select
					// fields in the select list.
					sqlExp += compute.getAttributeValue("exp") + " as " + compute.getAttributeValue("alias") + ",";
					aliasList.add(compute.getAttributeValue("alias"));
					widthList.add(compute.getAttributeValue("width") == "" ? "70" : compute.getAttributeValue("width"));
				}
			}
			if (table.getChild("order") != null) {
				List orders = table.getChildren("order");
				for (int f = 0; f < orders.size(); f++) {
					Element order = (Element) orders.get(f);
					// A missing mode defaults to "", which leaves the database's default ordering
					// direction.
					sqlOrder += order.getAttributeValue("field") + " " + order.getAttributeValue("mode", "") + ",";
				}
			}
		}
		if(element.getChild("condition") !=null){
			Element condition = element.getChild("condition");
			List ands = condition.getChildren("and");
			for (int i = 0; i < ands.size(); i++) {
				Element and = (Element) ands.get(i);
				if (and.getAttributeValue("type").equals("simple")) {
					if(!"".equals(and.getAttributeValue("exp").trim())){
						sqlWhere += " and " + and.getAttributeValue("exp");
					}					
				} else if (and.getAttributeValue("type").equals("complex")) {
					List ors = and.getChildren("or");
					for (int k = 0; k < ors.size(); k++) {
						Element or = (Element) ors.get(k);
						// ORs from every complex condition are pooled into one shared group. They
						// are wrapped in a single parenthesised AND term below.
						sqlOr += " " + or.getAttributeValue("exp") + " or";
					}
				}
			}	
		}

		if (sqlOr != "") {
			if (sqlOr.lastIndexOf("or") > 0) {
				// Drops the final two characters, the trailing "or". " a=1 or b=2 or" becomes "
				// a=1 or b=2 ", then becomes " and (  a=1 or b=2  ) ".
				sqlOr = sqlOr.substring(0, sqlOr.length() - 2);// 去掉末尾的or
			}
			sqlWhere += " and ( " + sqlOr + " ) ";
		}
		if(element.getChild("parameters") !=null){
			Element params = element.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String desc = param.getAttributeValue("desc");
				String type = param.getAttributeValue("type");
				String defaultValue = param.getAttributeValue("defaultValue");
				String paramType = param.getAttributeValue("paramType");
				sqlParam = sqlParam + desc + "__" + type + "__" + defaultValue + "__" + param.getText().substring(1) + "__" + paramType
						+ ",";
			}	
		}
		
		// SQL拼接
		if (sqlExp == "") {
			// The field list's trailing comma is trimmed only when there are no compute columns.
			// Otherwise it separates the last field from sqlExp, as in "T.A," + "x+1 as y".
			if (sqlSSelect.endsWith(",")) {
				sqlSSelect = sqlSSelect.substring(0, sqlSSelect.length() - 1);
			}
		} else {
			if (sqlExp.endsWith(",")) {
				sqlExp = sqlExp.substring(0, sqlExp.length() - 1);
			}
		}
		if (sqlParam.endsWith(",")) {
			sqlParam = sqlParam.substring(0, sqlParam.length() - 1);
		}
		if (sqlOrder.endsWith(",")) {
			sqlOrder = sqlOrder.substring(0, sqlOrder.length() - 1);
		}
		if (sqlTable.endsWith(",")) {
			sqlTable = sqlTable.substring(0, sqlTable.length() - 1);
		}
		if (macros.endsWith(";")) {
			macros = macros.substring(0, macros.length() - 1);
		}
		// "where 1=1" lets every condition be appended uniformly as " and ...".
		StringBuffer sql = new StringBuffer();
		//1.拼接查询SQL
		sql.append("select ").append(sqlSSelect).append(sqlExp).append(" from ")
		   .append(sqlTable).append(" where 1=1 ").append(sqlWhere);
	
		if(!"".equals(sqlOrder.trim())){
			sql.append(" order by ").append(sqlOrder);				
		}
		//2.拼接表达式与宏形式
		sql.append("#").append(macros);		
		// The '#' is added even when macros is empty, which the splitting in fillSqlDataSource
		// relies on.
		return sql.toString();
	}

	/**
	 * Looks up relation expressions of the form "t1.f=t2.f" for each table in the FROM clause. It
	 * keeps only those whose right-hand table also appears in that clause and joins them with "
	 * and ". Table names are compared exactly, with no trimming.
	 */
	private String buildTableRelation(org.dom4j.Element dataSourceElement, String from) {
		String table[] = from.split(",");
		StringBuffer tableRelation = new StringBuffer();
		for (int i = 0; i < table.length; i++) {
			String tableName = table[i];
			String dataSourceName = dataSourceElement.attributeValue("dataSourceName");
			List<String> expList = DataSourceManager.getTableRelationList(dataSourceName, null, tableName);
			String exp, tableAndField[], relationTableAndField, relationTableName;
			for (int j = 0; j < expList.size(); j++) {
				exp = expList.get(j).toString();
				tableAndField = exp.split("=");
				relationTableAndField = tableAndField[1];
				// The right-hand side's text before the first '.' is taken as the related table
				// name.
				relationTableName = relationTableAndField.split("\\.")[0];
				if (containsTable(table, relationTableName)) {
					tableRelation.append(exp).append(" and ");
				}
			}
		}
		// Removes the final " and " left by the loop. With no matching relation, the result is "".
		tableRelation = removeTrailingSymbol(tableRelation, " and ");
		return tableRelation.toString();
	}
	
	/**
	 * Collects one pair per compute element of every table: the alias, and "exp as alias" as it
	 * appears in the SELECT list.
	 */
	@SuppressWarnings("unchecked")
	private List<String[]> getComputeColumns(Element rootElement) {
		List<String[]> rlt = new ArrayList();
		for (Object computeTable : rootElement.getChildren("table")) {
			List computeList = ((Element) computeTable).getChildren("compute");
			for (int f = 0; f < computeList.size(); f++) {
				Element param = (Element) computeList.get(f);
				String expValue = param.getAttributeValue("exp");
				String aliasValue = param.getAttributeValue("alias");
				rlt.add(new String[] { aliasValue, expValue + " as " + aliasValue + "" });
			}
		}
		return rlt;
	}
	
	/**
	 * Exact, case-sensitive match against each entry. It returns false for an empty array.
	 */
	private boolean containsTable(String[] tableArr, String tableName) {
		boolean flag = false;
		for (int i = 0; i < tableArr.length; i++) {
			if (tableName.equals(tableArr[i])) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	/**
	 * Returns a new buffer without the suffix when present. Otherwise it returns the same buffer
	 * unchanged.
	 */
	private StringBuffer removeTrailingSymbol(StringBuffer sb, String symbol) {
		if (sb != null && sb.toString().endsWith(symbol)) {
			return new StringBuffer(sb.toString().substring(0, sb.toString().length() - symbol.length()));
		}
		return sb;
	}
}
