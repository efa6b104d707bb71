/*
 * Builds a FakeHashServiceImpl from the property keyed by the service name, DOT and "prefix", so
 * service "svc" reads "svc.prefix". A null value is logged and rejected with a RuntimeException.
 * The checks on the arguments run only when assertions are enabled.
 */
package com.solletor.securityservice;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FakeHashServiceBuilder implements SecurityServiceBuilder {

	private static final Log logger = LogFactory
			.getLog(FakeHashServiceBuilder.class);

	public Object buildInstance(ResourceBundle securityServiceProperties,
			String securityServiceName) {
		assert securityServiceProperties != null;
		assert securityServiceName != null;

		String prefixKeyValue = securityServiceProperties
				.getString(securityServiceName + DOT
						+ FakeHashServiceImpl.FAKE_HASH_SERVICE_PREFIX);

		if (prefixKeyValue != null) {
			return new FakeHashServiceImpl(prefixKeyValue);
		} else {
			logger.error(FakeHashServiceImpl.CONFIGURATION_ERROR);
			throw new RuntimeException(
					FakeHashServiceImpl.CONFIGURATION_ERROR);
		}
	}
}
