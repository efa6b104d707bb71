package com.solletor.securityservice;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Provides an instance of {@link BizWorksSecretKeyServiceImpl}.
 */

public class BizWorksSecretKeyServiceBuilder implements SecurityServiceBuilder
{
	private static final String LOADING_SECURITY_TOKEN_NAME_DEBUG_MESSAGE = "Setting security token name";
	private static final Logger log = Logger.getLogger(BizWorksSecretKeyServiceBuilder.class);

	/**
	*  buildInstance
	*
	* @param  securityServiceProperties a <B> ResourceBundle</b> containing name/value pairs
	*         with all security implmentations properties.
	* @param  securityServiceName a <B>String</b> with security service name.
	* @return a new {@link BizWorksSecretKeyServiceImpl}
	*/

	public Object buildInstance(ResourceBundle securityServiceProperties, String securityServiceName)
	{

		if (log.isDebugEnabled())
		{
			log.debug(LOADING_SECURITY_TOKEN_NAME_DEBUG_MESSAGE);
		}

		// These checks run only when assertions are enabled.
		assert securityServiceProperties != null;
		assert securityServiceName != null;

		// The property key is the service name plus ".keyssTokenName", so service "bw" reads
		// "bw.keyssTokenName".
		String ssTokenName = Util.getConfigInfo(securityServiceProperties, securityServiceName + "." + BizWorksSecretKeyServiceImpl.ENKEY_SECURITY_TOKEN_NAME);

		// Only null is rejected here. An empty name still builds an instance, and its getKey then
		// throws UncheckedCryptoException.
		if (ssTokenName != null)
		{
			return new BizWorksSecretKeyServiceImpl(ssTokenName);
		}
		else
		{
			log.error(BizWorksSecretKeyServiceImpl.ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE);
			throw new RuntimeException(BizWorksSecretKeyServiceImpl.ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE);
		}

	}

}
