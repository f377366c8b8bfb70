/*
 * Implements IUserIdentify with no user identity: getUserIdentity, serialize and unserialize each
 * return null for any input.
 */
package com.ixrotor.dauc;

import java.util.Map;

import javax.servlet.http.HttpSession;

public class AloneUserIdentify implements IUserIdentify {

	@Override
	public Map<String, Object> getUserIdentity(HttpSession session) {
		return null;
	}

	@Override
	public String serialize(Map<String, Object> userId) {
		return null;
	}

	@Override
	public Map<String, Object> unserialize(String data) {
		return null;
	}

}
