/*
 * Builds a join condition for a list of tables from the stored relation tree of one main table.
 * genTableRelation fetches that tree through DataSourceManager and collectRelations flattens it
 * depth-first. findRelationPath then finds the path from the main table to each other table.
 * buildRelationExpression merges those paths pair by pair, drops repeated expressions and joins
 * the rest with " and ". All state lives in lists created per call.
 */
package com.ixrotor.ngr.data;

import com.ixrotor.common.log.Logger;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.ngr.data.model.TableRelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态建模处理
 */
public class TableRelationManager {
	public static String genTableRelation(String tablesArray[], String dataSourceName, String modelName, String tableName) {
		// 从该表一直关联到末尾所有的关联表信息
		ArrayList<TableRelation> tableList = queryRelations(dataSourceName, modelName, tableName);
		// mainTable is the caller's tableName as given; the case change in queryRelations only
		// affects its own copy.
		return buildRelationExpression(tablesArray, tableList, tableName);
	}

	private static ArrayList<TableRelation> queryRelations(String dataSourceName, String modelName, String tableName) {
		ArrayList<TableRelation> tableList = new ArrayList<TableRelation>();

		/**关联关系结构：每项包含 tableName、relationTableName、exp，以及嵌套的 subRelation
		  [{"tableName":"t_datamanager_category","nickName":"","exp":"","relationTableName":"t_org_user","subRelation":[]},
		  {"tableName":"t_datamanager_category","nickName":"","exp":"","relationTableName":"t_org_category_arrange",
		  "subRelation":[{"tableName":"t_org_category_arrange","nickName":"","exp":"","relationTableName":"t_org_user_org","subRelation":[]}]}]
		 */

		// 先按小写表名查询，查不到再按大写表名查询
		tableName = tableName.toLowerCase();
		List<String> tList = new ArrayList<String>();
		JSONArray tableRelation = DataSourceManager.getAllTableRelations(dataSourceName, modelName, tableName, tList);
		// An empty lower-case result triggers a single retry with the upper-case name; if that is
		// empty too, the list stays empty.
		if (tableRelation.length() == 0) {
			tableName = tableName.toUpperCase();
			tableRelation = DataSourceManager.getAllTableRelations(dataSourceName, modelName, tableName, tList);
		}
		collectRelations(tableRelation, tableList);

		return tableList;
	}

