package com.fendavik.exception;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error of a module. The message and the cause are the usual exception ones; getErrorMessageJson
 * gives the JSON object that the servlets send back to the browser.
 */
public class FendavikException extends Exception {

	private static final long serialVersionUID = 1L;

	private String module;
	private String errorJson;

	/**
	 * @param module    module name, e.g. "aliasModule"
	 * @param logLevel  one of GEZLoggerManager.LOGLEVEL_*
	 * @param message   error message
	 * @param cause     the caught exception, or null
	 * @param errorJson JSON object text for the client, e.g. "{}"
	 */
	public FendavikException(String module, int logLevel, String message, Exception cause, String errorJson) {
		super(message, cause);
		this.module = module;
		this.errorJson = errorJson;
	}

	/**
	 * errorJson ("{}" when it is null or no JSON object) with "errormessage" (the message) and
	 * "module" added. A key that errorJson already holds is kept, so
	 * {errormessage:"NoSuchAction"} still says "NoSuchAction".
	 */
	public String getErrorMessageJson() {
		JSONObject json = new JSONObject();
		if (errorJson != null) {
			try {
				json = new JSONObject(errorJson);
			} catch (JSONException e) {
				// not a JSON object: only the two keys below are sent
			}
		}
		if (!json.has("errormessage")) {
			json.put("errormessage", getMessage());
		}
		if (!json.has("module")) {
			json.put("module", module);
		}
		return json.toString();
	}
}
