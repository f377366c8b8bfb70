/*
 * Filters data source and dataset names down to those a user may see, treating any row with
 * privilege_symbol -1 as a denial. A name passes only when no denial row exists for the user id,
 * the user's org id or any of the role ids. The checks run in that order and stop at the first
 * denial. Each check opens its own DBAccess and closes it in finally, and a query failure counts
 * as denial.
 */
package com.ixrotor.ngr.data;

import com.runqian.mis2.util.DBAccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class NGRDataPrivilegeFilter {

  public NGRDataPrivilegeFilter() {}

  public List<String> getDataSourceListWithPrivilege(List<String> tree_list, String u_id,
      int org_id, List<Integer> roleIdList) {
    List<String> list_with_priv = new ArrayList<String>();
    // A null input gives an empty list; surviving names keep their input order.
    if (tree_list == null)
      return list_with_priv;
    String data_src_name = "";
    boolean isNoPriv = false;
    for (int i = 0; i < tree_list.size(); i++) {
      data_src_name = tree_list.get(i);
      // checkDataSrcPriv returns true when no denial exists, so true keeps the name.
      isNoPriv = checkDataSrcPriv(data_src_name, u_id, org_id, roleIdList);
      if (isNoPriv)
        list_with_priv.add(data_src_name);
    }
    return list_with_priv;
  }


  public List<String> getDataSetListWithPrivilege(List<String> ds_list, String data_src_name,
      String u_id, int org_id, List<Integer> r_id_list) {
    List<String> list_with_priv = new ArrayList<String>();

    String dataSetName = "";

    boolean hasPriv = false;
    // ds_list must not be null here, unlike the data source variant.
    for (int i = 0; i < ds_list.size(); i++) {
      dataSetName = ds_list.get(i);
      hasPriv = getDataSetHasPriv(dataSetName, data_src_name, u_id, org_id, r_id_list);
      if (hasPriv)
        list_with_priv.add(dataSetName);
    }
    return list_with_priv;
  }

  public boolean getDataSetHasPriv(String dataSetName, String data_src_name, String u_id,
      int org_id, List<Integer> r_id_list) {
    boolean hasPriv = false;
    hasPriv = calcPriv("user", dataSetName, data_src_name, u_id);
    if (!hasPriv) {
      return hasPriv;
    }
    // The org id becomes text because calcPriv takes every id as a String.
    hasPriv = calcPriv("org", dataSetName, data_src_name, org_id + "");
    if (!hasPriv) {
      return hasPriv;
    }
    String r_id = "-10000";
    // An empty role list skips the loop, so a dataset denied to neither user nor org is allowed.
    // Example: roles [3, 7] with a denial only for 7 query role 3, then 7, and return false.
    for (int i = 0; i < r_id_list.size(); i++) {
      r_id = (r_id_list.get(i)) + "";
      hasPriv = calcPriv("role", dataSetName, data_src_name, r_id);
      if (!hasPriv) {
        return hasPriv;
      }
    }
    hasPriv = true;
    return hasPriv;
  }


  public boolean calcPriv(String itemType, String dataSetName, String dataSourceName,
      String itemValue) {
    boolean rlt = true;
    DBAccess dba = null;
    String sql = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      dba = new DBAccess();
      // itemType picks both the table and the id column, so "role" gives t_role_dataset_privilege
      // filtered on role_id.
      sql =
          "select * from t_" + itemType
              + "_dataset_privilege where datasource_name=? and dataset_name=? and " + itemType
              + "_id=? and privilege_symbol = -1";
      List params = new ArrayList();
      params.add(dataSourceName);
      params.add(dataSetName);
      params.add(itemValue);

      rs = dba.executeQuery(sql, params);
      if (rs.next()) {
        rlt = false;
      }
    } catch (Exception e) {
      // An error counts as denial, the same outcome as finding a -1 row.
      rlt = false;
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
    return rlt;
  }

  private boolean checkDataSrcPriv(String dataSrcName, String u_id, int org_id,
      List<Integer> roleIdList) {
    boolean isHasPriv = true;
    // Each helper returns true when no denial row exists; the org and role queries run only if the
    // previous check found none.
    boolean isUserNoPriv = userHasDataSrcPriv(dataSrcName, u_id);
    if (!isUserNoPriv) {
      return false;
    }
    boolean isOrgNoPriv = orgHasDataSrcPriv(dataSrcName, org_id);
    if (!isOrgNoPriv) {
      return false;
    }
    boolean isRoleNoPriv = roleHasDataSrcPriv(dataSrcName, roleIdList);
    if (!isRoleNoPriv) {
      return false;
    }
    return isHasPriv;
  }

  private boolean userHasDataSrcPriv(String dataSrcName, String u_id) {
    boolean isHasPriv = false;

    DBAccess dba = null;
    String sql = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      dba = new DBAccess();
      sql =
          "select * from t_user_datasource_privilege where  user_id=? and datasource_name=? and privilege_symbol = -1";
      List params = new ArrayList();

      params.add(u_id);
      params.add(dataSrcName);

      rs = dba.executeQuery(sql, params);
      if (rs.next()) {
        // Any matching row denies and no row grants; if the query throws, the initial false stands
        // and the data source is denied.
        isHasPriv = false;
      } else {
        isHasPriv = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }

    return isHasPriv;
  }

  private boolean orgHasDataSrcPriv(String dataSrcName, int org_id) {
    boolean isHasPriv = false;

    DBAccess dba = null;
    String sql = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      dba = new DBAccess();
      sql =
          "select * from t_org_datasource_privilege where  org_id=? and datasource_name=? and privilege_symbol = -1";
      List params = new ArrayList();
      params.add(org_id);
      params.add(dataSrcName);

      rs = dba.executeQuery(sql, params);
      if (rs.next()) {
        isHasPriv = false;
      } else {
        isHasPriv = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }

    return isHasPriv;
  }

  private boolean roleHasDataSrcPriv(String dataSrcName, List<Integer> roleIdList) {
    boolean isHasPriv = false;

    DBAccess dba = null;
    String sql = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    int role_id_int = -10000;
    try {
      // One DBAccess serves every role query and is closed once in finally.
      dba = new DBAccess();
      // An empty role list grants at once; otherwise this false holds until the last role is
      // checked without a denial row.
      isHasPriv = roleIdList.isEmpty();
      for (int i = 0; i < roleIdList.size(); i++) {
        sql =
            "select * from t_role_datasource_privilege where  role_id=? and datasource_name=? and privilege_symbol = -1";
        role_id_int = (roleIdList.get(i));
        List params = new ArrayList();

        params.add(role_id_int);
        params.add(dataSrcName);
        rs = dba.executeQuery(sql, params);
        // Example: roles [2, 5] with no denial rows set true only when i is 1; a denial for 2
        // breaks with false before 5 is queried.
        if (rs.next()) {
          isHasPriv = false;
          break;
        } else if (i == (roleIdList.size() - 1)) {

          isHasPriv = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }

    return isHasPriv;
  }

}
