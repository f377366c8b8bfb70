/*
 * On web-application start-up, creates the system tables from the schema script when table T_VAR
 * is not found, then starts the data-manager initializer. On shutdown, destroys that initializer.
 */
package com.fendavik.initializers;

import com.ixrotor.etl.console.DatabaseManager2;
import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 启动时系统库为空则建表，然后运行初始化程序；停止时销毁
 */
public class InitializerListener implements ServletContextListener {

	private final IInitializer initializer = new DataManagerInitializer();

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		DBAccess dba = new DBAccess();
		try {
			ResultSet rs = dba.getConnectionFromDBA().getMetaData().getTables(null, null, "T_VAR", null);
			// No row for T_VAR is taken to mean an empty system database, so the whole script
			// runs.
			if (!rs.next()) {
				DatabaseManager2.createTables(dba.getConnectionFromDBA());
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dba.close();
		}
		// Runs even when the table check failed, because that error is only printed.
		try {
			initializer.init(sce.getServletContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		try {
			initializer.destory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
