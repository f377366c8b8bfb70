/*
 * Declares the single parsing hook that data set components implement, turning a request and a
 * column-info list into a string.
 */
package com.ixrotor.interfaces;

import com.runqian.report4.dataset.ColInfoBase;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 数据集组件的解析类应该实现此接口，这样可以通过接口访问形式，调用各自的解析方法，避免直接引用数据集组件的相关包 
 *
 */
public interface IDataSetParser {

	public String getDataSetInfoFromV5Designer(HttpServletRequest req, List<ColInfoBase> colInfoList) throws Exception; 
	
}
