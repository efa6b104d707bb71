/*
 * Ignores both arguments and returns a new NoHashServiceImpl on each call, reading no properties.
 */
package com.solletor.securityservice;

import java.util.ResourceBundle;

public class NoHashServiceBuilder implements SecurityServiceBuilder {
	
	public Object buildInstance(ResourceBundle securityServiceProperties,
			String securityServiceName) {
		return new NoHashServiceImpl();
	}
}
