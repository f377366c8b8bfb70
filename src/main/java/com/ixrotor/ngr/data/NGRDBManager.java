/*
 * Answers report-design requests for the data sources, schemas, tables and columns that a
 * signed-in user may see, and stores or reads row filters and column edit styles kept for a table.
 * Privilege rows live in per-subject tables (t_user_…, t_org_…, t_role_…). Most request methods
 * take the user from the session attribute sys_UserInfo, look up that user's org and roles, and
 * gather rows for all three subjects. The conf_enableDSPrivCtr setting and the root user id decide
 * whether those rows filter a listing or the full listing from the target database is returned.
 * Errors caught here are printed with printStackTrace, and the method returns what it has
 * collected, often an empty list.
 */
package com.ixrotor.ngr.data;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.access.User;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.data.access.UserIdentity;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.ngr.data.model.MyDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Two families of lookups sit side by side. The request-only methods read names from
 * Base64-encoded request parameters and use only privilege rows with privilege_symbol 1. The
 * overloads that take names as arguments add the rows marked 1, remove the rows marked -1, and
 * obtain data sources through DataSourceManager.
 */
public class NGRDBManager implements IDBManager
{

   /**
    * Passed as the a_name value when t_alias_table and t_alias_datasource are queried, so only
    * aliases stored under this exact string are found.
    */
   private static final String ALIAS_LANGUAGE = "简体中文";

   /**
    * Shared helper that only getDataSource reads through. It stays open until release() closes it.
    * Every other method here creates and closes its own DBAccess.
    */
   private DBAccess dbAccess = null;

   public NGRDBManager()
   {
      dbAccess = new DBAccess();
   }

   public void addTableRelation(String dataSourceName, String schemaName, String tableName, String relatedTable, String exp, String refType)
   {
   }

