/*
 * Supplies an empty string as the force-field value for every request, without reading the
 * request.
 */
package com.ixrotor.eds.utils;

import com.ixrotor.eds.interfaces.IForceFieldGenerator;

import javax.servlet.http.HttpServletRequest;

public class DefaultForceFieldGenerator implements IForceFieldGenerator {

	public String getForceFieldValue(HttpServletRequest request) {
		String defaultValue = "";
		return defaultValue;
	}

}
