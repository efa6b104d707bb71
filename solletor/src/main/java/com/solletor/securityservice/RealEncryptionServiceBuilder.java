/*
 * Builds a RealEncryptionServiceImpl whose key comes from another configured service. The bundle
 * entry under the service's name gives the name of a SecretKeyService, which
 * SecurityServiceFactory resolves and which is then passed to the constructor.
 */
package com.solletor.securityservice;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a builder for {@link com.solletor.securityservice.RealEncryptionServiceImpl} objects.
 *
 */
public class RealEncryptionServiceBuilder implements SecurityServiceBuilder {

    private static final Log log = LogFactory.getLog(RealEncryptionServiceBuilder.class);

    /**
     * Responsible for constructing instances of {@link com.solletor.securityservice.RealEncryptionServiceImpl}
     *
     * {@inheritDoc}
     */
    public Object buildInstance(ResourceBundle securityServiceProperties, String securityServiceName) {

        assert securityServiceProperties != null;
        assert securityServiceName != null;

        String secretKeyServiceName = null;
        // For service name "crypto", the property is "crypto.secretKeyService", and its value is
        // itself a service name.
        String secretKeyServicePropName = securityServiceName +  "." + RealEncryptionServiceImpl.SECRET_KEY_SERVICE_PROPERTY_KEY;

        secretKeyServiceName = securityServiceProperties.getString(secretKeyServicePropName);

        assert secretKeyServiceName != null;

        // Resolution goes back through the shared factory, so the named key service must be
        // configured there too. Its key is read once, when the encryption service is constructed.
        SecretKeyService secretKeyService =
            SecurityServiceFactory.getInstance().getSecretKeyService(secretKeyServiceName);

        if (secretKeyService != null) {

            return new RealEncryptionServiceImpl(secretKeyService);

        } else {

            log.error(RealEncryptionServiceImpl.INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE);

            throw new RuntimeException(RealEncryptionServiceImpl.INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE);
        }
    }

}
