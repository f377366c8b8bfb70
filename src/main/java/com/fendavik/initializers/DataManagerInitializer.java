/*
 * Registers data tables, data sets, subjects and multidimensional analyses as child resources of
 * one root folder in the resource center, using DefaultResourceService, when they are not
 * resources yet. It runs from the servlet start hook. init resolves the root folder id from
 * configuration, creating the folder and saving its id when none is stored, then reads the root's
 * grade path and builds one shared parameter map. For each of the four resource types it compares
 * the items it finds with the JSON of existing resources and adds only the missing ones,
 * overwriting the same map before each add. Messages for added items are collected, written to a
 * text file, and a configuration flag is set.
 */
package com.fendavik.initializers;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.service.DefaultResourceService;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.configmanager.utils.UserUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.ide.base.DataSource;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.eds.domain.DBTable;
import com.ixrotor.fendavik.res.ResourceDAO;
import com.ixrotor.mis2.resourcetree.ResourceCacheOperator;
import com.ixrotor.mis2.resourcetree.ResourceInfo;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSourceManager2;
import com.ixrotor.ngr.data.model.MyDataSet;
import com.ixrotor.utils.FendavikConfig;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.json.JSONObject;

/**
 * 把数据管理资源"升级"到资源中心，使用到DefaultResourceService
 */
public class DataManagerInitializer implements IInitializer {

	/**
	 * Module tag used by every log call here and by the exception raised when the log stream
	 * cannot be closed.
	 */
	public static final String MODULE_NAME = "DATAMANAGER";
	
