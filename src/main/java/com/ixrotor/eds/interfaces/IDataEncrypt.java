/*
 * Contract for encrypting passwords, reporting whether decryption is possible, and decrypting.
 */
package com.ixrotor.eds.interfaces;

public interface IDataEncrypt {
	/**加密*/
	public abstract String encrypt(String rawPassword);
	/**可否解密*/
	public abstract boolean canDecrypt();
	/**解密*/
	public abstract String decrypt(String encPassword);
}
