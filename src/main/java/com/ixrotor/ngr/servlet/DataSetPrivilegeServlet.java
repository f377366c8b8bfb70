/*
 * Routes a numeric action parameter to PrivilegeService. Action 1 saves a user's relations, 2
 * returns the current user's relations as JSON, and 3 grants default privileges on a dataset. Only
 * action 2 produces a body; the others and unknown numbers write an empty string.
 */
package com.ixrotor.ngr.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataSetPrivilegeServlet extends HttpServlet {

	
	public static final int SET_USER_RELATION = 1;
	public static final int GET_USER_RELATION = 2;
	public static final int SET_DEFAULT_PRIV = 3;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String rlt = "";
		String act = req.getParameter("action");
		// A missing or empty action returns without writing anything. Non-numeric text makes
		// parseInt throw NumberFormatException.
		if(act==null||"".equals(act)){
			return;
		}
		int action = Integer.parseInt(act);
		if(action==SET_USER_RELATION){
			PrivilegeService.setUserRelation(req);
		}else if(action==GET_USER_RELATION){
			rlt = PrivilegeService.getUserRelation(req);
		}else if(action==SET_DEFAULT_PRIV){
			PrivilegeService.setDsDefaultPriv(req);
		}
		writeResponse(req, resp, rlt);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}


	/**
	 * 返回参数
	 * 
	 * @param req
	 * @param resp
	 * @param rlt
	 */
	private void writeResponse(HttpServletRequest req, HttpServletResponse resp, String rlt) {
		PrintWriter pw = null;
		// An IOException from getWriter is only printed, and the writer is closed whenever it was
		// obtained.
		try {
			pw = resp.getWriter();
			pw.write(rlt);
			pw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pw != null){
				pw.close();
			}
		}
	}

}
