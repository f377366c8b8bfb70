package com.ixrotor.dauc;

import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * User interface，The user can choose to implement this interface to indicate which data
 * The Authority group the current user uses when connecting to the database, 
 * which is then brought into the filter condition as a control parameter.
 */
public interface IUserIdentify {
	/**
	 * Get current user ID
	 */
	public Map<String, Object> getUserIdentity(HttpSession session);
	
	/**
	 * Serialization of user ID
	 * @param userIdentity user group
	 * @return String
	 */
	public String serialize(Map<String, Object> userIdentity);
	
	/**
	 * The process of restoring user IDs
	 * @param userIdentity serialized user ID
	 * @return user ID
	 */
	public Map<String, Object> unserialize(String userIdentity);
}
