/*
 * Keeps a catalog of user tables, their fields, field relations and built-in force fields in the
 * T_EDS_* tables through the caller's DBAccess. It also applies the matching DDL and row changes
 * to the physical table over a separate JDBC connection opened from the table's named data source.
 * Almost every method reuses the shared fields sqlText and params, so calls on one instance must
 * run one after another. Column type names are chosen per database through getDataTypeByDB and
 * getFieldType. Most methods catch SQLException, print it and call dba.rollback() instead of
 * throwing, so callers get no error signal beyond what DBAccess does on rollback.
 */
package com.ixrotor.eds.common.util;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.eds.interfaces.IForceFieldGenerator;
import com.ixrotor.eds.interfaces.IPKGenerator;
import com.ixrotor.eds.utils.DefaultForceFieldGenerator;
import com.ixrotor.eds.utils.SerialGenerator;
import com.ixrotor.eds.utils.TimeForceFieldGenerator;
import com.ixrotor.eds.utils.UserForceFieldGenerator;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.ngr.data.util.SetPrivilete;
import com.ixrotor.schedule.utils.RequestUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Each instance carries the two working fields below, which most methods overwrite, so one
 * instance serves one sequence of calls at a time.
 */
public class CommonMethod {
	/**
	 * Holds the SQL text being built or run; getCreateTable appends to whatever the caller placed
	 * here, so createTableForEds and addCreateTable seed it before calling that method.
	 */
	private String sqlText;
	/**
	 * Shared bind-parameter list: each method clears it before filling it, so values from a
	 * previous call never leak into the next statement.
	 */
	private List<Object> params = new ArrayList<Object>();
	

	/**
	 * 一次查询多个字段，循环查询给每个字段赋值到List<Object>中
	 * @param rs 查询结果集
	 * @param dba 数据库操作事务
	 * @return List<Object>
	 */
	public List<Object> getArrayList(ResultSet rs,DBAccess dba) {
			// The list returned below is this shared field itself, so the next method that clears
			// params also empties the caller's result; copy it if it must outlive that call.
			params.clear();
			try {
				// Only when a first row exists are three values read, each from column 1 of three
				// successive rows; an empty result set returns an empty list.
				if(rs.next()){
					String forceName1=rs.getString(1);
					rs.next();
					String forceName2=rs.getString(1);
					rs.next();
					String forceName3=rs.getString(1);
					params.add(forceName1);
					params.add(forceName2);
					params.add(forceName3);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// On failure the list is returned with whatever was added before the exception.
				dba.rollback();
			}
			return params;
	}

	/**
	 * 获取该表的数据源给表中数据操作方法赋值
	 * @param tid 表id
	 * @param dba 数据库操作事务
	 * @return 返回表的数据源名
	 */
	public String getDSName(int tid,DBAccess dba) {
 			// Returns "" when no catalog row has this Table_ID, so callers receive an empty
 			// data-source name rather than null.
 			String sql = "select Table_DataSource from T_EDS_DBTable where Table_ID=?";
			String dsName = "";
			params.clear();
			params.add(tid);
			ResultSet rs = null;
			try {
				rs = dba.executeQuery(sql, params);
				if (rs.next()) {
					dsName = rs.getString("Table_DataSource");
				}
			} catch (SQLException e) {
				e.printStackTrace();
				dba.rollback();
			} finally{
				// The result set is closed even when the query failed; a close failure also
				// triggers a rollback.
				if(rs !=null){
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
						dba.rollback();
					}
				}
			}
			return dsName;
	}

	/**
	 * 新建数据表后给新表在表中添加数据
	 * @param tid 表id
	 * @param tname 表名
	 * @param aname 表别名
	 * @param dataSource 表数据源
	 * @param schema 表所属模型名
	 * @param dba 数据库操作事务
	 */
	public void addRegisterEds(int tid, String tname, String aname,
			String dataSource, String schema,DBAccess dba) {
			params.clear();
			// Table_ID is bound as a string here, while most other methods bind it as an int.
			params.add(Integer.toString(tid));
			params.add(tname);
			params.add(aname);
			params.add(dataSource);
			params.add(schema);
			sqlText = "insert into T_EDS_DBTable(Table_ID,Table_Name,Table_Alias,Table_DataSource,Table_Schema) values(?,?,?,?,?)";
			try {
				dba.executeUpdate(sqlText, params);
				SetPrivilete sp=new SetPrivilete();
				sp.dba=dba;
				// Grants the current request user level 1 on the key "dataSource,schema,tname";
				// this runs only after the insert succeeded, because an exception from the insert
				// jumps to the catch.
				sp.setTablePriUser(RequestUtil.getUserId(),dataSource+","+schema+","+tname,1);
			} catch (Exception e) {
				e.printStackTrace();
				dba.rollback();
			}
	}

