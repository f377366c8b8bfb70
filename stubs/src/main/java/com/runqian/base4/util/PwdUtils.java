// Stand-in for the outside reporting engine/platform: password codec. A plain reversible
// encoding (Base64 of the UTF-8 bytes), no secret involved.
package com.runqian.base4.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PwdUtils {

	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Gives back text that is not in the encoded form unchanged. */
	public static String decrypt(String text) {
		if (text == null || "".equals(text)) {
			return text;
		}
		try {
			String plain = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
			if (text.equals(encrypt(plain))) {
				return plain;
			}
		} catch (IllegalArgumentException e) {
			// not encoded
		}
		return text;
	}
}
