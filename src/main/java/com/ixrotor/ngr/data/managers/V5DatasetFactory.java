/*
 * Maps a dataset type string to the matching V5Dataset subclass, each built with the given
 * request.
 */
package com.ixrotor.ngr.data.managers;

import javax.servlet.http.HttpServletRequest;

public class V5DatasetFactory {
	
	/**
	 * Matching is exact and case-sensitive, so builtIn works but builtin does not. Any other type,
	 * including null, returns null, so callers must check before calling saveDataSet.
	 */
	public static V5Dataset getInstance(String datasetType, HttpServletRequest request){
		
		if ("complex_sql".equals(datasetType)) {
			return new V5CSQLDataset(request);
		} else if ("sql".equals(datasetType)) {
			return new V5SQLDataset(request);
		} else if ("proc".equals(datasetType)) {
			return new V5ProcDataset(request);
		} else if ("custom".equals(datasetType)) {
			return new V5CustomDataset(request);
		} else if ("txt".equals(datasetType)) {
			return new V5TXTDataset(request);
		} else if ("xml".equals(datasetType)) {
			return new V5XMLDataset(request);
		} else if ("builtIn".equals(datasetType)) {
			return new V5BuiltinDataset(request);
		} else {
			return null;
		}
	}
}
