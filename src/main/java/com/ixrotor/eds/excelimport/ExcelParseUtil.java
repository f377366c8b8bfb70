/*
 * Reads cells from one sheet of a binary .xls workbook through Apache POI's HSSF classes and
 * returns them as text. readAllCell returns each present row as a list of cell strings, keyed by
 * row index. readColCell returns one column as a list with one string for every row in the sheet's
 * row range. Both methods open the file, build the workbook, pick the sheet by zero-based index,
 * print and rethrow any IOException, and close the input stream in finally. main runs both readers
 * against a fixed local path.
 */
package com.ixrotor.eds.excelimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ExcelParseUtil {
	
	/*
	 * 读取Excel文件某个sheet中的全部单元格
	 * param file Excel文件
	 * param sheetNum sheet索引号
	 * <return 单元格内容结合  key-索引  value-内容集合>
	 */
	public static Map readAllCell(File file, int sheetNum) throws IOException{
		
		Map cellMap = new HashMap();//HashMap容器
		int rowNum = 0;
		int cellNum = 0;
		int firstRowNum = 0;
		int lastRowNum = 0;
		int firstCellNum = 0;
		int lastCellNum = 0;
		HSSFSheet sheet = null;
		HSSFWorkbook wb = null;
		HSSFRow row = null;
		HSSFCell cell = null;
		FileInputStream fileIn = null;
		List cellValueList = null;
		String cellValue = null;//单元格内容字符串
		
		try {
			fileIn = new FileInputStream(file);
			POIFSFileSystem fs = new POIFSFileSystem(fileIn);
			wb = new HSSFWorkbook(fs);
			sheet = wb.getSheetAt(sheetNum);
			firstRowNum = sheet.getFirstRowNum();//首行号
			lastRowNum = sheet.getLastRowNum();//末行号
			rowNum = lastRowNum - firstRowNum + 1;//行数
			// Row indices run inclusively from first to last, and the boxed index i becomes the
			// map key, so rows that are absent leave gaps in the keys.
			for(int i = firstRowNum; i <= lastRowNum; i++){
				cellValueList = new ArrayList();
				row = sheet.getRow(i);//定位行
				// A missing row gets no entry at all, whereas readColCell pads such a row with an
				// empty string.
				if(row == null){
					continue;
				}
				firstCellNum = row.getFirstCellNum();//首列号
				lastCellNum = row.getLastCellNum();//末列号
				cellNum = lastCellNum - firstCellNum;//列数
				// getLastCellNum is one past the last column, which is why the bound is strict.
				// List index 0 is the row's first used column, not column 0: a row with cells only
				// in columns 1 and 3 gives first=1, last=4 and a three-item list with an empty
				// string in the middle.
				for(int j = firstCellNum; j < lastCellNum; j++){
					cell = row.getCell(j);//定位列
					// Gaps inside the column range become empty strings so positions stay aligned,
					// and the text comes from toString rather than from a typed read.
					cellValue = cell == null ? "" : cell.toString();
					cellValueList.add(cellValue);
					// The put sits inside the inner loop, so a row whose column range is empty
					// never gets a key.
					cellMap.put(i, cellValueList);
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally{
			if(fileIn != null){
			   try {
				   fileIn.close();
			   } catch (IOException e) {
				e.printStackTrace();
			   };
			}
		}
		return cellMap;		
	}
	
	/*
	 * 读取Excel文件某个sheet中的某列单元格
	 * param file Excel文件
	 * param sheetNum sheet索引号
	 * param colNum 列号
	 * <return 该列单元格内容集合>
	 */	
	public static List readColCell(File file, int sheetNum, int colNum) throws IOException{

		int rowNum = 0;
		int firstRowNum = 0;
		int lastRowNum = 0;
		HSSFSheet sheet = null;
		HSSFWorkbook wb = null;
		HSSFRow row = null;
		HSSFCell cell = null;
		FileInputStream fileIn = null;
		List colCellValueList = new ArrayList();
		
		try {
			fileIn = new FileInputStream(file);
			POIFSFileSystem fs = new POIFSFileSystem(fileIn);
			wb = new HSSFWorkbook(fs);
			sheet = wb.getSheetAt(sheetNum);
			firstRowNum = sheet.getFirstRowNum();//首行号
			lastRowNum = sheet.getLastRowNum();//末行号
			rowNum = lastRowNum - firstRowNum + 1;//行数
			colCellValueList = new ArrayList();//初始化容器对象
			for(int i = firstRowNum; i <= lastRowNum; i++){
			    row = sheet.getRow(i);//定位行
			    // A null row or a null cell yields an empty string, so index k of the result is
			    // row firstRowNum+k. For example, rows 0 to 4 with row 2 missing give five
			    // entries, with an empty string at index 2.
			    cell = row == null ? null : row.getCell(colNum);//定位列
			    colCellValueList.add(cell == null ? "" : cell.toString());
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally{
			if(fileIn != null){
			   try {
				   fileIn.close();
			   } catch (IOException e) {
				e.printStackTrace();
			   };
			}
		}		
		return colCellValueList;		
	}	
	
	/**
	 *@Description 读取所有行对象供测试使用
	 *@Param [args]
	 *@return void
	 **/
	public static void main(String[] args) throws IOException {
		FileInputStream fileIn = null;
		File file = new File("D:\\传媒所用例.xls");
		Map map = new HashMap();

		//读取所有行
		map = readAllCell(file,0);
		map.keySet();
		// The key is the boxed int 1, which matches how readAllCell stores row indices.
		ArrayList line2 = (ArrayList)map.get(1);
		for(int i = 0; i < line2.size(); i++){
		}

		//读取指定列
		ArrayList colCell = (ArrayList)readColCell(file,0, 2);

		for(int j = 0; j < colCell.size(); j++)
		{
		}
	}
}
