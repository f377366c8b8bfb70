/*
 * Reads cells from .xls and .xlsx workbooks with Apache POI into strings, lists and maps, and
 * writes error notes, row deletions and extracted sub-sheets back to disk. Nearly every method
 * opens its own FileInputStream on the given File, builds a workbook through getWorkBook and
 * closes the stream in a finally block, so calls share no open workbook. Most readers turn a cell
 * into text through getCellText, while a few print raw doubles or date strings instead. The
 * readers print exceptions and return whatever they built so far: an empty map, a partial list, a
 * default string, or null for some list readers. The group helpers decode an endmark string
 * through parseEndMark and call getRowNum and getCellValue, which reopen the same file.
 */
package com.ixrotor.ngr.data.util;

import com.runqian.report4.usermodel.Types;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.PerformanceTestUtil;
import com.ixrotor.utils.Timer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExcelParseUtil {

	public static Map repeatRow = new HashMap();

	/** 标识单元格间距的键 */
	private static final String INCREMENT_KEY = "increment";
	/** 标识字符串的键 */
	private static final String MARK_KEY = "mark";
	/**
	 * Description: 获取字符串单元格内容
	 * 
	 * @param cell
	 *            Excel单元格
	 * @return String 单元格内容
	 */
	private static String getCellText(Cell cell) {
		// Converts one cell to text by its stored type, and a null cell gives an empty string.
		// Date-formatted numbers use a pattern picked from the style's data-format index, other
		// numbers drop a zero fraction, formulas use their cached result, and any other type falls
		// back to the cell's toString.
		String rlt = "";
		if (cell != null) {
			int celltype = cell.getCellType();
			switch (celltype) {
			case Cell.CELL_TYPE_NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					short format = cell.getCellStyle().getDataFormat();
					SimpleDateFormat sdf = null;
					// Only the listed format indices pick the day or the hour-and-minute pattern;
					// every other date format falls back to the slash-separated day pattern.
					if (format == 14 || format == 31 || format == 57
							|| format == 58) {
						sdf = new SimpleDateFormat("yyyy-MM-dd");
					} else if (format == 20 || format == 32) {
						sdf = new SimpleDateFormat("HH:mm");
					} else {
						sdf = new SimpleDateFormat("yyyy/MM/dd");
					}
					Date date = cell.getDateCellValue();
					rlt = sdf.format(date);
				} else {
					// A whole number prints without a fraction. For 42.0, the value rounds to 42,
					// "42.0" parses back equal, and the result is "42". For 42.5, it rounds to 43,
					// 43.0 differs, and "42.5" is kept.
					long longVal = Math.round(cell.getNumericCellValue());
					double doubleVal = cell.getNumericCellValue();
					if (Double.parseDouble(longVal + ".0") == doubleVal) {
						rlt = longVal + "";
					} else {
						rlt = doubleVal + "";
					}
				}
				break;
			case Cell.CELL_TYPE_STRING:
				rlt = cell.getRichStringCellValue().getString().trim();
				break;
			// 统计值的结果为数值，因此要加上对数值的解析。
			case Cell.CELL_TYPE_FORMULA:
				// A formula whose cached result is text is read as trimmed text. Any other cached
				// result is read as a number and printed in Double's own form, so a formula giving
				// 12 yields "12.0", unlike a plain numeric cell.
				if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
					rlt = cell.getRichStringCellValue().getString().trim();
					break;
				}
				double num = cell.getNumericCellValue();
				rlt = num + "";
				break;
			default:
				// Types not handled above use the cell's toString.
				rlt = cell.toString();
			}
		} else {
			rlt = "";
		}
		return rlt;
	}

	/**
	 * 
	 * @param file
	 *            用户上传的excel文件
	 * @param sheetNum
	 *            sheet序号。从0开始计
	 * @param dataSetJSONObj
	 *            dataset字段信息
	 * @return Map，key:行号从0开始 value:行中每列的值，以List形式
	 */
	public static Map<Integer, List> readAllCell(File file, int sheetNum,
			JSONObject dataSetJSONObj) {

		// The time of the whole read is logged after the finally block, so a read that failed part
		// way is timed too.
		Timer timer = new Timer();
		timer.start();

		// Keys are absolute row indexes in ascending order, so iteration follows the sheet.
		LinkedHashMap cellMap = new LinkedHashMap();
		FileInputStream fileIn = null;
		int rowCount = 0;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);

			// Rows are read by absolute index from 0 to rowCount - 1. If the last row is 5,
			// rowCount is 6 and rows 0 to 5 are read; a row that does not exist gives an empty list.
			rowCount = sheet.getLastRowNum() + 1;
			ArrayList<String> cellValueList = null;
			Row row = null;
			Cell cell = null;
			/** dataset字段信息 */
			JSONArray fieldArray = dataSetJSONObj.getJSONArray("fields");
			for (int i = 0; i < rowCount; i++) {
				cellValueList = new ArrayList<String>();
				row = sheet.getRow(i);
				if (row == null) {
					cellMap.put(i, cellValueList);
					continue;
				}
				// The width is counted from the row's first cell, but reading starts at column 0.
				// For a row with cells in columns 2 to 4, getLastCellNum is 5 and getFirstCellNum
				// is 2, so colCount is 3 and columns 0 to 2 are read.
				int colCount = row.getLastCellNum() - row.getFirstCellNum();
				for (int j = 0; j < colCount; j++) {
					cell = row.getCell(j);
					// Row 0 is kept as raw text. In later rows, each column that has a field is
					// converted through Types.getProperData with the field's fieldType parsed as a
					// byte, and the result's text, or an empty string when it is null, is stored.
					// Columns beyond the fields array stay raw.
					if (i > 0 && j < fieldArray.length()) {
						JSONObject fieldJSONObj = fieldArray.getJSONObject(j);
						String fieldType = fieldJSONObj.getString("fieldType");

						String cellValue = getCellText(cell);// 根据字段类型转换对应值
						Object transValue = Types.getProperData(
								Byte.valueOf(fieldType), cellValue);
						if (transValue != null)
							cellValueList.add(transValue.toString());
						else
							cellValueList.add("");
					} else {
						cellValueList.add(getCellText(cell));
					}
					// The put happens inside the column loop. A row that exists but reports
					// colCount 0 or less therefore never gets a key, unlike a missing row, which
					// gets an empty list.
					cellMap.put(i, cellValueList);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure lands here, such as a fieldType that Byte.valueOf rejects. Reading
			// stops and the rows read so far stay in the returned map.
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		timer.stop();
		PerformanceTestUtil.logInfo(timer.tripTime(), "读取Excel文件某sheet所有单元格内容");
		return cellMap;
	}

	/**
	 * 
	 * @param file
	 * @param sheetNum
	 * @param startRow
	 * @return 列中每行的值，以List形式
	 */
	public static List readColCell(File file, int sheetNum, int startRow,
			int colIndex) {
		// Returns one column's text from startRow through the sheet's last row, one entry per row,
		// and a missing row or cell adds an empty string. The list is created only after the sheet
		// opens, so a failure before that returns null and a later failure returns a partial list.
		FileInputStream fileIn = null;
		ArrayList<String> colCellValueList = null;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			int endRowNum = sheet.getLastRowNum();
			Row row = null;
			Cell cell = null;
			colCellValueList = new ArrayList<String>();
			for (int i = startRow; i <= endRowNum; i++) {
				row = sheet.getRow(i);
				cell = row == null ? null : row.getCell(colIndex);
				colCellValueList.add(getCellText(cell));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return colCellValueList;
	}

	/**
	 * 读取纵向List分组数据单元格值
	 * 
	 * @param file
	 *            excel文件
	 * @param sheetNum
	 *            工作表的索引，从0开始算起
	 * @param startRow
	 *            开始读取的单元格的行号，从0开始算起
	 * @param endRow
	 *            结束读取的单元格的行号，从0开始算起
	 * @param colIndex
	 *            单元格所在的列的索引，从0开始算起
	 * @return 有序的存储该列单元格内容的list。
	 */
	public static List readColCellWithEndRow(File file, int sheetNum,
			int startRow, int endRow, int colIndex) {
		// endRow is inclusive, so startRow 2 and endRow 4 give three entries, and an endRow below
		// startRow gives an empty list. Rows are not limited to the sheet's last row; rows past it
		// add empty strings.
		FileInputStream fileIn = null;
		ArrayList<String> colCellValueList = null;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			Row row = null;
			Cell cell = null;
			colCellValueList = new ArrayList<String>();
			for (int i = startRow; i <= endRow; i++) {
				row = sheet.getRow(i);
				cell = row == null ? null : row.getCell(colIndex);
				colCellValueList.add(getCellText(cell));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return colCellValueList;
	}

	public List readColCellWithEndRow(int sheetNum, int startRow, int endRow,
			int colIndex) {
		// Reads the same way as the static overload but takes the file from operFile, which
		// setOperFile must set first. With no file set, opening throws, the error is printed and
		// null is returned.
		FileInputStream fileIn = null;
		ArrayList<String> colCellValueList = null;
		try {
			fileIn = new FileInputStream(operFile);
			Workbook wb = getWorkBook(fileIn, operFile.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			Row row = null;
			Cell cell = null;
			colCellValueList = new ArrayList<String>();
			for (int i = startRow; i <= endRow; i++) {
				row = sheet.getRow(i);
				cell = row == null ? null : row.getCell(colIndex);
				colCellValueList.add(getCellText(cell));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return colCellValueList;
	}

	public static LinkedHashMap readAllColCell(File file, int sheetNum,
			int startRow) {
		// Returns a column-major view: each key is a column index and each value lists that
		// column's text from startRow through the last row. getRowData reads maps of this shape.
		FileInputStream fileIn = null;
		LinkedHashMap<Integer, List> result = new LinkedHashMap<Integer, List>();
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			int endRowNum = sheet.getLastRowNum();
			// The column range comes from the startRow row alone, from its first cell up to but
			// not including getLastCellNum, and wider later rows are cut to it. If that row is
			// missing, the call throws, the error is printed, and an empty map is returned.
			int beginCol = sheet.getRow(startRow).getFirstCellNum();
			int endCol = sheet.getRow(startRow).getLastCellNum();

			for (int j = beginCol; j < endCol; j++) {
				List valuesList = new ArrayList<String>();
				for (int i = startRow; i <= endRowNum; i++) {
					Row row = sheet.getRow(i);
					Cell cell = row == null ? null : row.getCell(j);
					valuesList.add(getCellText(cell));
				}
				result.put(j, valuesList);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public static String readCellValue(File file, int sheetNum, int rowNum,
			int colNum) {
		// Reads one cell by absolute row and column. A missing cell gives "". A missing row throws
		// inside the try, the error is printed, and the "" default is kept.
		FileInputStream fileIn = null;
		String cellValue = "";
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			Row row = sheet.getRow(rowNum);
			Cell cell = row.getCell(colNum);
			cellValue = getCellText(cell);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cellValue;
	}

	public static String getCellValue(File file, int sheetNum, int rowIndex,
			int colIndex) {
		// Gives the same result as readCellValue. getGroupEndRowNum uses this method for its first
		// marker value.
		FileInputStream fileIn = null;
		String cellValue = "";
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			Row row = null;
			Cell cell = null;
			row = sheet.getRow(rowIndex);
			cell = row.getCell(colIndex);
			cellValue = getCellText(cell);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cellValue;
	}

	public static List getColDateValue(File file, int sheetNum, int startRow,
			int colIndex) {
		// Reads exactly like readColCell through getCellText, so date cells come out in
		// getCellText's patterns and other cells as their usual text.
		FileInputStream fileIn = null;
		ArrayList<String> colCellValueList = null;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			int endRowNum = sheet.getLastRowNum();
			Row row = null;
			Cell cell = null;
			colCellValueList = new ArrayList<String>();
			for (int i = startRow; i <= endRowNum; i++) {
				row = sheet.getRow(i);
				cell = row == null ? null : row.getCell(colIndex);
				colCellValueList.add(getCellText(cell));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return colCellValueList;
	}

	public static List getColDateValueWithEndRow(File file, int sheetNum,
			int startRow, int endRow, int colIndex) {
		FileInputStream fileIn = null;
		ArrayList<String> colCellValueList = null;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			Row row = null;
			Cell cell = null;
			String dateValue;
			colCellValueList = new ArrayList<String>();
			for (int i = startRow; i <= endRow; i++) {
				row = sheet.getRow(i);
				cell = row == null ? null : row.getCell(colIndex);
				// Each present cell is read as a date and written with Date.toString. A cell POI
				// refuses to read as a date, such as a text cell, raises IllegalStateException and
				// adds "errorFormat".
				if (cell != null)
					try {
						dateValue = cell.getDateCellValue().toString();
						colCellValueList.add(dateValue);
					} catch (IllegalStateException e) {
						colCellValueList.add("errorFormat");
					}
				else {
					colCellValueList.add("");
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return colCellValueList;
	}

	/**
	 * @param file
	 * @param sheetNum
	 * @param startRow
	 * @param startCol
	 * @param endCol
	 * @return Map，key:行号从0开始 value:行中每列的值，以List形式
	 */
	public static Map<Integer, List> readRowAndColCells(File file, int sheetNum,
			int startRow, int startCol, int endCol) {
		// Reads a block from startRow to the sheet's last row and from startCol to endCol
		// inclusive, keyed by absolute row index. Missing rows get no key. Numbers are printed as
		// raw doubles, so 5 becomes "5.0", and no date formatting is applied, unlike getCellText.
		LinkedHashMap cellMap = new LinkedHashMap();
		FileInputStream fileIn = null;
		int rowCount = 0;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			ArrayList<String> cellValueList = null;
			Row row = null;
			Cell cell = null;
			int endRowNum = sheet.getLastRowNum();
			for (int i = startRow; i <= endRowNum; i++) {
				cellValueList = new ArrayList<String>();
				row = sheet.getRow(i);
				if (row != null) {
					int colCount = endCol - startCol + 1;
					for (int j = startCol; j <= endCol; j++) {
						cell = row.getCell(j);
						String cellValue = null;
						if (cell != null) {
							int celltype = cell.getCellType();
							switch (celltype) {
							case Cell.CELL_TYPE_NUMERIC:
								double num = cell.getNumericCellValue();
								cellValue = num + "";
								break;
							default:
								cellValue = cell.toString();
							}
						} else {
							cellValue = "";
						}
						cellValueList.add(cellValue);
						// The put sits inside the column loop, so when endCol is below startCol a
						// present row still gets no key.
						cellMap.put(i, cellValueList);
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cellMap;
	}

	/**
	 * @param file
	 * @param sheetNum
	 * @param startRow
	 * @param startCol
	 * @param endCol
	 * @return Map，key:行号从0开始 value:行中每列的值，以List形式
	 */
	public static Map<Integer, List> readRowAndColCells(File file, int sheetNum,
			int startRow, int startCol, int endCol, int endRow) {
		// Reads the same block but stops at endRow inclusive; endRow comes after endCol in the
		// arguments. Here the row list is put after the column loop, so each present row gets a
		// key even when the column range is empty.
		LinkedHashMap cellMap = new LinkedHashMap();
		FileInputStream fileIn = null;
		int rowCount = 0;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			ArrayList<String> cellValueList = null;
			Row row = null;
			Cell cell = null;
			int endRowNum = endRow - startRow + 1;
			for (int i = startRow; i <= endRow; i++) {
				cellValueList = new ArrayList<String>();
				row = sheet.getRow(i);

				if (row != null) {
					int colCount = endCol - startCol + 1;
					for (int j = startCol; j <= endCol; j++) {
						cell = row.getCell(j);
						String cellValue = null;
						if (cell != null) {
							int celltype = cell.getCellType();
							switch (celltype) {
							case Cell.CELL_TYPE_NUMERIC:
								// If reading the number raises IllegalStateException, the cell's
								// rich text is used instead.
								try {
									cellValue = String.valueOf(cell
											.getNumericCellValue());
								} catch (IllegalStateException e) {
									cellValue = String.valueOf(cell
											.getRichStringCellValue());
								}
								break;
							default:
								cellValue = cell.toString();
							}
						} else {
							cellValue = "";
						}
						cellValueList.add(cellValue);
					}
					cellMap.put(i, cellValueList);
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cellMap;
	}

	/**
	 * @param file
	 * @return Map，key:存放sheet的序号。 value:sheet名称
	 */
	public static Map getSheets(File file) {
		FileInputStream fileIn = null;
		// Maps each sheet index, counted from 0, to its name in workbook order. A failure leaves
		// the map empty or partly filled.
		Map map = new LinkedHashMap();
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			int sheetNumber = wb.getNumberOfSheets();
			for (int i = 0; i < sheetNumber; i++) {
				String sheetName = wb.getSheetName(i);
				map.put(i, sheetName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	public static int getColNum(File file, int sheetNum) {
		FileInputStream fileIn = null;
		int colNum = 0;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			// Width comes only from row 0, as getLastCellNum minus getFirstCellNum; cells in
			// columns 1 to 4 give 5 - 1 = 4. A missing row 0 throws inside the try and 0 is
			// returned.
			Row row = sheet.getRow(0);
			colNum = row.getLastCellNum() - row.getFirstCellNum();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return colNum;
	}

	/**
	 * 
	 * @param errorMap
	 *            错误map，key值为列号。value为map,key：行号，value：错误信息
	 */
	public static void addErrorString(Map errorMap, File file, int sheetNum,
			String color) {
		// These control keys share the map with the column entries. They are removed first so that
		// every remaining key parses as a column number. The caller's map is changed.
		errorMap.remove("sheetNum");
		errorMap.remove("backColor");
		String fileName = file.getName();
		FileInputStream fileIn = null;
		Workbook wb = null;
		Map colorMap = new LinkedHashMap();
		try {
			fileIn = new FileInputStream(file);
			wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			Row row = null;
			Cell cell = null;
			HSSFCellStyle cellStyle = null;
			Drawing patr = sheet.createDrawingPatriarch();
			Comment comment = null;
			// Keys are parsed from their text, but values are fetched with the parsed int boxed to
			// Integer. Both map levels must therefore be keyed by Integer, and the inner maps must
			// be HashMap instances. Otherwise the lookup or cast throws and the remaining errors
			// and the write are skipped.
			for (Iterator iter = errorMap.keySet().iterator(); iter.hasNext();) {
				int colIndex = Integer.parseInt(iter.next().toString());
				Map colErrorMap = (HashMap) errorMap.get(colIndex);
				Iterator iter1 = colErrorMap.keySet().iterator();
				while (iter1.hasNext()) {
					int rowIndex = Integer.parseInt(iter1.next().toString());
					String errorString = colErrorMap.get(rowIndex).toString();
					// The row must already exist: a missing row throws, which ends the loop and
					// skips the write. A missing cell is created.
					row = sheet.getRow(rowIndex);
					cell = row.getCell(colIndex);
					if (cell == null) {
						cell = row.createCell(colIndex);
					}
					// The comment height grows by two rows for every full 24 characters of text. A
					// 50-character message gives 50 / 24 = 2, then 2 * 2 + 5 = 9.
					int comheight = errorString.length() / 24 * 2 + 5;
					ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
					// The anchor spans columns 3 to 6 and rows 3 to comheight wherever the target
					// cell is, so a longer message only makes the box taller.
					anchor.setCol1(3);
					anchor.setRow1(3);
					anchor.setCol2(6);
					anchor.setRow2(comheight);
					comment = patr.createCellComment(anchor);
					comment.setString(wb.getCreationHelper().createRichTextString(errorString));
					comment.setAuthor(" ");
					// The color argument is matched exactly against a fixed list of upper-case hex
					// strings, each mapped to a palette index. An unlisted value keeps the default
					// index, the same one given to "#FFFFFF".
					short fcolor = 9;
					if ("#FF0000".equals(color)) {
						fcolor = 29;
					} else if ("#00FF00".equals(color)) {
						fcolor = 11;
					} else if ("#0000FF".equals(color)) {
						fcolor = 48;
					} else if ("#FFFF00".equals(color)) {
						fcolor = 13;
					} else if ("#FFFFFF".equals(color)) {
						fcolor = 9;
					} else if ("#000000".equals(color)) {
						fcolor = 8;
					} else if ("#00FFFF".equals(color)) {
						fcolor = 15;
					} else if ("#FF00FF".equals(color)) {
						fcolor = 14;
					} else if ("#CCCCCC".equals(color)) {
						fcolor = 22;
					} else if ("#333333".equals(color)) {
						fcolor = 63;
					} else if ("#666666".equals(color)) {
						fcolor = 23;
					} else if ("#999999".equals(color)) {
						fcolor = 55;
					}
					// A new style is built for each error cell and replaces the cell's existing
					// style. That style carries only this fill and, for date messages, the data
					// format below.
					CellStyle style = wb.createCellStyle();
					style.setFillPattern(CellStyle.SOLID_FOREGROUND);
					style.setFillForegroundColor(fcolor);
					// Only messages that contain one of the two date-limit phrases get the extra
					// data format. All other messages keep the style's default format.
					if (errorString.indexOf("日期不得早于：") != -1
							|| errorString.indexOf("日期不得晚于：") != -1) {
						style.setDataFormat((short) 0xb1);
					}
					cell.setCellStyle(style);
					cell.setCellComment(comment);
				}

			}
			String realPath = PathUtils.getAppRealPath();
			// The workbook is written back over the source file. The write happens only if every
			// error was applied without an exception.
			FileOutputStream out = new FileOutputStream(file);
			try {
				wb.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Applies several error areas to one workbook and writes it once. Each area's map carries its
	 * own sheetNum and backColor beside its column entries; both are read and then removed, so the
	 * remaining keys parse as column numbers, as in addErrorString.
	 */
	public static void handleErrorMsg(Map allAreaErrorMap, File file) {
		String fileName = file.getName();
		FileInputStream fileIn = null;
		Workbook wb = null;
		Map colorMap = new LinkedHashMap();
		try {
			fileIn = new FileInputStream(file);
			wb = getWorkBook(fileIn, file.getName());
			int sheetNum;
			String color;
			Sheet sheet;
			for (Iterator iterator = allAreaErrorMap.keySet().iterator(); iterator
					.hasNext();) {
				String key = iterator.next().toString();
				Map errorMap = (HashMap) allAreaErrorMap.get(key);
				// An area missing either control key throws here, which stops all later areas and
				// skips the write.
				sheetNum = Integer.parseInt(errorMap.get("sheetNum").toString());
				color = errorMap.get("backColor").toString();
				errorMap.remove("sheetNum");
				errorMap.remove("backColor");
				sheet = wb.getSheetAt(sheetNum);
				Row row = null;
				Cell cell = null;
				CellStyle cellStyle = null;
				Drawing patr = sheet.createDrawingPatriarch();
				Comment comment = null;
				for (Iterator iter = errorMap.keySet().iterator(); iter
						.hasNext();) {
					int colIndex = Integer.parseInt(iter.next().toString());
					Map colErrorMap = (HashMap) errorMap.get(colIndex);
					Iterator iter1 = colErrorMap.keySet().iterator();
					while (iter1.hasNext()) {
						int rowIndex = Integer.parseInt(iter1.next().toString());
						String errorString = colErrorMap.get(rowIndex)
								.toString();
						row = sheet.getRow(rowIndex);
						cell = row.getCell(colIndex);
						if (cell == null) {
							cell = row.createCell(colIndex);
						}
						int comheight = errorString.length() / 24 * 2 + 5;
						ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
						anchor.setCol1(3);
						anchor.setRow1(3);
						anchor.setCol2(6);
						anchor.setRow2(comheight);
						comment = patr.createCellComment(anchor);
						comment.setString(wb.getCreationHelper().createRichTextString(errorString));
						comment.setAuthor(" ");
						short fcolor = 9;
						if ("#FF0000".equals(color)) {
							fcolor = 29;
						} else if ("#00FF00".equals(color)) {
							fcolor = 11;
						} else if ("#0000FF".equals(color)) {
							fcolor = 48;
						} else if ("#FFFF00".equals(color)) {
							fcolor = 13;
						} else if ("#FFFFFF".equals(color)) {
							fcolor = 9;
						} else if ("#000000".equals(color)) {
							fcolor = 8;
						} else if ("#00FFFF".equals(color)) {
							fcolor = 15;
						} else if ("#FF00FF".equals(color)) {
							fcolor = 14;
						} else if ("#CCCCCC".equals(color)) {
							fcolor = 22;
						} else if ("#333333".equals(color)) {
							fcolor = 63;
						} else if ("#666666".equals(color)) {
							fcolor = 23;
						} else if ("#999999".equals(color)) {
							fcolor = 55;
						}
						CellStyle style = wb.createCellStyle();
						style.setFillPattern(CellStyle.SOLID_FOREGROUND);
						style.setFillForegroundColor(fcolor);
						if (errorString.indexOf("日期不得早于：") != -1
								|| errorString.indexOf("日期不得晚于：") != -1) {
							style.setDataFormat((short) 0xb1);
						}
						cell.setCellStyle(style);
						cell.setCellComment(comment);
					}

				}
			}

			String realPath = PathUtils.getAppRealPath();
			// The write happens once, after all areas, over the source file.
			FileOutputStream out = new FileOutputStream(file);
			try {
				wb.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns the last row index, not a count, so a sheet with rows 0 to 5 gives 5. A failure such
	 * as a bad sheet index gives 0, the same result as a sheet with only row 0.
	 */
	public static int getRowNum(File file, int sheetNum) {
		int num = sheetNum;
		FileInputStream fileIn = null;
		int rowNum = 0;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			rowNum = sheet.getLastRowNum();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rowNum;
	}

	/**
	 * 
	 * @param cellValue
	 *            列表行值。key值为列号。
	 * @param rowNum
	 * @return
	 */
	public static String getRowData(Map cellValue, int rowNum) {
		// Builds a fingerprint for one row of a column-major map such as readAllColCell's. It
		// appends element rowNum of every column list in map order and hashes the joined text with
		// MD5Encode. rowNum is a position in the lists, so with lists read from startRow 3, rowNum
		// 0 is sheet row 3.
		String rowDataStr = "";
		StringBuffer rowData = new StringBuffer();
		Iterator iter = cellValue.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			List colValueList = (ArrayList) entry.getValue();
			rowData.append(colValueList.get(rowNum));
		}
		rowDataStr = MD5Encode(rowData.toString());
		return rowDataStr;
	}

	public static String MD5Encode(String source) {
		// Returns the MD5 digest as 32 lower-case hex characters. getBytes() uses the platform's
		// default charset, so the digest of non-ASCII text depends on that charset.
		String valueAfterMD5 = "";
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Error: " + e);
		}
		md5.update(source.toString().getBytes());
		byte[] array = md5.digest();
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < array.length; j++) {
			// Masking with 0xFF turns the signed byte into 0 to 255. Values below 0x10 get a
			// leading '0' so each byte takes two characters: byte -1 becomes 255, "ff", and byte
			// 10 becomes "0a".
			int b = array[j] & 0xFF;
			if (b < 0x10)
				sb.append('0');
			sb.append(Integer.toHexString(b));
		}
		valueAfterMD5 = sb.toString();
		return valueAfterMD5;
	}

	/**
	 * Removes one row from a sheet and saves the workbook over the same file, returning the same
	 * File object.
	 */
	public static File deleteRow(File file, int sheetNum, int rowNum) {
		String rowDataStr = "";
		StringBuffer rowData = new StringBuffer();
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			// A row above the last is overwritten by shifting everything below it up one. With
			// last row 10 and rowNum 4, rows 5 to 10 move to 4 to 9. The last row itself is simply
			// removed if present.
			if (rowNum < sheet.getLastRowNum()) {
				sheet.shiftRows(rowNum + 1, sheet.getLastRowNum(), -1);
			} else if (sheet.getRow(rowNum) != null) {
				sheet.removeRow(sheet.getRow(rowNum));
			}
			// The input is closed before the same file is opened for writing. The later close in
			// finally has no further effect.
			fileIn.close();
			FileOutputStream out = new FileOutputStream(file);
			wb.write(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;

	}

	/**
	 * Prints a workbook's first sheet row by row and then its first column, for trying the readers
	 * by hand.
	 */
	public static void main(String[] args) {
		File file = new File("d://222.xls");
		Map map = readAllCell(file, 0, null);
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			int key = Integer.parseInt(it.next().toString());
			List resultList = (List) map.get(key);
			System.out.println(">>>>>>>" + key + "||" + resultList);
		}
		List list = readColCell(file, 0, 0, 0);
		for (int i = 0; i < list.size(); i++) {
			String result = (String) list.get(i);
			System.out.println(">>>>>>>" + result);
		}
	}

	/**
	 * 根据excelFile的行列值拆分新excel
	 * 
	 * @param excelFile
	 * @param newFilePath
	 * @param startRow
	 * @param rowNum
	 * @param startCol
	 * @param endCol
	 * @param sheetNum
	 * @throws Exception
	 */
	public static void createSubExcel(File excelFile, String newFilePath,
			int startRow, int rowNum, int startCol, int endCol, int sheetNum)
			throws Exception {
		// The source workbook is fully loaded before its stream is closed, so the sheet can still
		// be read after the finally block.
		FileInputStream fileIn = new FileInputStream(excelFile);
		Workbook wb;
		try {
			wb = getWorkBook(fileIn, excelFile.getName());
		} finally {
			fileIn.close();
		}
		Sheet sheet = wb.getSheetAt(sheetNum);
		Row r = null;
		Cell c = null;
		// The copy is always a single-sheet HSSF workbook, whatever the source format. Source row
		// startRow + i and column startCol + j land at row i and column j.
		HSSFWorkbook newWb = new HSSFWorkbook();
		Sheet newSheet = newWb.createSheet();
		Row newRow = null;
		Cell newCell = null;
		for (int i = 0; i < rowNum; i++) {
			newRow = newSheet.createRow(i);
			r = sheet.getRow(i + startRow);
			for (int j = 0; j < endCol - startCol + 1; j++) {
				// Nothing in this method is caught: a missing source row or cell throws to the
				// caller.
				c = r.getCell(j + startCol);
				newCell = newRow.createCell(j);
				newCell.setCellComment(c.getCellComment());
				// Booleans and numbers are copied as values, formulas as formula text, and every
				// other type through getStringCellValue. Only comment, type and value are copied,
				// not styles.
				newCell.setCellType(c.getCellType());
				switch (c.getCellType()) {
				case Cell.CELL_TYPE_BOOLEAN:
					newCell.setCellValue(c.getBooleanCellValue());
					break;
				case Cell.CELL_TYPE_NUMERIC:
					newCell.setCellValue(c.getNumericCellValue());
					break;
				case Cell.CELL_TYPE_FORMULA:
					newCell.setCellFormula(c.getCellFormula());
					break;
				default:
					newCell.setCellValue(c.getStringCellValue());
					break;
				}
			}
			// The whole new workbook is written to newFilePath after each copied row, so the file
			// ends holding all rows. A rowNum of 0 writes no file.
			FileOutputStream fileOut = new FileOutputStream(newFilePath);
			try {
				newWb.setSheetName(0, "taskName");
				newWb.write(fileOut);
			} finally {
				fileOut.close();
			}
		}
	}

	/**
	 * 查找分组报表组的末行
	 * 
	 * @param excelFile
	 * @param sheetNum
	 * @param startRow
	 * @param colNum
	 * @param endmark
	 * @return
	 */
	public static int findEndMarkRowNum(File excelFile, int sheetNum,
			int startRow, int colNum, String endmark) {
		// Finds the first row at or after startRow whose marker cell holds exactly the mark text;
		// the marker column is colNum shifted by endmark's signed increment. With "left@1@合计" and
		// colNum 3, column 2 is searched for "合计". If no row matches, 0 is returned.
		int endRowNum = 0;
		// parseEndMark runs outside the try, so a malformed endmark throws to the caller.
		Map endMarkMap = parseEndMark(endmark);
		String incrementStr = endMarkMap.get(INCREMENT_KEY).toString();
		int increment = Integer.parseInt(incrementStr);
		String mark = endMarkMap.get(MARK_KEY).toString();
		int markCol = colNum + increment;
		FileInputStream fileIn = null;
		// getRowNum returns the last row index, so the loop below runs through it.
		int rowCount = getRowNum(excelFile, sheetNum);
		try {
			fileIn = new FileInputStream(excelFile);
			Workbook wb = getWorkBook(fileIn, excelFile.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			Row row = null;
			for (int i = startRow; i <= rowCount; i++) {
				row = sheet.getRow(i);
				Cell cell = row == null ? null : row.getCell(markCol);
				String cellValue = "";
				// Unlike getCellText, this text is not trimmed and numeric cells use toString, so
				// the mark must equal the raw cell text.
				if (cell != null) {
					int celltype = cell.getCellType();
					switch (celltype) {
					case Cell.CELL_TYPE_FORMULA:
						if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
							cellValue = cell.getRichStringCellValue().getString();
							break;
						}
						double num = cell.getNumericCellValue();
						cellValue = num + "";
						break;
					default:
						cellValue = cell.toString();
					}
				} else {
					cellValue = "";
				}
				if (mark.equals(cellValue)) {
					endRowNum = i;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return endRowNum;
	}

	/**
	 * 从结束行标识中分解得到标识字符串和标识单元格与合并单元列的间距
	 * 
	 * @param endMark
	 *            (格式:left@1@合计)
	 * @return 以键值对的形式存入map中，分别以"increment"和"mark"作为key
	 */
	private static Map parseEndMark(String endMark) {
		// Splits on "@" into direction, distance and mark. For "left" the distance is negated, 1 -
		// 2 * 1 = -1, and any other direction keeps it positive. Fewer than three parts or a
		// non-integer distance throws, and anything after a third "@" is dropped.
		Map map = new HashMap();
		String[] marks = endMark.split("@");
		String rediction = marks[0];
		int increment = Integer.parseInt(marks[1]);
		if ("left".equals(rediction)) {
			increment = increment - (2 * increment);
		}
		map.put(INCREMENT_KEY, increment);
		map.put(MARK_KEY, marks[2]);
		return map;
	}

	public static List getColDateValueByRowNum(File file, int sheetNum,
			int startRow, int colIndex, int rowNum) {
		// Reads like getColDateValueWithEndRow but takes a row count instead of an inclusive end
		// row.
		FileInputStream fileIn = null;
		ArrayList<String> colCellValueList = null;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			// The count becomes an inclusive end: startRow 5 with rowNum 3 reads rows 5 to 7, and
			// rowNum 0 gives an empty list.
			int endRowNum = startRow + rowNum - 1;
			Row row = null;
			Cell cell = null;
			String dateValue;
			colCellValueList = new ArrayList<String>();
			for (int i = startRow; i <= endRowNum; i++) {
				row = sheet.getRow(i);
				cell = row == null ? null : row.getCell(colIndex);
				if (cell != null)
					try {
						dateValue = cell.getDateCellValue().toString();
						colCellValueList.add(dateValue);
					} catch (IllegalStateException e) {
						colCellValueList.add("errorFormat");
					}
				else {
					colCellValueList.add("");
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return colCellValueList;
	}

	public static List readColCellByRowNum(File file, int sheetNum,
			int startRow, int colIndex, int rowNum) {
		// Counts rows the same way as getColDateValueByRowNum. Numbers print as raw doubles
		// ("5.0") and other cells through toString, without getCellText's date and whole-number
		// handling.
		FileInputStream fileIn = null;
		ArrayList<String> colCellValueList = null;
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			int endRowNum = startRow + rowNum - 1;
			Row row = null;
			Cell cell = null;
			colCellValueList = new ArrayList<String>();
			for (int i = startRow; i <= endRowNum; i++) {
				row = sheet.getRow(i);
				cell = row == null ? null : row.getCell(colIndex);
				if (cell != null) {
					int celltype = cell.getCellType();
					switch (celltype) {
					case Cell.CELL_TYPE_NUMERIC:
						double num = cell.getNumericCellValue();
						colCellValueList.add(num + "");
						break;
					default:
						colCellValueList.add(cell.toString());
					}
				} else {
					colCellValueList.add("");
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return colCellValueList;
	}

	/**
	 * 根据多列确定合并单元格结束行号
	 * 
	 * @return
	 */
	public static int getGroupEndRowNum(File file, int sheetNum, int startRow,
			int colIndex, String endmark) {
		// Finds where a vertical group ends by walking down from startRow through two columns: the
		// data column colIndex and a marker column shifted by endmark's increment. Only the
		// increment part of endmark is used. Returns the first row that meets an end condition, or
		// 0 if none does.
		int endRow = 0;
		String startRowContent = "";
		FileInputStream fileIn = null;
		Map endMarkMap = parseEndMark(endmark);
		int increment = Integer.parseInt(endMarkMap.get(INCREMENT_KEY)
				.toString());
		try {
			fileIn = new FileInputStream(file);
			Workbook wb = getWorkBook(fileIn, file.getName());
			Sheet sheet = wb.getSheetAt(sheetNum);
			// getRowNum opens the file again and returns the last row index, so the loop includes
			// that row.
			int endRowNum = getRowNum(file, sheetNum);
			Row row = null;
			Cell eachCTCell = null;
			Cell cell1 = null;
			// A first value is read by a separate open of the same file. It is compared as text,
			// so on the start row it is replaced by nowCellValue, produced the same way, for the
			// comparison to hold.
			startRowContent = getCellValue(file, sheetNum, startRow, colIndex
					+ increment);
			String nowCellValue = "";
			String cellValue = "";
			for (int i = startRow; i <= endRowNum; i++) {
				row = sheet.getRow(i);
				eachCTCell = row == null ? null : row.getCell(colIndex + increment);
				cell1 = row == null ? null : row.getCell(colIndex);
				if (eachCTCell != null) {
					int celltype = eachCTCell.getCellType();
					switch (celltype) {
					case Cell.CELL_TYPE_FORMULA:
						if (eachCTCell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
							nowCellValue = eachCTCell.getRichStringCellValue().getString();
							break;
						}
						double num = eachCTCell.getNumericCellValue();
						nowCellValue = num + "";
						break;
					default:
						nowCellValue = eachCTCell.toString();
					}
				} else {
					nowCellValue = "";
				}
				if (i == startRow) {
					startRowContent = nowCellValue;
				}
				if (cell1 != null) {
					int celltype = cell1.getCellType();
					switch (celltype) {
					case Cell.CELL_TYPE_FORMULA:
						if (cell1.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
							cellValue = cell1.getRichStringCellValue().getString();
							break;
						}
						double num = cell1.getNumericCellValue();
						cellValue = num + "";
						break;
					default:
						cellValue = cell1.toString();
					}
				} else {
					cellValue = "";
				}
				// A row ends the group when its marker is non-empty and differs from the start
				// row's while its data cell is empty, or when both cells are empty. With markers
				// "A","A","B" and data "x","","" on rows 2 to 4, row 3 still matches "A" and row 4
				// ends the group. A start row with both cells empty returns startRow itself.
				if (!nowCellValue.equals(startRowContent)
						&& !"".equals(nowCellValue) && "".equals(cellValue)) {
					endRow = i;
					break;
				} else if ("".equals(nowCellValue) && "".equals(cellValue)) {
					endRow = i;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return endRow;
	}

	/**
	 * 根据Excel是否是2007版本还是早期版本获取相应的实例。
	 * 
	 * @param is
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static Workbook getWorkBook(InputStream is, String fileName)
			throws Exception {
		Workbook wb = null;
		// The format is chosen by name alone. Any name containing ".xlsx", matched
		// case-sensitively, is read as XSSF, and all others, including "A.XLSX", are read as HSSF.
		wb = fileName.indexOf(".xlsx") != -1 ? new XSSFWorkbook(is)
				: new HSSFWorkbook(is);
		return wb;
	}

	public File getOperFile() {
		return operFile;
	}

	public void setOperFile(File operFile) {
		this.operFile = operFile;
	}

	/**
	 * The file read by the instance readColCellWithEndRow; the static methods take their file as
	 * an argument and do not touch it.
	 */
	private File operFile;

}
