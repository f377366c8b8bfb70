/*
 * Answers who holds a privilege on a named object. Each method runs one parameterized query
 * against a table for one grantee kind (user, org or role) and one level (data source, dataset,
 * table, table field or dataset field), and collects one id column as strings. Every call opens
 * its own DBAccess and closes it in finally, so no state is held between calls. Data source
 * lookups Base64-decode the name first, table and dataset lookups bind plain names, and field
 * lookups split one comma-joined string into their key parts.
 */
package com.ixrotor.ngr.data.util;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.util.Base64Util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Each method returns the user, org or role ids that have privilege_symbol=1 on a data source,
 * dataset, table or field, read as strings. Database errors are thrown to the caller instead
 * of being returned as an empty or partial list.
 */
public class GetPrivilete {
	
	/**
	 * Decodes the Base64 name before binding, so callers pass the encoded form and the decoded
	 * text must equal datasource_name exactly. Rows are read by the org_id column even though the
	 * query selects every column. No match yields an empty list, never null.
	 */
	public List getDataSourcePriOrg(String dsName){
		dsName = Base64Util.Base64Decode(dsName);
		List orgList = new ArrayList();
		String sql = "select * from t_org_datasource_privilege where datasource_name=? and privilege_symbol=1";
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			paramList.add(dsName);
			rs = dba.executeQuery(sql,paramList);
			
			while(rs.next()){
				orgList.add(rs.getString("org_id"));
			}	
		}catch(Exception e){
			// Any failure, including a checked SQL exception, is wrapped in an unchecked
			// RuntimeException so the method needs no throws clause; finally still closes dba.
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return orgList;
	}
	
	/**
	 * Same flow as the org lookup against the role table, collecting role_id after decoding the
	 * name from Base64.
	 */
	public List getDataSourcePriRole(String dsName){
		dsName = Base64Util.Base64Decode(dsName);
		List roleList = new ArrayList();
		String sql = "select * from t_Role_datasource_privilege where datasource_name=? and privilege_symbol=1";
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			paramList.add(dsName);
			rs = dba.executeQuery(sql,paramList);
			
			while(rs.next()){
				roleList.add(rs.getString("role_id"));
			}	
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return roleList;
	}
	
	/**
	 * Same flow for users, collecting user_id for the decoded data source name.
	 */
	public List getDataSourcePriUser(String dsName){
		dsName = Base64Util.Base64Decode(dsName);
		List userList = new ArrayList();
		String sql = "select * from t_user_datasource_privilege where datasource_name=? and privilege_symbol=1";
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			paramList.add(dsName);
			rs = dba.executeQuery(sql,paramList);
			
			while(rs.next()){
				userList.add(rs.getString("user_id"));
			}	
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return userList;
	}

	/**
	 * Unlike the data source lookups, names are bound as given with no Base64 decoding. Parameters
	 * are added in placeholder order, data source then dataset; swapping them would silently match
	 * nothing. With no ORDER BY, list order is whatever the database returns, and duplicate rows
	 * give duplicate ids.
	 */
	public List getDatasetPriUser(String datasourceName,String datasetName) {
		List userList = new ArrayList();
		String sql = "select user_id from t_user_dataset_privilege where datasource_name=?  and dataset_name=? and privilege_symbol=1";
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			paramList.add(datasourceName);
			paramList.add(datasetName);
			rs = dba.executeQuery(sql,paramList);
			
			while(rs.next()){
				userList.add(rs.getString("user_id"));
			}	
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return userList;
	}
		
	/**
	 * Org counterpart of the dataset user lookup, with the same parameter order and error
	 * wrapping.
	 */
	public List getDatasetPriOrg(String datasourceName,String datasetName) {
		List orgList = new ArrayList();
		String sql = "select org_id from t_org_dataset_privilege where datasource_name=?  and dataset_name=? and privilege_symbol=1";
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			paramList.add(datasourceName);
			paramList.add(datasetName);
			rs = dba.executeQuery(sql,paramList);
			
			while(rs.next()){
				orgList.add(rs.getString("org_id"));
			}	
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return orgList;
	}
		
	/**
	 * Role counterpart, collecting role_id for the data source and dataset pair.
	 */
	public List getDatasetPriRole(String datasourceName,String datasetName) {
		List roleList = new ArrayList();
		String sql = "select role_id from t_role_dataset_privilege where datasource_name=?  and dataset_name=? and privilege_symbol=1";
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			paramList.add(datasourceName);
			paramList.add(datasetName);
			rs = dba.executeQuery(sql,paramList);
			
			while(rs.next()){
				roleList.add(rs.getString("role_id"));
			}	
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return roleList;
	}
	
