/*
 * Checks whether the held value, converted with String.valueOf and trimmed, parses as a Java int;
 * the rule map is ignored.
 */
package com.ixrotor.eds.verify;

import java.util.Map;

public class IntVerify implements VerifyType {
	 
	Object value = 0;

	public IntVerify(Object t){
		this.value = t;
	}
	@Override
	public boolean verify(Map verifyRule) {
		boolean result = false;
		try {
			Integer.parseInt(String.valueOf(value).trim());
			result = true;
		} catch (NumberFormatException e) {
			result = false;
		}
		return result;
	}
	
}
