/*
 * Wraps Base64Util: encrypt Base64-encodes a string and decrypt decodes it, with no key.
 */
package com.ixrotor.eds.common.util;

import com.ixrotor.common.util.Base64Util;

public class DeEncrypt {

	public String decrypt(String data) {
		String decryptData = Base64Util.Base64Decode(data);
		return decryptData;
	}

	public String encrypt(String data) {
		String encryptData = Base64Util.Base64Encode(data);
		return encryptData;
	}

}
