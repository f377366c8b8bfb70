/*
 * Implements IUserIdentify with fixed results: serialize yields an empty string, while unserialize
 * and getUserIdentity each yield a new empty map, ignoring their inputs.
 */
package com.ixrotor.ngr.data.example;

import com.ixrotor.dauc.IUserIdentify;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class FileUserDentify implements IUserIdentify {
	
	public String serialize(Map<String, Object> userId) {
		return "";
	}

	public Map<String, Object> unserialize(String data) {
		return new HashMap<String, Object>();
	}

	public Map<String, Object> getUserIdentity(HttpSession session) {
		return new HashMap<String, Object>();
	}
}
