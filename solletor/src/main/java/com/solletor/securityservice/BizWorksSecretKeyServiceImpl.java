package com.solletor.securityservice;

import com.solletor.securestore.bw.SecureStoreClient;
import com.solletor.securestore.bw.SecureStoreException;

import java.security.GeneralSecurityException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * {@link SecretKeyService} that reads the encryption key from the BizWorks secure store.
 */

public class BizWorksSecretKeyServiceImpl implements SecretKeyService
{
	private static final Logger log = Logger.getLogger(BizWorksSecretKeyServiceImpl.class);

	// Requried entries.
	public static final String ENKEY_SECURITY_TOKEN_NAME = "keyssTokenName";

	//Error messages

	public static final String ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE = "Configured " + ENKEY_SECURITY_TOKEN_NAME + " value is invalid";

	//String literals
	private static final String SS_TOKEN_RETRIEVAL_ERROR =
		"Error getting security token {0} from secure store - cause : {1}";
	private static final String SECURE_STORE_TOKEN_REQUIRED_MESSAGE = "secureStore token name is required to use secure store";

	/**
	 * The constructor rejects null, but the public setter accepts any value, so
	 * getKeyFromSecureStore checks the name again on every lookup.
	 */
	private String ssTokenName = null;

	/**
	*  Constructor for class
	* 
	* @param  ssTokenName - secure token name to use for encryption/decryption
	*
	*/
	public BizWorksSecretKeyServiceImpl(String ssTokenName)
	{
		if (ssTokenName != null)
		{
			setSecureStoreKeyFileName(ssTokenName);
		}
		else
		{
			log.error(ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE);
			throw new RuntimeException(ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE);
		}
	}

	/**Looks up the encryption key stored under the configured security token name in the secure store.
	 * The string value of the key is then converted into a byte array.
	 * @return encryption key value as a byte[] , null if no bizworks key detected.
	 * @throws UncheckedCryptoException
	 */
	public byte[] getKey()
	{

		// Stays null when the store returns no token, so callers must handle a null key.
		byte[] keyValue = null;

		String encryptionKeyValue = getKeyFromSecureStore();

		if (encryptionKeyValue != null)
		{
			keyValue = Util.getByteArray(encryptionKeyValue);
		}
		return keyValue;

	}

	/**
	 * Looks up the encryption key used by the security token name set in the configuration data from the 
	 * secure store server and returns the encryption key.
	 * @return encryption key value as a String.
	 * @throws UncheckedCryptoException
	 */
	private String getKeyFromSecureStore() throws UncheckedCryptoException
	{

		String securityToken = null;
		SecureStoreClient ssClient = null;

		// A null or empty name fails on every call with UncheckedCryptoException, not with a null
		// key.
		if (ssTokenName != null && ssTokenName.length() > 0)
		{
			try
			{
				// A new client is created for each lookup. Nothing is kept between calls.
				ssClient = new SecureStoreClient();
				securityToken = ssClient.getSecurityToken(ssTokenName);
			}

			catch (SecureStoreException exp)
			{
				// A checked store failure is logged with the token name. It is then wrapped in
				// GeneralSecurityException and UncheckedCryptoException, so getKey needs no throws
				// clause.
				String msg = MessageFormat.format(SS_TOKEN_RETRIEVAL_ERROR, ssTokenName, exp.getMessage());
				log.error(msg, exp);
				GeneralSecurityException e = new GeneralSecurityException(msg, exp);
				throw new UncheckedCryptoException(e);
			}
			catch (UncheckedCryptoException exp)
			{
				// An UncheckedCryptoException from the lookup is logged with the token name and
				// rethrown unchanged.
				String msg =
					MessageFormat.format(
						SS_TOKEN_RETRIEVAL_ERROR,
						ssTokenName,
						exp.getMessage());
				log.error(msg, exp);
				throw exp;
			}

			return securityToken;
		}
		else
		{
			GeneralSecurityException e = new GeneralSecurityException(SECURE_STORE_TOKEN_REQUIRED_MESSAGE);
			throw new UncheckedCryptoException(e);
		}

	}

	/**
	* Sets the name of the security token holding the encryption key.
	* @param keyTokenName name of the security token.
	*/

	public void setSecureStoreKeyFileName(String keyTokenName)
	{
		this.ssTokenName = keyTokenName;
	}

}
