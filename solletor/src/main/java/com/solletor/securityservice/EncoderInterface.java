/*
 * Declares a single mapping from a decoded string to a boxed Byte array.
 */
package com.solletor.securityservice;

public interface EncoderInterface {
	public Byte[] getEncodedValue(String decodedValue);
}
