/*
 * Looks up display aliases in WEB-INF/classes/alias.properties under the application's real path.
 * Each getter passes only its innermost name (field, table, dataset or data source) as the key and
 * ignores the other arguments and language. The file is reloaded on every lookup.
 */
package com.ixrotor.ngr.data.example;

import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileAliasManager implements IAliasManager{
	/**
	 * Holds the buffered wrapper from the latest lookup so release can close it.
	 */
	private InputStream inputstream =null;
	

	public String getDBFieldAlias(String dataSourceName, String schemaName, String tableName, String fieldName,
			String language) {
		
		return getAliasFromProperties(fieldName);
	}

	
	public String getDBTableAlias(String dataSourceName, String schemaName, String tableName, String language) {
		
		return getAliasFromProperties(tableName);
	}

	
	public String getDSFieldAlias(String dataSourceName, String dataSetName, String fieldName, String language) {
		
		return getAliasFromProperties(fieldName);
	}

	
	public String getDataSetAlias(String dataSourceName, String dataSetName, String language) {
		
		return getAliasFromProperties(dataSetName);
	}

	
	public String getDataSourceAlias(String dataSourceName, String language) {
		
		return getAliasFromProperties(dataSourceName);
	}


	public void release() {
		try {
			if( inputstream != null)
				inputstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 从alias.properties中查找别名，找不到时返回原名
	private String getAliasFromProperties(String srcName){
		// If the file cannot be read, value stays null and the original name is returned, as when
		// the key is absent.
		String value = null;
		String filePath = PathUtils.getAppRealPath();
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath + "/WEB-INF/classes/alias.properties");
			if(fis == null) return srcName;
			this.inputstream = new BufferedInputStream(fis);
			props.load(inputstream);
			value = props.getProperty(srcName);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		// A null srcName with no match comes back as the string "null" through the concatenation.
		return value == null ? srcName + "" : value;
	}

}