	/**
	 * Any exception in the main body is printed and swallowed, so a failed run does not stop
	 * startup; resources added before the failure stay added.
	 */
	@Override
	public void init(ServletContext servletcontext) throws ServletException {
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_INFO, "启动初始化程序：" + this.getClass().getName());
		//alone模式下不执行
		if("alone_model".equals(ReadConfInfo.getProperty("sys_datasourceName"))){
			return;
		}
		FendavikConfig dataManagerConfig = new FendavikConfig();
		String datamanager_root = dataManagerConfig.getConfig("datamanager_root");
		StringBuffer logs = new StringBuffer();
		String username = "root";// 根目录的创建及所有数据管理资源的创建都采用root
		DBAccess dba =null;
		try {
			 dba = new DBAccess();
			// The stored id counts as absent when it is null, empty or the literal text "null";
			// then the folder is found or created and its id saved, so later starts reuse it.
			if(datamanager_root == null || "".equals(datamanager_root) || "null".equals(datamanager_root)){
				datamanager_root = getOrCreateRootResourceId(username,dba);
				dataManagerConfig.setConfig("datamanager_root", datamanager_root); 
			}
			//填充父节点（即：数据管理根目录）信息
			UserInfo ui = new UserInfo(username, dba);
			ResourceInfo ri = loadResourceInfo(Integer.parseInt(datamanager_root),dba);
			// If the root's grade path equals its own id it is used as is, otherwise the root id
			// is appended; for example root 10500 with grade path "10000" gives "10000,10500".
			String gradePath = ri.getResGradePath().equals(datamanager_root) ? datamanager_root : ri.getResGradePath()+","+datamanager_root;
			String fatherId = datamanager_root;
			//重要参数
			Map<String,Object> params = new HashMap<String,Object>();
			// These keys stay the same for every add below, while fillResourceParams overwrites
			// the per-item keys in this same map before each call to service.add.
			params.put("sys_UserInfo", ui);
			params.put("sys_Orgs_For_Cached_Resource", UserUtils.getOrgListForResourceTree(username, dba));
			params.put("sys_Roles_For_Cached_Resource", UserUtils.getRoleListForResourceTree(username, dba));
			params.put("fatherId", fatherId);
			params.put("order", "1");
			params.put("inherited","1");
			params.put("gradePath", gradePath);
			params.put("creator", ui.getUserId());
			DefaultResourceService service = new DefaultResourceService();
			AliasManager aliasManager = AliasManager.getInstance();
			// Default alias code, used for every table and data set alias lookup below.
			String code = aliasManager.getDefAlias();
			// The loop below makes no calls on dba, so the connection is closed before it starts.
			if(dba!=null){//关闭资源
				dba.close();
			}
			boolean isExsit = false;
			String[] resTypeArray = {
				"10023",//数据表资源
				"10024",//数据集、存储过程资源
				"10025",//主题资源
				"10026"//多维分析资源
			};
			for(String resType : resTypeArray){
				// JSON of resources of this type already in the resource center; each branch
				// checks its items against this list by one key: tableId, dataSetId, subjectName
				// or matrixId.
				List<JSONObject> resJsonList = DataManagerUtils.getDataManagerResourceResJson(resType);
				if("10023".equals(resType)){
					List<DBTable> tableList = DataManagerUtils.getEDSDBTables();
					for(DBTable table : tableList){
						int tableId = table.getTable_ID();
						isExsit = false;
						for(JSONObject resJson : resJsonList){//检查该数据表是否已升级为数据表资源
							// Matching is by numeric table id only, so a table whose id changed is
							// added again even if its name is the same.
							if(resJson.getInt("tableId") == tableId){
								isExsit = true;
								break;
							}
						}
						if(!isExsit){//表没有升级为资源，则执行资源升级逻辑
							String tableName = table.getTable_Name();
							String dataSourceName = table.getTable_DataSource();
							String modelName = table.getTable_Schema();
							// The alias serves as both name and description; when it is empty,
							// fillResourceParams replaces the description with its default text.
							String tableAlias = aliasManager.getDBTableAlias(code, dataSourceName, modelName, tableName);
							String tableDesc = tableAlias;
							JSONObject resJson = new JSONObject();
							resJson.put("tableId", tableId);//表id
							resJson.put("tableName", tableName);//表名称
							resJson.put("dataSourceName", dataSourceName);//数据源名称
							resJson.put("modelName", modelName);//数据模型
							resJson.put("tableType", 2);//表类型
							fillResourceParams(params, resType, tableAlias, tableDesc, resJson.toString());
							service.add(params);
							logs.append("数据表" + tableName + "升级为数据表资源" + tableAlias + "，存于【资源中心 > demo > 数据管理】目录下;");
						}
					}
				}else if("10024".equals(resType)){
					// All data sources are copied to an array, and each one's data sets are
					// checked in turn.
					DataSource[] dataSources = DataSourceManager2.getDataSources().toArray(new DataSource[0]);// 获取所有数据源
					for (DataSource dataSource : dataSources) {//遍历数据源下所有数据集及存储过程
						String dataSourceName = dataSource.getName();
						MyDataSet[] datasets = DataSetManager.getDataSetsByDataSourceName(dataSourceName);// 获取一个数据源下所有数据集
						for (MyDataSet mydataSet : datasets) {
							String dataSetName = mydataSet.getDataSetName();
							isExsit = false;
							for(JSONObject resJson : resJsonList){//检查该数据集是否已升级为数据集资源
								// The key is "dataSourceName.dataSetName", the same string stored
								// as dataSetId below, so data source "ds1" with set "sales"
								// matches "ds1.sales".
								if(resJson.getString("dataSetId").equals(dataSourceName+"."+dataSetName)){
									isExsit = true;
									break;
								}
							}
							if(!isExsit){//数据集没有升级为资源，则执行资源升级逻辑
								String dataSetAlias = aliasManager.getDataSetAlias(code, dataSourceName, dataSetName);
								String dataSetDesc = dataSetAlias;
								String dataSetType = mydataSet.getType();//数据集类型
								JSONObject resJson = new JSONObject();
								resJson.put("dataSetId", dataSourceName+"."+dataSetName);//数据集id
								resJson.put("dataSetName", dataSetName);//数据集名称
								resJson.put("dataSourceName", dataSourceName);//数据源名称
								resJson.put("dataSetType", dataSetType);//数据集类型
								fillResourceParams(params, resType, dataSetAlias, dataSetDesc, resJson.toString());
								// serverPath must be set after fillResourceParams, because that
								// method removes the key; setting it earlier would drop it.
								params.put("serverPath", NGRPathUtils.getDataSetXMLFilePath()+dataSourceName+"."+dataSetName+".xml");
								service.add(params);
								logs.append("数据集" + dataSetName + "升级为数据集资源" + dataSetAlias + "，存于【资源中心 > demo > 数据管理】目录下;");
							}
						}
					}
				}else if("10025".equals(resType)){
					List<String> subjectList = DataManagerUtils.getSubjects();
					for(String subjectInfo : subjectList){
						// Each entry is read as "name;path"; an entry with no ';' makes
						// subjectArray[1] throw, which the outer catch swallows, ending the whole
						// run.
						String[] subjectArray = subjectInfo.split(";");
						String subjectName = subjectArray[0];
						String subjectPath = subjectArray[1];
						isExsit = false;
						for(JSONObject resJson : resJsonList){//检查该主题是否已升级为主题资源
							if(resJson.getString("subjectName").equals(subjectName)){
								isExsit = true;
								break;
							}
						}
						if(!isExsit){//主题没有升级为资源，则执行资源升级逻辑
							JSONObject resJson = new JSONObject();
							resJson.put("subjectName", subjectName);//主题名称
							resJson.put("subjectPath", subjectPath);//主题路径
							// The display name drops everything up to the first '.' and the ".xml"
							// suffix: "ds1.sales.xml" gives substring(4, 9), which is "sales"; the
							// JSON above already holds the full file name.
							subjectName = subjectName.substring(subjectName.indexOf(".")+1, subjectName.lastIndexOf(".xml"));
							fillResourceParams(params, resType, subjectName, "", resJson.toString());
							// subjectArray[0] is the unchanged file name, so the server path
							// points at the original XML file.
							params.put("serverPath", NGRPathUtils.getDataSetXMLFilePath()+subjectArray[0]);
							service.add(params);
							logs.append("主题" + subjectName + "升级为主题资源" + subjectName + "，存于【资源中心 > demo > 数据管理】目录下;");
						}
					}
				}else if("10026".equals(resType)){
					List<JSONObject> matrixList = DataManagerUtils.getAllMatrix();
					for(JSONObject matrix : matrixList){
						// Analyses are matched by matrixId; the name is stored only for display.
						int matrixId = matrix.getInt("matrixId");
						String matrixName = matrix.getString("matrixName");
						isExsit = false;
						for(JSONObject resJson : resJsonList){//检查该多维分析是否已升级为多维分析资源
							if(resJson.getInt("matrixId") == matrixId){
								isExsit = true;
								break;
							}
						}
						if(!isExsit){//多维分析没有升级为资源，则执行资源升级逻辑
							JSONObject resJson = new JSONObject();
							resJson.put("matrixId", matrixId);//多维分析id
							resJson.put("matrixName", matrixName);//多维分析名称
							fillResourceParams(params, resType, matrixName, "", resJson.toString());
							service.add(params);
							logs.append("多维分析" + matrixName + "升级为多维分析资源" + matrixName + "，存于【资源中心 > demo > 数据管理】目录下;");
						}
					}
				}
			}
			//有升级记录时写到txt文档中，在超链接的地方访问该文档
			if(!"".equals(logs.toString())){
				dba = new DBAccess();
				writeLogFile(logs.toString());
				// writeLogFile does not rethrow write errors, so this flag is set even when the
				// file could not be written.
				dataManagerConfig.setConfig("conf_ShowResourceUpdateLog","true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(dba!=null){//关闭资源
				dba.close();
			}
		}
	}
	
