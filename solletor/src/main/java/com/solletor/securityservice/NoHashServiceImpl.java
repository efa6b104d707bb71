package com.solletor.securityservice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the input unchanged, but still rejects null the same way MD5HashServiceImpl does.
 */
public class NoHashServiceImpl implements HashService {

    private static final Log logger = LogFactory.getLog(NoHashServiceImpl.class);

	/**
	 * If this service is called to hash then it will just return whatever
	 * was sent in.
	 * @throws NullPointerException if the input is null
	 */
	public String hash(String value) {
		if (value != null) {
			return value;
		} else {
			logger.error(VALUE_TO_BE_HASHED_IS_NULL);
			throw new NullPointerException (VALUE_TO_BE_HASHED_IS_NULL);
		}
	}
}
