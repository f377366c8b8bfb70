package com.ixrotor.interfaces;

import javax.servlet.http.HttpServletRequest;

/**
 * 数据集组件的数据集保存类应该实现此接口，这样可以通过接口访问形式，调用各自的保存方法，避免直接引用数据集组件的相关包 
 *
 */
public interface IDataSetSave {

	/**
	 * 前台保存数据集配置：
	 * 从页面传过来的数据集参数获取参数信息，然后调用接口方法保存数据集信息 
	 * @param req
	 * @param isModified boolean
	 * @return
	 * @throws Exception
	 */
	public String saveDataSet(HttpServletRequest req, boolean isModified) throws Exception; 
	
}
