/*
 * Stands in for hashing by putting a fixed prefix in front of the value, so the output still
 * contains the input. The prefix comes from the constructor, which rejects null, and cannot be
 * changed afterwards.
 */
package com.solletor.securityservice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FakeHashServiceImpl implements HashService {
	
	public static final String FAKE_HASH_SERVICE_PREFIX = "prefix";
	
	public static final String CONFIGURATION_ERROR = "Fake hash service property "
		+ FAKE_HASH_SERVICE_PREFIX + " has not been configured.";

    private static final Log logger = LogFactory.getLog(FakeHashServiceImpl.class);

    private String prefix;

    /**
     * Creates an instance of FakeHashServiceImpl with a prefix. 
     */    
    public FakeHashServiceImpl(String prefix) {
        if (prefix != null) {
            setPrefix(prefix);
        } else {
            logger.error(CONFIGURATION_ERROR);
            throw new RuntimeException(
                    CONFIGURATION_ERROR);
        }
    }

    /**
     * Adds a predefined prefix to the input.
     */
    public String hash(String value) {
    	if (value != null) {
            if  (getPrefix() != null) {
                // With prefix "h:", "pw" hashes to "h:pw", and equal inputs always give equal
                // outputs.
                return new StringBuffer().append(getPrefix()).append(value).toString();
            } else {
                logger.error(CONFIGURATION_ERROR);
                throw new RuntimeException(CONFIGURATION_ERROR);
            }
        } else {
            // Null input is logged and rejected with a NullPointerException carrying the
            // VALUE_TO_BE_HASHED_IS_NULL text inherited from HashService.
            logger.error(VALUE_TO_BE_HASHED_IS_NULL);
            throw new NullPointerException(VALUE_TO_BE_HASHED_IS_NULL);
        }
    }

    private String getPrefix() {
        return prefix;
    }

    private void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