	/**
	* 迭代遍历所有关联关系
	* @param tableRelation
	* @param tableList
	*/
	private static void collectRelations(JSONArray tableRelation, ArrayList<TableRelation> tableList) {
		// A parent is added before its subRelation entries, giving depth-first pre-order. An
		// exception from one entry, such as org.json throwing on a missing key, is logged at debug
		// level and ends this level's loop. Its later siblings are skipped while the calling level
		// carries on.
		try {
			for (int i = 0; i < tableRelation.length(); i++) {
				JSONObject obj = (JSONObject) tableRelation.get(i);
				TableRelation tableVo = new TableRelation();
				tableVo.setMainTable(obj.get("tableName").toString());
				tableVo.setRelationTable(obj.get("relationTableName").toString());
				tableVo.setExp(obj.get("exp").toString());

				tableList.add(tableVo);

				if (obj.get("subRelation") != null) {
					JSONArray subRelation = (JSONArray) obj.get("subRelation");
					collectRelations(subRelation, tableList);
				}

			}
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}

	private static String buildRelationExpression(String[] tablesArray, ArrayList<TableRelation> tableList, String mainTable) {
		ArrayList<TableRelation> outList = new ArrayList<TableRelation>();
		Map<String, ArrayList<TableRelation>> relMap = new HashMap<String, ArrayList<TableRelation>>();
		for (int i = 0; i < tablesArray.length; i++) {
			// The main table gets no entry, so relMap.get returns null for it; any other table
			// without a path gets an empty list.
			if (mainTable.equals(tablesArray[i])) continue;
			ArrayList<TableRelation> tempList = new ArrayList<TableRelation>();
			findRelationPath(tableList, mainTable, tablesArray[i], tempList);
			relMap.put(tablesArray[i], tempList);
		}
		// 列出所有表两两组合的关系组
		List<String> groupList = new ArrayList<String>();
		// Example: {A, B, C} with main table A gives "A,B", "A,C", "B,C"; the first two copy the B
		// and C paths and the third merges them.
		for (int i = 0; i < tablesArray.length; i++) {
			for (int j = i + 1; j < tablesArray.length; j++) {
				groupList.add(tablesArray[i].toString() + "," + tablesArray[j].toString());
			}
		}
		for (int i = 0; i < groupList.size(); i++) {
			String groupStr = groupList.get(i);
			collectGroupRelations(groupStr, relMap, outList);
		}

		// 去除表达式重复的关联关系，保留最后出现的一项
		ArrayList<TableRelation> tableRelationList = new ArrayList<TableRelation>();

		TableRelation tableVo = null;
		TableRelation tempVo = null;
		// An item is kept only if no later item has the same exp, so exps [x, y, x] leave [y, x].
		for (int i = 0; i < outList.size(); i++) {
			tableVo = outList.get(i);
			boolean hasDup = false;
			for (int j = i + 1; j < outList.size(); j++) {
				tempVo = outList.get(j);
				if (tableVo.getExp().equals(tempVo.getExp())) {
					hasDup = true;
				}
			}
			if (!hasDup) {
				tableRelationList.add(tableVo);
			}
		}

		String result = "";
		// Each exp gets a leading space and items are joined by " and ", so [a=b, b=c] yields "
		// a=b and  b=c"; no items yields an empty string.
		for (int i = 0; i < tableRelationList.size(); i++) {
			result += " " + tableRelationList.get(i).getExp();
			if (i != tableRelationList.size() - 1) {
				result += " and ";
			}
		}
		return result;
	}
	
	private static void collectGroupRelations(String groupStr,
			Map<String, ArrayList<TableRelation>> relMap,
			ArrayList<TableRelation> outList) {
		ArrayList<TableRelation> relList1 = new ArrayList<TableRelation>();
		relList1 = relMap.get(groupStr.split(",")[0]);
		ArrayList<TableRelation> relList2 = new ArrayList<TableRelation>();
		relList2 = relMap.get(groupStr.split(",")[1]);

		TableRelation relVo1 = null;
		TableRelation relVo2 = null;
		// relList2 is null only when the second name is the main table. Entries of the first list
		// whose exp appears in the second are dropped. The matched second-list entries are removed
		// from the list held in relMap, so later pairs containing that table see it shortened.
		if (relList1 != null && relList2 == null) {
			for (int i = 0; i < relList1.size(); i++) {
				relVo1 = relList1.get(i);
				outList.add(relVo1);
			}
		}
		if (relList1 != null && relList2 != null) {
			for (int i = 0; i < relList1.size(); i++) {
				relVo1 = relList1.get(i);
				boolean hasFlag = false;
				for (int j = 0; j < relList2.size(); j++) {
					relVo2 = relList2.get(j);
					if (relVo1.getExp().equals(relVo2.getExp())) {
						hasFlag = true;
						relList2.remove(j);
					}
				}
				if (!hasFlag) {
					outList.add(relVo1);
				}
			}
		}
		if (relList2 != null) {
			for (int i = 0; i < relList2.size(); i++) {
				relVo2 = relList2.get(i);
				outList.add(relVo2);
			}
		}
	}

	// 递归查找从 mainTable 到 relTable 的关联路径，路径上的关联关系加入 tempList
	private static Boolean findRelationPath(ArrayList<TableRelation> tableList, String mainTable, String relTable,
			List<TableRelation> tempList) {
		Boolean flag = false;
		for (int i = 0; i < tableList.size(); i++) {
			flag = false;
			TableRelation item = tableList.get(i);
			if (item.getMainTable().equals(mainTable)) {
				if (item.getRelationTable().equals(relTable)) {
					flag = true;
					tempList.add(item);
					break;
				} else {
					// Recurses with the item's target as the new start. The item is added after
					// the deeper ones, so for A->B->C and target C, tempList holds [B->C, A->B].
					flag = findRelationPath(tableList, item.getRelationTable(), relTable, tempList);
					if (flag) {
						tempList.add(item);
						break;
					}
				}
			}
		}
		return flag;
	}
}
