/*
 * Handles upload requests in two modes chosen by the action parameter. Action 1 replies with JSON
 * saying whether a named file already exists under the application's physical path. Action 2 hands
 * the multipart request to UploadWriter and replies with a script that alerts the user and calls a
 * named callback on the parent window. GET requests go through the same handler. The folder and
 * file parameters are read through Base64Util, and the existence check keeps the resolved path
 * inside the application directory by comparing canonical paths.
 */
package com.ixrotor.eds.upload;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RQUploadServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request,response);
	}

	private String checkAction = "1";
	private String uploadAction = "2";
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Any action other than 1 or 2, including a missing one, leaves this error JSON as the
		// reply.
		String result = "{\"error\":\"无效的动作指令!\"}";
		
		String action = req.getParameter("action");
		if(checkAction.equals(action)){
			result = checkFileExists(req);
		}else if(uploadAction.equals(action)){
			result = buildUploadResponse(req,resp);
		}

		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.print(result);
		out.close();
	}

	private String buildUploadResponse(HttpServletRequest req,HttpServletResponse resp){
		String result = "",uploaded = "";
		String folder = Base64Util.Base64Decode("folder", req);
		String backFunc = req.getParameter("backFunc");
		// the callback name is written into a script, so only allow a plain (dotted) identifier
		if(backFunc != null && !backFunc.matches("[A-Za-z0-9_$.]*")){
			backFunc = "";
		}
		UploadWriter uw = new UploadWriter();
		uploaded = uw.doUpload(folder,req,resp,this.getServletConfig());
		if(uploaded != null && !"".equals(uploaded)){
			result = "alert('上传成功');";
			// The callback gets 1 and the semicolon-joined saved names on success, or 0 otherwise;
			// a null result is escaped as the text null.
			result += "eval('parent."+backFunc+"(1,\""+jsEscape(uploaded)+"\");');";
		}else{
			result = "alert('上传失败');";
			result += "eval('parent."+backFunc+"(0,\""+jsEscape(uploaded)+"\");');";
		}
		return "<script type=\"text/javascript\">"+result+"</script>";
	}

	// escapes a value for a string literal nested inside the single-quoted eval argument
	private static String jsEscape(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder();
		for (char c : v.toCharArray()) {
			if (c < 32 || "\\'\"<>&".indexOf(c) >= 0 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String checkFileExists(HttpServletRequest req){
		String result = "{\"hasFile\":false}";
		String file = Base64Util.Base64Decode("file", req);
		String folder = Base64Util.Base64Decode("folder", req);
		if(file != null && !"".equals(file)){
			int indexa = file.lastIndexOf("/");
			int indexb = file.lastIndexOf("\\");
			int finalindex = indexa > indexb?indexa:indexb;
			// lastIndexOf gives -1 when there is no separator, so a bare a.txt is kept whole,
			// while C:\docs\a.txt becomes a.txt.
			file = file.substring(finalindex+1);
			String real = PathUtils.getAppPhyPath()+folder+"/"+file;
			File target = new File(real);
			if(isWithin(new File(PathUtils.getAppPhyPath()), target) && target.exists()){
				result = "{\"hasFile\":true}";
			}
		}
		return result;
	}

	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator stops a sibling such as /srv/app2 from matching the base
			// /srv/app.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
}
