package com.solletor.securityservice;

/**
 * Encryption and I/O failures both surface as UncheckedCryptoException, so one catch covers either
 * kind of failure.
 */
public interface CryptoFileInterface {
	
	/**
	 * Create a new encrypted file from the contents of a string
	 * 
	 * @param text
	 * @param outFile
	 * @throws UncheckedCryptoException
	 * 				if encryption fails or if there is a failure in I/O
	 */
	public void encryptStringToFile (String text, String outFile)
		throws UncheckedCryptoException;
	
	/**
	 * Decrypt the contents of an encrypted file into a String
	 * 
	 * @param inFile
	 * @return the decrypted contents
	 * @throws UncheckedCryptoException
	 * 				if decryption fails or if there is a failure in I/O
	 */
	public String decryptFileToString (String inFile)
		throws UncheckedCryptoException;
}
