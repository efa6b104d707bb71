/*
 * Builds a FakeEncryptionServiceImpl whose prefix is read from the property named by the service
 * name, DOT and "prefix"; for service "svc" the key is "svc.prefix". A null value is logged and
 * then rejected with a RuntimeException.
 */
package com.solletor.securityservice;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FakeEncryptionServiceBuilder implements SecurityServiceBuilder {

	private static final Log logger = LogFactory
			.getLog(FakeEncryptionServiceBuilder.class);

	public Object buildInstance(ResourceBundle securityServiceProperties,
			String securityServiceName) {
		// These checks run only when assertions are enabled.
		assert securityServiceProperties != null;
		assert securityServiceName != null;

		String prefixKeyValue = securityServiceProperties
				.getString(securityServiceName + DOT
						+ FakeEncryptionServiceImpl.FAKE_ENCRYPTION_SERVICE_PREFIX);

		if (prefixKeyValue != null) {
			return new FakeEncryptionServiceImpl(prefixKeyValue);
		} else {
			logger.error(FakeEncryptionServiceImpl.CONFIGURATION_ERROR);
			throw new RuntimeException(
					FakeEncryptionServiceImpl.CONFIGURATION_ERROR);
		}
	}
}
