package com.ixrotor.fendavik.res;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Resource-centre records (table t_res).
 */
public class ResourceDAO {

	/**
	 * Next free resource id: the largest res_id plus 1.
	 */
	public static int getResourceID() throws SQLException {
		DBAccess dba = new DBAccess();
		try {
			ResultSet rs = dba.executeQuery("select max(res_id) from t_res");
			rs.next();
			return rs.getInt(1) + 1;
		} finally {
			dba.close();
		}
	}
}
