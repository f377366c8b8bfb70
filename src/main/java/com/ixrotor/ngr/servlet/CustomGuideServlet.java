/*
 * Serves lookup lists: the action parameter selects one of seven fixed queries, which runs on a
 * connection from a named data source. Each query method turns its rows into one string, joining
 * fields with CONNECTORSTRING and records with SPLITSTRING. doGet writes that string as the UTF-8
 * response body. SQL failures are wrapped in RuntimeException, which doGet turns into HTTP 500
 * with no body. The data source is closed in doGet's finally block on both the success and the
 * error path.
 */
package com.ixrotor.ngr.servlet;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.data.managers.DataSourceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomGuideServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Marks the boundary between records. Each query method removes the trailing one before
	 * returning.
	 */
	public static final String SPLITSTRING = "_|_";
	/**
	 * Joins the fields within one record.
	 */
	public static final String CONNECTORSTRING = "-_-";

	public static final String ACTION_KM = "1";// 取科目信息
	public static final String ACTION_COMPANY = "2";// 取公司信息
	public static final String ACTION_CAREERLINE = "3";// 取业务线信息
	public static final String ACTION_AREA = "4";// 取地区信息
	public static final String ACTION_SUBAREA = "5";// 取子地区信息
	public static final String ACTION_PROJECT = "6";// 取项目信息
	public static final String ACTION_SERVICETYPE = "7";// 取服务类型信息

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String result = "";
		String action = request.getParameter("action");
		// The name is read from the request through Base64Util and then looked up in
		// DataSourceManager.
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));

		Connection conn;
		// Any exception here, including the RuntimeException the query methods throw for SQL
		// errors, ends the request with status 500 before anything is written. The finally block
		// still closes the data source first.
		try {
			conn = dataSource.getConnection();
			if (ACTION_KM.equals(action)) {
				result = queryKm(conn);
			} else if (ACTION_COMPANY.equals(action)) {
				result = queryCompany(conn);
			} else if (ACTION_CAREERLINE.equals(action)) {
				result = queryCareerline(conn);
			} else if (ACTION_AREA.equals(action)) {
				result = queryArea(conn);
			} else if (ACTION_SUBAREA.equals(action)) {
				result = querySubarea(conn);
			} else if (ACTION_PROJECT.equals(action)) {
				result = queryProject(conn);
			} else if (ACTION_SERVICETYPE.equals(action)) {
				result = queryServiceType(conn);
			} else {
				// With assertions disabled, an unknown or missing action leaves result empty, so
				// an empty body is sent with status 200.
				assert false : "未知的action类型!";
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally {
			if (dataSource != null) {
				dataSource.close();
			}
		}
		// Reached only after a successful query, so the content type and the body are written
		// together.
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter write = response.getWriter();
		write.print(result);

		write.close();
	}

	/**
	 * 查询科目信息(kmid,kmname,fathername)
	 * 
	 * @param conn
	 * @return
	 */
	private String queryKm(Connection conn) {
		String rlt = "";
		StringBuffer sb = new StringBuffer();
		String sql = "select * from km";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// Each row becomes Kmname-_-kmid-_-Fathername plus the record separator. JDBC column
			// labels are case-insensitive, so the mixed-case names still match.
			while (rs.next()) {
				String Kmid = rs.getString("kmid");
				String Kmname = rs.getString("Kmname");
				String Fathername = rs.getString("Fathername");
				// A SQL NULL column is appended as the text null, because StringBuffer.append
				// writes that for a null String.
				sb.append(Kmname);
				sb.append(CONNECTORSTRING);
				sb.append(Kmid);
				sb.append(CONNECTORSTRING);
				sb.append(Fathername);
				sb.append(SPLITSTRING);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeResources(rs, ps);
		}

		// Drops the trailing separator. For example, rows A and B build A_|_B_|_, and cutting
		// SPLITSTRING.length() (3) characters leaves A_|_B. No rows leave the result empty.
		if (sb.length() > 0) {
			rlt = sb.substring(0, sb.length() - SPLITSTRING.length());
		}
		return rlt;
	}

	/**
	 * 查询公司信息(公司编号,公司名称)
	 * 
	 * @param conn
	 * @return
	 */
	private String queryCompany(Connection conn) {
		String rlt = "";
		StringBuffer sb = new StringBuffer();
		String sql = "select  distinct lecode,companyname from coa";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String lecode = rs.getString("lecode");
				String companyname = rs.getString("companyname");
				// Records are companyname-_-lecode-_-companyname, repeating the name in the third
				// field so they have three fields like queryKm's records.
				sb.append(companyname);
				sb.append(CONNECTORSTRING);
				sb.append(lecode);
				sb.append(CONNECTORSTRING);
				sb.append(companyname);
				sb.append(SPLITSTRING);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeResources(rs, ps);
		}
		if (sb.length() > 0) {
			rlt = sb.substring(0, sb.length() - SPLITSTRING.length());
		}
		return rlt;
	}

	/**
	 * 查询业务线信息
	 * 
	 * @param conn
	 * @return
	 */
	private String queryCareerline(Connection conn) {
		String rlt = "";
		StringBuffer sb = new StringBuffer();
		String sql = "select distinct L from coa";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String L = rs.getString("L");
				// Single-field records, so no CONNECTORSTRING is used. The distinct query yields
				// each L value once.
				sb.append(L);
				sb.append(SPLITSTRING);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeResources(rs, ps);
		}
		if (sb.length() > 0) {
			rlt = sb.substring(0, sb.length() - SPLITSTRING.length());
		}
		return rlt;
	}

	/**
	 * 查询地区信息
	 * 
	 * @param conn
	 * @return
	 */
	private String queryArea(Connection conn) {
		String rlt = "";
		StringBuffer sb = new StringBuffer();
		String sql = "select distinct Region from coa";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String Region = rs.getString("Region");
				sb.append(Region);
				sb.append(SPLITSTRING);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeResources(rs, ps);
		}
		if (sb.length() > 0) {
			rlt = sb.substring(0, sb.length() - SPLITSTRING.length());
		}
		return rlt;
	}

	/**
	 * 查询子地区信息
	 * 
	 * @param conn
	 * @return
	 */
	private String querySubarea(Connection conn) {
		String rlt = "";
		StringBuffer sb = new StringBuffer();
		String sql = "select distinct OPS1 from coa";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String Ops1 = rs.getString("OPS1");
				sb.append(Ops1);
				sb.append(SPLITSTRING);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeResources(rs, ps);
		}
		if (sb.length() > 0) {
			rlt = sb.substring(0, sb.length() - SPLITSTRING.length());
		}
		return rlt;
	}

	/**
	 * 查询项目信息
	 * 
	 * @param conn
	 * @return
	 */
	private String queryProject(Connection conn) {
		String rlt = "";
		StringBuffer sb = new StringBuffer();
		String sql = "select distinct pccode,pcc from coa";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String pcc = rs.getString("pcc");
				String pccode = rs.getString("pccode");
				// Two-field records with the name first: pcc-_-pccode.
				sb.append(pcc);
				sb.append(CONNECTORSTRING);
				sb.append(pccode);
				sb.append(SPLITSTRING);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeResources(rs, ps);
		}
		if (sb.length() > 0) {
			rlt = sb.substring(0, sb.length() - SPLITSTRING.length());
		}
		return rlt;
	}

	/**
	 * 查询服务类型信息
	 * 
	 * @param conn
	 * @return
	 */
	private String queryServiceType(Connection conn) {
		String rlt = "";
		StringBuffer sb = new StringBuffer();
		String sql = "select distinct seg,Desc1 from xaracn_glseg4";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String Desc1 = rs.getString("Desc1");
				String Seg = rs.getString("seg");
				// Two-field records with the description before the code: Desc1-_-seg, read from
				// xaracn_glseg4 rather than coa.
				sb.append(Desc1);
				sb.append(CONNECTORSTRING);
				sb.append(Seg);
				sb.append(SPLITSTRING);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeResources(rs, ps);
		}
		if (sb.length() > 0) {
			rlt = sb.substring(0, sb.length() - SPLITSTRING.length());
		}
		return rlt;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, resp);
	}

	/**
	 * 关闭资源,包括ps和rs
	 * 
	 * @param rs
	 * @param ps
	 */
	private void closeResources(ResultSet rs, PreparedStatement ps) {
		// 关闭记录集
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// The statement is closed after its result set even if that close failed, since both
		// failures are only printed.
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
