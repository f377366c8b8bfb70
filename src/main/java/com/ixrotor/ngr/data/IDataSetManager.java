/*
 * Declares dataset operations scoped to a data source: fetching one dataset's info or its column
 * descriptions, and listing dataset names. For a dataset expression and SQL it also covers field
 * names, the related dataset, a display value, and per-column edit styles that can be read or
 * added.
 */
package com.ixrotor.ngr.data;

import com.runqian.report4.dataset.ColInfoBase;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface IDataSetManager {

  public abstract DataSetInfo getDataSet(String dataSource, String dataSetName);

  public abstract List<String> getDataSets(HttpServletRequest request, String dataSource);

  public abstract List<String> getDSFields(HttpServletRequest request, String expName, String strSQL);

  String getFieldRelatedDataSet(String expName, String strSQL);

  String getEditStyle(String expName, String strSQL, String columnName);

  void addEditStyle(String expName, String strSQL, String columnName,
      String editStyle, String editValue, String editFormat, String editOption);

  void release();

  String getDataSetFieldShowValue(String dsExpression, String oldContent, String showColumn);

  public abstract List<ColInfoBase> getDataSetFields(String dataSourceName, String dsName);
}
