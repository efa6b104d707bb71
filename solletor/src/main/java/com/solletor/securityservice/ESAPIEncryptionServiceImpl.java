/*
 * Encrypts and decrypts strings through the OWASP ESAPI library using the SecurityConfiguration
 * this instance holds. Each call takes the lock on the ESAPI class, installs the configuration
 * with ESAPI.override, does its work and clears the override in a finally block, so one instance's
 * configuration is never left in place for others. Encrypt returns base64 raw ciphertext without
 * the IV, and decrypt rebuilds the ciphertext by pairing the decoded bytes with the
 * configuration's fixed IV. Both methods report failures by logging and returning null rather than
 * throwing.
 */
package com.solletor.securityservice;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encryptor;
import org.owasp.esapi.SecurityConfiguration;
import org.owasp.esapi.codecs.Hex;
import org.owasp.esapi.crypto.CipherText;
import org.owasp.esapi.crypto.PlainText;
import org.owasp.esapi.errors.EncryptionException;

/**
 * ESAPI based implementation of {@link EncryptionService} interface.
 */
public class ESAPIEncryptionServiceImpl
    implements EncryptionService {

    private static final Log log = LogFactory.getLog(ESAPIEncryptionServiceImpl.class);
    
    private SecurityConfiguration securityConfiguration;

    /**
     * Constructor with {@link SecurityConfiguration} as a parameter.
     *
     * @param securityConfiguration A {@link SecurityConfiguration} instance.
     */
    public ESAPIEncryptionServiceImpl(SecurityConfiguration securityConfiguration) {
        // A null configuration leaves the field null, and then encrypt and decrypt skip the
        // override and use whatever ESAPI configuration is already in effect.
        if (securityConfiguration != null) {
            setSecurityConfiguration(securityConfiguration);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public String encrypt(String value) {
        // ESAPI.override is global, so every instance takes the same lock while it is set
        synchronized (ESAPI.class) {
            assert value != null;

            if (getSecurityConfiguration() != null) {
                ESAPI.override(getSecurityConfiguration());
            }

            Encryptor encryptor = ESAPI.encryptor();
            assert encryptor != null;
        
            PlainText plainText = new PlainText(value);
            try {
                CipherText cipherText = encryptor.encrypt(plainText);
                assert cipherText != null;
                if (log.isDebugEnabled()) {
                    log.debug(cipherText.getBase64EncodedRawCipherText());
                }
                // The raw ciphertext carries no IV, which is why decrypt has to supply the fixed
                // IV itself.
                return cipherText.getBase64EncodedRawCipherText();

            } catch (EncryptionException exception) {
                log.error(exception);
                // Failure yields null instead of an exception, so callers must check the result
                // before using it.
                return null;
            } finally {
                // The override is removed whether encryption succeeded or failed, before the lock
                // is released.
                ESAPI.override(null);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public String decrypt(String value) {
        // ESAPI.override is global, so every instance takes the same lock while it is set
        synchronized (ESAPI.class) {

            try {

                if (getSecurityConfiguration() != null) {
                    ESAPI.override(getSecurityConfiguration());
                }

                // Read after the override, so the fixed IV comes from this instance's
                // configuration when one was supplied.
                String intializationVector = ESAPI.securityConfiguration().getFixedIV();
                assert intializationVector != null;

                // The IV is stored as a hex string and must be turned into bytes before it can be
                // paired with the ciphertext.
                byte[] intializationVectorAsBytes = Hex.decode(intializationVector);
                assert intializationVectorAsBytes != null;

                assert value != null;
                byte[] decodedEncryptedStringAsByteArray = ESAPI.encoder().decodeFromBase64(
                        value);

                assert decodedEncryptedStringAsByteArray != null;

                CipherText cipherText = new CipherText();
                // Combines the fixed IV with the base64-decoded bytes, mirroring the IV-free
                // output of encrypt.
                cipherText.setIVandCiphertext(intializationVectorAsBytes,
                        decodedEncryptedStringAsByteArray);

                assert cipherText != null;

                Encryptor encryptor = ESAPI.encryptor();
                assert encryptor != null;

                PlainText plainText = encryptor.decrypt(cipherText);
                assert plainText != null;
                return plainText.toString();
            } catch (IOException exception) {
                log.error(exception);
                return null;
            } catch (EncryptionException exception) {
                log.error(exception);
                return null;
            } finally {
                ESAPI.override(null);
            }
        }
    }

    private SecurityConfiguration getSecurityConfiguration() {
        return this.securityConfiguration;
    }

    private void setSecurityConfiguration(SecurityConfiguration securityConfiguration) {
        this.securityConfiguration = securityConfiguration;
    }
}
