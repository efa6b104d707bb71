/*
 * Declares one method that supplies raw secret key bytes.
 */
package com.solletor.securityservice;

public interface SecretKeyService {
	public byte[] getKey();
}
