/*
 * Stands in for encryption by putting a fixed prefix in front on encrypt and cutting the same
 * number of leading characters on decrypt. The prefix is set once in the constructor, which
 * rejects null, and has no public setter. A null input to either method returns null.
 */
package com.solletor.securityservice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FakeEncryptionServiceImpl implements EncryptionService {
	
	public static final String FAKE_ENCRYPTION_SERVICE_PREFIX = "prefix";
	
	public static final String CONFIGURATION_ERROR = "Fake encryption service property "
		+ FAKE_ENCRYPTION_SERVICE_PREFIX + " has not been configured.";

    private static final Log logger = LogFactory.getLog(FakeEncryptionServiceImpl.class);

    private String prefix;

    /**
     * Creates an instance of FakeEncryptionServiceImpl with a prefix. 
     */    
    public FakeEncryptionServiceImpl(String prefix) {
        if (prefix != null) {
            setPrefix(prefix);
        } else {
            logger.error(CONFIGURATION_ERROR);
            throw new RuntimeException(
                    CONFIGURATION_ERROR);
        }
    }

    /**
     * Removes a predefined prefix from the input.
     */
    public String decrypt(String encryptedValue) {
        if (encryptedValue != null) {
            if (getPrefix() != null) {
                // Drops as many characters as the prefix has without checking that they match it.
                // With prefix "enc:", both "enc:abc" and "xxxxabc" give "abc". Input shorter than
                // the prefix throws StringIndexOutOfBoundsException.
                return encryptedValue.substring(getPrefix().length());
            } else {
                logger.error(CONFIGURATION_ERROR);
            }
        }
        return null;
    }

    /**
     * Adds a predefined prefix to the input.
     */
    public String encrypt(String unEncryptedValue) {
    	if (unEncryptedValue != null) {
            if (getPrefix() != null) {
                // With prefix "enc:", "abc" becomes "enc:abc", and decrypt turns that back into
                // "abc".
                return new StringBuffer().append(getPrefix())
                	.append(unEncryptedValue).toString();
            } else {
                logger.error(CONFIGURATION_ERROR);
            }
        }
        return null;
    }

    private String getPrefix() {
        return prefix;
    }

    private void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
