/*
 * Inserts a leaf resource row and a grant row for its creator inside one DBAccess transaction,
 * taking the new id from the current largest id in t_res.
 */
package com.fendavik.resource.service;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.fendavik.res.ResourceDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Creates resource-centre entries.
 */
public class DefaultResourceService {

	/**
	 * Adds a leaf resource (t_res) and gives its creator all rights on it (rt_userres), in one
	 * transaction. Keys of params: fatherId, order, inherited, gradePath, creator, type, name,
	 * description, createDate, modifyDate, resJson and, optionally, serverPath.
	 */
	public void add(Map<String, Object> params) throws SQLException {
		// The id is read before the transaction starts, through its own DBAccess; e.g. a largest
		// res_id of 41 gives 42.
		int resId = ResourceDAO.getResourceID();
		String creator = (String) params.get("creator");
		List<Object> values = new ArrayList<Object>();
		values.add(Integer.valueOf(resId));
		// The numeric keys arrive as text and are parsed here, so a null or non-digit value throws
		// NumberFormatException before anything is written.
		values.add(Integer.valueOf((String) params.get("order")));
		values.add(Integer.valueOf((String) params.get("fatherId")));
		values.add(Integer.valueOf((String) params.get("type")));
		values.add(params.get("name"));
		values.add(params.get("description"));
		values.add(creator);
		values.add(params.get("gradePath"));
		values.add(params.get("inherited"));
		values.add(params.get("createDate"));
		values.add(params.get("modifyDate"));
		values.add(params.get("resJson"));
		values.add(params.get("serverPath"));
		// The 13 placeholders take the values list in order, and Res_IsLeaf, sys_statu and
		// res_showleaf are fixed at 1, so the list and the column list must change together.
		String sql = "insert into t_res(Res_ID,Res_Order,Res_FatherID,Res_Type,Res_Name,Res_Des,Res_IsLeaf,Res_Creator,"
				+ "res_gradepath,sys_statu,res_isinherit,res_showleaf,res_createdate,res_modifydate,res_json,res_server_path)"
				+ " values(?,?,?,?,?,?,1,?,?,1,?,1,?,?,?,?)";
		List<Object> grant = new ArrayList<Object>();
		grant.add(creator);
		grant.add(Integer.valueOf(resId));
		DBAccess dba = new DBAccess();
		try {
			dba.startTransaction();
			dba.executeUpdate(sql, values);
			dba.executeUpdate("insert into rt_userres(User_ID,Res_ID,privType,noPrivType,sys_statu) values(?,?,31,0,1)", grant);
			dba.commit();
			dba.endTransaction();
		} catch (SQLException e) {
			// A failure of either insert undoes both before the exception is passed on.
			dba.rollback();
			throw e;
		} finally {
			dba.close();
		}
	}
}
