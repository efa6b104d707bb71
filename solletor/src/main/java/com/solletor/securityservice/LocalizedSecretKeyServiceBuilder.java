/*
 * Builds a LocalizedSecretKeyServiceImpl from a resource bundle: the hex key string stored under
 * the service's name is converted to bytes with Util.getByteArray and passed to the constructor.
 */
package com.solletor.securityservice;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a builder for {@link com.solletor.securityservice.LocalizedSecretKeyServiceImpl} objects.
 *
 */
public class LocalizedSecretKeyServiceBuilder implements SecurityServiceBuilder {

    private static final Log log = LogFactory.getLog(LocalizedSecretKeyServiceBuilder.class);

    /**
     * Responsible for constructing instances of {@link com.solletor.securityservice.LocalizedSecretKeyServiceImpl}
     *
     * {@inheritDoc}
     */
    public Object buildInstance(ResourceBundle securityServiceProperties, String securityServiceName) {

        // These checks run only when assertions are enabled; otherwise a null name is concatenated
        // as the text "null".
        assert securityServiceProperties != null;
        assert securityServiceName != null;

        // For service name "local", the property looked up is "local.keyHexStr".
        String keyHexStrPropName = securityServiceName +  "." + LocalizedSecretKeyServiceImpl.LOCAL_ENCRYPTION_KEY_HEX_STR;

        String keyHexStrValue = securityServiceProperties.getString(keyHexStrPropName);

        if (keyHexStrValue != null) {
            // The key bytes come straight from the hex text, and no length check is made here.
            return new LocalizedSecretKeyServiceImpl(Util.getByteArray(keyHexStrValue));
        } else {
            log.error(LocalizedSecretKeyServiceImpl.CONFIGURATION_ERROR);
            throw new RuntimeException(LocalizedSecretKeyServiceImpl.CONFIGURATION_ERROR);
        }
    }
}
