/*
 * Implementations fill their identity details from the given HTTP session.
 */
package com.ixrotor.ngr.data.access;

import javax.servlet.http.HttpSession;

public interface UserIdentity {
	//通过session获得用户身份的一些要素
	void getUserIdentify(HttpSession session);
}
