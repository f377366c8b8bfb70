/*
 * Builds dom4j XML documents, and a few XML and HTML strings, that describe one data source's
 * datasets, schemas, tables and fields. Each item carries its alias for a chosen language and the
 * privilege symbol held by a user, a group (org) or a role. Most lookups go through the dba field,
 * which callers must set first, while live schema and column lists come from an RQConnection
 * opened on the DataSourceManager entry. Every alias lookup falls back to the item's own name, and
 * every privilege lookup falls back to "0". Blank schema names, and data sources that report no
 * schemas, appear as a single "全部" mode whose tables are not filtered by schema.
 */
package com.ixrotor.ngr.data.util;

import static com.ixrotor.ngr.data.TableRelationTreeGrid.escapeHtml;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.utils.FunctionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Instance methods other than the accessors read metadata through the dba field, so it must be
 * assigned before they are called; getTableHtml is static and opens its own connection. Several of
 * the full-document methods declare a local DBAccess partway through for their table section, and
 * that local one is the only DBAccess this class closes.
 */
public class GetSelectSource {
	/**
	 * 连接数据库的DBA
	 */
	public DBAccess dba=null;
	/**
	 * Starts as an empty string and is read and written only through getRealPath and setRealPath.
	 */
	private String realPath="";
	/**
	 * 
	 * 功能：获取指定用户的所有权限文档
	 * @param sourceName 数据源名称
	 * @param user 被查看权限的用户名
	 * @param LangSelect 当前查看权限的语言环境
	 * @return 权限文档
	 * @throws Exception
	 */
	public Document getDataSourceDocForUser(String sourceName,String user,String LangSelect)throws Exception {
		// The result is built in three stages on one tree: the source element with its alias and
		// priValue, one dataCollection per dataset with its fields, and then one mode per schema
		// holding tables and their columns. Each stage appends children to the same source
		// element, so dataset nodes always come before mode nodes.
		Document rlt = DocumentHelper.createDocument();
		rlt.setXMLEncoding("GBK");
		Element root = rlt.addElement("root");
		Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		//取当前选择语言环境的数据源别名
		String sourceAliasSql = "select alias from  t_alias_datasource where source_name=? and a_name=?";
		List params = new ArrayList();
		params.add(sourceName);
		params.add(LangSelect);
		// This query and the dataset section use the dba field. The local DBAccess declared
		// further down only hides the field from the table section onward, so the field must
		// already be set when this method starts.
		ResultSet rs_source_alias = dba.query(sourceAliasSql,params);
		// Only the first matching row is read. If several alias rows match the source and
		// language, whichever the database returns first wins.
		if(rs_source_alias.next()){
			source.addAttribute("alias",rs_source_alias.getString(1));
	    }else{
	    	source.addAttribute("alias",sourceName);
	    }
		closeResultSet(rs_source_alias);
		
		//添加数据源权限
		String sourceSql = "select privilege_symbol from  t_user_datasource_privilege where user_id=? and datasource_name=?";//数据源对用户的权限
		params = new ArrayList();
		params.add(user);
		params.add(sourceName);
		// The user's privilege on the whole source is stored as the priValue attribute, while
		// datasets, tables and fields store theirs as value. A user with no row gets "0".
		ResultSet rs_source = dba.query(sourceSql, params);
		if(rs_source.next()){
			source.addAttribute("priValue",rs_source.getString(1));
		}else{
			source.addAttribute("priValue","0");
		}
		closeResultSet(rs_source);
		
		//添加数据集
		String datasetSql = "select dataset_name from t_dataset where datasource_name=? order by update_time";
		params = new ArrayList();
		params.add(sourceName);
		ResultSet set_rs = dba.query(datasetSql,params);
		while(set_rs.next()){	    
				// Each dataset is handled inside its own try. A failure is printed and the loop
				// moves on to the next dataset. Because getDataSetColumns runs before the element
				// is added, a failure there leaves no dataCollection for that dataset, while a
				// later failure leaves a partly filled one in the document.
				try{
				String setName = set_rs.getString(1);
				List<String> fieldList = DataSetManager.getDataSetColumns(sourceName,setName);
				
				//取数据集别名
				Element dataCollection = source.addElement("dataCollection");
				String setAliasSql = "select alias  from t_alias_dataset  where a_name=? and datasource_name=? and dataset_name=?";
				params = new ArrayList();
				params.add(LangSelect);
				params.add(sourceName);
				params.add(setName);
				ResultSet setAlias_rs = dba.query(setAliasSql,params);
				if(setAlias_rs.next()){
					dataCollection.addAttribute("alias",setAlias_rs.getString(1));
			    }else{
			    	dataCollection.addAttribute("alias",setName);
			    }
				closeResultSet(setAlias_rs);
				//取数据集名称
				dataCollection.addAttribute("name",setName);
				//取数据集权限
				String setPriSql = "select privilege_symbol from t_user_dataset_privilege where user_id=? and datasource_name=? and dataset_name=?";
				params = new ArrayList();
				params.add(user);
				params.add(sourceName);
				params.add(setName);
				ResultSet setPrI_rs = dba.query(setPriSql,params);
				if(setPrI_rs.next()){
					dataCollection.addAttribute("value",setPrI_rs.getString(1));
			    }else{
			    	dataCollection.addAttribute("value","0");
			    }
				closeResultSet(setPrI_rs);
				//添加字段
				String[] fields =  fieldList.toArray(new String[0]);
				for(int i=0;i<fields.length;i++){
					Element field = dataCollection.addElement("field");
					field.addAttribute("name",fields[i]);
					//取字段别名
					String setFieldAliasSql = "select alias from t_alias_dataset_field where a_name=? and datasource_name=? and dataset_name=? and field_name=?";
					params = new ArrayList();
					params.add(LangSelect);
					params.add(sourceName);
					params.add(setName);
					params.add(fields[i]);
					ResultSet setFieldAlias_rs = dba.query(setFieldAliasSql,params);
					if(setFieldAlias_rs.next()){
						field.addAttribute("alias",setFieldAlias_rs.getString(1));
				    }else{
				    	field.addAttribute("alias",fields[i]);
				    }
					closeResultSet(setFieldAlias_rs);
					
					
					String setFieldSql = "select privilege_symbol from t_user_dataset_field_privilege where user_id=? and datasource_name=? and dataset_name=? and field_name=?";
					params = new ArrayList();
					params.add(user);
					params.add(sourceName);
					params.add(setName);
					params.add(fields[i]);
					ResultSet setField_rs = dba.query(setFieldSql,params);
					if(setField_rs.next()){
						field.addAttribute("value",setField_rs.getString(1));
				    }else{
				    	field.addAttribute("value","0");
				    }	
					closeResultSet(setField_rs);
				}
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		// The dataset result set is closed only after the loop, because its cursor drives the
		// loop.
		closeResultSet(set_rs);
		//添加数据表
		DBAccess dba = new DBAccess();
		PreparedStatement tableAliasps = null;
		PreparedStatement setTableps = null;
		PreparedStatement tableFieldAliasps = null;
		PreparedStatement setFieldps = null;
		ResultSet rs = null;
		RQConnection raqConnect = null;
		// If no DataSource is registered under sourceName, the whole table section is skipped and
		// the document holds only the source and dataset parts.
		DataSource dataSource = DataSourceManager.getDataSource(sourceName);
		if (dataSource != null){
				try{
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					raqConnect = dataSource.getARQConnect();
					// Schemas come from the live database rather than the metadata tables. An
					// empty result is handled by the separate single-mode branch after the loop.
					Vector localVector = raqConnect.listSchemas();
					//获取数据表别名 SQL
					String tableAliasSql = "select alias from t_alias_table where a_name=? and datasource_name=? and mode_name=? and table_name=?";
					//获取数据表权限 SQL
					String setTableSql = "select privilege_symbol from t_user_table_privilege where user_id=? and datasource_name=? and mode_name=? and table_name=?";
					//获取数据表字段别名
					String tableFieldAliasSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
					//获取数据表字段权限 SQL
					String setFieldSql = "select privilege_symbol from t_user_table_field_privilege where user_id=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
					// The four statements are prepared once and rebound for every table and
					// column. Each executeQuery therefore starts from freshly set parameters, and
					// the placeholder positions must stay in the order of their SQL.
					tableAliasps = dba.getConnectionFromDBA().prepareStatement(tableAliasSql); 
					setTableps = dba.getConnectionFromDBA().prepareStatement(setTableSql); 
					setFieldps = dba.getConnectionFromDBA().prepareStatement(setFieldSql);
					tableFieldAliasps = dba.getConnectionFromDBA().prepareStatement(tableFieldAliasSql);
					for(int i=0;i<localVector.size();i++){
						// A schema name that is empty after trimming becomes "全部", and any other
						// name is trimmed. For example, "  " yields mode "全部", while " sales "
						// yields "sales". The mode name is also the mode_name key for the alias
						// and privilege lookups below.
						String modeName = ((String)localVector.get(i)).trim().equals("")?"全部":((String)localVector.get(i)).trim();
						Element mode = source.addElement("mode");// 模式
						mode.addAttribute("name",modeName);
						// For "全部" only Table_DataSource filters T_EDS_DBTable, so every
						// registered table of the source appears under that mode. For any other
						// mode, Table_Schema must also match, and the second parameter is added in
						// the same position as its placeholder.
						String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
						if(!"全部".equals(modeName)){
							sql +=" and Table_Schema=?";
						}
						// Tables are listed in table_id order within each mode.
						sql+=" order by table_id";
						params = new ArrayList();
						params.add(sourceName);
						if(!"全部".equals(modeName)){
							params.add(modeName);
						}
						// rs is declared at method level so the finally block can close it if an
						// exception interrupts the table walk.
						rs = dba.executeQuery(sql,params);
						while(rs.next()){
							String tableName = rs.getString("Table_Name");
							Element table = mode.addElement("table");// 数据表名
							table.addAttribute("name",tableName);
							
							//添加数据表别名
							tableAliasps.setObject(1,LangSelect);
							tableAliasps.setObject(2,sourceName);
							tableAliasps.setObject(3,modeName);
							tableAliasps.setObject(4,tableName);
							ResultSet tableAlias_rs = tableAliasps.executeQuery();
							if(tableAlias_rs.next()){
								table.addAttribute("alias",tableAlias_rs.getString(1));
						    }else{
						    	table.addAttribute("alias",tableName);
						    }
							//添加数据表权限
							setTableps.setObject(1,user);
							setTableps.setObject(2,sourceName);
							setTableps.setObject(3,modeName);
							setTableps.setObject(4,tableName);
							ResultSet modeTable_rs = setTableps.executeQuery();
							if(modeTable_rs.next()){
								table.addAttribute("value",modeTable_rs.getString(1));
						    }else{
						    	table.addAttribute("value","0");
						    }
							
							
							// The "全部" mode passes a null schema to listColumnNames, and any other
							// mode passes its own name. The same rule is applied in every method
							// that lists columns by mode.
							Vector columnVector = null;
							if("全部".equals(modeName)){
								columnVector = raqConnect.listColumnNames(tableName,null);
							}else{
								columnVector = raqConnect.listColumnNames(tableName,modeName);
							}
							
							for(int f=0;f<columnVector.size();f++){
								String colName =(String)columnVector.get(f);
								Element field = table.addElement("field");
								field.addAttribute("name",colName);

								//添加字段别名
								tableFieldAliasps.setObject(1,LangSelect);
								tableFieldAliasps.setObject(2,sourceName);//同ResultSet,起始索引为1
								tableFieldAliasps.setObject(3,modeName);
								tableFieldAliasps.setObject(4,tableName);
								tableFieldAliasps.setObject(5,colName);
								ResultSet tableFieldAlias_rs = tableFieldAliasps.executeQuery(); 
								if(tableFieldAlias_rs.next()){
									field.addAttribute("alias",tableFieldAlias_rs.getString(1));
							    }else{
							    	field.addAttribute("alias",colName);
							    }
								//添加字段权限
								setFieldps.setObject(1,user);
								setFieldps.setObject(2,sourceName);
								setFieldps.setObject(3,modeName);
								setFieldps.setObject(4,tableName);
								setFieldps.setObject(5,colName);
								ResultSet tableField_rs = setFieldps.executeQuery();
								if(tableField_rs.next()){
									field.addAttribute("value",tableField_rs.getString(1));
							    }else{
							    	field.addAttribute("value","0");
							    }
							}
						}
						// The table result set is closed after each schema, before rs is
						// reassigned for the next schema.
						closeResultSet(rs);
					}
					// This branch runs only when listSchemas returns nothing. It walks the tables
					// once under a single "全部" mode. Since modeName is fixed to "全部" here, both
					// schema checks are false and the query filters by data source only.
					if(localVector.size()==0){
						String modeName = "全部";
						Element mode = source.addElement("mode");// 模式
						mode.addAttribute("name",modeName);
						String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
						params = new ArrayList();
						if(!"全部".equals(modeName)){
							sql +=" and Table_Schema=?";
						}
						sql+=" order by table_id";
						params.add(sourceName);
						if(!"全部".equals(modeName)){
							params.add(modeName);
						}
						rs = dba.executeQuery(sql,params);
						while(rs.next()){
							String tableName = rs.getString("Table_Name");
							Element table = mode.addElement("table");// 数据表名
							table.addAttribute("name",tableName);
							
							//添加数据表别名
							tableAliasps.setObject(1,LangSelect);
							tableAliasps.setObject(2,sourceName);
							tableAliasps.setObject(3,modeName);
							tableAliasps.setObject(4,tableName);
							ResultSet tableAlias_rs = tableAliasps.executeQuery();
							if(tableAlias_rs.next()){
								table.addAttribute("alias",tableAlias_rs.getString(1));
						    }else{
						    	table.addAttribute("alias",tableName);
						    }
							//添加数据表权限
							setTableps.setObject(1,user);
							setTableps.setObject(2,sourceName);
							setTableps.setObject(3,modeName);
							setTableps.setObject(4,tableName);
							ResultSet modeTable_rs = setTableps.executeQuery();
							if(modeTable_rs.next()){
								table.addAttribute("value",modeTable_rs.getString(1));
						    }else{
						    	table.addAttribute("value","0");
						    }
							
							
							Vector columnVector = null;
							if("全部".equals(modeName)){
								columnVector = raqConnect.listColumnNames(tableName,null);
							}else{
								columnVector = raqConnect.listColumnNames(tableName,modeName);
							}
							
							for(int f=0;f<columnVector.size();f++){
								String colName =(String)columnVector.get(f);
								Element field = table.addElement("field");
								field.addAttribute("name",colName);

								//添加字段别名
								tableFieldAliasps.setObject(1,LangSelect);
								tableFieldAliasps.setObject(2,sourceName);//同ResultSet,起始索引为1
								tableFieldAliasps.setObject(3,modeName);
								tableFieldAliasps.setObject(4,tableName);
								tableFieldAliasps.setObject(5,colName);
								ResultSet tableFieldAlias_rs = tableFieldAliasps.executeQuery(); 
								if(tableFieldAlias_rs.next()){
									field.addAttribute("alias",tableFieldAlias_rs.getString(1));
							    }else{
							    	field.addAttribute("alias",colName);
							    }
								//添加字段权限
								setFieldps.setObject(1,user);
								setFieldps.setObject(2,sourceName);
								setFieldps.setObject(3,modeName);
								setFieldps.setObject(4,tableName);
								setFieldps.setObject(5,colName);
								ResultSet tableField_rs = setFieldps.executeQuery();
								if(tableField_rs.next()){
									field.addAttribute("value",tableField_rs.getString(1));
							    }else{
							    	field.addAttribute("value","0");
							    }
							}
					}
				}
			}catch(Throwable e){
				// Unlike the per-dataset errors above, any failure in the table section is printed
				// and then rethrown wrapped in an Exception, so the caller gets no document at
				// all.
				e.printStackTrace();
				throw new Exception(e);
			}finally{
				// Cleanup runs whether the table walk returned normally or threw. It releases the
				// last table result set, the prepared statements, the local DBAccess and the
				// RQConnection, in that order.
				if(rs!=null)rs.close();
				if(setFieldps!=null){
					setFieldps.close();
				    tableAliasps.close();
				    setTableps.close();
				    tableFieldAliasps.close();
				}
				if(dba!=null)dba.close();	
				if(raqConnect!=null)raqConnect.close();
			}
		}
		return rlt;
	}
	/**
	 * 
	 * 功能：获取指定用户指定数据表的字段权限文档
	 * @param sourceName 数据源名称
	 * @param modelName 数据模式名称
	 * @param tableName 数据表名称
	 * @param user 被查看权限的用户名
	 * @param indexCount 树显示索引号
	 * @param LangSelect 当前语言环境
	 * @return 数据表字段权限文档
	 * @throws Exception
	 */
	public Document getTableFieldForUser(String sourceName,String modelName,String tableName,String user,String indexCount,String LangSelect)throws Exception{
		// The document is flat: source, model, table and indexCount are siblings under root, and
		// each column becomes a field child of root rather than of table. indexCount is echoed
		// back unchanged.
		Document doc = DocumentHelper.createDocument();
	    doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		Element set = root.addElement("model");
		set.addAttribute("name",modelName);
		Element table = root.addElement("table");
		table.addAttribute("name",tableName);
		root.addElement("indexCount").addAttribute("value",indexCount);
		// getDataSource must return an entry for sourceName. A null result fails on the next line,
		// before the connection exists, so there is nothing to close in that case.
		DataSource dataSource = DataSourceManager.getDataSource(sourceName);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		// The connection is opened before the try, so the finally block closes it both after the
		// return and on any exception from the column lookups.
		RQConnection raqConnect = dataSource.getARQConnect();
		try{
		Vector columnVector = null;
		// A model of "全部" means no schema, and null is passed so the column list is not limited to
		// one schema.
		if("全部".equals(modelName)){
			columnVector = raqConnect.listColumnNames(tableName,null);
		}else{
			columnVector = raqConnect.listColumnNames(tableName,modelName);
		}
		for(int f=0;f<columnVector.size();f++){
			String colName =(String)columnVector.get(f);
			Element field = root.addElement("field");
			field.addAttribute("name",colName);
			//取字段别名
			String tableFieldAliasSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
			// The five values follow the placeholder order of the alias query; with no row, the
			// alias defaults to the column name.
			List params = buildParams(LangSelect, sourceName, modelName, tableName, colName);
			ResultSet tableFieldAlias_rs = dba.executeQuery(tableFieldAliasSql, params); 
			if(tableFieldAlias_rs.next()){
				field.addAttribute("alias",tableFieldAlias_rs.getString(1));
		    }else{
		    	field.addAttribute("alias",colName);
		    }
			String setFieldSql = "select privilege_symbol from t_user_table_field_privilege where user_id=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
			// The five-value buildParams is reused with the user in the first slot. The list
			// order, not the parameter names of buildParams, decides which placeholder each value
			// fills, and here user_id is the first placeholder.
			params = buildParams(user, sourceName, modelName, tableName, colName);
			ResultSet tableField_rs = dba.executeQuery(setFieldSql, params);
			if(tableField_rs.next()){
				field.addAttribute("value",tableField_rs.getString(1));
		    }else{
		    	field.addAttribute("value","0");
		    }
		}
		return doc;
		}finally{
		raqConnect.close();
		}
	}
	/**
	 * Returns a new list holding the arguments in the order given. Callers pass values in the
	 * order of their SQL placeholders, so this overload also serves privilege queries such as
	 * (user, source, mode, table, column), even though its first parameter is named LangSelect.
	 */
	private List buildParams( String LangSelect,
			                   String sourceName, String modelName,
			                   String tableName, String colName)
	{
		List params = new ArrayList();
		params.add(LangSelect);
		params.add(sourceName);
		params.add(modelName);
		params.add(tableName);
		params.add(colName);
		return params;
	}
    /**
     * 根据参数创建一个List 4个参数
     */
	private List buildParams(String sourceName,String modelName,String tableName,String colName)
    {
    	// The parameter names carry no meaning for callers. It is used, for example, as (language,
    	// source, dataset, field) for a dataset field alias, (user, source, dataset, field) for a
    	// user privilege, and (language, source, mode, table) for a table alias.
    	List params = new ArrayList();
		params.add(sourceName);
		params.add(modelName);
		params.add(tableName);
		params.add(colName);
		return params;
    	
    }
	/**
     * 根据参数创建一个List 3个参数
     */
	private List buildParams(String modelName,String tableName,String colName)
    {
    	// Used as (source, mode, table) and (source, dataset, field) for org and role privileges,
    	// and as (language, source, dataset) for dataset aliases. The order of the list always
    	// equals the order of the arguments.
    	List params = new ArrayList();
		params.add(modelName);
		params.add(tableName);
		params.add(colName);
		return params;
    	
    }
	private List buildParams(String sourceName,String LangSelect)
    {
    	// Serves the source alias query, whose placeholders are source_name and then a_name. It
    	// also serves (source, dataset) for org and role dataset privileges.
    	List params = new ArrayList();
		params.add(sourceName);
		params.add(LangSelect);
		return params;
    	
    }
	private List buildParams(String sourceName)
    {
    	// A one-element list for queries whose only placeholder is the data source name.
    	List params = new ArrayList();
		params.add(sourceName);
		return params;
    	
    }
	/**
	 * 
	 * 功能：获取指定用户组指定数据表的字段权限文档
	 * @param sourceName 数据源名称
	 * @param modelName 数据模式名称
	 * @param tableName 数据表名称
	 * @param org  组Id
	 * @param indexCount 树显示索引号
	 * @param LangSelect 当前语言环境
	 * @return  数据表字段权限文档
	 * @throws Exception
	 */
	public Document getTableFieldForOrg(String sourceName,String modelName,String tableName,int org,String indexCount,String LangSelect) throws Exception{
		// Builds the same flat field document as getTableFieldForUser. The only difference is that
		// each column's value comes from the group's row in t_org_table_field_privilege.
		Document doc = DocumentHelper.createDocument();
	    doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		Element set = root.addElement("model");
		set.addAttribute("name",modelName);
		Element table = root.addElement("table");
		table.addAttribute("name",tableName);
		root.addElement("indexCount").addAttribute("value",indexCount);
		DataSource dataSource = DataSourceManager.getDataSource(sourceName);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		RQConnection raqConnect = dataSource.getARQConnect();
		try{
		Vector columnVector = null;
		if("全部".equals(modelName)){
			columnVector = raqConnect.listColumnNames(tableName,null);
		}else{
			columnVector = raqConnect.listColumnNames(tableName,modelName);
		}
		for(int f=0;f<columnVector.size();f++){
			String colName =(String)columnVector.get(f);

			Element field = root.addElement("field");
			field.addAttribute("name",colName);
			
			String tableFieldAliasSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
			List params = buildParams(LangSelect, sourceName, modelName, tableName, colName);
			ResultSet tableFieldAlias_rs = dba.executeQuery(tableFieldAliasSql, params); 
			if(tableFieldAlias_rs.next()){
				field.addAttribute("alias",tableFieldAlias_rs.getString(1));
		    }else{
		    	field.addAttribute("alias",colName);
		    }
			
			// org is written into the SQL text inside quotes, so only four placeholders remain.
			// The four-value buildParams fills them as source, mode, table, field.
			String setFieldSql = "select privilege_symbol from t_org_table_field_privilege where org_id='"+org+"' and datasource_name=? and mode_name=? and table_name=? and field_name=?";
			params = buildParams(sourceName, modelName, tableName, colName);
			ResultSet tableField_rs = dba.executeQuery(setFieldSql, params);
			if(tableField_rs.next()){
				field.addAttribute("value",tableField_rs.getString(1));
		    }else{
		    	field.addAttribute("value","0");
		    }
		}
		return doc;
		}finally{
		raqConnect.close();
		}
	}

	/**
	 * 
	 * 功能：获取指定角色指定数据表的字段权限文档
	 * @param sourceName 数据源名称
	 * @param modelName 数据模式名称
	 * @param tableName 数据表名称
	 * @param role 角色Id
	 * @param indexCount 树显示索引号
	 * @param LangSelect 当前语言环境
	 * @return 数据表字段权限文档
	 * @throws Exception
	 */
	public Document getTableFieldForRole(String sourceName,String modelName,String tableName,int role,String indexCount,String LangSelect) throws Exception{
		// Builds the same flat field document as the user and org versions. Each column's value
		// comes from t_role_table_field_privilege for the given role.
		Document doc = DocumentHelper.createDocument();
	    doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		Element set = root.addElement("model");
		set.addAttribute("name",modelName);
		Element table = root.addElement("table");
		table.addAttribute("name",tableName);
		root.addElement("indexCount").addAttribute("value",indexCount);
		DataSource dataSource = DataSourceManager.getDataSource(sourceName);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		RQConnection raqConnect = dataSource.getARQConnect();
		try{
		Vector columnVector = null;
		if("全部".equals(modelName)){
			columnVector = raqConnect.listColumnNames(tableName,null);
		}else{
			columnVector = raqConnect.listColumnNames(tableName,modelName);
		}
		for(int f=0;f<columnVector.size();f++){
			String colName =(String)columnVector.get(f);
			Element field = root.addElement("field");
			field.addAttribute("name",colName);
			
			String tableFieldAliasSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
			List params = buildParams(LangSelect, sourceName, modelName, tableName, colName);
			ResultSet tableFieldAlias_rs = dba.executeQuery(tableFieldAliasSql, params);
			if(tableFieldAlias_rs.next()){
				field.addAttribute("alias",tableFieldAlias_rs.getString(1));
		    }else{
		    	field.addAttribute("alias",colName);
		    }
			
			// role is placed in the SQL text as a quoted literal, so the parameter list carries
			// only the remaining four values in placeholder order.
			String setFieldSql = "select privilege_symbol from t_role_table_field_privilege where role_id='"+role+"' and datasource_name=? and mode_name=? and table_name=? and field_name=?";
			params = buildParams(sourceName, modelName, tableName, colName);
			ResultSet tableField_rs = dba.executeQuery(setFieldSql,params);
			if(tableField_rs.next()){
				field.addAttribute("value",tableField_rs.getString(1));
		    }else{
		    	field.addAttribute("value","0");
		    }
		}
		return doc;
		}finally{
		raqConnect.close();
		}
	}
	/**
	 * 
	 * 功能：获取指定用户指定数据集的字段权限文档
	 * @param sourceName 数据源名称
	 * @param dataSetName 数据集名称
	 * @param user 被查看权限的用户名
	 * @param indexCount 树显示索引号
	 * @param LangSelect 当前语言环境
	 * @return 数据集字段权限文档
	 * @throws Exception
	 */
	public Document getDataSetFieldForUser(String sourceName,String dataSetName,String user,String indexCount,String LangSelect) throws Exception{
		// The document holds source, set and indexCount under root, followed by one field per
		// dataset column. Columns come from DataSetManager, so no RQConnection is opened. All
		// lookups use the dba field.
		Document doc = DocumentHelper.createDocument();
	    doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		Element set = root.addElement("set");
		set.addAttribute("name",dataSetName);
		root.addElement("indexCount").addAttribute("value",indexCount);
		// An empty column list gives a document with no field elements, without error.
		List<String> fieldList = DataSetManager.getDataSetColumns(sourceName,dataSetName);
		String[] fields =  fieldList.toArray(new String[0]);

		for(int i=0;i<fields.length;i++){
			Element field = root.addElement("field");
			field.addAttribute("name",fields[i]);
			
			String setFieldAliasSql = "select alias from t_alias_dataset_field where a_name=? and datasource_name=? and dataset_name=? and field_name=?";
			// Four values follow the alias placeholders: language, source, dataset, field. With no
			// row, the field name is used as its alias.
			List params = buildParams(LangSelect, sourceName, dataSetName, fields[i]);
			ResultSet setFieldAlias_rs = dba.executeQuery(setFieldAliasSql,params);
			if(setFieldAlias_rs.next()){
				field.addAttribute("alias",setFieldAlias_rs.getString(1));
		    }else{
		    	field.addAttribute("alias",fields[i]);
		    }
			
			String setFieldSql = "select privilege_symbol from t_user_dataset_field_privilege where user_id=? and datasource_name=? and dataset_name=? and field_name=?";
			// The same four-value overload with the user first, matching user_id as the first
			// placeholder.
			params = buildParams(user, sourceName, dataSetName, fields[i]);
			ResultSet setField_rs = dba.executeQuery(setFieldSql, params);
			if(setField_rs.next()){
				field.addAttribute("value",setField_rs.getString(1));
		    }else{
		    	field.addAttribute("value","0");
		    }
		}
		return doc;
	}
	/**
	 * 
	 * 功能：获取指定角色指定数据集的字段权限文档
	 * @param sourceName 数据源名称
	 * @param dataSetName 数据集名称
	 * @param role 角色ID
	 * @param indexCount 树显示索引号
	 * @param LangSelect 当前语言环境
	 * @return 数据集字段权限文档
	 * @throws Exception
	 */
	public Document getDataSetFieldForRole(String sourceName,String dataSetName,int role,String indexCount,String LangSelect) throws Exception{
		// Same dataset field document as getDataSetFieldForUser, with privileges taken from the
		// role table instead of the user table.
		Document doc = DocumentHelper.createDocument();
	    doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		Element set = root.addElement("set");
		set.addAttribute("name",dataSetName);
		root.addElement("indexCount").addAttribute("value",indexCount);
		List<String> fieldList = DataSetManager.getDataSetColumns(sourceName,dataSetName);
		String[] fields =  fieldList.toArray(new String[0]);
		for(int i=0;i<fields.length;i++){
			Element field = root.addElement("field");
			field.addAttribute("name",fields[i]);
			
			String setFieldAliasSql = "select alias from t_alias_dataset_field where a_name=? and datasource_name=? and dataset_name=? and field_name=?";
			List params = buildParams(LangSelect, sourceName, dataSetName, fields[i]);
			ResultSet setFieldAlias_rs = dba.executeQuery(setFieldAliasSql,params);
			if(setFieldAlias_rs.next()){
				field.addAttribute("alias",setFieldAlias_rs.getString(1));
		    }else{
		    	field.addAttribute("alias",fields[i]);
		    }
			
			// role is appended as unquoted number text, leaving three placeholders, which the
			// three-value buildParams fills as source, dataset, field.
			String setFieldSql = "select privilege_symbol from t_role_dataset_field_privilege where role_id="+role+" and datasource_name=? and dataset_name=? and field_name=?";
			params = buildParams(sourceName, dataSetName, fields[i]);//添加参数
			ResultSet setField_rs = dba.executeQuery(setFieldSql,params);
			if(setField_rs.next()){
				field.addAttribute("value",setField_rs.getString(1));
		    }else{
		    	field.addAttribute("value","0");
		    }
		}
		return doc;
	}
	
	/**
	 * 
	 * 功能：获取指定用户组指定数据集的字段权限文档
	 * @param sourceName 数据源名称
	 * @param dataSetName 数据集名称
	 * @param org  用户组ID
	 * @param indexCount 树显示索引号
	 * @param LangSelect 当前语言环境
	 * @return 数据集字段权限文档
	 * @throws Exception
	 */
	public Document getDataSetFieldForOrg(String sourceName,String dataSetName,int org,String indexCount,String LangSelect) throws Exception{
		// Same dataset field document as the user and role versions, keyed by the group id.
		Document doc = DocumentHelper.createDocument();
	    doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		Element set = root.addElement("set");
		set.addAttribute("name",dataSetName);
		root.addElement("indexCount").addAttribute("value",indexCount);
		List<String> fieldList = DataSetManager.getDataSetColumns(sourceName,dataSetName);
		String[] fields =  fieldList.toArray(new String[0]);

		for(int i=0;i<fields.length;i++){
			Element field = root.addElement("field");
			field.addAttribute("name",fields[i]);
			
			String setFieldAliasSql = "select alias from t_alias_dataset_field where a_name=? and datasource_name=? and dataset_name=? and field_name=?";
			List params = buildParams(LangSelect, sourceName, dataSetName, fields[i]);
			ResultSet setFieldAlias_rs = dba.executeQuery(setFieldAliasSql,params);
			if(setFieldAlias_rs.next()){
				field.addAttribute("alias",setFieldAlias_rs.getString(1));
		    }else{
		    	field.addAttribute("alias",fields[i]);
		    }
			
			// org is written into the SQL text, so only source, dataset and field are bound.
			String setFieldSql = "select privilege_symbol from t_org_dataset_field_privilege where org_id="+org+" and datasource_name=? and dataset_name=? and field_name=?";
			 params = buildParams(sourceName, dataSetName, fields[i]);
			ResultSet setField_rs = dba.executeQuery(setFieldSql, params);
			if(setField_rs.next()){
				field.addAttribute("value",setField_rs.getString(1));
		    }else{
		    	field.addAttribute("value","0");
		    }
		}
		return doc;
	}
	/**
	 * 
	 * 功能：获取指定用户组的所有权限文档
	 * @param sourceName 数据源名称
	 * @param org 用户组Id
	 * @param LangSelect 当前语言环境
	 * @return 权限文档
	 * @throws Exception
	 */
	public Document getDataSourceDocForOrg(String sourceName,int org,String LangSelect)throws Exception {
		// Produces the same document shape as getDataSourceDocForUser, with privileges read from
		// the t_org_* tables for the given group. Unlike the user version, the dataset section has
		// no per-dataset try, so any failure there ends the method. Datasets also come back in
		// whatever order the database returns them.
		Document doc = DocumentHelper.createDocument();
	    doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		//取当前选择语言环境的数据源别名
		String sourceAliasSql = "select alias from  t_alias_datasource where source_name=? and a_name=?";
		List params = buildParams(sourceName, LangSelect);
		ResultSet rs_source_alias = dba.executeQuery(sourceAliasSql, params);
		if(rs_source_alias.next()){
			source.addAttribute("alias",rs_source_alias.getString(1));
	    }else{
	    	source.addAttribute("alias",sourceName);
	    }
		
		// The group id is part of the SQL text, so the list holds only the data source name for
		// the one remaining placeholder.
		String sourceSql = "select privilege_symbol from  t_org_datasource_privilege where org_id="+org+" and datasource_name=?";
		params = buildParams(sourceName);//添加参数
		ResultSet rs_source = dba.executeQuery(sourceSql, params);
		if(rs_source.next()){
			source.addAttribute("priValue",rs_source.getString(1));
		}else{
			source.addAttribute("priValue","0");
		}
		
		String datasetSql = "select dataset_name from t_dataset where datasource_name=?";
		// The one-element params list from the privilege query is reused as is, because this query
		// also has a single datasource_name placeholder.
		ResultSet set_rs = dba.executeQuery(datasetSql, params);
		while(set_rs.next()){
				Element dataCollection = source.addElement("dataCollection");
				String setName = set_rs.getString(1);
				dataCollection.addAttribute("name",setName);
				//取数据集别名
				String setAliasSql = "select alias from t_alias_dataset where a_name=? and datasource_name=? and dataset_name=?";
				params = buildParams(LangSelect, sourceName, setName);
				ResultSet setAlias_rs = dba.executeQuery(setAliasSql, params);
				if(setAlias_rs.next()){
					dataCollection.addAttribute("alias",setAlias_rs.getString(1));
			    }else{
			    	dataCollection.addAttribute("alias",setName);
			    }
				
				
				String setPriSql = "select privilege_symbol from t_org_dataset_privilege where org_id="+org+" and datasource_name=? and dataset_name=?";
				params = buildParams(sourceName, setName);//添加参数
				ResultSet setPrI_rs = dba.executeQuery(setPriSql, params);
				if(setPrI_rs.next()){
					dataCollection.addAttribute("value",setPrI_rs.getString(1));
			    }else{
			    	dataCollection.addAttribute("value","0");
			    }
				// Here the columns are fetched after the dataset's alias and privilege. In the
				// user version they are fetched before the dataCollection element is created.
				List<String> fieldList = DataSetManager.getDataSetColumns(sourceName,setName);
				//添加字段
				String[] fields =  fieldList.toArray(new String[0]);
				for(int i=0;i<fields.length;i++){
					Element field = dataCollection.addElement("field");
					field.addAttribute("name",fields[i]);
					
					String setFieldAliasSql = "select alias from t_alias_dataset_field where a_name=? and datasource_name=? and dataset_name=? and field_name=?";
					params = buildParams(LangSelect, sourceName, setName, fields[i]);
					ResultSet setFieldAlias_rs = dba.executeQuery(setFieldAliasSql, params);
					if(setFieldAlias_rs.next()){
						field.addAttribute("alias",setFieldAlias_rs.getString(1));
				    }else{
				    	field.addAttribute("alias",fields[i]);
				    }
					
					String setFieldSql = "select privilege_symbol from t_org_dataset_field_privilege where org_id="+org+" and datasource_name=? and dataset_name=? and field_name=?";
					params = buildParams(sourceName, setName, fields[i]);//添加参数
					ResultSet setField_rs = dba.executeQuery(setFieldSql, params);
					if(setField_rs.next()){
						field.addAttribute("value",setField_rs.getString(1));
				    }else{
				    	field.addAttribute("value","0");
				    }	
				}
		}
		
		// From here on dba names a new local DBAccess that serves the table walk and is closed in
		// the finally block. The field used above stays open.
		DBAccess dba = new DBAccess();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		RQConnection raqConnect = null;
		// The lookup is outside the try, but the first use of its result is inside it. A missing
		// data source therefore surfaces as the wrapped Exception thrown by the catch below.
		DataSource dataSource = DataSourceManager.getDataSource(sourceName);
		try{
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				raqConnect = dataSource.getARQConnect();

				Vector localVector = raqConnect.listSchemas();
				for(int i=0;i<localVector.size();i++){
					// A blank schema name becomes "全部", which removes the Table_Schema filter
					// below and passes a null schema when listing columns.
					String modeName = ((String)localVector.get(i)).trim().equals("")? "全部" : ((String)localVector.get(i)).trim();
					Element mode = source.addElement("mode");// 模式
					mode.addAttribute("name",modeName);
					String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
					if(!"全部".equals(modeName)){
						sql +=" and Table_Schema=?";
					}
					params = new ArrayList();
					params.add(sourceName);
					if(!"全部".equals(modeName)){
						params.add(modeName);
					}
					rs = dba.executeQuery(sql,params);
					while(rs.next()){
						String tableName = rs.getString("Table_Name");
						Element table = mode.addElement("table");// 数据表名
						table.addAttribute("name",tableName);
						
						String tableAliasSql = "select alias from t_alias_table where a_name=? and datasource_name=? and mode_name=? and table_name=?";
						// The table alias takes language, source, mode and table in placeholder
						// order. Its result set is closed right after use, because a new one is
						// created for every table.
						params = buildParams(LangSelect, sourceName, modeName, tableName);
						ResultSet tableAlias_rs = dba.executeQuery(tableAliasSql, params);
						if(tableAlias_rs.next()){
							table.addAttribute("alias",tableAlias_rs.getString(1));
					    }else{
					    	table.addAttribute("alias",tableName);
					    }
						closeResultSet(tableAlias_rs);
						
						// The group id is appended without quotes here. The three bound values are
						// source, mode and table.
						String setTableSql = "select privilege_symbol from t_org_table_privilege where org_id="+org+" and datasource_name=? and mode_name=? and table_name=?";
						params = buildParams(sourceName, modeName, tableName);//添加参数
						ResultSet modeTable_rs = dba.executeQuery(setTableSql, params);
						if(modeTable_rs.next()){
							table.addAttribute("value",modeTable_rs.getString(1));
					    }else{
					    	table.addAttribute("value","0");
					    }
						closeResultSet(modeTable_rs);
						
						
						
						Vector columnVector = null;
						if("全部".equals(modeName)){
							columnVector = raqConnect.listColumnNames(tableName,null);
						}else{
							columnVector = raqConnect.listColumnNames(tableName,modeName);
						}
						for(int f=0;f<columnVector.size();f++){
							String colName =(String)columnVector.get(f);
							Element field = table.addElement("field");
								field.addAttribute("name",colName);
								String tableFieldAliasSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
								params = buildParams(LangSelect, sourceName, modeName, tableName, colName);
								ResultSet tableFieldAlias_rs = dba.executeQuery(tableFieldAliasSql, params);
								if(tableFieldAlias_rs.next()){
									field.addAttribute("alias",tableFieldAlias_rs.getString(1));
							    }else{
							    	field.addAttribute("alias",colName);
							    }
								
								// In this query org sits inside quotes, unlike in the table
								// privilege query above. Four values are bound after it.
								String setFieldSql = "select privilege_symbol from t_org_table_field_privilege where org_id='"+org+"' and datasource_name=? and mode_name=? and table_name=? and field_name=?";
								params = buildParams(sourceName, modeName, tableName, colName);
								ResultSet tableField_rs = dba.executeQuery(setFieldSql, params);
								if(tableField_rs.next()){
									field.addAttribute("value",tableField_rs.getString(1));
							    }else{
							    	field.addAttribute("value","0");
							    }
								// Both per-column result sets are closed inside the column loop,
								// so the number open at once does not grow with the column count.
								closeResultSet(tableFieldAlias_rs);
								closeResultSet(tableField_rs);
						}
					}
					// Closed per schema before rs is reassigned. The finally block closes
					// whichever result set is current if the walk stops early.
					closeResultSet(rs);
				}
				// When listSchemas is empty, all tables of the source are listed once under a
				// single "全部" mode. The schema checks inside this branch are always false because
				// modeName is fixed.
				if(localVector.size()==0){
					String modeName = "全部";
					Element mode = source.addElement("mode");// 模式
					mode.addAttribute("name",modeName);
					String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
					if(!"全部".equals(modeName)){
						sql +=" and Table_Schema=?";
					}
					params = new ArrayList();
					params.add(sourceName);
					if(!"全部".equals(modeName)){
						params.add(modeName);
					}
					rs = dba.executeQuery(sql,params);
					while(rs.next()){
						String tableName = rs.getString("Table_Name");
						Element table = mode.addElement("table");// 数据表名
						table.addAttribute("name",tableName);
						
						String tableAliasSql = "select alias from t_alias_table where a_name=? and datasource_name=? and mode_name=? and table_name=?";
						params = buildParams(LangSelect, sourceName, modeName, tableName);
						ResultSet tableAlias_rs = dba.executeQuery(tableAliasSql, params);
						if(tableAlias_rs.next()){
							table.addAttribute("alias",tableAlias_rs.getString(1));
					    }else{
					    	table.addAttribute("alias",tableName);
					    }
						closeResultSet(tableAlias_rs);
						
						String setTableSql = "select privilege_symbol from t_org_table_privilege where org_id="+org+" and datasource_name=? and mode_name=? and table_name=?";
						params = buildParams(sourceName, modeName, tableName);//添加参数
						ResultSet modeTable_rs = dba.executeQuery(setTableSql, params);
						if(modeTable_rs.next()){
							table.addAttribute("value",modeTable_rs.getString(1));
					    }else{
					    	table.addAttribute("value","0");
					    }
						closeResultSet(modeTable_rs);
						
						
						
						Vector columnVector = null;
						if("全部".equals(modeName)){
							columnVector = raqConnect.listColumnNames(tableName,null);
						}else{
							columnVector = raqConnect.listColumnNames(tableName,modeName);
						}
						for(int f=0;f<columnVector.size();f++){
							String colName =(String)columnVector.get(f);
							Element field = table.addElement("field");
								field.addAttribute("name",colName);
								String tableFieldAliasSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
								params = buildParams(LangSelect, sourceName, modeName, tableName, colName);
								ResultSet tableFieldAlias_rs = dba.executeQuery(tableFieldAliasSql, params);
								if(tableFieldAlias_rs.next()){
									field.addAttribute("alias",tableFieldAlias_rs.getString(1));
							    }else{
							    	field.addAttribute("alias",colName);
							    }
								
								String setFieldSql = "select privilege_symbol from t_org_table_field_privilege where org_id='"+org+"' and datasource_name=? and mode_name=? and table_name=? and field_name=?";
								params = buildParams(sourceName, modeName, tableName, colName);
								ResultSet tableField_rs = dba.executeQuery(setFieldSql, params);
								if(tableField_rs.next()){
									field.addAttribute("value",tableField_rs.getString(1));
							    }else{
							    	field.addAttribute("value","0");
							    }
								closeResultSet(tableFieldAlias_rs);
								closeResultSet(tableField_rs);
						}
					}
				}
			}catch(Throwable e){
				// Any failure while building the table section is printed and rethrown wrapped in
				// an Exception, so no partial document is returned.
				e.printStackTrace();
				throw new Exception(e);
			}finally{
				// Cleanup runs on success and on failure. It releases the current table result
				// set, the local DBAccess and the RQConnection.
				if(rs!=null)rs.close();
				if(pstmt!=null)pstmt.close();
				if(dba!=null)dba.close();	
				if(raqConnect!=null)raqConnect.close();
			}
			return doc;
	}
	/**
	 * 
	 * 功能：获取指定角色的所有权限文档
	 * @param sourceName 数据源名称
	 * @param role 角色Id
	 * @param LangSelect 当前语言环境
	 * @return 权限文档
	 * @throws Exception
	 */
	public Document getDataSourceDocForRole(String sourceName,int role,String LangSelect)throws Exception {
		// Mirrors getDataSourceDocForOrg step for step, reading every privilege from the t_role_*
		// tables for the given role id instead of the org tables.
		Document doc = DocumentHelper.createDocument();
	    doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		//取当前选择语言环境的数据源别名
		String sourceAliasSql = "select alias from  t_alias_datasource where source_name=? and a_name=?";
		List params = buildParams(sourceName, LangSelect);
		ResultSet rs_source_alias = dba.executeQuery(sourceAliasSql, params);
		if(rs_source_alias.next()){
			source.addAttribute("alias",rs_source_alias.getString(1));
	    }else{
	    	source.addAttribute("alias",sourceName);
	    }
		
		// The role id is part of the SQL text, leaving only datasource_name to bind.
		String sourceSql = "select privilege_symbol from  t_role_datasource_privilege where role_id="+role+" and datasource_name=?";
		params = buildParams(sourceName);//添加参数
		ResultSet rs_source = dba.executeQuery(sourceSql, params);
		if(rs_source.next()){
			source.addAttribute("priValue",rs_source.getString(1));
		}else{
			source.addAttribute("priValue","0");
		}
		
		String datasetSql = "select dataset_name from t_dataset where datasource_name=?";
		// Reuses the one-element list from the privilege query, since this query also binds only
		// the data source name.
		ResultSet set_rs = dba.executeQuery(datasetSql, params);
		while(set_rs.next()){
			Element dataCollection = source.addElement("dataCollection");
				String setName = set_rs.getString(1);
				dataCollection.addAttribute("name",setName);
				
				String setAliasSql = "select alias from t_alias_dataset where a_name=? and datasource_name=? and dataset_name=?";
				params = buildParams(LangSelect, sourceName, setName);//添加参数
				ResultSet setAlias_rs = dba.executeQuery(setAliasSql, params);
				if(setAlias_rs.next()){
					dataCollection.addAttribute("alias",setAlias_rs.getString(1));
			    }else{
			    	dataCollection.addAttribute("alias",setName);
			    }
				
				String setPriSql = "select privilege_symbol from t_role_dataset_privilege where role_id="+role+" and datasource_name=? and dataset_name=?";
				params = buildParams(sourceName, setName);//添加参数
				ResultSet setPrI_rs = dba.executeQuery(setPriSql, params);
				if(setPrI_rs.next()){
					dataCollection.addAttribute("value",setPrI_rs.getString(1));
			    }else{
			    	dataCollection.addAttribute("value","0");
			    }
				
				List<String> fieldList = DataSetManager.getDataSetColumns(sourceName,setName);
				//添加字段
				String[] fields =  fieldList.toArray(new String[0]);
				for(int i=0;i<fields.length;i++){
					Element field = dataCollection.addElement("field");
					field.addAttribute("name",fields[i]);
					
					String setFieldAliasSql = "select alias from t_alias_dataset_field where a_name=? and datasource_name=? and dataset_name=? and field_name=?";
					params = buildParams(LangSelect, sourceName, setName, fields[i]);
					ResultSet setFieldAlias_rs = dba.executeQuery(setFieldAliasSql, params);
					if(setFieldAlias_rs.next()){
						field.addAttribute("alias",setFieldAlias_rs.getString(1));
				    }else{
				    	field.addAttribute("alias",fields[i]);
				    }
					
					String setFieldSql = "select privilege_symbol from t_role_dataset_field_privilege where role_id="+role+" and datasource_name=? and dataset_name=? and field_name=?";
					params = buildParams(sourceName, setName, fields[i]);//添加参数
					ResultSet setField_rs = dba.executeQuery(setFieldSql, params);
					if(setField_rs.next()){
						field.addAttribute("value",setField_rs.getString(1));
				    }else{
				    	field.addAttribute("value","0");
				    }
				}
			
		}
		
		// From here on dba names a new local DBAccess for the table walk, closed in the finally
		// block. The dataset section above ran on the field.
		DBAccess dba = new DBAccess();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		RQConnection raqConnect = null;
		DataSource dataSource = DataSourceManager.getDataSource(sourceName);
		try{
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				raqConnect = dataSource.getARQConnect();
				Vector localVector = raqConnect.listSchemas();
				for(int i=0;i<localVector.size();i++){
					// A blank schema is shown as "全部". That value is also used as mode_name when
					// looking up table and column aliases and privileges.
					String modeName = ((String)localVector.get(i)).trim().equals("")?"全部":((String)localVector.get(i)).trim();
					Element mode = source.addElement("mode");// 模式
					mode.addAttribute("name",modeName);
					String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
					if(!"全部".equals(modeName)){
						sql +=" and Table_Schema=?";
					}
					params = new ArrayList();
					params.add(sourceName);
					if(!"全部".equals(modeName)){
						params.add(modeName);
					}
					rs = dba.executeQuery(sql,params);
					while(rs.next()){
						String tableName = rs.getString("Table_Name");
						Element table = mode.addElement("table");// 数据表名
						table.addAttribute("name",tableName);
						String tableAliasSql = "select alias from t_alias_table where a_name=? and datasource_name=? and mode_name=? and table_name=?";
						params = buildParams(LangSelect, sourceName, modeName, tableName);
						ResultSet tableAlias_rs = dba.executeQuery(tableAliasSql, params);
						if(tableAlias_rs.next()){
							table.addAttribute("alias",tableAlias_rs.getString(1));
					    }else{
					    	table.addAttribute("alias",tableName);
					    }
						closeResultSet(tableAlias_rs);
						// The role id is appended without quotes, and source, mode and table fill
						// the three placeholders.
						String setTableSql = "select privilege_symbol from t_role_table_privilege where role_id="+role+" and datasource_name=? and mode_name=? and table_name=?";
						params = buildParams(sourceName, modeName, tableName);//添加参数
						ResultSet modeTable_rs = dba.executeQuery(setTableSql, params);
						if(modeTable_rs.next()){
							table.addAttribute("value",modeTable_rs.getString(1));
					    }else{
					    	table.addAttribute("value","0");
					    }
						closeResultSet(modeTable_rs);
						Vector columnVector = null;
						if("全部".equals(modeName)){
							columnVector = raqConnect.listColumnNames(tableName,null);
						}else{
							columnVector = raqConnect.listColumnNames(tableName,modeName);
						}
						for(int f=0;f<columnVector.size();f++){
							String colName =(String)columnVector.get(f);
							Element field = table.addElement("field");
								field.addAttribute("name",colName);
								String tableFieldAliasSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
								params = buildParams(LangSelect, sourceName, modeName, tableName, colName);
								ResultSet tableFieldAlias_rs = dba.executeQuery(tableFieldAliasSql, params);
								if(tableFieldAlias_rs.next()){
									field.addAttribute("alias",tableFieldAlias_rs.getString(1));
							    }else{
							    	field.addAttribute("alias",colName);
							    }
								
								// The role id appears inside quotes here. The four bound values
								// are source, mode, table, column.
								String setFieldSql = "select privilege_symbol from t_role_table_field_privilege where role_id='"+role+"' and datasource_name=? and mode_name=? and table_name=? and field_name=?";
								params = buildParams(sourceName, modeName, tableName, colName);
								ResultSet tableField_rs = dba.executeQuery(setFieldSql, params);
								if(tableField_rs.next()){
									field.addAttribute("value",tableField_rs.getString(1));
							    }else{
							    	field.addAttribute("value","0");
							    }
								closeResultSet(tableFieldAlias_rs);
								closeResultSet(tableField_rs);
						}
					}
					closeResultSet(rs);
				}
				// The fallback for a data source that reports no schemas: one "全部" mode listing
				// every table registered for the source.
				if(localVector.size()==0){
					String modeName = "全部";
					Element mode = source.addElement("mode");// 模式
					mode.addAttribute("name",modeName);
					String sql = "select * from T_EDS_DBTable where Table_DataSource=?";
					if(!"全部".equals(modeName)){
						sql +=" and Table_Schema=?";
					}
					params = new ArrayList();
					params.add(sourceName);
					if(!"全部".equals(modeName)){
						params.add(modeName);
					}
					rs = dba.executeQuery(sql,params);
					while(rs.next()){
						String tableName = rs.getString("Table_Name");
						Element table = mode.addElement("table");// 数据表名
						table.addAttribute("name",tableName);
						
						String tableAliasSql = "select alias from t_alias_table where a_name=? and datasource_name=? and mode_name=? and table_name=?";
						params = buildParams(LangSelect, sourceName, modeName, tableName);
						ResultSet tableAlias_rs = dba.executeQuery(tableAliasSql, params);
						if(tableAlias_rs.next()){
							table.addAttribute("alias",tableAlias_rs.getString(1));
					    }else{
					    	table.addAttribute("alias",tableName);
					    }
						closeResultSet(tableAlias_rs);
						String setTableSql = "select privilege_symbol from t_role_table_privilege where role_id="+role+" and datasource_name=? and mode_name=? and table_name=?";
						params = buildParams(sourceName, modeName, tableName);//添加参数
						ResultSet modeTable_rs = dba.executeQuery(setTableSql, params);
						if(modeTable_rs.next()){
							table.addAttribute("value",modeTable_rs.getString(1));
					    }else{
					    	table.addAttribute("value","0");
					    }
						closeResultSet(modeTable_rs);
						Vector columnVector = null;
						if("全部".equals(modeName)){
							columnVector = raqConnect.listColumnNames(tableName,null);
						}else{
							columnVector = raqConnect.listColumnNames(tableName,modeName);
						}
						for(int f=0;f<columnVector.size();f++){
							String colName =(String)columnVector.get(f);
							Element field = table.addElement("field");
								field.addAttribute("name",colName);
								String tableFieldAliasSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
								params = buildParams(LangSelect, sourceName, modeName, tableName, colName);
								ResultSet tableFieldAlias_rs = dba.executeQuery(tableFieldAliasSql, params);
								if(tableFieldAlias_rs.next()){
									field.addAttribute("alias",tableFieldAlias_rs.getString(1));
							    }else{
							    	field.addAttribute("alias",colName);
							    }
								
								String setFieldSql = "select privilege_symbol from t_role_table_field_privilege where role_id='"+role+"' and datasource_name=? and mode_name=? and table_name=? and field_name=?";
								params = buildParams(sourceName, modeName, tableName, colName);
								ResultSet tableField_rs = dba.executeQuery(setFieldSql, params);
								if(tableField_rs.next()){
									field.addAttribute("value",tableField_rs.getString(1));
							    }else{
							    	field.addAttribute("value","0");
							    }
								closeResultSet(tableFieldAlias_rs);
								closeResultSet(tableField_rs);
						}
					}
				}
			}catch(Throwable e){
				// Failures are printed, then rethrown wrapped in an Exception, so the caller
				// receives no document.
				e.printStackTrace();
				throw new Exception(e);
			}finally{
				// Releases the current table result set, the local DBAccess and the RQConnection
				// whether or not the walk succeeded.
				if(rs!=null)rs.close();
				if(pstmt!=null)pstmt.close();
				if(dba!=null)dba.close();	
				if(raqConnect!=null)raqConnect.close();
			}
			return doc;
	}
	/**
	 * 
	 * 功能：获取记录查询的源文件
	 * @param table 表名 格式:数据源名+","+模式名+","+数据表名
	 * @param LangSelect 当前语言环境
	 * @return 查询源文件
	 * @throws Exception
	 */
    public String getCommQueryXml(String table,String LangSelect)throws Exception{
    	// table must hold at least three comma-separated parts: source, schema, table. For
    	// example, "ds1,public,orders" gives names [ds1, public, orders]; with fewer parts,
    	// names[2] throws ArrayIndexOutOfBoundsException.
    	String[] names = table.split(",");
    	// Defaults to the raw table name; it is replaced only when an alias row exists for the
    	// language.
    	String tableAlias = names[2];
    	String tableAliasSql = "select alias from t_alias_table where a_name=? and datasource_name=? and mode_name=? and table_name=?";//获取数据表别名 SQL
     	List params = buildParams(LangSelect, names[0], names[1], names[2]);
    	ResultSet tableAlias_rs = dba.executeQuery(tableAliasSql, params); 
    	if(tableAlias_rs.next()){
    		tableAlias=tableAlias_rs.getString(1);
    	}
    	StringBuffer xml = new StringBuffer();
    	DataSource dataSource = DataSourceManager.getDataSource(names[0]);
    	// The database type code is read from the DataSource and written unchanged into the dbType
    	// attribute of the dataset element.
    	int dbType = dataSource.getDBType();
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		RQConnection raqConnect = dataSource.getARQConnect();
		try{
		/******拼接XML begin***/
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<query>");
		xml.append("<report raq=\"demo1.raq\" srcType=\"file\"/>");
		xml.append("<display mode=\"normal\" fieldColWidth=\"15%\"/>");
		xml.append("<config>");
		// Both the name and value attributes use the table alias, passed through
		// TableRelationTreeGrid.escapeHtml so that quotes and angle brackets cannot break the
		// attribute.
		xml.append("<dataset name=\""+escapeHtml(tableAlias)+"\" value=\""+escapeHtml(tableAlias)+"\" macro=\"macro2\" dbType=\""+dbType+"\">");
		xml.append("<fields>");
		// The schema part is passed as given, with no "全部" mapping. columnInfo is read in
		// parallel, so entry i must describe the same column as columnVector entry i.
		Vector columnVector = raqConnect.listColumnNames(names[2],names[1]);
		Vector columnInfo = raqConnect.listColumnInfo(names[2], 5 ,names[1]);
		for(int i=0;i<columnVector.size();i++){
			//得到字段类型
			int FieldType =  new Integer(((String)columnInfo.get(i)).replaceAll("\"", ""));//字段类型
			FieldType = toCommType(FieldType);
			// Each column's alias comes from its own lookup through the dba field, and falls back
			// to the column name.
			String fieldAlias = getTableFieldAlias(names[0], names[1], names[2], columnVector.get(i).toString(), LangSelect);
			if("".equals(FieldType)||"undefined".equals(FieldType)||"null".equals(FieldType))
				FieldType = 12;
				// Columns whose JDBC type maps to -1 are left out of the fields list entirely.
				if(FieldType!=-1){
					// Date, time and date-time columns get editStyle 6 with a format. Every other
					// column gets editStyle 1 and an empty editConfig.
					if(FieldType == 2){//日期型
						// editConfig is written in single quotes because the format JSON itself
						// contains double quotes.
						String format = "{\"format\":\"YYYY-MM-DD\"}";
						xml.append("<field name=\""+columnVector.get(i)+"\" alias=\""+fieldAlias+"\" dataType=\""+FieldType+"\" editStyle=\"6\" editConfig='"+format+"'/>");
					}else if(FieldType == 3){//时间型
						String format = "{\"format\":\"JJ:NN:SS\"}";
						xml.append("<field name=\""+columnVector.get(i)+"\" alias=\""+fieldAlias+"\" dataType=\""+FieldType+"\" editStyle=\"6\" editConfig='"+format+"'/>");
					}else if(FieldType ==4){//日期时间型
						String format = "{\"format\":\"YYYY-MM-DD JJ:NN:SS\"}";
						xml.append("<field name=\""+columnVector.get(i)+"\" alias=\""+fieldAlias+"\" dataType=\""+FieldType+"\" editStyle=\"6\" editConfig='"+format+"'/>");
					}else{
						xml.append("<field name=\""+columnVector.get(i)+"\" alias=\""+fieldAlias+"\" dataType=\""+FieldType+"\" editStyle=\"1\" editConfig=''/>");
					}
				}
		}
		xml.append("</fields>");
		// The conditions and hiddenConditions sections are written empty.
		xml.append("<conditions>");
		xml.append("</conditions>");
		xml.append("<hiddenConditions/>");
		xml.append("</dataset>");
		xml.append("</config>");
		xml.append("</query>");
		/******拼接XML end***/
		return xml.toString();
		}finally{
		// The RQConnection is closed in the finally block, so it is released even if building the
		// XML throws.
		raqConnect.close();
		}
	}
    /**
     * 得到数据表字段别名
     * @throws Exception
     */
    public String getTableFieldAlias(String sourceName,String modeName,String tableName,String colmName,String LangSelect) throws Exception{
    	// Starts as the column name, so the name itself is returned when the lookup finds no row
    	// for the language.
    	String fieldAlias = colmName;
    	
        String tableFieldAliasSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
        List params = buildParams(LangSelect, sourceName, modeName, tableName, colmName);
		ResultSet tableFieldAlias_rs = dba.executeQuery(tableFieldAliasSql, params);
		if(tableFieldAlias_rs.next()){
			fieldAlias = tableFieldAlias_rs.getString(1);
	    }
    	return fieldAlias;
    }
    /**
     * 得到数据源别名
     * @param sourceName 数据源名
     * @param LangSelect 语言名
     * @return  数据源别名
     * @throws Exception
     */
    public String getDatasourceAlias(String sourceName,String LangSelect) throws Exception{
    	// Starts as the source name and is replaced only when a t_alias_datasource row exists for
    	// that name and language.
    	String sourceAliasName = sourceName;
    	String sourceAliasSql = "select alias from  t_alias_datasource where source_name=? and a_name=?";
    	List params = buildParams(sourceName, LangSelect);
		ResultSet rs_source_alias = dba.executeQuery(sourceAliasSql,params);
		if(rs_source_alias.next()){
			sourceAliasName = rs_source_alias.getString(1);
	    }
		return sourceAliasName;
    }
    // JDBC 类型转换为查询用类型: 0 字符, 1 数值, 2 日期, 3 时间, 4 日期时间, -1 不支持
    private int toCommType(int type){
    	// For example, Types.TIMESTAMP gives 4 and Types.INTEGER gives 1. Types.DECIMAL and
    	// Types.NUMERIC are not in any branch and give -1, so getCommQueryXml omits such columns.
    	int commType = 0;
		if(type==Types.CHAR||type==Types.NCHAR||
				type==Types.NVARCHAR||type==Types.NCHAR||type==Types.VARCHAR){
			commType= 0;
		}else if(type==Types.BIGINT||type==Types.DOUBLE||
				type==Types.FLOAT||type==Types.INTEGER||type==Types.SMALLINT){
			commType= 1;
		}else if(type==Types.DATE){
			commType= 2;
		}else if(type==Types.TIME){
			commType= 3;
		}else if(type==Types.TIMESTAMP){
			commType= 4;
		}else{
			commType= -1;
		}
    	return commType;
    }
    
    /**
     * 得到查询的table
     * @param table  格式:数据源名+","+模式名+","+数据表名
     * @param Filter 过滤条件
     * @param num  限制显示记录数目
     * @throws Exception
     */
    public static String getTableHtml(String table,String Filter,int num) throws Exception{
    	// Static: it needs no dba field and opens its own RQConnection from the
    	// "source,schema,table" string, using the same three-part format as getCommQueryXml.
    	String[] names = table.split(",");
    	StringBuffer sb = new StringBuffer();
    	DataSource dataSource = DataSourceManager.getDataSource(names[0]);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		RQConnection raqConnect = dataSource.getARQConnect();
		sb.append("<div style=\"height:400px;overflow:auto;width:970px;\">");
		sb.append("<table border=\"1\" cellSpacing=\"0\" cellPadding=\"0\" width=\"100%\">");
		sb.append("<tr height=\"30\" style=\"background-image:url(mis2/dataManager/images/background.png)\">");
		// One pass over the columns writes the header cells and builds the select list. For
		// example, columns A and B give "select A,B" once the trailing comma is removed. With no
		// columns, sql stays "select " and there is no comma to strip.
		Vector columnVector = raqConnect.listColumnNames(names[2],names[1]);
		 String sql="select ";
		  for(int i=0;i<columnVector.size();i++){
			  sb.append("<td width=\"70px\" align=\"center\"><font style=\"font-size:13;font-weight:bold;\">"+columnVector.get(i)+"</font></td>");
			  sql+=columnVector.get(i)+",";
		  }
		if(sql.endsWith(",")){
			  sql=sql.substring(0,sql.length()-1);
		  }
		 // Filter is appended after "where 1=1 and", so it must be a complete, non-empty condition
		 // such as "ID>5". The table name is used without its schema part.
		 sql=sql+" from "+names[2]+" where 1=1 and " +Filter;
		 // The JDBC connection is taken from raqConnect, and the finally block closes this
		 // connection once the rows have been read.
		 Connection conn = raqConnect.getConnection();
		 try{
		 Statement st = conn.createStatement();
		 ResultSet rs = st.executeQuery(sql);
		 // index counts rows as they are read. With num=3, the fourth row makes index 4, which is
		 // greater than 3, so the loop stops; at most num rows are rendered, and num<=0 renders
		 // none.
		 int index=0;
		 while(rs.next()){
			index++;
			if(index>num)break;
			sb.append("<tr>");
			for(int i=0;i<columnVector.size();i++){
				// Each cell is read by column name, and its value is escaped before being written
				// into the HTML.
				sb.append("<td class=\"tdContentStyle\" width=\"70px\"><font style=\"font-size:13\">"+escapeHtml(rs.getString(columnVector.get(i).toString()))+"</font></td>");
			}
			sb.append("</tr>");
		 }
		 rs.close();
		 st.close();
		 }finally{
		 conn.close();
		 }
		sb.append("</table></div>");
		return sb.toString();
		
    }
    /**
     * 得到指定集合
     * @return 这是一个字符串列表
     * @throws Exception
     */
    public List getAliasNameList() throws Exception //得到的aliasName集合
    {
    	// Returns an empty list when FunctionUtils.isAvailable reports function id 28 unavailable.
    	// Otherwise it returns every a_name in t_alias, in the order the database returns them.
    	List a_nameList=new ArrayList();
    	byte FUNCTION_ID = 28; 
        if (FunctionUtils.isAvailable( (short) FUNCTION_ID))
        {
        	String sql = "select a_name from t_alias";
		    ResultSet rs = dba.executeQuery(sql);
	        while(rs.next())
	        {
	        	a_nameList.add(rs.getString("a_name"));
	        }  
        }
    	 return a_nameList;
    }
    /**
     * 创建别名中的数据源
     * @param langName 语言环境
     * @return 数据源
     * @throws Exception
     */
    public Document getAliasDoc(String langName)throws Exception {
		// Lists every row of t_datasource as a source element with its alias for langName, falling
		// back to the source name. No live connection is opened.
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		String getSourcesql = "select name from t_datasource";
		ResultSet rsSource = dba.executeQuery(getSourcesql);
		while(rsSource.next()) {
			String sourceName = rsSource.getString("name");
			Element source = root.addElement("source");
			source.addAttribute("name",sourceName);
			String sourceAliasSql = "select alias from  t_alias_datasource where source_name=? and a_name=?";//取当前选择语言环境的数据源别名
			List params = buildParams(sourceName, langName);
			ResultSet rs_source = dba.executeQuery(sourceAliasSql, params);
			if(rs_source.next()){
				source.addAttribute("alias",rs_source.getString(1));
		    }else{
		    	source.addAttribute("alias",sourceName);
		    }
		}
		return doc;
  }
    /**
     * 创建别名中的表字段内容
     * @param langName 语言环境
     * @param dataSourceName 数据源名
     * @param modelName 模式名
     * @param tableName 表名
     * @throws Exception
     */
    public Document getAliasModelTableContentDoc(String langName,String dataSourceName,String modelName,String tableName,String dataSourceCount,String modelCount,String tableCount)throws Exception {
		// The count and name arguments are echoed back as value attributes on child elements of
		// source. The table's alias is added to them, and each column becomes a field child of
		// root with its alias for langName.
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		String sourceName = dataSourceName;
    	Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		source.addElement("dataSourceCount").addAttribute("value",dataSourceCount);
		source.addElement("sourceName").addAttribute("value",dataSourceName);
		source.addElement("modelCount").addAttribute("value",modelCount);
		source.addElement("modelName").addAttribute("value",modelName);
		source.addElement("tableCount").addAttribute("value",tableCount);
		source.addElement("tableName").addAttribute("value",tableName);
		String setTableSql = "select alias from t_alias_table where a_name=? and datasource_name=? and mode_name=? and table_name=?";
		List params = buildParams(langName, sourceName, modelName, tableName);
		ResultSet modeTable_rs = dba.executeQuery(setTableSql, params);
		// next() decides which value is used: the alias from the first row when one exists,
		// otherwise the table name.
		source.addElement("tableNameAlias").addAttribute("value",modeTable_rs.next()?modeTable_rs.getString(1):tableName);
		
    	// The connection is opened before the try, and the finally closes it after the fields are
    	// added or if listing columns throws.
    	DataSource dataSource = DataSourceManager.getDataSource(sourceName);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		RQConnection raqConnect = dataSource.getARQConnect();
		try{
		Vector columnVector = null;
			if("全部".equals(modelName)){
				columnVector = raqConnect.listColumnNames(tableName,null);
			}else{
				columnVector = raqConnect.listColumnNames(tableName,modelName);
			}
			for(int f=0;f<columnVector.size();f++){
				String colName =(String)columnVector.get(f);
				Element field = root.addElement("field");
				field.addAttribute("name",colName);
				
				String setFieldSql = "select alias from t_alias_table_field where a_name=? and datasource_name=? and mode_name=? and table_name=? and field_name=?";
				params = buildParams(langName, sourceName, modelName, tableName, colName);
				ResultSet tableField_rs = dba.executeQuery(setFieldSql, params);
				if(tableField_rs.next()){
					field.addAttribute("alias",tableField_rs.getString(1));
			    }else{
			    	field.addAttribute("alias",colName);
			    }
			}
			return doc;
		}finally{
		raqConnect.close();
		}
    	
    }
    /**
     * 创建别名中的表模式节点
     * @param langName 语言环境
     * @throws Exception
     */
    public Document getAliasModelDoc(String langName,String dataSourceName,String dataSourceCount) throws Exception{
		// Builds source and mode elements with each table's name and alias for langName, but no
		// columns. The table list comes from T_EDS_DBTable per live schema, and a data source
		// without schemas again gets one "全部" mode.
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		String sourceName = dataSourceName;
    	Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		source.addElement("dataSourceCount").addAttribute("value",dataSourceCount);
		source.addElement("sourceName").addAttribute("value",dataSourceName);
		String sourceSql = "select alias from  t_alias_datasource where source_name=? and a_name=?";//取当前选择语言环境的数据源别名
		List params = buildParams(sourceName, langName);
		ResultSet rs_source = dba.executeQuery(sourceSql, params);
		if(rs_source.next()){
			source.addAttribute("alias",rs_source.getString(1));
	    }else{
	    	source.addAttribute("alias",sourceName);
	    }
		DataSource dataSource = DataSourceManager.getDataSource(sourceName);
		DBAccess dba = new DBAccess();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		RQConnection raqConnect = null;
		try {
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			raqConnect = dataSource.getARQConnect();
			Vector localVector = raqConnect.listSchemas();
			for(int i=0;i<localVector.size();i++){
				String modeName = ((String)localVector.get(i)).trim().equals("")? "全部" : ((String)localVector.get(i)).trim();
				Element mode = source.addElement("mode");// 模式
				mode.addAttribute("name",modeName);
				Vector tableVector = null;
				// "全部" is turned into null so that both the SQL filter and the parameter list skip
				// the schema.
				String modelName ="全部".equals(modeName)?null:modeName;
				String sql = "select a.Table_Name,a.Table_Alias from T_EDS_DBTable a where a.Table_DataSource=?";
				if(modelName!=null){
					sql +=" and a.Table_Schema=?";
				}
				params = new ArrayList();
				params.add(dataSourceName);
				if(modelName!=null){
					params.add(modelName);
				}
				rs = dba.executeQuery(sql,params);
				while(rs.next()){
					Element table = mode.addElement("table");// 数据表名
					table.addAttribute("name",rs.getString(1));
					String setTableSql = "select alias from t_alias_table where a_name=? and datasource_name=? and mode_name=? and table_name=?";
					// rs.getString(1) is the Table_Name column, which is used as the table's name,
					// its alias key, and its fallback alias.
					params = buildParams(langName, sourceName, modeName, rs.getString(1));
					ResultSet modeTable_rs = dba.executeQuery(setTableSql, params);
					if(modeTable_rs.next()){
						table.addAttribute("alias",modeTable_rs.getString(1));
				    }else{
				    	table.addAttribute("alias",rs.getString(1));
				    }
					
				}
				// Closed at the end of each schema, because rs is reassigned for the next one.
				if(rs!=null)rs.close();
				if(pstmt!=null)pstmt.close();
			}
			// When no schemas are reported, every table of the source is listed under one "全部"
			// mode, filtered by data source only.
			if(localVector.size()==0){
				String modeName = "全部";
				Element mode = source.addElement("mode");// 模式
				mode.addAttribute("name",modeName);
				String sql = "select a.Table_Name,a.Table_Alias from T_EDS_DBTable a where a.Table_DataSource=?";
				params = buildParams(dataSourceName);
				rs = dba.executeQuery(sql,params);
				while(rs.next()){
					Element table = mode.addElement("table");// 数据表名
					table.addAttribute("name",rs.getString(1));
					String setTableSql = "select alias from t_alias_table where a_name=? and datasource_name=? and mode_name=? and table_name=?";
					params = buildParams(langName, sourceName, modeName, rs.getString(1));
					ResultSet modeTable_rs = dba.executeQuery(setTableSql, params);
					if(modeTable_rs.next()){
						table.addAttribute("alias",modeTable_rs.getString(1));
				    }else{
				    	table.addAttribute("alias",rs.getString(1));
				    }
				}
				if(rs!=null)rs.close();
				if(pstmt!=null)pstmt.close();
			}
		} catch (Throwable e) {
			// Failures are printed and not rethrown, so the caller still gets the document built
			// up to the failing step.
			e.printStackTrace();
		}finally{
				// Cleanup has its own try so that a failing close is only printed and the method
				// still returns the document.
				try{
					if(rs!=null)rs.close();
					if(pstmt!=null)pstmt.close();
					if(dba!=null)dba.close();
					if(raqConnect!=null)raqConnect.close();
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		return doc;
    }
    
    /**
     * 获得添加别名数据集
     * @param langName 语言参数
     * @param dataSourceName 数据源名
     * @param dataSourceCount 数据源个数
     * @throws Exception
     */
    public Document getAliasDataSetDoc(String langName,String dataSourceName,String dataSourceCount) throws Exception{
		// Builds a source element carrying its alias, then one dataCollection per dataset of the
		// source with that dataset's alias. Each dataset gets one field child per column from
		// DataSetManager with its alias. No privileges are read, and every missing alias falls
		// back to the plain name.
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("GBK");
		Element root = doc.addElement("root");
		String sourceName = dataSourceName;
    	Element source = root.addElement("source");
		source.addAttribute("name",sourceName);
		source.addElement("dataSourceCount").addAttribute("value",dataSourceCount);
		source.addElement("sourceName").addAttribute("value",dataSourceName);
		String sourceSql = "select alias from  t_alias_datasource where source_name=? and a_name=?";//取当前选择语言环境的数据源别名
		List params = buildParams(sourceName, langName);
		ResultSet rs_source = dba.executeQuery(sourceSql, params);
		if(rs_source.next()){
			source.addAttribute("alias",rs_source.getString(1));
	    }else{
	    	source.addAttribute("alias",sourceName);
	    }
		
		//取数据集别名
		String datasetSql = "select dataset_name from t_dataset where datasource_name=?";
		params = buildParams(sourceName);
		// The list built for this query holds only the data source name, matching its single
		// placeholder.
		ResultSet set_rs = dba.executeQuery(datasetSql, params);
		while(set_rs.next()){
			Element dataCollection = source.addElement("dataCollection");
				String setName = set_rs.getString(1);
				dataCollection.addAttribute("name",setName);
				
				String setPriSql = "select alias from t_alias_dataset where a_name=? and datasource_name=? and dataset_name=?";
				params = buildParams(langName, sourceName, setName);
				ResultSet setPrI_rs = dba.executeQuery(setPriSql, params);
				if(setPrI_rs.next()){
					dataCollection.addAttribute("alias",setPrI_rs.getString(1));
			    }else{
			    	dataCollection.addAttribute("alias",setName);
			    }
				List<String> fieldList = DataSetManager.getDataSetColumns(dataSourceName,setName);
				//添加字段
				String[] fields =  fieldList.toArray(new String[0]);
				for(int i=0;i<fields.length;i++){
					Element field = dataCollection.addElement("field");
					field.addAttribute("name",fields[i]);
					
					String setFieldSql = "select alias from t_alias_dataset_field where a_name=? and datasource_name=? and dataset_name=? and field_name=?";
					// Four values follow the alias placeholders: language, source, dataset, field.
					params = buildParams(langName , sourceName , setName , fields[i]);
					ResultSet tableField_rs = dba.executeQuery(setFieldSql, params);
					if(tableField_rs.next()){
						field.addAttribute("alias",tableField_rs.getString(1));
				    }else{
				    	field.addAttribute("alias",fields[i]);
				    }
				}
		}
		return doc;
    }
    
	public String getRealPath() {
		return realPath;
	}
	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}
	/**关闭 rs对象
	 *@param rs    结果集
	 */
	private void closeResultSet(ResultSet rs){
		// A null result set is ignored, and a failing close is printed rather than thrown, so
		// cleanup after a successful lookup never aborts building the document.
		if(rs!=null){
			try{
				rs.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
}
