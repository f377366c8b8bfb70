/*
 * Builds a report data set of target fields from macro conditions, and produces XML node fragments
 * for a tree view. createDataSet checks its three arguments and resolves the normal macro and each
 * query macro from the Context into one condition string joined by "and". It passes that string,
 * with the field names, to queryData, and buildDataSet turns the resulting array into rows.
 * getTargetTree, which HBGSDynamicTree calls, converts a JSON node array to nested node elements
 * through buildTreeXml and buildNodes. When dynamic, it replaces that result with a fixed fragment
 * chosen by the parent key.
 */
package com.ixrotor.impl.dataset;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.common.log.Logger;
import com.ixrotor.schedule.utils.PathUtils;

import org.json.JSONArray;
import org.json.JSONML;
import org.json.JSONObject;

public class HBGSTargetDataSet
  implements IDataSetFactory
{
  public DataSet createDataSet(Context ctx, DataSetConfig dsc, boolean retrieve)
  {
    CustomDataSetConfig cdsc = (CustomDataSetConfig)dsc;
    String[] argValues = cdsc.getArgValue();
    // Three arguments are required: a normal macro name, a list of query macros, and
    // comma-separated target field names. Fewer gives null.
    if ((argValues == null) || (argValues.length < 3))
    {
      Logger.error("指标数据集参数个数不正确，应含有参数，宏以及指标字段数组!");
      return null;
    }
    String datasetName = cdsc.getName();
    String nomalMacros = argValues[0];
    String queryMacros = argValues[1];
    String targetFields = argValues[2];
    
    Logger.debug("指标字段:" + targetFields);
    
    DataSet ds = null;
    
    Object[][] dataArr = null;
    
    //获取普通宏信息
    if(!"1=1".equals(nomalMacros))
    {
    	// The literal 1=1 is kept as a condition; any other value is a macro name, replaced by its
    	// value from the context, which may be null.
    	nomalMacros = ctx.getMacroValue(nomalMacros);
    }
    
    Logger.debug("普通宏信息:" + nomalMacros);
    String allQueryMacrosStr = "";
    if (!"".equals(queryMacros))
    {
    	//指标宏信息，格式为 宏名=默认值;宏名=默认值
    	String[] queryMacroArray = queryMacros.split(";");
    	for (int i = 0;i<queryMacroArray.length;i++)
    	{
    		String tempMacros = queryMacroArray[i];
    		// Each entry is split at its first '=' into a macro name and a default, and must
    		// contain '=' or substring throws. With "m1=d1;m2=d2" where only m2 is set to v2, the
    		// result is "d1 and v2".
    		String qmName = tempMacros.substring(0,tempMacros.indexOf("="));
    		String defValue = tempMacros.substring(tempMacros.indexOf("=")+1,tempMacros.length());
    		tempMacros = ctx.getMacroValue(qmName);
    		if (tempMacros == null)
    		{
    			tempMacros = defValue;
    		}
    		allQueryMacrosStr += (tempMacros);
    		if (i != queryMacroArray.length-1)
    		{
    			allQueryMacrosStr += " and ";
    		}
    	}
    }
    if ("".equals(allQueryMacrosStr))
    {
    	// With no query macros, the condition falls back to 1=1, so the combined string below
    	// always has a right-hand term.
    	allQueryMacrosStr = " 1=1 ";
    }
    // split drops trailing empty strings, so the length is 0 only for input made of commas alone;
    // an empty string yields one empty field name.
    String[] targetFielsArr = targetFields.split(",");
    
    if (targetFielsArr.length == 0)
    {
      Logger.error("未发现指标字段!");
      return null;
    }
    String allMacros = "";
    // A normal macro that resolved to null is dropped. Otherwise, with value x, the example above
    // gives "x and d1 and v2".
    if(nomalMacros != null)
    {
    	allMacros = nomalMacros +" and "+ allQueryMacrosStr;
    }
    else
    {
    	allMacros = allQueryMacrosStr;
    }
    dataArr = queryData(allMacros, targetFielsArr);
    
    ds = buildDataSet(datasetName, targetFielsArr, dataArr);
    
    return ds;
  }
  
  private DataSet buildDataSet(String datasetName, String[] targetFielsArr, Object[][] dataArr)
  {
    int colNum = targetFielsArr.length;
    int rowNum = 0;
    // A null array is logged and yields null; otherwise each row of dataArr must hold at least
    // colNum values.
    if (dataArr != null)
    {
      rowNum = dataArr.length;
      
      DataSet ds = new DataSet(rowNum, colNum, datasetName);
      
      addColumns(targetFielsArr, colNum, ds);
      for (int i = 0; i < rowNum; i++)
      {
        Row row = ds.addRow();
        for (int j = 0; j < colNum; j++) {
          // Data set columns are 1-based, so array column j goes to column j+1.
          row.setData(j + 1, dataArr[i][j]);
        }
      }
      return ds;
    }
    Logger.error("指标数据集参数个数不正确");
    return null;
  }
  
  private void addColumns(String[] targetFielsArr, int colNum, DataSet ds)
  {
    for (int i = 0; i < colNum; i++) {
      ds.addCol(targetFielsArr[i]);
    }
  }
  
  // 生成10行测试数据，值为行号与列号之积
  private Object[][] queryData(String queryMarco, String[] targetFieldsArr)
  {
    System.out.println("用户接收的宏信息:"+queryMarco);
    Logger.debug("用户接收的指标字段数组个数:" + targetFieldsArr.length);
    
    // The condition string is only logged above. Row index 2 and field index 1 hold 3*2 = 6.
    Object[][] obj = new Object[10][targetFieldsArr.length];
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < targetFieldsArr.length; j++) {
        obj[i][j] = Integer.valueOf((i + 1) * (j + 1));
      }
    }
    return obj;
  }
  
  /**
   * 获取指标树节点数据
   * @param isDynamic
   * @param parent
   * @return
   * @throws Exception
   */
  public static String getTargetTree(boolean isDynamic, String parent)
    throws Exception
  {
    PathUtils.getAppRealPath();
    
    // The array is empty, so escaping '<' and calling buildTreeXml produce an empty string.
    String treeJson = "[]";
    treeJson = treeJson.replaceAll("<", "&lt;");
    String treeData = "";
    try
    {
      treeData = buildTreeXml(treeJson);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // When dynamic, a fixed fragment is chosen by parent key: empty gives the aa folder, aa gives
    // folder bb and a leaf, and bb gives two more nodes. Any other key keeps the buildTreeXml
    // result.
    if (isDynamic)
    {
      System.out.println("》》》》》》》》动态树：" + parent);
      if ("".equals(parent)) {
        treeData = "<node label=\"aa\" data=\"aa\" checkbox=\"false\" type=\"folder\"/>";
      }
      if ("aa".equals(parent)) {
        treeData = "<node label=\"2\" data=\"bb\" checkbox=\"false\" type=\"folder\"/><node label=\"3\" data=\"Marketing\" checkbox=\"false\"/>";
      }
      if ("bb".equals(parent)) {
        treeData = "<node label=\"2b\" data=\"aa\" checkbox=\"false\" type=\"folder\"/><node label=\"3b\" data=\"bbb\" checkbox=\"false\"/>";
      }
    }
    return treeData;
  }
  
  private static String buildTreeXml(String treeJson)
    throws Exception
  {
    String xmlStr = "";
    
    JSONArray jsonArray = new JSONArray(treeJson);
    
    String xml = buildNodes(xmlStr, jsonArray);
    
    return xml;
  }
  
  private static String buildNodes(String xmlStr, JSONArray jsonArray)
    throws Exception
  {
    for (int i = 0; i < jsonArray.length(); i++)
    {
      JSONObject jsonItem = (JSONObject)jsonArray.get(i);
      // Each item needs text and value, and dataType defaults to 11. Items with children become an
      // open node element wrapping their recursively built children; other items become a
      // self-closing node.
      boolean hasChildren = jsonItem.has("children");
      String text = jsonItem.getString("text");
      String value = jsonItem.getString("value");
      String dataType = "11";
      if (jsonItem.has("dataType")) {
        dataType = jsonItem.getString("dataType");
      }
      if (hasChildren)
      {
        JSONArray childrenJsonArray = jsonItem.getJSONArray("children");
        xmlStr = xmlStr + "<node label=\"" + text + "\" data=\"" + value + "\" dataType=\"" + dataType + "\">";
        
        xmlStr = xmlStr + buildNodes("", childrenJsonArray);
        
        xmlStr = xmlStr + "</node>";
      }
      else
      {
        xmlStr = xmlStr + "<node label=\"" + text + "\" data=\"" + value + "\" dataType=\"" + dataType + "\"/>";
      }
    }
    return xmlStr;
  }
  
  private String evaluate(Context ctx, String exp)
  {
    // The expression is calculated in the context and its result is unwrapped; a null value gives
    // an empty string.
    Expression expression = new Expression(ctx, exp);
    Object paramData = Variant2.getValue(expression.calculate(ctx, false), false, false);
    if (paramData != null) {
      return paramData.toString();
    }
    return "";
  }
  
  public static String json2Xml(String jsonStr)
  {
    String jsonXML = "";
    try
    {
      JSONObject job = new JSONObject(jsonStr);
      // JSONML.toString turns a JSONML-shaped object into an XML string; any exception leaves the
      // result empty.
      jsonXML = JSONML.toString(job);
    }
    catch (Exception e) {}
    return jsonXML;
  }
  
  public static void main(String[] args)
  {
    String treeJson = "{}";
    
    String treeData = "";
    try
    {
      // Prints the XML built from a fixed string, or the stack trace if parsing throws.
      treeData = buildTreeXml(treeJson);
      System.out.println(treeData);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