   /**
    * Returns the columns of one table, limited to the field names that have privilege_symbol 1 for
    * the session user, the user's org or any of the user's roles. With no sys_UserInfo in the
    * session the result is empty. The full column list is read from the live table and kept only
    * where its name is among those names. A listed name that is not a column of the table is
    * therefore dropped, and a column listed for several subjects still appears once.
    */
   public List<ColInfoBase> getDBFields(HttpServletRequest request)
   {
      List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
      try
      {
         // Each request parameter arrives Base64-encoded and is decoded before use. The decoded
         // dataSource, schema and dbTable values are matched against datasource_name, mode_name
         // and table_name in the privilege rows.
         String dataSourceName = request.getParameter("dataSource");
         dataSourceName = Base64Util.Base64Decode(dataSourceName);

         String modelName = request.getParameter("schema");
         modelName = Base64Util.Base64Decode(modelName);

         String dbTableName = request.getParameter("dbTable");
         dbTableName = Base64Util.Base64Decode(dbTableName);

         UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
         if (ui != null)
         {
            /*is table field authority has been configed. If yes then pressed the auth fields to dic
            * */
            String userId = ui.getUserId();

            // The org id and role ids drive the org and role lookups below. A user with no
            // rt_orguser row is looked up as org 0, and a user with no role rows adds no role
            // lookups.
            int orgId = getOrgIdByUserId(userId);
            List<Integer> roleIdList = getRoleIdByUserId(userId);

            List<String> authTableFieldList = new ArrayList<String>();

            // Duplicates across user, org and role rows are kept. This does not change the result,
            // because the filter below walks the table's columns, not this list.
            for (String authTableField : getAuthFieldNames(dataSourceName, modelName, dbTableName, "user", userId))
            {
               authTableFieldList.add(authTableField);
            }

            for (String authTableField : getAuthFieldNames(dataSourceName, modelName, dbTableName, "org", orgId + ""))
            {
               authTableFieldList.add(authTableField);
            }

            for (Integer roleId : roleIdList)
            {
               for (String authDataSetField : getAuthFieldNames(dataSourceName, modelName, dbTableName, "role", roleId + ""))
               {
                  authTableFieldList.add(authDataSetField);
               }
            }

            DataSource dataSource = getDataSource(dataSourceName);
            // getDataSource stores the password after PwdUtils.decrypt, and here it goes through
            // PwdUtils.encrypt before getARQConnect opens the connection. Every getARQConnect call
            // in this class is preceded by this encrypt step.
            dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
            RQConnection rqConnection = dataSource.getARQConnect();

            rlt = getColInfoBases(rqConnection, modelName, dbTableName);
            // getColInfoBases does not close the connection, so it is closed here once the
            // metadata has been read.
            rqConnection.close();

            List<ColInfoBase> rltTemp = new ArrayList<ColInfoBase>();

            // Filtering walks the table's columns, so the result keeps the database column order.
            // Example: columns [ID, NAME, SALARY] with allowed names {NAME, ID} give [ID, NAME].
            for (ColInfoBase colInfoBase : rlt)
            {
               String columnName = colInfoBase.getColName();
               if (authTableFieldList.contains(columnName))
               {
                  rltTemp.add(colInfoBase);
               }
            }

            rlt = rltTemp;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return rlt;
   }

   /**
    * Lists the schemas of the data source named by the Base64 dataSource parameter, with no
    * privilege check. When the database reports no schemas, the single entry 全部 is returned
    * instead. The table and field methods here treat that entry as no schema restriction. Any
    * failure, including an unknown data source for which getDataSource returns null, is printed
    * and leaves the list empty.
    */
   public List<String> getDBSchemas(HttpServletRequest request)
   {
      List<String> rlt = new ArrayList<String>();
      try
      {
         String dataSourceName = request.getParameter("dataSource");
         dataSourceName = Base64Util.Base64Decode(dataSourceName);

         DataSource dataSource = getDataSource(dataSourceName);
         dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
         RQConnection rqConnection = dataSource.getARQConnect();

         // The names are already held in the returned Vector, so the connection can be closed
         // before they are copied.
         Vector schemaVector = rqConnection.listSchemas();
         rqConnection.close();
         for (int i = 0; i < schemaVector.size(); i++)
         {
            String schemaName = (String) schemaVector.get(i);
            rlt.add(schemaName);
         }

         if (schemaVector.size() == 0)
         {
            rlt.add("全部");
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return rlt;
   }

   /**
    * Returns the tables of one data source and schema as name/alias pairs for the session user.
    * Table rows with privilege_symbol 1 are gathered for the user, the org and each role as
    * [schema, table] pairs. They filter the live table list only when conf_enableDSPrivCtr is "1";
    * otherwise every listed table is returned. Without a session user the result is empty.
    */
   public List<NameAliasPair> getDBTables(HttpServletRequest request)
   {
      String enableDSPrivCtr = ReadConfInfo.getPropery("conf_enableDSPrivCtr");
      List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
      try
      {

         String dataSourceName = request.getParameter("dataSource");
         dataSourceName = Base64Util.Base64Decode(dataSourceName);

         String modelName = request.getParameter("schema");
         modelName = Base64Util.Base64Decode(modelName);

         UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
         if (ui != null)
         {
            /*is schema table authority has been configed. If yes then pressed the auth fields to dic
             * */
            String userId = ui.getUserId();

            int orgId = getOrgIdByUserId(userId);
            List<Integer> roleIdList = getRoleIdByUserId(userId);

            // Contains string array of Schema and Table pair
            List<String[]> authSchemaTableList = new ArrayList<String[]>();

            for (String[] authSchemaTable : getAuthSchemaTables(dataSourceName, "user", userId))
            {
               authSchemaTableList.add(authSchemaTable);
            }

            for (String[] authSchemaTable : getAuthSchemaTables(dataSourceName, "org", orgId + ""))
            {
               authSchemaTableList.add(authSchemaTable);
            }

            for (Integer roleId : roleIdList)
            {
               for (String[] authSchemaTable : getAuthSchemaTables(dataSourceName, "role", roleId + ""))
               {
                  authSchemaTableList.add(authSchemaTable);
               }
            }

            DataSource dataSource = getDataSource(dataSourceName);
            dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
            RQConnection rqConnection = dataSource.getARQConnect();
            Vector tableVector = null;

            // A schema of 全部 or null passes null to listTableNames, which lists across schemas.
            // Any other value restricts the listing to that schema.
            if (!"全部".equals(modelName) && modelName != null)
               tableVector = rqConnection.listTableNames(false, modelName, false);
            else
               tableVector = rqConnection.listTableNames(false, null, false);
            if (rqConnection != null)
            {
               rqConnection.close();
            }

            List<String> tableNameList = new ArrayList<String>();

            for (int i = 0; i < tableVector.size(); i++)
            {
               String tableName = (String) tableVector.get(i);
               tableNameList.add(tableName);
            }

            // Only the value "1" turns filtering on. Any other value, including a missing setting,
            // returns every listed table with its alias.
            if ("1".equals(enableDSPrivCtr))
            {
               tableNameList = filterTablesByAuth(authSchemaTableList, modelName, tableNameList);
            }

            // Aliases are looked up with the decoded schema as mode_name. When the schema is 全部,
            // only alias rows stored under that value are found, and the other tables fall back to
            // their own names.
            rlt = getTableAliases(dataSourceName, modelName, tableNameList, ALIAS_LANGUAGE);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return rlt;
   }

   /**
    * Returns the data sources the session user may open, as name/alias pairs. Names with
    * privilege_symbol 1 for the user form the base list, and org and role names are appended when
    * not already present. The merged list is then passed to
    * NGRDataPrivilegeFilter.getDataSourceListWithPrivilege, whose result replaces it before alias
    * lookup. With no session user the result is empty.
    */
   public List<NameAliasPair> getDataSourceNames(HttpServletRequest request)
   {
      List<NameAliasPair> rlt = new ArrayList<NameAliasPair>();
      UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
      if (ui != null)
      {
         /*is get all connections granted permission. If yes then pressed the auth fields to dic
          * */
         List<String> dataSourceNameList = new ArrayList<String>();
         String userId = ui.getUserId();
         int orgId = getOrgIdByUserId(userId);
         List<Integer> roleIdList = getRoleIdByUserId(userId);

         // The user-level list becomes the base list itself, so only names coming from the org and
         // roles are checked for duplicates against it.
         dataSourceNameList = getAuthDataSourceNames("user", userId);

         for (String dataSourceName : getAuthDataSourceNames("org", orgId + ""))
         {
            if (!dataSourceNameList.contains(dataSourceName))
            {
               dataSourceNameList.add(dataSourceName);
            }
         }

         for (Integer roleId : roleIdList)
         {
            for (String dataSourceName : getAuthDataSourceNames("role", roleId + ""))
            {
               if (!dataSourceNameList.contains(dataSourceName))
               {
                  dataSourceNameList.add(dataSourceName);
               }
            }
         }

         NGRDataPrivilegeFilter filter = new NGRDataPrivilegeFilter();
         dataSourceNameList = filter.getDataSourceListWithPrivilege(dataSourceNameList, userId, orgId, roleIdList);

         rlt = getDataSourceAliases(dataSourceNameList, ALIAS_LANGUAGE);
      }
      return rlt;
   }

   /**
    * Describes every column of a table by running select * against it and reading only the result
    * set metadata. No row is ever read. A schema of null or 全部 leaves the table name unqualified.
    * On failure, the error is printed and the columns collected so far are returned, normally
    * none.
    */
   public List<ColInfoBase> getColInfoBases(RQConnection rqConnection, String modelName, String tableName)
   {
      List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
      PreparedStatement pstmt = null;
      String sql = null;
      DBAccess dba = null;
      ResultSet rs = null;
      try
      {
         /*is get table filed type*/
         dba = new DBAccess();
         Connection con = rqConnection.getConnection();

         // Schema and table go through quoteIdentifier because they are concatenated into the SQL
         // text, and a prepared statement cannot bind identifiers. Example with the quote ":
         // schema sales and table orders give select * from "sales"."orders".
         if (!"全部".equals(modelName) && modelName != null)
            sql = "select * from " + quoteIdentifier(con, modelName) + "." + quoteIdentifier(con, tableName);
         else
            sql = "select * from " + quoteIdentifier(con, tableName);

         pstmt = con.prepareStatement(sql);
         rs = pstmt.executeQuery();
         ResultSetMetaData localResultSetMetaData = rs.getMetaData();
         int k = localResultSetMetaData.getColumnCount();

         // JDBC metadata numbers columns from 1, hence j + 1 for a loop index that starts at 0.
         for (int j = 0; j < k; j++)
         {
            ColInfoBase localColInfoBase = new ColInfoBase();

            localColInfoBase.setColName(localResultSetMetaData.getColumnName(j + 1));

            // The column's scale (digits after the decimal point) is stored as the data precision,
            // and the display size becomes the width.
            localColInfoBase.setDataPrecision(localResultSetMetaData.getScale(j + 1));

            localColInfoBase.setDataWidth(localResultSetMetaData.getColumnDisplaySize(j + 1));

            // isNullable returns 0 (columnNoNulls) only for columns declared not null. Both
            // nullable (1) and unknown (2) are treated as nullable.
            localColInfoBase.setNullable(localResultSetMetaData.isNullable(j + 1) == 0 ? false : true);

            // The java.sql.Types code is converted to the report model's own type code by
            // Types.getTypeBySQLType.
            localColInfoBase.setDataType(Types.getTypeBySQLType(localResultSetMetaData.getColumnType(j + 1)));

            rlt.add(localColInfoBase);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         // Closes the result set, the statement and the DBAccess created above. The Connection
         // inside rqConnection stays open, because the caller owns it.
         closeResources(dba, pstmt, rs);
      }
      return rlt;
   }

   /**
    * Wraps an identifier in the driver's quote string and doubles any quote inside it, so the name
    * cannot end the quoted identifier early. Example with the quote ": my"tab becomes "my""tab".
    * JDBC drivers report a single space when they do not support quoting. After trimming, that
    * case is rejected with an SQLException, as is a null name, and getColInfoBases then returns no
    * columns.
    */
   private String quoteIdentifier(Connection con, String name) throws SQLException
   {
      if (name == null)
         throw new SQLException("Identifier is null");
      String quote = con.getMetaData().getIdentifierQuoteString();
      if (quote == null || quote.trim().length() == 0)
         throw new SQLException("Identifier quoting is not supported");
      quote = quote.trim();
      return quote + name.replace(quote, quote + quote) + quote;
   }

   /**
    * Returns the field names for one subject and one table. conditionName selects both the table
    * and the id column: "user" queries t_user_table_field_privilege by user_id. The callers here
    * pass only "user", "org" or "role". Only rows with privilege_symbol 1 are read, and a failure
    * returns whatever names were read before it.
    */
   private List<String> getAuthFieldNames(String dataSourceName, String modelName, String tableName, String conditionName, String conditionValue)
   {
      List<String> rlt = new ArrayList<String>();
      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         String sql = "select * from t_" + conditionName + "_table_field_privilege where datasource_name=? and mode_name=?"
               + " and table_name=? and " + conditionName + "_id=? and privilege_symbol = 1";

         List<Object> params = new ArrayList<Object>();
         params.add(dataSourceName);
         params.add(modelName);
         params.add(tableName);
         params.add(conditionValue);

         rs = dba.executeQuery(sql, params);
         while (rs.next())
         {
            rlt.add(rs.getString("field_name"));
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }
      return rlt;
   }

   /**
    * Keeps the tables of tableNameList that match at least one [schema, table] pair, preserving
    * tableNameList's order. A null, empty or 全部 schema ignores the pair's schema and matches on
    * the table name only. Example: tables [A, B, C] with pairs [s1, B] and [s2, A] give [B] for
    * schema s1 and [A, B] for schema 全部.
    */
   private List<String> filterTablesByAuth(List<String[]> authSchemaTableList, String schemaName, List<String> tableNameList)
   {
      List<String> rlt = new ArrayList<>();

      for (String tableName : tableNameList)
      {
         for (String[] authSchemaTable : authSchemaTableList)
         {
            String authSchemaName = authSchemaTable[0];
            String authTableName = authSchemaTable[1];

            if ((schemaName == null || "全部".equals(schemaName) || "".equals(schemaName) || schemaName.equals(authSchemaName)) && tableName.equals(authTableName))
            {
               rlt.add(tableName);
               // Stopping at the first matching pair means a table matched by several pairs is
               // still added only once.
               break;
            }
         }
      }

      return rlt;
   }

   /**
    * Maps table names to aliases from t_alias_table for one data source, schema and alias
    * language. Pairs found in the table come first, in query order. Every table without a row is
    * then added with its own name as alias, so each input name is covered. An empty input returns
    * at once and no IN list is built.
    */
   private List<NameAliasPair> getTableAliases(String dataSourceName, String schemaName, List<String> tableNameList, String aName)
   {
      List<NameAliasPair> rlt = new ArrayList<>();
      if (tableNameList.size() == 0)
         return rlt;

      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         StringBuffer sb = new StringBuffer(
               "select * from t_alias_table where a_name = ? and datasource_name = ? and mode_name = ? and table_name in(");
         // By default、we don't know how many question marks here be (It depends on the number of tables in every name group)
         // So we can't define a fix constant here
         for (int i = 0; i < tableNameList.size() - 1; i++)
         {
            sb.append("?,");
         }
         sb.append("?)");

         // Parameters follow placeholder order: a_name, datasource_name, mode_name, then the table
         // names in list order.
         List<Object> params = new ArrayList<Object>();
         params.add(aName);
         params.add(dataSourceName);
         params.add(schemaName);

         for (int i = 0; i < tableNameList.size(); i++)
         {
            params.add(tableNameList.get(i));
         }
         rs = dba.executeQuery(sb.toString(), params);
         while (rs.next())
         {
            NameAliasPair nameAliasPair = new NameAliasPair();
            nameAliasPair.setName(rs.getString("table_name"));
            nameAliasPair.setAlias(rs.getString("alias"));
            rlt.add(nameAliasPair);
         }

         // Each name is compared with every pair gathered so far. A table with two alias rows
         // keeps both pairs.
         for (String tableName : tableNameList)
         {
            boolean flag = false;
            for (NameAliasPair nameAliasPair : rlt)
            {
               if (tableName.equals(nameAliasPair.getName()))
               {
                  flag = true;
                  break;
               }
            }
            // tables without an alias use their own name as alias
            if (!flag)
            {
               NameAliasPair nameAliasPair = new NameAliasPair();
               nameAliasPair.setName(tableName);
               nameAliasPair.setAlias(tableName);
               rlt.add(nameAliasPair);
            }
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }

      return rlt;

   }

   /**
    * Works like getTableAliases for data source names, keyed only by a_name and source_name in
    * t_alias_datasource. Stored aliases come first, then the remaining names aliased to
    * themselves. Example: names [ds1, ds2] with the single row (ds2, Sales) give [(ds2, Sales),
    * (ds1, ds1)].
    */
   private List<NameAliasPair> getDataSourceAliases(List<String> dataSourceNameList, String aName)
   {
      List<NameAliasPair> rlt = new ArrayList<>();
      if (dataSourceNameList.size() == 0)
         return rlt;

      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         StringBuffer sb = new StringBuffer("select * from t_alias_datasource where a_name = ? and source_name in(");
         // By default、we don't know how many question marks here be (It depends on the number of tables in every name group)
         // So we can't define a fix constant here
         for (int i = 0; i < dataSourceNameList.size() - 1; i++)
         {
            sb.append("?,");
         }
         sb.append("?)");

         // a_name binds the first placeholder, and the names follow in list order, matching the IN
         // list built above.
         List<Object> params = new ArrayList<Object>();
         params.add(aName);

         for (int i = 0; i < dataSourceNameList.size(); i++)
         {
            params.add(dataSourceNameList.get(i));
         }
         rs = dba.executeQuery(sb.toString(), params);
         while (rs.next())
         {
            NameAliasPair nameAliasPair = new NameAliasPair();
            nameAliasPair.setName(rs.getString("source_name"));
            nameAliasPair.setAlias(rs.getString("alias"));
            rlt.add(nameAliasPair);
         }

         for (String dataSourceName : dataSourceNameList)
         {
            boolean flag = false;
            for (NameAliasPair nameAliasPair : rlt)
            {
               if (dataSourceName.equals(nameAliasPair.getName()))
               {
                  flag = true;
                  break;
               }
            }
            if (!flag)
            {
               NameAliasPair nameAliasPair = new NameAliasPair();
               nameAliasPair.setName(dataSourceName);
               nameAliasPair.setAlias(dataSourceName);
               rlt.add(nameAliasPair);
            }
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }

      return rlt;
   }

   /**
    * Returns the data source names with privilege_symbol 1 for one subject. It reads t_user_,
    * t_org_ or t_role_datasource_privilege depending on conditionName, and binds the subject id as
    * a string.
    */
   private List<String> getAuthDataSourceNames(String conditionName, String conditionValue)
   {
      List<String> rlt = new ArrayList<String>();
      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         String sql = "select * from t_" + conditionName + "_datasource_privilege where "
               + " " + conditionName + "_id=? and privilege_symbol = 1";

         List<Object> params = new ArrayList<Object>();
         params.add(conditionValue);

         rs = dba.executeQuery(sql, params);

         while (rs.next())
         {
            rlt.add(rs.getString("datasource_name"));
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }
      return rlt;
   }

   /**
    * Returns each table row for one data source and subject as the two-element array {mode_name,
    * table_name}, the shape filterTablesByAuth reads at index 0 and 1.
    */
   private List<String[]> getAuthSchemaTables(String dataSourceName, String conditionName, String conditionValue)
   {
      List<String[]> rlt = new ArrayList<String[]>();

      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         String sql = "select * from t_" + conditionName + "_table_privilege "
               + "where datasource_name=? and " + conditionName + "_id=? and privilege_symbol = 1";

         List<Object> params = new ArrayList<Object>();
         params.add(dataSourceName);
         params.add(conditionValue);

         rs = dba.executeQuery(sql, params);

         while (rs.next())
         {
            rlt.add(new String[] { rs.getString("mode_name"), rs.getString("table_name") });
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }

      return rlt;
   }

   /**
    * Closes the result set, then the statement, then the DBAccess. Each argument may be null and
    * is then skipped. An SQLException from the result set or the statement is printed, and closing
    * continues.
    */
   private void closeResources(DBAccess dba, Statement ps, ResultSet rs)
   {
      if (rs != null)
      {
         try
         {
            rs.close();
         }
         catch (SQLException e)
         {
            e.printStackTrace();
         }
      }
      if (ps != null)
      {
         try
         {
            ps.close();
         }
         catch (SQLException e)
         {
            e.printStackTrace();
         }
      }

      if (dba != null)
      {
         dba.close();
      }
   }

   /**
    * Returns the names of the data sources the session user may use. When conf_enableDSPrivCtr is
    * "0" or "2", or the user id is root in any letter case, every name from DataSourceManager is
    * returned. Otherwise the names with privilege_symbol 1 for the user, org and roles are united,
    * and every name with -1 for any of them is removed, so a -1 row outweighs a 1 row. The HashSet
    * leaves the order unspecified.
    */
   @Override
   public List<String> getDataSources(HttpServletRequest request)
   {
      List<String> rlt = new ArrayList<String>();
      // A null request or a session without sys_UserInfo leaves the id empty, and it is then
      // looked up like any other id.
      String userID = "";

      if (request != null)
      {
         UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
         if (ui != null)
            userID = ui.getUserId();
      }
      String allhasPriv = ReadConfInfo.getPropery("conf_enableDSPrivCtr");
      if ("0".equals(allhasPriv) || "2".equals(allhasPriv) || "root".equalsIgnoreCase(userID))
      {
         try
         {
            // 如果设置是1,那么表示的是分权，需要检查用户权限了。
            rlt = DataSourceManager.getDataSourceNames();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         return rlt;
      }
      // Org and roles are resolved on one DBAccess that is closed before the privilege queries,
      // each of which opens its own.
      DBAccess dba = new DBAccess();
      int orgID = User.getOrgFromUser(userID, dba);
      int[] roleIDs = User.getRoleFromUser(userID, dba);
      if (dba != null)
         dba.close();
      //获取所有有权限的设库；
      HashSet<String> dataSrcs = new HashSet<String>();
      // Example: the user has {A}, a role has {B, C} and the org has C with -1, which gives {A,
      // B}.
      dataSrcs.addAll(getUserDataSources(userID, 1));
      dataSrcs.addAll(getOrgDataSources(orgID, 1));
      dataSrcs.addAll(getRoleDataSources(roleIDs, 1));
      //获取所有没有权限的设库
      //即需要在有权限的数据库集合中剔除没有权限的数据库
      dataSrcs.removeAll(getUserDataSources(userID, -1));
      dataSrcs.removeAll(getOrgDataSources(orgID, -1));
      dataSrcs.removeAll(getRoleDataSources(roleIDs, -1));
      rlt = new ArrayList<String>(dataSrcs);
      return rlt;
   }

   /**
    * Loads a data source by name from t_datasource through the shared dbAccess. MyDataSource
    * parses the config column, the name column sets the name, and the stored password is replaced
    * by its PwdUtils.decrypt form. Only the first matching row is used. No row or any exception
    * returns null; the callers here then fail inside their own try blocks and return empty
    * results.
    */
   @Override
   public DataSource getDataSource(String name)
   {
      MyDataSource dataSrc = null;
      try
      {
         String sql = "SELECT * FROM t_datasource WHERE name=?";
         String[] params = { name };
         ResultSet rs = dbAccess.executeQuery(sql, Arrays.asList(params));
         if (rs.next())
         {
            String dsConfig = rs.getString("config");
            dataSrc = new MyDataSource(dsConfig);
            dataSrc.setName(rs.getString("name"));
            dataSrc.setPassword(PwdUtils.decrypt(dataSrc.getPassword()));
         }
         rs.close();
      }
      catch (Exception e)
      {
         dataSrc = null;
         e.printStackTrace();
      }
      return dataSrc;
   }

   /**
    * Lists schemas for an explicitly named data source. There is no privilege check, and no 全部
    * entry is added when the list is empty, unlike the request-only overload.
    */
   @Override
   public List<String> getDBSchemas(HttpServletRequest request, String dataSourceName)
   {
      List<String> schemas = new ArrayList<String>();
      try
      {
         DataSource dataSrc = getDataSource(dataSourceName);
         dataSrc.setPassword(PwdUtils.encrypt(dataSrc.getPassword()));
         RQConnection rqConn = dataSrc.getARQConnect();
         schemas.addAll(rqConn.listSchemas());
         if (!rqConn.isClosed())
            rqConn.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return schemas;
   }

   /**
    * Returns the tables of one data source and schema that the session user may see, in the order
    * DataSourceManager.getTableByDs lists them. Root sees every table of a source whose isOLAP()
    * is false. Other users with conf_enableDSPrivCtr "1" get the tables with privilege_symbol 1
    * for user, org or roles, minus those with -1 for any of them. With any other setting they get
    * every table of a source whose isOLAP() is false.
    */
   @Override
   public List<String> getDBTables(HttpServletRequest request, String dataSourceName, String schemaName)
   {
      String enableDSPrivCtr = ReadConfInfo.getPropery("conf_enableDSPrivCtr");
      String userID = getUserId(request);

      int orgID = 0;
      int[] roleIDs = null;
      DBAccess dba = null;
      try
      {
         dba = new DBAccess();
         // If this lookup fails, orgID stays 0 and roleIDs stays null.
         orgID = User.getOrgFromUser(userID, dba);
         roleIDs = User.getRoleFromUser(userID, dba);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         if (dba != null)
            dba.close();
      }
      // Turning 全部 and the empty string into null here makes every schema-dependent query below
      // take its form without mode_name.
      if ("".equals(schemaName) || "全部".equals(schemaName))
         schemaName = null;

      HashSet<String> tables = new HashSet<String>();
      List<String> tablesSort = new ArrayList<String>();
      // An empty id from a session without a user does not equal root, so it takes the privilege
      // path.
      if (userID.equals("root"))
      {
         //如果是root,那么直接获取所有表,无需权限过滤
         DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
         if (dataSource != null)
            dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));

         try
         {
            if (dataSource != null && !dataSource.isOLAP())
            {
               DataSourceManager dsm = new DataSourceManager();
               // For root, the database listing is returned as is, in its own order.
               Vector tableVector = dsm.getTableByDs(dataSourceName, schemaName);
               for (int i = 0; i < tableVector.size(); i++)
               {
                  String tableNameString = (String) tableVector.get(i);
                  tablesSort.add(tableNameString);
               }
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else
      {
         if ("1".equals(enableDSPrivCtr))
         {
            //获取有权限的表集合
            //如果可以获取表权限,那么再考虑是否禁止访问
            tables.addAll(getUserTables(userID, dataSourceName, schemaName, 1));
            // Example: rows with 1 give {A, B, C} and rows with -1 give {B}, leaving {A, C}.
            tables.addAll(getOrgTables(orgID, dataSourceName, schemaName, 1));
            tables.addAll(getRoleTables(roleIDs, dataSourceName, schemaName, 1));

            //去除禁止访问表
            tables.removeAll(getUserTables(userID, dataSourceName, schemaName, -1));
            tables.removeAll(getOrgTables(orgID, dataSourceName, schemaName, -1));
            tables.removeAll(getRoleTables(roleIDs, dataSourceName, schemaName, -1));
         }
         else
         {
            // Here the set holds every listed table, so the step below returns the full listing in
            // database order.
            DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
            if (dataSource != null)
               dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
            try
            {
               if (dataSource != null && !dataSource.isOLAP())
               {

                  DataSourceManager dsm = new DataSourceManager();
                  Vector tableVector = dsm.getTableByDs(dataSourceName, schemaName);
                  for (int i = 0; i < tableVector.size(); i++)
                  {
                     String tableNameString = (String) tableVector.get(i);
                     tables.add(tableNameString);
                  }

               }
            }
            catch (Exception e)
            {
               Logger.error("数据表获取失败");
               e.printStackTrace();
            }
         }
         // The listing is read again and kept only where the set contains it. This restores the
         // database order that the HashSet loses and drops names from the privilege rows that are
         // not tables in this schema. Example: set {A, C} with listing [C, B, A] gives [C, A].
         try
         {
            DataSourceManager dsm = new DataSourceManager();
            Vector tableVector = dsm.getTableByDs(dataSourceName, schemaName);
            for (int i = 0; i < tableVector.size(); i++)
            {
               String tableNameString = (String) tableVector.get(i);
               if (tables.contains(tableNameString))
                  tablesSort.add(tableNameString);
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return tablesSort;
   }

   /**
    * Returns the column names of one table that the session user may see. Root gets every column
    * from the live table through listColumnNames. With conf_enableDSPrivCtr "1", the result is the
    * field names with privilege_symbol 1 for user, org or roles, minus those with -1, taken from
    * the privilege tables alone. Any other setting returns every column. The HashSet removes
    * duplicates and leaves the order unspecified.
    */
   @Override
   public List<String> getDBFields(HttpServletRequest request, String dataSourceName, String schemaName, String tableName)
   {
      String enableDSPrivCtr = ReadConfInfo.getPropery("conf_enableDSPrivCtr");
      DBAccess dba = new DBAccess();
      String userID = getUserId(request);
      // Org and roles are looked up on every path, including the ones that do not use them.
      int orgID = User.getOrgFromUser(userID, dba);
      int[] roleIDs = User.getRoleFromUser(userID, dba);

      if (dba != null)
         dba.close();
      HashSet<String> fields = new HashSet<String>();
      // 全部 and the empty string become null, so the field helpers use their queries without
      // mode_name.
      if ("全部" == schemaName || "全部".equals(schemaName) || "".equals(schemaName))
         schemaName = null;
      //获取有权限的字段集合;
      if (userID.equals("root"))
      {
         DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
         if (dataSource != null)
            dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
         try
         {
            if (dataSource != null)
            {
               RQConnection localRQConnection = dataSource.getARQConnect();
               // listColumnNames takes the table before the schema, and a null schema is passed
               // through unchanged.
               Vector columnVector = localRQConnection.listColumnNames(tableName, schemaName);
               for (int i = 0; i < columnVector.size(); i++)
               {
                  fields.add(columnVector.get(i).toString());
               }
               localRQConnection.close();
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else if ("1".equals(enableDSPrivCtr))
      {
         fields.addAll(getUserFields(userID, dataSourceName, schemaName, tableName, 1));
         fields.addAll(getOrgFields(orgID, dataSourceName, schemaName, tableName, 1));
         fields.addAll(getRoleFields(roleIDs, dataSourceName, schemaName, tableName, 1));
         //去除没有权限的数据库字段
         fields.removeAll(getUserFields(userID, dataSourceName, schemaName, tableName, -1));
         fields.removeAll(getOrgFields(orgID, dataSourceName, schemaName, tableName, -1));
         fields.removeAll(getRoleFields(roleIDs, dataSourceName, schemaName, tableName, -1));
      }
      else
      {
         DataSource dataSource = DataSourceManager.getDataSource(dataSourceName);
         if (dataSource != null)
            dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
         try
         {
            if (dataSource != null)
            {
               RQConnection localRQConnection = dataSource.getARQConnect();
               Vector columnVector = localRQConnection.listColumnNames(tableName, schemaName);
               for (int i = 0; i < columnVector.size(); i++)
               {
                  fields.add(columnVector.get(i).toString());
               }
               localRQConnection.close();
            }
         }
         catch (Exception e)
         {
            Logger.error("数据字段获取失败");
            e.printStackTrace();
         }
      }
      return new ArrayList<String>(fields);
   }

   //==================== 辅助方法 ========================
   @Override
   public void release()
   {
      // Closes only the shared dbAccess that getDataSource reads through. Every other method
      // closes its own DBAccess before returning.
      dbAccess.close();
   }

   /**
    * 根据已知各条件（сondition）以及值（cond_value）
    * 获取符合条件的权限
    * @return 各类型权限值符合指定条件的数据源的名称集合
    */
   private Collection<String> getUserDataSources(String userID, int priv)
   {
      // privilege_symbol is bound to priv: 1 returns the names getDataSources adds, and -1 the
      // names it removes.
      String sql = "SELECT datasource_name FROM t_user_datasource_privilege WHERE user_id=? AND privilege_symbol=?";
      Object[] params = { userID, priv };
      return queryValues(sql, params);
   }

   /**
    * Delegates to Organization.queryDatasource and picks its strategy from conf_orgInherit. "1"
    * loads InheritStrategy, "0" loads UnInheritStrategy, and any other value loads none. A failure
    * returns an empty list.
    */
   private Collection<String> getOrgDataSources(int orgID, int priv)
   {
      List rlt = new ArrayList<String>();
      try
      {
         Organization org = new Organization(orgID);
         String inherit = ReadConfInfo.getPropery("conf_orgInherit");
         if ("1".equals(inherit))
            org.loadStrategy(new InheritStrategy());
         else if ("0".equals(inherit))
            org.loadStrategy(new UnInheritStrategy());
         rlt = org.queryDatasource(priv);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return rlt;
   }

   /**
    * Builds one placeholder per role id, then binds the ids followed by priv. Example: roles {4,
    * 9} with priv 1 give role_id IN (?,?) AND privilege_symbol=?, bound to 4, 9, 1.
    */
   private Collection<String> getRoleDataSources(int[] roleIDs, int priv)
   {
      int len = roleIDs.length;
      StringBuffer sqlbuf = new StringBuffer();
      sqlbuf.append("SELECT datasource_name FROM t_role_datasource_privilege WHERE role_id IN (");
      for (int i = 0; i < len; i++)
      {
         sqlbuf.append("?");
         if (i == len - 1)
            break;
         sqlbuf.append(",");
      }
      sqlbuf.append(") AND privilege_symbol=?");
      List<Object> params = new ArrayList<Object>(len + 1);
      for (int i = 0; i < len; i++)
         params.add(Integer.valueOf(roleIDs[i]));
      params.add(Integer.valueOf(priv));
      return queryList(sqlbuf.toString(), params);
   }

   /**
    * There are two query forms. Without a real schema (null, empty or 全部), mode_name is not
    * constrained, so rows for any schema of the data source count. Otherwise only rows for that
    * schema are returned.
    */
   private Collection<String> getUserTables(String userID, String dataSrcName, String schemaName, int priv)
   {
      String sql = "";
      Object[] params = new Object[] {};
      if (schemaName == null || "全部".equals(schemaName) || "".equals(schemaName))
      {
         sql = "SELECT table_name FROM t_user_table_privilege WHERE user_id=? AND datasource_name=? "
               + " AND privilege_symbol=?";
         params = new Object[] { userID, dataSrcName, priv };
      }
      else
      {
         sql = "SELECT table_name FROM t_user_table_privilege WHERE user_id=? AND datasource_name=? AND mode_name=? AND privilege_symbol=?";
         params = new Object[] { userID, dataSrcName, schemaName, priv };
      }
      return queryValues(sql, params);

   }

   /**
    * Replaces the org id with the comma-separated chain from the org up through its parents, so
    * rows stored for any ancestor org count here too. queryOrgValues expands the single in (?)
    * into one placeholder per id.
    */
   private Collection<String> getOrgTables(int orgID, String dataSrcName, String schemaName, int priv)
   {
      DBAccess dba = new DBAccess();
      String orgs = getOrgIdChain(orgID, dba);
      dba.close();

      String sql = "";
      Object[] params = new Object[] {};
      if (schemaName == null || "全部".equals(schemaName) || "".equals(schemaName))
      {
         sql = "SELECT table_name FROM t_org_table_privilege WHERE org_id in (?) AND datasource_name=? AND privilege_symbol=?";
         params = new Object[] { orgs, dataSrcName, priv };
      }
      else
      {
         sql = "SELECT table_name FROM t_org_table_privilege WHERE org_id in (?) AND datasource_name=? AND mode_name=? AND privilege_symbol=?";
         params = new Object[] { orgs, dataSrcName, schemaName, priv };
      }
      return queryOrgValues(sql, params);
   }

   // comma-separated chain of the org id and all its parent org ids
   private String getOrgIdChain(int orgId, DBAccess dba)
   {
      // Climbs org_fatherid recursively until a parent of -1 marks the top. Example: org 5 with
      // father 3, whose father is 1, whose father is -1, gives "5,3,1". An org with no t_org row,
      // or a failed query, yields null for that step.
      try
      {
         String sql = "select org_fatherid from t_org where org_id=" + orgId;
         ResultSet rs = dba.executeQuery(sql);
         if (rs.next())
         {
            int fid = rs.getInt("org_fatherid");
            if (fid == -1)
               return orgId + "";
            return orgId + "," + getOrgIdChain(fid, dba);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Parameters must follow the SQL text: role ids, datasource_name, privilege_symbol, and
    * mode_name last because its condition is appended after privilege_symbol. Example: roles {2},
    * data source ds, schema s1 and priv -1 bind 2, ds, -1, s1.
    */
   private Collection<String> getRoleTables(int[] roleIDs, String dataSrcName, String schemaName, int priv)
   {
      int len = roleIDs.length;
      StringBuffer sqlbuf = new StringBuffer();
      sqlbuf.append("SELECT table_name FROM t_role_table_privilege WHERE role_id IN (");
      for (int i = 0; i < len; i++)
      {
         sqlbuf.append("?");
         if (i == len - 1)
            break;
         sqlbuf.append(",");
      }
      sqlbuf.append(") AND datasource_name=? AND privilege_symbol=?");
      if (schemaName != null && !"全部".equals(schemaName) && !"".equals(schemaName))
         sqlbuf.append(" AND mode_name=?");
      List<Object> params = new ArrayList<Object>(len + 3);
      for (int i = 0; i < len; i++)
         params.add(Integer.valueOf(roleIDs[i]));
      params.add(dataSrcName);
      params.add(Integer.valueOf(priv));
      if (schemaName != null && !"全部".equals(schemaName) && !"".equals(schemaName))
         params.add(schemaName);

      return queryList(sqlbuf.toString(), params);
   }

   /**
    * Uses the same two forms as getUserTables with table_name added. With a real schema, mode_name
    * sits between datasource_name and table_name in both the SQL text and the parameters.
    */
   private Collection<String> getUserFields(String userID, String dataSrcName, String schemaName, String tableName, int priv)
   {
      Object[] params = new Object[] {};
      String sql = "";
      if (schemaName == null || "全部".equals(schemaName) || "".equals(schemaName))
      {
         sql = "SELECT field_name FROM t_user_table_field_privilege WHERE user_id=? "
               + "AND datasource_name=? AND table_name=? AND privilege_symbol=?";
         params = new Object[] { userID, dataSrcName, tableName, priv };
      }
      else
      {
         sql = "SELECT field_name FROM t_user_table_field_privilege WHERE user_id=? AND datasource_name=? AND mode_name=?"
               + " AND table_name=? AND privilege_symbol=?";
         params = new Object[] { userID, dataSrcName, schemaName, tableName, priv };
      }
      return queryValues(sql, params);
   }

   /**
    * Uses the org chain like getOrgTables, so field rows for ancestor orgs count as well.
    */
   private Collection<String> getOrgFields(int orgID, String dataSrcName, String schemaName, String tableName, int priv)
   {
      DBAccess dba = new DBAccess();
      String orgs = getOrgIdChain(orgID, dba);
      dba.close();

      Object[] params = new Object[] {};
      String sql = "";
      if (schemaName == null || "全部".equals(schemaName) || "".equals(schemaName))
      {
         sql = "SELECT field_name FROM t_org_table_field_privilege WHERE org_id in (?) "
               + "AND datasource_name=?  AND table_name=? AND privilege_symbol=?";
         params = new Object[] { orgs, dataSrcName, tableName, priv };
      }
      else
      {
         sql = "SELECT field_name FROM t_org_table_field_privilege WHERE org_id in (?) AND datasource_name=? AND mode_name=?"
               + " AND table_name=? AND privilege_symbol=?";
         params = new Object[] { orgs, dataSrcName, schemaName, tableName, priv };
      }
      return queryOrgValues(sql, params);
   }

   /**
    * Binds role ids, datasource_name, table_name, privilege_symbol and finally mode_name, in the
    * order the conditions are appended.
    */
   private Collection<String> getRoleFields(int[] roleIDs, String dataSrcName, String schemaName, String tableName, int priv)
   {
      int len = roleIDs.length;
      StringBuffer sqlbuf = new StringBuffer();
      sqlbuf.append("SELECT field_name FROM t_role_table_field_privilege WHERE role_id IN (");
      for (int i = 0; i < len; i++)
      {
         sqlbuf.append("?");
         if (i == len - 1)
            break;
         sqlbuf.append(",");
      }
      sqlbuf.append(") AND datasource_name=?  AND table_name=? AND privilege_symbol=?");
      if (schemaName != null && !"全部".equals(schemaName) && !"".equals(schemaName))
         sqlbuf.append(" AND mode_name=?");
      List<Object> params = new ArrayList<Object>(len + 4);
      for (int i = 0; i < len; i++)
         params.add(Integer.valueOf(roleIDs[i]));
      params.add(dataSrcName);
      params.add(tableName);
      params.add(Integer.valueOf(priv));
      if (schemaName != null && !"全部".equals(schemaName) && !"".equals(schemaName))
         params.add(schemaName);

      return queryList(sqlbuf.toString(), params);
   }

   private Collection<String> queryValues(String sql, Object[] params)
   {
      // Turns the argument array into the list form that queryList binds. Array order is
      // placeholder order.
      return queryList(sql, Arrays.asList(params));
   }

   // binds each id of the org chain in params[0] ("5,3,1") to its own placeholder of "org_id in (?)"
   private Collection<String> queryOrgValues(String sql, Object[] params)
   {
      // Example: the SQL ...org_id in (?) AND datasource_name=? with params {"7,2", "ds", 1}
      // becomes in (?,?), bound to "7", "2", "ds", 1. A null chain gives one null placeholder.
      // Because org_id IN (NULL) matches no row in SQL, the org then contributes nothing.
      List<Object> list = new ArrayList<Object>();
      String marks = "";
      for (String id : params[0] == null ? new String[] { null } : ((String) params[0]).split(","))
      {
         marks += ",?";
         list.add(id);
      }
      list.addAll(Arrays.asList(params).subList(1, params.length));
      return queryList(sql.replace("in (?)", "in (" + marks.substring(1) + ")"), list);
   }

   private Collection<String> queryList(String sql, List params)
   {
      // 新建一个ArrayList对象
      Collection<String> list = new ArrayList<String>();
      // 新建DBAccess对象dbaNew
      DBAccess dbaNew = new DBAccess();
      try
      {
         // Only the first column of each row is read, as a string, so each SELECT here names the
         // wanted column first. A fresh DBAccess is opened per call and closed in finally. After a
         // failure, the rows read before it are still returned.
         ResultSet rs = dbaNew.executeQuery(sql, params);
         while (rs.next())
         {
            String str = rs.getString(1);
            list.add(str);
         }
         rs.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         if (dbaNew != null)
            dbaNew.close();
      }
      return list;
   }

   /**
    * 获取全部过滤表达式组合
    */
   @Override
   public String getTablesDataFilter(String dataSourceName, String schemaName, String tableName, UserIdentity userIdentity) throws Exception
   {
      // Combines the row filters for one table into one expression: the user's filter, each role's
      // filter and the org's filter, each wrapped in parentheses and joined with and. Blank
      // filters are skipped. Example: user filter a=1, one role filter b=2 and no org filter give
      // (a=1) and (b=2) followed by one space. No filters at all give the empty string.
      String tableFilters = "";
      String userIdFilter = getUserFilter(dataSourceName, schemaName, tableName, ((com.ixrotor.ngr.data.managers.UserInfo) userIdentity).getUserID());
      if (!"".equals(userIdFilter.trim()))
         tableFilters += "(" + userIdFilter + ") and ";
      // 多角色筛选
      for (Integer roleId : ((com.ixrotor.ngr.data.managers.UserInfo) userIdentity).getRoleID())
      {
         String roleFilter = getRoleFilter(dataSourceName, schemaName, tableName, roleId);
         if (!"".equals(roleFilter.trim()))
            tableFilters += "(" + roleFilter + ") and ";
      }
      String orgFilter = getOrgFilter(dataSourceName, schemaName, tableName, ((com.ixrotor.ngr.data.managers.UserInfo) userIdentity).getOrgID());
      if (!"".equals(orgFilter.trim()))
         tableFilters += "(" + orgFilter + ") and ";
      // Cutting four characters drops the final "and " but keeps the space before it.
      if (tableFilters.endsWith("and "))
         tableFilters = tableFilters.substring(0, tableFilters.length() - 4);

      return tableFilters;
   }

   /**
    * Returns the filtrate stored for exactly this org on this table, or the empty string when
    * there is none. If several rows match, the last one read wins. The org's parent chain is not
    * consulted here.
    */
   private String getOrgFilter(String dataSourceName, String schemaName, String tableName, int orgId)
   {
      String rlt = "";

      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         String sql = "select filtrate from t_org_data_privilege where datasource_name=? and mode_name=? and table_name=? and org_id=?";

         List<Object> sqlparams = new ArrayList<Object>();
         sqlparams.add(dataSourceName);
         sqlparams.add(schemaName);
         sqlparams.add(tableName);
         sqlparams.add(orgId);

         rs = dba.executeQuery(sql, sqlparams);

         while (rs.next())
         {
            rlt = rs.getString("filtrate");
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }
      return rlt;

   }

   /**
    * Works like getOrgFilter for one role id. getTablesDataFilter calls it once per role of the
    * user.
    */
   private String getRoleFilter(String dataSourceName, String schemaName, String tableName, int roleId)
   {
      String rlt = "";
      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         String sql = "select filtrate from t_role_data_privilege where datasource_name=? and mode_name=? and table_name=? and role_id=? ";

         List<Object> sqlparams = new ArrayList<Object>();
         sqlparams.add(dataSourceName);
         sqlparams.add(schemaName);
         sqlparams.add(tableName);
         sqlparams.add(roleId);

         rs = dba.executeQuery(sql, sqlparams);

         while (rs.next())
         {
            rlt = rs.getString("filtrate");
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }
      return rlt;

   }

   /**
    * get user data filter
    *
    * @param dataSourceName
    * @param schemaName
    * @param tableName
    * @param userId
    * @return the filter expression, or an empty string if none
    */
   private String getUserFilter(String dataSourceName, String schemaName, String tableName, String userId)
   {
      // mode_name is compared with =, so a null schema matches no row, since NULL is never equal
      // to anything in SQL. The same holds for the org and role filters.
      String rlt = "";
      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         String sql = "select filtrate from t_user_data_privilege where datasource_name=? and mode_name=? and table_name=? and user_id=?";

         List<Object> sqlparams = new ArrayList<Object>();
         sqlparams.add(dataSourceName);
         sqlparams.add(schemaName);
         sqlparams.add(tableName);
         sqlparams.add(userId);

         rs = dba.executeQuery(sql, sqlparams);

         while (rs.next())
         {
            rlt = rs.getString("filtrate");
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }

      return rlt;
   }

   /**
    * Returns the org_id of the first rt_orguser row for the user. It returns 0 when there is no
    * row or the query fails.
    */
   @Override
   public int getOrgIdByUserId(String userId)
   {
      int rlt = 0;
      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         String sql = "select * from rt_orguser where user_id=?";
         List<Object> params2 = new ArrayList<Object>();
         params2.add(userId);

         rs = dba.executeQuery(sql, params2);

         if (rs.next())
         {
            rlt = rs.getInt("org_id");
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }
      return rlt;
   }

   /**
    * Returns every role_id linked to the user in rt_roleuser, in query order. The list is empty
    * when there are none or on failure.
    */
   @Override
   public List<Integer> getRoleIdByUserId(String userId)
   {
      List<Integer> rlt = new ArrayList<Integer>();
      DBAccess dba = new DBAccess();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         String sql = "select * from rt_roleuser where user_id=?";
         List<Object> params2 = new ArrayList<Object>();
         params2.add(userId);

         rs = dba.executeQuery(sql, params2);

         while (rs.next())
         {
            rlt.add(rs.getInt("role_id"));
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, ps, rs);
      }
      return rlt;
   }

   @Override
   public List<String> getTableRelation(String dataSourceName, String schemaName, String tableName)
   {
      // Each relation becomes one string, the related table and its expression joined by a comma.
      // Example: related table dept with the expression emp.dept_id=dept.id gives
      // dept,emp.dept_id=dept.id.
      List<String> rlt = new ArrayList<String>();
      DBAccess dba = null;
      ResultSet rs = null;
      try
      {
         dba = new DBAccess();

         String sql = "select relatedTable,exp from tablerelations where dataSourceName=? and modelName=? and tableName=?";
         List<Object> params = new ArrayList<Object>();
         params.add(dataSourceName);
         params.add(schemaName);
         params.add(tableName);

         rs = dba.executeQuery(sql, params);
         while (rs.next())
         {
            rlt.add(rs.getString("relatedTable") + "," + rs.getString("exp"));
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, null, rs);
      }

      return rlt;
   }

   @Override
   public String getUserId(HttpServletRequest req)
   {
      // getSession() creates a session when the request has none. A missing sys_UserInfo yields
      // the empty string rather than null.
      UserInfo ui = (UserInfo) req.getSession().getAttribute("sys_UserInfo");

      String userId = "";
      if (ui != null)
         userId = ui.getUserId();
      return userId;
   }

   /**
    * Returns the table_id registered in t_eds_dbtable for a data source, schema and table name.
    * The last matching row wins, and 0 means not registered or failed. Both edit-style methods key
    * their t_eds_dbfield rows by this id.
    */
   private int getTableId(String dataSourceName, String schemaName, String tableName)
   {
      int rlt = 0;
      DBAccess dba = null;
      ResultSet rs = null;
      try
      {
         dba = new DBAccess();
         String sql = "select table_id from t_eds_dbtable where table_dataSource=? and table_schema=? and table_name=?";
         List<Object> params = new ArrayList<Object>();
         params.add(dataSourceName);
         params.add(schemaName);
         params.add(tableName);

         rs = dba.executeQuery(sql, params);
         while (rs.next())
         {
            rlt = rs.getInt("table_id");
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, null, rs);
      }
      return rlt;
   }

   /*
    * Stores the column edit style as JSON with Base64-encoded values:
    * editor / editorArg        表字段配置页面,列编辑设置组件
    * editorConfig / editorConfigArg   表字段配置页面,列编辑配置组件
    */
   @Override
   public void addTableColumnEditStyle(String dataSourceName, String schemaName, String tableName, String columnName, String editor,
         String editorArg, String editorConfig, String editorConfigArg)
   {
      // Only updates, never inserts. If no t_eds_dbfield row has the resolved table_id and
      // field_name, the statement changes nothing.
      PreparedStatement pstmt = null;
      String sql = null;
      DBAccess dba = null;
      try
      {
         dba = new DBAccess();
         List<Object> params = new ArrayList<Object>();

         sql = "update t_eds_dbfield set eds_dbfield_json=? where table_id=? and field_name=?";

         params.add("{\"editor\":\"" + Base64Util.Base64Encode(editor) + "\",\"editorArg\":\"" + Base64Util.Base64Encode(editorArg) + "\","
               + "\"editorConfig\":\"" + Base64Util.Base64Encode(editorConfig) + "\",\"editorConfigArg\":\"" + Base64Util.Base64Encode(editorConfigArg)
               + "\"}");

         // The table id is resolved through getTableId, which opens and closes its own DBAccess
         // before this update runs.
         params.add(getTableId(dataSourceName, schemaName, tableName));
         params.add(columnName);

         dba.executeUpdate(sql, params);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         closeResources(dba, pstmt, null);
      }
   }

   @Override
   public String getTableColumnEditStyle(String dataSourceName, String schemaName, String tableName, String columnName)
   {
      // Returns the JSON stored for one column. It is empty when there is no row, the value is
      // null or the query fails. The values inside are still in the Base64Util.Base64Encode form
      // that addTableColumnEditStyle wrote.
      String rlt = "";
      String sql = null;
      DBAccess dba = null;
      ResultSet rs = null;
      try
      {
         dba = new DBAccess();
         sql = "select eds_dbfield_json from t_eds_dbfield where table_id = ? and field_name = ?";
         List<Object> params = new ArrayList<Object>();
         params.add(getTableId(dataSourceName, schemaName, tableName));
         params.add(columnName);

         rs = dba.executeQuery(sql, params);
         while (rs.next())
         {
            rlt = rs.getString("eds_dbfield_json");
            if (rlt == null)
               rlt = "";
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (SQLException e)
            {
               e.printStackTrace();
            }
         }
         dba.close();
      }

      return rlt;
   }
}
