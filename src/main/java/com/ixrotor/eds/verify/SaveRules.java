/*
 * Servlet that saves an Excel import task from request parameters. It first writes the task's
 * validation rules to an XML file, then records the task, its file and its rule file in the
 * database. Both steps read the first value of taskInfo, a semicolon-separated list of key=Base64
 * pairs. saveXml throws on failure, so saveTask runs only after the rule file is written. saveTask
 * stores the same <app>/eds/excelImport/ruleFile/<taskName>.xml path that VerifyUtil.doVerify
 * later reads back.
 */
package com.ixrotor.eds.verify;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SaveRules extends HttpServlet {


	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
			
		// Both save methods index [0] of taskInfo and globalParam, so a request missing either
		// parameter fails with an exception.
		Map paramMap=request.getParameterMap();
		String realpath=PathUtils.getAppPhyPath();
		realpath=realpath+"/eds/excelImport";
		saveXml(paramMap,realpath);
		// The order matters: if saveXml throws, the exception leaves doGet before the database is
		// touched.
		saveTask(paramMap,realpath);
		
		
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		doGet(request,response);
	}

	public void init() throws ServletException {
	}
	public void saveXml(Map paramMap,String fileName){
		try {
			Base64Util base64 = new Base64Util();
			Document doc=new Document();
			Element root = new Element("excelval");
			doc.setRootElement(root);
			
			String taskName=null;
			// Only taskName is needed here, so the loop stops at its first occurrence.
			String[] taskInfo=(String[])paramMap.get("taskInfo");
			String taskString=taskInfo[0];
			String[] taskArray =taskString.split(";");
			for(String parVal:taskArray){
				String[] task=parVal.split("=");
				if("taskName".equals(task[0])){
					taskName=Base64Util.Base64Decode(task[1]);
					break;
				}
			}
			// Rejects a task name containing '/' or '\', so the file is always created directly
			// inside ruleFile.
			if(taskName!=null&&(taskName.indexOf('/')>=0||taskName.indexOf('\\')>=0)){
				throw new IllegalArgumentException("Invalid task name: "+taskName);
			}
			fileName=fileName+"/ruleFile/"+taskName+".xml";
			// FileOutputStream cannot create missing directories, so ruleFile is created first.
			new java.io.File(fileName).getParentFile().mkdirs();
			String[] globalParam=(String[])paramMap.get("globalParam");
			String globalString=globalParam[0];
			// An empty globalParam adds nothing. Otherwise each name=value entry becomes a root
			// child named name, with the value kept as is rather than Base64-decoded, and an entry
			// without '=' becomes an empty element. doVerify reads sheetNum, startRow and
			// backColor from such top-level elements.
			if(!"".equals(globalString)){
				String[] globaArray =globalString.split(";");
				for(String parVal:globaArray){
					String[] rule=parVal.split("=");
					// rule[0] must be a legal XML element name, or JDOM rejects it and the whole
					// save fails.
					Element sr = new Element(rule[0]);
					if(rule.length==2){
						sr.setText(rule[1]);
					}if(rule.length==1){
						sr.setText("");
					}
					root.addContent(sr);
				}
				
			}
			// Every other parameter, whatever its name, becomes one colum element, in the map's
			// key order. Parameters with an empty first value are skipped. Its pairs become
			// decoded children; for example, num=<Base64 of 3>;type=... gives
			// <colum><num>3</num><type>...</type></colum>, which readRuleXml stores under key
			// rule3.
			for(Object key:paramMap.keySet()){
				if("globalParam".equals(key)||"taskInfo".equals(key)){
					continue;
				}
				String[] paramString=(String[])paramMap.get(key);
				if("".equals(paramString[0])){
					continue;
				}
				String[] paramArray =paramString[0].split(";");
				Element elements = new Element("colum");
				for(String parVal:paramArray){
					String[] rule=parVal.split("=");
					if(rule.length==2){
						elements.addContent(new Element(rule[0]).setText(base64.Base64Decode(rule[1])));
					}if(rule.length==1){
						elements.addContent(new Element(rule[0]).setText(""));
					}
				}
				root.addContent(elements);
			}
			// Pretty-printed UTF-8 with CRLF line ends and tab indentation.
			Format format = Format.getPrettyFormat();
			format.setEncoding("UTF-8");
			format.setLineSeparator("\r\n");
			format.setIndent("	");
			XMLOutputter outer = new XMLOutputter(format);
			// Opening the stream truncates any earlier rule file of the same task, so saving again
			// replaces it. The finally block closes the stream even when output fails.
			FileOutputStream fos = new FileOutputStream(fileName);
			try {
				outer.output(doc, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			// Any failure, including the name check, is printed and rethrown unchecked.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
			
	}
	 

	public void saveTask(Map paramMap,String path){

		String taskName=null;
		String taskDes=null;
		String fileName=null;
		String fileType=null;

		String taskId=null;
		String filePath=null;
		String rulePath=null;
		ResultSet rs=null;
		Base64Util base64 = new Base64Util(); 
		
		// The same timestamp becomes task_last_edit on update or task_init_time on insert.
		SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String taskTime = sdf.format(new Date());

		String[] taskInfo=(String[])paramMap.get("taskInfo");
		String taskString=taskInfo[0];
		String[] taskArray =taskString.split(";");
		List taskParam=new ArrayList();
		List fileParam=new ArrayList();
		List ruleParam=new ArrayList();
		DBAccess dba=null;
		List par=new ArrayList();
		String sql="select task_id from t_task_excel where task_name=?";
		String sqlTask=null;
		String sqlFile=null;
		
		String sqlRule=null;
		// Unlike saveXml, this loop reads all four keys and does not stop early.
		for(String parVal:taskArray){
			String[] task=parVal.split("=");
			if("taskName".equals(task[0])){
				taskName=Base64Util.Base64Decode(task[1]);
			}
			else if("taskDes".equals(task[0])){
				taskDes=Base64Util.Base64Decode(task[1]);
			}else if("fileName".equals(task[0])){
				fileName=Base64Util.Base64Decode(task[1]);
			}else if("fileType".equals(task[0])){
				fileType=Base64Util.Base64Decode(task[1]);
			}
		}
		// doVerify later opens the uploaded workbook at this stored path.
		filePath=path+"/uploadFile/"+fileName;
		rulePath=path+"/ruleFile/"+taskName+".xml";
		try {
			dba=new DBAccess();
			par.add(taskName);
			rs=dba.executeQuery(sql, par);
			// An existing task with the same name means all three tables are updated; otherwise a
			// new id comes from the sequence and rows are inserted. Both SQL variants list the
			// columns in the same order with task_id last, so the parameter lists built below fit
			// either one.
			if(rs.next()){
				taskId=String.valueOf(rs.getInt("task_id"));
				sqlTask="update t_task_excel set task_name=?,task_desc=?,task_last_edit=? where task_id=?";
				sqlFile=" update t_fileinfo set  file_name=?,file_type=?,file_path=? where task_id=?";
				sqlRule="update  t_rulefile set  rule_filename=?,rule_filepath=? where task_id=?";
			}else{
				String[] seq = dba.getSeq("t_task_excel.task_id", 1);
				taskId=seq[0];
				 
				sqlTask="insert into t_task_excel(task_name,task_desc,task_init_time,task_id) Values(?,?,?,?)";
				sqlFile="insert into t_fileinfo(file_name,file_type,file_path,task_id) Values(?,?,?,?)";
				sqlRule="insert into t_rulefile(rule_filename,rule_filepath,task_id) Values(?,?,?)";
			}
			// The lookup and the sequence fetch run before the transaction, and the three writes
			// are committed together.
			dba.startTransaction();
			taskParam.add(taskName);
			taskParam.add(taskDes);
			taskParam.add(taskTime);
			taskParam.add(taskId);
			
			fileParam.add(fileName);
			fileParam.add(fileType);
			fileParam.add(filePath);
			fileParam.add(taskId);
			
			ruleParam.add(taskName+".xml");
			ruleParam.add(rulePath);
			ruleParam.add(taskId);

			dba.executeUpdate(sqlTask, taskParam);
			dba.executeUpdate(sqlFile, fileParam);
			dba.executeUpdate(sqlRule, ruleParam);

			dba.commit();
			dba.endTransaction();
		} catch (Exception e) {
			// On error the transaction is rolled back, if DBAccess was created, before rethrowing;
			// finally closes the connection.
			e.printStackTrace();
			if(dba!=null)
				dba.rollback();
			throw new RuntimeException(e);
		}finally{
			if(dba!=null)
				dba.close();
		}
	}



}
