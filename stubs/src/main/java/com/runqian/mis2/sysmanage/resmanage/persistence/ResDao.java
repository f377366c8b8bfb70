// Stand-in for the outside reporting engine/platform: reads a resource of t_res.
package com.runqian.mis2.sysmanage.resmanage.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.util.DBAccess;

public class ResDao {

	public ResInfo getResInfoVO(String resId, DBAccess dba) throws SQLException {
		ResInfo info = new ResInfo();
		List params = new ArrayList();
		params.add(resId);
		ResultSet rs = dba.executeQuery("select res_json from t_res where res_id=?", params);
		if (rs.next()) {
			info.setResJson(rs.getString(1));
		}
		rs.close();
		return info;
	}
}
