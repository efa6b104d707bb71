/*
 * Builds an IButtonSecretKeyServiceImpl from three properties whose keys are the service name, a
 * dot and a fixed suffix. For example, the service name ibutton gives the key
 * ibutton.sslKeyStoreFileName. The key store file name, key store password and token name are read
 * in that order, and the first invalid one stops the build with a logged RuntimeException.
 */
package com.solletor.securityservice;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides an instance of {@link IButtonSecretKeyServiceImpl}.
 */

public class IButtonSecretKeyServiceBuilder implements SecurityServiceBuilder
{
	private static final String KEY_CONFIGURATION_LOAD_DEBUG_MESSAGE = "Setting keyStoreFileName, keyStorePassword and security token name";
	private static final Log log = LogFactory.getLog(IButtonSecretKeyServiceBuilder.class);

	/**
	*  buildInstance
	*
	* @param  securityServiceProperties a <B> ResourceBundle</b> containing name/value pairs
	*         with all security implmentations properties.
	* @param  securityServiceName a <B>String</b> with security service name.
	* @return a new {@link IButtonSecretKeyServiceImpl}
	*/

	public Object buildInstance(ResourceBundle securityServiceProperties, String securityServiceName)
	{
		assert securityServiceProperties != null;
		assert securityServiceName != null;

		if (log.isDebugEnabled())
		{
			log.debug(KEY_CONFIGURATION_LOAD_DEBUG_MESSAGE);
		}

		String keyStoreFileName = Util.getConfigInfo(securityServiceProperties, securityServiceName + "." + IButtonSecretKeyServiceImpl.SSL_KEYSTORE_FILENAME);
		// Only null is rejected here. An empty file name passes and is refused later, when getKey
		// finds it empty and throws UncheckedCryptoException.
		if (keyStoreFileName == null)
		{
			log.error(IButtonSecretKeyServiceImpl.SSL_KEYSTORE_FILENAME_ERROR_MESSAGE);
			throw new RuntimeException(IButtonSecretKeyServiceImpl.SSL_KEYSTORE_FILENAME_ERROR_MESSAGE);
		}
		String keyStorePassword = Util.getConfigInfo(securityServiceProperties, securityServiceName + "." + IButtonSecretKeyServiceImpl.SSL_KEYSTORE_PASSWORD);
		// Unlike the other two values, the password is also rejected when empty, so that failure
		// surfaces at build time.
		if (keyStorePassword == null || keyStorePassword.length() == 0)
		{
			log.error(IButtonSecretKeyServiceImpl.SSL_KEYSTORE_PASSWORD_ERROR_MESSAGE);
			throw new RuntimeException(IButtonSecretKeyServiceImpl.SSL_KEYSTORE_PASSWORD_ERROR_MESSAGE);
		}
		String ssFileName = Util.getConfigInfo(securityServiceProperties, securityServiceName + "." + IButtonSecretKeyServiceImpl.ENKEY_SECURITY_TOKEN_NAME);
		// As with the file name, an empty token name is not caught here but only when the key is
		// first fetched.
		if (ssFileName != null)
		{
			return new IButtonSecretKeyServiceImpl(keyStoreFileName, keyStorePassword, ssFileName);
		}
		else
		{
			log.error(IButtonSecretKeyServiceImpl.ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE);
			throw new RuntimeException(IButtonSecretKeyServiceImpl.ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE);
		}
	}
}
