/*
 * Base class for data set previews. A subclass supplies getDataSet() and getPreviewResult(),
 * usually by building a config and a factory, calling the protected getDataSet(ctx, dsc, factory),
 * and passing the result with a row limit to the protected getPreviewResult(ds, size). That
 * formatter emits three parts joined by "@@": comma-separated column labels, comma-separated
 * generated tags a0, a1 and so on, and one <table> block per row with each value wrapped in its
 * tag.
 */
package com.ixrotor.interfaces;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.Macro;
import com.ixrotor.flexdesigner.vo.Param;

import java.util.List;
import java.util.Map;

/**
 * 
 * <b>function:</b> 实现该类，完成预览该功能，
 * 其中getSqlParamList()、getMacroMap()和getContext()这
 * 三个方法返回null即可
 */
public abstract class ADataSetPreview {

	/**
	 * 创建DataSourceConfig，对于动态数据源＋请在方法中中提前做处理
	 */
	protected DataSourceConfig genDataSourceConfig(DataSource dataSource){
		// Only the database type, both charsets and the two translation flags are copied; other
		// DataSource settings are not carried over.
		DataSourceConfig dscc = new DataSourceConfig();
		dscc.setDBType(dataSource.getDBType());
		dscc.setClientCharset(dataSource.getClientCharset());
		dscc.setDBCharset(dataSource.getDBCharset());
		dscc.setNeedTranContent(dataSource.getNeedTranContent());
		dscc.setNeedTranSentence(dataSource.getNeedTranSentence());
		return dscc;
	}
	
	/**
	 * 根据传入的参数列表、宏列表及数据源列表生成Context对象，
	 * 用在数据库型的数据集组件中
	 */
	public abstract List<Param> getSqlParamList();
	public abstract Map<String, Macro> getMacroMap();
	public abstract Context getContext(List<Param> sqlParamList, Map<String, Macro> macroMap, String defDataSourceName);
	
	protected DataSet getDataSet(Context ctx, DataSetConfig dsc, IDataSetFactory dsFactory){
		 // 不带参的数据集创建
		DataSet ds = dsFactory.createDataSet(ctx, dsc, true);
		return ds;
	}
	
	/**
	 * 获取数据集对象
	 */
	public abstract DataSet getDataSet();
	
	protected StringBuffer getPreviewResult(DataSet ds, int size){
		StringBuffer result = new StringBuffer();
		int rowCount = ds.getRowCount();
		
		String[] cols = ds.getColNames();
		String[] colTitles = ds.getColTitles();
		
		for(int i=1; i < cols.length; i++) {
			String colName = cols[i];
			String colTitie = colTitles[i];
			// A non-empty column title replaces the raw column name in the header.
			if(colTitie != null && !"".equals(colTitie)) {
				colName = colTitie;
			}
			result.append(colName).append(",");
		}
		if(result.length() > 0) result.deleteCharAt(result.length()-1);
		result.append("@@");
		
		// Sizing by the larger of the row count and column count gives a tag for every column
		// index; 3 rows and 5 columns give a0 through a4.
		String[] cols2 = new String[rowCount > cols.length?rowCount:cols.length];
		for(int i=0; i < cols2.length; i++) {
			cols2[i] = "a" + i;
		}
		
		for(int i=0; i < cols.length; i++) {
			result.append(cols2[i]).append(",");
		}
		result.deleteCharAt(result.length()-1).append("@@");
		
		// A nonzero size below rowCount caps the rows. A size of 0 keeps all rows.
		if(size < rowCount && size != 0) rowCount = size;
		
		// Rows are fetched 1-based. With rowCount 12 and size 5 the loop reads rows 1 to 5, and
		// each value becomes <aI>value</aI>, with a null printing as null.
		for(int rowIndex=1; rowIndex <= rowCount; rowIndex++) {
			Object[] rowData = ds.getRowData(rowIndex);
			result.append("<table>");
			for(int i=0; i < rowData.length; i++) {
				result.append("<").append(cols2[i]).append(">").append(rowData[i]).append("</").append(cols2[i]).append(">");
			}
			result.append("</table>");
		}
		
		return result;
	}
	
	/**
	 * 以字符串的形式返回预览显示的内容
	 */
	public abstract StringBuffer getPreviewResult();
	
}
