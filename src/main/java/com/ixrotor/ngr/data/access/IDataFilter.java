package com.ixrotor.ngr.data.access;

import java.util.Map;

public interface IDataFilter {

	/**
	 * 数据过滤器，提供用户对某类application的资源（直接与资源有关，如数据集，字段等，与资源没有直接关系的不在此处处理）的数据过滤设置。
	 * userIdentity 用户身份
	 * map          过滤相关的参数
	 * */
	String getFilter(UserIdentity userIdentity, Map map);

	/**
	 * 数据过滤器，提供用户对某类application的资源（直接与资源有关，如数据集，字段等，与资源没有直接关系的不在此处处理）的数据过滤设置。
	 * userIdentity 用户身份
	 * map          过滤相关的参数
	 * filter       过滤规则
	 * */
	boolean setFilter(UserIdentity userIdentity, Map map, String filter) throws Exception;

}
