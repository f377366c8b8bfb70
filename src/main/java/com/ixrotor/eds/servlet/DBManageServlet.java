/*
 * Handles HTTP requests that check, register, create, modify and delete database tables, and that
 * write table data, answering each with a short JSON string. doGet hands off to doPost. doPost
 * sets a no-cache, GBK-encoded response, picks a handler from the action parameter and writes the
 * string that handler returns. Each handler uses its own DBAccess, rolls back when it catches an
 * exception and closes the DBAccess in finally. The write handlers report ErrorCode 0 on success.
 * Replies are stored in the instance field result, which registerTableEntry also appends to, so a
 * reply is correct only while no other request writes that field at the same time.
 */
package com.ixrotor.eds.servlet;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.eds.common.util.CommonMethod;
import com.ixrotor.eds.common.util.ErrorCode;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class DBManageServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every request on this servlet instance; each handler overwrites it, and
	 * registerTableEntry appends table ids to it.
	 */
	private String result;
	/**
	 * Rewritten by deleteTable so that it holds only the id of the table being deleted.
	 */
	private List<Object> deletedIds = new ArrayList<Object>();
	CommonMethod cm = new CommonMethod();

	/**
	 * Constructor of the object.
	 */
	public DBManageServlet() {
		super();
	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request,response);
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	@Override
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.addHeader("Cache-Control", "no-cache");
		response.setContentType("text/html;charset=GBK");
		response.setCharacterEncoding("GBK");
		PrintWriter out = response.getWriter();
		
		String action = request.getParameter("action");
		// Action names match exactly and case-sensitively, and a missing or unknown action falls
		// through to the final branch.
		if ("check".equals(action)) {
			result = check(request);
		}else if ("register".equals(action)) {
			result = registerTable(request);
		} else if ("create".equals(action)) {
			result = createTable(request);
		} else if ("modify".equals(action)) {
			result = modifyTable(request);
		} else if ("delete".equals(action)) {
			result = deleteTable(request);
		} else if ("input".equals(action)) {
			result = inputData(request);
		} else
			//"{\"ErrorCode\":-2}"表示请求错误
			result = "{\"ErrorCode\":-2}";
		out.write(result);
		out.flush();
	}

	public String check(HttpServletRequest request){
		DBAccess dba = new DBAccess();		
		try{
			String tname = request.getParameter("tableName");
			String tableAlias=request.getParameter("tableAlias");
			String ds = request.getParameter("dataSource");
			String fname = request.getParameter("fieldName");
			String fieldAlias = request.getParameter("fieldAlias");
			String type = request.getParameter("type");	
			String schema = request.getParameter("tableSchema");
			// The seven parameters are passed on undecoded, and any of them is null when absent;
			// the reply is whatever string cm.checkTableORField returns.
			result = cm.checkTableORField(type, tname, tableAlias, fieldAlias, ds, schema, fname, dba);
		}catch (Exception e) {
			e.printStackTrace();
			// A SQLException reports its vendor error code, and any other exception reports
			// ErrorCode.INVALID_PARAM.
			result="{\"ErrorCode\":" + (e instanceof SQLException ? ((SQLException) e).getErrorCode() : ErrorCode.INVALID_PARAM) + "}";
			dba.rollback();
		}finally{
			if (dba != null) {
				dba.close();
			}
		}
		return result;
	}
	
	/**
	 * 注册EDS对应的数据库表
	 * @param request
	 * @return
	 */
	private String registerTable(HttpServletRequest request){
		DBAccess dba = null;
		// Each decoded value has its first character dropped before use, and the remainder is a
		// comma-separated list with one entry per table.
		String tname = Base64Util.Base64Decode("tableName",request).substring(1);
		String aname= request.getParameter("aliasName");
		// Without an alias parameter the table names double as the aliases. A supplied alias list,
		// like hasForce, needs at least as many entries as tableName, because all three lists are
		// indexed by the same i.
		if(aname!=null && !"".equals(aname))
			aname=Base64Util.Base64Decode(aname).substring(1);
		else
			aname=tname;
		String schema = Base64Util.Base64Decode("tableSchema",request);
		String dataSource = Base64Util.Base64Decode("dataSource",request);
		String Force= ((String)request.getParameter("hasForce")).substring(1);
		String[] tnames =tname.split(",");
		String[] anames =aname.split(",");
		String[] forces =Force.split(",");
		// The schema value 全部 is replaced with the literal string null before it is passed on.
		if("全部".equals(schema)) schema = "null";
		try {
			dba = new DBAccess();
			dba.startTransaction();
			// The reply is built in pieces: this prefix, then each id appended by
			// registerTableEntry with commas between, then the closing quote and brace. Ids 12 and
			// 13 give {"ErrorCode":0,"tableID":"12,13"}. All tables share one transaction, which
			// is committed only after the loop.
			result = "{\"ErrorCode\":0,\"tableID\":" + "\"";
			for(int i=0;i<tnames.length;i++){
				registerTableEntry(dba,tnames[i],anames[i],schema,dataSource, forces[i]);
				if(i != tnames.length - 1) result+=",";
			}
			result+="\"}";
			dba.commit();
			dba.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message itself becomes the ErrorCode value here, not a numeric SQL
			// code.
			result="{\"ErrorCode\":" + e.getMessage() + "}";
			dba.rollback();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
	   return result;
	}
	
	/**
	 * 注册单个表并把表ID追加到结果中
	 * @param dba
	 * @param tname
	 * @param aname
	 * @param schema
	 * @param dataSource
	 * @param Force
	 * @throws Exception
	 */
	private void registerTableEntry(DBAccess dba,String tname,String aname,String schema,String dataSource, String Force) throws Exception
	{		
		// The new table id is the first string returned by dba.getSeq for the named sequence when
		// asked for one value, parsed as an int.
		int tid = Integer.parseInt(dba.getSeq("T_EDS_DBTable.Table_ID", 1)[0]);
		cm.addRegisterEds(tid, tname, aname, dataSource, schema, dba);
		// Only the exact string true, left after registerTable dropped the leading character,
		// triggers the two extra calls for this table.
		if("true".equals(Force)){
			cm.addForceId(tid, dba);
			cm.alterUserTable(dataSource, tname, tid, dba);
		}
		cm.insertFieldEds2(tname, schema, dataSource, tid, dba);
		// This must run after registerTable has set the prefix of result; it appends the bare id
		// with no separator and leaves the commas to the caller.
		result += "" + tid;
	}
	
	/**
	 * 向EDS注册表插入新的表记录，并生成相应的建表语句，在服务器上执行。
	 * @param request
	 * @return
	 */
	private String createTable(HttpServletRequest request){
		DBAccess dba = new DBAccess();
		
		try {
			String data = request.getParameter("data");
			JSONObject json = JSONObject.fromObject(data);
			String dataSource = request.getParameter("dataSource");
			String schema = request.getParameter("tableSchema");
			String tname = json.getString("name");
			JSONArray ja = (JSONArray)json.get("addFields");
			JSONArray jb = (JSONArray)json.get("addRelations");

			dba.startTransaction();
			// The id is drawn inside the transaction, before any call that uses it.
			int tid = Integer.parseInt(dba.getSeq("T_EDS_DBTable.Table_ID", 1)[0]);

			cm.addRegisterEds(tid,tname,tname,dataSource,schema,dba);

			Connection conn = cm.createTableForEds(tname, dataSource, ja, dba);

			Map map = cm.insertFieldEds(tname,ja,tid,dataSource,dba);
			cm.insertEDSRelation(jb, tid, dba, map);
			cm.addForceId(tid, dba);
			cm.alterUserTable(dataSource, tname, tid, dba);
			 
			// Under the JDBC rule, switching a connection that was not in auto-commit mode to
			// auto-commit commits its pending work, and this happens before dba.endTransaction().
			conn.setAutoCommit(true);
			dba.endTransaction();
			result="{\"ErrorCode\":0,\"tableID\":" + tid + "}";
		} catch (Throwable e) {
			e.printStackTrace();
			// Any Throwable, including failures from JSON parsing or casts, is turned into an
			// error reply here.
			result="{\"ErrorCode\":" + (e instanceof SQLException ? ((SQLException) e).getErrorCode() : ErrorCode.INVALID_PARAM) + "}";
			dba.rollback();
		}finally {
			if (dba != null) {
				dba.close();
			}
		}
	   return result;
	}
	
	/**
	 * 更新EDS中已存在的表记录，并且生成相应的表的更新语句！
	 * @param request
	 * @return
	 */
	private String modifyTable(HttpServletRequest request) {		
		DBAccess dba = new DBAccess();
		
		try {
			dba.startTransaction();
			String tableId = request.getParameter("tableId");	
			// Only SQLException is caught below, so a missing or non-numeric tableId makes this
			// NumberFormatException leave the method.
			int tid = new Integer(tableId).intValue();
			// The data-source name is looked up from the table id rather than read from the
			// request.
			String dsName = cm.getDSName(tid, dba);
			String data = request.getParameter("data");
			JSONObject json = JSONObject.fromObject(data);
			String tname = json.getString("name");
			String tableAlias = json.getString("alias");
			String tableComment = json.getString("comment");

			cm.updateTableEds(tname,tableAlias,tableComment,tid,dba);
			
			JSONArray ja = (JSONArray)json.get("addFields");	
			JSONArray jc = (JSONArray)json.get("changeFields");
			JSONArray jd = (JSONArray)json.get("deleteFields");
			JSONArray jra = (JSONArray)json.get("addRelations");
			JSONArray jrc = (JSONArray)json.get("changeRelations");
			JSONArray jrd = (JSONArray)json.get("deleteRelations");

			// All six change lists go into a single call, so field and relation changes share one
			// transaction.
			cm.modifyFieldAndRelation(ja, jc, jd, jra, jrc, jrd, tname, tid, dsName, dba);
			
			dba.endTransaction();
			result="{\"ErrorCode\":0}";
		} catch (SQLException e) {
			e.printStackTrace();
			result="{\"ErrorCode\":" + e.getErrorCode() + "}";
			dba.rollback();
		}finally {
			if (dba != null) {
				dba.close();
			}
		}
		return result;
	}
	
	/**
	 * 向EDS删除表
	 * @param request
	 * @return
	 */
	private String deleteTable(HttpServletRequest request) {	
		DBAccess dba = new DBAccess();		
		try {
			dba.startTransaction();
			String id = request.getParameter("tableId");	
			String dataSourceName = Base64Util.Base64Decode("dataSourceName",request);
			String modelName = Base64Util.Base64Decode("modelName",request);
			int tid = Integer.parseInt(id);
			// After this step deletedIds holds only the id of this table.
			deletedIds.clear();
			deletedIds.add(new Integer(tid));
			cm.deleteEDSTable(tid, dataSourceName, modelName, dba);
			dba.commit();
			dba.endTransaction();
			result="{\"ErrorCode\":0}";
		} catch (SQLException e) {
			e.printStackTrace();
			result="{\"ErrorCode\":" + e.getErrorCode() + "}";
			dba.rollback();
		}finally {
			if (dba != null) {
				dba.close();
			}
		}
	   return result;
	}

	/**
	 * 对数据进行处理：增、改、删
	 * @param request
	 * @return
	 */
	private String inputData(HttpServletRequest request) {	
		DBAccess dba = new DBAccess();		
		try {
			dba.startTransaction();
			String tableId = request.getParameter("tableId");	
			int tid = new Integer(tableId).intValue();
			// The table name is looked up from the id, so the client sends only the id and the
			// data.
			String tname = cm.getTableName(tid,dba);
			String data = request.getParameter("data");
			JSONObject jsonObject = JSONObject.fromObject(data);
			// The JSON body carries three arrays under the keys new, change and delete, which are
			// passed together with the request to cm.getInput.
			JSONArray jan = (JSONArray)jsonObject.get("new");
			JSONArray jac = (JSONArray)jsonObject.get("change");
			JSONArray jad = (JSONArray)jsonObject.get("delete");

			cm.getInput(jan, jac, jad, tname, tid, dba, request);

			dba.endTransaction();
			result="{\"ErrorCode\":0}";
		} catch (Exception e) {
			e.printStackTrace();
			result="{\"ErrorCode\":"+(e instanceof SQLException ? ((SQLException) e).getErrorCode() : ErrorCode.INVALID_PARAM)+"}";
			dba.rollback();
		}finally {
			if (dba != null) {
				dba.close();
			}
		}
	   return result;
	}
		
}
