package com.solletor.security;

/**
 * Standard Base64 text for cipher bytes, handed on to {@link java.util.Base64}.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Throws IllegalArgumentException if the text is not valid Base64.
	 */
	public static byte[] decodeToByteArray(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}

	public static String encodeToString(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
