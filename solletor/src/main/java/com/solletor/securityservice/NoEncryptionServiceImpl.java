package com.solletor.securityservice;

/**
 * Identity service: both directions return the argument unchanged, null included.
 */
public class NoEncryptionServiceImpl implements EncryptionService {

	/**
	 * If this service is called to decrypt then it will just return whatever
	 * was sent in.
	 */
	public String decrypt(String value) {
		return value;
	}

	/**
	 * If this service is called to encrypt then it will just return whatever
	 * was sent in.
	 */
	public String encrypt(String value) {
		return value;
	}
}
