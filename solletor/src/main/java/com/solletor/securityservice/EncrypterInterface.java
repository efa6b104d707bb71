package com.solletor.securityservice;

/**
 * Offers two forms: the Byte[] methods work on boxed bytes, the String methods on text. Within
 * each form, decrypting an encrypted value should give back the original.
 */
public interface EncrypterInterface {
    /**
     * 
     * @param encryptedValue
     * @return The decrypted value.
     * @throws UncheckedCryptoException
     */
	public String getDecryptedValue(Byte[] encryptedValue) 
        throws UncheckedCryptoException;
    
    /**
     * 
     * @param unEncryptedValue
     * @return The encrypted value.
     * @throws UncheckedCryptoException
     */
	public Byte[] getEncryptedValue(String unEncryptedValue) 
        throws UncheckedCryptoException;
	
	/**
     * 
     * @param encryptedValue
     * @return The decrypted value.
     * @throws UncheckedCryptoException
     */
	public String decrypt(String encryptedValue) 
        throws UncheckedCryptoException;
    
    /**
     * 
     * @param unEncryptedValue
     * @return The encrypted value.
     * @throws UncheckedCryptoException
     */
	public String encrypt(String unEncryptedValue) 
        throws UncheckedCryptoException;
}
