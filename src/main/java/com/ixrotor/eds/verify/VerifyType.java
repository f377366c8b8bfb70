/*
 * Contract for a single-value check: verify reports whether the held value satisfies the given
 * rule map.
 */
package com.ixrotor.eds.verify;

import java.util.Map;

public interface VerifyType {
	
	public boolean verify(Map verifyRule);
}
