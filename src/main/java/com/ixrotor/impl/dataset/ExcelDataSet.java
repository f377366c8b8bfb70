/*
 * Builds a report data set from a rectangle of cells in one sheet of an Excel file, described by a
 * JSON string in the first custom data set argument. createDataSet parses the JSON, reads every
 * cell of the chosen sheet into a map from 0-based row index to a list of cell values, and turns
 * the optional letter columns and 1-based row bounds into 0-based indexes. buildDataSet then asks
 * buildColumns for names and types, taken first from the configured fields array and then from the
 * header row above the first data row. It copies cells into rows only when retrieve is true. Any
 * exception is logged and null is returned.
 */
package com.ixrotor.impl.dataset;

import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.common.log.Logger;
import com.ixrotor.ngr.data.util.ExcelParseUtil;
import com.ixrotor.utils.PerformanceTestUtil;
import com.ixrotor.utils.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Excel自定义数据集
 */
public class ExcelDataSet implements IDataSetFactory {
	
	/* (non-Javadoc)
	 * @see com.runqian.report4.dataset.IDataSetFactory#createDataSet(com.runqian.report4.usermodel.Context, com.runqian.report4.usermodel.DataSetConfig, boolean)
	 */
	@Override
	public DataSet createDataSet(Context context, DataSetConfig dsc,
			boolean retrieve) {
		Timer timer = new Timer();
		PerformanceTestUtil.logDSStartTime();
		DataSet ds = null;
		//自定义数据集
		CustomDataSetConfig cdsc = (CustomDataSetConfig)dsc;
		//获取参数组信息
		String value = ((CustomDataSetConfig) cdsc).getArgValue()[0];
		// An empty argument skips all work and returns null. The JSON must hold fields, filePath,
		// sheetTable, startCol, endCol, startRow and endRow, the last four possibly as empty
		// strings, because get and getString throw when a key is absent.
		if (!"".equals(value)) {
			try {
				JSONObject jsonobj = new JSONObject(value);
				JSONArray fieldArray = jsonobj.getJSONArray("fields");
				File file = new File(jsonobj.getString("filePath"));
				PerformanceTestUtil.logNormalInfo("开始创建Excel数据集，Excel文件名："+file.getName());
				// 判断文件是否存在
				if (file.exists()) {
					
					// sheetTable must be a numeric string; it is passed as is to readAllCell.
					int sheetNum = Integer.parseInt(jsonobj.getString("sheetTable"));
					// 读取Excel全部单元格数据
					Map<Integer, List> allmap = null;
					try {
						// A read failure is logged with the file path and rethrown, so the outer
						// catch ends the call with null.
						allmap = ExcelParseUtil.readAllCell(file,sheetNum,jsonobj);
					} catch (Exception e) {
						PerformanceTestUtil.logNormalInfo("获取excel指定文件："+file+"数据失败！");
						throw e;
					}
					int rowNum = 0;
					// The map must contain row 0, whose width sets the default column range;
					// otherwise the exception is caught below and null is returned.
					int colNum = allmap.get(0).size();

					int startCol = getStartCol(jsonobj);
					int endCol = getEndCol(jsonobj,allmap);
					int startRow = getStartRow(jsonobj);
					// Example: with startRow "3", endRow empty and a 10-row map, rows run 2 to 9
					// (8 rows); with columns "B" to "D", columns run 1 to 3 (3 columns).
					int endRow = getEndRow(jsonobj,allmap);
					
					//减去多余行
					rowNum  = endRow-startRow+1;
					//减去多余列
					colNum = endCol-startCol+1;
					PerformanceTestUtil.logNormalInfo("数据集共有"+rowNum+"行"+colNum+"列");
					//封装数据集信息
					ds = buildDataSet(dsc, retrieve, timer, fieldArray,
							allmap, startCol, endCol, startRow, endRow);
				}else{
					Logger.debug("excel文件不存在！");
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Logger.debug(e.getMessage());
			}
		}
		PerformanceTestUtil.logTotalInfo();
		return ds;
	}

	/**
	 * 封装DataSet列信息
	 * @param dsc
	 * @param timer
	 * @param fieldArray
	 * @param allmap
	 * @param startCol
	 * @param endCol
	 * @param startRow
	 * @param endRow
	 * @return
	 */
	private DataSet buildColumns(DataSetConfig dsc,
			Timer timer, JSONArray fieldArray,
			Map<Integer, List> allmap, int startCol, int endCol, int startRow,
			int endRow) throws JSONException {
		int rowNum  = endRow-startRow+1;
		//减去多余列
		int colNum = endCol-startCol+1;
		//列标题所在的行
		int colNameRow = 0;
		// The header row is the one just above the first data row: the default startRow of 1 uses
		// row 0, and a startRow of 0 also falls back to row 0.
		if((startRow-1)>=0){
			colNameRow=startRow-1;
		}
		// 创建数据集
		DataSet ds = new DataSet(rowNum,colNum,dsc.getName());
		// 生成字段名
		int num = 0;
		// The timer started here is stopped in buildDataSet after this method returns, so that
		// pair measures field name generation.
		timer.start();
		//设置列类型
		int[] colTypes = new int[endCol - startCol + 1];
		//添加列信息
		ArrayList colInfoList = new ArrayList();
		// num counts output columns from 0 while j walks sheet columns. With two configured fields
		// and sheet columns 1 to 3, positions 0 and 1 use the fields, and position 2 takes the
		// header cell at sheet column 3 with type 11.
		for (int j = startCol; j <= endCol; j++) {
			ColInfoBase info = new ColInfoBase();
			ArrayList<String> colNameValueList = (ArrayList) allmap.get(colNameRow);//取标题行数据生成字段名
			if (num >= fieldArray.length() && num < colNum) {
				// 未配置的字段取标题行的名字，类型为11
				ds.addCol(colNameValueList.get(j));
				colTypes[num] = 11;
				info.setColName(colNameValueList.get(j));
				info.setDataType((byte)11);
			} else {
				// 使用配置的字段名及类型
				colTypes[num] = Integer.valueOf(fieldArray.getJSONObject(num)
						.getString("fieldType"));
				ds.addCol(fieldArray.getJSONObject(num).getString("fieldName"));
				info.setColName(fieldArray.getJSONObject(num).getString("fieldName"));
				info.setDataType(Byte.valueOf(fieldArray.getJSONObject(num).getString("fieldType")));

			}
			num++;
			colInfoList.add(info);
		}
		// colTypes and colInfoList hold one entry per column, in the same order as the addCol
		// calls.
		ds.setColType(colTypes);
		ds.setColInfoList(colInfoList);
		return ds;
	}

	/**
	 * 构建DataSet
	 * @param dsc
	 * @param retrieve
	 * @param timer
	 * @param fieldArray
	 * @param allmap
	 * @param startCol
	 * @param endCol
	 * @param startRow
	 * @param endRow
	 * @return
	 * @throws JSONException
	 */
	private DataSet buildDataSet(DataSetConfig dsc, boolean retrieve,
			Timer timer, JSONArray fieldArray,
			Map<Integer, List> allmap, int startCol, int endCol, int startRow,
			int endRow) throws JSONException {
		DataSet ds = buildColumns(dsc, timer, fieldArray, allmap,
				startCol, endCol, startRow, endRow);
		timer.stop();
		PerformanceTestUtil.logInfo(timer.tripTime(), "生成数据集字段名");

		// retrieve=false，表示仅获得字段名
		if (!retrieve) {
			return ds;
		} else {
			// 生成excel数据
			timer.start();
			// Sheet column f lands in data set column f-startCol+1, which is 1-based; with
			// startCol 2, sheet column 2 becomes column 1.
			for (int g = startRow; g <= endRow; g++) {
				Row row = ds.addRow();
				for (int f = startCol; f <= endCol; f++) {
					ArrayList<String> cellValueList = (ArrayList) allmap.get(g);
					// A row missing from the map, or shorter than the range, is padded with empty
					// strings so every row gets colNum cells.
					int size = cellValueList == null ? 0 : cellValueList.size();
					if(size>f){
						//取出每个单元格的值
						row.setData(f-startCol+1,cellValueList.get(f));
					}else{
						row.setData(f-startCol+1,"");
					}
				}
			}
			timer.stop();
			PerformanceTestUtil.logInfo(timer.tripTime(), "检索数据");
		}
		return ds;
	}

	/**
	 * 获取开始列的数据
	 * @param jsonobj
	 * @return
	 */
	private int getStartCol(JSONObject jsonobj) throws JSONException {
		// An empty startCol keeps 0, which is column A.
		int startCol = 0;
		// 数据集开始列
		if (!"".equals(jsonobj.get("startCol"))) {
			startCol = columnIndex(jsonobj.getString("startCol")) ;
		}
		return startCol;
	}

	/**
	 * 获取结束列的数据
	 * @param jsonobj
	 * @param allmap
	 * @return
	 */
	private int getEndCol(JSONObject jsonobj, Map<Integer, List> allmap) throws JSONException {
		int endCol = allmap.get(0).size() - 1;
		// 数据集结束列
		if (!"".equals(jsonobj.get("endCol"))) {
			endCol = columnIndex(jsonobj.getString("endCol")) ;
		}
		return endCol;
	}

	/**
	 * 获取开始行的数据
	 * @param jsonobj
	 * @return
	 */
	private int getStartRow(JSONObject jsonobj) throws JSONException {
		int startRow = 1;
		// 数据集开始行
		if (!"".equals(jsonobj.get("startRow"))) {
			// Rows are configured 1-based and stored 0-based, so "3" gives 2. The default of 1
			// skips row 0, which then serves as the header.
			startRow = Integer.parseInt(jsonobj.getString("startRow")) - 1;
		}
		return startRow;
	}

	/**
	 * 获取结束行
	 * @param jsonobj
	 * @param allmap
	 * @return
	 */
	private int getEndRow(JSONObject jsonobj, Map allmap) throws JSONException {
		// allmap.size()-1 is the last row index when the map's keys run from 0 to size-1.
		int endRow = allmap.size() - 1;
		// 数据集结束行
		if (!"".equals(jsonobj.get("endRow"))) {
			endRow = Integer.parseInt(jsonobj.getString("endRow")) - 1;
		}
		return endRow;
	}
	
	/**
	 * 字母转成相应列数
	 * @param col 指定列值，如：A
	 * @return 对应列数，如：0
	 */
	private int columnIndex(String col) {
		// Letters are read as base-26 digits with A as 1, then 1 is subtracted: "A" gives 0, "Z"
		// gives 25, and "AB" gives 1*26+2-1 = 27.
		int colNum = 0;
		for (char c : col.toUpperCase().toCharArray()) {
			colNum = colNum * 26 + (c - 'A' + 1);
		}
		return colNum - 1;
		
	}
	
}
