/*
 * Encrypts and decrypts strings with a javax.crypto cipher and carries ciphertext as Base64 text.
 * Setting the key, either directly or from a hex string, rebuilds one encrypting and one
 * decrypting Cipher from the current algorithm and key. The algorithm must therefore be set first,
 * and changing the algorithm alone leaves the earlier ciphers in place. The enable flag is false
 * by default and gates all cipher work: while it is off, or for null input, encrypt and decrypt
 * return their argument unchanged.
 */
package com.solletor.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoProvider {

	private static final String DEFAULT_CIPHER_ALGORITHM = "Blowfish";

	/**
	 * Key used by the no-argument constructor. The array reference itself is stored, so every
	 * default instance shares this one array.
	 */
	private static final byte[] DEFAULT_CIPHER_SECRET_KEY = {
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00 };

	private byte[] cipherSecretKey = null;

	private String cipherAlgorithm = null;

	/**
	 * Off by default, so a newly built provider passes text through until setEnable(true) is
	 * called.
	 */
	private boolean enable = false;
	
	private Cipher decryptCipher = null;

	private Cipher encryptCipher = null;

	/**
	 * default constructor.
	 * 
	 */
	public CryptoProvider() {
		this(DEFAULT_CIPHER_ALGORITHM, DEFAULT_CIPHER_SECRET_KEY);
	}

	/**
	 * @param cipherAlgorithm
	 * @param cipherSecretKey the key as a hex string
	 */
	public CryptoProvider(String cipherAlgorithm, String cipherSecretKey) {
		// Order matters: setting the key runs init, which reads the algorithm, so the algorithm
		// has to be in place first.
		setCipherAlgorithm (cipherAlgorithm);
		// Hex text that is null, odd-length or not hex becomes a null key, and init then builds no
		// ciphers.
		setCipherSecretKeyAsHexString(cipherSecretKey);
	}

	public CryptoProvider (String cipherAlgorithm, byte[] cipherSecretKey) {
		setCipherAlgorithm (cipherAlgorithm);
		setCipherSecretKey(cipherSecretKey);
	}
	
	/**
	 * Builds both ciphers from one SecretKeySpec and returns true. It returns false, keeping any
	 * earlier ciphers, when the algorithm or key is null. A bad algorithm name or key surfaces as
	 * a RuntimeException carrying the original message.
	 */
	private boolean init() throws RuntimeException {
		boolean retVal = false;
		String algorithm = getCipherAlgorithm();
		byte[] key = getCipherSecretKey();
		if (algorithm != null && key != null) {
			try {
				SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm);
				encryptCipher = Cipher.getInstance(algorithm);
				encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
				decryptCipher = Cipher.getInstance(algorithm);
				decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
				retVal = true;
			} catch (GeneralSecurityException e) {
				throw new RuntimeException("Error creating ciphers: " + e);
			}
		}
		return retVal;
	}

	public final String decrypt(String cipherText) throws RuntimeException {
		String clearText = null;
		if (cipherText != null && getEnable()) {
			byte[] clearBytes = null;
			byte[] cipherBytes = Base64.decodeToByteArray(cipherText);
			try {
				clearBytes = decryptCipher.doFinal(cipherBytes);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException("Cipher error: " + e);
			}
			// Turns bytes into text with the platform default charset, the same one getBytes uses
			// in encrypt, so both sides need the same default charset to round-trip.
			clearText = new String (clearBytes);
		} else {
			clearText = cipherText;
		}
		return clearText;
	}

	public final String encrypt(String clearText) throws RuntimeException {
		String cipherText = null;
		if (clearText != null && getEnable()) {
			byte[] cipherBytes = null;
			byte[] clearBytes = clearText.getBytes();
			try {
				cipherBytes = encryptCipher.doFinal(clearBytes);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException("Cipher error: " + e);
			}
			cipherText = Base64.encodeToString (cipherBytes);
		} else {
			cipherText = clearText;
		}
		return cipherText;
	}
	
	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}
	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}
	public byte[] getCipherSecretKey() {
		return cipherSecretKey;
	}
	public void setCipherSecretKey(byte[] cipherSecretKey) {
		this.cipherSecretKey = cipherSecretKey;
		// Stores the caller's array without copying it and rebuilds the ciphers straight away.
		this.init();
	}
	
	public String getCipherSecretKeyAsHexString() {
		return getHexString (this.cipherSecretKey);
	}
	
	public void setCipherSecretKeyAsHexString (String cipherSecretKey) {
		setCipherSecretKey (getByteArray (cipherSecretKey));
	}
	
	public boolean getEnable() {
		return enable;
	}
	
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	/**
	 * Parses a hex string into bytes; returns null for null, odd-length or
	 * non-hex input.
	 */
	private static final byte[] getByteArray (String hexString) {
		byte[] ba = null;

		// An odd length cannot split into two-digit pairs, so it is rejected before parsing; for
		// example "0a1f" gives {10, 31}.
		if (hexString != null && hexString.length() % 2 == 0) {
			ba = new byte[hexString.length() / 2];

			try {
				for (int i = 0; i < hexString.length() / 2; i++) {
					// Each pair is parsed in base 16 and then narrowed, so "ff" becomes 255 and
					// then the byte -1.
					ba[i] = (byte)(Integer.parseInt (hexString.substring (i * 2, i * 2 + 2), 16));
				}
			} catch (NumberFormatException e) {
				// One bad pair discards the whole array, not just that byte.
				ba = null;
			}
		}

		return (ba);
	}
	
	private static final String getHexString (byte[] bytes) {

		StringBuffer buf = new StringBuffer();
		
		// A null array throws NullPointerException here, so getCipherSecretKeyAsHexString fails
		// while no key is set.
		for (int i = 0; i < bytes.length; i++) {
			buf.append (getHexString (bytes[i]));
		}
		
		return (buf.toString());
		
	}
	
	private static final String getHexString (byte b) {

		String[] hexChar = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

		if (b < 0) {
			// Negative bytes are shifted into 0..127 and 8 is added back to the high digit; for
			// example -1 gives 127, then 127/16+8=15 and 127%16=15, so "ff".
			return (hexChar[(b + 128) / 16 + 8] + hexChar[(b + 128) % 16]);
		} else {
			return (hexChar[b / 16] + hexChar[b % 16]);
		}
		
	}


	public static void main(String[] args) {
		System.out.println ("Testing the crypto object");
		CryptoProvider test = new CryptoProvider();
		test.setEnable (true);
		test.init();
		// With no arguments it uses a sample string and a null, and the null shows that both calls
		// return null unchanged.
		if (args == null || args.length == 0) {
			args = new String[2];
			args[0] = "4000000000000002";
			args[1] = null;
		}
		for (int i = 0; i < args.length; i++) {
			String plaintext = args[i];
			String ciphertext = test.encrypt (plaintext);
			System.out.println ("Encrypted \"" + plaintext + "\" = \"" + ciphertext + "\"");
			String plaintextTwo = test.decrypt (ciphertext);
			System.out.println ("Decrypted \"" + ciphertext + "\" = \"" + plaintextTwo + "\"");
			System.out.println ("");
		}
	}
}
