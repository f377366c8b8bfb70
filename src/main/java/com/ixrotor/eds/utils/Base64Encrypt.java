/*
 * Implements IDataEncrypt as plain Base64 encoding and decoding through Base64Util, and always
 * reports that decryption is possible.
 */
package com.ixrotor.eds.utils;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.eds.interfaces.IDataEncrypt;

public class Base64Encrypt implements IDataEncrypt {

	public boolean canDecrypt() {
		boolean canDecrypt = true;
		return canDecrypt;
	}

	public String decrypt(String data) {
		String decryptData = null;
		decryptData = Base64Util.Base64Decode(data);
		return decryptData;
	}

	public String encrypt(String data) {
		String encryptData = null;
		encryptData = Base64Util.Base64Encode(data);
		return encryptData;
	}

}
