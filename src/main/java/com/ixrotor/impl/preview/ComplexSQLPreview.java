/*
 * Runs a preview of an SQL data set described by values that Base64Util.Base64Decode takes from
 * the request, and reports what the run used. getDataSet reads the data source, data set name, row
 * count and SQL. It builds parameters with getSqlParamList and macros with getMacroMap, and
 * getContext then fills one Context with data sources, parameter values and macro values. After
 * the query, getDataSet writes each parameter and macro value, the row count and the elapsed time
 * into selectInfo. getPreviewResult appends that text to the preview output, so getDataSet has to
 * run before it.
 */
package com.ixrotor.impl.preview;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.Macro;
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

public class ComplexSQLPreview extends ADataSetPreview {
	private HttpServletRequest request;
	/**
	 * Summary text built by getDataSet: one "name : value" line per parameter and per macro, then
	 * ";rows;millis" when a data set came back.
	 */
	public String selectInfo = ""; 
	
	public ComplexSQLPreview(HttpServletRequest request){
		this.request = request;
	}
	
	

	@Override
	public DataSet getDataSet() {
		// Cleared first so that a failed run does not leave the previous run's summary behind.
		selectInfo = "";
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String dsName = Base64Util.Base64Decode("dsName", request);
		String sizeStr =  Base64Util.Base64Decode("size", request);
		String sql = Base64Util.Base64Decode("sql", request);
		int size = 0;
		// An absent or empty size leaves size at 0.
		if(sizeStr != null && !"".equals(sizeStr)){
			size = Integer.parseInt(sizeStr);
		}
		SQLDataSetFactory sdsf = new SQLDataSetFactory();
		CSQLDataSetConfig csqlConfig = new CSQLDataSetConfig();
		
		csqlConfig.setName(dsName);
		csqlConfig.setDataSourceName(dataSourceName);
		csqlConfig.setBeginRow("0");
		// Rows are zero-based and inclusive, so size 10 gives rows 0 to 9, and size 0 gives an end
		// row of -1.
		csqlConfig.setEndRow((size-1)+"");
		csqlConfig.setSQL(sql);
		List<Param> sqlParamList = this.getSqlParamList();
		Map<String, Macro> macroMap = this.getMacroMap();
		// The context must exist before the summary loops below, because they read parameter and
		// macro values back from it.
		Context ctx = this.getContext(sqlParamList, macroMap, dataSourceName);
		int paramCount = sqlParamList.size();
		Param rqp ;
		for(int i=0;i<paramCount;i++){
			rqp = sqlParamList.get(i);
			// Only parameters flagged as data-set parameters are bound to the SQL. The data type
			// string is parsed as a byte, so "1" becomes type 1.
			if(rqp.isDsParam()){
				csqlConfig.addParam(rqp.getParamName(), Byte.parseByte(rqp.getDataType()));
			}
		}
		
		
		// Timing starts after the context is built, so the measured time covers the summary loops
		// and the query but not data source setup.
		long start = System.currentTimeMillis();
		DataSet ds = null;
		String info = "";
		
		for(int i=0;i<paramCount;i++){
			rqp = sqlParamList.get(i);
			Object paramValue = ctx.getParamValue(rqp.getParamName());
			String paramValueStr = "";
			if(paramValue != null){
				paramValueStr = paramValue.toString();
			}
			info += rqp.getParamName()+" : "+paramValueStr;
			info +="\r\n";
		}
		Map.Entry entry;
		String key;
		
		for (Iterator iter = macroMap.entrySet().iterator(); iter.hasNext();) {
			entry = (Map.Entry) iter.next();
			key = (String) entry.getKey();
			info += key + " : " + ctx.getMacroValue(key);
			info +="\r\n";
		}
		
		try {
			// A failed query is printed and leaves ds null, and the summary then gets no row count
			// or time.
			ds = this.getDataSet(ctx, csqlConfig, sdsf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		long time = end - start;
		if(ds != null){
			info += ";"+ds.getRowCount()+";"+time;
		}
		selectInfo = info;
		return ds;
	}

	@Override
	public List<Param> getSqlParamList() {
		String sqlparams = Base64Util.Base64Decode("params", request);
		List<Param> sqlParamList = new ArrayList<Param>();
		if(sqlparams == null || "".equals(sqlparams.trim())){
			return sqlParamList;
		}
		// Entries are separated by '#', and each has six ';'-separated fields: name, expression,
		// value, data type, parameter type and data-set flag. For example,
		// "a;e;5;1;0;true#b;f;;1;0;false" gives two Params, and only the first is bound to the
		// SQL.
		String[] paramArr = sqlparams.split("#");
		for(int i=0;i<paramArr.length;i++){
			Param p  = new Param();
			String[] arr = paramArr[i].split(";");
			if(arr != null){
				p.setParamName(arr[0]);
				p.setParamExp(arr[1]);
				p.setValue(arr[2]);
				p.setDataType(arr[3]);
				p.setParamType(arr[4]);
				p.setDsParam(Boolean.parseBoolean(arr[5].toString()));
				
				sqlParamList.add(p);
			}
		}
		return sqlParamList;
	}

	@Override
	public Context getContext(List<Param> sqlParamList,Map<String, Macro> macroMap,String defDataSourceName) {
		IDBManager idb = null;
		DataSource dataSource = null;
		Context ctx = new Context();
		ctx.setDefDataSourceName(defDataSourceName);
		ctx.setHttpSession(request.getSession());
		DataSourceConfig dscc = null;
		
	    // Registers every data source the manager lists for this request under its own name,
	    // except the one named "其他数据源". A failure on one source is printed and the loop moves on
	    // to the next.
	    try{
			idb = DataManagerUtils.newDBManager();
			List<String> dataSourceNameList = idb.getDataSources(request);
			int dataSourceCount = dataSourceNameList.size();
			for(int i=0;i<dataSourceCount;i++){
				String tempDataSourcName = dataSourceNameList.get(i);
				if("其他数据源".equals(tempDataSourcName)){
					continue;
				}
				try{
				    dataSource = idb.getDataSource(tempDataSourcName);
				    // The stored password is passed through PwdUtils.encrypt before the source is
				    // converted to a config and attached as the context's connection factory.
				    dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				    dscc = genDataSourceConfig(dataSource);
					ctx.setDataSourceConfig(tempDataSourcName, dscc);
					ctx.setConnectionFactory(tempDataSourcName, dataSource);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
	    }finally{
	    	idb.release();
	    }
		
	    // Parameter values are placed in ctx before the macros, so dynamic macro expressions are
	    // evaluated against a context that already holds them.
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
				Expression exp = new Expression(ctx, tempMacro.getMacroValue());
				Object value = Variant2.getValue(exp.calculate(ctx, false), false, false);
				// A null expression result is stored as an empty string.
				ctx.setMacroValue(key, value == null ? "" : value.toString());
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
		if(!"".equals(macros)){
			// Entries are split on "_|_", and each entry is split on "-_-" into name, value and
			// kind. A kind of "动态宏" gives type 1 and any other kind gives type 0. A name given
			// alone gets a null value.
			String[] paramArr = macros.split("_\\|_");
			for(int i=0;i<paramArr.length;i++){
				Macro m = new Macro();
				String[] arr = paramArr[i].split("-_-");
				
				m.setMacroName(arr[0]);
				if(arr.length == 1){
					m.setMacroValue(null);
				}else{
					m.setMacroValue(arr[1]);
					m.setType("动态宏".equals(arr[2]) ? (byte) 1 : (byte) 0 );
				}
				// When a name repeats, a later entry replaces the earlier one only if it has a
				// value. For example, "m-_-x-_-k_|_m" keeps value x.
				if(map.get(m.getMacroName()) == null || m.getMacroValue() != null){
					map.put(arr[0], m);
				}
			}
		}
		return map;
	}

	@Override
	public StringBuffer getPreviewResult() {
		StringBuffer result = new StringBuffer();
		
		DataSet ds = null;
		try {
			// Errors from the data set run are printed and treated as if no data set was returned.
			ds = this.getDataSet();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String sizeStr =  Base64Util.Base64Decode("size", request);
		int size = 0;
		if(sizeStr != null && !"".equals(sizeStr)){
			size = Integer.parseInt(sizeStr);
		}
		
		// On success, the inherited getPreviewResult(ds, size) builds the output and "@@" plus the
		// summary is appended. Otherwise the summary is followed by the text "数据集运算出错!".
		if(ds != null){
			result = this.getPreviewResult(ds,size);
			result.append("@@"+selectInfo);
		}else{
			result.append(selectInfo+"\r\n\r\n"+ "数据集运算出错!");
		}
		
		return result;
	}

	public static void main(String[] args) {
	}

}
