/*
 * Returns a NameDataSetTree only for exactly that class's fully qualified name; any other value,
 * null included, yields a V5DataSetTree.
 */
package com.ixrotor.factory;

import com.ixrotor.impl.NameDataSetTree;
import com.ixrotor.impl.V5DataSetTree;
import com.ixrotor.interfaces.IDataSetTree;

public class CreateDataSetTree {

	public static IDataSetTree create(String className){
		
		IDataSetTree dataSetTree = null;
		if("com.ixrotor.impl.NameDataSetTree".equals(className)){
			dataSetTree = new NameDataSetTree(); 
		}else{
			dataSetTree = new V5DataSetTree();
		}
		return dataSetTree;
	}
}
