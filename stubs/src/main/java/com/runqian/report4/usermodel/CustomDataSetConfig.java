// Stand-in for the outside reporting engine/platform: definition of a data set made by a named
// IDataSetFactory class with string arguments.
package com.runqian.report4.usermodel;

public class CustomDataSetConfig extends DataSetConfig {

	private static final long serialVersionUID = 1L;

	private String[] argNames;
	private String[] argValues;

	public void setFactoryClass(String factoryClass) {
		this.factoryClass = factoryClass;
	}

	public String[] getArgNames() {
		return argNames;
	}

	public void setArgNames(String[] argNames) {
		this.argNames = argNames;
	}

	public String[] getArgValue() {
		return argValues;
	}

	public void setArgValues(String[] argValues) {
		this.argValues = argValues;
	}
}
