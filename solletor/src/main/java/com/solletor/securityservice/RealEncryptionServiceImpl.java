package com.solletor.securityservice;

import com.solletor.security.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of encryption service interface that provides encryption based on a fixed symmetric key
 * retrieved from an instance of {@link com.solletor.securityservice.SecretKeyService}.  It internally keeps the
 * secret key and the {@link javax.crypto.Cipher} instances created from it with the Blowfish algorithm.
 *
 * </p>
 * <p>
 * Use the {@link #encrypt(String)} and {@link #decrypt(String)} methods as they are needed.  Cipher text is
 * Base64 encoded.
 *
 */
public class RealEncryptionServiceImpl implements EncryptionService {

	private static final Log log = LogFactory.getLog(RealEncryptionServiceImpl.class);

	/** String name of 'Blowfish' cipher algorithm */
	private static final String CIPHER_ALGORITHM_BLOWFISH = "Blowfish";

    /**
     * Name of property that defines secret key service.
     */
    public static final String SECRET_KEY_SERVICE_PROPERTY_KEY = "secretKeyService";

    /**
     * Error message to throw when a secrect key service is requested, but the one configured cannot be found.
     */
    public static final String INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE = "Configured secretKeyService instance " + SECRET_KEY_SERVICE_PROPERTY_KEY + " is invalid";

	/**
     * Instance of {@link com.solletor.securityservice.SecretKeyService} the secret key is retrieved from.
     */
    private SecretKeyService secretKeyService;

	/**
	 * Security service configured secret key for cipher operations.
	 *
	 * @see #getCipherSecretKey()
	 * @see #setCipherSecretKey(byte[])
	 */
	private byte[] cipherSecretKey = null;

	/**
	 * Security service cipher algorithm in use.
	 *
	 * @see #getCipherAlgorithm()
	 * @see #setCipherAlgorithm(String)
	 */
	private String cipherAlgorithm = null;

	/** Decryption cipher associated with this class. */
	private Cipher decryptCipher = null;

	/** Encryption cipher associated with this class. */
	private Cipher encryptCipher = null;


	/**
	 * This constructor performs all the cipher initialization for this class.
	 *
     * @param secretKeyService Service through which secret key is obtained.
     * @throws RuntimeException If secretKeyService is null or the ciphers cannot be created.
	 */
	public RealEncryptionServiceImpl(SecretKeyService secretKeyService) {

        // The service is checked first so that the getKey call below always has a service to call.
        if (secretKeyService != null) {

            setSecretKeyService(secretKeyService);

        } else {

            RealEncryptionServiceImpl.log.error(INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE);

            throw new RuntimeException(INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE);
        }

        // The algorithm must be set before the key. setCipherSecretKey runs init, which builds no
        // ciphers while the algorithm is still null.
        setCipherAlgorithm(CIPHER_ALGORITHM_BLOWFISH);

        // The key is fetched once. SecretKeySpec copies it into the ciphers, so later changes in
        // the key service do not reach them.
        byte[] key = getSecretKeyService().getKey();

        // This also builds both ciphers. A key outside Blowfish's 32-to-448-bit range (4 to 56
        // bytes) makes init throw, and construction fails.
        setCipherSecretKey(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public final String decrypt(String ciphertext) throws RuntimeException {

        String algorithm = getCipherAlgorithm();
        byte[] key = getCipherSecretKey();

        // Verifies that a cipher can still be built from the key; the field cipher is used below
        if (algorithm != null && key != null) {
            try {
                SecretKeySpec sks = new SecretKeySpec(key, algorithm);
                Cipher decryptCipher = Cipher.getInstance(algorithm);
                decryptCipher.init(Cipher.DECRYPT_MODE, sks);
            } catch(GeneralSecurityException e) {
                throw new RuntimeException("Error creating ciphers: " + e);
            }
        }

		String retval = null;

		// Null passes through unchanged and never touches the cipher.
		if ( ciphertext == null ) {
			retval = ciphertext;
		} else {

			// First base64 decode the data (whatever it is)
			byte[] decoded = Base64.decodeToByteArray(ciphertext);

			// And decrypted it
			byte[] raw;
			try {
				// doFinal resets the cipher to its initialized state, so the shared field cipher
				// can be reused on every call. A wrong key or damaged ciphertext surfaces here as
				// a RuntimeException.
				raw = this.decryptCipher.doFinal(decoded);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException("Cipher error: " + e );
			}

			// And build string from decoded bytes
			retval = new String(raw);
		}

		return retval;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String encrypt(String plaintext) throws RuntimeException {

        String algorithm = getCipherAlgorithm();
        byte[] key = getCipherSecretKey();

        // Verifies that a cipher can still be built from the key; the field cipher is used below
        if (algorithm != null && key != null) {
            try {
                SecretKeySpec sks = new SecretKeySpec(key, algorithm);
                Cipher encryptCipher = Cipher.getInstance(algorithm);
                encryptCipher.init(Cipher.ENCRYPT_MODE, sks);
            } catch(GeneralSecurityException e) {
                throw new RuntimeException("Error creating ciphers: " + e);
            }
        }

		String retval = null;

		// Null passes through unchanged and never touches the cipher.
		if ( plaintext == null ) {
			retval = plaintext;
		} else {

			// And encrypt it
			byte[] raw = plaintext.getBytes();

			// getBytes above and new String in decrypt both use the platform default charset. Text
			// round-trips only where both run with the same default.
			byte[] encrypted;
			try {
				// Blowfish works on 8-byte blocks, so when this succeeds the ciphertext length is
				// a multiple of 8.
				encrypted = this.encryptCipher.doFinal(raw);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException("Cipher error: " + e );
			}

			// And base64 encoded to make it printable
			retval = Base64.encodeToString(encrypted);
		}

		return retval;
	}

    /**
     * Initializes the encryption and decryption ciphers from the current algorithm and secret key.
     *
     * @return <code>true</code> If the ciphers were created, <code>false</code> if algorithm or key is missing.
     * @throws RuntimeException If a {@link java.security.GeneralSecurityException} occurs when creating a {@link javax.crypto.Cipher}.
     */
	private boolean init() throws RuntimeException {

		// Returns false and leaves both ciphers as they were when either the algorithm or the key
		// is null.
		boolean retVal = false;
		String algorithm = getCipherAlgorithm();
		byte[] key= getCipherSecretKey();
		if (algorithm != null && key != null) {
			try {
				// One key spec serves both ciphers, so encryption and decryption always use the
				// same key.
				SecretKeySpec sks = new SecretKeySpec(key, algorithm);
				// Each mode needs its own Cipher, because a Cipher holds one mode at a time.
				encryptCipher = Cipher.getInstance(algorithm);
				encryptCipher.init(Cipher.ENCRYPT_MODE, sks);
				decryptCipher = Cipher.getInstance(algorithm);
				decryptCipher.init(Cipher.DECRYPT_MODE, sks);
				retVal = true;
			} catch(GeneralSecurityException e) {
				// This covers an unknown algorithm as well as a rejected key. Only the exception's
				// text is kept in the message.
				throw new RuntimeException("Error creating ciphers: " + e);
			}
		}

		return retVal;
	}

	/**
	 * Get the algorithm to be used with this service.
	 *
	 * @return Algorithm to be used with this service.
	 */
	private String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	/**
	 * Set cipher algorithm for this service to use.
	 *
	 * @param cipherAlgorithm Set algorithm to be used with this service.
	 */
	private void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	/**
	 * Get the secret key to be used with this service.
	 *
	 * @return Get the secret key for this service.
	 */
	private byte[] getCipherSecretKey() {
		return cipherSecretKey;
	}

	/**
	 * Sets the cipher secret key for this service and initializes the ciphers with it.
	 *
	 * @param cipherSecretKey The byte array containing secret key to be used with this service instance.
	 */
	private void setCipherSecretKey(byte[] cipherSecretKey) {
		this.cipherSecretKey = cipherSecretKey;
		// Every key change goes through here so that both ciphers are rebuilt. Assigning the field
		// directly would leave the ciphers on the old key.
		init();
	}

    /**
     * Retrieve instance of {@link com.solletor.securityservice.SecretKeyService} in use.
     *
     * @return Instance of {@link com.solletor.securityservice.SecretKeyService} in use.
     */
    private SecretKeyService getSecretKeyService() {
        return secretKeyService;
    }

    /**
     * Set the instance of {@link com.solletor.securityservice.SecretKeyService} to be used in obtaining a symmetric encryption key.
     *
     * @param secretKeyService Implementation of {@link com.solletor.securityservice.SecretKeyService} in use.
     */
    private void setSecretKeyService(SecretKeyService secretKeyService) {
        this.secretKeyService = secretKeyService;
    }
}
