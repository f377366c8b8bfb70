/*
 * Compares a client-held copy of report settings with the current server-side state and reports
 * the differences as delimited text. compareCommonQueryChange decodes old and new common-query
 * JSON, copies old filter settings onto matching new filters and lists removed groups and filters.
 * compareDataSetsDiff splits a payload into data set entries. For each entry it reads the data
 * source and data set name from the XML, loads the stored definition through DataSetTools, and
 * compares parameters, columns and macros. All matching is by name through linear searches, and
 * parse or lookup failures are printed and leave empty results.
 */
package com.ixrotor.utils;

import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.vo.Macro;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.data.managers.DataSetConfigManager;
import com.ixrotor.ngr.data.managers.DataSetTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataSetUpdateUtils {

	/**
	 * Both fields are read Base64-decoded from the request. With an empty old query no merge runs
	 * and the encoded empty result is returned, so the caller gets no JSON back.
	 */
	public static String compareCommonQueryChange(HttpServletRequest request) {
		String rlt = "";
		String oldCommonQuery = Base64Util.Base64Decode("oldCommonQuery",request);
		String newCommonQuery = Base64Util.Base64Decode("newCommonQuery",request);
		if(!"".equals(oldCommonQuery)){
			rlt = proCommonQueryDiff(oldCommonQuery, newCommonQuery);
		}
		return  Base64Util.Base64Encode(rlt);   
	}

	/**
	 * Returns "newJson_|_notes", where newJson is the merged new query and notes is a run of
	 * removal messages, each ending in ";". Any JSONException, such as a missing "groups",
	 * "filters", "name" or copied attribute, discards the whole result and returns "". Groups that
	 * exist only in the new query pass through without a note.
	 */
	public static String proCommonQueryDiff(String oldCommonQuery, String newCommonQuery) {
		String rlt = "";
		try {
			JSONObject oldCommonObject = new JSONObject(oldCommonQuery);
			JSONObject newCommonObject = new JSONObject(newCommonQuery);
			JSONArray oldGroupsArray = oldCommonObject.getJSONArray("groups");
			JSONArray newGroupsArray = newCommonObject.getJSONArray("groups");
			String tipMessage = "";
			for (int i = 0; i < newGroupsArray.length(); i++) {
				JSONObject newGroupObject = newGroupsArray.getJSONObject(i);
				String newGroupName = newGroupObject.getString("name");
				JSONObject oldGroupObject = findJsonObjectByName(newGroupName,oldGroupsArray);
				if(oldGroupObject!=null){
					JSONArray newFilterArray = newGroupObject.getJSONArray("filters");
					JSONArray oldFilterArray = oldGroupObject.getJSONArray("filters");
					for (int j = 0; j < newFilterArray.length(); j++) {
						JSONObject newFilterObject = newFilterArray.getJSONObject(j);
						String newFilterName = newFilterObject.getString("name");
						JSONObject oldFilterObject = findJsonObjectByName(newFilterName,oldFilterArray);
						if(oldFilterObject!=null){
							// A filter whose dataType changed keeps the new definition as sent;
							// only filters with the same type inherit the old settings.
							if(!oldFilterObject.getString("dataType").equals(newFilterObject.getString("dataType"))){
							}else{ 
								// The put calls act on the object held inside newGroupsArray, so
								// the merged values appear in newCommonObject.toString() below.
								copyFilterAttributes(newFilterObject, oldFilterObject);
							}
						}
					}
					// This second pass runs in the opposite direction: an old filter with no
					// same-named new filter in this group produces a note naming both the group
					// and the filter.
					for (int j = 0; j < oldFilterArray.length(); j++) {
						JSONObject oldFilterObject = oldFilterArray.getJSONObject(j);
						String oldFilterName = oldFilterObject.getString("name");
						JSONObject newFilterObject = findJsonObjectByName(oldFilterName,newFilterArray);
						if(newFilterObject==null){
							tipMessage = tipMessage+"组【"+newGroupName+"】中删除字段【"+oldFilterName+"】;";
						}
					}
				}
			}
			// A group present only in the old query produces one group-level note; its filters are
			// not listed separately.
			for (int i = 0; i < oldGroupsArray.length(); i++) {
				JSONObject oldGroupObject = oldGroupsArray.getJSONObject(i);
				String oldGroupName = oldGroupObject.getString("name");
				JSONObject newGroupObject = findJsonObjectByName(oldGroupName,newGroupsArray);
				if(newGroupObject==null){
					tipMessage = tipMessage+"删除组【"+oldGroupName+"】;";
				}
			}
			// For example, one dropped group "A" yields the new JSON followed by "_|_删除组【A】;".
			// With no removals the result ends in "_|_".
			rlt = newCommonObject.toString()+"_|_"+tipMessage;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rlt;
	}

	/**
	 * Overwrites each listed key on the new filter with the old value as a string. Every key must
	 * exist in the old filter, otherwise getString throws and the caller drops the whole merge.
	 */
	private static void copyFilterAttributes(JSONObject newFilterObject,
			JSONObject oldFilterObject) throws JSONException {
		newFilterObject.put("title", oldFilterObject.getString("title"));
		newFilterObject.put("compare", oldFilterObject.getString("compare"));
		newFilterObject.put("editor", oldFilterObject.getString("editor"));
		newFilterObject.put("condition", oldFilterObject.getString("condition"));
		newFilterObject.put("editorArg", oldFilterObject.getString("editorArg"));
		newFilterObject.put("editorConfig", oldFilterObject.getString("editorConfig"));
		newFilterObject.put("editorConfigArg", oldFilterObject.getString("editorConfigArg"));
		newFilterObject.put("leftBrace", oldFilterObject.getString("leftBrace"));
		newFilterObject.put("rightBrace", oldFilterObject.getString("rightBrace"));
		newFilterObject.put("logic", oldFilterObject.getString("logic"));
		newFilterObject.put("row", oldFilterObject.getString("row"));
		newFilterObject.put("row", oldFilterObject.getString("row"));
		newFilterObject.put("width", oldFilterObject.getString("width"));
		newFilterObject.put("height", oldFilterObject.getString("height"));
	}

	/**
	 * Returns the first element whose "name" equals the argument, or null when none matches. An
	 * element that is not an object or lacks "name" throws; the exception is printed and the
	 * method returns null.
	 */
	private static JSONObject  findJsonObjectByName(String name,JSONArray array){
		JSONObject rlt = null;
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				String jsonName = jsonObject.getString("name");
				if(jsonName.equals(name)){
					rlt = jsonObject;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rlt;
	}
	/**
	 * Entries are joined by "-_-", and each holds data set XML optionally followed by "_|_" and
	 * macro info. For example, "X1_|_M1-_-X2" compares X1 with M1 and X2 with "". Non-empty
	 * results are rejoined with "-_-" and Base64-encoded.
	 */
	public static String compareDataSetsDiff(HttpServletRequest request){
		String rlt = "";
		String dataSetInfos = Base64Util.Base64Decode("dataSetInfos",request);
		String dataSetInfoArray[] = dataSetInfos.split("-_-");
		for (int i = 0; i < dataSetInfoArray.length; i++) {
			// The pipe is escaped because split takes a regular expression; "-_-" above contains
			// no special characters.
			String tempArray[] = dataSetInfoArray[i].split("_\\|_");
			// An entry without the separator yields a one-element array, so its macro info
			// defaults to "".
			String diffStr = compareDataSetDiff(tempArray[0],tempArray.length==1?"":tempArray[1],request);
			if(!"".equals(diffStr)){
				rlt=rlt+diffStr+"-_-";
			}
		}
		if(!"".equals(rlt)){
			// Strips the trailing "-_-", 3 characters, left by the last appended entry.
			rlt=rlt.substring(0, rlt.length()-3);
		}
		return Base64Util.Base64Encode(rlt);
	}
	
	
	/**
	 * Returns "source_|_set_|_params_|_columns_|_macros" when at least one diff part is non-empty,
	 * otherwise "". Any exception from parsing or DataSetTools is printed. Parts computed before
	 * the exception are kept, so a partial result can still be returned.
	 */
	private static String compareDataSetDiff(String xmlInfo, String macroInfo, HttpServletRequest request) {
		String rlt = "";
		InputStream is = null;
		String dataSourceName = "";
		String dataSetName = "";			
		String paramDiff = "";
		String columnDiff = "";
		String macroDiff = "";
		try {
			is = toInputStream(xmlInfo);
			// Only the two names come from the parsed XML; the comparisons below work on the raw
			// xmlInfo string.
			Document doc = buildDocument(is);
			DataSetConfig dsc = DataSetConfigManager.getDataSetConfig(doc);
			dataSetName = dsc.getName();
			dataSourceName = dsc.getDataSourceName();
			// The stored definition of the same data set serves as the new side of every
			// comparison below.
			String newXmlInfo = DataSetTools.getDataSetConfigContent(dataSourceName, dataSetName);
			// Equal hash codes are treated as no change, so all comparisons are skipped and every
			// part stays empty.
			if (xmlInfo.hashCode() != newXmlInfo.hashCode()) {
				List oldParamList = DataSetTools.getDataSetParams(xmlInfo);
				List newParamList = DataSetTools.getDataSetParams(dataSourceName, dataSetName, false, request);		
				paramDiff = compareParams(oldParamList, newParamList);
				DataSet oldDataSet = DataSetTools.getDataSet(xmlInfo, request, false);
				DataSet newDataSet = DataSetTools.getDataSet(dataSourceName, dataSetName, request, false, "1", "10");
				columnDiff = compareColumns(oldDataSet, newDataSet);
				List oldMacroList = DataSetTools.getDataSetMacros(xmlInfo, macroInfo);
				List newMacroList = DataSetTools.getDataSetMacros(dataSourceName,dataSetName,false);
				macroDiff = compareMacros(oldMacroList, newMacroList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// is is null when xmlInfo is null or blank, so the close is guarded.
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Empty parts keep their slot; for example, only a column change gives
		// "src_|_ds_|__|_cols_|_".
		if(!"".equals(paramDiff) || !"".equals(columnDiff) || !"".equals(macroDiff)){
			rlt = dataSourceName+"_|_"+dataSetName+"_|_"+paramDiff+"_|_"+columnDiff+"_|_"+macroDiff;
		}
		return rlt;
	}
	/**
	 * Deletions are listed first from the old columns, then each new column in order as an
	 * addition or a type change. Additions and deletions end in "；", changes end in "、", and the
	 * final character is cut. Example: old a and b (type 1), new b (type 11) and c, gives
	 * 删除字段"a"；字段"b"改变(字段类型由"整数"更新为"字符串")、新增字段"c".
	 */
	private static String compareColumns(DataSet oldDataSet,
			DataSet newDataSet) {
		String rlt = "";
		int oldColCount = oldDataSet.getColCount();
		int newColCount = newDataSet.getColCount();
		for (int i = 0; i < oldColCount; i++) {
			ColInfoBase oldColInfoBase = oldDataSet.getColInfo(i);
			ColInfoBase newColInfoBase = findColumn(oldColInfoBase.getColName(),newDataSet);
			if(newColInfoBase==null){
				rlt = rlt+"删除字段\""+oldColInfoBase.getColName()+"\"；";
			}
		}
		for (int i = 0; i < newColCount; i++) {
			ColInfoBase newColInfoBase = newDataSet.getColInfo(i);
			ColInfoBase oldColInfoBase = findColumn(newColInfoBase.getColName(),oldDataSet);
			if (oldColInfoBase == null) {
				rlt = rlt + "新增字段\"" + newColInfoBase.getColName() + "\"；";
			} else {
				String difStr = "";
				// Types are compared as numbers and turned into strings only for dataTypeName.
				if (newColInfoBase.getDataType() != oldColInfoBase.getDataType()) {
					difStr = difStr + "字段类型由\""
							+ dataTypeName(oldColInfoBase.getDataType() + "") + "\"更新为\""
							+ dataTypeName(newColInfoBase.getDataType() + "") + "\"、";
				}
				if (!"".equals(difStr)) {
					// Drops the trailing "、" so separators appear only between the items in the
					// parentheses.
					difStr = difStr.substring(0, difStr.length() - 1);
					rlt = rlt + "字段\"" + newColInfoBase.getColName() + "\"改变("
							+ difStr + ")、";
				}
				
			}
		}
		// Removes the one-character terminator, "；" or "、", of the last entry.
		if(!"".equals(rlt)){
			rlt = rlt.substring(0, rlt.length()-1);
		}
		return rlt;
	}
	/**
	 * Same layout as compareColumns, with "；" after every entry. A null type or value throws and
	 * is absorbed by the caller's catch; a null description counts as a value.
	 */
	private static String compareMacros(List oldMacroList,List newMacroList){
		String rlt = "";
		for (int i = 0; i < oldMacroList.size(); i++) {
			Macro oldMacro = (Macro)oldMacroList.get(i);
			Macro newMacro = findMacro(oldMacro.getMacroName(),newMacroList);
			if(newMacro==null){
				rlt = rlt + "删除宏\"" + oldMacro.getMacroName() + "\"；";
			}
		}
		for (int i = 0; i < newMacroList.size(); i++) {
			Macro newMacro = (Macro)newMacroList.get(i);
			Macro oldMacro = findMacro(newMacro.getMacroName(),oldMacroList);
			if(oldMacro==null){
				rlt = rlt + "新增宏\"" + newMacro.getMacroName() + "\"；";
			}else{
				String difStr = "";
				if (!newMacro.getType().equals(oldMacro.getType())) {
					difStr = difStr + "宏类型由\""
							+ macroTypeName(oldMacro.getType()) + "\"更新为\""
							+ macroTypeName(newMacro.getType()) + "\"、";
				}
				if (!newMacro.getValue().equals(oldMacro.getValue())) {
					difStr = difStr + "宏值由\""
							+ oldMacro.getValue() + "\"更新为\""
							+ newMacro.getValue() + "\"、";
				}
				if (!Objects.equals(newMacro.getDescription(), oldMacro.getDescription())) {
					difStr = difStr + "宏描述由\""
							+ oldMacro.getDescription() + "\"更新为\""
							+ newMacro.getDescription() + "\"、";
				}
				if (!"".equals(difStr)) {
					difStr = difStr.substring(0, difStr.length() - 1);
					rlt = rlt + "宏\"" + newMacro.getMacroName() + "\"改变("
							+ difStr + ")；";
				}
				
			}
		}
		if(!"".equals(rlt)){
			rlt = rlt.substring(0, rlt.length()-1);
		}
		return rlt;
	}
	
	/**
	 * Uses the same two-pass layout with "；" after each entry and compares five fields for each
	 * matching name. dataType, paramType and value use equals on the new parameter, so a null
	 * there throws into compareDataSetDiff's catch. paramExp and description use Objects.equals,
	 * which treats two nulls as equal. Example: parameter p changing from 1 to 2 gives
	 * 参数"p"改变(参数值由"1"更新为"2").
	 */
	private static String compareParams(List oldParamList,List newParamList) {
		String rlt = "";
		for (int i = 0; i < oldParamList.size(); i++) {
			Param oldParam = (Param)oldParamList.get(i);
			Param newParam = findParam(oldParam.getParamName(),newParamList);
			if(newParam==null){
				rlt = rlt + "删除参数\"" + oldParam.getParamName() + "\"；";
			}
		}
		for (int i = 0; i < newParamList.size(); i++) {
			Param newParam = (Param)newParamList.get(i);
			Param oldParam = findParam(newParam.getParamName(),oldParamList);
			if(oldParam==null){
				rlt = rlt + "新增参数\"" + newParam.getParamName() + "\"；";
			}else{
				String difStr = "";
				// dataType is appended to "" so whatever type the code has becomes its string form
				// for dataTypeName.
				if (!newParam.getDataType().equals(oldParam.getDataType())) {
					difStr = difStr + "参数数据类型由\""
							+ dataTypeName(oldParam.getDataType() + "") + "\"更新为\""
							+ dataTypeName(newParam.getDataType() + "") + "\"、";
				}
				if (!newParam.getParamType().equals(oldParam.getParamType())) {
					difStr = difStr + "参数类型由\""
							+ paramTypeName(oldParam.getParamType()) + "\"更新为\""
							+ paramTypeName(newParam.getParamType()) + "\"、";
				}
				if (!newParam.getValue().equals(oldParam.getValue())) {
						difStr = difStr + "参数值由\""
								+ oldParam.getValue() + "\"更新为\""
								+ newParam.getValue() + "\"、";
				}
				if (!Objects.equals(newParam.getParamExp(), oldParam.getParamExp())) {
						difStr = difStr + "参数表达式由\""
								+ oldParam.getParamExp() + "\"更新为\""
								+ newParam.getParamExp() + "\"、";
				}
				if (!Objects.equals(newParam.getDescription(), oldParam.getDescription())) {
					difStr = difStr + "参数描述由\""
							+ oldParam.getDescription() + "\"更新为\""
							+ newParam.getDescription() + "\"、";
				}
				if (!"".equals(difStr)) {
					difStr = difStr.substring(0, difStr.length() - 1);
					rlt = rlt + "参数\"" + newParam.getParamName() + "\"改变("
							+ difStr + ")；";
				}
				
			}
		}
		if(!"".equals(rlt)){
			rlt = rlt.substring(0, rlt.length()-1);
		}
		return rlt;
	}

	/**
	 * Returns the first column whose name equals colName, or null. colName must not be null
	 * because equals is called on it. The same rule holds for findMacro and findParam below.
	 */
	private static ColInfoBase findColumn(String colName, DataSet dataSet) {
		ColInfoBase rlt = null;
		for (int i = 0; i < dataSet.getColCount(); i++) {
			ColInfoBase colInfoBase = dataSet.getColInfo(i);
			if (colName.equals(colInfoBase.getColName())) {
				rlt = colInfoBase;
				break;
			}
		}
		return rlt;
	}

	private static Macro findMacro(String macroName, List macroList) {
		Macro rlt = null;
		for (int i = 0; i < macroList.size(); i++) {
			Macro macro = (Macro) macroList.get(i);
			if (macroName.equals(macro.getMacroName())) {
				rlt = macro;
				break;
			}
		}
		return rlt;
	}

	private static Param findParam(String paramName, List paramList) {
		Param rlt = null;
		for (int i = 0; i < paramList.size(); i++) {
			Param param = (Param) paramList.get(i);
			if (paramName.equals(param.getParamName())) {
				rlt = param;
				break;
			}
		}
		return rlt;
	}

	/**
	 * Returns null for null or whitespace-only input, otherwise a stream over the UTF-8 bytes,
	 * which buildDocument reads back as UTF-8.
	 */
	private static InputStream toInputStream(String sInputString) {
		if ((sInputString != null) && !sInputString.trim().equals("")) {
			try {
				ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
						sInputString.getBytes("UTF-8"));
				return tInputStringStream;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	private static Document buildDocument(InputStream is)
			throws UnsupportedEncodingException, JDOMException, IOException {
		// A null stream is only logged here. The InputStreamReader construction below then throws,
		// which ends in compareDataSetDiff's catch.
		if (is == null) {
			Logger.error("数据集文件输入流为空!");
		}
		// false selects a non-validating parser.
		SAXBuilder builder = new SAXBuilder(false);
		// the XML comes from the request, so external entities and DTDs are not loaded
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
		return doc;
	}
	
	/**
	 * Only "0" and "1" have their own labels; any other value, null included, gets the third
	 * label.
	 */
	private static String macroTypeName(String value) {
		if ("0".equals(value)) {
			return "普通宏";
		} else if ("1".equals(value)) {
			return "动态宏";
		} else {
			return "条件宏";
		}
	}
	/**
	 * Maps codes "0" to "12" and "51" to "61" to labels; any other string falls through to the
	 * final label.
	 */
	private static String dataTypeName(String value) {
		if ("0".equals(value)) {
			return "默认";
		} else if ("1".equals(value)) {
			return "整数";
		} else if ("2".equals(value)) {
			return "长整数";
		} else if ("3".equals(value)) {
			return "短整数";
		} else if ("4".equals(value)) {
			return "大整数";
		} else if ("5".equals(value)) {
			return "浮点数";
		} else if ("6".equals(value)) {
			return "双精度数";
		} else if ("7".equals(value)) {
			return "数值";
		} else if ("8".equals(value)) {
			return "日期";
		} else if ("9".equals(value)) {
			return "时间";
		} else if ("10".equals(value)) {
			return "时间日期";
		} else if ("11".equals(value)) {
			return "字符串";
		} else if ("12".equals(value)) {
			return "布尔值";
		} else if ("51".equals(value)) {
			return "整数组";
		} else if ("52".equals(value)) {
			return "长整数组";
		} else if ("53".equals(value)) {
			return "短整数组";
		} else if ("54".equals(value)) {
			return "大整数组";
		} else if ("55".equals(value)) {
			return "浮点数组";
		} else if ("56".equals(value)) {
			return "双精度数组";
		} else if ("57".equals(value)) {
			return "数值数组";
		} else if ("58".equals(value)) {
			return "日期数组";
		} else if ("59".equals(value)) {
			return "时间数组";
		} else if ("60".equals(value)) {
			return "日期时间数组";
		} else if ("61".equals(value)) {
			return "字符串组";
		}
		return "自动增长";
	}
	/**
	 * Codes "0" to "2" have labels; anything else gives "".
	 */
	private static String paramTypeName(String value) {
		if ("0".equals(value)) {
			return "普通参数";
		} else if ("1".equals(value)) {
			return "动态参数";
		} else if ("2".equals(value)) {
			return "会话变量";
		} 
		return "";
	}
	
}
