/*
 * Stores per-user, per-organization and per-role access values and display aliases in relational
 * tables, working only through the DBAccess held in dba. Most setters run one upsert pattern: a
 * select on the key columns only tests whether a row exists, then an update or an insert follows.
 * Keys arrive as one comma-separated string (data source, schema or dataset, table, field) that
 * each method splits into positional parts. The dispatch methods read a type prefix from each
 * entry and route it to the matching setter, sometimes rewriting the value first. The dba field
 * must be assigned before any method is called.
 */
package com.ixrotor.ngr.data.util;

import com.fendavik.exception.FendavikException;
import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.log.GEZLoggerManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The only state is dba. Each method issues its statements one after another through it and makes
 * no transaction calls of its own, so a failure partway through a bulk setter leaves the earlier
 * statements already issued.
 */
public class SetPrivilete {

    /**
     * Shared by every method and starts null. The caller must assign it before the first call, or
     * each method fails with NullPointerException at its first query or update.
     */
    public DBAccess dba = null;

    /**
     * Deletes the data-source privilege rows that match one user and one data source. It returns
     * the count reported by executeUpdate, which is 0 when nothing matched. The user is added to
     * the list first because its placeholder comes first in the where clause.
     */
    public int deleteDataSourcePriUser(String selectedUser, String datasourceName)
            throws SQLException {
        List params = new ArrayList();
        params.add(selectedUser);
        params.add(datasourceName);
        String sql = "delete from t_user_datasource_privilege where user_id = ? and datasource_name=? ";
        int num = dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Same delete as deleteDataSourcePriUser, against the organization table. The org id is taken
     * here as a String and bound as such, while setDataSourcePriOrg takes an int.
     */
    public int deleteDataSourcePriOrg(String selectedOrg, String datasourceName)
            throws SQLException {
        List params = new ArrayList();
        params.add(selectedOrg);
        params.add(datasourceName);
        String sql = "delete from t_org_datasource_privilege where org_id = ? and datasource_name=? ";
        int num = dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Same delete as deleteDataSourcePriUser, against the role table, with the role id bound as
     * the String it was given.
     */
    public int deleteDataSourcePriRole(String selectedRole, String datasourceName)
            throws SQLException {
        List params = new ArrayList();
        params.add(selectedRole);
        params.add(datasourceName);
        String sql = "delete from t_role_datasource_privilege where role_id = ? and datasource_name=? ";
        int num = dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Upserts one user's privilege value on one data source. The select only tests whether a row
     * exists for (user, dataSourceName), and its column value is never read. Calling it twice with
     * the same key leaves one row holding the latest accNum, as long as the table starts with at
     * most one row per key.
     */
    public void setDataSourcePriUser(String user, String dataSourceName,
            int accNum) throws Exception {
        String selectSql = "select privilege_symbol from t_user_datasource_privilege where user_id=? and datasource_name=?";
        List sqlParam = new ArrayList();
        sqlParam.add(user);
        sqlParam.add(dataSourceName);
        ResultSet rs = this.dba.executeQuery(selectSql, sqlParam);
        // A row exists, so only privilege_symbol changes. accNum goes first in the list because
        // the first placeholder of this update is the new value.
        if (rs.next()) {
            String updateSql = "update t_user_datasource_privilege set privilege_symbol=? where user_id=? and datasource_name=?";
            List updateParam = new ArrayList();
            updateParam.add(Integer.valueOf(accNum));
            updateParam.add(user);
            updateParam.add(dataSourceName);
            this.dba.executeUpdate(updateSql, updateParam);
        } else {
            // No row yet. The insert lists its columns as user, source, value, so accNum moves to
            // the end of the list, the reverse of the update branch.
            String insertSql = "insert into t_user_datasource_privilege(user_id,datasource_name,privilege_symbol) values(?,?,?)";
            List updateParam = new ArrayList();
            updateParam.add(user);
            updateParam.add(dataSourceName);
            updateParam.add(Integer.valueOf(accNum));
            this.dba.executeUpdate(insertSql, updateParam);
        }
        // Reached only after the write returns. The result set stays open while the update or
        // insert runs.
        rs.close();
    }

    /**
     * Organization form of setDataSourcePriUser. The org id is boxed with Integer.valueOf so it
     * binds as a number, and each parameter list follows the placeholder order of its own
     * statement.
     */
    public void setDataSourcePriOrg(int org, String dataSourceName, int accNum)
            throws Exception {
        String selectSql = "select privilege_symbol from t_org_datasource_privilege where org_id=? and datasource_name=?";
        List sqlParam = new ArrayList();
        sqlParam.add(Integer.valueOf(org));
        sqlParam.add(dataSourceName);
        ResultSet rs = this.dba.executeQuery(selectSql, sqlParam);
        if (rs.next()) {
            String updateSql = "update t_org_datasource_privilege set privilege_symbol=? where org_id=? and datasource_name=?";
            List updateParam = new ArrayList();
            updateParam.add(Integer.valueOf(accNum));
            updateParam.add(Integer.valueOf(org));
            updateParam.add(dataSourceName);
            this.dba.executeUpdate(updateSql, updateParam);
        } else {
            String insertSql = "insert into t_org_datasource_privilege (org_id,datasource_name,privilege_symbol) values (?,?,?)";
            List updateParam = new ArrayList();
            updateParam.add(Integer.valueOf(org));
            updateParam.add(dataSourceName);
            updateParam.add(Integer.valueOf(accNum));
            this.dba.executeUpdate(insertSql, updateParam);
        }
        rs.close();
    }

    /**
     * Role form of setDataSourcePriUser, with the role id bound as an Integer. The update puts the
     * value first and the insert puts it last, matching each statement's placeholders.
     */
    public void setDataSourcePriRole(int role, String dataSourceName, int accNum)
            throws Exception {
        String selectSql = "select privilege_symbol from t_role_datasource_privilege where role_id=? and datasource_name=?";
        List params = new ArrayList();
        params.add(Integer.valueOf(role));
        params.add(dataSourceName);
        ResultSet rs = this.dba.executeQuery(selectSql, params);
        if (rs.next()) {
            String updateSql = "update t_role_datasource_privilege set privilege_symbol=? where role_id=? and datasource_name=?";
            List updateParam = new ArrayList();
            updateParam.add(Integer.valueOf(accNum));
            updateParam.add(Integer.valueOf(role));
            updateParam.add(dataSourceName);
            this.dba.executeUpdate(updateSql, updateParam);
        } else {
            String insertSql = "insert into t_role_datasource_privilege (role_id,datasource_name,privilege_symbol) values (?,?,?)";
            List updateParam = new ArrayList();
            updateParam.add(Integer.valueOf(role));
            updateParam.add(dataSourceName);
            updateParam.add(Integer.valueOf(accNum));
            this.dba.executeUpdate(insertSql, updateParam);
        }
        rs.close();
    }

    /**
     * Sets accNum on every listed table for every user in t_user. tableNames holds entries
     * separated by ';', each of the form datasource,schema,table. For U users and T entries it
     * runs U×T select-and-write pairs; for example, 3 users and 2 entries give 6 selects and 6
     * updates or inserts. Nested try/finally blocks close each inner result set per entry and the
     * outer one after the loop, even when a write throws.
     */
    public void setTablePriAllUser(String tableNames, int accNum)
            throws Exception {
        String selectSql = "select user_id from t_user";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        // Split once and reused for every user. An empty tableNames yields one empty entry whose
        // split has no index 1, so it throws ArrayIndexOutOfBoundsException as soon as t_user
        // returns a row. When t_user is empty, nothing is read and nothing is written.
        String[] tables = tableNames.split(";");
        while (rs.next()) {
            String user_id = rs.getString(1);
            for (int i = 0; i < tables.length; i++) {
                String[] names = tables[i].split(",");
                // Each entry needs at least three comma parts, because names[2] is read below.
                // split drops trailing empty parts, so "ds,sch," has only two parts and throws.
                if ("null".equals(names[1])) {
                    // Replacing the literal text "null" with "全部" gives the key the same form that
                    // the single-target table setters and the table deletes store and match.
                    names[1] = "全部";
                }
                String qSql = "select privilege_symbol from t_user_table_privilege where user_id=? and datasource_name=? and mode_name=? and table_name=?";
                List params = new ArrayList();
                params.add(user_id);
                params.add(names[0]);
                params.add(names[1]);
                params.add(names[2]);
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    // accNum is written into the SQL text as a decimal literal, so -1 becomes set
                    // privilege_symbol=-1. Only the four key values are bound, in the order of the
                    // where clause.
                    String updateSql = "update t_user_table_privilege set privilege_symbol="
                            + accNum
                            + ""
                            + " where user_id=?"
                            + " and datasource_name=? and mode_name=? and table_name=?";
                    List updateParams = new ArrayList();
                    updateParams.add(user_id);
                    updateParams.add(names[0]);
                    updateParams.add(names[1]);
                    updateParams.add(names[2]);

                    this.dba.executeUpdate(updateSql, updateParams);
                } else {
                    // The four bound values fill user, source, schema and table in column order,
                    // and accNum is appended as a literal for the fifth column.
                    String insertSql = "insert into t_user_table_privilege (user_id,datasource_name,mode_name,table_name,privilege_symbol) values ("
                            + "?,?,?,?," + accNum + ")";
                    List updateParams = new ArrayList();
                    updateParams.add(user_id);
                    updateParams.add(names[0]);
                    updateParams.add(names[1]);
                    updateParams.add(names[2]);
                    this.dba.executeUpdate(insertSql, updateParams);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Organization form of setTablePriAllUser, run over every org_id in t_org. The id is read with
     * getInt and concatenated into each statement, so only the three name parts are bound. Entry
     * format, "null" handling and result-set closing are the same as in the user form.
     */
    public void setTablePriAllOrg(String tableNames, int accNum)
            throws Exception {
        String selectSql = "select org_id from t_org";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] tables = tableNames.split(";");
        while (rs.next()) {
            int org_id = rs.getInt(1);
            for (int i = 0; i < tables.length; i++) {
                String[] names = tables[i].split(",");
                if ("null".equals(names[1])) {
                    names[1] = "全部";
                }
                // org_id is an int, so concatenation produces plain digits. For example, org 5
                // gives where org_id=5 and ...
                String qSql = "select privilege_symbol from t_org_table_privilege where org_id="
                        + org_id
                        + " and datasource_name=? and mode_name=? and table_name=?";
                List params = new ArrayList();
                params.add(names[0]);
                params.add(names[1]);
                params.add(names[2]);
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_org_table_privilege set privilege_symbol="
                            + accNum
                            + ""
                            + " where org_id="
                            + org_id
                            + " and datasource_name=? and mode_name=? and table_name=?";
                    // buildParams3 rebuilds exactly the three values the select bound. Because the
                    // id sits in the SQL text, the update and insert need no more than these.
                    params = buildParams3(names);
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_org_table_privilege (org_id,datasource_name,mode_name,table_name,privilege_symbol) values ("
                            + org_id + ",?,?,?," + accNum + ")";
                    params = buildParams3(names);
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Role form of setTablePriAllUser, run over every role_id in t_role. The id is concatenated
     * into each statement and the three name parts are bound. Closing follows the same nested
     * finally pattern.
     */
    public void setTablePriAllRole(String tableNames, int accNum)
            throws Exception {
        String selectSql = "select role_id from t_role";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] tables = tableNames.split(";");
        while (rs.next()) {
            int role_id = rs.getInt(1);
            for (int i = 0; i < tables.length; i++) {
                String[] names = tables[i].split(",");
                if ("null".equals(names[1])) {
                    names[1] = "全部";
                }
                String qSql = "select privilege_symbol from t_role_table_privilege where role_id='"
                        + role_id
                        + "' and datasource_name=? and mode_name=? and table_name=?";
                List params = new ArrayList();
                params.add(names[0]);
                params.add(names[1]);
                params.add(names[2]);
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_role_table_privilege set privilege_symbol="
                            + accNum
                            + ""
                            + " where role_id='"
                            + role_id
                            + "' and datasource_name=? and mode_name=? and table_name=?";
                    // The key list is rebuilt from names so the update binds datasource, schema
                    // and table in where-clause order.
                    params = buildParams3(names);
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_role_table_privilege (role_id,datasource_name,mode_name,table_name,privilege_symbol) values ("
                            + role_id + ",?,?,?," + accNum + ")";
                    params = buildParams3(names);
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Upserts one user's privilege value on one table. tableName is datasource,schema,table. The
     * user is inserted at index 0 so that the list reads user, datasource, schema, table. For
     * example, user "u1" and "ds,null,t" give [u1, ds, 全部, t]. accNum is concatenated as a
     * literal, so the same four values fit the select, the update and the insert.
     */
    public void setTablePriUser(String user, String tableName, int accNum)
            throws Exception {
        String[] names = tableName.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        String qSql = "select privilege_symbol from t_user_table_privilege where user_id=?"
                + " and datasource_name=? and mode_name=? and table_name=?";
        List params = buildParams3(names);
        // Inserting at index 0 shifts the three name parts right by one, matching user_id=? as the
        // first placeholder.
        params.add(0, user);
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_user_table_privilege set privilege_symbol="
                    + accNum
                    +
                    " where user_id=?"
                    +
                    " and datasource_name=? and mode_name=? and table_name=?";
            // Rebuilding gives a list equal to the one the select used. The update's placeholders
            // are the same four key columns in the same order.
            params = buildParams3(names);
            params.add(0, user);
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_user_table_privilege (user_id,datasource_name,mode_name,table_name,privilege_symbol) values ("
                    + "?,?,?,?,"
                    + accNum
                    + ")";
            params = buildParams3(names);
            params.add(0, user);
            this.dba.executeUpdate(insertSql, params);
        }
        // Closed only when the write returns normally. An exception in the update or insert
        // propagates before this line.
        rs1.close();
    }

    /**
     * Deletes one user's privilege row for one table and returns the affected count. The same
     * "null" to "全部" mapping used by the setters is applied, so a row written from "ds,null,t" is
     * matched by the same input here.
     */
    public int deleteTablePriUser(String selectedUser, String tableName)
            throws Exception {
        String[] names = tableName.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        List params = new ArrayList();
        params.add(selectedUser);
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        String sql = "delete from t_user_table_privilege where user_id = ? and datasource_name=? and mode_name=? and table_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Organization form of deleteTablePriUser. selectedOrg is bound as the String it was given,
     * and the schema part gets the same "null" mapping.
     */
    public int deleteTablePriOrg(String selectedOrg, String tableName)
            throws Exception {
        String[] names = tableName.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        List params = new ArrayList();
        params.add(selectedOrg);
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        String sql = "delete from t_org_table_privilege where org_id = ? and datasource_name=? and mode_name=? and table_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Role form of deleteTablePriUser. It has the same key normalization and returns the affected
     * row count.
     */
    public int deleteTablePriRole(String selectedRole, String tableName)
            throws Exception {
        String[] names = tableName.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        List params = new ArrayList();
        params.add(selectedRole);
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);

        String sql = "delete from t_role_table_privilege where role_id = ? and datasource_name=? and mode_name=? and table_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Copies the first three parts of a split key into a new ArrayList. Callers then add to it or
     * insert at index 0 freely, because each call returns a fresh list. Fewer than three parts
     * throws ArrayIndexOutOfBoundsException, and any extra parts are ignored.
     */
    private List buildParams3(String[] names) {
        List params = new ArrayList();
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        return params;
    }

    /**
     * Four-part version of buildParams3, used for field-level keys of the form
     * datasource,schema,table,field. It needs at least four parts.
     */
    private List buildParams4(String[] names) {
        List params = new ArrayList();
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        params.add(names[3]);
        return params;
    }

    /**
     * Two-part version, used for dataset keys of the form datasource,dataset. It needs at least
     * two parts.
     */
    private List buildParams2(String[] names) {
        List params = new ArrayList();
        params.add(names[0]);
        params.add(names[1]);
        return params;
    }

    /**
     * Organization form of setTablePriUser. The org id and accNum are concatenated, so the select,
     * update and insert each bind only datasource, schema and table, in that order.
     */
    public void setTablePriOrg(int org, String tableName, int accNum)
            throws Exception {
        String[] names = tableName.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        String qSql = "select privilege_symbol from t_org_table_privilege where org_id="
                + org
                + " and datasource_name=? and mode_name=? and table_name=?";

        List params = buildParams3(names);
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_org_table_privilege set privilege_symbol="
                    + accNum
                    + " where org_id="
                    + org
                    + " and datasource_name=? and mode_name=? and table_name=?";

            params = buildParams3(names);
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_org_table_privilege (org_id,datasource_name,mode_name,table_name,privilege_symbol) values ("
                    + org + ",?,?,?," + accNum + ")";
            params = buildParams3(names);
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Role form of setTablePriUser. Since both the role id and accNum are in the SQL text, the
     * single key list from the select is passed unchanged to the update or the insert.
     */
    public void setTablePriRole(int role, String tableName, int accNum)
            throws Exception {
        String[] names = tableName.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        String qSql = "select privilege_symbol from t_role_table_privilege where role_id='"
                + role
                + "'"
                + " and datasource_name=? and mode_name=? and table_name=?";
        List params = buildParams3(names);
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_role_table_privilege set privilege_symbol="
                    + accNum
                    + " where role_id='"
                    + role
                    + "'"
                    + " and datasource_name=? and mode_name=? and table_name=?";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_role_table_privilege (role_id,datasource_name,mode_name,table_name,privilege_symbol) values ("
                    + role + ",?,?,?," + accNum + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Deletes one user's privilege row on one table field and returns the affected count.
     * fieldNames is datasource,schema,table,field and needs all four parts. The schema part gets
     * the same "null" mapping as the field setters.
     */
    public int deleteTableFieldPriUser(String selectedUser, String fieldNames)
            throws SQLException {
        String[] names = fieldNames.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        List params = new ArrayList();
        params.add(selectedUser);
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        params.add(names[3]);
        String sql = "delete from t_user_table_field_privilege where user_id = ? and datasource_name=? and mode_name=? and  table_name=? and field_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Role form of deleteTableFieldPriUser, binding the role id as a String ahead of the four key
     * parts.
     */
    public int deleteTableFieldPriRole(String selectedRole, String fieldNames)
            throws SQLException {
        String[] names = fieldNames.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        List params = new ArrayList();
        params.add(selectedRole);
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        params.add(names[3]);
        String sql = "delete from t_role_table_field_privilege where role_id = ? and datasource_name=? and mode_name=? and  table_name=? and field_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Organization form of deleteTableFieldPriUser. It uses the same five-value parameter order
     * and returns the affected count.
     */
    public int deleteTableFieldPriOrg(String selectedOrg, String fieldNames)
            throws SQLException {
        String[] names = fieldNames.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        List params = new ArrayList();
        params.add(selectedOrg);
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        params.add(names[3]);
        String sql = "delete from t_org_table_field_privilege where org_id = ? and datasource_name=? and mode_name=? and  table_name=? and field_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Sets accNum on every listed table field for every user. Entries are separated by ';' and
     * each has the form datasource,schema,table,field. The same U×T select-and-write pattern and
     * nested finally closing as setTablePriAllUser apply.
     */
    public void setTableFieldsPriAllUser(String fieldNames, int accNum)
            throws Exception {
        String selectSql = "select user_id from t_user";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] fields = fieldNames.split(";");
        while (rs.next()) {
            String user_id = rs.getString(1);
            for (int i = 0; i < fields.length; i++) {
                String[] names = fields[i].split(",");
                if ("null".equals(names[1])) {
                    names[1] = "全部";
                }
                String qSql = "select privilege_symbol from t_user_table_field_privilege where user_id=?"
                        + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
                // The list is built as three parts plus names[3], then the user goes in front. For
                // example, user "u1" and "ds,null,t,f" give [u1, ds, 全部, t, f]. That five-value
                // order fits the select, the update and the insert alike.
                List params = buildParams3(names);
                params.add(names[3]);
                params.add(0, user_id);
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_user_table_field_privilege set privilege_symbol="
                            + accNum
                            + " where user_id=?"
                            + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_user_table_field_privilege (user_id,datasource_name,mode_name,table_name,field_name,privilege_symbol) values ("
                            + "?,?,?,?,?," + accNum + ")";
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Organization form of setTableFieldsPriAllUser. Each org_id from t_org is concatenated into
     * the statements and four name parts are bound.
     */
    public void setTableFieldsPriAllOrg(String fieldNames, int accNum)
            throws Exception {
        String selectSql = "select org_id from t_org";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] fields = fieldNames.split(";");
        while (rs.next()) {
            int org_id = rs.getInt(1);
            for (int i = 0; i < fields.length; i++) {
                String[] names = fields[i].split(",");
                if ("null".equals(names[1])) {
                    names[1] = "全部";
                }
                String qSql = "select privilege_symbol from t_org_table_field_privilege where org_id="
                        + org_id
                        + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
                // buildParams3 plus names[3] gives the same four values as buildParams4. This list
                // is then reused unchanged for the write.
                List params = buildParams3(names);
                params.add(names[3]);
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_org_table_field_privilege set privilege_symbol="
                            + accNum
                            + " where org_id="
                            + org_id
                            + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_org_table_field_privilege (org_id,datasource_name,mode_name,table_name,field_name,privilege_symbol) values ("
                            + org_id + ",?,?,?,?," + accNum + ")";
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Role form of setTableFieldsPriAllUser. buildParams4 supplies the four bound key parts, and
     * the role id is concatenated into each statement.
     */
    public void setTableFieldsPriAllRole(String fieldNames, int accNum)
            throws Exception {
        String selectSql = "select role_id from t_role";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] fields = fieldNames.split(";");
        while (rs.next()) {
            int role_id = rs.getInt(1);
            for (int i = 0; i < fields.length; i++) {
                String[] names = fields[i].split(",");
                if ("null".equals(names[1])) {
                    names[1] = "全部";
                }
                String qSql = "select privilege_symbol from t_role_table_field_privilege where role_id="
                        + role_id
                        + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
                List params = buildParams4(names);
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_role_table_field_privilege set privilege_symbol="
                            + accNum
                            + " where role_id="
                            + role_id
                            + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_role_table_field_privilege (role_id,datasource_name,mode_name,table_name,field_name,privilege_symbol) values ("
                            + role_id + ",?,?,?,?," + accNum + ")";
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Upserts one user's privilege value on one table field. The list becomes [user, datasource,
     * schema, table, field] and serves all three statements, because accNum is concatenated into
     * the update and the insert.
     */
    public void setTableFieldPriUser(String user, String fieldName, int accNum)
            throws Exception {
        String[] names = fieldName.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        String qSql = "select privilege_symbol from t_user_table_field_privilege where user_id=?"
                + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
        List params = buildParams4(names);
        params.add(0, user);
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_user_table_field_privilege set privilege_symbol="
                    + accNum
                    +

                    " where user_id=?"
                    +

                    " and datasource_name=? and mode_name=? and table_name=? and field_name=? ";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_user_table_field_privilege (user_id,datasource_name,mode_name,table_name,field_name,privilege_symbol) values ("
                    + "?,?,?,?,?,"
                    + accNum
                    + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Organization form of setTableFieldPriUser. The org id and accNum are in the SQL text, and
     * the four name parts are bound in every statement.
     */
    public void setTableFieldPriOrg(int org, String fieldName, int accNum)
            throws Exception {
        String[] names = fieldName.split(",");

        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        List params = buildParams4(names);

        String qSql = "select privilege_symbol from t_org_table_field_privilege where org_id="
                + org
                + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_org_table_field_privilege set privilege_symbol="
                    + accNum
                    + " where org_id="
                    + org
                    + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_org_table_field_privilege (org_id,datasource_name,mode_name,table_name,field_name,privilege_symbol) values ("
                    + org + ",?,?,?,?," + accNum + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Role form of setTableFieldPriUser. Despite the parameter name, tableName must carry four
     * parts, datasource,schema,table,field, because buildParams4 reads index 3.
     */
    public void setTableFieldPriRole(int role, String tableName, int accNum)
            throws Exception {
        String[] names = tableName.split(",");
        if ("null".equals(names[1])) {
            names[1] = "全部";
        }
        List params = buildParams4(names);
        String qSql = "select privilege_symbol from t_role_table_field_privilege where role_id="
                + role
                + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_role_table_field_privilege set privilege_symbol="
                    + accNum
                    + " where role_id="
                    + role
                    + " and datasource_name=? and mode_name=? and table_name=? and field_name=?";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_role_table_field_privilege (role_id,datasource_name,mode_name,table_name,field_name,privilege_symbol) values ("
                    + role + ",?,?,?,?," + accNum + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Sets accNum on every listed dataset for every user. Entries are separated by ';' and each
     * has the form datasource,dataset. The list becomes [user, datasource, dataset] and is reused
     * for the select and the write. Result sets close in nested finally blocks.
     */
    public void setDatasetPriAllUser(String datasetNames, int accNum)
            throws Exception {
        String selectSql = "select user_id from t_user";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] tables = datasetNames.split(";");
        while (rs.next()) {
            String user_id = rs.getString(1);
            for (int i = 0; i < tables.length; i++) {
                String[] names = tables[i].split(",");
                // Here names[1] is the dataset name, so an entry whose dataset part is the text
                // "null" is stored under "全部". The single-target setDatasetPriUser passes the name
                // through unchanged.
                if ("null".equals(names[1])) {
                    names[1] = "全部";
                }

                List params = buildParams2(names);
                params.add(0, user_id);
                String qSql = "select privilege_symbol from t_user_dataset_privilege where user_id=?"
                        + " and datasource_name=? and dataset_name=?";
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_user_dataset_privilege set privilege_symbol="
                            + accNum
                            + " where user_id=?"
                            + " and datasource_name=? and dataset_name=?";
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_user_dataset_privilege (user_id,datasource_name,dataset_name,privilege_symbol) values ("
                            + "?,?,?," + accNum + ")";
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Organization form of setDatasetPriAllUser. org_id is concatenated into the statements and
     * the two name parts are bound.
     */
    public void setDatasetPriAllOrg(String datasetNames, int accNum)
            throws Exception {
        String selectSql = "select org_id from t_org";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] tables = datasetNames.split(";");
        while (rs.next()) {
            int org_id = rs.getInt(1);
            for (int i = 0; i < tables.length; i++) {
                String[] names = tables[i].split(",");
                if ("null".equals(names[1])) {
                    names[1] = "全部";
                }

                List params = buildParams2(names);
                String qSql = "select privilege_symbol from t_org_dataset_privilege where org_id="
                        + org_id
                        + " and datasource_name=? and dataset_name=?";
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_org_dataset_privilege set privilege_symbol="
                            + accNum
                            + " where org_id="
                            + org_id
                            + " and datasource_name=? and dataset_name=?";
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_org_dataset_privilege (org_id,datasource_name,dataset_name,privilege_symbol) values ("
                            + org_id + ",?,?," + accNum + ")";
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Role form of setDatasetPriAllUser. role_id is concatenated and the two-part key list from
     * buildParams2 is reused for the write.
     */
    public void setDatasetPriAllRole(String datasetNames, int accNum)
            throws Exception {
        String selectSql = "select role_id from t_role";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] tables = datasetNames.split(";");
        while (rs.next()) {
            int role_id = rs.getInt(1);
            for (int i = 0; i < tables.length; i++) {
                String[] names = tables[i].split(",");
                if ("null".equals(names[1])) {
                    names[1] = "全部";
                }
                List params = buildParams2(names);
                String qSql = "select privilege_symbol from t_role_dataset_privilege where role_id='"
                        + role_id
                        + "'"
                        + " and datasource_name=? and dataset_name=?";
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_role_dataset_privilege set privilege_symbol="
                            + accNum
                            + " where role_id='"
                            + role_id
                            + "'"
                            + " and datasource_name=? and dataset_name=?";
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_role_dataset_privilege (role_id,datasource_name,dataset_name,privilege_symbol) values ("
                            + role_id + ",?,?," + accNum + ")";
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Upserts one user's privilege value on one dataset. datasetName is datasource,dataset and is
     * used as given, with no "null" mapping. The list [user, datasource, dataset] fits the select,
     * the update and the insert.
     */
    public void setDatasetPriUser(String user, String datasetName, int accNum)
            throws Exception {
        String[] names = datasetName.split(",");
        String qSql = "select privilege_symbol from t_user_dataset_privilege where user_id=?"
                + " and datasource_name=? and dataset_name=?";
        List params = buildParams2(names);
        params.add(0, user);
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_user_dataset_privilege set privilege_symbol="
                    + accNum
                    + " where user_id=?"
                    + " and datasource_name=? and dataset_name=?";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_user_dataset_privilege (user_id,datasource_name,dataset_name,privilege_symbol) values ("
                    + "?,?,?," + accNum + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Deletes one user's dataset privilege row and returns the affected count. datasetName needs
     * at least two comma parts.
     */
    public int deleteDatasetPriUser(String selectedUser, String datasetName)
            throws SQLException {
        String[] names = datasetName.split(",");
        List params = new ArrayList();
        params.add(selectedUser);
        params.add(names[0]);
        params.add(names[1]);
        String sql = "delete from t_user_dataset_privilege where user_id = ? and datasource_name=? and dataset_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Organization form of deleteDatasetPriUser, binding the org id as a String first.
     */
    public int deleteDatasetPriOrg(String selectedOrg, String datasetName)
            throws SQLException {
        String[] names = datasetName.split(",");
        List params = new ArrayList();
        params.add(selectedOrg);
        params.add(names[0]);
        params.add(names[1]);
        String sql = "delete from t_org_dataset_privilege where org_id = ?  and datasource_name=? and dataset_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Role form of deleteDatasetPriUser, binding the role id as a String first.
     */
    public int deleteDatasetPriRole(String selectedRole, String datasetName)
            throws SQLException {
        String[] names = datasetName.split(",");
        List params = new ArrayList();
        params.add(selectedRole);
        params.add(names[0]);
        params.add(names[1]);
        String sql = "delete from t_role_dataset_privilege where role_id = ? and datasource_name=? and dataset_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Organization form of setDatasetPriUser. The org id and accNum are concatenated, so the two
     * name parts are the only bound values in all three statements.
     */
    public void setDatasetPriOrg(int org, String datasetName, int accNum)
            throws Exception {
        String[] names = datasetName.split(",");

        List params = buildParams2(names);
        String qSql = "select privilege_symbol from t_org_dataset_privilege where org_id="
                + org
                + " and datasource_name=? and dataset_name=?";
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_org_dataset_privilege set privilege_symbol="
                    + accNum
                    + " where org_id="
                    + org
                    + " and datasource_name=? and dataset_name=?";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_org_dataset_privilege (org_id,datasource_name,dataset_name,privilege_symbol) values ("
                    + org + ",?,?," + accNum + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Role form of setDatasetPriUser, with the same two-value key list shared by the select, the
     * update and the insert.
     */
    public void setDatasetPriRole(int role, String datasetName, int accNum)
            throws Exception {
        String[] names = datasetName.split(",");
        List params = buildParams2(names);
        String qSql = "select privilege_symbol from t_role_dataset_privilege where role_id='"
                + role + "'" + " and datasource_name=? and dataset_name=?";
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_role_dataset_privilege set privilege_symbol="
                    + accNum
                    + " where role_id='"
                    + role
                    + "'"
                    + " and datasource_name=? and dataset_name=?";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_role_dataset_privilege (role_id,datasource_name,dataset_name,privilege_symbol) values ("
                    + role + ",?,?," + accNum + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Sets accNum on every listed dataset field for every user. Entries are separated by ';' and
     * each has the form datasource,dataset,field, with no "null" mapping. The list [user,
     * datasource, dataset, field] serves all three statements. Closing follows the nested finally
     * pattern.
     */
    public void setDatasetFieldsPriAllUser(String fieldNames, int accNum)
            throws Exception {
        String selectSql = "select user_id from t_user";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] fields = fieldNames.split(";");
        while (rs.next()) {
            String user_id = rs.getString(1);
            for (int i = 0; i < fields.length; i++) {
                String[] names = fields[i].split(",");
                List params = buildParams3(names);
                params.add(0, user_id);
                String qSql = "select privilege_symbol from t_user_dataset_field_privilege where user_id=?"
                        + " and datasource_name=? and dataset_name=? and field_name=?";
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_user_dataset_field_privilege set privilege_symbol="
                            + accNum
                            + " where user_id=?"
                            + " and datasource_name=? and dataset_name=? and field_name=?";
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_user_dataset_field_privilege (user_id,datasource_name,dataset_name,field_name,privilege_symbol) values ("
                            + "?,?,?,?," + accNum + ")";
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Deletes one user's dataset-field privilege row and returns the affected count. Despite the
     * parameter name, the string must hold three parts: datasource,dataset,field.
     */
    public int deleteDatasetFieldPriUser(String selectedUser, String datasetName)
            throws SQLException {
        String[] names = datasetName.split(",");
        List params = new ArrayList();
        params.add(selectedUser);
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        String sql = "delete from t_user_dataset_field_privilege where user_id = ? and datasource_name=? and dataset_name=? and  field_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Organization form of deleteDatasetFieldPriUser. It takes the same three-part key, bound
     * after the org id.
     */
    public int deleteDatasetFieldPriOrg(String selectedOrg, String datasetName)
            throws SQLException {
        String[] names = datasetName.split(",");
        List params = new ArrayList();
        params.add(selectedOrg);
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        String sql = "delete from t_org_dataset_field_privilege where org_id = ? and datasource_name=? and dataset_name=? and  field_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Role form of deleteDatasetFieldPriUser. It takes the same three-part key, bound after the
     * role id.
     */
    public int deleteDatasetFieldPriRole(String selectedRole, String datasetName)
            throws SQLException {
        String[] names = datasetName.split(",");
        List params = new ArrayList();
        params.add(selectedRole);
        params.add(names[0]);
        params.add(names[1]);
        params.add(names[2]);
        String sql = "delete from t_role_dataset_field_privilege where role_id = ? and datasource_name=? and dataset_name=? and  field_name=?";
        int num = this.dba.executeUpdate(sql, params);
        return num;
    }

    /**
     * Organization form of setDatasetFieldsPriAllUser. Each org_id is concatenated into the
     * statements and three name parts are bound.
     */
    public void setDatasetFieldsPriAllOrg(String fieldNames, int accNum)
            throws Exception {
        String selectSql = "select org_id from t_org";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] fields = fieldNames.split(";");
        while (rs.next()) {
            int org_id = rs.getInt(1);
            for (int i = 0; i < fields.length; i++) {
                String[] names = fields[i].split(",");
                List params = buildParams3(names);
                String qSql = "select privilege_symbol from t_org_dataset_field_privilege where org_id="
                        + org_id
                        + " and datasource_name=? and dataset_name=? and field_name=?";
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_org_dataset_field_privilege set privilege_symbol="
                            + accNum
                            + " where org_id="
                            + org_id
                            + " and datasource_name=? and dataset_name=? and field_name=?";
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_org_dataset_field_privilege (org_id,datasource_name,dataset_name,field_name,privilege_symbol) values ("
                            + org_id + ",?,?,?," + accNum + ")";
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Role form of setDatasetFieldsPriAllUser. Each role_id is concatenated into the statements
     * and three name parts are bound.
     */
    public void setDatasetFieldsPriAllRole(String fieldNames, int accNum)
            throws Exception {
        String selectSql = "select role_id from t_role";
        ResultSet rs = this.dba.executeQuery(selectSql);
        try {
        String[] fields = fieldNames.split(";");
        while (rs.next()) {
            int role_id = rs.getInt(1);
            for (int i = 0; i < fields.length; i++) {
                String[] names = fields[i].split(",");
                List params = buildParams3(names);
                String qSql = "select privilege_symbol from t_role_dataset_field_privilege where role_id="
                        + role_id
                        + " and datasource_name=? and dataset_name=? and field_name=?";
                ResultSet rs1 = this.dba.executeQuery(qSql, params);
                try {
                if (rs1.next()) {
                    String updateSql = "update t_role_dataset_field_privilege set privilege_symbol="
                            + accNum
                            + " where role_id="
                            + role_id
                            + " and datasource_name=? and dataset_name=? and field_name=?";
                    this.dba.executeUpdate(updateSql, params);
                } else {
                    String insertSql = "insert into t_role_dataset_field_privilege (role_id,datasource_name,dataset_name,field_name,privilege_symbol) values ("
                            + role_id + ",?,?,?," + accNum + ")";
                    this.dba.executeUpdate(insertSql, params);
                }
                } finally {
                    rs1.close();
                }
            }
        }
        } finally {
            rs.close();
        }
    }

    /**
     * Upserts one user's privilege value on one dataset field. The list [user, datasource,
     * dataset, field] is shared by the select and whichever write follows.
     */
    public void setDatasetFieldPriUser(String user, String fieldName,
            int accNum) throws Exception {
        String[] names = fieldName.split(",");
        List params = buildParams3(names);
        params.add(0, user);
        String qSql = "select privilege_symbol from t_user_dataset_field_privilege where user_id=?"
                + " and datasource_name=? and dataset_name=? and field_name=?";
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_user_dataset_field_privilege set privilege_symbol="
                    + accNum
                    + " where user_id=?"
                    + " and datasource_name=? and dataset_name=? and field_name=?";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_user_dataset_field_privilege (user_id,datasource_name,dataset_name,field_name,privilege_symbol) values ("
                    + "?,?,?,?," + accNum + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Organization form of setDatasetFieldPriUser. The org id and accNum are in the SQL text, and
     * three name parts are bound.
     */
    public void setDatasetFieldPriOrg(int org, String fieldName, int accNum)
            throws Exception {
        String[] names = fieldName.split(",");
        List params = buildParams3(names);
        String qSql = "select privilege_symbol from t_org_dataset_field_privilege where org_id="
                + org
                + " and datasource_name=? and dataset_name=? and field_name=?";
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_org_dataset_field_privilege set privilege_symbol="
                    + accNum
                    + " where org_id="
                    + org
                    + " and datasource_name=? and dataset_name=? and field_name=?";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_org_dataset_field_privilege (org_id,datasource_name,dataset_name,field_name,privilege_symbol) values ("
                    + org + ",?,?,?," + accNum + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Role form of setDatasetFieldPriUser. tableName must hold datasource,dataset,field.
     */
    public void setDatasetFieldPriRole(int role, String tableName, int accNum)
            throws Exception {
        String[] names = tableName.split(",");
        List params = buildParams3(names);
        String qSql = "select privilege_symbol from t_role_dataset_field_privilege where role_id="
                + role
                + " and datasource_name=? and dataset_name=? and field_name=?";
        ResultSet rs1 = this.dba.executeQuery(qSql, params);
        if (rs1.next()) {
            String updateSql = "update t_role_dataset_field_privilege set privilege_symbol="
                    + accNum
                    + " where role_id="
                    + role
                    + " and datasource_name=? and dataset_name=? and field_name=?";
            this.dba.executeUpdate(updateSql, params);
        } else {
            String insertSql = "insert into t_role_dataset_field_privilege (role_id,datasource_name,dataset_name,field_name,privilege_symbol) values ("
                    + role + ",?,?,?," + accNum + ")";
            this.dba.executeUpdate(insertSql, params);
        }
        rs1.close();
    }

    /**
     * Applies one value to several targets of one user. tables holds ';'-separated entries, each
     * starting with a type prefix. For example, "source_ds1;table_ds1,null,t1" calls
     * setDataSourcePriUser(user, "ds1", accNum) and then setTablePriUser with "ds1,null,t1".
     * Entries with no recognized prefix are skipped.
     */
    public void setUserPrivilete(String user, int accNum, String tables)
            throws Exception {
        String[] tableArr = tables.split(";");
        for (int i = 0; i < tableArr.length; i++) {
            String name = tableArr[i];
            if (name.indexOf("source_") == 0) {
                // 7 is the length of "source_". The other branches strip 8 ("dataset_"), 6
                // ("table_"), 9 ("setfield_") and 11 ("tablefield_") characters in the same way.
                name = name.substring(7, name.length());
                setDataSourcePriUser(user, name, accNum);
            } else if (name.indexOf("dataset_") == 0) {
                name = name.substring(8, name.length());
                setDatasetPriUser(user, name, accNum);
            } else if (name.indexOf("table_") == 0) {
                name = name.substring(6, name.length());
                // The excluded values are the eight odd numbers from 17 to 31, and any of them is
                // stored as 17. Otherwise -1 is kept, and every other value, 0 included, is stored
                // as 1. For example, 23 becomes 17, 5 becomes 1 and -1 stays -1.
                if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                        && (accNum != 23) && (accNum != 25) && (accNum != 27)
                        && (accNum != 29) && (accNum != 31)) {
                    if (accNum == -1) {
                        setTablePriUser(user, name, -1);
                    } else {
                        setTablePriUser(user, name, 1);
                    }
                } else {
                    setTablePriUser(user, name, 17);
                }
            } else if (name.indexOf("setfield_") == 0) {
                name = name.substring(9, name.length());
                setDatasetFieldPriUser(user, name, accNum);
            } else if (name.indexOf("tablefield_") == 0) {
                name = name.substring(11, name.length());
                setTableFieldPriUser(user, name, accNum);
            }
        }
    }

    /**
     * Role form of setUserPrivilete. It handles only the "source_", "dataset_" and "table_"
     * prefixes, so "setfield_" and "tablefield_" entries are skipped here. Table values are
     * rewritten by the same rule: the odd values 17 to 31 become 17, -1 stays, and all else
     * becomes 1.
     */
    public void setRolePrivilete(int role, int accNum, String tables)
            throws Exception {
        String[] tableArr = tables.split(";");
        for (int i = 0; i < tableArr.length; i++) {
            String name = tableArr[i];
            if (name.indexOf("source_") == 0) {
                name = name.substring(7, name.length());
                setDataSourcePriRole(role, name, accNum);
            } else if (name.indexOf("dataset_") == 0) {
                name = name.substring(8, name.length());
                setDatasetPriRole(role, name, accNum);
            } else if (name.indexOf("table_") == 0) {
                name = name.substring(6, name.length());
                if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                        && (accNum != 23) && (accNum != 25) && (accNum != 27)
                        && (accNum != 29) && (accNum != 31)) {
                    if (accNum == -1) {
                        setTablePriRole(role, name, -1);
                    } else {
                        setTablePriRole(role, name, 1);
                    }
                } else {
                    setTablePriRole(role, name, 17);
                }
            }
        }
    }

    /**
     * Organization form of setRolePrivilete. It has the same three prefixes and the same rewriting
     * of table values, with the org id passed as an int.
     */
    public void setOrgPrivilete(int org, int accNum, String tables)
            throws Exception {
        String[] tableArr = tables.split(";");
        for (int i = 0; i < tableArr.length; i++) {
            String name = tableArr[i];
            if (name.indexOf("source_") == 0) {
                name = name.substring(7, name.length());
                setDataSourcePriOrg(org, name, accNum);
            } else if (name.indexOf("dataset_") == 0) {
                name = name.substring(8, name.length());
                setDatasetPriOrg(org, name, accNum);
            } else if (name.indexOf("table_") == 0) {
                name = name.substring(6, name.length());
                if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                        && (accNum != 23) && (accNum != 25) && (accNum != 27)
                        && (accNum != 29) && (accNum != 31)) {
                    if (accNum == -1) {
                        setTablePriOrg(org, name, -1);
                    } else {
                        setTablePriOrg(org, name, 1);
                    }
                } else {
                    setTablePriOrg(org, name, 17);
                }
            }
        }
    }

    /**
     * Applies a value to a single prefixed entry of one user. Entries with no recognized prefix do
     * nothing. Data-source and dataset values pass through unchanged. For table, "setfield_" and
     * "tablefield_" entries, the odd values 17 to 31 become 17, -1 and 1 are kept, and every other
     * value becomes 0. So 5 is stored as 0 here but as 1 by setUserPrivilete.
     */
    public void setUserPrivileteOne(String user, int accNum, String table)
            throws Exception {
        if (table.indexOf("source_") == 0) {
            table = table.substring(7, table.length());
            setDataSourcePriUser(user, table, accNum);
        } else if (table.indexOf("dataset_") == 0) {
            table = table.substring(8, table.length());
            setDatasetPriUser(user, table, accNum);
        } else if (table.indexOf("table_") == 0) {
            table = table.substring(6, table.length());
            if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                    && (accNum != 23) && (accNum != 25) && (accNum != 27)
                    && (accNum != 29) && (accNum != 31)) {
                if (accNum == -1) {
                    setTablePriUser(user, table, -1);
                } else if (accNum == 1) {
                    setTablePriUser(user, table, 1);
                } else if (accNum == 0) {
                    setTablePriUser(user, table, 0);
                } else {
                    // Any value that is not -1, 0, 1 or one of the odd values 17 to 31 ends here,
                    // stored as 0, the same as the explicit 0 branch above.
                    setTablePriUser(user, table, 0);
                }
            } else {
                setTablePriUser(user, table, 17);
            }
        } else if (table.indexOf("setfield_") == 0) {
            table = table.substring(9, table.length());
            if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                    && (accNum != 23) && (accNum != 25) && (accNum != 27)
                    && (accNum != 29) && (accNum != 31)) {
                if (accNum == -1) {
                    setDatasetFieldPriUser(user, table, -1);
                } else if (accNum == 1) {
                    setDatasetFieldPriUser(user, table, 1);
                } else if (accNum == 0) {
                    setDatasetFieldPriUser(user, table, 0);
                } else {
                    setDatasetFieldPriUser(user, table, 0);
                }
            } else {
                setDatasetFieldPriUser(user, table, 17);
            }
        } else if (table.indexOf("tablefield_") == 0) {
            table = table.substring(11, table.length());
            if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                    && (accNum != 23) && (accNum != 25) && (accNum != 27)
                    && (accNum != 29) && (accNum != 31)) {
                if (accNum == -1) {
                    setTableFieldPriUser(user, table, -1);
                } else if (accNum == 1) {
                    setTableFieldPriUser(user, table, 1);
                } else if (accNum == 0) {
                    setTableFieldPriUser(user, table, 0);
                } else {
                    setTableFieldPriUser(user, table, 0);
                }
            } else {
                setTableFieldPriUser(user, table, 17);
            }
        }
    }

    /**
     * Role form of setUserPrivileteOne. It follows the same five prefixes and the same mapping,
     * where the odd values 17 to 31 become 17, -1 and 1 are kept, and everything else becomes 0.
     */
    public void setRolePrivileteOne(int role, int accNum, String table)
            throws Exception {
        if (table.indexOf("source_") == 0) {
            table = table.substring(7, table.length());
            setDataSourcePriRole(role, table, accNum);
        } else if (table.indexOf("dataset_") == 0) {
            table = table.substring(8, table.length());
            setDatasetPriRole(role, table, accNum);
        } else if (table.indexOf("table_") == 0) {
            table = table.substring(6, table.length());
            if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                    && (accNum != 23) && (accNum != 25) && (accNum != 27)
                    && (accNum != 29) && (accNum != 31)) {
                if (accNum == -1) {
                    setTablePriRole(role, table, -1);
                } else if (accNum == 1) {
                    setTablePriRole(role, table, 1);
                } else if (accNum == 0) {
                    setTablePriRole(role, table, 0);
                } else {
                    setTablePriRole(role, table, 0);
                }
            } else {
                setTablePriRole(role, table, 17);
            }
        } else if (table.indexOf("setfield_") == 0) {
            table = table.substring(9, table.length());
            if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                    && (accNum != 23) && (accNum != 25) && (accNum != 27)
                    && (accNum != 29) && (accNum != 31)) {
                if (accNum == -1) {
                    setDatasetFieldPriRole(role, table, -1);
                } else if (accNum == 1) {
                    setDatasetFieldPriRole(role, table, 1);
                } else if (accNum == 0) {
                    setDatasetFieldPriRole(role, table, 0);
                } else {
                    setDatasetFieldPriRole(role, table, 0);
                }
            } else {
                setDatasetFieldPriRole(role, table, 17);
            }
        } else if (table.indexOf("tablefield_") == 0) {
            table = table.substring(11, table.length());
            if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                    && (accNum != 23) && (accNum != 25) && (accNum != 27)
                    && (accNum != 29) && (accNum != 31)) {
                if (accNum == -1) {
                    setTableFieldPriRole(role, table, -1);
                } else if (accNum == 1) {
                    setTableFieldPriRole(role, table, 1);
                } else if (accNum == 0) {
                    setTableFieldPriRole(role, table, 0);
                } else {
                    setTableFieldPriRole(role, table, 0);
                }
            } else {
                setTableFieldPriRole(role, table, 17);
            }
        }
    }

    /**
     * Organization form of the single-entry dispatch. Unlike the user and role forms, table and
     * field values pass through unchanged, except that the odd values 17 to 31 become 17, so 5 is
     * stored as 5.
     */
    public void setOrgPrivileteOne(int org, int accNum, String table)
            throws Exception {
        if (table.indexOf("source_") == 0) {
            table = table.substring(7, table.length());
            setDataSourcePriOrg(org, table, accNum);
        } else if (table.indexOf("dataset_") == 0) {
            table = table.substring(8, table.length());
            setDatasetPriOrg(org, table, accNum);
        } else if (table.indexOf("table_") == 0) {
            table = table.substring(6, table.length());
            if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                    && (accNum != 23) && (accNum != 25) && (accNum != 27)
                    && (accNum != 29) && (accNum != 31)) {
                setTablePriOrg(org, table, accNum);
            } else {
                setTablePriOrg(org, table, 17);
            }
        } else if (table.indexOf("setfield_") == 0) {
            table = table.substring(9, table.length());
            if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                    && (accNum != 23) && (accNum != 25) && (accNum != 27)
                    && (accNum != 29) && (accNum != 31)) {
                setDatasetFieldPriOrg(org, table, accNum);
            } else {
                setDatasetFieldPriOrg(org, table, 17);
            }
        } else if (table.indexOf("tablefield_") == 0) {
            table = table.substring(11, table.length());
            if ((accNum != 17) && (accNum != 19) && (accNum != 21)
                    && (accNum != 23) && (accNum != 25) && (accNum != 27)
                    && (accNum != 29) && (accNum != 31)) {
                setTableFieldPriOrg(org, table, accNum);
            } else {
                setTableFieldPriOrg(org, table, 17);
            }
        }
    }

    /**
     * Sets or clears a user's row filter on one table. table is datasource,schema,table and is
     * used without the "null" mapping. A non-empty filter is updated or inserted. An empty filter
     * deletes the existing row, or does nothing when no row exists.
     */
    public void setUserDataPri(String user, String table, String filter)
            throws Exception {
        String[] tables = table.split(",");
        List params = buildParams3(tables);
        params.add(0, user);

        String selectSql = "select filtrate from t_user_data_privilege where user_id=?"
                + " and datasource_name=? and mode_name=? and table_name=?";
        ResultSet rs = this.dba.executeQuery(selectSql, params);
        if (rs.next()) {
            // A null filter is not equal to "", so it takes the non-empty path and is written as
            // null.
            if (!"".equals(filter)) {
                String updateSql = "update t_user_data_privilege set filtrate=? where user_id=?"
                        + " and datasource_name=? and mode_name=? and table_name=?";
                List params2 = new ArrayList();
                // The filter goes first because the update's first placeholder is filtrate=?. The
                // four key values follow.
                params2.add(filter);
                params2.addAll(params);
                this.dba.executeUpdate(updateSql, params2);
            } else {
                String updateSql = "delete from t_user_data_privilege where user_id=?"
                        + " and datasource_name=? and mode_name=? and table_name=?";
                this.dba.executeUpdate(updateSql, params);
            }
        } else if (!"".equals(filter)) {
            String insertSql = "insert into t_user_data_privilege (user_id,datasource_name,mode_name,table_name,filtrate) values ("
                    + "?,?,?,?,?)";
            List params2 = new ArrayList();
            params2.addAll(params);
            params2.add(filter);
            this.dba.executeUpdate(insertSql, params2);
        }
        // Closed only after the write returns normally.
        rs.close();
    }

    /**
     * Organization form of setUserDataPri. The org id is concatenated, so the key list has three
     * values, and the filter is placed first for the update and last for the insert.
     */
    public void setOrgDataPri(int org, String table, String filter)
            throws Exception {
        String[] tables = table.split(",");
        List params = buildParams3(tables);

        String selectSql = "select filtrate from t_org_data_privilege where org_id="
                + org + " and datasource_name=? and mode_name=? and table_name=?";
        ResultSet rs = this.dba.executeQuery(selectSql, params);
        if (rs.next()) {
            if (!"".equals(filter)) {
                String updateSql = "update t_org_data_privilege set filtrate=? where org_id="
                        + org
                        + " and datasource_name=? and mode_name=? and table_name=?";
                List params2 = new ArrayList();
                params2.add(filter);
                params2.addAll(params);
                this.dba.executeUpdate(updateSql, params2);
            } else {
                String updateSql = "delete from t_org_data_privilege where org_id="
                        + org
                        + " and datasource_name=? and mode_name=? and table_name=?";
                this.dba.executeUpdate(updateSql, params);
            }
        } else if (!"".equals(filter)) {
            String insertSql = "insert into t_org_data_privilege (org_id,datasource_name,mode_name,table_name,filtrate) values ("
                    + org + ",?,?,?,?)";
            List params2 = new ArrayList();
            params2.addAll(params);
            params2.add(filter);
            this.dba.executeUpdate(insertSql, params2);
        }
        rs.close();
    }

    /**
     * Role form of setUserDataPri. It follows the same empty-filter rule: delete an existing row,
     * or write nothing when no row exists.
     */
    public void setRoleDataPri(int role, String table, String filter)
            throws Exception {
        String[] tables = table.split(",");
        List params = buildParams3(tables);

        String selectSql = "select filtrate from t_role_data_privilege where role_id="
                + role + " and datasource_name=? and mode_name=? and table_name=?";
        ResultSet rs = this.dba.executeQuery(selectSql, params);
        if (rs.next()) {
            if (!"".equals(filter)) {
                String updateSql = "update t_role_data_privilege set filtrate=? where role_id="
                        + role
                        + " and datasource_name=? and mode_name=? and table_name=?";
                List params2 = new ArrayList();
                params2.add(filter);
                params2.addAll(params);
                this.dba.executeUpdate(updateSql, params2);
            } else {
                String updateSql = "delete from t_role_data_privilege where role_id="
                        + role
                        + " and datasource_name=? and mode_name=? and table_name=?";
                this.dba.executeUpdate(updateSql, params);
            }
        } else if (!"".equals(filter)) {
            String insertSql = "insert into t_role_data_privilege (role_id,datasource_name,mode_name,table_name,filtrate) values ("
                    + role + ",?,?,?,?)";
            List params2 = new ArrayList();
            params2.addAll(params);
            params2.add(filter);
            this.dba.executeUpdate(insertSql, params2);
        }
        rs.close();
    }

    /**
     * Upserts the alias of a data source for one a_name value, passed as lang. Any failure in the
     * lookup or write is rethrown as a FendavikException that carries the alias, source and a_name.
     * The result set is closed in finally. If closing fails, that exception is thrown instead of
     * any exception from the try.
     */
    public void setDataSourceAlias(String sourceName, String lang, String alias)
            throws FendavikException {
        // Logs the entry at debug level with the three arguments, before any database work.
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "进入方法compareTableFieldAlias(String sourceName,String lang,String alias)",
                new Object[]{sourceName, lang, alias});
        String selectSql = "select alias from t_alias_datasource where source_name=? and a_name=?";
        // Built before the try so the values are fixed before the lookup. The insert and update
        // lists below are separate, each ordered to match its own placeholders.
        List params = new ArrayList();
        params.add(sourceName);
        params.add(lang);
        ResultSet rs = null;
        try {
            rs = this.dba.executeQuery(selectSql, params);
            if (rs.next()) {
                String updateSql = "update t_alias_datasource set alias=? where source_name=? and a_name=?";
                List params2 = new ArrayList();
                params2.add(alias);
                params2.add(sourceName);
                params2.add(lang);
                this.dba.executeUpdate(updateSql, params2);
            } else {
                String insertSql = "insert into t_alias_datasource (source_name,a_name,alias) values (?,?,?)";
                List params2 = new ArrayList();
                params2.add(sourceName);
                params2.add(lang);
                params2.add(alias);
                this.dba.executeUpdate(insertSql, params2);
            }
        } catch (Exception e) {
            // The exception carries the alias, source and a_name text so a failed write can be
            // traced. The original exception is passed along as the cause.
            throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "数据表别名设置时，发生错误",
                    e, "{alias:" + alias + ",source_name:" + sourceName
                    + ",a_name:" + lang + "}");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", e,
                        "{}");
            }
        }
        // Reached only on success. Both the catch and a failed close throw before this point.
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "方法setDataSourceAlias(String sourceName,String lang,String alias)返回值：无",
                new Object[0]);
    }

    /**
     * Upserts the alias of one schema within one data source for one a_name value. It follows the
     * logging, exception-wrapping and closing pattern of setDataSourceAlias.
     */
    public void setSchemaAlias(String schema, String lang, String alias,
            String dataSourceName) throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "进入方法compareTableFieldAlias(String schema,String lang,String alias,String dataSourceName)",
                new Object[]{schema, lang, alias, dataSourceName});
        String selectSql = "select alias from t_alias_schema where datasource_name=? and schema_name=? and a_name=?";
        // Ordered datasource, schema, a_name to match the select. The catch reads these three
        // positions back for its detail text, which is why the list is created before the try.
        List params = new ArrayList();
        params.add(dataSourceName);
        params.add(schema);
        params.add(lang);
        ResultSet rs = null;
        try {
            rs = this.dba.executeQuery(selectSql, params);
            if (rs.next()) {
                // This update names schema before datasource in its where clause, so its list
                // binds schema second and datasource third, unlike the select.
                String updateSql = "update t_alias_schema set alias=?  where schema_name=? and datasource_name=?  and a_name=?";
                List params2 = new ArrayList();
                params2.add(alias);
                params2.add(schema);
                params2.add(dataSourceName);
                params2.add(lang);
                this.dba.executeUpdate(updateSql, params2);
            } else {
                // Insert columns run schema, a_name, alias, datasource, and the list follows that
                // exact order.
                String insertSql = "insert into t_alias_schema (schema_name,a_name,alias,datasource_name) values (?,?,?,?)";
                List params2 = new ArrayList();
                params2.add(schema);
                params2.add(lang);
                params2.add(alias);
                params2.add(dataSourceName);
                this.dba.executeUpdate(insertSql, params2);
            }
        } catch (Exception e) {
            throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "数据表别名设置时，发生错误",
                    e, "{datasource_name:" + params.get(0) + ",schema_name:"
                    + params.get(1) + ",a_name:" + params.get(2) + ",alias:"
                    + alias + "}");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", e,
                        "{}");
            }
        }
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "方法setSchemaAlias(String schema,String lang,String alias,String dataSourceName)返回值：无",
                new Object[0]);
    }

    /**
     * Upserts the alias of one dataset for one a_name value. setName is datasource,dataset, giving
     * the key list [datasource, dataset, a_name]. The logging and exception handling are the same
     * as in setDataSourceAlias.
     */
    public void setDatasetAlias(String setName, String lang, String alias)
            throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "进入方法setDatasetAlias(String setName,String lang,String alias)",
                new Object[]{setName, lang, alias});
        String[] names = setName.split(",");
        List params = buildParams2(names);
        params.add(lang);
        ResultSet rs = null;
        try {
            String selectSql = "select alias from t_alias_dataset where datasource_name=? and dataset_name=? and a_name=?";
            rs = this.dba.executeQuery(selectSql, params);
            if (rs.next()) {
                String updateSql = "update t_alias_dataset set alias=? where datasource_name=? and dataset_name=? and a_name=?";
                List params2 = new ArrayList();
                params2.add(alias);
                // The alias goes in front because the update sets alias=? before the three key
                // placeholders.
                params2.addAll(params);
                this.dba.executeUpdate(updateSql, params2);
            } else {
                String insertSql = "insert into t_alias_dataset (datasource_name,dataset_name,a_name,alias) values (?,?,?,?)";
                // The insert's columns end with alias, so appending it to the key list gives the
                // right order. The catch reads only positions 0 to 2, which are unchanged.
                params.add(alias);
                this.dba.executeUpdate(insertSql, params);
            }
        } catch (Exception e) {
            throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "数据表别名设置时，发生错误",
                    e, "{datasource_name:" + params.get(0) + ",dataset_name:"
                    + params.get(1) + ",a_name:" + params.get(2) + ",alias:"
                    + alias + "}");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", e,
                        "{}");
            }
        }
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "方法setDatasetAlias(String setName,String lang,String alias)返回值：无",
                new Object[0]);
    }

    /**
     * Upserts the alias of one dataset field for one a_name value. The key string is
     * datasource,dataset,field, giving a list of those three plus a_name. The insert appends the
     * alias while the update puts it first.
     */
    public void setDatasetFieldAlias(String setFiledName, String lang,
            String alias) throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "进入方法setDatasetFieldAlias(String setFiledName,String lang,String alias)",
                new Object[]{setFiledName, lang, alias});

        String[] names = setFiledName.split(",");
        List params = buildParams3(names);
        params.add(lang);
        ResultSet rs = null;
        try {
            String selectSql = "select alias from t_alias_dataset_field where datasource_name=? and dataset_name=? and field_name=? and a_name=?";
            rs = this.dba.executeQuery(selectSql, params);
            if (rs.next()) {
                String updateSql = "update t_alias_dataset_field set alias=? where datasource_name=? and dataset_name=? and field_name=? and a_name=?";
                List params2 = new ArrayList();
                params2.add(alias);
                params2.addAll(params);
                this.dba.executeUpdate(updateSql, params2);
            } else {
                String insertSql = "insert into t_alias_dataset_field (datasource_name,dataset_name,field_name,a_name,alias) values (?,?,?,?,?)";
                params.add(alias);
                this.dba.executeUpdate(insertSql, params);
            }
        } catch (Exception e) {
            throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "数据表别名设置时，发生错误",
                    e, "{datasource_name:" + params.get(0) + ",dataset_name:"
                    + params.get(1) + ",field_name:" + params.get(2)
                    + ",a_name:" + params.get(3) + ",alias:" + alias + "}");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", e,
                        "{}");
            }
        }
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "方法setDatasetFieldAlias(String setFiledName,String lang,String alias)返回值：无",
                new Object[0]);
    }

    /**
     * Upserts the alias of one table for one a_name value. tableName is datasource,schema,table
     * with no "null" mapping, so the literal text is stored. It uses the same prepend-for-update
     * and append-for-insert ordering.
     */
    public void setTableAlias(String tableName, String lang, String alias)
            throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "进入方法setTableAlias(String tableName,String lang,String alias)",
                new Object[]{tableName, lang, alias});
        String[] names = tableName.split(",");
        List params = buildParams3(names);
        params.add(lang);
        ResultSet rs = null;
        try {
            String selectSql = "select alias from t_alias_table where datasource_name=? and mode_name=? and table_name=? and a_name=?";
            rs = this.dba.executeQuery(selectSql, params);
            if (rs.next()) {
                String updateSql = "update t_alias_table set alias=? where datasource_name=? and mode_name=? and table_name=? and a_name=?";

                List params2 = new ArrayList();
                params2.add(alias);
                params2.addAll(params);
                this.dba.executeUpdate(updateSql, params2);
            } else {
                String insertSql = "insert into t_alias_table (datasource_name,mode_name,table_name,a_name,alias) values (?,?,?,?,?)";
                params.add(alias);
                this.dba.executeUpdate(insertSql, params);
            }
        } catch (Exception e) {
            throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "数据表别名设置时，发生错误",
                    e, "{datasource_name:" + params.get(0) + ",mode_name:"
                    + params.get(1) + ",table_name:" + params.get(2)
                    + ",a_name:" + params.get(3) + ",alias:" + alias + "}");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", e,
                        "{}");
            }
        }
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "方法setTableAlias(String tableName,String lang,String alias)返回值：无",
                new Object[0]);
    }

    /**
     * Upserts the alias of one table field for one a_name value. The key is
     * datasource,schema,table,field via buildParams4, plus a_name, for five bound values in the
     * select. The update adds the alias in front, and the insert appends it as the sixth value.
     */
    public void setTableFieldAlias(String tableFieldName, String lang,
            String alias) throws FendavikException {
        GEZLoggerManager.logEnterMethod("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "进入方法setTableFieldAlias(String tableFieldName,String lang,String alias)",
                new Object[]{tableFieldName, lang, alias});
        String[] names = tableFieldName.split(",");
        List params = buildParams4(names);
        params.add(lang);
        String selectSql = "select alias from t_alias_table_field where datasource_name=? and mode_name=? and table_name=?  and field_name=? and a_name=?";
        ResultSet rs = null;
        try {
            rs = this.dba.executeQuery(selectSql, params);
            if (rs.next()) {
                String updateSql = "update t_alias_table_field set alias=? where datasource_name=? and mode_name=? and table_name=? and field_name=? and a_name=?";
                List params2 = new ArrayList();
                params2.add(alias);
                params2.addAll(params);
                this.dba.executeUpdate(updateSql, params2);
            } else {
                String insertSql = "insert into t_alias_table_field (datasource_name,mode_name,table_name,field_name,a_name,alias) values (?,?,?,?,?,?)";
                params.add(alias);
                this.dba.executeUpdate(insertSql, params);
            }
        } catch (Exception e) {
            // The detail text reads positions 0 to 4 of params, and position 4 holds the a_name
            // value. These positions hold the key values whichever branch ran, because an appended
            // alias lands at position 5.
            throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "表字段设置别名时，发生错误",
                    e, "{datasource_name:" + params.get(0) + ",mode_name:"
                    + params.get(1) + ",table_name:" + params.get(2)
                    + ",field_name:" + params.get(3) + ",a_namealias:"
                    + params.get(4) + ",alias:" + alias + "}");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw new FendavikException("aliasModule", GEZLoggerManager.LOGLEVEL_ERROR, "对象关闭时，发生错误", e,
                        "{}");
            }
        }

        // The exit message is logged only after a successful write and close.
        GEZLoggerManager.log("aliasModule", GEZLoggerManager.LOGLEVEL_DEBUG,
                "方法setTableFieldAlias(String tableFieldName,String lang,String alias)返回值：无");
    }
}