	/**
	 * 创建数据表时给表添加内置的3个力场
	 * @param tid 表id
	 * @param dba 数据库操作事务
	 */
	public void addForceId(int tid,DBAccess dba) {
		try {
			int fid;
			// Inserts three reference rows with Force_ID 1, 2 and 3, each with its own sequence
			// id; getInput relies on these ids, indexing its generator array with Force_ID-1.
			for(int i=1;i<=3;i++){
				// getSeq returns an array of ids as strings; only the first of the single
				// requested id is used.
				fid=Integer.parseInt(dba.getSeq("T_EDS_ForceField_Reference.RefField_ID",1,false)[0]);
				params.clear();
				params.add(Integer.toString(fid));
				params.add(Integer.toString(tid));
				params.add(Integer.toString(i));
				sqlText = "insert into T_EDS_ForceField_Reference(RefField_ID,Table_ID,Force_ID) values(?,?,?)";
				dba.executeUpdate(sqlText,params);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 创建数据表时给原有表添加内置字段
	 * @param dsname 数据源名
	 * @param tname 表名
	 * @param tid 表id
	 * @param dba 数据库操作事务
	 */
	public void alterUserTable(String dsname, String tname,int tid,DBAccess dba) {
		// Data type 3 goes through getString, giving "varchar2" on Oracle and "varchar" elsewhere,
		// so each added column becomes for example varchar(32).
		int dataType = 3;
		String fieldType=this.getFieldType(dataType, dsname);
		Connection conn=null;
		try {
			sqlText = "select f.field_name from T_EDS_ForceField f,T_EDS_ForceField_Reference r where r.table_id =? "
					+ "and r.Force_ID=f.Force_ID";
			params.clear();
			params.add(Integer.toString(tid));
			// getArrayList takes the field names of the first three matching rows; al is the
			// shared params list, which is not touched again inside the loop.
			List<Object> al = this.getArrayList(dba.executeQuery(sqlText, params),dba);
			conn = this.getDSConnection(dsname);
			for (int i = 0; i < al.size(); i++) {
				// Example: force field name F on a MySQL source gives "alter table T add column F
				// varchar(32)".
				sqlText = "alter table " + tname + " add column " + al.get(i)+ " " + fieldType +"(32)";
				// These statements run on the data-source connection, not on dba, so
				// dba.rollback() in the catch does not undo columns already added.
				conn.createStatement().executeUpdate(sqlText);
			}
		} catch (Exception e) {
			e.printStackTrace();
			dba.rollback();
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * 打开数据源的连接
	 * @param dsName 数据源名
	 * @return 连接
	 */
	Connection getDSConnection(String dsName) throws Exception {
		// Before connecting, the DataSource's password is replaced with PwdUtils.encrypt of its
		// current value; every caller that opens a data-source connection goes through this step
		// or repeats it inline.
		DataSource ds = DataSourceManager.getDataSource(dsName);
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		return ds.getConnection();
	}

	/**
	 * Tolerates null and swallows close errors, so it can be called from any finally block.
	 */
	void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在数据源连接上执行带参数的更新语句
	 */
	private void executeUpdate(Connection conn, String sql, List<Object> list) throws SQLException {
		// Binds list items in order to placeholders 1..n; the statement is closed in finally even
		// if execution throws.
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < list.size(); i++) {
				ps.setObject(i + 1, list.get(i));
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * 校验列名只含字母、数字、下划线和$
	 */
	private String checkName(String name) throws SQLException {
		// Accepts letters and digits as Character.isLetterOrDigit defines them (including
		// non-ASCII letters) plus '_' and '$'; for example "user_id" passes, while "a b" or "x;y"
		// throws SQLException.
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
				throw new SQLException("invalid column name: " + name);
			}
		}
		// An empty name passes the loop unchanged, so it is rejected here instead.
		if (name.length() == 0) {
			throw new SQLException("invalid column name: " + name);
		}
		return name;
	}

	/**
	 * 在原始数据库中创建表
	 * @param tname 表名
	 * @param dsName 表所属数据源名
	 * @param jFileld 字段数组
	 * @param dba 数据库操作事务
	 */
	public Connection createTableForEds(String tname, String dsName,JSONArray jFileld,DBAccess dba) throws Exception {
		Connection conn=null;
		try {
		// Seeds the statement so that getCreateTable can append the column list and the closing
		// parenthesis.
		sqlText="create table " + tname + "(";
		this.getCreateTable(jFileld, dsName,dba);
		DataSource ds = DataSourceManager.getDataSource(dsName);
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		// On success the open connection is returned and the caller must close it; on failure it
		// is closed and the exception is rethrown after the rollback.
		conn = ds.getConnection();
		Statement state = conn.createStatement();
		// The table is created on the data-source connection, outside dba's work.
		state.execute(sqlText);
		} catch (Exception e) {
		e.printStackTrace();
		dba.rollback();	
		closeConnection(conn);
		throw e;
		}
		return conn;
	}

	/**
	 * 拼接创建表的sql部分
	 * @param jFileld 字段数组
	 * @param dsName 表所属数据源名
	 * @param dba 数据库操作事务
	 */
	public void getCreateTable(JSONArray jFileld, String dsName,DBAccess dba) {
		// For each JSON field, appends "name type[(length)][ primary key]," and then turns the
		// trailing comma into ")". Example on MySQL with seed "create table T(": {id,1,0,key 1}
		// and {nm,3,20,key 0} give "create table T(id int primary key,nm varchar(20))".
		for (int i = 0; i < jFileld.size(); i++) {
			JSONObject jo = JSONObject.fromObject(jFileld.get(i));
			String fname = jo.getString("name"); 
			int ftype = jo.getInt("dataType");
			int length = jo.getInt("length");
			// getFieldType queries t_datasource again for every field, so a table with n fields
			// costs n lookups.
			String type=this.getFieldType(ftype, dsName);
			int isKey=jo.getInt("isKey");
			if(isKey==0){
				if(length==0){
					sqlText += fname + " "+type+",";
				}else{
					sqlText += fname + " "+type+"("+length+"),";
				}
			}else{
				if(length==0){
					sqlText += fname + " "+type+" primary key,";
				}else{
					// No space is emitted between the length and "primary key", e.g.
					// "varchar(20)primary key".
					sqlText += fname + " "+type+"("+length+")primary key,";
				}
			}
		}
		// With an empty array nothing is appended, so sqlText stays as the caller's seed with no
		// closing parenthesis.
		if (jFileld.size() > 0) {
			sqlText = sqlText.substring(0, sqlText.length() - 1)+")";
		}
	}

	/**
	 * 添加字段时修改原始表结构
	 * @param tname 表名
	 * @param dsName 表所属数据源名
	 * @param jfd 添加的字段数组
	 * @param dba 数据库操作事务
	 */
	public void addCreateTable(String tname, String dsName,JSONArray jfd,DBAccess dba) {
		// Uses the parenthesized add form; two fields give for example "alter table T add (c1
		// int,c2 date)".
		sqlText="alter table "+tname+" add (";
		this.getCreateTable(jfd, dsName,dba);
		Connection conn=null;
		try {
			conn = this.getDSConnection(dsName);
			conn.createStatement().executeUpdate(sqlText);
		} catch (Exception e) {
			e.printStackTrace();
			dba.rollback();
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * 修改原始数据表
	 * @param tname 表名
	 * @param dsName 表所属数据源名
	 * @param ja 被修改的字段数组
	 * @param dba 数据库操作事务
	 */
	public void updateCreateTable(String tname , String dsName,JSONArray ja,DBAccess dba) {
		Connection conn=null;
		try{
			String oldName="";
			// Lower-case database name from getDataTypeByDB, such as "oracle", "mysql" or
			// "sqlsvr"; it is "" when the type is not found.
			String db=this.getDataTypeByDB(dsName).toLowerCase();
			conn = this.getDSConnection(dsName);
		   if(ja!=null && ja.size()!= 0){
		   	 for (int i = 0; i < ja.size(); i++) {
					JSONObject jo = JSONObject.fromObject(ja.get(i));
						oldName=jo.getString("oldname");
						String fname = jo.getString("name"); 
						int ftype = jo.getInt("dataType");
						int length = jo.getInt("length");
						String type=this.getFieldType(ftype, dsName);
		            	int isKey=jo.getInt("isKey");
		            	//判断字段是否从非主键变为主键
		            	sqlText = "select f.Field_IsKey from T_EDS_DBField f,T_EDS_DBTable t where f.Table_ID=t.Table_ID and t.Table_Name=? and t.Table_DataSource=? and f.Field_Name=?";
		            	params.clear();
		   				params.add(tname);
		   				params.add(dsName);
		   				params.add(oldName);
		            	ResultSet rs = dba.executeQuery(sqlText,params);
		            	int key = 0;
		            	String keySql = null;
		            	while(rs.next()){
		            		key =rs.getInt("Field_IsKey");
		            		// A change from key to non-key drops the table's primary key; a change
		            		// from non-key to key adds constraint pk_<new name> on the new column
		            		// name. If several rows match, the last mismatching one decides.
		            		if(isKey!=key){
				        	    if(key==1){
					            	keySql="alter table " +tname+" drop primary key";
				                }else{
			                         keySql="alter table "+tname+" add constraint pk_"+fname+" primary key ("+fname+")";
				                }
				            }
		            	}
		            	rs.close();
		            	// The column is renamed first, so the type change and key change that
		            	// follow can refer to the new name.
		            	if(!fname.equals(oldName)){
		            		conn.createStatement().executeUpdate("alter table "+tname+" rename column "+oldName+" to "+fname);
		            	}
		            	// Oracle and MySQL use "modify" and other databases use "alter column";
		            	// for example MySQL, string type, length 50 gives "alter table T modify nm
		            	// varchar(50)".
		            	sqlText="alter table "+tname+("oracle".equals(db)||"mysql".equals(db)?" modify ":" alter column ")+fname+" "+type;
		            	conn.createStatement().executeUpdate(length==0?sqlText:sqlText+"("+length+")");
		            	// Key changes run last, after the rename and type change, so the
		            	// constraint uses the final column name and type.
		            	if(keySql!=null){
		            		conn.createStatement().executeUpdate(keySql);
		            	}
				}
		    }
		} catch (Exception e) {
			e.printStackTrace();
			dba.rollback();
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * 修改数据表时修改原始表结构
	 * @param jfd 被删除的字段数组
	 * @param dba 数据库操作事务
	 * @param tname 表名
	 * @param dsName 表所属数据源名
	 */
	public void deleteCreateTable(JSONArray jfd, DBAccess dba,String tname,String dsName) {
		Connection conn=null;
		try {
			conn = this.getDSConnection(dsName);
			// Columns are dropped in array order; the first failure ends the loop, and columns
			// already dropped stay dropped because they ran outside dba.
			for (int i = 0; i < jfd.size(); i++) {
				JSONObject jo = JSONObject.fromObject(jfd.get(i));
				String fieldName = jo.getString("name"); 
				sqlText = "alter table "+tname+" drop column "+fieldName;
				conn.createStatement().executeUpdate(sqlText);
			}
		} catch (Exception e) {
			e.printStackTrace();
			dba.rollback();
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * 添加字段时在表中添加数据
	 * @param tname 表名
	 * @param ja 插入字段数组
	 * @param tid 表id
	 * @param dsName 表所属数据源
	 * @param dba 数据库操作事务
	 * @return 字段名与字段id的对应关系
	 */
	public Map insertFieldEds(String tname, JSONArray ja, int tid,String dsName,DBAccess dba) {
		// For each field, allocates a Field_ID from the sequence, inserts the catalog row, and
		// records name to id in the map; insertEDSRelation uses the map to resolve fields that
		// were added in the same request.
		Map map=new HashMap();
    	try{
    	  for (int i = 0; i < ja.size(); i++){
				JSONObject jo = JSONObject.fromObject(ja.get(i));
				String fieldName = jo.getString("name");
				String fieldAlias = jo.getString("alias");
				int fieldDataType = jo.getInt("dataType");
				int fieldLength = jo.getInt("length");
				int fieldIsKey = jo.getInt("isKey");
				int fieldPKGenerator = jo.getInt("pkGenerator");
				int fieldEncrypt=jo.getInt("encrypt");
				// This call uses the two-argument getSeq, while addForceId and insertFieldEds2
				// pass false as a third argument.
				int fid = Integer.parseInt(dba.getSeq("T_EDS_DBField.Field_ID",1)[0]);
				map.put(fieldName, fid);
				params.clear();
				params.add(fid);
				params.add(tid);
				params.add(fieldName);
				params.add(fieldAlias);
				params.add(fieldDataType);
				params.add(fieldLength);
				params.add(fieldIsKey);
				params.add(fieldPKGenerator);
				params.add(fieldEncrypt);
				
				sqlText = "insert into T_EDS_DBField (Field_ID,Table_ID,Field_Name,Field_Alias,Field_DataType,"+
						"Field_Length,Field_IsKey,Field_PKGenerator,Field_Encrypt) values(?,?,?,?,?,?,?,?,?)";
				dba.executeUpdate(sqlText, params);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
		// After a failure the map still holds the ids allocated before the exception.
		return map;
	}

	/**
	 * 修改字段时修改表中字段数据
	 * @param ja 修改字段数组
	 * @param dba 数据库操作事务
	 */
	public void updateFieldEds(JSONArray ja,int tid,DBAccess dba) {
		try {
			for (int i = 0; i < ja.size(); i++) {
				JSONObject jo = JSONObject.fromObject(ja.get(i));
				// The row is matched by its old name within the table, and Field_Name is set to
				// the new name, so a rename and an attribute change happen in one update.
				String oldName = jo.getString("oldname");
				String fieldName = jo.getString("name"); 
				String fieldAlias = jo.getString("alias");
				int fieldDataType = jo.getInt("dataType");
				int fieldLength = jo.getInt("length");
				int fieldIsKey = jo.getInt("isKey");
				int fieldPKGenerator = jo.getInt("pkGenerator");
				int fieldEncrypt=jo.getInt("encrypt");
				params.clear();
				params.add(fieldName);
				params.add(fieldAlias);
				params.add(fieldDataType);
				params.add(fieldLength);
				params.add(fieldIsKey);
				params.add(fieldPKGenerator);
				params.add(fieldEncrypt);
				params.add(oldName);
				params.add(tid);
				sqlText = "update T_EDS_DBField set Field_Name=?,Field_Alias=?,Field_DataType=?,Field_Length=?,"+
						"Field_IsKey=?,Field_PKGenerator=?,Field_Encrypt=? where Field_Name=? and Table_ID=?";
				dba.executeUpdate(sqlText,params);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 修改数据表时删除表中字段数据
	 * @param jfd 被删除的字段数组
	 * @param dba 数据库操作事务
	 */
	public void deleteFieldEds(JSONArray jfd,int tid, DBAccess dba) {
		try {
			for (int i = 0; i < jfd.size(); i++) {
				JSONObject jo = JSONObject.fromObject(jfd.get(i));
				String fieldName = jo.getString("name"); 
				params.clear();
				params.add(fieldName);
				params.add(tid);
				sqlText = "delete from T_EDS_DBField where Field_Name=? and Table_ID=?";
				dba.executeUpdate(sqlText,params);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 添加字段时为字段添加关联
	 * @param ja 关联信息数组
	 * @param tid 该字段所属表的表id
	 * @param dba 数据库操作事务
	 * @param map 字段名与字段id的对应关系
	 */
	public void insertEDSRelation(JSONArray ja, int tid,DBAccess dba,Map map) {
		// fid is declared outside the loop, so a relation row keeps the previous iteration's id
		// unless this iteration assigns a new one.
		int fid = 0;
		try {
			if(ja!=null && ja.size()!=0){
			for (int i = 0; i < ja.size(); i++) {
				JSONObject jo = JSONObject.fromObject(ja.get(i));
				String myField = jo.getString("myField");
				int field = jo.getInt("field");
				int type = jo.getInt("type");
				// A field that was not inserted in this request is looked up in the catalog by
				// name; when it is not found the id becomes 0.
				if (!map.containsKey(myField)) {
					params.clear();
					params.add(tid);
					params.add(myField);
					ResultSet rs = dba.executeQuery("select Field_ID from T_EDS_DBField where Table_ID=? and Field_Name=?", params);
					fid = rs.next() ? rs.getInt("Field_ID") : 0;
				}
				// 取得所有Key
				Set keys = map.keySet();
				// 得到Key的迭代器
				Iterator it = keys.iterator();
				// An id from the map overrides any lookup; for example, with map {"code":105} and
				// myField "code", fid becomes 105 without a query.
				while (it.hasNext()) {
					String key = (String) it.next();
					if (myField.equals(key)) {
						String f = map.get(key).toString();
						fid = new Integer(f);
					}
				}
				// Each relation gets its own sequence id; Field1_ID is this table's field and
				// Field2_ID is the id given in the JSON.
				int rid = Integer.parseInt(dba.getSeq("T_EDS_Relation.Relation_ID", 1)[0]);
				params.clear();
				params.add(rid);
				params.add(fid);
				params.add(field);
				params.add(type);
				sqlText = "insert into T_EDS_Relation (Relation_ID,Field1_ID,Field2_ID,Relation_Type)values(?,?,?,?)";
				dba.executeUpdate(sqlText,params);
			}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 修改字段时为字段修改关联信息
	 * @param jr 关联信息数组
	 * @param dba 数据库操作事务
	 */
	public void updateEDSRelation(JSONArray jr,DBAccess dba) {
		try {
			for (int i = 0; i < jr.size(); i++) {
				JSONObject jo = JSONObject.fromObject(jr.get(i));
				int relationId= jo.getInt("relationId");
				int myFieldId = jo.getInt("myFieldId");
				int field = jo.getInt("field");
				int type = jo.getInt("type");
				params.clear();
				params.add(myFieldId);
				params.add(field);
				params.add(type);
				params.add(relationId);
				sqlText = "update T_EDS_Relation set Field1_ID=?,Field2_ID=?,Relation_Type=? where Relation_ID=?";
				dba.executeUpdate(sqlText, params);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 修改字段时为字段删除关联信息
	 * @param jd 被删除的关联信息数组
	 * @param dba 数据库操作事务
	 */
	public void deleteEDSRelation(JSONArray jd, DBAccess dba) {
		// The try is inside the loop, so a failed delete is rolled back and the loop continues
		// with the next relation, unlike the other relation methods, which stop at the first
		// failure.
		for (int i = 0; i < jd.size(); i++) {
			JSONObject jo;
			try {
				jo = JSONObject.fromObject(jd.get(i));
				int relationId = jo.getInt("relationId");
				params.clear();
				params.add(relationId);
				sqlText = "delete from T_EDS_Relation where Relation_ID=?";
				dba.executeUpdate(sqlText, params);
			} catch (SQLException e) {
				e.printStackTrace();
				dba.rollback();
			}
		}
	}

	/**
	 * 修改数据表时修改表字段
	 * @param tableName 表名
	 * @param modelName 表所属模型名
	 * @param datasourceName 表所属数据源
	 * @param tid 表id
	 * @param dba 数据库操作事务
	 * @throws Exception
	 */
	public void insertFieldEds(String tableName, String modelName,
			String datasourceName, int tid, DBAccess dba) throws Exception {
		// Reads the existing physical table's column list through RQConnection and registers every
		// column in T_EDS_DBField with default flags, granting the current user a privilege on
		// each one.
		DataSource ds = DataSourceManager.getDataSource(datasourceName);
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		RQConnection rqc = ds.getARQConnect();
		try {
		// The literal string "null" from the request is treated as "no schema".
		if("null".equals(modelName)){
			modelName=null;
		}
		// The three listColumnInfo calls return parallel vectors indexed by column position; they
		// are used below as name, data type and length.
		Vector columnFieldName = rqc.listColumnInfo(tableName, 4, modelName);
		Vector columnFieldDataType = rqc.listColumnInfo(tableName, 5,
				modelName);
		Vector columnFieldLength = rqc.listColumnInfo(tableName, 7, modelName);
		int len = columnFieldName.size();
		Connection conn=null;
		Statement state=null;ResultSet rs=null;
		try{
			// Reserves all len ids in one sequence call before the loop.
			String[] ids = dba.getSeq("T_EDS_DBField.Field_ID", len);
			SetPrivilete sp=new SetPrivilete();
			for (int i = 0; i < len; i++) {
				int id = Integer.parseInt(ids[i]);
				sqlText = "insert into T_EDS_DBField(Field_ID,Table_ID,Field_Name,Field_Alias,Field_DataType,Field_Length,"
						+ "Field_IsKey,Field_PKGenerator,Field_IsNull)  values(?,?,?,?,?,?,?,?,?)";
				params.clear();
				params.add(id);
				params.add(tid);
				params.add(columnFieldName.get(i));
				// The column name is also stored as the alias.
				params.add(columnFieldName.get(i));
				Object dataType = columnFieldDataType.get(i);
				// String values have their double quotes stripped; a length that is null or the
				// text "null" becomes "0".
				if(dataType !=null && dataType.getClass().getName().equals("java.lang.String")){
					String dataTypeStr = (String)dataType;
					dataType = dataTypeStr.replaceAll("\"", "");
				}
				Object fieldLength=columnFieldLength.get(i);
				if(fieldLength!=null && fieldLength.getClass().getName().equals("java.lang.String")){
					String fieldLengthStr = (String)fieldLength;
					fieldLength = fieldLengthStr.replaceAll("\"", "");
					if("null".equals(fieldLength)){
						fieldLength="0";
					}
				}else if(fieldLength==null){
					fieldLength="0";
				}
				params.add(dataType);
				params.add(fieldLength);
				// Field_IsKey, Field_PKGenerator and Field_IsNull are all stored as 0.
				params.add(0);
				params.add(0);
				params.add(0);
				dba.executeUpdate(sqlText, params);
				sp.dba=dba;
				// The privilege key is "datasource,model,table,column"; a null modelName
				// concatenates as "null".
				sp.setTableFieldPriUser(RequestUtil.getUserId(),datasourceName+","+modelName+","+tableName+","+columnFieldName.get(i),1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			dba.rollback();
		} finally{
			try{
				if(rs!= null){
					rs.close();
				}
				if(state !=null){
					state.close();
				}
				if(conn!=null){
					conn.close();
				}
			}catch(Exception e){
				e.printStackTrace();
				dba.rollback();
			}
		}
		} finally {
			// The RQConnection is closed in the outer finally, even when metadata reading throws.
			rqc.close();
		}
	}
	
	
	/**
	 * 修改数据表时修改表字段，获取字段id序列时第三个参数为false
	 * @param tableName 表名
	 * @param modelName 表所属模型名
	 * @param datasourceName 表所属数据源
	 * @param tid 表id
	 * @param dba 数据库操作事务
	 * @throws Exception
	 */
	public void insertFieldEds2(String tableName, String modelName,
			String datasourceName, int tid, DBAccess dba) throws Exception {
		// Same steps as the five-argument insertFieldEds; the only difference is the getSeq call,
		// which passes false as its third argument.
		DataSource ds = DataSourceManager.getDataSource(datasourceName);
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		RQConnection rqc = ds.getARQConnect();
		try {
		if("null".equals(modelName)){
			modelName=null;
		}
		Vector columnFieldName = rqc.listColumnInfo(tableName, 4, modelName);
		Vector columnFieldDataType = rqc.listColumnInfo(tableName, 5,
				modelName);
		Vector columnFieldLength = rqc.listColumnInfo(tableName, 7, modelName);
		int len = columnFieldName.size();
		Connection conn=null;
		Statement state=null;ResultSet rs=null;
		try{
			String[] ids = dba.getSeq("T_EDS_DBField.Field_ID", len,false);
			SetPrivilete sp=new SetPrivilete();
			for (int i = 0; i < len; i++) {
				int id = Integer.parseInt(ids[i]);
				sqlText = "insert into T_EDS_DBField(Field_ID,Table_ID,Field_Name,Field_Alias,Field_DataType,Field_Length,"
						+ "Field_IsKey,Field_PKGenerator,Field_IsNull)  values(?,?,?,?,?,?,?,?,?)";
				params.clear();
				params.add(id);
				params.add(tid);
				params.add(columnFieldName.get(i));
				params.add(columnFieldName.get(i));
				Object dataType = columnFieldDataType.get(i);
				if(dataType !=null && dataType.getClass().getName().equals("java.lang.String")){
					String dataTypeStr = (String)dataType;
					dataType = dataTypeStr.replaceAll("\"", "");
				}
				Object fieldLength=columnFieldLength.get(i);
				if(fieldLength!=null && fieldLength.getClass().getName().equals("java.lang.String")){
					String fieldLengthStr = (String)fieldLength;
					fieldLength = fieldLengthStr.replaceAll("\"", "");
					if("null".equals(fieldLength)){
						fieldLength="0";
					}
				}else if(fieldLength==null){
					fieldLength="0";
				}
				params.add(dataType);
				params.add(fieldLength);
				params.add(0);
				params.add(0);
				params.add(0);
				dba.executeUpdate(sqlText, params);
				sp.dba=dba;
				sp.setTableFieldPriUser(RequestUtil.getUserId(),datasourceName+","+modelName+","+tableName+","+columnFieldName.get(i),1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			dba.rollback();
		} finally{
			try{
				if(rs!= null){
					rs.close();
				}
				if(state !=null){
					state.close();
				}
				if(conn!=null){
					conn.close();
				}
			}catch(Exception e){
				e.printStackTrace();
				dba.rollback();
			}
		}
		} finally {
			rqc.close();
		}
	}

	/**
	 * 修改数据表时修改关联信息和字段数据的总方法
	 * @param ja 添加字段数组
	 * @param jc 修改字段数组
	 * @param jd 删除字段数组
	 * @param jra 添加关联信息数组
	 * @param jrc 修改关联信息数组
	 * @param jrd 删除关联信息数组
	 * @param tname 表名
	 * @param tid 表id
	 * @param dsName 表所属数据源名
	 * @param dba 数据库操作事务
	 */
	public void modifyFieldAndRelation(JSONArray ja, JSONArray jc,
			JSONArray jd,JSONArray jra,JSONArray jrc,JSONArray jrd,
			String tname,int tid,String dsName,DBAccess dba)
	{
		// The empty map is passed to insertEDSRelation when no fields are added, so relation
		// fields are then resolved from the catalog.
		Map map=new HashMap();
		// Additions write the catalog first and then the DDL; the returned name-to-id map feeds
		// the relation inserts below.
		if (ja != null && ja.size() != 0) {
			map = this.insertFieldEds(tname, ja, tid,dsName, dba);
			this.addCreateTable(tname, dsName, ja, dba);
		}
		// Changes run the DDL before updateFieldEds, because updateCreateTable reads the old key
		// flag from the catalog under the old name.
		if (jc != null && jc.size() != 0) {
			this.updateCreateTable(tname, dsName, jc, dba);
			this.updateFieldEds(jc,tid,dba);
		}
		if (jd != null && jd.size() != 0) {
			this.deleteFieldEds(jd,tid,dba);
			this.deleteCreateTable(jd, dba, tname, dsName);
		} 
		// Relation changes run after all field changes, so relations can refer to fields added in
		// this same call.
		if(jra!=null && jra.size() !=0){
			this.insertEDSRelation(jra,tid,dba,map);
		}
		if(jrc!=null && jrc.size() !=0){
			this.updateEDSRelation(jrc,dba);
		}
		if(jrd!=null && jrd.size() !=0){
			this.deleteEDSRelation(jrd,dba);
		}
	}

	/**
	 * 修改数据表时修改表中数据
	 * @param tname 表名
	 * @param tableAlias 表别名
	 * @param tableComment 表注释
	 * @param tid 表id
	 * @param dba 数据库操作事务
	 */
	public void updateTableEds(String tname, String tableAlias, String tableComment,
			int tid,DBAccess dba) {
		// Renaming the table here updates only the catalog row; no DDL is issued against the
		// physical table.
		params.clear();
		params.add(tname);
		params.add(tableAlias);
		params.add(tableComment);
		params.add(tid);
		sqlText="update T_EDS_DBTable set Table_Name=?, Table_Alias=? ,Table_Comment=? where Table_ID=?";
		try {
			dba.executeUpdate(sqlText, params);
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}

	/**
	 * 删除数据实体表
	 * @param tid 表id
	 * @param dataSourceName 数据源名
	 * @param modelName 模型名
	 * @param dba 数据库操作事务
	 */
	public void deleteEDSTable(int tid,String dataSourceName,String modelName,DBAccess dba) {
		// Deletes only catalog, privilege and relation rows; the physical table is not dropped.
		String[]table=null;String[]table2=null;
		params.clear();
		params.add(tid);
		try {
			List<Object> relationParams = new ArrayList<Object>();
			// String.valueOf turns a null data-source or model name into the text "null".
			relationParams.add(String.valueOf(dataSourceName));
			relationParams.add(String.valueOf(modelName));
			relationParams.add(tid);
			// The name subqueries read from t_eds_dbtable, so these deletes must run before the
			// T_EDS_DBTable row is removed at the end.
			sqlText="delete from tableRelations where dataSourceName=? and modelName=? and tableName="+ 
					"(select table_name from t_eds_dbtable where table_id =?)";
			dba.executeUpdate(sqlText, relationParams); 
			//删除实体权限信息
			table2=new String[]{"t_user_table_privilege","t_org_table_privilege","t_role_table_privilege"};
			for(int i=0;i<table2.length;i++){
				sqlText = "delete from "+table2[i]+" where Table_name=(select table_name from t_eds_dbtable where table_id =?)";
				dba.executeUpdate(sqlText, params);
			}
			//删除字段关联信息
			List<Object> fids = this.getFieldId(tid,dba);
			for(int i=0;i<fids.size();i++){
				sqlText = "delete from T_EDS_Relation where( Field2_ID=?)or(field1_ID=?)";
				List<Object> fidParams = new ArrayList<Object>();
				fidParams.add(fids.get(i));
				fidParams.add(fids.get(i));
				dba.executeUpdate(sqlText,fidParams);
			}

			//删除实体相关信息
			table = new String[]{"T_EDS_DBField","T_EDS_ForceField_Reference","T_EDS_DBTable"};
			for(int i=0;i<table.length;i++){
			   sqlText = "delete from "+table[i]+" where Table_ID=?";
			   dba.executeUpdate(sqlText, params);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
	}
   
	/**
	 * 获取表中所有字段Id
	 * @param tid 表id
	 * @param dba 数据库操作事务
	 * @return 字段id数组
	 */
	public List<Object> getFieldId(int tid,DBAccess dba){
		// Returns the table's field ids as Integers; after a failure, it returns the ids read so
		// far.
		List<Object> list=new ArrayList<Object>();
		sqlText = "select Field_ID from T_EDS_DBField where Table_ID=?"; 
		params.clear();
		params.add(tid);
		ResultSet rs;
		try {
			rs = dba.executeQuery(sqlText,params);
			while(rs.next()){
				int fid=rs.getInt("Field_ID");
				list.add(fid);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
		return list;
	}

	/**
	 * 获取表名
	 * @param tid 表Id
	 * @param dba 数据库操作事务
	 * @return 表name
	 */
	public String getTableName(int tid,DBAccess dba) {
		// Returns "" when no table has this id.
		String tname = "";
		sqlText = "select Table_Name from T_EDS_DBTable where Table_ID=?";
		try {
			params.clear();
			params.add(tid);
			ResultSet rs = dba.executeQuery(sqlText, params);
			if (rs.next()) {
				tname = rs.getString("Table_Name");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
		return tname;
	}
	
	/**
	 * 判定添加表和字段在指定条件下的唯一性
	 * @param type 判断字段还是表
	 * @param tname 表名
	 * @param tableAlias 表别名
	 * @param fieldAlias 字段别名
	 * @param ds 数据源名
	 * @param schema 模型名
	 * @param fname 字段名
	 * @param dba 数据库操作事务
	 */
	public String checkTableORField(String type,String tname,String tableAlias, String fieldAlias,String ds, String schema,String fname,DBAccess dba){
		// Returns a JSON string with ErrorCode -20 when the table name exists in the data source
		// and schema, -21 when the table alias exists, -23 when the field name exists, -22 when
		// the field alias exists, 0 when none exists, or the SQL error code; any other type value
		// returns "".
		String result="";	
		if("table".equals(type)){
		params.clear();
		params.add(tname);
		params.add(ds);
		params.add(schema);
		sqlText = "select Table_Name,Table_DataSource,Table_Schema,Table_ID from T_EDS_DBTable where Table_Name=?"
				+ " and Table_DataSource=? and Table_Schema=?"; 
		ResultSet rs = null;
		try {
			rs = dba.executeQuery(sqlText,params);
			if(rs.next()){
				result = "{\"ErrorCode\":-20}";
				// The early return still runs the finally block, so the result set is closed
				// before returning.
				return result;
			}else{
				result = "{\"ErrorCode\":0}";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result = "{\"ErrorCode\":" + e.getErrorCode() + "}";
			dba.rollback();
		} finally{
			if(rs !=null){
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
					dba.rollback();
				}
			}
		}
		// An empty alias falls back to the name. This second check runs even after an SQL error in
		// the first one, and its result replaces the earlier one.
		if (tableAlias == null || "".equals(tableAlias)) {
			tableAlias = tname;
		}
		
		params.clear();
		params.add(tableAlias);
		params.add(ds);
		params.add(schema);
		sqlText = "select Table_Alias from T_EDS_DBTable where Table_Alias=? and Table_DataSource=? and Table_Schema=?"; 
		ResultSet rs1 = null;
		try {
			rs1 = dba.executeQuery(sqlText,params);
			if(rs1.next()){
				result = "{\"ErrorCode\":-21}";
				return result;
			}else{
				result = "{\"ErrorCode\":0}";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result = "{\"ErrorCode\":" + e.getErrorCode() + "}";
			dba.rollback();
		} finally{
			if(rs1 !=null){
				try {
					rs1.close();
				} catch (SQLException e) {
					e.printStackTrace();
					dba.rollback();
				}
			}
		}
	}
	// Field uniqueness is scoped by table name and schema only, not by data source.
	if("field".equals(type)){
		params.clear();
		params.add(tname);
		params.add(fname);
		params.add(schema);
		sqlText = "select f.Field_Name from T_EDS_DBField f,T_EDS_DBTable t where f.Table_ID=t.Table_ID and t.Table_Name=? and f.Field_Name=? and t.Table_Schema=?"; 
		ResultSet rs1 = null;
		try {
			rs1 = dba.executeQuery(sqlText,params);
			if(rs1.next()){
				result = "{\"ErrorCode\":-23}";
				return result;
			}else{
				result = "{\"ErrorCode\":0}";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result = "{\"ErrorCode\":" + e.getErrorCode() + "}";
			dba.rollback();
		} finally{
			if(rs1 !=null){
				try {
					rs1.close();
				} catch (SQLException e) {
					e.printStackTrace();
					dba.rollback();
				}
			}
		}
		if (fieldAlias == null || "".equals(fieldAlias)) {
			fieldAlias = fname;
		}
		params.clear();
		params.add(tname);
		params.add(fieldAlias);
		params.add(schema);
		sqlText = "select f.Field_Alias from T_EDS_DBField f,T_EDS_DBTable t where f.Table_ID=t.Table_ID and t.Table_Name=? and f.Field_Alias=? and t.Table_Schema=?"; 
		ResultSet rs2 = null;
		try {
			rs2 = dba.executeQuery(sqlText,params);
			if(rs2.next()){
				result = "{\"ErrorCode\":-22}";
				return result;
			}else{
				result = "{\"ErrorCode\":0}";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result = "{\"ErrorCode\":" + e.getErrorCode() + "}";
			dba.rollback();
		} finally{
			if(rs2 !=null){
				try {
					rs2.close();
				} catch (SQLException e) {
					e.printStackTrace();
					dba.rollback();
				}
			}
		}
	}
		return result;
	}
	
	/**
	 * 操作数据表中数据
	 * @param ja 添加数据Json数组
	 * @param jac 修改数据Json数组
	 * @param jad 删除数据Json数组
	 * @param tname 表名
	 * @param tid 表id
	 * @param dba 数据库操作事务
	 */
	public void getInput(JSONArray ja, JSONArray jac,
			JSONArray jad, String tname , int tid,DBAccess dba,HttpServletRequest request) {
		 // Applies inserted, changed and deleted rows to the physical table on a connection from
		 // the table's data source; if that connection cannot be opened, the method returns
		 // without touching anything.
		 Connection conn = null;
		 try {
			 conn = this.getDSConnection(this.getDSName(tid, dba));
		 } catch (Exception e) {
			 e.printStackTrace();
			 return;
		 }
		 try {
		 // Each of the three sections has its own try, so a failure among inserts still lets the
		 // updates and deletes run.
		 try {
			 if(ja!= null && ja.size() != 0){
				 for(int i = 0;i < ja.size();i++){
					 String key = "";
					 sqlText = "select ";
					 String out = "";
					 ArrayList<Object> list= new ArrayList<Object>();
                	 JSONObject jsonObject1 = JSONObject.fromObject( ja.get(i));
                	 Iterator iter = jsonObject1.keys();
                	 // Each JSON key becomes a column name, checked by checkName, and its value a
                	 // bound parameter; for example {"id":1,"nm":"a"} builds key "id,nm," and out
                	 // "?,?,".
                	 while(iter.hasNext()){
                		 String key1 =(String) iter.next();
 						 Object value1= jsonObject1.get(key1);
						 key += checkName(key1)+",";
						 list.add(value1);
						 out += "?,";
									
                	 }
					 //主键生成器：未给出值的主键字段
					 sqlText = "select Field_ID,Field_Name from T_EDS_DBField where Table_ID=? and Field_IsKey=1 and Field_PKGenerator<>0";
					 params.clear();
					 params.add(tid);
					 ResultSet pk = dba.executeQuery(sqlText, params);
					 while(pk.next()){
						 if(!jsonObject1.containsKey(pk.getString("Field_Name"))){
							 IPKGenerator pkGenerator = new SerialGenerator();
							 key += pk.getString("Field_Name")+",";
							 list.add(((String[])pkGenerator.getPKValue(tid, pk.getInt("Field_ID"), request))[0]);
							 out += "?,";
						 }
					 }
                	 // Trailing commas are removed here. A row with no keys and no generated key
                	 // makes substring throw StringIndexOutOfBoundsException, which is not caught
                	 // here; the outer finally still closes the connection.
                	 key = key.substring(0, key.length()-1);
                	 out = out.substring(0, out.length()-1);
					 IForceFieldGenerator forceValue1 = new DefaultForceFieldGenerator(); 
					 IForceFieldGenerator forceValue2 = new TimeForceFieldGenerator();
					 IForceFieldGenerator forceValue3 =	new UserForceFieldGenerator();
					 IForceFieldGenerator[] forceValues = {forceValue1, forceValue2, forceValue3};
					 // params still holds only tid from the key query, so it is reused as the bind
					 // list for this query.
					 sqlText = "select f.Field_Name,f.Force_ID from T_EDS_ForceField f,T_EDS_ForceField_Reference r where r.Table_ID=? and r.Force_ID=f.Force_ID";
					 ResultSet rs = dba.executeQuery(sqlText, params);
					 while(rs.next()){
						key += ","+rs.getString("Field_Name");
						out += ",?";
						// Force_ID 1, 2 and 3 select the default, time and user generators; the
						// value each returns is appended after the trimmed lists with a leading
						// comma.
						list.add(forceValues[rs.getInt("Force_ID")-1].getForceFieldValue(request));
					 }
                	 // Example: "insert into T(id,nm,F)values(?,?,?)", executed on the data-source
                	 // connection, not through dba.
                	 sqlText = "insert into "+tname + "(" + key + ")"+"values("+out+")";
					 this.executeUpdate(conn, sqlText, list);
				 }
			 }
		 } catch (SQLException e) {
			e.printStackTrace();
			dba.rollback();
		}
		 try {
			 if(jac!= null && jac.size() != 0){
				 for(int i = 0;i < jac.size();i++){
					 String key="";
					 ArrayList<Object> list= new ArrayList<Object>();
                	 JSONObject jsonObject1 = JSONObject.fromObject( jac.get(i));
                	 // oldName names the key column, and its value is read from the same object,
                	 // so the row must also carry that column. For example
                	 // {"oldName":"id","id":7,"nm":"b"} gives "update T set id=?,nm=? where id=?"
                	 // bound to [7,"b",7].
                	 String oldName=jsonObject1.getString("oldName");
                	 Iterator iter = jsonObject1.keys();
                	 while(iter.hasNext()){
                		 String key1 =(String) iter.next();
                		 if("oldName".equals(key1)) continue;
 						 Object value1= jsonObject1.get(key1);
						 key += checkName(key1)+"=?,";
						 list.add(value1);
						 
                	 }
                	 key=key.substring(0, key.length()-1);
                	 list.add(jsonObject1.get(oldName));
                	 sqlText = "update "+tname + " set " + key + " where " + checkName(oldName) +"=?";
                	 this.executeUpdate(conn, sqlText, list);
				 }
			 }
		 } catch (SQLException e) {
			 e.printStackTrace();
			 dba.rollback();	
		}
		 try {
			 params.clear();
			 if(jad!= null && jad.size() != 0){
				 for(int i = 0;i < jad.size();i++){
				      JSONObject jsonObject1 = JSONObject.fromObject( jad.get(i));
				      // "name" names the key column, and the value under that column is the key;
				      // for example {"name":"id","id":7} gives "delete from T where id=?" with
				      // [7].
				      String name = jsonObject1.getString("name");
				      sqlText = "delete from  "+tname+" where "+checkName(name)+"=?";
				      params.clear();
				      params.add(jsonObject1.get(name));
				      this.executeUpdate(conn, sqlText, params);	
				 }
			 }
		 }catch (SQLException e) {
			 e.printStackTrace();
			 dba.rollback();
		}
		 } finally {
			 closeConnection(conn);
		 }
	}

	/**
	 * 获取原始表的字段元数据
	 * @param dsName 表所属数据源
	 * @param tname 表name
	 * @param dba 数据库操作事务
	 * @return 表对应实体中字段
	 */
	public ResultSetMetaData getCreateTableField(String dsName,String tname,DBAccess dba) {
		// Prepares "select * from T" only to read its metadata, without executing it; unlike
		// getDSConnection, this path does not pass the password through PwdUtils.encrypt.
		DataSource ds=DataSourceManager.getDataSource(dsName);
		Connection conn=null;
		PreparedStatement pstmt=null;
		ResultSetMetaData rsmd=null;
		try {
		conn=ds.getConnection();	
		sqlText="select * from "+tname;
		pstmt = conn.prepareStatement(sqlText);
		rsmd = pstmt.getMetaData();
		} catch (Exception sqlex) {
			sqlex.printStackTrace();
			dba.rollback();			
			closeConnection(conn);
		}
		// On success the connection stays open, because the returned metadata came from a
		// statement on it; on failure it is closed and null is returned.
		return rsmd;
	}
	
	/**
	 * 获取原始数据库类型
	 * @param dsName 表所属数据源
	 * @return 原始数据库类型
	 */
	public String getDataTypeByDB(String dsName){
		// Uses a new DBAccess rather than the caller's, so this lookup is not part of the caller's
		// transaction.
		DBAccess dba=new DBAccess();
		String dsType="";
		params.clear();
		params.add(dsName);
		String sql="select * from t_datasource where name=?";
		try {
			ResultSet rs = dba.executeQuery(sql,params);
			while(rs.next()){
				String config=rs.getString("config");
				// The config text is split on ';' and then on '='; the token after "type", with
				// quotes removed, is parsed as a code. For example a part type="10" yields
				// "MYSQL".
				String[] config1=config.split(";");
				for(int i=0;i<config1.length;i++){
					String config2=config1[i];
					String[]config3=config2.split("=");
					for(int j=0;j<config3.length;j++){
						if(config3[j].equals("type")){
							String type=config3[j+1].replace("\"", "");
							// A non-numeric code throws NumberFormatException, which is not caught
							// here; an unlisted code leaves dsType unchanged, and when several
							// rows match, the last code found wins.
							int k=Integer.parseInt(type);
							switch (k) {
							case 0:{
								dsType="UNKNOWN";
								break;
							}
							case 1:{
								dsType="ORACLE";
								break;
							}
							case 2:{
								dsType="SQLSVR";
								break;
							}
							case 3:{
								dsType="SYBASE";
								break;
							}
							case 4:{
								dsType="SQLANY";
								break;
							}
							case 5:{
								dsType="INFMIX";
								break;
							}
							case 6:{
								dsType="FOXPRO";
								break;
							}
							case 7:{
								dsType="ACCESS";
								break;
							}
							case 8:{
								dsType="FOXBAS";
								break;
							}
							case 9:{
								dsType="DB2";
								break;
							}
							case 10:{
								dsType="MYSQL";
								break;
							}
							case 11:{
								dsType="KINGBASE";
								break;
							}
							case 12:{
								dsType="DERBY";
								break;
							}
							default:
								break;
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return dsType;
		
	}
	
	/**
	 * 对创建表的sql函数拼接满足原始数据库类型
	 * @param dataType 字段数据类型
	 * @param dsname  数据源名
	 * @return 创建表时字段类型
	 */
	public String getFieldType(int dataType,String dsname){
		// Codes map as 1 to getInt, 2 to "double", 3 to getString and any other value to getDate;
		// each call queries t_datasource through getDataTypeByDB.
		String dtype="";
		String type=this.getDataTypeByDB(dsname).toLowerCase();
		if(dataType==1){
			dtype=getInt(type);
		}else if(dataType==2){
			dtype="double";
		}else if(dataType==3){
			dtype=getString(type);
		}else{
			dtype=getDate(type);
		}
		return dtype;
	}

	/**
	 * 创建表及添加、修改表中原始表
	 * @param type 数据库类型
	 * @return Int型数据在不同数据库的字段类型
	 */
	public String getInt(String type){
		// Oracle gets "number" and every other type name, including "", gets "int".
		String dtype="";
		if("oracle".equals(type)){
			dtype="number";
		}else{
			dtype="int";
		}
		return dtype;
	}
	
	/**
	 * 创建表及添加、修改表中原始表
	 * @param type 数据库类型
	 * @return String型数据在不同数据库的字段类型
	 */
	public String getString(String type){
		// Oracle gets "varchar2" and everything else "varchar"; callers append the length.
		String dtype="";
		if("oracle".equals(type)){
			dtype="varchar2";
		}else{
			dtype="varchar";
		}
		return dtype;
	}
	
	/**
	 * 创建表及添加、修改表中原始表
	 * @param type 数据库类型
	 * @return Date型数据在不同数据库的字段类型
	 */
	public String getDate(String type){
		// Only MySQL gets "datetime"; every other type name, including "", gets "date".
		String dtype="";
		if("mysql".equals(type)){
			dtype="datetime";
		}else{
			dtype="date";
		}
		return dtype;
	}

	/**
	 * Standalone diagnostic that connects through DriverManager and prints the first primary-key
	 * column of table DAD, then each column's name, type, display size, read-only flag and
	 * nullability.
	 */
	public static void main(String[] args) throws SQLException {
		Connection connection = null; 
		Statement stmt = null;
		ResultSetMetaData rsmd = null;
		ResultSet rs =null; 
		DatabaseMetaData dmd =null;
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			connection = DriverManager.getConnection("jdbc:oracle:thin:@192.168.1.56:9999:orcl","USERNAME","PASSWORD");
			dmd=connection.getMetaData();
			 stmt = connection.createStatement();
			String sql = "select * from DAD ";
			// Only the first primary-key row is read, so a composite key prints just one of its
			// columns.
			rs = dmd.getPrimaryKeys(null, null,"DAD");  
			String key = null; 
			if(rs.next()){  
					key= rs.getString("COLUMN_NAME"); 
				} 
			System.out.println("key>>>"+key);
			 rs = stmt.executeQuery(sql);
			 rsmd = rs.getMetaData();
			 for(int i = 1;i< rsmd.getColumnCount()+1;i++){
				 System.out.println(rsmd.getColumnName(i));
				 // Converts the JDBC type code with Types.getTypeBySQLType before printing it.
				 System.out.println(Types.getTypeBySQLType(rsmd.getColumnType(i)));
				 System.out.println(rsmd.getColumnDisplaySize(i));
				 System.out.println(rsmd.isReadOnly(i));
				 System.out.println(rsmd.isNullable(i));
			 }
			 
		} catch (ClassNotFoundException cnfex) {
			cnfex.printStackTrace();
			return;
		} catch (SQLException sqlex) {
			sqlex.printStackTrace();
			return;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}
}
