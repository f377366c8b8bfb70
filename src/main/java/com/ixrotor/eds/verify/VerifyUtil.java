/*
 * Validates the cells of an imported Excel task. verifyConfig.xml defines each verify type as a
 * name plus ordered settings, and getTypeParamMap picks one setting per type. doVerify uses index
 * 0 as the text recorded for a failing cell and index 2 as the checker class. It loads the task's
 * file and rule paths from the database and parses the rules. It then instantiates the checker for
 * every cell in each rule's column and passes the failures to ExcelParseUtil, which marks the
 * workbook.
 */
package com.ixrotor.eds.verify;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.ngr.data.util.ExcelParseUtil;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;


public class VerifyUtil {

	public VerifyUtil() {
	} 
	
	/**
	 * Index 0 of each type's settings; doVerify records this text for every failing cell.
	 */
	public Map getShow(){
		Map showMap=new LinkedHashMap();
		showMap=getTypeParamMap(0);
		return showMap;
	}
	public Map getJspPath(){
		Map jspMap=new LinkedHashMap();
		jspMap=getTypeParamMap(1);
		return jspMap;
	}
	public Map getClassPath(){
		Map jspMap=new LinkedHashMap();
		jspMap=getTypeParamMap(2);
		return jspMap;
	}
	/**
	 * Maps each type name to the value of its i-th setting. For
	 * <verify-type><name>int</name><a>x</a><b>y</b><c>z</c></verify-type>, getAllTypeParam gives
	 * "a=x;b=y;c=z", and i=2 yields int -> z. Each type needs more than i settings, and the chosen
	 * text must be non-empty, or the indexing throws.
	 */
	public Map getTypeParamMap(int i){
		Map jspMap=new LinkedHashMap();
		Map paramMap=new LinkedHashMap();
		paramMap=getAllTypeParam();
		
		for(Object key:paramMap.keySet()){
			String value=(String)paramMap.get(key);
			String jsp=value.split(";")[i].split("=")[1];
			jspMap.put(key,jsp);
		}
		return jspMap;
	}
	
