/*
 * Supplies tree node data for a report tree view. getTreeNodes reads srcId and root from the
 * request parameters and hands root to genChildrenList. genChildren returns the XML node fragment
 * that HBGSTargetDataSet.getTargetTree builds for a parent key.
 */
package com.ixrotor.impl.dataset;

import com.ixrotor.common.treeview.ITreeView;
import com.ixrotor.common.treeview.SynTree;
import com.ixrotor.common.treeview.SynTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HBGSDynamicTree
  implements ITreeView
{
  private Map params;
  
  public List<SynTreeNode> getTreeNodes(Map params)
  {
    this.params = params;
    // Both srcId and root must be present in params, because toString is called on their values.
    String srcId = this.params.get("srcId").toString();
    String root = this.params.get("root").toString();
    
    SynTree st = new SynTree();
    
    st.setMultiSelect(false);
    st.setSrcId(srcId);
    
    return genChildrenList(root);
  }
  
  public static List<SynTreeNode> genChildrenList(String parent)
  {
    List<SynTreeNode> results = new ArrayList<>();
    try
    {
      HBGSTargetDataSet.getTargetTree(true, parent);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      genErrorNodeList();
    }
    return results;
  }
  
  public static String genChildren(String parent)
  {
    String results = "";
    try
    {
      // Returns the fragment for the parent key; if building it throws, the stack trace is printed
      // and an empty string is returned.
      results = HBGSTargetDataSet.getTargetTree(true, parent);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      genErrorNodeList();
    }
    return results;
  }
  
  public static List<SynTreeNode> genErrorNodeList()
  {
    return null;
  }
}
