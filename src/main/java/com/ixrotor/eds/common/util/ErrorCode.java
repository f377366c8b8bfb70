/*
 * Defines integer status codes and their Chinese user messages. Zero means success, -1 and -2 are
 * general errors, -11 to -14 are database operation failures, and -20 to -27 flag duplicate or
 * badly prefixed names. Callers pass a code to getErrorMeg to get the matching text.
 */
package com.ixrotor.eds.common.util;

/**
 * 错误码定义
 * 
 */
public class ErrorCode {

	/**
	 * 成功
	 */
	public static final int SUCCESS = 0;
	/**
	 * 未知错误
	 */
	public static final int UNKNOWN = -1;
	/**
	 * 无效参数
	 */
	public static final int INVALID_PARAM = -2;

	/**
	 * 数据库连接失败
	 */
	public static final int DB_CONN_FAILED = -11;
	/**
	 * 数据库查询失败
	 */
	public static final int DB_QUERY_FAILED = -12;
	/**
	 * 数据库更新失败
	 */
	public static final int DB_UPDATE_FAILED = -13;
	/**
	 * 数据库关闭失败
	 */
	public static final int DB_CLOSE_FAILED = -14;

	/**
	 * 表名重复
	 */
    public static final int DB_SAME_TABLE = -20;
	/**
	 * 表别名重复
	 */
    public static final int DB_SAME_TABLE_ALIAS = -21;
	/**
	 * 表字段别名重复
	 */
    public static final int DB_SAME_FIELD_ALIAS = -22;
	/**
	 * 字段名重复
	 */
    public static final int DB_SAME_FIELD = -23;
	/**
	 * 表单重名
	 */
    public static final int DB_SAME_FORM = -24;
	/**
	 * 列重复
	 */
    public static final int DB_SAME_COLUMN = -25;
    /**
	 * 表没有以eds开头
	 */
    public static final int DB_TABLE_NO_EDS = -26;
    /**
	 * 字段没有以eds开头
	 */
    public static final int DB_FIELD_NO_EDS = -27;
    
    
    /**
     * Codes without a case, including DB_SAME_FORM and DB_SAME_COLUMN, return an empty message,
     * because nothing reassigns the initial value.
     */
    public static String getErrorMeg(int type) {
        String ErrorMessage = "";
        switch (type) {
            case SUCCESS:
                ErrorMessage = "操作成功！";
                break;
            case UNKNOWN:
                ErrorMessage = "未知错误！";
                break;
            case INVALID_PARAM:
                ErrorMessage = "无效参数！";
                break;
            case DB_CONN_FAILED:
                ErrorMessage = "数据库连接失败！";
                break;
            case DB_QUERY_FAILED:
                ErrorMessage = "查询数据失败！";
                break;
            case DB_CLOSE_FAILED:
                ErrorMessage = "数据库断开失败！";
                break;
            case DB_UPDATE_FAILED:
                ErrorMessage = "更新数据失败！";
                break;
            case DB_SAME_TABLE:
                ErrorMessage = "表名重复！";
                break;
            case DB_SAME_TABLE_ALIAS:
                ErrorMessage = "表别名重复";
                break;
            case DB_SAME_FIELD_ALIAS:
                ErrorMessage = "表字段名重复";
                break;
            case DB_SAME_FIELD:
                ErrorMessage = "字段重名";
                break;
            case DB_TABLE_NO_EDS:
            	ErrorMessage = "表名没有以eds开头";
                break;
            case DB_FIELD_NO_EDS:
            	ErrorMessage = "字段名没有以eds开头";
                break;
        }
        return ErrorMessage;
    }
}
