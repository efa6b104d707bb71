package com.solletor.securityservice;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.SecurityConfiguration;

/**
 * Provides an instance of {@link ESAPIEncryptionServiceImpl}.
 */
public class ESAPIEncryptionServiceBuilder implements SecurityServiceBuilder {
    /**
     * Property key used to get the name of the configured {@link SecretKeyService}
     * instance.
     */
    public static final String SECRET_KEY_SERVICE_PROPERTY_KEY = "secretKeyService";

    /** Error message indicating that a configured {@link SecretKeyService} is invalid. */
    public static final String INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE =
        "Configured " + SECRET_KEY_SERVICE_PROPERTY_KEY + " instance "
            + SECRET_KEY_SERVICE_PROPERTY_KEY + " is invalid";

    /** Error message indicating that a {@link SecurityConfiguration} is invalid. */
    public static final String INVALID_SECURITY_CONFIGURATION_ERROR_MESSAGE =
            "Invalid security configuration instance";

    private static final Log log = LogFactory.getLog(
            ESAPIEncryptionServiceBuilder.class);

    /**
     * @see SecurityServiceBuilder#buildInstance(ResourceBundle, String)
     *
     * @throws RuntimeException if a required configuration property is missing from
     *     the ResourceBundle.
     */
    public Object buildInstance(ResourceBundle securityServiceProperties,
            String securityServiceName) {
        // These checks run only when assertions are enabled.
        assert securityServiceProperties != null;
        assert securityServiceName != null;

        // ResourceBundle.getString throws MissingResourceException for a missing key, so an absent
        // property fails here as a RuntimeException. For example, service "esapi" needs
        // "esapi.secretKeyService".
        String secretKeyServiceName =
            securityServiceProperties.getString(securityServiceName + "." +
                    SECRET_KEY_SERVICE_PROPERTY_KEY);

        assert secretKeyServiceName != null;

        // The key service is looked up by name through the factory, so it must be configured and
        // resolvable before this service is built.
        SecretKeyService secretKeyService = SecurityServiceFactory.getInstance().
            getSecretKeyService(secretKeyServiceName);

        // A name that resolves to no service is logged and rejected. It is never passed into the
        // ESAPI configuration.
        if (secretKeyService == null) {
            log.error(INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE);
            throw new RuntimeException(INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE);
        }

        // The encryption service receives the key service only through this configuration.
        SecurityConfiguration securityConfiguration =
            new OneFbEsapiSecurityConfiguration(secretKeyService);

        return new ESAPIEncryptionServiceImpl(securityConfiguration);
    }
}
