/*
 * Lists data sources, schemas, tables and columns for a named data source, and loads a data source
 * definition from the t_datasource table. getDataSource builds a MyDataSource from the stored
 * config and decrypts its password. getDBSchemas uses that object, while getDBFields and
 * getDBTables fetch theirs from DataSourceManager. All three set the password to its encrypted
 * form before connecting or listing. The listing methods catch every exception, print it and
 * return what was collected, possibly an empty list. Several interface methods only return an
 * empty string, zero or null, or do nothing.
 */
package com.ixrotor.ngr.data.example;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.access.UserIdentity;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.ngr.data.model.MyDataSource;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DMDBManager implements IDBManager {

	/**
	 * Module tag passed to the logger when getDataSource fails.
	 */
	private static final String MODULE_NAME="数据管理模块";
	
	private DBAccess dbAccess = new DBAccess();

	@Override
	public List<String> getDBFields(HttpServletRequest request, String dataSourceName, String schemaName, String tableName) {
		// A set drops duplicate column names, so the returned list has no repeats and no fixed
		// order.
		HashSet<String> fields = new HashSet<>();
		// The "all" choice or an empty schema is turned into null before being passed on as the
		// schema argument; a null schema stays null.
		if("全部"==schemaName || "全部".equals(schemaName) || "".equals(schemaName)){
			schemaName = null;
		}
		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
		try {
			// An unknown data source name yields an empty list rather than an error.
			if(dataSource!=null){
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				RQConnection localRQConnection =dataSource.getARQConnect();
				try {
					Vector columnVector = localRQConnection.listColumnNames(tableName,schemaName);
					for(int i=0; i<columnVector.size();i++) {
						fields.add(columnVector.get(i).toString());
					}
				} finally {
					// Closing in finally releases the connection even when listing columns throws.
					if(!localRQConnection.isClosed()){
						localRQConnection.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<String>(fields);
	}

	@Override
	public List<String> getDBSchemas(HttpServletRequest request, String dataSourceName) {
		List<String> schemas = new ArrayList<String>();
		try {
			//默认的方法调用
			DataSource dataSrc = getDataSource(dataSourceName);
			// getDataSource returns null for a missing name or on failure, so this call then
			// throws NullPointerException, which the catch turns into an empty schema list.
			dataSrc.setPassword(PwdUtils.encrypt(dataSrc.getPassword()));
			RQConnection rqConn = dataSrc.getARQConnect();
			try {
				schemas.addAll(rqConn.listSchemas());
			} finally {
				//为了提高系统的性能，一定要将申请的资源关闭归还
				if(!rqConn.isClosed()){
					rqConn.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schemas;
	}

	@Override
	public List<String> getDBTables(HttpServletRequest request, String dataSourceName, String schemaName) {
		if("".equals(schemaName) || "全部".equals(schemaName)){
			schemaName = null;
		}
		
		HashSet<String> tables = new HashSet<>();
		DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
		if(dataSource!=null){
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		}
		try {
			//数据源为OLAP时不查询表
			if(dataSource!=null && !dataSource.isOLAP()){
				DataSourceManager dsm = new DataSourceManager();
				Vector tableVector = dsm.getTableByDs(dataSourceName,schemaName);
				for(int i=0; i<tableVector.size();i++) {
					String tableNameString = (String) tableVector.get(i);
					tables.add(tableNameString);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<String>(tables);
	}

	@Override
	public DataSource getDataSource(String name) {
		MyDataSource dataSrc = null;
		try {
			String sql = "SELECT * FROM t_datasource WHERE name=?";
			String[] params = new String[1];
			params[0] = name;
			// Only the first row with this name is used; no row leaves dataSrc null.
			ResultSet rs = dbAccess.executeQuery(sql, Arrays.asList(params));
			try {
				if (rs.next()) {
					String dsConfig = rs.getString("config");
					//根据配置创建数据源对象
					dataSrc = new MyDataSource(dsConfig);
					dataSrc.setName(rs.getString("name"));
					//对密码进行解密
					dataSrc.setPassword(PwdUtils.decrypt(dataSrc.getPassword()));
				}
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			// Any failure, such as a bad config or a failed decryption, returns null and logs the
			// message under MODULE_NAME.
			dataSrc = null;
			GEZLoggerManager.log(MODULE_NAME,GEZLoggerManager.LOGLEVEL_ERROR,e.getMessage());
		}
		return dataSrc;
	}

	@Override
	public List<String> getDataSources(HttpServletRequest request) {
		List<String> rlt = new ArrayList<String>();
		try {
			// If this throws, the empty list created above is returned.
			rlt = DataSourceManager.getDataSourceNames();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}

	@Override
	public void release() {
		//注意事项：用户需要在此方法中手工释放DBAccess
		if (dbAccess != null) {
			dbAccess.close();
		}
	}

	@Override
	public String getTablesDataFilter(String dataSourceName, String schemaName,
			String tableName, UserIdentity userIdentity) throws Exception {
		return "";
	}

	@Override
	public int getOrgIdByUserId(String userId) {
		return 0;
	}

	@Override
	public List<Integer> getRoleIdByUserId(String userId) {
		return null;
	}

	@Override
	public List<String> getTableRelation(String dataSourceName,
			String schemaName, String tableName) {
		return null;
	}

	@Override
	public String getUserId(HttpServletRequest req) {
		return "";
	}
	
	
	public static void main(String[] args) {
		// Prints the columns of table t_user in data source "test1" with an empty schema, using
		// FileDBManager rather than this class.
		FileDBManager fdm = new FileDBManager();
		List<String> fields = fdm.getDBFields(null, "test1", "", "t_user");
		Iterator<String> iter = fields.iterator();
		while(iter.hasNext()){
			System.out.println(iter.next());
		}
	}

	@Override
	public void addTableColumnEditStyle(String dataSourceName,
			String schemaName, String tableName, String columnName,
			String editor, String editorArg, String editorConfig,
			String editorConfigArg) {
		
	}

	@Override
	public String getTableColumnEditStyle(String dataSource,
			String schemaName, String tableName, String fieldName) {
		return null;
	}
}
