/*
 * Implements IUserIdentify where getUserIdentity returns a new empty map, while serialize and
 * unserialize return null whatever their input.
 */
package com.ixrotor.ngr.data.example;

import com.ixrotor.dauc.IUserIdentify;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class FileUserIdentify implements IUserIdentify {

	public Map<String, Object> getUserIdentity(HttpSession session) {
		return new HashMap<String, Object>();
	}

	public String serialize(Map<String, Object> userId) {
		return null;
	}

	public Map<String, Object> unserialize(String data) {
		return null;
	}
}