	/**
	 * Binds data source, mode and table in that order. The mode is bound unchanged, so unlike the
	 * table field lookups a "null" mode is not rewritten here.
	 */
	public List getTablePriRole(String datasourceName, String modeName,
			String tableName) {
		List roleList = new ArrayList();
		String sql = "select role_id from t_role_table_privilege where  datasource_name =? and mode_name=? and table_name=?  and privilege_symbol=1";
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			paramList.add(datasourceName);
			paramList.add(modeName);
			paramList.add(tableName);
			rs = dba.executeQuery(sql,paramList);
			
			while(rs.next()){
				roleList.add(rs.getString("role_id"));
			}	
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return roleList;
	}
	
	/**
	 * Org version of the table lookup with the same three-part key.
	 */
	public List getTablePriOrg(String datasourceName, String modeName,
			String tableName) {
		List orgList = new ArrayList();
		String sql = "select org_id from t_org_table_privilege where  datasource_name =? and mode_name=? and table_name=?  and privilege_symbol=1";
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			paramList.add(datasourceName);
			paramList.add(modeName);
			paramList.add(tableName);
			rs = dba.executeQuery(sql,paramList);
			
			while(rs.next()){
				orgList.add(rs.getString("org_id"));
			}	
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return orgList;
	}

	/**
	 * User version of the table lookup; an empty list means no user row matched all three names.
	 */
	public List getTablePriUser(String datasourceName, String modeName,
			String tableName) {
		List userList = new ArrayList();
		String sql = "select user_id from t_user_table_privilege where  datasource_name =? and mode_name=? and table_name=?  and privilege_symbol=1";
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		try{
			dba = new DBAccess();
			paramList.add(datasourceName);
			paramList.add(modeName);
			paramList.add(tableName);
			rs = dba.executeQuery(sql,paramList);
			
			while(rs.next()){
				userList.add(rs.getString("user_id"));
			}	
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(dba!=null){
				dba.close();
			}
		}
		return userList;
	}

	// fieldName: "datasource,mode,table,field"; a mode of "null" means all modes
	public List getTableFieldPriUser(String fieldName) throws Exception {
		// Needs at least four comma-separated parts: fewer throws ArrayIndexOutOfBoundsException
		// before any connection opens, and parts past the fourth are ignored. A name that itself
		// contains a comma shifts every later part.
		String [] names = fieldName.split(",");
		// The substitution happens before binding, so "ds1,null,t1,c1" binds ds1, 全部, t1, c1 and
		// matches only rows whose mode_name holds that literal.
		if("null".equals(names[1])){
			names[1] = "全部";
		}
		List userList = new ArrayList();
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		paramList.add(names[0]);
		paramList.add(names[1]);
		paramList.add(names[2]);
		paramList.add(names[3]);
		String sql = "select user_id from t_user_table_field_privilege where  datasource_name =? and mode_name=? and table_name=?  and field_name=?  and privilege_symbol=1";
		try{
			dba = new DBAccess();
			rs = dba.executeQuery( sql, paramList );
			while ( rs.next() ) {
				userList.add( rs.getString( "user_id" ) );
			} 
		}catch ( Exception e ) {
			// Rethrows the original exception unchanged, unlike the table and dataset lookups that
			// wrap it, so callers must handle the checked Exception; finally still closes dba.
			throw e;
		}finally{
			if ( dba != null ) {
				dba.close();
			} 
		}
		return userList;
	}
	
	// fieldName: "datasource,mode,table,field"; a mode of "null" means all modes
	public List getTableFieldPriOrg(String fieldName) throws Exception {
		// Org version: same split, same "null" mode substitution and same four-part key,
		// collecting org_id.
		String [] names = fieldName.split(",");
		if("null".equals(names[1])){
			names[1] = "全部";
		}
		List orgList = new ArrayList();
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		paramList.add(names[0]);
		paramList.add(names[1]);
		paramList.add(names[2]);
		paramList.add(names[3]);
		String sql = "select org_id from t_org_table_field_privilege where  datasource_name =? and mode_name=? and table_name=?  and field_name=?  and privilege_symbol=1";
		try{
			dba = new DBAccess();
			rs = dba.executeQuery( sql, paramList );
			while ( rs.next() ) {
				orgList.add( rs.getString( "org_id" ) );
			} 
		}catch ( Exception e ) {
			throw e;
		}finally{
			if ( dba != null ) {
				dba.close();
			} 
		}
		return orgList;
	}

