package com.solletor.securityservice;

/**
 * Each pair is expected to round-trip: decrypt(encrypt(x)) returns x.
 */
public interface EncryptionService {
	/**
	 * 
	 * @param encryptedValue
	 * @return the decrypted value
	 */
	public String decrypt(String encryptedValue);

	/**
	 * 
	 * @param unEncryptedValue
	 * @return the encrypted value
	 */
	public String encrypt(String unEncryptedValue);
}
