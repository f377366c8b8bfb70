/*
 * Gathers the data sources, datasets or dataset fields granted to an organization at a privilege
 * symbol, plus those granted to each of its ancestor orgs. Each public query adds the org's rows
 * from its privilege table, looks up the parent in t_org, and recurses until the parent is -1. The
 * rows go into a list field, and that list is what the query returns. Each of the three lists
 * lives on the instance and is only appended to, never cleared here.
 */
package com.ixrotor.ngr.data;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class InheritStrategy implements IStrategy {

  List datasource = new ArrayList();

  List datasets = new ArrayList();

  List datafields = new ArrayList();

  // Collects entries for the org and then recursively for each parent org up the hierarchy.
  @Override
  public List queryDatasets(int orgId, String src, int priv) {
    // -1 marks the top of the hierarchy. findFatherOrgId yields it when no row is found or the
    // lookup fails, which ends the recursion. A first call with -1 returns the empty list.
    if (orgId == -1)
      return datasets;
    // Adds this org's rows before moving up, so the list holds the org's own entries first and
    // then each ancestor's; a name granted at two levels appears twice.
    addDatasets(orgId, src, priv);
    int fatherId = findFatherOrgId(orgId);
    queryDatasets(fatherId, src, priv);
    return datasets;
  }

  private void addDatasets(int orgId, String src, int priv) {
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      // orgId and priv are int values concatenated into the text; only the data source name is
      // bound as a parameter.
      String sql = "select dataset_name from t_org_dataset_privilege where org_id=" + orgId
          + " and datasource_name=? and privilege_symbol=" + priv;
      List params = new ArrayList();
      params.add(src);
      ResultSet rs = dba.executeQuery(sql, params);
      while (rs.next())
        datasets.add(rs.getString("dataset_name"));
    } catch (Exception e) {
      // A failed lookup is printed and swallowed; rows already appended stay, and the recursion
      // still climbs to the parent.
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
  }

  private int findFatherOrgId(int orgId) {
    // -1 is kept when t_org has no row for this org or the query throws, which is what stops each
    // recursive query.
    int fid = -1;
    DBAccess dba = null;

    try {
      dba = new DBAccess();
      String sql = "select org_fatherid from t_org where org_id=" + orgId;
      ResultSet rs = dba.executeQuery(sql);
      if (rs.next())
        fid = rs.getInt("org_fatherid");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();

    }
    return fid;
  }

  @Override
  public List queryDatasource(int orgId, int priv) {
    if (orgId == -1)
      return datasource;
    addDatasources(orgId, priv);
    int fatherId = findFatherOrgId(orgId);
    queryDatasource(fatherId, priv);
    return datasource;
  }

  private void addDatasources(int orgId, int priv) {
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      String sql =
          "SELECT datasource_name FROM t_org_datasource_privilege WHERE org_id=" + orgId
              + " AND privilege_symbol=" + priv;

      ResultSet rs = dba.executeQuery(sql);
      while (rs.next())
        datasource.add(rs.getString("datasource_name"));

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }

  }

  @Override
  public List queryFields(int orgId, String src, String tbName, int priv) {
    if (orgId == -1)
      return datafields;
    addDatasetFields(orgId, src, tbName, priv);
    int fatherId = findFatherOrgId(orgId);
    queryFields(fatherId, src, tbName, priv);
    return datafields;
  }

  private void addDatasetFields(int orgId, String src, String tbName, int priv) {
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      // Narrows by both data source and dataset name, both bound as parameters, while org id and
      // priv are concatenated.
      String sql =
          "SELECT field_name FROM t_org_dataset_field_privilege WHERE org_id=" + orgId
              + " AND datasource_name=? AND dataset_name=? AND privilege_symbol=" + priv;
      List params = new ArrayList();
      params.add(src);
      params.add(tbName);
      ResultSet rs = dba.executeQuery(sql, params);
      while (rs.next())
        datafields.add(rs.getString("field_name"));

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
  }

}
