/*
 * Declares database browsing and user lookup operations: listing data sources, schemas, tables and
 * fields for an HTTP request, and resolving a named DataSource. It also covers mapping a request
 * to a user id and a user id to an org id and role ids, building a table data filter for a user,
 * and reading or adding column edit styles keyed by expression, SQL and data source.
 */
package com.ixrotor.ngr.data;

import com.runqian.report4.ide.base.DataSource;
import com.ixrotor.ngr.data.access.UserIdentity;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface IDBManager {

  public abstract List<String> getDataSources(HttpServletRequest paramHttpServletRequest);

  List<String> getDBSchemas(HttpServletRequest request, String dataSource);

  List<String> getDBTables(HttpServletRequest request, String dataSource, String schema);

  List<String> getDBFields(HttpServletRequest request, String dataSource, String schema,
      String tableName);

  public abstract DataSource getDataSource(String dsName);

  public abstract void release();

  /**
   * Declared to throw any Exception, so callers must handle a failure while the filter text is
   * built.
   */
  String getTablesDataFilter(String ds, String tablename, String schema, UserIdentity user)
      throws Exception;

  int getOrgIdByUserId(String userId);

  List<Integer> getRoleIdByUserId(String userId);

  List<String> getTableRelation(String strSQL, String srcName, String catalog);

  String getUserId(HttpServletRequest req);

  String getTableColumnEditStyle(String expName, String strSQL, String ds, String columnName);

  void addTableColumnEditStyle(String dataSrc, String expName, String strSQL, String catalog,
      String editStyle, String editValue, String editFormat, String editOption);
}
