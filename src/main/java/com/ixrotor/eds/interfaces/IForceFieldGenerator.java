/*
 * Produces a forced field's value from the current HTTP request.
 */
package com.ixrotor.eds.interfaces;

import javax.servlet.http.HttpServletRequest;

public interface IForceFieldGenerator {
	/**获取强制域的值*/
	public abstract Object getForceFieldValue(HttpServletRequest request);
}
