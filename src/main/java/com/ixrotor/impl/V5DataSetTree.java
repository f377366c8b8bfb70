/*
 * Lists a data source's data sets flat, without nesting, pairing each name with an alias from the
 * alias manager. One method appends XML node markup to a reply buffer. The other resolves names
 * from the manager or a Base64 JSON request parameter, drops names the manager cannot return,
 * sorts the rest by alias plus name, and adds one dataSet element each under the given data source
 * element.
 */
package com.ixrotor.impl;

import com.fendavik.exception.FendavikException;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.interfaces.IDataSetTree;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataSetInfo;
import com.ixrotor.ngr.data.IDataSetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原始的数据集返回结果
 */
public class V5DataSetTree implements IDataSetTree {
	public void genDataSetTree(StringBuffer reply, HttpServletRequest request,
			String dataSourceName, IDataSetManager dsMgr,
			IAliasManager aliasMgr, String language) {
		List<String> dataSets = dsMgr.getDataSets(request, dataSourceName);
		if (dataSets.size() <= 0) {
			reply.append("<node label=\"无可用数据集\" value=\"无可用数据集\"/>");
		} else {
			for (String name : dataSets) {
				String alias = "";
				// On a failed alias lookup the label stays empty while value still carries the
				// name.
				try {
					alias = aliasMgr.getDataSetAlias(dataSourceName, name,
							language);
				} catch (FendavikException e) {
					e.printStackTrace();
				}
				// Both attribute values are escaped so quotes or angle brackets in names cannot
				// break the markup.
				reply.append("<node label=\"" + escapeAttr(alias) + "\" value=\""
						+ escapeAttr(name) + "\"/>");
			}
		}
	}

	public void genDataSetTree(HttpServletRequest request, String language,
			String rqDataSets, IDataSetManager dsMgr, IAliasManager aliasMgr,
			String dataSourceName, Element dataSourceElement) {
		List<String> dataSetNameList = resolveDataSets(request, language,
				dataSourceName, rqDataSets, dsMgr);
		List<String> aliasArr = new ArrayList<String>();
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (String dataSetName : dataSetNameList) {
			String dataSetAlias = "";
			try {
				dataSetAlias = aliasMgr.getDataSetAlias(dataSourceName,
						dataSetName, language);
			} catch (FendavikException e) {
				e.printStackTrace();
			}
			// An empty alias falls back to the name, unlike the buffer variant above, which would
			// leave the label empty.
			dataSetAlias = ("".equals(dataSetAlias) ? dataSetName : dataSetAlias);
			DataSetInfo dataSet = dsMgr.getDataSet(dataSourceName, dataSetName);
			// Names the manager cannot resolve are dropped before they reach the sort list or the
			// map.
			if (dataSet == null) {
				continue;
			}
			List<String> dataArr = new ArrayList<String>();
			// Alias plus name is both the sort key and the map key, e.g. alias "Sales" and name
			// "s1" give "Saless1".
			aliasArr.add(dataSetAlias + dataSetName);
			// The list layout (name, alias, selected flag, data source name) is read back by index
			// in addDataSetElements.
			dataArr.add(dataSetName);
			dataArr.add(dataSetAlias);
			dataArr.add("false"); // selected

			dataArr.add(dataSourceName);

			map.put(dataSetAlias + dataSetName, dataArr);

		}
		// Sorts the combined strings in plain character order, not by locale, so aliases decide
		// most of the order.
		Collections.sort(aliasArr);
		this.addDataSetElements(dataSourceElement, aliasArr, map);
	}

