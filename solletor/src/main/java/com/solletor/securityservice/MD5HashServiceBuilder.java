/*
 * Ignores both arguments and returns a new MD5HashServiceImpl on each call, reading no properties.
 */
package com.solletor.securityservice;

import java.util.ResourceBundle;

public class MD5HashServiceBuilder implements SecurityServiceBuilder {

    public Object buildInstance(ResourceBundle securityServiceProperties,
            String securityServiceName) {
        return new MD5HashServiceImpl();
    }
}