	/**
	 * 数据管理升级为资源时，在资源中心增加一个目录，这里主要做两件事
	 * 1、若不存在该目录，则创建该目录去承接数据管理升级的资源
	 * 2、若存在，直接返回id即可
	 */
	private String getOrCreateRootResourceId(String username, DBAccess dba) throws Exception{
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_INFO, "数据管理根目录：" + this.getClass().getName());
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		String nowDate = sdf.format(date);

        int fatherId = 10000;
        String gradePath = "10000";
        String inheritVal = "1";
        String res_showleaf = "1";
        int order = 1;
        String resName = "数据管理资源默认根目录";
        String resDesc = "导入已有资源时由系统自动生成";
        // Existence is decided by the fixed parent id and the exact folder name; if several rows
        // match, the first one is used.
        String exsitSql = "select res_id from t_res where res_fatherid="+fatherId+" and res_name='"+resName+"'";
        ResultSet rs = dba.executeQuery(exsitSql);
        String resID = "";
        if(rs.next()){//存在，直接返回id
        	resID = String.valueOf(rs.getInt("res_id"));
        }else{//不存在，先创建该目录
        	String[] resIDArray = new String[1];
            // A new id is taken from ResourceDAO, used for both the folder row and the privilege
            // row below.
            resIDArray[0] = String.valueOf(ResourceDAO.getResourceID());
            resID = resIDArray[0];
            String sql = "insert into t_res(Res_ID,Res_Order,Res_FatherID,Res_Type,Res_Name,Res_Des,Res_IsLeaf,Res_Creator," +
                    "res_gradepath,sys_statu,res_isinherit,res_showleaf,res_createdate,res_modifydate)" +
                    " values("+resID+","+order+"," + fatherId + ",256,?,?,0,'" + username + "','" + gradePath + "',1,'"+ inheritVal +"',"+res_showleaf+",'"+nowDate+"','"+nowDate+"')";
            List<String> params = new ArrayList<String>();
            params.add(resName.trim());
            params.add(resDesc);
            // The folder row and the root user's privilege row are inserted in one transaction, so
            // they are committed together.
            dba.startTransaction();
            dba.executeUpdate(sql, params);
            sql = "insert into rt_userres(User_ID,Res_ID,privType,noPrivType,sys_statu) values('"+ username +"',"+ resID +",31,0,1)";
            dba.executeUpdate(sql);
            dba.commit();
            dba.endTransaction();
            // After the commit the folder is also added to the resource cache with the same values
            // written to the table.
            ResourceCacheOperator operator = new ResourceCacheOperator();
            //加入缓存
            ResourceInfo rti = new ResourceInfo();
            rti.setResId(Integer.parseInt(resID));
            rti.setResOrder(order);
            rti.setResFatherId(fatherId);
            rti.setResType(256);
            rti.setResName(resName.trim());
            rti.setResCreator(username);
            rti.setResDes(resDesc);
            rti.setResGradePath(gradePath);
            rti.setResIsInherit(inheritVal);
        	rti.setResCreateDate(nowDate);
            rti.setResModifyDate(nowDate);
            operator.addResource(rti);
        }
        return resID;
	}
	
    /**
     * Only id, name and grade path are copied into the result; when no row matches, the returned
     * object has none of them set.
     */
    private ResourceInfo loadResourceInfo(int resId, DBAccess dba) throws SQLException {
        ResourceInfo resourceInfo = new ResourceInfo();
        List<Integer> params = new ArrayList<Integer>();
        String sql = "select res_id,res_fatherid,res_type,res_name,res_path,res_server_path,res_gradepath from t_res where res_id=?";
        params.add(resId);
        ResultSet rs = dba.executeQuery(sql, params);
        if (rs.next()) {
            resourceInfo.setResId(resId);
            resourceInfo.setResName(rs.getString("res_name"));
            resourceInfo.setResGradePath(rs.getString("res_gradepath"));
        }
        return resourceInfo;
    }

    /**
     * 主要思路：写入部分字符串到指定文件中
     */
    private void writeLogFile(String logs) throws FendavikException {
        IDataWriter dw = null;
        OutputStream os = null;
        // Fixed path passed to the writer from IOManagerUtils; each call writes the full log text
        // as UTF-8.
        String filePath = "/mis2/dataManager/log/dataManager.txt";
        try {
            dw = IOManagerUtils.getWriter();
            os = dw.getOutputStream(filePath);
            // A write failure is only logged at INFO and not rethrown. A failure while closing the
            // stream is rethrown as FendavikException.
            os.write(logs.getBytes("UTF-8"));
        } catch (Exception e) {
            GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_INFO,
    	                "超链接日志生成失败：" + this.getClass().getName());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e1) {
                    throw new FendavikException(MODULE_NAME, GEZLoggerManager.LOGLEVEL_ERROR,
                            "关闭字符输出流失败", e1, "{}");
                }
            }
        }
    }

    /**
     * 填充调用资源中心服务DefaultResourceService的add方法所需要的map
     */
    private void fillResourceParams(Map<String, Object> params, String resType, String resName, String desc, String resJson){
    	// A timestamp is formatted on each call, so every added resource gets its own create and
    	// modify time.
    	SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		String currentDate = sdf.format(date);//创建时间
		
        params.put("type", resType);
        params.put("name", resName);//资源名称
        // A null or empty description becomes the default text; subjects and analyses pass "", so
        // they always get it.
        params.put("description", (desc!=null && !"".equals(desc)) ? desc : "数据管理导入的资源");
        params.put("createDate", currentDate);//创建时间
        params.put("modifyDate", currentDate);//修改时间
        params.put("resJson", resJson);
        params.remove("serverPath");// 只有数据集、主题在此之后设置服务器路径
    }
	
	@Override
	public void execute() throws FendavikException {
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_DEBUG, "定时执行：" + this.getClass());
		
	}

	@Override
	public void destory() throws FendavikException {
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_INFO, "销毁：" + this.getClass());
		
	}
}
