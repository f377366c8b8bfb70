/*
 * Reads an organisation's granted datasources, datasets and dataset fields from three privilege
 * tables, filtered by org id and privilege symbol. Each query opens its own DBAccess, builds the
 * SQL by concatenation with escaped string values, collects one column and closes the connection
 * in finally. On any exception the trace is printed and the rows read so far are returned.
 */
package com.ixrotor.ngr.data;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class UnInheritStrategy implements IStrategy {

	// 转义 SQL 字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubling quotes keeps a value inside its literal: O'Brien is sent as 'O''Brien'. A null
		// value returns null, which concatenates as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	public List queryDatasets(int orgId, String datasource, int privSymbol) {
		DBAccess dba = null;
		List list = new ArrayList();
		try {
			dba = new DBAccess();
			// orgId and privSymbol are ints, so only the string parameters need escaping.
			String sql = "select dataset_name from t_org_dataset_privilege where org_id=" + orgId + " and datasource_name='" + escapeSql(datasource) + "' and privilege_symbol=" + privSymbol;
			ResultSet rs = dba.executeQuery(sql);
			while (rs.next()) {
				list.add(rs.getString("dataset_name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return list;
	}

	public List queryDatasource(int orgId, int privSymbol) {
		DBAccess dba = null;
		List list = new ArrayList();
		try {
			dba = new DBAccess();
			String sql = "SELECT datasource_name FROM t_org_datasource_privilege WHERE org_id=" + orgId + " AND privilege_symbol=" + privSymbol;
			ResultSet rs = dba.executeQuery(sql);
			while (rs.next()) {
				list.add(rs.getString("datasource_name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return list;
	}

	public List queryFields(int orgId, String datasource, String datasetname, int privSymbol) {
		DBAccess dba = null;
		List list = new ArrayList();
		try {
			dba = new DBAccess();
			String sql = "SELECT field_name FROM t_org_dataset_field_privilege WHERE org_id=" + orgId + " AND datasource_name='" + escapeSql(datasource) + "' AND dataset_name='" + escapeSql(datasetname) + "' AND privilege_symbol=" + privSymbol;
			ResultSet rs = dba.executeQuery(sql);
			while (rs.next()) {
				list.add(rs.getString("field_name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return list;
	}
}
