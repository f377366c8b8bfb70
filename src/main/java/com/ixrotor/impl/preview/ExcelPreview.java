/*
 * Previews a data set produced by the fixed custom factory class
 * com.ixrotor.impl.dataset.ExcelDataSet, configured from request values. getDataSet gathers
 * parameters with getSqlParamList, resolves their values in getContext, and passes names and raw
 * values to the factory as parallel argument arrays. getPreviewResult runs the data set and passes
 * it, with the requested size, to the inherited method. Parameter values are computed directly in
 * getContext rather than through a shared helper.
 */
package com.ixrotor.impl.preview;

import com.runqian.report4.dataset.CustomDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.interfaces.ADataSetPreview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ExcelPreview extends ADataSetPreview {
	private HttpServletRequest request;
	public ExcelPreview(HttpServletRequest request){
		this.request = request;
	}
	@Override
	public DataSet getDataSet() {
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String dsName = Base64Util.Base64Decode("dsName", request);
		String className = "com.ixrotor.impl.dataset.ExcelDataSet";
		
		CustomDataSetFactory cdsf = new CustomDataSetFactory();
		
		CustomDataSetConfig csdc = new CustomDataSetConfig();
		
		// An absent or empty data set name falls back to "预览数据集".
		if(dsName == null || "".equals(dsName)){
			dsName = "预览数据集";
		}
		
		
		
		csdc.setName(dsName);
		csdc.setFactoryClass(className);
		csdc.setDataSourceName(dataSourceName);
		List<Param> sqlParamList = this.getSqlParamList();
		Context ctx = this.getContext(sqlParamList,null,dataSourceName);
		String[] names = new String[sqlParamList.size()];
		String[] values = new String[sqlParamList.size()];
		Param rqp;
		// Each index takes its name and raw value from the same Param, so the argument arrays stay
		// aligned.
		for(int i=0;i<sqlParamList.size();i++){
			rqp = sqlParamList.get(i);
			names[i] = rqp.getParamName();
			values[i] = rqp.getValue();
		}
		csdc.setArgNames(names);
		csdc.setArgValues(values);
		
		DataSet ds = this.getDataSet(ctx, csdc, cdsf);
		return ds;
	}

	@Override
	public List<Param> getSqlParamList() {
		String sqlparams = Base64Util.Base64Decode("params", request);
		List<Param> sqlParamList = new ArrayList<Param>();
		if(sqlparams == null || "".equals(sqlparams.trim())){
			return sqlParamList;
		}
		// Entries are separated by '#', and each has four ';'-separated fields: name, value, data
		// type and parameter type. The name is also used as the expression.
		String[] paramArr = sqlparams.split("#");
		for(int i=0;i<paramArr.length;i++){
			Param p  = new Param();
			String[] arr = paramArr[i].split(";");
			if(arr != null){
				p.setParamName(arr[0]);
				p.setParamExp(arr[0]);//自定义的参数名
				p.setValue(arr[1]);
				p.setDataType(arr[2]);
				p.setParamType(arr[3]);
				sqlParamList.add(p);
			}
		}
		return sqlParamList;
	}

	@Override
	public Context getContext(List<Param> sqlParamList,
			Map<String, Macro> macroMap, String defDataSourceName) {
		Context ctx = new Context();
		byte dataType,paramType;
		String paramName,paramValue;
		Expression param;
		Object result1;
		Param tempParam;
	    int paramCount = sqlParamList.size();
		// Parameters are resolved in list order into the same ctx, so values set for earlier
		// parameters are already present when a later expression is evaluated.
		for(int i=0;i<paramCount;i++){
			tempParam = sqlParamList.get(i);
			// Both type fields must be numeric strings, because Byte.parseByte throws
			// NumberFormatException otherwise, and that exception is not caught here.
			paramType = Byte.parseByte(tempParam.getParamType());
			dataType = Byte.parseByte(tempParam.getDataType());
			paramName = tempParam.getParamName();
			paramValue = tempParam.getValue();
			// 1: 表达式参数, 2: 取自会话属性, 其他: 常量值
			if(paramType == 1){
				param = new Expression(ctx, tempParam.getValue());
				result1 = Variant2.getValue(param.calculate(ctx, false), false, false);
				// The expression's value is stored in its string form.
				ctx.setParamValue(paramName, result1.toString());
			}else if(paramType == 2){
				// Type 2 takes the session attribute that has the same name as the parameter.
				ctx.setParamValue(paramName, request.getSession().getAttribute(paramName));
			}else{
				try {
					// An empty value is converted from null instead of from the empty string. A
					// conversion failure is printed and leaves that parameter unset.
					if(!"".equals(paramValue)){
						ctx.setParamValue(paramName, Types.getProperData(dataType, paramValue));
					}else{
						ctx.setParamValue(paramName, Types.getProperData(dataType, null));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return ctx;
	}

	@Override
	public Map<String, Macro> getMacroMap() {
		return null;
	}

	@Override
	public StringBuffer getPreviewResult() {
		// Exceptions from building or running the data set are not caught and reach the caller.
		DataSet ds = this.getDataSet();
		String sizeStr =  Base64Util.Base64Decode("size", request);
		int size = 0;
		if(sizeStr != null && !"".equals(sizeStr)){
			size = Integer.parseInt(sizeStr);
		}
		StringBuffer result = this.getPreviewResult(ds,size);
		
		return result;
	}


}
