package com.ixrotor.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Base64 of UTF-8 text, as the browser client sends its parameters.
 */
public class Base64Util {

	/**
	 * Decodes request parameter paramName; "" when it is absent or empty.
	 */
	public static String Base64Decode(String paramName, HttpServletRequest request) {
		return Base64Decode(request.getParameter(paramName));
	}

	/**
	 * Decodes to UTF-8 text; "" for null or "". Accepts the standard alphabet (a '+' that arrived
	 * as ' ' in a query string counts as '+'), the URL-safe one ('-', '_'), missing padding and
	 * line breaks.
	 */
	public static String Base64Decode(String encoded) {
		if (encoded == null || encoded.length() == 0) {
			return "";
		}
		String s = encoded.replace(' ', '+').replace('-', '+').replace('_', '/');
		byte[] bytes = Base64.getMimeDecoder().decode(s);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Standard Base64 of the UTF-8 bytes, without line breaks.
	 */
	public static String Base64Encode(String plain) {
		return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}
}
