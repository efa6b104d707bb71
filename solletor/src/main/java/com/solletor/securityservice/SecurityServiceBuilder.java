/*
 * Builders create a service from properties and a name; DOT joins that name to a property key.
 */
package com.solletor.securityservice;

import java.util.ResourceBundle;

public interface SecurityServiceBuilder {
	
	static final String DOT = ".";
	
	public Object buildInstance (ResourceBundle securityServiceProperties, String securityServiceName);
}
