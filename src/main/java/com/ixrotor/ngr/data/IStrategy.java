/*
 * Declares privilege queries returning the data sources, datasets or fields visible to an org at a
 * privilege symbol.
 */
package com.ixrotor.ngr.data;

import java.util.List;

public interface IStrategy {
  public List queryDatasource(int orgId, int priv);

  public List queryDatasets(int orgId, String src, int priv);

  public List queryFields(int orgId, String src, String tbName, int priv);
}
