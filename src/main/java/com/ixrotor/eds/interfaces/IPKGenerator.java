/*
 * Produces a key value from a table id, record number and request.
 */
package com.ixrotor.eds.interfaces;

import javax.servlet.http.HttpServletRequest;

public interface IPKGenerator {
	/**获取主键的值*/
	public abstract Object getPKValue(int tableId, int recordNumber, HttpServletRequest request);
}
