package com.ixrotor.ngr.alias;

import com.fendavik.exception.FendavikException;

/**
 * <p>
 * 接口：数据库别名管理器接口
 * </p>
 * 
 */
public interface IAliasManager {
	/**
	 * 获得数据源的别名
	 * 
	 * @param name
	 *            java.lang.String 数据库的实际名字
	 * @param languageCode
	 *            java.lang.String 域
	 * @return java.lang.String 返回此数据库的别名
	 * @end
	 */
	public String getDataSourceAlias(String name, String languageCode)
			throws FendavikException;

	/**
	 * 获得表的别名
	 * 
	 * @param db
	 *            java.lang.String 数据库的实际名字
	 * @param owner
	 *            java.lang.String 用户名
	 * @param table
	 *            java.lang.String 表实际名
	 * @param languageCode
	 *            java.lang.String 域
	 * @return java.lang.String 返回此表的别名
	 * @end
	 */
	public String getDBTableAlias(String db, String owner, String table,
			String languageCode) throws FendavikException;

	/**
	 * 获得字段的别名
	 * 
	 * @param db
	 *            java.lang.String 数据库的实际名字
	 * @param owner
	 *            java.lang.String 用户名
	 * @param table
	 *            java.lang.String 表实际名
	 * @param field
	 *            java.lang.String 字段实际名
	 * @param languageCode
	 *            java.lang.String 域
	 * @return java.lang.String 返回此字段的别名
	 * @end
	 */
	public String getDBFieldAlias(String db, String owner, String table,
			String field, String languageCode) throws FendavikException;

	/**
	 * 获得数据集的别名
	 * @param db java.lang.String 数据库的实际名字
	 * @param dsName java.lang.String 数据集名
	 * @param languageCode java.lang.String 域
	 * @return java.lang.String 返回此数据集的别名
	 * @end
	 */
	public String getDataSetAlias(String db, String dsName, String languageCode) throws FendavikException;
	
	/**
	 * 获得数据集字段的别名 
	 * @param db java.lang.String 数据库的实际名字
	 * @param dsName java.lang.String 数据集名
	 * @param field java.lang.String 字段实际名
	 * @param languageCode java.lang.String 域
	 * @return java.lang.String 返回此字段的别名
	 * @end
	 */
	public String getDSFieldAlias(String db, String dsName, String field, String languageCode) throws FendavikException;
	
	/**
	 * 释放管理器 释放子类在初始化阶段占用的资源如数据库连接,文件,及各种容器对象等;
	 */
	public void release();
}
