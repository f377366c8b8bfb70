/*
 * Previews a stored-procedure data set described by request values. getDataSet builds a
 * ProcDataSetConfig from the data source name, data set name and call text, then calls
 * getSqlParamList, getMacroMap and getContext. It registers each parameter with its mode and
 * output name before running the data set through the inherited getDataSet. getContext connects
 * only the data source named in the request, fills in parameter values, then sets macro values,
 * evaluating dynamic ones as expressions. getPreviewResult hands the data set and requested size
 * to the inherited renderer.
 */
package com.ixrotor.impl.preview;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.interfaces.ADataSetPreview;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.managers.DataSetTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ProcPreview extends ADataSetPreview {

private HttpServletRequest request;
	
	public ProcPreview(HttpServletRequest request){
		this.request = request;
	}
	
	@Override
	public DataSet getDataSet() {
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String dsName = Base64Util.Base64Decode("dsName", request);
		String sql = Base64Util.Base64Decode("sql", request);
		
		ProcDataSetFactory procDataSetFactory = new ProcDataSetFactory();
		ProcDataSetConfig procDataSetConfig = new ProcDataSetConfig();
		
		procDataSetConfig.setName(dsName);
		procDataSetConfig.setDataSourceName(dataSourceName);
		procDataSetConfig.setSQL(sql);
		
		List<Param> sqlParamList = this.getSqlParamList();
		
		Map<String, Macro> macroMap = this.getMacroMap();
		
		Context ctx = this.getContext(sqlParamList, macroMap, dataSourceName);
		
		
		Param rqp ;
		int paramCount = sqlParamList.size();
		for(int i=0;i<paramCount;i++){
			rqp = sqlParamList.get(i);
			// Every parameter is registered, not only data-set ones. The expression (here the same
			// as the name), the data type and the mode are passed, with the last two parsed as
			// bytes. An output name of the literal "null" becomes empty, so "p1;100;1;1;null;0" is
			// added as p1, type 1, mode 1 and output "".
			procDataSetConfig.addParam(rqp.getParamExp(), Byte.parseByte(rqp.getDataType()), Byte.parseByte(rqp.getParamMode()), "null".equals(rqp.getOutPutName()) ? "" : rqp.getOutPutName());
		}
		
        DataSet ds = this.getDataSet(ctx, procDataSetConfig, procDataSetFactory);

		return ds;
	}

	@Override
	public List<Param> getSqlParamList() {
		String sqlparams = Base64Util.Base64Decode("params", request);
		List<Param> sqlParamList = new ArrayList<Param>();
		if(sqlparams == null || "".equals(sqlparams.trim())){
			return sqlParamList;
		}
		// Entries are split on '#', and each is split on ';' into six fields: name, value, data
		// type, mode, output name and parameter type. The name is also used as the expression.
		String[] paramArr = sqlparams.split("#");
		for(int i=0;i<paramArr.length;i++){
			Param p  = new Param();
			String[] arr = paramArr[i].split(";");
			if(arr != null){
				p.setParamName(arr[0]);
				p.setParamExp(arr[0]);
				p.setValue(arr[1]);
				p.setDataType(arr[2]);
				p.setParamMode(arr[3]);
				p.setOutPutName(arr[4]);
				p.setParamType(arr[5]);
				// Mode "1" clears the data-set flag, and other modes leave the Param's default.
				if("1".equals(p.getParamMode())){
					p.setDsParam(false);
				}
				sqlParamList.add(p);
			}
		}
		return sqlParamList;
	}

	@Override
	public Context getContext(List<Param> sqlParamList,Map<String, Macro> macroMap,String defDataSourceName) {
		// The data source name is read again from the request, and defDataSourceName is not used.
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		IDBManager idb = null;
		DataSource dataSource = null;
		Context ctx = new Context();
		DataSourceConfig dscc = null;
		
	    // Only this one source is registered. If the lookup fails, the exception is printed and
	    // the context has no connection, but parameter and macro setup still continue.
	    try{
			idb = DataManagerUtils.newDBManager();
		    dataSource = idb.getDataSource(dataSourceName);
		    // The stored password is passed through PwdUtils.encrypt before the source is
		    // converted and attached to the context.
		    dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		    dscc = genDataSourceConfig(dataSource);
			ctx.setDataSourceConfig(dataSourceName, dscc);
			ctx.setConnectionFactory(dataSourceName, dataSource);

		}catch(Exception e){
			e.printStackTrace();
	    }finally{
	    	// The manager is released only if it was created.
	    	if(idb != null){
	    		idb.release();
	    	}
	    }
		
	    // Parameters are filled in before macros, so dynamic macro expressions are evaluated
	    // against a context that already holds the parameter values.
	    DataSetTools.preparedParamsByParamList(sqlParamList, ctx,request);
	    
	    Map.Entry entry;
		String key;
		Macro tempMacro;
		byte macroType;
		
		for (Iterator iter = macroMap.entrySet().iterator(); iter.hasNext();) {
			entry = (Map.Entry) iter.next();
			key = (String) entry.getKey();
			tempMacro = macroMap.get(key);
			macroType = tempMacro.getType();
			// 1 = 动态宏, 其值为表达式
			if(macroType == 1){
				Expression exp = new Expression(ctx,tempMacro.getMacroValue());
				Object o = exp.calculate(ctx, false);
				// A null expression result leaves the macro unset instead of storing an empty
				// string.
				if(o!=null){
					o = Variant2.getValue(o, false, false);
					ctx.setMacroValue(key,Variant2.toString(o));
				}
			}else{
				ctx.setMacroValue(key, tempMacro.getMacroValue());
			}
		}
	    
		return ctx;
	}

	@Override
	public Map<String, Macro> getMacroMap() {
		String macros = Base64Util.Base64Decode("macros", request);
		Map<String, Macro> map = new HashMap<String, Macro>();
		// A missing macros value gives an empty map.
		if(macros == null){
			return map;
		}
		String[] paramArr = macros.split("_\\|_");
		for(int i=0;i<paramArr.length;i++){
			Macro m = new Macro();
			// Each entry holds name, value and kind separated by "-_-". A kind of "动态宏" gives type
			// 1, any other kind gives 0, and a name given alone has a null value.
			String[] arr = paramArr[i].split("-_-");
			m.setMacroName(arr[0]);
			if(arr.length == 1){
				m.setMacroValue(null);
			}else{
				m.setMacroValue(arr[1]);
				m.setType("动态宏".equals(arr[2]) ? (byte) 1 : (byte) 0 );
			}
			//如果出现名称相同的宏,取其值不为空的宏
			if(map.get(m.getMacroName()) == null || m.getMacroValue() != null){
				map.put(arr[0], m);
			}
		}
		return map;
	}

	@Override
	public StringBuffer getPreviewResult() {
		DataSet ds = this.getDataSet();
		
		String sizeStr =  Base64Util.Base64Decode("size", request);
		int size = 0;
		if(sizeStr != null && !"".equals(sizeStr)){
			size = Integer.parseInt(sizeStr);
		}
		
		// The data set is neither null-checked nor guarded here. It goes to the inherited renderer
		// together with the parsed size, which is 0 when absent.
		StringBuffer result = this.getPreviewResult(ds,size);
		
		return result;
	}

}
