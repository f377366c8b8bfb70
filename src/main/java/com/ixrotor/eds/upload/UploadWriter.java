/*
 * Saves the files of a multipart request into a folder under the application's physical path. It
 * returns their names joined by semicolons, or an empty string when nothing is saved or anything
 * fails. The request is parsed first, then the target folder is checked to resolve inside the
 * application path before any file is written. Each file name is decoded and stripped of directory
 * parts. It must stay inside the folder and avoid a blocked extension list before it is saved.
 */
package com.ixrotor.eds.upload;

import com.runqian.base4.util.upload.File;
import com.runqian.base4.util.upload.SmartUpload;
import com.ixrotor.schedule.utils.PathUtils;

import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadWriter {
	
	public String doUpload(String uploadFolder,HttpServletRequest req,HttpServletResponse resp,ServletConfig sc){
		String result = "";
		try{
			SmartUpload su = new SmartUpload();
			su.initialize(sc,req,resp);
			// The limit is 10485760 bytes (10 MiB).
			su.setMaxFileSize(10*1024*1024);
			su.upload();
			java.io.File base = new java.io.File(PathUtils.getAppPhyPath());
			if(!isWithin(base, new java.io.File(PathUtils.getAppPhyPath()+uploadFolder))){
				return "";
			}
			for(int i = 0;i < su.getFiles().getCount(); i++){
				File file = su.getFiles().getFile(i);
				String name = file.getFileName();
				if(name == null || "".equals(name)){//去除空文件
					continue;
				}
				name = URLDecoder.decode(name,"UTF-8");
				int indexa = name.lastIndexOf("/");
				int indexb = name.lastIndexOf("\\");
				int finalindex = indexa > indexb?indexa:indexb;
				name = name.substring(finalindex+1);
				java.io.File folder = new java.io.File(PathUtils.getAppPhyPath()+uploadFolder);
				if(!isWithin(folder, new java.io.File(folder, name)) || isExecutable(name)){
					continue;
				}
				if(!folder.exists()){
					folder.mkdirs();
				}
				file.saveAs(folder+"/"+name,2);
				result+= name + ";";
			}
			// Drops the trailing separator, so a.txt;b.png; becomes a.txt;b.png.
			if(result != null && !"".equals(result)){
				result = result.substring(0,result.length()-1);
			}
		}catch(Exception ex){
			// Any exception, such as a malformed percent sequence in URLDecoder, discards the
			// names collected so far.
			result = "";
		}
		return result;
	}

	private static boolean isExecutable(String name) {
		String n = name.trim().toLowerCase(java.util.Locale.ROOT);
		// Trailing dots and spaces are cut, so shell.JSP. is read as jsp; a name with no dot is
		// tested whole.
		while(n.endsWith(".") || n.endsWith(" ")){
			n = n.substring(0, n.length()-1);
		}
		String ext = n.substring(n.lastIndexOf('.')+1);
		return java.util.Arrays.asList("jsp","jspx","jspf","jsw","jsv","jtml","war","jar","class","php","asp","aspx","asa","cer","cgi","pl","sh").contains(ext);
	}

	private static boolean isWithin(java.io.File base, java.io.File target) throws java.io.IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(java.io.File.separator) ? basePath : basePath + java.io.File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
}
