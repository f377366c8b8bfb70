/*
 * Static helpers that read and write the dataset catalogue in t_dataset, column display settings
 * in rt_ngr_dsfielddisplay and table relations in tableRelations. They also work out which
 * datasets, tables and fields a user may see by merging user, role and organisation privilege
 * rows. Methods that run SQL themselves create a DBAccess and close it in a finally block; the
 * private field-privilege helpers are the exception and use the DBAccess passed in. Most read
 * methods print errors and return an empty or null result, while the delete methods let exceptions
 * escape. Other methods build SQL text from an XML dataset definition, render relation rows as
 * HTML-bearing JSON for a grid, and write Base64-encoded parameter files under the dataset XML
 * directory.
 */
package com.ixrotor.ngr.data.managers;

import static com.ixrotor.ngr.data.TableRelationTreeGrid.escapeHtml;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.sysmanage.resmanage.persistence.ResDao;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.access.UserIdentity;
import com.ixrotor.ngr.data.model.MyDataSet;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataSetManager {
	
	public static final String MODULE_DATASET = "DataSetModule";

	/**
	 * Lists every dataset name registered for the data source in t_dataset, with no privilege
	 * filtering. Any exception is printed, and whatever names were read before it are returned.
	 */
	public static List<String> getDataSetNames(String dataSourceName){
		List<String> list = new ArrayList<String>();

		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_dataset where datasource_name = ?";
			List params = new ArrayList();
			params.add(dataSourceName);
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				String name = rs.getString("dataset_name");
				list.add(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, rs);
		}
		return list;
	}
	
	/**
	 * Builds the dataset names the user may see. It merges names granted (privilege_symbol = 1) to
	 * the user, then to each of the user's roles, then to the user's organisation, dropping
	 * duplicates. It then removes any name that has an explicit deny at user, role or organisation
	 * level. Example: the user is granted A and B, a role grants B and C, the organisation grants
	 * D, and a role denies C; the merge gives A, B, C, D and the result is A, B, D.
	 */
	public static List<String> getDataSetNames(String dataSourceName, UserIdentity userIdentity) throws Exception {
		List<String> datasetNames=new ArrayList<String>();
	    List<String> us_ds=getDataSetsByUserId(dataSourceName, ((UserInfo)userIdentity).getUserID());
		for (String us : us_ds) {
			// contains keeps only the first occurrence, so list order follows user, then role,
			// then organisation grants.
			if (!datasetNames.contains(us)) {
				datasetNames.add(us);
			}
		}
		//get ds by role
		for (Integer roleId : ((UserInfo)userIdentity).getRoleID()) {
			List<String> r_ds=getDataSetsByRoleId(dataSourceName, roleId);
			for (String rs : r_ds) {
				if (!datasetNames.contains(rs)) {
					datasetNames.add(rs);
				}
			}
		}
		//get ds by org
		List<String> os_ds=getDataSetsByOrgId(dataSourceName, ((UserInfo)userIdentity).getOrgID());
		for (String os : os_ds) {
			if (!datasetNames.contains(os)) {
				datasetNames.add(os);
			}		
		}
		
		// Names to drop are collected first and removed afterwards, so removals do not shift the
		// index loop over datasetNames. Each check runs one query for the user, one per role and
		// one for the organisation, stopping at the first deny.
		List<String> delDataSets = new ArrayList<String>();
		for (int i = 0; i < datasetNames.size(); i++) {
			String ds_name = datasetNames.get(i);
			if (!checkDataSetPrivilege(ds_name, userIdentity, dataSourceName)) {
				delDataSets.add(ds_name);
			}
		}
		for (int i = 0; i < delDataSets.size(); i++) {
			String delDataSetName = delDataSets.get(i);
			// remove(Object) drops the first equal entry, and that is the only one because the
			// list has no duplicates.
			datasetNames.remove(delDataSetName);
		}
		return datasetNames;
	}
	
	/**
	 * 验证数据集是否被 特殊用户、角色、组织特殊禁用
	 * @param ds_name 数据集名称
	 * @param userIdentity
	 * @param dataSourceName 数据源名称
	 * @return
	 */
	private static boolean checkDataSetPrivilege(String ds_name, UserIdentity userIdentity, String dataSourceName){
		boolean rlt = false;
		String u_id = ((UserInfo)userIdentity).getUserID();
		List roles = ((UserInfo)userIdentity).getRoleID();
		int org_id = ((UserInfo)userIdentity).getOrgID();
		
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		String sql = null;
		ResultSet rs = null;
		try {
			
			//先从权限用户数据集表验证 获得用户的权限情况
			sql = "select * from t_user_dataset_privilege where datasource_name=? and user_id=? and dataset_name=? and privilege_symbol = -1";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(u_id);
			params.add(ds_name);

			rs = dba.executeQuery(sql, params);
			// A user-level deny ends the check at once; role and organisation denies are consulted
			// only when the user has none.
			if(rs.next()){//如果存在 则不允许访问
				return rlt;
			}else{
				for (int i = 0; i < roles.size(); i++) {
					Object r_id_obj = roles.get(i);
					// A null role entry is replaced by -10000 so that String.valueOf does not hand
					// the text null to parseInt. A non-numeric role value throws
					// NumberFormatException, which the SQLException catch does not handle, so it
					// reaches the caller.
					int r_id_int = -10000;
					if(r_id_obj != null){
						r_id_int = Integer.parseInt(String.valueOf(r_id_obj));
					}
					sql = "select * from t_role_dataset_privilege where datasource_name=? and role_id=? and dataset_name=? and privilege_symbol = -1";
					params = new ArrayList();
					params.add(dataSourceName);
					params.add(r_id_int);
					params.add(ds_name);

					rs = dba.executeQuery(sql, params);
					if(rs.next()){//如果存在 则不允许访问
						return rlt;
					}
				}
				
				sql = "select * from t_org_dataset_privilege where datasource_name=? and org_id=? and dataset_name=? and privilege_symbol = -1";
				params = new ArrayList();
				params.add(dataSourceName);
				params.add(org_id);
				params.add(ds_name);

				rs = dba.executeQuery(sql, params);
				// Reaching this point means no user or role deny was found, so the organisation
				// result alone decides.
				if(rs.next()){
					return rlt;
				}else{
					rlt = true;
					return rlt;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(dba, ps, rs);
		}
		
		return rlt;
	}
	
	/**
	 * Merges table names from the user, role and organisation table-privilege lookups for one
	 * schema, dropping duplicates and keeping first-seen order. Unlike getDataSetNames there is no
	 * separate deny pass, because the three lookups already exclude rows whose privilege_symbol is
	 * -1.
	 */
	public static List<String> getTables(String dataSourceName, String schemaName, UserIdentity userIdentity) throws Exception {
		
		List<String> tableNames=new ArrayList<String>();
		List<String> us_ds=getTablesByUserId(dataSourceName, schemaName, ((UserInfo)userIdentity).getUserID());
		for (String us : us_ds) {
			if (!tableNames.contains(us)) {
				tableNames.add(us);
			}		
		}
		//get ds by role
		for (Integer roleId : ((UserInfo)userIdentity).getRoleID()) {
			List<String> r_ds=getTablesByRoleId(dataSourceName, schemaName, roleId);
			for (String rs : r_ds) {
				if (!tableNames.contains(rs)) {
					tableNames.add(rs);
				}
			}
		}
		//get ds by org
		List<String> os_ds=getTablesByOrgId(dataSourceName, schemaName, ((UserInfo)userIdentity).getOrgID());
		for (String os : os_ds) {
			if (!tableNames.contains(os)) {
				tableNames.add(os);
			}
		}
		return tableNames;
	}

	/**
	 * Returns every t_dataset row of the data source as a MyDataSet carrying name, type, update
	 * time and config file path, ordered by update_time. On error the rows read so far are
	 * returned, possibly none.
	 */
	public static MyDataSet[] getDataSetsByDataSourceName(String dataSourceName){
		List<DataSet> list = new ArrayList<DataSet>();

		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_dataset where datasource_name = ? order by update_time";
			List params = new ArrayList();
			params.add(dataSourceName);
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				String name = rs.getString("dataset_name");
				MyDataSet dataset = new MyDataSet(name);
				dataset.setType(rs.getString("type"));
				dataset.setUpdateTime(rs.getString("update_time"));
				dataset.setPath(rs.getString("dataset_config_file"));
				list.add(dataset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, rs);
		}
		// The list is typed as DataSet but only ever holds MyDataSet objects, so copying into a
		// MyDataSet array succeeds.
		return list.toArray(new MyDataSet[0]);

	}
	
	/**
	 * Same mapping as getDataSetsByDataSourceName, limited to dataset names that contain
	 * dataSetName.
	 */
	public static MyDataSet[] queryDataSets(String dataSourceName, String dataSetName){
		List<DataSet> list = new ArrayList<DataSet>();

		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_dataset where datasource_name = ? and dataset_name like ? order by update_time";
			List params = new ArrayList();
			params.add(dataSourceName);
			// Wrapping the name in % makes this a substring match: "sal" matches both "sales" and
			// "resale". Any % or _ inside dataSetName acts as a LIKE wildcard, and a null name
			// becomes the pattern "%null%".
			params.add("%"+dataSetName+"%");
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				String name = rs.getString("dataset_name");
				MyDataSet dataset = new MyDataSet(name);
				dataset.setType(rs.getString("type"));
				dataset.setUpdateTime(rs.getString("update_time"));
				dataset.setPath(rs.getString("dataset_config_file"));
				list.add(dataset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, rs);
		}
		return list.toArray(new MyDataSet[0]);

	}
	
	/**
	 * Returns the display setting of one dataset column as type@referDataSet@define; for example,
	 * type 1 with refer dataset deptDS and an empty define gives "1@deptDS@". If several rows
	 * match, they are concatenated with no separator between them.
	 */
	public static String getDataSetFieldShowValue(String dataSourceName, String dsName, String fieldName){
		StringBuffer json = new StringBuffer();
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from rt_ngr_dsfielddisplay where DataSource_Name = ? and DataSet_Name = ? and Column_Name = ?";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(dsName);
			params.add(fieldName);
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				String type = rs.getString("Display_Type");
				String rds = rs.getString("Display_ReferDataSet");
				String define = rs.getString("Display_Define");
				// A row with type "0" and empty refer dataset and define is skipped, so the
				// default setting yields an empty string. A null column value is appended as the
				// text null and does not count as empty here.
				if("0".equals(type) && "".equals(rds) && "".equals(define)){
					continue;
				}
				json.append(type).append("@").append(rds).append("@").append(define);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, rs);
		}
		return json.toString();
	}
	
	/**
	 * Variant that matches on dataset and column name only, across all data sources. It does not
	 * skip default rows, so a stored "0" with empty fields gives "0@@".
	 */
	public static String getDataSetFieldShowValueForFastReport(String dsName, String fieldName){
		StringBuffer json = new StringBuffer();
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from rt_ngr_dsfielddisplay where DataSet_Name = ? and Column_Name = ?";
			List params = new ArrayList();
			params.add(dsName);
			params.add(fieldName);
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				json.append(rs.getString("Display_Type")).append("@").append(rs.getString("Display_ReferDataSet")).append("@").append(rs.getString("Display_Define"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, rs);
		}
		return json.toString();
	}
	
	/**
	 * Loads one catalogue entry by dataset and data source name, taking the first row if several
	 * match. Returns null when no row exists or the query fails.
	 */
	public static DataSet getDataSet(String dataSourceName, String dataSetName){
		MyDataSet rlt = null;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_dataset where dataset_name=? and datasource_name=?";
			List params = new ArrayList();
			params.add(dataSetName);
			params.add(dataSourceName);
			rs = dba.executeQuery(sql, params);
			if(rs.next()){
				String name = rs.getString("dataset_name");
				rlt = new MyDataSet(name);
				rlt.setType(rs.getString("type"));
				rlt.setUpdateTime(rs.getString("update_time"));
				rlt.setPath(rs.getString("dataset_config_file"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, rs);
		}
		return rlt;

	}
	
	/**
	 * Same query and mapping as getDataSet, but declared to return MyDataSet.
	 */
	public static MyDataSet getDataSetByDataSourceNameAndDataSetName(String dataSourceName, String dataSetName){
		
		MyDataSet rlt = null;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_dataset where dataset_name = ? and datasource_name=?";
			List params = new ArrayList();
			params.add(dataSetName);
			params.add(dataSourceName);
			rs = dba.executeQuery(sql, params);
			if(rs.next()){
				String name = rs.getString("dataset_name");
				rlt = new MyDataSet(name);
				rlt.setType(rs.getString("type"));
				rlt.setUpdateTime(rs.getString("update_time"));
				rlt.setPath(rs.getString("dataset_config_file"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, rs);
		}
		return rlt;
		
	}
	
	public static boolean addDataSet(DataSetConfig config) throws Exception{
		boolean flag = false;
		return flag;
	}

	/**
	 * Inserts a catalogue row stamped with the current local time as text in yyyy-MM-dd HH:mm:ss
	 * form, the same format modifyDataSet writes. That zero-padded format sorts the same way as
	 * text and as time. Returns false when the insert throws.
	 */
	public static boolean addDataSet(String dataSetName, String dataSourceName, String path, String type){
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		boolean flag = true;
		try {
			dba = new DBAccess();
			sql = "insert into t_dataset(dataset_name,datasource_name,dataset_config_file,type,update_time) values(?,?,?,?,?)";
			List params = new ArrayList();
			params.add(dataSetName);
			params.add(dataSourceName);
			params.add(path);
			params.add(type);
			params.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			dba.executeUpdate(sql, params);
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		} finally {
			close(dba, pstmt, null);
		}
		return flag;

	}
	
	/**
	 * Upserts the display setting of one column. It first looks for a row with the same data
	 * source, dataset and column name, inserts a new row when none exists, and otherwise updates
	 * only the three display fields.
	 */
	public static void addShowValue(String dataSetName, String dataSourceName, String columnName, String dispType,String dispDefine,String dispRefDS){
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			List params = new ArrayList();
			List keys = new ArrayList();
			keys.add(dataSourceName);
			keys.add(dataSetName);
			keys.add(columnName);
			ResultSet rs = dba.executeQuery("select * from rt_ngr_dsfielddisplay where DataSource_Name = ? and DataSet_Name = ? and Column_Name = ?", keys);
			boolean exists = rs.next();
			// Closed right away because the close call below is given no result set.
			rs.close();
			if(!exists){
				// New rows get empty strings for the four editor columns; the update branch leaves
				// existing editor values as they are.
				sql = "insert into rt_ngr_dsfielddisplay(DataSource_Name,DataSet_Name,Display_Type,Display_Define,Display_ReferDataSet,Column_Name,editor,editorArg,editorConfig,editorConfigArg) values(?,?,?,?,?,?,?,?,?,?)";
				params.add(dataSourceName);
				params.add(dataSetName);
				params.add(dispType);
				params.add(dispDefine);
				params.add(dispRefDS);
				params.add(columnName);
				params.add("");
				params.add("");
				params.add("");
				params.add("");
			}else{
				// The parameter order differs from the insert: the three display values come
				// first, then the three key values used by the where clause.
				sql = "update rt_ngr_dsfielddisplay set Display_Type=?,Display_Define=?,Display_ReferDataSet=? where DataSource_Name=? and DataSet_Name=? and Column_Name=?";
				params.add(dispType);
				params.add(dispDefine);
				params.add(dispRefDS);
				params.add(dataSourceName);
				params.add(dataSetName);
				params.add(columnName);
			}
			dba.executeUpdate(sql, params);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, null);
		}
	}
	
	/**
	 * Deletes the catalogue row and then its privilege and alias rows through
	 * deleteDataSetRelation. There is no catch, so any exception reaches the caller, and true is
	 * returned only when both steps complete. Each statement is a separate executeUpdate call, so
	 * an exception during the relation cleanup comes after the t_dataset row is already gone.
	 */
	public static boolean deleteDataSet(String dataSourceName, String dataSetName) throws Exception{
		boolean rlt = false;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			sql = "delete  from t_dataset where dataset_name=? and datasource_name=?";
			List params = new ArrayList();
			params.add(dataSetName);
			params.add(dataSourceName);
			dba.executeUpdate(sql, params);
			
			deleteDataSetRelation(dataSourceName,dataSetName);
			
			rlt = true;
		} finally {
			close(dba, pstmt, null);
		}
		return rlt;

	}
	
	//删除数据集被别名数据集引用
	//删除该数据集所对应用户权限
	//删除该数据集所对应角色权限
	//删除该数据集所对应组织权限
	public static boolean deleteDataSetRelation(String dataSourceName,String dataSetName) throws Exception{
		boolean rlt = false;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		String[] tableNames = {"t_org_dataset_field_privilege","t_org_dataset_privilege","t_user_dataset_field_privilege","t_user_dataset_privilege","t_role_dataset_field_privilege","t_role_dataset_privilege","t_alias_dataset","t_alias_dataset_field"};
		String[] conditionNames = {"datasource_name","dataset_name"};
		try {
			dba = new DBAccess();
			for (int i = 0; i < tableNames.length; i++) {
				sql = "delete  from " + tableNames[i] + " where " + conditionNames[0] + "=? and " + conditionNames[1] +"=?";
				List params = new ArrayList();
				params.add(dataSourceName);
				params.add(dataSetName);
				dba.executeUpdate(sql, params);
			}
			rlt = true;
		} finally {
			close(dba, pstmt, null);
		}
		return rlt;

	}

	/**
	 * Deletes several datasets, named in one ';'-separated string, with a single IN statement,
	 * then clears each dataset's related rows. Example: names "a;b" gives "... dataset_name in
	 * (?,?)" with parameters [dataSourceName, a, b]. String.split drops trailing empty pieces, so
	 * "a;b;" also gives two names. A null names value throws NullPointerException before the try;
	 * errors inside the try are printed, not rethrown.
	 */
	public static void deleteDataSetsByName(String dataSourceName, String names){
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		String[] temps = names.split(";");
		try {
			dba = new DBAccess();
			sql = "delete  from t_dataset where datasource_name = ? and dataset_name in (";
			for(int i=0; i<temps.length; i++){
				// The last placeholder closes the parenthesis, so the number of ? marks equals
				// temps.length.
				if(i==temps.length-1){
					sql += "?)";
				}else{
					sql += "?,";
				}
			}
			
			List params = new ArrayList();
			params.add(dataSourceName);
			for(int i=0; i<temps.length; i++){
				params.add(temps[i]);
			}
			dba.executeUpdate(sql, params);
			for (int i = 0; i < temps.length; i++) {
				// Each name gets its own deleteDataSetRelation call with its own DBAccess; the
				// first failure skips the remaining names.
				deleteDataSetRelation(dataSourceName,temps[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, null);
		}
	}
	
	public static boolean updateDataSet(String dataSourceName, String dataSetName, DataSetConfig config){
		boolean flag = false;
		return flag;
	}
	
	/**
	 * Updates the catalogue row found by oldDataSetName, setting the name, config path, type and a
	 * fresh update_time. Passing the current name as oldDataSetName updates the row in place.
	 * Returns false if the update throws.
	 */
	public static boolean modifyDataSet(String dataSourceName, MyDataSet dataSet, String oldDataSetName){
		boolean flag = true;
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			sql = "update t_dataset set dataset_name=?, dataset_config_file=?,type=?,update_time=? where dataset_name=? and datasource_name=?";
			List params = new ArrayList();
			params.add(dataSet.getDataSetName());
			params.add(dataSet.getPath());
			params.add(dataSet.getType());
			params.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			params.add(oldDataSetName);
			params.add(dataSourceName);
			dba.executeUpdate(sql, params);
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		} finally {
			close(dba, pstmt, null);
		}
		return flag;
	}
	
	/**
	 * Returns a dataset's column names by loading its definition through DataSetTools, but only
	 * when the definition file exists; otherwise it logs at debug level and returns an empty list.
	 * The path is the dataset XML directory plus dataSourceName.datasetName.xml; for example,
	 * source db1 and dataset sales give <dir>db1.sales.xml.
	 */
	public static List<String> getDataSetColumns(String dataSourceName, String datasetName){
		List<String> columnsList = new ArrayList<String>();
		DataSet ds = null;
		IDataWriter writer=null;
		try {
			writer=IOManagerUtils.getWriter();
			String filePath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + datasetName + ".xml";
			if(writer.fileExists(filePath)){
				//解析数据集信息
				ds=DataSetTools.getDataSet(dataSourceName, datasetName, null, true, "-1", "-1");
				// The ds != null test ends the loop at once when DataSetTools returns null.
				for(int i=0; ds!=null && i<ds.getColCount(); i++){
					columnsList.add(ds.getColInfo(i).getColName());
				}
			}else{
				Logger.debug("文件" + filePath + "不存在!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The writer is only used to test whether the file exists, and it is closed whether or
			// not loading succeeds.
			if(writer!=null){
				writer.close();
			}
		}
		return columnsList;
	}
	
	/**
	 * Takes the data source and dataset names from the datasource and name attributes of a dataset
	 * XML element and loads the dataset with the same arguments getDataSetColumns uses. Exceptions
	 * propagate to the caller.
	 */
	public static DataSet getDataSetFromRoot(Element root) throws Exception{
		String dataSourceName = root.getAttributeValue("datasource");
		String datasetName = root.getAttributeValue("name");
		DataSet ds=DataSetTools.getDataSet(dataSourceName, datasetName, null, true, "-1", "-1");
		return ds;
	}
	
	//由用户/角色/组织获取数据集
	public static List<String> getDataSetsByUserId(String dataSourceName,String userId){
		List<String> rlt = new ArrayList<String>();
		
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_user_dataset_privilege where datasource_name=? and user_id=? and privilege_symbol = 1";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(userId);
			
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				rlt.add(rs.getString("dataset_name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(dba, ps, rs);
		}
		
		return rlt;
	}
	
	/**
	 * Role-level counterpart of getDataSetsByUserId, with the same grant filter.
	 */
	public static List<String> getDataSetsByRoleId(String dataSourceName,int roleId){
		List<String> rlt = new ArrayList<String>();
		
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_role_dataset_privilege where datasource_name=? and role_id=? and privilege_symbol = 1";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(roleId);
			
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				rlt.add(rs.getString("dataset_name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(dba, ps, rs);
		}
		
		return rlt;
	}
	
	/**
	 * Organisation-level counterpart of getDataSetsByUserId, with the same grant filter.
	 */
	public static List<String> getDataSetsByOrgId(String dataSourceName,int orgId){
		List<String> rlt = new ArrayList<String>();
		
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_org_dataset_privilege where datasource_name=? and org_id=? and privilege_symbol = 1";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(orgId);
			
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				rlt.add(rs.getString("dataset_name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(dba, ps, rs);
		}
		
		return rlt;
	}
	
	/**
	 * Table names a role may use in one schema (mode_name); any privilege_symbol other than -1
	 * counts as granted.
	 */
	public static List<String> getTablesByRoleId(String dataSourceName , String schemaName, int roleId){
		List<String> rlt = new ArrayList<String>();
		
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_role_table_privilege where datasource_name=? and role_id=? and mode_name=? and privilege_symbol <> -1";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(roleId);
			params.add(schemaName);
			
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				rlt.add(rs.getString("table_name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(dba, ps, rs);
		}
		
		return rlt;
	}
	
	/**
	 * Organisation-level counterpart of getTablesByRoleId, using the same rule that anything other
	 * than -1 counts as granted.
	 */
	public static List<String> getTablesByOrgId(String dataSourceName, String schemaName, int orgId){
		List<String> rlt = new ArrayList<String>();
		
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_org_table_privilege where datasource_name=? and org_id=? and mode_name=? and privilege_symbol <> -1";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(orgId);
			params.add(schemaName);
			
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				rlt.add(rs.getString("table_name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(dba, ps, rs);
		}
		
		return rlt;
	}
	
	/**
	 * User-level counterpart of getTablesByRoleId, using the same rule that anything other than -1
	 * counts as granted.
	 */
	public static List<String> getTablesByUserId(String dataSourceName, String schemaName, String userId){
		List<String> rlt = new ArrayList<String>();
		
		DBAccess dba = new DBAccess();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select * from t_user_table_privilege where datasource_name=? and user_id=? and mode_name=? and privilege_symbol <> -1";
			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(userId);
			params.add(schemaName);
			
			rs = dba.executeQuery(sql, params);
			while(rs.next()){
				rlt.add(rs.getString("table_name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(dba, ps, rs);
		}
		
		return rlt;
	}
	
	/**
	 * Closes the result set, then the statement, then the DBAccess, skipping null arguments. A
	 * close failure on the first two is printed and does not stop the later steps. Most callers
	 * pass a null statement, so in practice only the result set and the DBAccess are closed.
	 */
	public static void close(DBAccess dba, Statement ps, ResultSet rs) {
		if(rs != null){
			try {
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}		
		if(ps != null){
			try {
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}		
		if(dba != null){
			dba.close();
		}
	}
	
	/**
	 * Turns an XML dataset definition into SQL text followed by '#' and the table macros. Each
	 * table child adds its name to FROM, its select fields, its compute expressions as "exp as
	 * alias", and its order fields; the condition child adds simple and-clauses plus one OR group
	 * in parentheses. Example: table t1 with select fields a and b, macro m1, compute exp a+b
	 * alias s, order field a with mode desc, and a simple condition x>1 gives "select a,b,a+b as s
	 * from t1 where 1=1  and x>1 order by a desc#m1".
	 */
	public static String getSql(Element element) throws Exception {
		List tables = element.getChildren("table");
		String sqlSSelect = "";
		String sqlOrder = "";
		String sqlTable = "";
		String sqlWhere = "";
		String sqlOr = "";
		String sqlExp = "";
		String sqlParam = "";
		String macros = "";
		List<String> aliasList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		List<String> isComputeList = new ArrayList<String>();
		List<String> widthList = new ArrayList<String>();
		for (int i = 0; i < tables.size(); i++) {
			Element table = (Element) tables.get(i);
			String tableName = table.getAttributeValue("name");
			sqlTable = sqlTable + tableName + ",";
			String macro = table.getAttributeValue("macro");
			// A table without a macro attribute adds the text null to the macro list.
			macros = macros + macro + ";";
			List selects = table.getChildren("select");
			for (int k = 0; k < selects.size(); k++) {
				Element field = (Element) selects.get(k);
				String fieldName = field.getAttributeValue("field");

				sqlSSelect = sqlSSelect + fieldName + ",";
			}
			if (table.getChild("compute") != null) {
				List computes = table.getChildren("compute");
				for (int f = 0; f < computes.size(); f++) {
					Element compute = (Element) computes.get(f);
					nameList.add(compute.getAttributeValue("exp"));
					isComputeList.add("yes");
					sqlExp = sqlExp + compute.getAttributeValue("exp") + " as "
							+ compute.getAttributeValue("alias") + ",";
					aliasList.add(compute.getAttributeValue("alias"));
					widthList.add(compute.getAttributeValue("width")=="" ? "70" : compute.getAttributeValue("width"));
				}
			}
			if (table.getChild("order") != null) {
				List orders = table.getChildren("order");
				for (int f = 0; f < orders.size(); f++) {
					Element order = (Element) orders.get(f);
					// The mode attribute defaults to empty, which leaves the database's default
					// ascending order for that field.
					sqlOrder = sqlOrder + order.getAttributeValue("field") + " "
							+ order.getAttributeValue("mode", "") + ",";
				}
			}
		}
		if (element.getChild("condition") != null) {
			Element condition = element.getChild("condition");
			List ands = condition.getChildren("and");
			for (int i = 0; i < ands.size(); i++) {
				Element and = (Element) ands.get(i);
				if (and.getAttributeValue("type").equals("simple")) {
				    // Blank simple expressions are ignored so that no bare " and " is emitted.
				    if(!"".equals(and.getAttributeValue("exp").trim())) {
						sqlWhere = sqlWhere + " and "
								+ and.getAttributeValue("exp");
				    }
				} else if (and.getAttributeValue("type").equals("complex")) {
					List ors = and.getChildren("or");
					for (int k = 0; k < ors.size(); k++) {
						Element or = (Element) ors.get(k);
						// OR terms from all complex and-elements are pooled into one string such
						// as " e1 or e2 or", which becomes a single group below.
						sqlOr = sqlOr + " " + or.getAttributeValue("exp") + " or";
					}
				}
			}
		}

		// Drops the final "or" and wraps the rest, so " e1 or e2 or" becomes " and (  e1 or e2  )
		// ".
		if (sqlOr != "") {
			if (sqlOr.lastIndexOf("or") > 0) {
				sqlOr = sqlOr.substring(0, sqlOr.length() - 2);
			}
			sqlWhere = sqlWhere + " and ( " + sqlOr + " ) ";
		}
		
		if (element.getChild("parameters") != null) {
			Element params = element.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String desc = param.getAttributeValue("desc");
				String type = param.getAttributeValue("type");
				String defaultValue = param.getAttributeValue("defaultValue");
				String paramType = param.getAttributeValue("paramType");
				sqlParam = sqlParam + desc + "__" + type + "__" + defaultValue + "__" + param.getText().substring(1) + "__" + paramType + ",";
			}
		}
		
		// When there are no compute expressions, the select list's trailing comma is removed.
		// Otherwise that comma stays and separates the plain fields from the expressions, as in
		// "a," followed by "a+b as s". With compute expressions but no select fields, the list is
		// just the expressions.
		if(sqlExp == ""){
			if (sqlSSelect.endsWith(",")) {
				sqlSSelect = sqlSSelect.substring(0, sqlSSelect.length() - 1);
			}
		} else{
			if (sqlExp.endsWith(",")) {
				sqlExp = sqlExp.substring(0, sqlExp.length() - 1);
			}
		}
		if (sqlParam.endsWith(",")) {
			sqlParam = sqlParam.substring(0, sqlParam.length() - 1);
		}
		if (sqlOrder.endsWith(",")) {
			sqlOrder = sqlOrder.substring(0, sqlOrder.length() - 1);
		}
		if (sqlTable.endsWith(",")) {
			sqlTable = sqlTable.substring(0, sqlTable.length() - 1);
		}
		if (macros.endsWith(";")) {
			macros = macros.substring(0, macros.length() - 1);
		}

		StringBuffer sql = new StringBuffer();
		// "where 1=1" lets every collected condition start with " and " without a special case for
		// the first one.
		sql.append("select ").append(sqlSSelect).append(sqlExp).append(" from ").append(sqlTable).append(" where 1=1 ").append(sqlWhere);
		if(!"".equals(sqlOrder.trim())){
			sql.append(" order by ").append(sqlOrder);
		}
		// The result always ends with '#' followed by the macros joined by ';' in table order,
		// even when that list is empty.
		sql.append("#").append(macros);
		return sql.toString();

	}
	
	/**
	 * Returns the table columns the user may use: field names granted at user level, then through
	 * any of the user's roles, then through any of the user's organisations, merged in that order
	 * with duplicates removed. All three lookups share one DBAccess, which is closed in finally.
	 * Each helper prints its own SQL errors and returns what it has read, so a SQL failure at one
	 * level does not empty the others.
	 */
	public static List getTbColsForUser(String UserId,String dataSrc,String pattern,String tbName) {
		List permittedCols = new ArrayList();
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			List permittedUserCols = getUserTableFieldNames(dba,UserId,dataSrc,pattern,tbName);
			List permittedRoleCols = getRoleTableFieldNames(dba,UserId,dataSrc,pattern,tbName);
			List permittedOrgCols = getOrgTableFieldNames(dba,UserId,dataSrc,pattern,tbName);
			if( permittedUserCols !=null){
				int permittedUserColsLen = permittedUserCols.size();  
				for(int i=0;i<permittedUserColsLen;i++){
					if(!permittedCols.contains(permittedUserCols.get(i))){
						permittedCols.add(permittedUserCols.get(i));	
					}
				}
			}
			if( permittedRoleCols !=null){
				int permittedRoleColsLen = permittedRoleCols.size();  
				for(int i=0;i<permittedRoleColsLen;i++){
					if(!permittedCols.contains(permittedRoleCols.get(i))){
						permittedCols.add(permittedRoleCols.get(i));	
					}
				}
			}
			if( permittedOrgCols !=null){
				int permittedOrgColsLen = permittedOrgCols.size();  
				for(int i=0;i<permittedOrgColsLen;i++){
					if(!permittedCols.contains(permittedOrgCols.get(i))){
						permittedCols.add(permittedOrgCols.get(i));	
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (dba != null) {
				dba.close();
			}
		}
		
		return permittedCols;
	}
	
	/**
	 * Dataset-field counterpart of getTbColsForUser: merges the user, role and organisation field
	 * grants for one dataset in the same order, without duplicates.
	 */
	public static List getDataSetColsForUser(String UserId,String dataSrc,String dataset_name) {
		List permittedDataSetCols = new ArrayList();
		DBAccess dba = null;
		try {
			dba = new DBAccess();
			List permittedDataSetUserCols = getUserDataSetFieldNames(dba,UserId,dataSrc,dataset_name);
			List permittedDataSetRoleCols = getRoleDataSetFieldNames(dba,UserId,dataSrc,dataset_name);
			List permittedDataSetOrgCols = getOrgDataSetFieldNames(dba,UserId,dataSrc,dataset_name);
			if( permittedDataSetUserCols !=null){
				int permittedUserColsLen = permittedDataSetUserCols.size();  
				for(int i=0;i<permittedUserColsLen;i++){
					if(!permittedDataSetCols.contains(permittedDataSetUserCols.get(i))){
						permittedDataSetCols.add(permittedDataSetUserCols.get(i));	
					}
				}
			}
			if( permittedDataSetRoleCols !=null){
				int permittedRoleColsLen = permittedDataSetRoleCols.size();  
				for(int i=0;i<permittedRoleColsLen;i++){
					if(!permittedDataSetCols.contains(permittedDataSetRoleCols.get(i))){
						permittedDataSetCols.add(permittedDataSetRoleCols.get(i));	
					}
				}
			}
			if( permittedDataSetOrgCols !=null){
				int permittedOrgColsLen = permittedDataSetOrgCols.size();  
				for(int i=0;i<permittedOrgColsLen;i++){
					if(!permittedDataSetCols.contains(permittedDataSetOrgCols.get(i))){
						permittedDataSetCols.add(permittedDataSetOrgCols.get(i));	
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (dba != null) {
				dba.close();
			}
		}
		
		return permittedDataSetCols;
	}	
	
	/**
	 * Field names granted to the user on one dataset, trimmed, excluding rows whose
	 * privilege_symbol is -1. Runs on the caller's DBAccess.
	 */
	private static List getUserDataSetFieldNames(DBAccess dba,String UserId,String dataSrc,String dataset_name) {
		List permittedDataSetUserCols=new ArrayList();
		StringBuffer userDataSetColsSbStr=new StringBuffer();
		userDataSetColsSbStr.append("select field_name from t_user_dataset_field_privilege where ").append("user_id=?");
		userDataSetColsSbStr.append(" and datasource_name=? and ").append("dataset_name=?").append(" and privilege_symbol <> -1");
		
		ResultSet rs=null;
		try {	
			List params = new ArrayList();
			params.add(UserId);
			params.add(dataSrc);
			params.add(dataset_name);
			
			rs = dba.executeQuery(userDataSetColsSbStr.toString(),params);
			String tempFieldName="";
			while(rs!=null&&rs.next()){
				tempFieldName=rs.getString("field_name");
				// Trimming makes values that differ only in surrounding spaces collapse into one
				// entry during the merge.
				permittedDataSetUserCols.add(tempFieldName.trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return  permittedDataSetUserCols;
	}
	
	/**
	 * User-level table-field counterpart, filtered by data source, schema and table.
	 */
	private static List getUserTableFieldNames(DBAccess dba,String UserId,String dataSrc,String pattern,String tbName) {
		List permittedUserCols=new ArrayList();
		StringBuffer userColsSbStr=new StringBuffer();
		userColsSbStr.append("select field_name from t_user_table_field_privilege where ").append("user_id=?");
		userColsSbStr.append(" and datasource_name=? and ").append("mode_name=? and ").append("table_name=?").append(" and privilege_symbol <> -1");
		
		ResultSet rs=null;
		try {	
			List params = new ArrayList();
			params.add(UserId);
			params.add(dataSrc);
			params.add(pattern);
			params.add(tbName);
			
			rs = dba.executeQuery(userColsSbStr.toString(),params);
			String tempFieldName="";
			while(rs!=null&&rs.next()){
				tempFieldName=rs.getString("field_name");
				permittedUserCols.add(tempFieldName.trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return  permittedUserCols;
	}
	
	/**
	 * 获取用户所属角色的数据集字段权限
	 * @param dba
	 * @param UserId
	 * @param dataSrc
	 * @param dataset_name
	 * @return
	 */
	private static List getRoleDataSetFieldNames(DBAccess dba,String UserId,String dataSrc,String dataset_name) {
		
		List permittedDataSetRoleCols = new ArrayList();
		StringBuffer roleDataSetColsSbStr=new StringBuffer();
		
		String allRoles=getRoleIdsSql(dba,UserId);
		
		// The role ids from getRoleIdsSql are placed into the IN clause as literal text; for
		// example, roles 3 and 7 give "role_id in  (3,7) ". That is why only the data source and
		// dataset are bound as parameters.
		roleDataSetColsSbStr.append("select field_name from t_role_dataset_field_privilege where ").append("role_id in ").append(allRoles)
		.append(" and datasource_name=? and ").append("dataset_name=?").append(" and privilege_symbol <> -1");
		
		ResultSet rs=null;
		try {	
			List params = new ArrayList();
			params.add(dataSrc);
			params.add(dataset_name);
			
			rs = dba.executeQuery(roleDataSetColsSbStr.toString(),params);
			String tempFieldName="";
			while(rs!=null&&rs.next()){
				tempFieldName=rs.getString("field_name");
				permittedDataSetRoleCols.add(tempFieldName.trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return  permittedDataSetRoleCols;
	}
	

	/**
	 * 获取用户所属角色的表字段权限
	 * @param dba
	 * @param UserId
	 * @param dataSrc
	 * @param pattern
	 * @param tbName
	 * @return
	 */
	private static List getRoleTableFieldNames(DBAccess dba,String UserId,String dataSrc,String pattern,String tbName) {
		
		List permittedRoleCols=new ArrayList();
		StringBuffer roleColsSbStr=new StringBuffer();
		
		String allRoles=getRoleIdsSql(dba,UserId);
		
		// Same literal IN list of the user's role ids, here followed by data source, schema and
		// table as bound parameters.
		roleColsSbStr.append("select field_name from t_role_table_field_privilege where ").append("role_id in ").append(allRoles)
		.append(" and datasource_name=? and ").append("mode_name=? and ").append("table_name=?").append(" and privilege_symbol <> -1");
		
		ResultSet rs=null;
		try {	
			List params = new ArrayList();
			params.add(dataSrc);
			params.add(pattern);
			params.add(tbName);
			
			rs = dba.executeQuery(roleColsSbStr.toString(),params);
			String tempFieldName="";
			while(rs!=null&&rs.next()){
				tempFieldName=rs.getString("field_name");
				permittedRoleCols.add(tempFieldName.trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return  permittedRoleCols;
	}
	
	// 获取用户所属组织的表字段权限
	private static List getOrgTableFieldNames(DBAccess dba,String UserId,String dataSrc,String pattern,String tbName) {
		List permittedOrgCols=new ArrayList();
		StringBuffer orgColsSbStr=new StringBuffer();
		String allOrgs=getOrgIdsSql(dba,UserId);
		
		// Organisation ids from getOrgIdsSql are placed into the IN clause as text, the same way
		// the role ids are.
		orgColsSbStr.append("select field_name from t_org_table_field_privilege where ").append("org_id in ").append(allOrgs).append(" and datasource_name=? and ").append("mode_name=? and ").append("table_name=?").append(" and privilege_symbol <> -1");
		
		ResultSet rs=null;
		try {	
			List params = new ArrayList();
			params.add(dataSrc);
			params.add(pattern);
			params.add(tbName);
			
			rs = dba.executeQuery(orgColsSbStr.toString(),params);
			String tempFieldName="";
			while(rs!=null&&rs.next()){
				tempFieldName=rs.getString("field_name");
				permittedOrgCols.add(tempFieldName.trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return  permittedOrgCols;
	}
	
	// 获取用户所属组织的数据集字段权限
	private static List getOrgDataSetFieldNames(DBAccess dba,String UserId,String dataSrc,String dataset_name) {
		
		List permittedDataSetOrgCols=new ArrayList();
		StringBuffer orgDataSetColsSbStr=new StringBuffer();
		
		String allOrgs=getOrgIdsSql(dba,UserId);
		
		// Same organisation IN list, combined with the data source and dataset as bound
		// parameters.
		orgDataSetColsSbStr.append("select field_name from t_org_dataset_field_privilege where ").append("org_id in ").append(allOrgs).append(" and datasource_name=? and ").append("dataset_name=?").append(" and privilege_symbol <> -1");
		
		ResultSet rs=null;
		try {	
			List params = new ArrayList();
			params.add(dataSrc);
			params.add(dataset_name);
			
			rs = dba.executeQuery(orgDataSetColsSbStr.toString(),params);
			String tempFieldName="";
			while(rs!=null&&rs.next()){
				tempFieldName=rs.getString("field_name");
				permittedDataSetOrgCols.add(tempFieldName.trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return  permittedDataSetOrgCols;
	
	}
	
	/**
	 * Builds the IN-list text of the user's role ids read from rt_roleuser: " (" followed by the
	 * ids joined by commas, then ") ". Example: roles 3 and 7 give " (3,7) ".
	 */
	private static String getRoleIdsSql(DBAccess dba,String UserId) {
		String resultRoles = " (";
		StringBuffer userRolesSbStr = new StringBuffer();
		
		userRolesSbStr.append("select role_id from rt_roleuser where ").append("user_id=?");
		
		ResultSet rs = null;
		try {
			List params = new ArrayList();
			params.add(UserId);
			rs = dba.executeQuery(userRolesSbStr.toString(),params);
			while(rs!=null&&rs.next()){
				resultRoles+=rs.getString("role_id");
				resultRoles+=",";
			}
			// Strips the comma left after the last id.
			if(resultRoles!=null&&resultRoles.endsWith(",")){
				resultRoles=resultRoles.substring(0, (resultRoles.length()-1));
			}
			resultRoles+=") ";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return resultRoles;	
		
	}
	
	
	/**
	 * Same construction for organisation ids from rt_orguser; a user in organisations 2 and 5
	 * gives " (2,5) ".
	 */
	private static String getOrgIdsSql(DBAccess dba,String UserId) {
		String resultOrgs = " (";
		StringBuffer userOrgsSbStr=new StringBuffer();
		
		userOrgsSbStr.append("select org_id from rt_orguser where ").append("user_id=?");
		
		ResultSet rs = null;
		try {
			List params = new ArrayList();
			params.add(UserId);
			rs = dba.executeQuery(userOrgsSbStr.toString(),params);
			while(rs!=null&&rs.next()){
				resultOrgs+=rs.getString("org_id");
				resultOrgs+=",";
			}
			if(resultOrgs!=null&&resultOrgs.endsWith(",")){
				resultOrgs=resultOrgs.substring(0, (resultOrgs.length()-1));
			}
			resultOrgs+=") ";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return resultOrgs;
	}
	
	
	/**
	 * Returns all t_report rows as two-element arrays, with report_code at index 0 and report_name
	 * at index 1, using the parameterless executeQuery.
	 */
	public static List<String[]> getReports(){
		List<String[]> list = new ArrayList<String[]>();

		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;
		try {
			dba = new DBAccess();
			sql = "select * from t_report";
			rs = dba.executeQuery(sql);
			while(rs.next()){
				String[] row = new String[2];
				String code = rs.getString("report_code");
				String name = rs.getString("report_name");
				row[0] = code;
				row[1] = name;
				list.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dba, pstmt, rs);
		}
		return list;
	}
	
	/**
	 * Returns the column descriptors of a dataset loaded through DataSetTools with the request and
	 * a false flag. By contrast, getDataSetColumns passes no request and true. A load failure is
	 * printed and yields an empty list.
	 */
	public static List<ColInfoBase> getDataSetFields(String dataSourceName, String datasetName, HttpServletRequest request){
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		DataSet ds = null;
		try {
			ds=DataSetTools.getDataSet(dataSourceName, datasetName, request, false, "-1", "-1");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		for(int i=0; ds!=null && i<ds.getColCount(); i++){
			rlt.add(ds.getColInfo(i));
		}
		
		return rlt;
	}
	
	/**
	 * Returns a JSON object whose "rows" key holds the stored relations of one table, rendered by
	 * buildRelationRows with select lists built from the tables the data source reports. An empty
	 * or literal "null" model name widens both the table lookup and the relation query to all
	 * schemas. A failure in getDBTables releases the manager and is rethrown; later failures are
	 * printed and yield an object without "rows".
	 */
	public static JSONObject getTableRelations(String dataSourceName,String  modelName,String tableName,HttpServletRequest req) throws Exception {
			
			JSONArray jsonArray = new JSONArray();
			DBAccess dba=null;
			String sql = "";
			JSONObject obj = new JSONObject();
			ResultSet rs= null;
			
			List params = new ArrayList();
			IDBManager dbMgr= DataManagerUtils.newDBManager();
			if("".equals(modelName) || "null".equals(modelName)){//如果mode为空,那么查询DB所有表
				 modelName=null;
			}
			
			List<String> tables;
			try {
				tables = dbMgr.getDBTables(req, dataSourceName, modelName);
			} catch (Exception e) {
				// Released here because the finally block below is not reached when this call
				// fails.
				dbMgr.release();
				throw e;
			}
			
			try{
				dba=new DBAccess();
				params.add(dataSourceName);
				params.add(tableName);
				if(modelName!= null && !"".equals(modelName) && !"null".equals(modelName)) {
				    params.add(modelName);
					
					sql = "select * from tableRelations where dataSourceName=? and tableName=? and modelName=? ";
				}else{
					sql = "select * from tableRelations where dataSourceName=?  and tableName=?";
				}	
				rs = dba.executeQuery(sql,params);
				jsonArray = buildRelationRows(rs,tables);
				obj.put("rows", jsonArray);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if (dba != null) {
					dba.close();
					
				}
				// The DB manager is released together with the DBAccess whether or not the query
				// succeeds.
				dbMgr.release();
			}

			return obj;
			
			
		}
	
	/**
	 * Returns the stored join expression between tableName and relatedTable from the first
	 * matching row, within one model when modelName is given. Returns an empty string when no row
	 * matches or on error.
	 */
	public static String getTableRelationExp(String tableName,String relatedTable,String dataSourceName,String modelName) {
		String exp ="";
		DBAccess dba=null;
		List params = new ArrayList();
		ResultSet rs = null;
		try{
			dba=new DBAccess();
			params.add(dataSourceName);
			params.add(tableName);
			params.add(relatedTable);
			String sql = "";
			if(modelName!= null && !"".equals(modelName) && !"null".equals(modelName)) {
			    params.add(modelName);	
				  sql = "select * from tableRelations where dataSourceName=? and tableName=? and relatedTable=? and  modelName=?";
			}else{
				  sql = "select * from tableRelations where dataSourceName=? and tableName=? and relatedTable=?";
			}
			
			rs = dba.executeQuery(sql,params);
			if(rs.next()){
				exp = rs.getString("exp");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (dba != null) {
				dba.close();
				
			}
		}
		return exp;
	}
	
	/**
	 * Converts each relation row into a grid row: seqid is the zero-based row position, argName a
	 * select of related tables, argDescription a text input holding the expression, dateType a
	 * select of the four relation types, argType a delete link, and rid the database key. The
	 * element ids (relatedTable0, exp0 and refType0 for the first row) and the modifyRelation(i)
	 * and deleteRelation(i) handlers all use the same index, which ties one row's inputs together
	 * on the page.
	 */
	private static JSONArray buildRelationRows(ResultSet rs,List tables) throws Exception {
		JSONArray jsonArray = new JSONArray();
		int i = 0;
		List refTypes = new ArrayList();
		refTypes.add("一对一");
		refTypes.add("一对多");
		refTypes.add("多对一");
		refTypes.add("多对多");
		while(rs.next()){
			JSONObject obj = new JSONObject();
			obj.put("seqid", i);
			obj.put("argName", buildSelectOptions(tables,rs.getString("relatedTable"),i,"relatedTable",rs.getString("tablename")));
			// The expression goes through escapeHtml before it is placed inside the single-quoted
			// value attribute.
			obj.put("argDescription", "<input type=\"text\" style=\"width:100%;height:100%\" id=\"exp"+i+"\" onblur=\"modifyRelation("+i+")\" value='"+escapeHtml(rs.getString("exp"))+"' />");
			obj.put("dateType", buildSelectOptions(refTypes,rs.getString("refType"),i,"refType",rs.getString("tablename")));
			obj.put("argType", "<a style=\"cursor: pointer\" onclick='deleteRelation("+i+")'><font style=\"font-size:13;color:#DB0000;\">删除</font> </a>");
			obj.put("rid", rs.getInt("rid"));
			i++;
			jsonArray.put(obj);
		}
		
		return jsonArray;
	}
	
	/**
	 * Builds an HTML select whose id is type followed by seqid. It lists every entry of tables
	 * except the one equal to tablename and marks the entry equal to relatedTable as selected.
	 * Example: tables [A, B, C], tablename A and relatedTable C give options B and C, with C
	 * selected. The same exclusion also applies when the list holds relation-type labels.
	 */
	private static String buildSelectOptions(List tables,String relatedTable,int seqid, String type,String tablename) {
		 String selected="";
	    String str = "<select style=\"width:100%;height:100%\" id=\""+type+seqid+"\" onchange=\"modifyRelation("+seqid+")\" value='"+relatedTable+"'>";
	    for(int i=0;i<tables.size();i++) {
	    	if(!tablename.equals(tables.get(i).toString())){
	    		if(tables.get(i).equals(relatedTable)){
	    			selected = "selected";
	    		}
	        	str += "<option value='"+tables.get(i).toString()+"' "+selected+">"+tables.get(i).toString()+"</option>";
	        	// Reset after each option so that only the matching entry carries selected.
	        	selected="";
	    	}
	    	
	    }
	    str+="</select>";
	    return str;
	}
	
	/**
	 * Deletes one relation by rid and returns the affected row count, which is 0 on error or when
	 * no row matches.
	 */
	public static int deleteRelation(int rid) {
		DBAccess dba=null;
		String sql = "";
		List params = new ArrayList();
		int num =0;
		try{
			dba=new DBAccess();
			params.add(rid);
			sql = "delete from tableRelations where rid=?";
			num = dba.executeUpdate(sql,params);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (dba != null) {
				dba.close();
				
			}
		}
		
		return num;
		
	}
	
	/**
	 * Updates the expression, relation type and related table of one relation by rid; returns the
	 * affected row count, 0 on error.
	 */
	public static int modifyRelation(String exp,String refType,String relatedTable,int rid) {
		DBAccess dba=null;
		String sql = "";
		List params = new ArrayList();
		int num =0;
		try{
			dba=new DBAccess();
			params.add(exp);
			params.add(refType);
			params.add(relatedTable);
			params.add(rid);
			sql="update  tableRelations set exp=?,refType=?,relatedTable=? where rid=?";
			num = dba.executeUpdate(sql,params);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (dba != null) {
				dba.close();
				
			}
		}
		
		return num;
		
	}
	
	
	/**
	 * Inserts a relation with a new rid from the DBAccess sequence tableRelations.rid, requesting
	 * one value and using the first. That rid is the key modifyRelation and deleteRelation work
	 * on. Returns the inserted row count, 0 on error.
	 */
	public static int addRelation(String dataSourceName,String modelName,String tableName,String exp,String refType,String relatedTable) {
		DBAccess dba=null;
		String sql = "";
		List params = new ArrayList();
		int num =0;
		try{
			dba=new DBAccess();
			params.add(dba.getSeq("tableRelations.rid", 1)[0]);
			params.add(dataSourceName);
			params.add(modelName);
			params.add(tableName);
			params.add(exp);
			params.add(refType);
			params.add(relatedTable);
			sql="insert into tableRelations(rid,dataSourceName,modelName,tableName,exp,refType,relatedTable) values(?,?,?,?,?,?,?)";
			num = dba.executeUpdate(sql,params);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (dba != null) {
				dba.close();
				
			}
		}
		
		return num;
		
	}
	/**
	 * Loads resource info through ResDao with a fresh DBAccess. On SQLException, the empty ResInfo
	 * created up front is returned instead.
	 */
	public static ResInfo getResInfoByResID(String resID){
		ResInfo rlt = new ResInfo();
		DBAccess dba=new DBAccess();
		ResDao dao=new ResDao();
		try{
			rlt = dao.getResInfoVO(resID, dba);
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			if (dba != null) {
				dba.close();
			}
		}
		
		return rlt;
	}
	
	/**
	 * Writes a parameter file under the dataset XML directory. The file name and content arrive
	 * Base64-encoded and are decoded; the name is prefixed with the base directory and checked by
	 * isInsideDir, and the content is written as GBK bytes. Any failure, including a name that
	 * resolves outside the directory, is printed and yields false.
	 */
	public static boolean saveParamInfo(String fileName,String fileContent){
		boolean flag = true;
		IDataWriter writer=null;
		OutputStream os=null;
		fileName = Base64Util.Base64Decode(fileName);
		fileContent = Base64Util.Base64Decode(fileContent);
		String baseDir = NGRPathUtils.getDataSetXMLFilePath();
		fileName = baseDir + fileName;
		try{
			writer=IOManagerUtils.getWriter();
			if(!"".equals(fileName)){
				// Canonical paths are compared, so a decoded name such as ../x.xml that resolves
				// outside baseDir is refused before any stream is opened.
				if(!isInsideDir(baseDir, fileName)){
					throw new IOException("Invalid file name: " + fileName);
				}
				os=writer.getOutputStream(fileName);
				// GBK fixes the byte encoding of the written text so that it does not depend on
				// the platform default.
				os.write(fileContent.getBytes("GBK"));
				os.flush();
			}
		}catch(Exception e){
			flag = false;
			e.printStackTrace();
		}finally{
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			writer.close();
		}
		return flag;
	}
	
	/**
	 * Resolves both paths canonically, which folds . and .. segments, and requires the target to
	 * start with the base directory plus a separator. Example: base /data/ds and file
	 * /data/ds/../x.xml give /data/x.xml, which does not start with /data/ds/ and is rejected.
	 * /data/dsx/a.xml and the base directory itself are rejected too. A null baseDir is treated as
	 * the current directory.
	 */
	private static boolean isInsideDir(String baseDir, String filePath) throws IOException {
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
}