	// fieldName: "datasource,mode,table,field"; a mode of "null" means all modes
	public List getTableFieldPriRole(String fieldName) throws Exception {
		// Role version of the same four-part table field lookup, collecting role_id.
		String [] names = fieldName.split(",");
		if("null".equals(names[1])){
			names[1] = "全部";
		}
		List roleList = new ArrayList();
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		paramList.add(names[0]);
		paramList.add(names[1]);
		paramList.add(names[2]);
		paramList.add(names[3]);
		String sql = "select role_id from t_role_table_field_privilege where  datasource_name =? and mode_name=? and table_name=?  and field_name=?  and privilege_symbol=1";
		try{
			dba = new DBAccess();
			rs = dba.executeQuery( sql, paramList );
			while ( rs.next() ) {
				roleList.add( rs.getString( "role_id" ) );
			} 
		}catch ( Exception e ) {
			throw e;
		}finally{
			if ( dba != null ) {
				dba.close();
			} 
		}
		return roleList;
	}

	// fieldName: "datasource,dataset,field"
	public List getDatasetFieldPriUser(String fieldName) throws Exception {
		// Needs at least three comma-separated parts, and fewer throws before any connection
		// opens. The "null" check applies to the second part, which here is the dataset, so
		// "ds1,null,c1" binds ds1, 全部, c1.
		String [] names = fieldName.split(",");
		if("null".equals(names[1])){
			names[1] = "全部";
		}
		List userList = new ArrayList();
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		paramList.add(names[0]);
		paramList.add(names[1]);
		paramList.add(names[2]);
		String sql = "select * from t_user_dataset_field_privilege  where  datasource_name =? and dataset_name=? and field_name=?  and privilege_symbol=1";
	try{
			dba = new DBAccess();
			rs = dba.executeQuery( sql, paramList );
			while ( rs.next() ) {
				userList.add( rs.getString( "user_id" ) );
			} 
		}catch ( Exception e ) {
			// Rethrown as is, so the checked exception reaches the caller.
			throw e;
		}finally{
			if ( dba != null ) {
				dba.close();
			} 
		}
		return userList;
	}
	
	// fieldName: "datasource,dataset,field"
	public List getDatasetFieldPriOrg(String fieldName) throws Exception {
		// Org version of the three-part dataset field lookup, with the same substitution on the
		// dataset part.
		String [] names = fieldName.split(",");
		if("null".equals(names[1])){
			names[1] = "全部";
		}
		List orgList = new ArrayList();
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		paramList.add(names[0]);
		paramList.add(names[1]);
		paramList.add(names[2]);
		String sql = "select * from t_org_dataset_field_privilege  where  datasource_name =? and dataset_name=? and field_name=?  and privilege_symbol=1";
		try{
			dba = new DBAccess();
			rs = dba.executeQuery( sql, paramList );
			while ( rs.next() ) {
				orgList.add( rs.getString( "org_id" ) );
			} 
		}catch ( Exception e ) {
			throw e;
		}finally{
			if ( dba != null ) {
				dba.close();
			} 
		}
		return orgList;
	}

	// fieldName: "datasource,dataset,field"
	public List getDatasetFieldPriRole(String fieldName) throws Exception {
		// Role version of the three-part dataset field lookup, collecting role_id.
		String [] names = fieldName.split(",");
		if("null".equals(names[1])){
			names[1] = "全部";
		}
		List roleList = new ArrayList();
		List paramList = new ArrayList();
		DBAccess dba = null;
		ResultSet rs = null;
		paramList.add(names[0]);
		paramList.add(names[1]);
		paramList.add(names[2]);
		String sql = "select * from t_role_dataset_field_privilege  where  datasource_name =? and dataset_name=? and field_name=?  and privilege_symbol=1";
		try{
			dba = new DBAccess();
			rs = dba.executeQuery( sql, paramList );
			while ( rs.next() ) {
				roleList.add( rs.getString( "role_id" ) );
			} 
		}catch ( Exception e ) {
			throw e;
		}finally{
			if ( dba != null ) {
				dba.close();
			} 
		}
		return roleList;
	}
	
}