	/**
	 * Escapes & first so the entities added afterwards are not escaped again; null passes through
	 * unchanged.
	 */
	private static String escapeAttr(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	private void addDataSetElements(Element dataSourceElement,
			List<String> aliasArr, Map<String, List<String>> map) {
		for (int i = 0; i < aliasArr.size(); i++) {
			List<String> dataArr = new ArrayList<String>();
			// Each key in aliasArr was put into the map alongside it in genDataSetTree, so the
			// lookup finds its four-value list.
			dataArr = map.get(aliasArr.get(i));
			Element dataSetElement = new Element("dataSet");
			dataSetElement.setAttribute("name", dataArr.get(0));
			dataSetElement.setAttribute("alias", dataArr.get(1));
			dataSetElement.setAttribute("selected", dataArr.get(2));
			dataSetElement.setAttribute("dataSourceName", dataArr
					.get(3));
			dataSourceElement.addContent(dataSetElement);
		}
	}

	/**
	 * 返回某数据源下的所有数据集名列表
	 * @param request
	 * @param language
	 * @param dataSourceName
	 * @param rqDataSets
	 * @param dsMgr
	 * @return
	 */
	private List<String> resolveDataSets(HttpServletRequest request,String language,
			String dataSourceName, String rqDataSets, IDataSetManager dsMgr) {
		// Same selection as in NameDataSetTree: any rqDataSets other than "" reads the raqDataSets
		// parameter, and a JSON error gives an empty list.
		List<String> rlt = null;
		// 解析rqDataSets
		if (!"".equals(rqDataSets)) { // 如果参数中有所需显示的数据集
			try {
				rlt = this.parseDataSetsFromRequest(request, dsMgr,language, dataSourceName);
			} catch (JSONException e) {
				e.printStackTrace();
				rlt = new ArrayList<String>();
			} 
		} else {
			rlt = dsMgr.getDataSets(request, dataSourceName);
		}
		return rlt;
	}
	/**
	 * 从request中解析jsonarray<br>
	 * [<br>
		{<br>
			"dataSourceName":"10天",<br>
			"dataSets":<br>
			[<br>
				{<br>
					"dataSetName":"dd_intable1"<br>
				},<br>
				{<br>
					"dataSetName":"dd_intable2"<br>
				}<br>
			]<br>
		},<br>
		{<br>
			"dataSourceName":"20天",<br>
			"dataSets":<br>
			[<br>
				{<br>
					"dataSetName":"dd_intable1"<br>
				},<br>
				{<br>
					"dataSetName":"dd_intable2"<br>
				}<br>
			]<br>
		}<br>
	]<br>
	 * 
	 * @param request
	 * @param dsMgr
	 * @param language
	 * @return
	 * @throws JSONException
	 */
	private List<String> parseDataSetsFromRequest(HttpServletRequest request,
			IDataSetManager dsMgr, String language, String dataSourceName) throws JSONException {
		// Empty unless an entry names this data source; the last matching entry wins, and one
		// without dataSets selects all of the source's sets.
		List<String> rlt = new ArrayList<String>();
		String rqDataSets = request.getParameter("raqDataSets");
		rqDataSets = Base64Util.Base64Decode(rqDataSets);
		JSONArray jsonArrayObject = new JSONArray(rqDataSets);
		for(int k = 0; k < jsonArrayObject.length(); k++){
			JSONObject jsonObject = jsonArrayObject.getJSONObject(k);
			if(dataSourceName.equals(jsonObject.getString("dataSourceName"))){
				if (!jsonObject.has("dataSets")) {
					// 需要展开所有数据集
					rlt = dsMgr.getDataSets(request, dataSourceName);
				}else{
					rlt = this.collectDataSetNames(
							jsonObject.getJSONArray("dataSets"),dataSourceName,language);
				}
			}
		}
		return rlt;
	}
	/**
	 * 返回当前参数下设置的数据集名列表
	 * @param dataSetArray
	 * @param dataSourceName
	 * @param aName
	 * @return
	 * @throws JSONException 
	 */
	private List<String> collectDataSetNames(JSONArray dataSetArray,
			String dataSourceName, String aName) throws JSONException {
		// Collects names in request order, keeping repeats; an element without dataSetName throws.
		List<String> rlt = new ArrayList<String>();
		for(int i = 0; i < dataSetArray.length(); i++){
			JSONObject jsonDataSet = dataSetArray.getJSONObject(i);
			rlt.add(jsonDataSet.getString("dataSetName"));
		}
		return rlt;
	}
}
