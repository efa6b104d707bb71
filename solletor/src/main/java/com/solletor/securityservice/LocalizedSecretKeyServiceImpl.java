package com.solletor.securityservice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This implementation of {@link com.solletor.securityservice.SecretKeyService} allows you to configure, in a property file, the secret key used
 * for symmetric cryptography instead of retrieving it from some external source.
 *
 */
public class LocalizedSecretKeyServiceImpl implements SecretKeyService {

    /**
     * Configuration property name for the hex encoded cipher secret key.
     */
    public static final String LOCAL_ENCRYPTION_KEY_HEX_STR = "keyHexStr";

    /**
     * Error message for missing {@link #LOCAL_ENCRYPTION_KEY_HEX_STR} configuration setting.
     */
    public static final String CONFIGURATION_ERROR =
        "Local encryption service property " + LOCAL_ENCRYPTION_KEY_HEX_STR + " has not been configured.";

    private static final Log log = LogFactory.getLog(LocalizedSecretKeyServiceImpl.class);

    /**
     * Secret key used for symmetric cryptography.
     */
    private byte[] key;


    /**
     * Provide a secret key to configure the service or throw an exception if invalid.
     *
     * @param key Secret key to be used for this service.
     * @throws java.lang.RuntimeException thrown if secret key is <code>null</code>
     */
    public LocalizedSecretKeyServiceImpl(byte[] key) {

        // A null key is rejected at construction, so getKey never returns null for an instance of
        // this class.
        if (key != null) {

            setKey(key);

        } else {

            log.error(CONFIGURATION_ERROR);

            throw new RuntimeException(CONFIGURATION_ERROR);
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getKey() {
        // Returns the stored array itself, not a copy. Changes a caller makes through it alter the
        // key that every later caller sees.
        return key;
    }

    /**
     * Use the supplied key.
     *
     * @param key The byte array containing secret key to be used with this service instance.
     */
    private void setKey(byte[] key) {
        // Keeps the caller's array by reference, so later writes to that array also change this
        // service's key.
        this.key = key;
    }
}
