package com.ixrotor.eds.verify;

import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;


public class VerifyUtil {

	public VerifyUtil() {
	} 
	
	public Map getShow(){
		Map showMap=new LinkedHashMap();
		showMap=getTypeParamMap(0);
		return showMap;
	}
	public Map getJspPath(){
		Map jspMap=new LinkedHashMap();
		jspMap=getTypeParamMap(1);
		return jspMap;
	}
	public Map getClassPath(){
		Map jspMap=new LinkedHashMap();
		jspMap=getTypeParamMap(2);
		return jspMap;
	}
	public Map getTypeParamMap(int i){
		Map jspMap=new LinkedHashMap();
		Map paramMap=new LinkedHashMap();
		paramMap=getAllTypeParam();
		
		for(Object key:paramMap.keySet()){
			String value=(String)paramMap.get(key);
			String jsp=value.split(";")[i].split("=")[1];
			jspMap.put(key,jsp);
		}
		return jspMap;
	}
	
	public Map getAllTypeParam(){
		String appPath=PathUtils.getAppPhyPath();
		appPath=appPath+"\\eds\\excelImport\\verifyConfig.xml";
		appPath =appPath.replaceAll("%20", " ");
		Map paramMap=new HashMap();
		SAXBuilder sax = new SAXBuilder();
		try {
			// do not resolve external entities
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sax.build(new File(appPath).toURI().toString());
			List configs = doc.getRootElement().getChildren();
			for (int i = 0; i < configs.size(); i++) {
				Element config = (Element) configs.get(i);
				String name = config.getName();
				config.getText();
				if("verify-type".equals(name)){
					String paramString="";
					String paramKey="";
					List childs = config.getChildren();
					for(int j=0 ;j<childs.size();j++){
						Element child=(Element)childs.get(j);
						String childName=child.getName();
						String childValue=child.getText();
						if("name".equals(childName)){
							paramKey=childValue;
						}else{
							paramString+=childName+"="+childValue+";";
						}
						 
					}
					paramString=paramString.substring(0,paramString.length()-1);
					paramMap.put(paramKey, paramString); 
				}				 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramMap;
	}
	public void doVerify(int taskID){
		
	}
	public Map readRuleXml(String path){
		
		Map paramMap=new HashMap();
		String paramString="";
		String paramKey="";
		
		SAXBuilder sax = new SAXBuilder();
		try {
			// do not resolve external entities
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sax.build(new File(path).toURI().toString());
			List configs = doc.getRootElement().getChildren();
			for (int i = 0; i < configs.size(); i++) {
				Element config = (Element) configs.get(i);
				String name = config.getName();
				String value = config.getText();
				if("colum".equals(name)){
					paramString="";
					paramKey="";
					List childs = config.getChildren();
					for(int j=0 ;j<childs.size();j++){
						Element child=(Element)childs.get(j);
						String childName=child.getName();
						String childValue=child.getText();
						if("num".equals(childName)){
							paramKey="rule"+childValue;
						}
						paramString+=childName+"="+childValue+";";		 
					}
					paramString=paramString.substring(0,paramString.length()-1);
					paramMap.put(paramKey, paramString); 
				}else{
					paramMap.put(name, value); 
				}									 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramMap;
	}
}
