// Stand-in for the outside reporting engine/platform: resource type of a t_res row.
package com.runqian.mis2.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ResUtil {

	/** The res_type of the resource, or 0 when it cannot be read. */
	public static int getResType(int resId) {
		DBAccess dba = new DBAccess();
		try {
			List params = new ArrayList();
			params.add(Integer.valueOf(resId));
			ResultSet rs = dba.executeQuery("select res_type from t_res where res_id=?", params);
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dba.close();
		}
		return 0;
	}
}
