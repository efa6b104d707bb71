package com.solletor.securityservice;

public interface HashService {
    /**
     * Shared message for the NullPointerException thrown on null input.
     */
    public static final String VALUE_TO_BE_HASHED_IS_NULL = "Value to be hashed is null.";

	/**
	 * Returns the hash of the given String.
	 * 
	 * @param value
	 * @return hash value
	 * @throws NullPointerException if the input is null
	 */
	public String hash(String value);
}
