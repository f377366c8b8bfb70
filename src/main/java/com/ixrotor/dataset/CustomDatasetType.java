/*
 * Provides type information through getTypeInfo, which delegates to a private default.
 */
package com.ixrotor.dataset;

public class CustomDatasetType {

	public String getTypeInfo() {
		return defaultTypeInfo();
	}	
	
	private String defaultTypeInfo(){
		return "";
	}
}
