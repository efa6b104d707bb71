/*
 * Ignores both arguments and returns a new NoEncryptionServiceImpl, which passes text through
 * unchanged, on each call.
 */
package com.solletor.securityservice;

import java.util.ResourceBundle;

public class NoEncryptionServiceBuilder implements SecurityServiceBuilder {
	
	public Object buildInstance(ResourceBundle securityServiceProperties,
			String securityServiceName) {
		return new NoEncryptionServiceImpl();
	}
}
