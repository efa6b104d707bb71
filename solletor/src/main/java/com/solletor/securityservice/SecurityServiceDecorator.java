/*
 * Offers one object that both encrypts and hashes by delegating to an EncryptionService and a
 * HashService. It fetches both once, at construction, from the SecurityServiceFactory singleton,
 * looking them up by the names "codEncryptionService" and "hashService" taken from the
 * SecurityServiceType constants. All three public methods are synchronized on the decorator, so
 * through one instance only one encrypt, decrypt or hash call runs at a time, even across the two
 * services. The delegates cannot be swapped after construction.
 */
package com.solletor.securityservice;

public class SecurityServiceDecorator implements EncryptionService,
		HashService {
	
	/**
	 * The enum SecurityServiceType defines the basic types of security services
	 * supported.
	 */
	public static enum SecurityServiceType {
		ENCRYPTION {
			@Override
			public String getTypeDescription() {
				return "codEncryptionService";
			}
		},
		HASHING {
			@Override
			public String getTypeDescription() {
				return "hashService";
			}
		};

		/**
		 * Each constant supplies the name under which the factory is asked for its service.
		 */
		public abstract String getTypeDescription();
	}

	private EncryptionService encryptionService;

	private HashService hashService;
	
	/**
     * Creates an instance of SecurityServiceDecorator with an instance of
     * the encryption and the hash service from the security service factory.
     */
	public SecurityServiceDecorator() {
		SecurityServiceFactory securityServiceFactory = SecurityServiceFactory
				.getInstance();
		
        setEncryptionService(securityServiceFactory
				.getEncryptionService(SecurityServiceType.ENCRYPTION.
						getTypeDescription()));
		
        setHashService(securityServiceFactory
				.getHashService(SecurityServiceType.HASHING.
						getTypeDescription()));
	}

	public synchronized String decrypt(String encryptedValue) {
		// Delegates without a null check, so null handling is whatever the configured service
		// does.
		return getEncryptionService().decrypt(encryptedValue);
	}

	public synchronized String encrypt(String unEncryptedValue) {
		return getEncryptionService().encrypt(unEncryptedValue);
	}

	public synchronized String hash(String value) {
		return getHashService().hash(value);
	}

	private EncryptionService getEncryptionService() {
		return encryptionService;
	}

	private void setEncryptionService(EncryptionService encryptionService) {
		this.encryptionService = encryptionService;
	}

	private HashService getHashService() {
		return hashService;
	}

	private void setHashService(HashService hashService) {
		this.hashService = hashService;
	}
}
