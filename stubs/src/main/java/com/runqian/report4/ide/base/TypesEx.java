// Stand-in for the outside reporting engine/platform: display names of the data type codes (the
// project's own table).
package com.runqian.report4.ide.base;

public class TypesEx {

	public static String getDataTypeName(byte type) {
		switch (type) {
		case 0:
			return "默认";
		case 1:
			return "整数";
		case 2:
			return "长整数";
		case 3:
			return "短整数";
		case 4:
			return "大整数";
		case 5:
			return "浮点数";
		case 6:
			return "双精度数";
		case 7:
			return "数值";
		case 8:
			return "日期";
		case 9:
			return "时间";
		case 10:
			return "时间日期";
		case 11:
			return "字符串";
		case 12:
			return "布尔值";
		case 51:
			return "整数组";
		case 52:
			return "长整数组";
		case 53:
			return "短整数组";
		case 54:
			return "大整数组";
		case 55:
			return "浮点数组";
		case 56:
			return "双精度数组";
		case 57:
			return "数值数组";
		case 58:
			return "日期数组";
		case 59:
			return "时间数组";
		case 60:
			return "日期时间数组";
		case 61:
			return "字符串组";
		default:
			return "自动增长";
		}
	}
}
