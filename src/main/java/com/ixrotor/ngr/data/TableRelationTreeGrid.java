/*
 * Supplies nodes for a tree grid showing a table and the tables related to it. getNodes decodes
 * the Base64 request parameters and, depending on n_level, returns either the root node for the
 * requested table or the related tables of nodeid. Related tables are loaded through an
 * IDBManager. createNode renders each row as HTML with a select span and an add-relation button,
 * escaping text with escapeHtml and escapeJs.
 */
package com.ixrotor.ngr.data;

import com.ixrotor.common.treegrid.ITreeGrid;
import com.ixrotor.common.treegrid.TreeGridNode;
import com.ixrotor.common.util.Base64Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableRelationTreeGrid implements ITreeGrid {

	@SuppressWarnings("unchecked")
	public List<TreeGridNode> getNodes(Map paramMap) {
		String nodeid = paramMap.get("nodeid") == null ? "" : paramMap.get("nodeid").toString();
		// No n_level means the root request; 0 and 1 load children, and deeper levels get an empty
		// list. The tree therefore has at most three levels, with level 2 as leaves.
		int n_level = paramMap.get("n_level") == null ? -1 : Integer.parseInt(paramMap.get("n_level").toString());
		String parentid = paramMap.get("parentid") == null ? "" : paramMap.get("parentid").toString();

		// dsName, schema and table must be present, since a missing key throws
		// NullPointerException at toString.
		String dsName = Base64Util.Base64Decode(paramMap.get("dsName").toString());
		String schema = Base64Util.Base64Decode(paramMap.get("schema").toString());
		String table = Base64Util.Base64Decode(paramMap.get("table").toString());

		List<TreeGridNode> nodes = new ArrayList<TreeGridNode>();
		if (n_level < 0) {
			//初始化第一级节点（显示表）
			TreeGridNode root = this.createNode(null, table, table, 0);
			nodes.add(root);
		} else if (n_level < 2) {//第二级，显示显示表的关联表，第三级以下不显示
			nodes = loadChildNodes(dsName, schema, nodeid, n_level);
		}

		return nodes;
	}

	private List<TreeGridNode> loadChildNodes(String dsName, String schema, String table, int level) {
		List<TreeGridNode> nodes = new ArrayList<TreeGridNode>();
		IDBManager dbMgr = null;
		try {
			// If no DB manager can be created, the error is printed and an empty list is returned;
			// once one exists, release runs in finally.
			dbMgr = DataManagerUtils.newDBManager();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dbMgr != null) {
			try {
				List<String> relatedTables = dbMgr.getTableRelation(dsName, schema, table);
				for (int i = 0; i < relatedTables.size(); i++) {
					TreeGridNode node = createNode(table, relatedTables.get(i), relatedTables.get(i), level + 1);
					nodes.add(node);
				}
			} finally {
				dbMgr.release();
			}
		}

		return nodes;
	}

	/*
	 * 创建一个树形表格的节点
	 * data 节点列表数据，取逗号前的第一段显示
	 */
	@SuppressWarnings("unchecked")
	private TreeGridNode createNode(String fatherId, String nodeId, String data, int level) {
		TreeGridNode node = new TreeGridNode();
		List datas = new ArrayList();

		// 这里注意列的顺序
		datas.add("<span class='gridLeft'>" + escapeHtml(data.split(",")[0]) + "</span>");
		datas.add("<span class='gridRight'><span class='selectSpan' onclick='selectTableSpan(this,\"" + escapeJs(nodeId) + "\")'>选择</span>&nbsp;&nbsp;<button onclick='tableRelation(\"" + escapeJs(data.split(",")[0]) + "\")'>添加关联表</button></span>");

		node.setDataList(datas);
		node.setExtend(false);
		node.setFatherid(fatherId);
		node.setHiddenAttr(null);
		node.setLeaf(level >= 2);//设置叶子节点，只有两层
		node.setLevel(level);
		node.setNodeid(nodeId.split(",")[0]);
		return node;
	}

	public static String escapeHtml(String s) {
		// & is replaced first so the entities added afterwards are not escaped again; a null
		// argument becomes the text "null".
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

}
