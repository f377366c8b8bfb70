/*
 * Serves the alias-management page over HTTP. Each request names an action parameter, doGet
 * dispatches it to one private handler, and the handler's JSON object is printed as the response
 * body. Parameters are read through Base64Util.Base64Decode. Save handlers write one alias through
 * a per-request SetPrivilete holding a fresh DBAccess, while read handlers ask the AliasManager
 * singleton and, for list views, merge its stored aliases onto the live names from
 * DataSourceManager, DataSetManager or a database connection using the compare helpers. Failures
 * become FendavikException error JSON in the response rather than propagating, and the static
 * defAliasOfSystem field is shared by all requests and refreshed from AliasManager whenever it is
 * read.
 */
package com.ixrotor.ngr.servlet;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.eds.domain.DBTable;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.NameAliasPair;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.ngr.data.model.MyDataSet;
import com.ixrotor.ngr.data.util.SetPrivilete;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @function:
 *        别名管理模块获取和修改别名相关信息接口
 */
public class AliasManagerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Action values for the six save handlers. Each stores one alias for one language through
	 * SetPrivilete and answers with the doGet object, which stays empty unless putErrorJson merged
	 * an error into it.
	 */
	private static final String SAVE_DATA_SOURCE_ALIAS = "saveDataSourceAlias";
	private static final String SAVE_SCHEMA_ALIAS = "saveSchemaAlias";
	private static final String SAVE_DATA_SET_ALIAS = "saveDataSetAlias";
	private static final String SAVE_DATA_SET_FIELD_ALIAS = "saveDataSetFieldAlias";
	private static final String SAVE_TABLE_ALIAS = "saveTableAlias";
	private static final String SAVE_TABLE_FIELD_ALIAS = "saveTableFieldAlias";
	
	/**
	 * Action values for the single-lookup handlers, which write name, type and aliasName for one
	 * item into the object that doGet later prints.
	 */
	private static final String GET_DATA_SOURCE_ALIAS = "getDataSourceAlias";
	private static final String GET_SCHEMA_ALIAS = "getSchemaAlias";
	private static final String GET_DATASET_ALIAS = "getDatasetAlias";
	private static final String GET_DATASET_FIELD_ALIAS = "getDatasetFieldAlias";
	private static final String GET_TABLE_ALIAS = "getTableAlias";
	private static final String GET_TABLE_FIELD_ALIAS = "getTableFieldAlias";
	
	/**
	 * Action values for list handlers that build and return their own object whose rows array has
	 * one entry per live item, with the item's own name as alias where none is stored.
	 */
	private static final String GET_ALL_DATA_SOURCE_ALIAS = "getAllDataSourceAlias";
	private static final String GET_ALL_SCHEMA_ALIAS = "getAllSchemaAlias";
	private static final String GET_ALL_DATA_SET_ALIAS = "getAllDataSetAlias";
	private static final String GET_ALL_DATASET_FIELD_ALIAS = "getAllDatasetFieldAlias";
	private static final String GET_ALL_TABLE_ALIAS = "getAllTableAlias";
	private static final String GET_ALL_TABLE_FIELD_ALIAS = "getAllTableFieldAlias";
	
	/**
	 * Action values for the two combined views: data sources with their schemas as one flat list,
	 * and a per-table field tree with data types.
	 */
	private static final String GET_ALL_DATA_SOURCE_SCHEMA_ALIAS = "getAllDataSourceSchemaAlias";
	private static final String GET_TABLES_FIELD_TREE = "getTablesFieldTree";
	
	/**
	 * Action values for managing the alias catalogue itself, whose entries AliasManager reports as
	 * name;language strings, plus choosing the system default entry.
	 */
	private static final String GET_ALL_ALIAS = "getAllAlias";
	private static final String GET_ALIAS = "getAlias";
	private static final String ADD_ALIAS = "addAlias";
	private static final String UPDATE_ALIAS = "updateAlias";
	private static final String DELETE_ALIAS = "deleteAlias";
	private static final String SET_SYSTEM_ALIAS ="setSystemAlias";
	
	/**
	 * Static, so one value is shared by every request and servlet instance. getDefAliasOfSystem
	 * overwrites it from AliasManager on every read, so a value stored by setDefAliasOfSystem
	 * lasts only until that next read.
	 */
	private static String defAliasOfSystem = "";
	
	/**
	 * @Function function:页面传过来的Get请求总调用函数
	 * 
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Set before getWriter is obtained below; the servlet API applies the charset to the
		// writer only if it is set first, so the UTF-8 alias text is encoded correctly. The body
		// written is JSON text.
		response.setContentType("text/xml;charset=UTF-8");
		String action = request.getParameter("action");
		// Created per request but used only by the save handlers, each of which assigns its own
		// DBAccess to it and closes that DBAccess before returning.
		SetPrivilete sp = new SetPrivilete();
		AliasManager aliasManager = AliasManager.getInstance();
		// Void handlers fill this instance in place, so it must be the very object printed at the
		// end; handlers that return a JSONObject replace it instead.
		JSONObject obj = new JSONObject();
		
		// The constant is always the receiver of equals, so a request with no action parameter
		// (null) matches no branch and reaches the final else with its NoSuchAction error.
		if (SAVE_DATA_SOURCE_ALIAS.equals(action)) {
			this.saveDataSourceAlias(request, sp, obj);
		} else if (SAVE_SCHEMA_ALIAS.equals(action)) {
			this.saveSchemaAlias(request, sp, obj);
		} else if (SAVE_DATA_SET_ALIAS.equals(action)) {
			this.saveDataSetAlias(request, sp, obj);
		} else if (SAVE_DATA_SET_FIELD_ALIAS.equals(action)) {
			this.saveDataSetFieldAlias(request, sp, obj);
		} else if (SAVE_TABLE_ALIAS.equals(action)) {
			this.saveTableAlias(request, sp, obj);
		} else if (SAVE_TABLE_FIELD_ALIAS.equals(action)) {
			this.saveTableFieldAlias(request, sp, obj);
		} else if (GET_DATA_SOURCE_ALIAS.equals(action)) {
			this.getDataSourceAlias(request, aliasManager, obj);
		} else if (GET_SCHEMA_ALIAS.equals(action)) {
			this.getSchemaAlias(request, aliasManager, obj);
		} else if (GET_DATASET_ALIAS.equals(action)) {
			this.getDatasetAlias(request, aliasManager, obj);
		} else if (GET_DATASET_FIELD_ALIAS.equals(action)) {
			this.getDatasetFieldAlias(request, aliasManager, obj);
		} else if (GET_TABLE_ALIAS.equals(action)) {
			this.getTableAlias(request, aliasManager, obj);
		} else if (GET_TABLE_FIELD_ALIAS.equals(action)) {
			this.getTableFieldAlias(request, aliasManager, obj);
		}else if ( GET_ALL_DATA_SOURCE_ALIAS.equals(action)) {
			// From here the list handlers return a freshly built object, including on error, and
			// that object replaces obj.
			obj = this.getAllDataSourceAlias(request, aliasManager);
		}else if (GET_ALL_SCHEMA_ALIAS.equals(action)) {
			obj = this.getAllSchemaAlias(request, aliasManager);
		}else if (GET_ALL_DATA_SET_ALIAS.equals(action)) {
			obj = this.getAllDataSetAlias(request, aliasManager);
		} else if (GET_ALL_DATASET_FIELD_ALIAS.equals(action)) {
			obj =  this.getAllDatasetFieldAlias(request, aliasManager);
		}else if ( GET_ALL_TABLE_ALIAS.equals(action)) {
			obj = this.getAllTableAlias(request, aliasManager);	
		}else if (GET_ALL_TABLE_FIELD_ALIAS.equals(action)) {
			obj = this.getAllTableFieldAlias(request,aliasManager);
		} else if (GET_ALL_DATA_SOURCE_SCHEMA_ALIAS.equals(action)) {
			// Fills obj in place and returns nothing, so errors reach the client through
			// putErrorJson merging into this same object.
			this.getAllDataSourceSchemaAlias(request,aliasManager,obj);
		} else if (GET_TABLES_FIELD_TREE.equals(action)) {
			// getTablesFieldTree also returns obj, but it is the same instance passed in, so the
			// return value can be ignored here.
			this.getTablesFieldTree(request, aliasManager, obj);
		}else if(GET_ALL_ALIAS.equals(action)){
			obj = this.getAllAlias(request,aliasManager);
		}else if(GET_ALIAS.equals(action)){
			obj = this.getAlias(request,aliasManager);
		}else if(ADD_ALIAS.equals(action)){
			obj = this.addAlias(request,aliasManager);
		}else if(UPDATE_ALIAS.equals(action)){
			obj = this.updateAlias(request,aliasManager);
		}else if(DELETE_ALIAS.equals(action)){
			obj = this.deleteAlias(request,aliasManager);
		}else if(SET_SYSTEM_ALIAS.equals(action)){
			obj = this.setSystemAlias(request,aliasManager);
		}else{
			try {
				// The exception is created and caught at once only to obtain its error JSON, whose
				// errormessage is NoSuchAction, as the response body.
				throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_WARNING, "错误方法：AliasManagerServlet.doGet", null, "{errormessage:\"NoSuchAction\"}");
			} catch (FendavikException e) {				
				try {
					obj = new JSONObject(e.getErrorMessageJson());
				} catch (JSONException e1) {
					// If the error text cannot be parsed, obj keeps its empty value and the
					// response is {}.
					e1.printStackTrace();
				}				
			}			
		}		
		PrintWriter out =response.getWriter();
		// Exactly one JSON text is written per request; an action whose handler wrote nothing
		// answers {}.
		out.print(obj.toString());
	}
	
	/**
	 * @param request 
	 * @param aliasManager 
	 * @Function 设置系统默认语言
	 */
	 private JSONObject setSystemAlias(HttpServletRequest request,
			AliasManager aliasManager) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法setSystemAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		JSONObject obj = new JSONObject();
		// The new default comes from the alias parameter, unlike the other catalogue actions,
		// which read a_name.
		String aliasName = Base64Util.Base64Decode("alias", request);
		try {
			// AliasManager keeps the persistent default; getDefAliasOfSystem reads it back from
			// there rather than from the static field.
			aliasManager.setDefAlias(aliasName);
		} catch (Exception e) {	
			// A FendavikException keeps its own message and level; any other exception is wrapped
			// with a generic error so the client still receives error JSON instead of a servlet
			// failure.
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		// Runs after the try block whichever branch was taken; the next getDefAliasOfSystem call
		// replaces this value with what AliasManager reports.
		setDefAliasOfSystem(aliasName);
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法setSystemAlias(HttpServletRequest request, AliasManager aliasManager)返回值：",new Object[]{obj});
		return obj;
	}

	/**
	 * @param request 
	 * @param aliasManager 
	 * @Provide 别名管理
	 * @Function 删除别名
	 */
	 private JSONObject deleteAlias(HttpServletRequest request,
			AliasManager aliasManager) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法deleteAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		JSONObject obj = new JSONObject();
		String a_name = Base64Util.Base64Decode("a_name", request);
		try {
			// When the entry being removed is the current default, the default is first switched
			// to 简体中文 so it does not name the deleted entry. The comparison is exact and
			// case-sensitive.
			if (a_name.equals(aliasManager.getDefAlias())) {
				aliasManager.setDefAlias("简体中文");
			}
			// Runs after the default switch; if it throws, the switch above stays in effect and
			// the client receives the error JSON.
			aliasManager.deleteAlias(a_name);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}		
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法deleteAlias(HttpServletRequest request, AliasManager aliasManager),返回值：",new Object[]{obj});
		return obj;		
	}

	/**
	 * @param request 
	 * @param aliasManager 
	 * @Provide 别名管理
	 * @Function 修改别名
	 */
	 private JSONObject updateAlias(HttpServletRequest request, AliasManager aliasManager) {
		 GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法updateAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		 JSONObject obj = new JSONObject();
		 String a_name = Base64Util.Base64Decode("a_name", request);
		 String language = Base64Util.Base64Decode("language", request);
		 // old_a_name identifies the stored entry, while a_name and language carry its new values.
		 String old_a_name =Base64Util.Base64Decode("old_a_name", request);
		 try {
			// Argument order is old name, new name, language; swapping the first two would rename
			// the wrong entry.
			aliasManager.updateAlias(old_a_name,a_name,language);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}	
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法updateAlias(HttpServletRequest request, AliasManager aliasManager)返回值：",new Object[]{obj});
		return obj;
	}

	/**
	 * @param request 
	 * @param aliasManager 
	 * @Provide 别名管理
	 * @Function 添加别名
	 */
	 private JSONObject addAlias(HttpServletRequest request, AliasManager aliasManager) {
		 GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法addAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		 JSONObject obj = new JSONObject();
		 String a_name = Base64Util.Base64Decode("a_name", request);
		 String language = Base64Util.Base64Decode("language", request);
		 try {
			// Any rejection by AliasManager, a duplicate name for example, arrives as an exception
			// and is returned as error JSON; on success the response is {}.
			aliasManager.addAlias(a_name,language);
		} catch (Exception e) {	
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		 GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法addAlias(HttpServletRequest request, AliasManager aliasManager)返回值:",new Object[]{obj});
		return obj;
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @return JSONObject
	 * @Provide 别名管理
	 * @Function 获取某个别名
	 */
	 private JSONObject getAlias(HttpServletRequest request,
			AliasManager aliasManager){
		 GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		 JSONObject obj = new JSONObject();
		 String a_name = Base64Util.Base64Decode("a_name", request);
		 String alias = "";		 
		try {
			// AliasManager returns the entry as one string name;language. Example: "English;en"
			// gives a_name English and language en, while "English" splits into a single part, so
			// language becomes "".
			alias = aliasManager.getAlias(a_name);
			obj.put("a_name", alias.split(";")[0]);			
			// The string is split again for each use; a third part, as in "a;b;c", is ignored.
			if(alias.split(";").length>1){
				obj.put("language", alias.split(";")[1]);
			}else{
				obj.put("language", "");
			}
		} catch (Exception e) {				
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAlias(HttpServletRequest request, AliasManager aliasManager)返回值：",new Object[]{obj});
		return obj;
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @return JSONObject
	 * @Provide 别名管理
	 * @Function 获取所有的别名信息
	 */
	 private JSONObject getAllAlias(HttpServletRequest request,
			AliasManager aliasManager) {
		 GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAllAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		 JSONObject obj = new JSONObject();
		 JSONArray array = new JSONArray();
		 List<String> aliass;
		 JSONObject alias;
		try {
			// Each catalogue entry uses the same name;language format that getAlias parses.
			aliass = aliasManager.getAllAlias();
			for(int i =0;i<aliass.size();i++){
				 alias = new JSONObject();
				 // toString is applied to each entry, which is already a String, before splitting
				 // on the semicolon.
				 alias.put("a_name", aliass.get(i).toString().split(";")[0]);		
				 if(aliass.get(i).toString().split(";").length > 1){
					 alias.put("language", aliass.get(i).toString().split(";")[1]);
				 }else{
					 alias.put("language","");
				 }
				 // getDefAliasOfSystem is called once per entry and rereads AliasManager each
				 // time; an empty stored default counts as 简体中文, so that entry is then flagged.
				 if(getDefAliasOfSystem().equals(aliass.get(i).toString().split(";")[0])){
					 // systemAlias is written as the string "true" or "false", not a JSON boolean,
					 // so the client must compare text.
					 alias.put("systemAlias", "true");
				 }else{
					 alias.put("systemAlias", "false");
				 }
				 array.put(alias);
			}
			// rows is attached only after every entry is built, so any failure yields the error
			// JSON without a partial list.
			obj.put("rows",array);
		} catch (Exception e) {			
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAllAlias(HttpServletRequest request, AliasManager aliasManager)返回值：",new Object[]{obj});
		return obj;
	}

	/**
	 * @param request 
	 * @param aliasManager
	 * @param obj 
	 * @Provide 别名管理
	 * @Function 获取所有的数据源和主题信息
	 */
	 private void getAllDataSourceSchemaAlias(HttpServletRequest request,
			AliasManager aliasManager, JSONObject obj)  {
		 GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAllDataSourceSchemaAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)",new Object[]{request,aliasManager, obj});
		 // Only lang comes from the request; every data source known to DataSourceManager is
		 // listed.
		 String lang =  Base64Util.Base64Decode("lang", request);
		 List<DataSource> dataSources = DataSourceManager.getDataSources();
		 List<NameAliasPair> aliasSourceList = null;		
		 JSONArray array = new JSONArray();
		 try {
			aliasSourceList = aliasManager.getAllDataSourceAlias(lang);			
			// Merging against DataSourceManager's list keeps only live sources, in that list's
			// order, and gives unaliased ones their own name as alias.
			aliasSourceList = this.compareDataSourceAlias(dataSources,aliasSourceList);
			for (int i = 0; i < aliasSourceList.size(); i++) {
				JSONObject sourceobj = new JSONObject();
				// Rows here use the key alias, not aliasName as putAliasJsonStr does, so clients
				// of this action read a different field.
				sourceobj.put("name", aliasSourceList.get(i).getName());
				sourceobj.put("type", "dataSource");
				sourceobj.put("alias", aliasSourceList.get(i).getAlias()); 
				array.put(sourceobj);
				// One schema-alias lookup and one getModelList call per data source, each merged
				// by compareSchemaAlias.
				List<NameAliasPair> aliasModelList = aliasManager.getAllSchemaAlias(lang,
						aliasSourceList.get(i).getName());
				DataSource dataSource = DataSourceManager.getDataSource(aliasSourceList.get(i).getName());
				List<String> modelList = DataSourceManager.getModelList(dataSource);						
				aliasModelList = this.compareSchemaAlias(modelList,aliasModelList);
				// Rows come out flat in parent-then-children order. Example: source A with schemas
				// s1 and s2 gives A (dataSource), then s1 and s2 (model, dataSourceName A), before
				// the next source.
				for (int j = 0; j < aliasModelList.size(); j++) {
					JSONObject modelobj = new JSONObject();
					modelobj.put("name", aliasModelList.get(j).getName());
					modelobj.put("type", "model");
					modelobj.put("dataSourceName", aliasSourceList.get(i).getName());
					modelobj.put("alias", aliasModelList.get(j).getAlias());
					array.put(modelobj);
				}
			}	
			// rows is set only after every source and schema has been processed; on any exception
			// obj gets only the error keys.
			obj.put("rows", array);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				// putErrorJson merges into obj instead of replacing it, because obj is the
				// instance doGet prints.
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}		
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAllDataSourceSchemaAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)返回值：无",new Object[]{});		
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @return JSONObject
	 * @Provide 别名管理
	 * @Function 获取所有的表字段信息
	 */
	 private JSONObject getAllTableFieldAlias(HttpServletRequest request,
			AliasManager aliasManager)  {
		 GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAllTableFieldAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		JSONObject obj = new JSONObject();
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String tableName =  Base64Util.Base64Decode("tableName", request);
		List<NameAliasPair> aliasList = null;
		// The schema name is read from the modelName parameter here, while getTablesFieldTree
		// reads schemaName.
		String schemaName =  Base64Util.Base64Decode("modelName",request);
		Vector columnVector = null;	
		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
		// The DataSource's password is replaced with PwdUtils.encrypt applied to its current
		// value, and the connection below is then opened from this same object.
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		RQConnection localRQConnection = null;
		try {
			localRQConnection = dataSource.getARQConnect();
			// A schema of 全部 makes getTableColumnVector list columns without a schema filter.
			columnVector = getTableColumnVector(localRQConnection,schemaName,tableName);	
			// An empty column list gives rows [] without consulting stored aliases; any other size
			// goes through the merge.
			if(columnVector.size()>0){
				aliasList = aliasManager.getAllFieldAlias(lang, dataSourceName, schemaName, tableName);			
				// Only columns the database reports appear, in its order; stored aliases for
				// dropped columns are omitted.
				aliasList = compareTableFieldAlias(columnVector, aliasList);
				obj = putAliasJsonStr(aliasList, "tableField");		
			}else{
				JSONArray array = new JSONArray();
				obj.put("rows", array);
			}		
		} catch (Exception e) {				
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		finally {
			// The finally block closes the connection on both the success and the error path; a
			// failing close is only printed, so it never replaces the obj already built.
			if (localRQConnection != null) {
				try {
					localRQConnection.close();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAllTableFieldAlias(HttpServletRequest request, AliasManager aliasManager)返回值：",new Object[]{obj});
		return obj;
	}

	/**
	 * @param request 
	 * @param aliasManager 
	 * @param obj 
	 * @Provide 别名管理
	 * @Function 获取一个表的所有字段名
	 */
	 private JSONObject getTablesFieldTree(HttpServletRequest request,
			AliasManager aliasManager, JSONObject obj){	
		 GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getTablesFieldTree(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)",new Object[]{request,aliasManager,obj});
		 String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		 String tableName = Base64Util.Base64Decode("tableName", request);
		 String schemaName = Base64Util.Base64Decode("schemaName", request);
		 // tableName is a comma-separated list with no trimming. Example: "orders,customers"
		 // yields two table objects in that order, while "orders, customers" looks up "
		 // customers".
		 String[] tableNames = tableName.split(",");
		 DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);	
		 JSONArray tableArray = new JSONArray();
		 RQConnection localRQConnection = null;
		 try {
			// The language is the stored system default, not a request parameter, so this tree
			// always shows aliases in the default language.
			String lang = aliasManager.getDefAlias();
			// The same password replacement as in getAllTableFieldAlias, done inside the try so a
			// failure here becomes error JSON.
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			// One connection serves all listed tables and is closed once in the finally block.
			localRQConnection = dataSource.getARQConnect();
			for (int i = 0; i < tableNames.length; i++) {
				JSONObject tableObject = new JSONObject();
				String tn = tableNames[i];
				Vector columnVector = getTableColumnVector(localRQConnection,schemaName,tn);	
				// The count from listColumnNames decides how many entries genFieldDataTypeMap
				// reads from its two column-info vectors.
				int fieldCount = columnVector.size();								
				Map<String,String> fieldDataTypeMap = this.genFieldDataTypeMap(localRQConnection, tn, fieldCount);	
				List<NameAliasPair> aliasList = null;
				// Stored field aliases are fetched per table and merged onto the live column list,
				// so every column appears even when it has no alias.
				aliasList = aliasManager.getAllFieldAlias(lang, dataSourceName, schemaName, tableNames[i]);			
				aliasList = this.compareTableFieldAlias(columnVector, aliasList);					
				JSONArray fieldArray = new JSONArray();
				// The table's own alias is fetched separately and placed beside its field list.
				String tableAlias =  aliasManager.getDBTableAlias(lang, dataSourceName, schemaName, tableNames[i]);
				tableObject.put("name", tableNames[i]);
				tableObject.put("alias", tableAlias);
				for (int j = 0; j < aliasList.size(); j++) {
					JSONObject field = new JSONObject();
					field.put("name", aliasList.get(j).getName());
					field.put("alias", aliasList.get(j).getAlias());
					// The type is looked up by column name; a name missing from the map yields
					// null, and org.json removes the key on a null put, so that field then has no
					// dataType.
					field.put("dataType", fieldDataTypeMap.get(aliasList.get(j).getName()));
					fieldArray.put(field);
				}
				tableObject.put("fields", fieldArray);
				tableArray.put(tableObject);
			}
			// tables is set only after every listed table succeeded; a failure on any one table
			// yields only the error keys.
			obj.put("tables",tableArray);
			
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		 }	
		 finally {
			if (localRQConnection != null) {
				try {
					localRQConnection.close();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		 }
		 GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getTablesFieldTree(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)返回值：",new Object[]{obj});
		 return obj;
	}

	/**
	 * @param localRQConnection
	 * @param tn
	 * @param fieldCount
	 * @Function 这只英文字段名称对应数据类型的字典
	 * @throws FendavikException 
	 */
	private Map<String, String> genFieldDataTypeMap(RQConnection localRQConnection,
			String tn, int fieldCount) throws FendavikException {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法genFieldDataTypeMap(RQConnection localRQConnection, String tn,int fieldCount)",new Object[]{localRQConnection,tn,fieldCount});
		Map<String,String> dataTypeMap = new HashMap<String,String>();	
		try {
			// Both calls use table tn only. The code pairs the two returned vectors by index,
			// reading the first as column names and parsing the second as integer SQL type codes.
			Vector vName = localRQConnection.listColumnInfo(tn, 4); 
			Vector vType = localRQConnection.listColumnInfo(tn, 5); 
			// Reads indices 0 to fieldCount-1; for example a count of 3 reads 0, 1 and 2, and a
			// shorter vector makes get throw, which is wrapped below.
			for (int j = 0; j < fieldCount; j++) {
				// Types.getTypeBySQLType maps the SQL type code, and +"" stores the result as a
				// string in the map.
				dataTypeMap.put(vName.get(j).toString(), 
						Types.getTypeBySQLType(Integer.parseInt(vType.get(j).toString()))+"");			
			}				
		} catch (Exception e) {
			// Every failure, including a non-numeric type entry, becomes a single
			// FendavikException, which the caller's catch passes through unchanged.
			throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "生成字段名称对应数据类型的字典时，发生错误", e, "{}");
		}		
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法genFieldDataTypeMap(RQConnection localRQConnection, String tn,int fieldCount)返回值：",new Object[]{dataTypeMap});
		return dataTypeMap;
	}

	/**
	 * @param request 
	 * @param aliasManager 
	 * @Provide 别名管理
	 * @Function 获取所有的表信息
	 */
	private JSONObject getAllTableAlias(HttpServletRequest request,
			AliasManager aliasManager){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAllTableAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		JSONObject obj = new JSONObject();
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String modelName =  Base64Util.Base64Decode("modelName", request);
		String tableName =  Base64Util.Base64Decode("tableName", request);
		List<NameAliasPair> aliasList = null;	
		// Fetched before the try block, so an exception from this call is not turned into error
		// JSON by this handler.
		List<DBTable> tables = DataSourceManager.getTables(dataSourceName, modelName, tableName);		
		try {			
			// "".equals(null) is false, so a null lang safely reaches the second test; both cases
			// fall back to the stored default language.
			if("".equals(lang) || lang == null){
				lang = aliasManager.getDefAlias();			
			}
			// Stored aliases are fetched for the whole data source and model, then matched by
			// table name against the live tables.
			aliasList = aliasManager.getAllTableAlias(lang, dataSourceName, modelName);	
			aliasList = this.compareTableAlias(tables,aliasList);			
			obj = putAliasJsonStr(aliasList, "table");
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAllTableAlias(HttpServletRequest request, AliasManager aliasManager)返回值：",new Object[]{obj});
		return obj;
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @return JSONObject
	 * @Provide 别名管理
	 * @Function 获取所有的数据集字段信息
	 */
	private JSONObject getAllDatasetFieldAlias(HttpServletRequest request, AliasManager aliasManager) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAllDataSetFieldAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		JSONObject obj = new JSONObject();
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSetName =  Base64Util.Base64Decode("dataSetName", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		List<NameAliasPair> aliasList = null;
		try {
			aliasList = aliasManager.getAllDSFieldAlias(lang, dataSourceName, dataSetName);
			// The request is passed along so DataSetManager can resolve the data set's fields in
			// the context of this call.
			List<ColInfoBase> colList = DataSetManager.getDataSetFields(dataSourceName, dataSetName, request);			
			// Only fields the data set currently has are returned, in its order, each with its
			// stored alias or its own name.
			aliasList = compareDataSetFieldAlias(colList, aliasList);
			obj = putAliasJsonStr(aliasList, "dataSetField");
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAllDataSetFieldAlias(HttpServletRequest request, AliasManager aliasManager)返回值：",new Object[]{obj});
		return obj;	
	}
	
	/**
	 * @param request
	 * @param aliasManager
	 * @return JSONObject
	 * @Provide 别名管理
	 * @Function 获取所有的数据集信息
	 */
	private JSONObject getAllDataSetAlias(HttpServletRequest request, AliasManager aliasManager) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAllDataSetAlias(HttpServletRequest request, AliasManager aliasManager)",new Object[]{request,aliasManager});
		JSONObject obj = new JSONObject();
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		List<NameAliasPair> aliasList = null;	
		try {
			aliasList = aliasManager.getAllDataSetAlias(lang, dataSourceName);
			// The live data sets of the source decide which rows appear; stored aliases only
			// supply display names.
			MyDataSet[] datasets= DataSetManager.getDataSetsByDataSourceName(dataSourceName);			
			aliasList = this.compareDataSetAlias(datasets, aliasList);
			obj = putAliasJsonStr(aliasList, "dataSet");
		} catch (Exception e) {	
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAllDataSetAlias(HttpServletRequest request, AliasManager aliasManager)返回值：",new Object[]{obj});
		return obj;	
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @return JSONObject
	 * @Provide 别名管理
	 * @Function 获取所有的模型信息
	 */
	private JSONObject getAllSchemaAlias(HttpServletRequest request, AliasManager aliasManager) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAllSchemaAlias(HttpServletRequest request, AliasManager aliasManager) ",new Object[]{request,aliasManager});		
		JSONObject obj = new JSONObject();
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		// aliasList is replaced below by compareSchemaAlias's fresh ArrayList, which is the list
		// that accepts the insertion at index 0.
		List<NameAliasPair> aliasList = new ArrayList<NameAliasPair>();
		try {
			aliasList.addAll(aliasManager.getAllSchemaAlias(lang, dataSourceName));
			DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
			List<String> modelList = DataSourceManager.getModelList(dataSource);						
			aliasList = compareSchemaAlias(modelList,aliasList);
			// A pseudo-entry 全部 is put first so the client can choose all schemas;
			// getTableColumnVector maps this exact name to an unfiltered column listing.
			aliasList.add(0, new NameAliasPair("全部","全部"));
			obj = putAliasJsonStr(aliasList, "model");
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getAllSchemaAlias(HttpServletRequest request, AliasManager aliasManager)返回值：",new Object[]{obj});
		return obj;	
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @return JSONObject
	 * @Provide 别名管理
	 * @Function 获取所有数据源别名
	 */
	private JSONObject getAllDataSourceAlias(HttpServletRequest request,
			AliasManager aliasManager) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getAllDataSourceAlias(HttpServletRequest request, AliasManager aliasManager) ",new Object[]{request,aliasManager});		
		JSONObject obj = new JSONObject();
		String lang =  Base64Util.Base64Decode("lang", request);
		List<DataSource> dataSources = DataSourceManager.getDataSources();
		List<NameAliasPair> aliasList = null;		
		try {			
			// The alias lookup is keyed only by language, while the live source list comes from
			// DataSourceManager.
			aliasList = aliasManager.getAllDataSourceAlias(lang);			
			aliasList = this.compareDataSourceAlias(dataSources,aliasList);
			obj = putAliasJsonStr(aliasList, "dataSource");
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				obj = new JSONObject(ge.getErrorMessageJson());
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}		
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法执行完毕：getAllDataSourceAlias,返回值：",new Object[]{obj});
		return obj;
	}

	/**
	 * @param request 
	 * @param aliasManager 
	 * @param obj 
	 * @Provide 别名管理
	 * @Function 获取某个表字段别名
	 */
	private void getTableFieldAlias(HttpServletRequest request,
			AliasManager aliasManager, JSONObject obj) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getTableFieldAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)",new Object[]{request,aliasManager,obj});		
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String tableName =  Base64Util.Base64Decode("tableName", request);
		String modelName =  Base64Util.Base64Decode("modelName", request);
		String fieldName =  Base64Util.Base64Decode("fieldName", request);
		String alias= "";
		try {
			// The lookup takes data source, model, table and field; the answer goes into doGet's
			// object under aliasName beside the field name and type.
			alias = aliasManager.getFieldAlias(lang, dataSourceName, modelName, tableName, fieldName);
			obj.put("name", fieldName);
			obj.put("type", "tableField");
			obj.put("aliasName", alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getTableFieldAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)返回值：无",new Object[]{});		
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @param obj
	 * @return void
	 * @Provide 别名管理
	 * @Function 获取某个表别名
	 */
	private void getTableAlias(HttpServletRequest request,
			AliasManager aliasManager, JSONObject obj) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getTableAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)",new Object[]{request,aliasManager,obj});		
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String tableName =  Base64Util.Base64Decode("tableName", request);
		String modelName =  Base64Util.Base64Decode("modelName", request);
		String alias = "";
		try {
			// Only the alias is fetched; name echoes the request value, so the client gets back
			// the name it sent.
			alias = aliasManager.getDBTableAlias(lang, dataSourceName, modelName, tableName);
			obj.put("name", tableName);
			obj.put("type", "table");
			obj.put("aliasName", alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getTableAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)返回值：无",new Object[]{});		
	}
	
	/**
	 * @param request
	 * @param aliasManager
	 * @param obj
	 * @return void
	 * @Provide 别名管理
	 * @Function 获取数据集字段别名
	 */
	private void getDatasetFieldAlias(HttpServletRequest request,
			AliasManager aliasManager, JSONObject obj) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getDatasetFieldAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)",new Object[]{request,aliasManager,obj});		
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String dataSetName =  Base64Util.Base64Decode("dataSetName", request);
		String fieldName =  Base64Util.Base64Decode("fieldName", request);
		String alias = "";
		try {
			// Data-set field aliases are keyed by data source, data set and field, without a
			// schema.
			alias = aliasManager.getDSFieldAlias(lang, dataSourceName, dataSetName, fieldName);
			obj.put("name", fieldName);
			obj.put("type", "dataSetField");
			obj.put("aliasName", alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDatasetFieldAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)返回值：无",new Object[]{});		
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @param obj
	 * @return void
	 * @Provide 别名管理
	 * @Function 获得某个数据集别名
	 */
	private void getDatasetAlias(HttpServletRequest request,
			AliasManager aliasManager, JSONObject obj) {		
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getDatasetAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)",new Object[]{request,aliasManager,obj});		
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String dataSetName =  Base64Util.Base64Decode("dataSetName", request);		
		String alias = "";
		try {
			// The three keys are written only after the lookup succeeds; on failure obj holds just
			// the error keys.
			alias = aliasManager.getDataSetAlias(lang, dataSourceName, dataSetName);
			obj.put("name", dataSetName);
			obj.put("type", "dataSet");
			obj.put("aliasName", alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDatasetAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)返回值：无",new Object[]{});		
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @param obj
	 * @return void
	 * @Provide 别名管理
	 * @Function 获取某个模型别名
	 */
	private void getSchemaAlias(HttpServletRequest request,
			AliasManager aliasManager, JSONObject obj) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法deleteAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)",new Object[]{request,aliasManager,obj});		
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String modelName =  Base64Util.Base64Decode("modelName", request);
		String alias= "";
		try {
			// Schema aliases are keyed by data source and model name.
			alias = aliasManager.getSchemaAlias(lang, dataSourceName, modelName);
			obj.put("name", modelName);
			obj.put("type", "model");
			obj.put("aliasName", alias);
		} catch (Exception e) {			
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getSchemaAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)返回值：无",new Object[]{});		
	}

	/**
	 * @param request
	 * @param aliasManager
	 * @param obj
	 * @return void
	 * @Provide 别名管理
	 * @Function 获取某个数据源别名
	 */
	private void getDataSourceAlias(HttpServletRequest request,
				AliasManager aliasManager, JSONObject obj) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getDataSourceAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)",new Object[]{request,aliasManager,obj});
		String lang =  Base64Util.Base64Decode("lang", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String alias  = "";		
		try {
			// Same reply shape as the other single lookups: name, type dataSource and aliasName.
			alias = aliasManager.getDataSourceAlias(lang, dataSourceName);
			obj.put("name", dataSourceName);
			obj.put("type", "dataSource");
			obj.put("aliasName", alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDataSourceAlias(HttpServletRequest request, AliasManager aliasManager, JSONObject obj)返回值：无",new Object[]{});		
	}
	
	/**
	 * @param request
	 * @param sp 
	 * @return void
	 * @Provide 别名管理
	 * @Function 保存表字段别名
	 */
	private void saveTableFieldAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法saveTableFieldAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)",new Object[]{request,sp, obj});
		String lang =  Base64Util.Base64Decode("lang", request);
		String alias =  Base64Util.Base64Decode("alias", request);
		String tableName = Base64Util.Base64Decode("tableName", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String modelName =  Base64Util.Base64Decode("modelName", request);
		String tableFieldName =  Base64Util.Base64Decode("tableFieldName", request);
		try {
			// sp.dba must be set before the setter call, and the finally block closes this same
			// DBAccess, so each save opens and closes its own.
			sp.dba = new DBAccess();
			// The key joins data source, model, table and field with commas in that order, for
			// example "ds1,sales,orders,id"; it only splits back unambiguously when no part
			// contains a comma.
			sp.setTableFieldAlias(dataSourceName+","+modelName+","+tableName+","+tableFieldName, lang, alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}	
		}finally{
			// Runs on success and on failure so the DBAccess opened above is released before the
			// response is written.
			sp.dba.close();
		}	
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法saveTableFieldAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)返回值：无",new Object[]{});
	}
	
	/**
	 * @param request 
	 * @return void
	 * @Provide 别名管理
	 * @Function 保存表别名
	 */
	private void saveTableAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法saveTableAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)",new Object[]{request,sp,obj});
		String lang =  Base64Util.Base64Decode("lang", request);
		String alias =  Base64Util.Base64Decode("alias", request);
		String tableName =  Base64Util.Base64Decode("tableName", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String modelName =  Base64Util.Base64Decode("modelName", request);
		try {
			sp.dba = new DBAccess();
			// Same comma-joined key without the field part, for example "ds1,sales,orders".
			sp.setTableAlias(dataSourceName+","+modelName+","+tableName, lang, alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}		
		}finally{
			sp.dba.close();
		}		
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法saveTableAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)返回值：无",new Object[]{});
	}

	/**
	 * @param request
	 * @return void
	 * @Provide 别名管理
	 * @Function 保存数据集字段别名
	 */
	private void saveDataSetFieldAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法saveDataSetFieldAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)",new Object[]{request,sp, obj});
		String lang =  Base64Util.Base64Decode("lang", request);
		String alias =  Base64Util.Base64Decode("alias", request);
		String dataSetName = Base64Util.Base64Decode("dataSetName", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		String dataSetFieldName =  Base64Util.Base64Decode("dataSetFieldName", request);
		try {
			sp.dba = new DBAccess();			
			// Data-set field keys have no schema part: data source, data set, field, for example
			// "ds1,monthly,amount".
			sp.setDatasetFieldAlias(dataSourceName+","+dataSetName+","+dataSetFieldName, lang, alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}
		}finally{
			sp.dba.close();
		}		
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法saveDataSetFieldAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)返回值：无",new Object[]{});
	}
	
	/**
	 * @param request
	 * @return void
	 * @Provide 别名管理
	 * @Function 保存某个数据集别名
	 */
	private void saveDataSetAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法saveDataSetAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)",new Object[]{request,sp, obj});
		String lang =  Base64Util.Base64Decode("lang", request);
		String alias =  Base64Util.Base64Decode("alias", request);
		String dataSetName =  Base64Util.Base64Decode("dataSetName", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		try {
			sp.dba = new DBAccess();
			// Data-set keys join data source and data set only, for example "ds1,monthly".
			sp.setDatasetAlias(dataSourceName+","+dataSetName, lang, alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}	
		}finally{
			sp.dba.close();
		}	
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法saveDataSetAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)返回值：无",new Object[]{});
	}
	
	/**
	 * @param request
	 * @return void
	 * @Provide 别名管理
	 * @Function 保存某个模型别名
	 */
	private void saveSchemaAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法saveSchemaAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)",new Object[]{request,sp, obj});
		String lang =  Base64Util.Base64Decode("lang", request);
		String alias =  Base64Util.Base64Decode("alias", request);
		String modelName =  Base64Util.Base64Decode("modelName", request);
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		try {
			sp.dba = new DBAccess();
			// Schema aliases are not comma-joined; the model name and data source name are passed
			// as separate arguments, with the data source last.
			sp.setSchemaAlias(modelName, lang, alias,dataSourceName);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}				
		}finally{
			sp.dba.close();
		}		
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法saveSchemaAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)返回值：无",new Object[]{});
	}

	/**
	 * @param request
	 * @return void
	 * @Provide 别名管理
	 * @Function 保存某个数据源别名
	 */
	private void saveDataSourceAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法saveDataSourceAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)",new Object[]{request,sp, obj});
		String lang =  Base64Util.Base64Decode("lang", request);
		String alias =  Base64Util.Base64Decode("alias", request);
		String dataSourceName =  Base64Util.Base64Decode("dataSourceName", request);
		try {
			sp.dba = new DBAccess();	
			// Data-source aliases are keyed by the data source name alone.
			sp.setDataSourceAlias(dataSourceName,lang,alias);
		} catch (Exception e) {
			FendavikException ge;
			if(e instanceof FendavikException){
				ge = (FendavikException)e;
			}else{
				ge = new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
			}			
			try {
				putErrorJson(ge, obj);
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}			
		}finally{
			sp.dba.close();
		}		
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法saveDataSourceAlias(HttpServletRequest request, SetPrivilete sp, JSONObject obj)返回值：无",new Object[]{});
	}

	/**
	 * @param columnVector
	 * @param aliasList
	 * @return List<NameAliasPair>
	 * @Function 对比DB中有而set中没有的别名对，并将其加入到新别名集合中
	 */
	private List<NameAliasPair> compareTableFieldAlias(Vector columnVector,
			List<NameAliasPair> aliasList){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法compareTableFieldAlias(Vector columnVector, List<NameAliasPair> aliasList)",new Object[]{columnVector,aliasList});
		// Builds one pair per live column, in the column order. Example: columns [id, amt] with
		// stored [(amt, Amount), (old, Old)] give [(id, id), (amt, Amount)]; the stored pair for
		// old is dropped.
		List<NameAliasPair> newAliasList = new ArrayList<NameAliasPair>();
		NameAliasPair newAlias;
		boolean exist;
		for(int i = 0; i < columnVector.size(); i++){
			newAlias = new NameAliasPair();	
			newAlias.setName(columnVector.get(i).toString());
			exist = false;
			for(int j = 0; j < aliasList.size(); j++){
				// Matching is exact and case-sensitive, and the first stored pair with that name
				// wins if the list holds duplicates.
				if(columnVector.get(i).toString().equals(aliasList.get(j).getName())){
					exist = true;;
					newAlias.setAlias(aliasList.get(j).getAlias());
					break;
				}
			}
			// With no stored alias the column's own name is used, so the client always has a
			// non-empty display name.
			if(exist == false){
				newAlias.setAlias(columnVector.get(i).toString());
			}
			newAliasList.add(newAlias);	    		
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法compareTableFieldAlias(Vector columnVector, List<NameAliasPair> aliasList)返回值：",new Object[]{newAliasList});
		return newAliasList;
	}

	/**
	 * @param localRQConnection
	 * @param modelName
	 * @param tableName
	 * @return Vector
	 * @throws FendavikException 
	 * @Function 得到所有字段集合
	 */
	private Vector getTableColumnVector(RQConnection localRQConnection,
			String modelName, String tableName) throws FendavikException{
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getTableColumnVector(RQConnection localRQConnection, String modelName, String tableName)",new Object[]{localRQConnection, modelName, tableName});
		Vector columnVector = null;
		try {
			// 全部 is the pseudo-schema added by getAllSchemaAlias; a null schema asks the
			// connection for the table's columns without a schema filter.
			if("全部".equals(modelName)){
				columnVector= localRQConnection.listColumnNames(tableName,null);
			}else{
				columnVector = localRQConnection.listColumnNames(tableName,modelName);
			}
		} catch (Exception e) {
			columnVector = new Vector();
			// The error context records modelName and tableName so the failing lookup can be
			// identified from the error JSON.
			throw new  FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "得到所有字段集合时，发生错误",e,"{modelName:\""+modelName+"\",tableName:\""+tableName+"\"}");
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getTableColumnVector(RQConnection localRQConnection, String modelName, String tableName)返回值：",new Object[]{columnVector});
		return columnVector;
	}

	/**
	 * @param tables
	 * @param aliasList
	 * @return List<NameAliasPair>
	 * @Function 对比db中有而set中没有的别名对，并将其加入到新别名集合中
	 */
	private List<NameAliasPair> compareTableAlias(List<DBTable> tables,
			List<NameAliasPair> aliasList){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法compareTableAlias(List<DBTable> tables, List<NameAliasPair> aliasList)",new Object[]{tables,aliasList});
		List<NameAliasPair> newAliasList = new ArrayList<NameAliasPair>();
		NameAliasPair newAlias;
		boolean exist;
		// Same merge as compareTableFieldAlias, keyed by getTable_Name; the result follows the
		// order of tables, and aliases of tables not listed are left out.
		for(int i = 0; i < tables.size(); i++){
			newAlias = new NameAliasPair();
			newAlias.setName(tables.get(i).getTable_Name());
			exist = false;
			for(int j = 0; j < aliasList.size(); j++){
				if(tables.get(i).getTable_Name().equals(aliasList.get(j).getName())){
					exist = true;
					newAlias.setAlias(aliasList.get(j).getAlias());
					break;
				}
			}
			if(exist == false){
				newAlias.setAlias(tables.get(i).getTable_Name());
			}
			newAliasList.add(newAlias);	    		
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法compareTableAlias(List<DBTable> tables, List<NameAliasPair> aliasList)返回值：",new Object[]{newAliasList});
		return newAliasList;
	}

	/**
	 * @param colList
	 * @param aliasList
	 * @return List<NameAliasPair>
	 * @Function 对比db中有而set中没有的别名对，并将其加入到新别名集合中
	 */
	private List<NameAliasPair> compareDataSetFieldAlias(List<ColInfoBase> colList, List<NameAliasPair> aliasList) {
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法compareDataSetFieldAlias(List<ColInfoBase> colList, List<NameAliasPair> aliasList)",new Object[]{colList,aliasList});
		List<NameAliasPair> newAliasList = new ArrayList<NameAliasPair>();
		NameAliasPair newAlias;
		boolean exist;
		// Same merge keyed by getColName. Example: columns [qty] with stored [(qty, Quantity)]
		// give [(qty, Quantity)]; an empty colList gives an empty result whatever aliases exist.
		for(int i = 0; i < colList.size(); i++){
			newAlias = new NameAliasPair();
			newAlias.setName(colList.get(i).getColName());
			exist = false;
			for(int j = 0; j < aliasList.size(); j++){
				if(colList.get(i).getColName().equals(aliasList.get(j).getName())){
					exist = true;
					newAlias.setAlias(aliasList.get(j).getAlias());
					break;
				}
			}
			if(exist == false){
				newAlias.setAlias(colList.get(i).getColName());
			}
			newAliasList.add(newAlias);	    		
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法compareDataSetFieldAlias(List<ColInfoBase> colList, List<NameAliasPair> aliasList)返回值：",new Object[]{newAliasList});
		return newAliasList;
	}

	/**
	 * @param datasets
	 * @param aliasList
	 * @return List<NameAliasPair>
	 * @Function 对比datasets中有而set中没有的别名对
	 */
	private List<NameAliasPair> compareDataSetAlias(MyDataSet[] datasets,
			List<NameAliasPair> aliasList){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法compareDataSetAlias(MyDataSet[] datasets, List<NameAliasPair> aliasList) ",new Object[]{datasets,aliasList});
		List<NameAliasPair> newAliasList = new ArrayList<NameAliasPair>();
		NameAliasPair newAlias;
		boolean exist;
		// Same merge over the data-set array, keyed by getDataSetName, returning one pair per data
		// set in array order.
		for(int i = 0; i < datasets.length; i++){
			newAlias = new NameAliasPair();
			newAlias.setName(datasets[i].getDataSetName());
			exist = false;
			for(int j = 0; j < aliasList.size(); j++){
				if(datasets[i].getDataSetName().equals(aliasList.get(j).getName())){
					exist = true;
					newAlias.setAlias(aliasList.get(j).getAlias());
					break;
				}
			}
			if(exist == false){
				newAlias.setAlias(datasets[i].getDataSetName());
			}
			newAliasList.add(newAlias);	    		
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法compareDataSetAlias(MyDataSet[] datasets, List<NameAliasPair> aliasList) 返回值：",new Object[]{newAliasList});
		return newAliasList;
	}

	/**
	 * @param modelList
	 * @param aliasList
	 * @return List<NameAliasPair>
	 * @Function 对比db中有而set中没有的别名对，并将其加入到新别名集合中
	 */
	private List<NameAliasPair> compareSchemaAlias(List<String> modelList,
			List<NameAliasPair> aliasList){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法compareSchemaAlias(List<String> modelList, List<NameAliasPair> aliasList)",new Object[]{modelList,aliasList});
		List<NameAliasPair> newAliasList = new ArrayList<NameAliasPair>();
		NameAliasPair newAlias;
		boolean exist;
		// Same merge over plain schema names; the returned list is a new ArrayList, which lets
		// getAllSchemaAlias insert 全部 at its head.
		for(int i = 0; i < modelList.size(); i++){
			newAlias = new NameAliasPair();
			newAlias.setName(modelList.get(i));
			exist = false;
			for(int j = 0; j < aliasList.size(); j++){
				if(modelList.get(i).equals(aliasList.get(j).getName())){
					exist = true;
					newAlias.setAlias(aliasList.get(j).getAlias());
					break;
				}
			}
			if(exist == false){
				newAlias.setAlias(modelList.get(i));
			}
			newAliasList.add(newAlias);	    		
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法compareSchemaAlias(List<String> modelList, List<NameAliasPair> aliasList)返回值：",new Object[]{newAliasList});
		return newAliasList;
	}

	/**
	 * @param dataSources
	 * @param aliasList
	 * @return List<NameAliasPair>
	 * @Function 对比DB中有而set中没有的别名对，并将其加入到新别名集合中
	 */
	private List<NameAliasPair> compareDataSourceAlias(List<DataSource> dataSources,
			List<NameAliasPair> aliasList){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法compareDataSourceAlias(List<DataSource> dataSources, List<NameAliasPair> aliasList)",new Object[]{dataSources,aliasList});
		List<NameAliasPair> newAliasList = new ArrayList<NameAliasPair>();
		NameAliasPair newAlias;
		boolean exist;
		// Same merge keyed by each DataSource's getName; with two sources A and B and a stored
		// alias only for B, the result is [(A, A), (B, alias of B)].
		for(int i = 0; i < dataSources.size(); i++){
			newAlias = new NameAliasPair();
			newAlias.setName(dataSources.get(i).getName());
			exist = false;
			for(int j = 0; j < aliasList.size(); j++){
				if(dataSources.get(i).getName().equals(aliasList.get(j).getName())){
					exist = true;
					newAlias.setAlias(aliasList.get(j).getAlias());
					break;
				}
			}
			if(exist == false){
				newAlias.setAlias(dataSources.get(i).getName());
			}
			newAliasList.add(newAlias);	    		
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法compareDataSourceAlias(List<DataSource> dataSources, List<NameAliasPair> aliasList)返回值：",new Object[]{newAliasList});
		return newAliasList;
	}

	/**
	 * @param aliasList
	 * @param type
	 * @return JSONObject
	 * @Function 将别名集合处理成输出的JSON
	 */
	private JSONObject putAliasJsonStr(List<NameAliasPair> aliasList,
			String type){
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法putAliasJsonStr(List<NameAliasPair> aliasList, String type)",new Object[]{aliasList,type});
		JSONArray jsonArray = new JSONArray();
		JSONObject obj = new JSONObject();
		try {
			// Each row carries name, the given type label and aliasName, so all list actions using
			// this helper share one row shape.
			for(int i = 0; i < aliasList.size(); i++){
				JSONObject jsonobj = new JSONObject();
				jsonobj.put("name", aliasList.get(i).getName());
				jsonobj.put("type", type);
				jsonobj.put("aliasName", aliasList.get(i).getAlias());
				jsonArray.put(jsonobj);
			}
			// If a put fails, the exception is only printed and the object is returned without
			// rows.
			obj.put("rows",jsonArray);
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法putAliasJsonStr(List<NameAliasPair> aliasList, String type)返回值：",new Object[]{obj});
		return obj;
	}
	
	/**
	 * @Function function:页面传过来的POST请求总调用函数
	 * 
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST requests take exactly the same dispatch as GET, so every action works with either
		// method.
		doGet(req, resp);
	}
	
	/**
	 * Rereads AliasManager on every call and stores the result in the shared static field before
	 * returning it.
	 */
	private String getDefAliasOfSystem() throws FendavikException{
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getDefAliasOfSystem()",new Object[]{});
		AliasManager aliasManager = AliasManager.getInstance();
		defAliasOfSystem = aliasManager.getDefAlias();
		// Only the empty string is replaced by 简体中文; any other stored value is returned as is.
		if("".equals(defAliasOfSystem)){
			defAliasOfSystem = "简体中文";
		}
		GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG, "方法getDefAliasOfSystem()返回值：",new Object[]{ defAliasOfSystem});
		return defAliasOfSystem;
	}
	
	/**
	 * Called only from setSystemAlias; the stored value is replaced at the next
	 * getDefAliasOfSystem call.
	 */
	private void setDefAliasOfSystem(String aliasName){
		defAliasOfSystem = aliasName;
	}

	/**
	 * @Function 把错误信息放入调用者传入的JSON对象，使其作为应答输出
	 */
	private void putErrorJson(FendavikException ge, JSONObject obj) throws JSONException {
		// Copies each top-level key of the error JSON into the caller's object, overwriting keys
		// of the same name and keeping any others already written, so void handlers can report
		// errors through doGet's own instance.
		JSONObject error = new JSONObject(ge.getErrorMessageJson());
		for (String key : error.keySet()) {
			obj.put(key, error.get(key));
		}
	}
}