	/**
	 * Maps each verify-type's name child to its other children, joined in document order as
	 * childName=text;... The HashMap loses file order, so every map built from it follows hash
	 * order. A type with no name child is stored under "".
	 */
	public Map getAllTypeParam(){
		String appPath=PathUtils.getAppPhyPath();
		appPath=appPath+"/eds/excelImport/verifyConfig.xml";
		// Turns any %20 in the application path into spaces, so that File points at the real
		// directory.
		appPath =appPath.replaceAll("%20", " ");
		Map paramMap=new HashMap();
		SAXBuilder sax = new SAXBuilder();
		try {
			// do not resolve external entities
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sax.build(new File(appPath).toURI().toString());
			List configs = doc.getRootElement().getChildren();
			for (int i = 0; i < configs.size(); i++) {
				Element config = (Element) configs.get(i);
				String name = config.getName();
				config.getText();
				if("verify-type".equals(name)){
					String paramString="";
					String paramKey="";
					List childs = config.getChildren();
					for(int j=0 ;j<childs.size();j++){
						Element child=(Element)childs.get(j);
						String childName=child.getName();
						String childValue=child.getText();
						if("name".equals(childName)){
							paramKey=childValue;
						}else{
							paramString+=childName+"="+childValue+";";
						}
						 
					}
					// Drops the trailing ';'. A verify-type with only a name child leaves an empty
					// string, and this substring throws.
					paramString=paramString.substring(0,paramString.length()-1);
					paramMap.put(paramKey, paramString); 
				}				 
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return paramMap;
	}
	/**
	 * 按任务的校验规则检查任务导入的Excel文件，不符合规则的单元格在文件中标上背景色和批注
	 * @param taskID 任务id
	 */
	public void doVerify(int taskID){
		DBAccess dba = new DBAccess();
		try {
			List params = new ArrayList();
			params.add(taskID);
			// Joins the task's file row with its rule row. Only the first result is used, and a
			// task lacking either row returns without any change.
			ResultSet rs = dba.executeQuery("select f.file_path,r.rule_filepath from t_fileinfo f,t_rulefile r where f.task_id=? and r.task_id=f.task_id", params);
			if (!rs.next()) {
				return;
			}
			File file = new File(rs.getString(1));
			Map rules = readRuleXml(rs.getString(2));
			Map classMap = getClassPath();
			Map showMap = getShow();
			// sheetNum and startRow come from top-level elements of the rule XML and default to 0
			// when absent.
			int sheetNum = rules.get("sheetNum") == null ? 0 : Integer.parseInt(rules.get("sheetNum").toString());
			int startRow = rules.get("startRow") == null ? 0 : Integer.parseInt(rules.get("startRow").toString());
			Map errorMap = new HashMap();
			for (Object key : rules.keySet()) {
				// Only keys that readRuleXml builds for colum elements, such as rule3, are column
				// rules; the rest are sheet settings.
				if (!key.toString().startsWith("rule")) {
					continue;
				}
				Map rule = new HashMap();
				String[] pairs = rules.get(key).toString().split(";");
				for (int i = 0; i < pairs.length; i++) {
					// The limit of 2 keeps any '=' inside a value; a pair without '=' maps to an
					// empty string.
					String[] pair = pairs[i].split("=", 2);
					rule.put(pair[0], pair.length > 1 ? pair[1] : "");
				}
				// A rule whose type has no class configured is skipped silently.
				String className = (String) classMap.get(rule.get("type"));
				if (className == null) {
					continue;
				}
				int col = Integer.parseInt(rule.get("num").toString());
				// Reads the cells of column num from startRow on.
				List values = ExcelParseUtil.readColCell(file, sheetNum, startRow, col);
				HashMap colErrors = new HashMap();
				for (int i = 0; i < values.size(); i++) {
					// A new checker is built for each cell, so the configured class must implement
					// VerifyType and have a public constructor taking one Object, as IntVerify
					// does.
					VerifyType verifyType = (VerifyType) Class.forName(className).getConstructor(Object.class).newInstance(values.get(i));
					if (!verifyType.verify(rule)) {
						// Row keys are absolute: with startRow 2, a failure at i=3 is recorded as
						// row 5.
						colErrors.put(startRow + i, showMap.get(rule.get("type")));
					}
				}
				if (!colErrors.isEmpty()) {
					// errorMap maps column -> (row -> text). Columns without failures are left
					// out, and the workbook is written only if some cell failed.
					errorMap.put(col, colErrors);
				}
			}
			if (!errorMap.isEmpty()) {
				ExcelParseUtil.addErrorString(errorMap, file, sheetNum, (String) rules.get("backColor"));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			dba.close();
		}
	}
	/**
	 * Parses a rule file in the layout that SaveRules.saveXml writes. Each colum element becomes
	 * key rule<num> with value childName=text;... in order. Every other top-level element is
	 * stored under its own name with its text. A later colum with the same num replaces an earlier
	 * one, and a colum without num lands under "".
	 */
	public Map readRuleXml(String path){
		
		Map paramMap=new HashMap();
		String paramString="";
		String paramKey="";
		
		SAXBuilder sax = new SAXBuilder();
		try {
			// do not resolve external entities
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sax.build(new File(path).toURI().toString());
			List configs = doc.getRootElement().getChildren();
			for (int i = 0; i < configs.size(); i++) {
				Element config = (Element) configs.get(i);
				String name = config.getName();
				String value = config.getText();
				if("colum".equals(name)){
					paramString="";
					paramKey="";
					List childs = config.getChildren();
					for(int j=0 ;j<childs.size();j++){
						Element child=(Element)childs.get(j);
						String childName=child.getName();
						String childValue=child.getText();
						if("num".equals(childName)){
							paramKey="rule"+childValue;
						}
						paramString+=childName+"="+childValue+";";		 
					}
					// Removes the trailing ';'; an empty colum element makes this substring throw.
					paramString=paramString.substring(0,paramString.length()-1);
					paramMap.put(paramKey, paramString); 
				}else{
					paramMap.put(name, value); 
				}									 
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return paramMap;
	}
}
