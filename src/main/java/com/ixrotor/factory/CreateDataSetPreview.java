/*
 * Chooses a preview implementation from the request's Base64-encoded dsType parameter and passes
 * each one the same request. Six types are recognised. For any other value, including "sql" and
 * "builtIn", which the parser factory accepts, create returns null, so callers must check the
 * result.
 */
package com.ixrotor.factory;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.impl.preview.ComplexSQLPreview;
import com.ixrotor.impl.preview.CustomerPreview;
import com.ixrotor.impl.preview.ExcelPreview;
import com.ixrotor.impl.preview.ProcPreview;
import com.ixrotor.impl.preview.TXTPreview;
import com.ixrotor.impl.preview.XMLPreview;
import com.ixrotor.interfaces.ADataSetPreview;

import javax.servlet.http.HttpServletRequest;

public class CreateDataSetPreview {
	
	public static ADataSetPreview create(HttpServletRequest request){
		
		// Base64Util reads the dsType request parameter and decodes it.
		String dataSetType = Base64Util.Base64Decode("dsType", request);
		
		ADataSetPreview dataSetPreview = null;
		
		 if("complex_sql".equals(dataSetType)){
			 dataSetPreview = new ComplexSQLPreview(request);
		 } else if("proc".equals(dataSetType)){
			 dataSetPreview = new ProcPreview(request);
		 } else if("txt".equals(dataSetType)){
			 dataSetPreview = new TXTPreview(request);
		 } else if("xml".equals(dataSetType)){
			 dataSetPreview = new XMLPreview(request);
		 }else if("custom".equals(dataSetType)){
			 dataSetPreview = new CustomerPreview(request);
		 }else if("excel".equals(dataSetType)){
			 dataSetPreview = new ExcelPreview(request);
		 }
		return dataSetPreview;
	}

}
