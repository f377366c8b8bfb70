/*
 * Turns flat data set names into a nested tree by splitting each name on underscores, so "a_b_c"
 * becomes a node "a" holding "a_b", which holds a leaf "a_b_c". buildGrades first sorts the name
 * pieces into per-level lists of tagged strings. A recursive walk (addTreeNodes for an XML
 * fragment, addDataSetNodes for a caller's element) then creates one element per tagged string and
 * uses hasChild, gradePrefix and stripGrade to place it under the right parent. The name list
 * comes either straight from the data set manager or from a Base64 JSON request parameter filtered
 * by data source.
 */
package com.ixrotor.impl;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.interfaces.IDataSetTree;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.IDataSetManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NameDataSetTree implements IDataSetTree {

	/**
	 * Joins the level number to the name pieces inside each tagged string, e.g. "2-_-a-_-b-_-c";
	 * its length of 3 is what stripGrade skips past.
	 */
	private final String SEPARATOR = "-_-";//分隔符
	/**
	 * Splits raw names into levels, and replaces SEPARATOR again when building labels, so a tagged
	 * path turns back into the original name prefix.
	 */
	private final String UNDERSCORE = "_";//分隔符，数据集名称转换显示的标签名和字段名

	/**
	 * Appends the tree as bare XML markup to buf; an empty list from the manager gets one fixed
	 * placeholder node instead.
	 */
	public void genDataSetTree(StringBuffer buf, HttpServletRequest req,
			String dataSourceName, IDataSetManager dsMgr,
			IAliasManager aliasMgr, String lang) {
		List<String> sets = dsMgr.getDataSets(req, dataSourceName);
		if (sets.size() <= 0) {
			buf.append("<node label=\"无可用数据集\" value=\"无可用数据集\"/>");
		} else {
			buf.append(this.buildXml(sets));
		}
	}
	/**
	 * 把原始数据集名转成填充到xml中的字符串
	 * @param sets
	 * @return
	 */
	private StringBuffer buildXml(List<String> sets) {
		//转换成带有层次的seq的格式
		List<List> grades = this.buildGrades(sets);
		//转成xml格式
		Document doc = new Document();
		// The temporary datasets root gives addTreeNodes a parent without a buff attribute, which
		// is what marks the top level.
		Element e = new Element("datasets");
		doc.setRootElement(e);
		this.addTreeNodes(grades,0,e);
		String result = this.elementToString(doc.getRootElement());
		// Stripping the wrapper tags leaves just the top-level nodes, so the caller can embed them
		// inside its own element.
		result = result.replace("<datasets>","").replace("</datasets>","").trim();
		return new StringBuffer(result);
	}
	
	/**
	 * document转成字符串
	 * @param doc
	 * @return 
	 */
	private String documentToString(Document doc){
		// Serializes with indented output; any failure is printed and yields an empty string
		// rather than an exception.
		StringWriter out = null;
		XMLOutputter outputter = null;
		String xmlInfo = "";
		try{
			out = new StringWriter();
			Format format = Format.getCompactFormat();
			format.setEncoding("UTF-8");
			format.setIndent("    ");
			outputter = new XMLOutputter(format);
			outputter.output(doc, out);
			xmlInfo = out.toString();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(out != null){
					out.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return xmlInfo;
	}
	
	/**
	 * element转成字符串
	 * @param ele
	 * @return 
	 */
	private String elementToString(Element ele){
		// Same output settings as documentToString but for one element, so buildXml's text starts
		// at the datasets tag.
		StringWriter out = null;
		XMLOutputter outputter = null;
		String xmlInfo = "";
		try{
			out = new StringWriter();
			Format format = Format.getCompactFormat();
			format.setEncoding("UTF-8");
			format.setIndent("    ");
			outputter = new XMLOutputter(format);
			outputter.output(ele, out);
			xmlInfo = out.toString();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(out != null){
					out.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return xmlInfo;
	}
	
	/**
	 * 将数据集名列表转换成树对象
	 * @param grades
	 * @param pos
	 * @param ele
	 */
	private void addTreeNodes(List<List> grades,int pos,Element ele){
		if((grades.size()-1) < pos){//已经循环到grades的最后一个了
			return;
		}
		List<String> nodeList = grades.get(pos);
		// Every entry of this level is tried against ele; entries from another branch are filtered
		// out either by hasChild's parent test or by the leaf test below.
		for(int j = 0; j < nodeList.size(); j++){			
			Element enode = new Element("nodes");
			String local = nodeList.get(j);
			// real is the name prefix up to this level with underscores restored, e.g. "1-_-a-_-b"
			// gives "a_b".
			String real = this.stripGrade(local).replaceAll(this.SEPARATOR,UNDERSCORE);
			enode.setAttribute("buff",local);//带有层次的分隔信息
			enode.setAttribute("label", real);//树节点名
			enode.setAttribute("value", real);//真实的数据集名，有可能有多级结构
			// 路径用-_-分开
			String parent = ele.getAttributeValue("buff") == null ? null : ele.getAttributeValue("buff");
			boolean hasChild = this.hasChild(grades, pos, local, parent);
			if(hasChild){//有孩子
				// The buff check keeps one element per tagged string when the same string sits in
				// a level list more than once, as happens when several names share a prefix.
				boolean needAdd = this.needsAdding(ele,enode);
				if(needAdd){
					ele.addContent(enode);
					this.documentToString(ele.getDocument());
					// Children are looked up in the next level with enode as their parent.
					this.addTreeNodes(grades,pos + 1,enode);
				}
			}else{//没有孩子，即本grade是待验证的grade列表的最后一个
				//设置名称
				enode.setName("node");
				if(parent != null){
					String localParent = this.gradePrefix(local);
					// Keeps the leaf only when its path minus the last piece equals the parent's
					// path, e.g. "1-_-b-_-x" goes under "0-_-b" but not under "0-_-a".
					if(localParent.equals(this.stripGrade(parent))){
						boolean needAdd = this.needsAdding(ele,enode);
						if(needAdd){
							ele.addContent(enode);
							this.documentToString(ele.getDocument());
						}
					}	
				}else{					
					boolean needAdd = this.needsAdding(ele,enode);
					if(needAdd){
						ele.addContent(enode);
						this.documentToString(ele.getDocument());
					}
				}
			}
		}
	}
	
	/**
	 * 将数据集名列表转换成树对象
	 * @param grades
	 * @param pos
	 * @param ele
	 * @param dataSourceName
	 */
	private void addDataSetNodes(List<List> grades,int pos,Element ele
			,String dataSourceName){
		if((grades.size()-1) < pos){//已经循环到grades的最后一个了
			return;
		}
		List<String> nodeList = grades.get(pos);
		for(int j = 0; j < nodeList.size(); j++){			
			// Mirrors addTreeNodes but writes name, alias, selected and dataSourceName attributes,
			// with alias set to the name prefix rather than a looked-up alias.
			Element enode = new Element("nodes");
			String local = nodeList.get(j);
			String real = this.stripGrade(local).replaceAll(this.SEPARATOR,UNDERSCORE);
			enode.setAttribute("buff",local);//带有层次的分隔信息
			enode.setAttribute("name", real);//数据集名
			enode.setAttribute("alias", real);//数据集别名
			enode.setAttribute("selected", "false");//数据集是否选择
			enode.setAttribute("dataSourceName", dataSourceName);//数据源名
			// 路径用-_-分开
			String parent = ele.getAttributeValue("buff") == null ? null : ele.getAttributeValue("buff");
			boolean hasChild = this.hasChild(grades, pos, local, parent);
			if(hasChild){//有孩子
				boolean needAdd = this.needsAdding(ele,enode);
				if(needAdd){
					ele.addContent(enode);
					this.addDataSetNodes(grades,pos + 1,enode,dataSourceName);
				}
			}else{//没有孩子，即本grade是待验证的grade列表的最后一个
				//设置名称
				enode.setName("node");
				if(parent != null){
					String localParent = this.gradePrefix(local);
					if(localParent.equals(this.stripGrade(parent))){
						boolean needAdd = this.needsAdding(ele,enode);
						if(needAdd){
							ele.addContent(enode);
						}
					}	
				}else{					
					boolean needAdd = this.needsAdding(ele,enode);
					if(needAdd){
						ele.addContent(enode);
					}
				}
			}
		}
	}
	/**
	 * 判断是否需要向ele下添加节点
	 * @param ele
	 * @param enode
	 * @return
	 */
	private boolean needsAdding(Element ele, Element enode) {
		// Every existing child of ele must carry a buff attribute, otherwise the comparison below
		// throws a NullPointerException.
		boolean needAdd = true;
		List<Element> list = ele.getChildren();
		for(int i = 0; i < list.size(); i++){
			Element tempE = list.get(i);
			if(tempE.getAttributeValue("buff").equals(enode.getAttributeValue("buff"))){
				needAdd = false;
				break;
			}
		}
		return needAdd;
	}
	
	/**
	 * 根据当前grade生成本级及上级的名称，用于判断父子关系
	 * @param local
	 * @return 
	 * */
	private String gradePrefix(String local){
		// Joins the first grade pieces of the path, which is the parent's path: "2-_-a-_-b-_-c"
		// gives "a-_-b", and level 0 gives the empty string.
		int grade = this.parseGrade(local);
		String[] arr = this.stripGrade(local).split(this.SEPARATOR);
		String result = "";
		for(int pos = 0; pos < grade; pos++){
			result += arr[pos];
			if(pos != grade - 1){
				result += this.SEPARATOR;
			}
		}
		return result;
	}

	/**
	 * 判断当前list中的对象是否存在子节点
	 * @param grades
	 * @param pos
	 * @param local
	 * @param parent
	 * @return
	 */
	private boolean hasChild(List<List> grades, int pos, String local,
			String parent) {
		boolean hasChild = false;
		int nextPos = pos + 1;
		if(nextPos < grades.size()){//存在下一级
			List<String> secondList = grades.get(nextPos);
			for(int k = 0; k < secondList.size(); k++){
				String child = secondList.get(k);
				String childContent = this.stripGrade(child);
				String[] arr = childContent.split(this.SEPARATOR);				
				String localContent = this.stripGrade(local);
				// A next-level entry is a child when its first len pieces equal this entry's whole
				// path, e.g. "a-_-b" matches "a-_-b-_-c" but not "a-_-d-_-c".
				int len = localContent.split(this.SEPARATOR).length;
				String compareChildContent = "";
				for(int j = 0; j < len; j++){
					compareChildContent += arr[j];
					if(j != len - 1){
						compareChildContent += this.SEPARATOR;
					}
				}
				if(localContent.equals(compareChildContent)){
					if(parent == null){//没有父节点
						hasChild = true;
						break;
					}else{
						//判断当前找到的合格的孩子和父亲是不是真实的父子关系
						String localParent = this.gradePrefix(local);
						if(localParent.equals(this.stripGrade(parent))){//有父亲
							hasChild = true;
							break;
						}
					}
				}
			}
		}
		return hasChild;
	}

	/**
	 * 解析级别，该字符串应该有这样的结构：num-_-content
	 * @param content
	 * @return
	 */
	private int parseGrade(String content){
		// Throws NumberFormatException unless the text before the first separator is a number.
		return Integer.parseInt(content.split(this.SEPARATOR)[0]);
	}
	
	/**
	 * 解析该字符串应该有这样的结构：num-_-content，去除grade属性，只得到其seq
	 * @param content
	 * @return
	 */
	private String stripGrade(String content){
		//需要去除grade属性
		if(content.indexOf(this.SEPARATOR) != -1){
			// Adding 3 skips the separator itself; strings without a separator come back
			// unchanged.
			content = content.substring(content.indexOf(this.SEPARATOR) + 3);
		}
		return content;
	}
	
	/**
	 * 将原始的每一个数据集名字符串生成一个有层次的各级结构
	 * @param sets
	 */
	private List<List> buildGrades(List<String> sets){
		// grades.get(i) collects the tagged strings for level i across all names, so names of
		// different depth share the lower levels.
		List<List> grades = new ArrayList<List>();
		for(String setName:sets){
			if(setName == null || "".equals(setName)){//过滤掉为空的数据集
				continue;
			}
			// split takes a regex, but "_" has no special meaning there, so "a_b_c" yields three
			// levels and a name with no underscore stays a single top-level entry.
			String[] nameArr = setName.split(this.UNDERSCORE);//根据下划线判断层次
			for(int i = 0; nameArr != null && i < nameArr.length; i++){
				// Only the level is prefixed here; addGradeEntry widens it into the full path.
				String tempName = i + this.SEPARATOR + nameArr[i];//将等级添加到开头
				List<String> tempList = new ArrayList<String>();
				if(grades.size() > i){
					// 如果该层已经存在,则获得该层
					tempList = grades.get(i);
					this.addGradeEntry(nameArr, tempName, tempList);
				}else{
					// 如果该层不存在，则初始化该层
					tempList = new ArrayList<String>();
					this.addGradeEntry(nameArr, tempName, tempList);
					grades.add(tempList);
				}
			}
		}
		return grades;
	}
	/**
	 * 向当前级别列表添加一个对象
	 * @param nameArr 原始分割好的名字
	 * @param tempName 内容
	 * @param tempList
	 */
	private void addGradeEntry(String[] nameArr, String tempName,
			List<String> tempList) {
		if(!tempList.contains(tempName)){
			// pos recovers the level from tempName; level 0 keeps its short form.
			int pos = Integer.parseInt(tempName.split(this.SEPARATOR)[0]);
			if(pos != 0){
				String midName = "";
				for(int j = 0; j < pos;j++){
					midName += this.SEPARATOR + nameArr[j];
				}
				// Rebuilds the string as level, all earlier pieces, then this piece, e.g. level 2
				// of "a_b_c" becomes "2-_-a-_-b-_-c".
				tempName = pos + midName + this.SEPARATOR + tempName.split(this.SEPARATOR)[1];
			}
			tempList.add(tempName);
		}
	}
	/**
	 * Builds the nested tree straight under dataSourceElement; if that element has no buff
	 * attribute, every top-level piece goes directly under it.
	 */
	public void genDataSetTree(HttpServletRequest req, String lang,
			String rqDataSets, IDataSetManager dsMgr, IAliasManager aliasMgr,
			String dataSourceName, Element dataSourceElement) {
		List<String> dataSetNameList = this.resolveDataSets(req, lang,
				dataSourceName, rqDataSets, dsMgr);
		List<List> grades = this.buildGrades(dataSetNameList);
		this.addDataSetNodes(grades,0,dataSourceElement,dataSourceName);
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
		// Any rqDataSets other than the empty string, null included, switches to the request
		// parameter; rqDataSets is only tested, and the parameter is read again from the request.
		List<String> rlt = null;
		// 解析rqDataSets
		if (!"".equals(rqDataSets)) { // 如果参数中有所需显示的数据集
			try {
				rlt = this.parseDataSetsFromRequest(request, dsMgr,language, dataSourceName);
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON or a missing key yields an empty list, so the tree stays empty
				// rather than the call failing.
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
		// Stays empty when no entry names this data source.
		List<String> rlt = new ArrayList<String>();
		// The parameter is Base64-encoded.
		String rqDataSets = request.getParameter("raqDataSets");
		rqDataSets = Base64Util.Base64Decode(rqDataSets);
		JSONArray jsonArrayObject = new JSONArray(rqDataSets);
		for(int k = 0; k < jsonArrayObject.length(); k++){
			JSONObject jsonObject = jsonArrayObject.getJSONObject(k);
			// getString throws when an entry lacks dataSourceName, which ends the whole parse; if
			// several entries match, the last one decides the result.
			if(dataSourceName.equals(jsonObject.getString("dataSourceName"))){
				// An entry without a dataSets key selects every data set of the source.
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
		// Keeps request order and repeats; each element must carry dataSetName or a JSONException
		// ends the parse.
		List<String> rlt = new ArrayList<String>();
		for(int i = 0; i < dataSetArray.length(); i++){
			JSONObject jsonDataSet = dataSetArray.getJSONObject(i);
			rlt.add(jsonDataSet.getString("dataSetName"));
		}
		return rlt;
	}
	/**
	 * 测试构造的数据集名列表是否符合要求
	 * @param args
	 */
	public static void main(String[] args) {
		// Sample names mix flat entries with names of two to four levels that share prefixes, to
		// exercise branch and leaf placement.
		List<String> aliasNameList = new ArrayList<String>();
		aliasNameList.add("1111111");
		aliasNameList.add("ddddddd");
		aliasNameList.add("客户_销量表_A销量");
		aliasNameList.add("客户_产量表");
		aliasNameList.add("演示_产量表_A产量");
		aliasNameList.add("演示_产量表_B产量");
		aliasNameList.add("演示_产量表_B产量_内部销量");
		aliasNameList.add("演示_销量表_1");
		aliasNameList.add("演示_库存表_1");
		
		NameDataSetTree ndst = new NameDataSetTree();
		Document doc = new Document();
		Element root = new Element("root");
		doc.addContent(root);
		// The data source element has no buff attribute, so it acts as the top level just as the
		// datasets root does.
		Element dataSourceElement = new Element("dataSource");
		dataSourceElement.setAttribute("name", "测试数据源");
		dataSourceElement.setAttribute("alias", "测试数据源别名");
		dataSourceElement.setAttribute("dbType", "1");
		root.addContent(dataSourceElement);
		List<List> grades  = ndst.buildGrades(aliasNameList);
		//组织成xml格式
		ndst.addDataSetNodes(grades,0,dataSourceElement,"测试数据源");
		System.out.println(ndst.documentToString(doc));
	}
}
