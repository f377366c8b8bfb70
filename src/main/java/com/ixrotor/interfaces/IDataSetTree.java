/*
 * Declares two overloads that data set components implement to build a data set tree. One appends
 * into a caller's StringBuffer; the other takes an extend type and a jdom Element.
 */
package com.ixrotor.interfaces;

import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.IDataSetManager;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * 数据集组件的数据集树生成类应该实现此接口，这样可以通过接口访问形式，调用各自的生成方法，避免直接引用数据集组件的相关包 
 *
 */
public interface IDataSetTree {

	public void genDataSetTree(StringBuffer strbComp, HttpServletRequest req, String id, IDataSetManager dataSetMgr, IAliasManager aliasMgr, String languageCode); 
	
	public void genDataSetTree(HttpServletRequest req, String id, String extendType, IDataSetManager dataSetMgr, IAliasManager aliasMgr, String languageCode, Element refElement);
	
}
