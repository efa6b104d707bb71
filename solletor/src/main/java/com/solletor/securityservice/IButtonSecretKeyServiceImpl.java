package com.solletor.securityservice;

import com.solletor.security.storage.OneFBNetAdapter;
import com.solletor.security.storage.exception.OneFBSecurityStorageException;
import com.solletor.security.storage.util.OneFBNetUtil;

import java.security.GeneralSecurityException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link SecretKeyService} that reads the encryption key from the iButton secure store server.
 *  The keyStoreFileName is the location of the iButton keystore file.  The keyStorePassword is the 
 *  password used to access the keystore.  The ssFileName is the name of the security token, on the
 *  secure server, that holds the encryption key.
 */

public class IButtonSecretKeyServiceImpl implements SecretKeyService
{
	private static final Log log = LogFactory.getLog(IButtonSecretKeyServiceImpl.class);

	// Requried entries.
	public static final String SSL_KEYSTORE_FILENAME = "sslKeyStoreFileName";
	public static final String SSL_KEYSTORE_FILENAME_ERROR_MESSAGE = "Configured " + SSL_KEYSTORE_FILENAME + " value is invalid";
	public static final String SSL_KEYSTORE_PASSWORD = "sslKeyStorePassword";
	public static final String SSL_KEYSTORE_PASSWORD_ERROR_MESSAGE = "Configured " + SSL_KEYSTORE_PASSWORD + " value is invalid";
	public static final String ENKEY_SECURITY_TOKEN_NAME = "keyssTokenName";
	public static final String ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE = "Configured " + ENKEY_SECURITY_TOKEN_NAME + " value is invalid";

	private String keyStoreFileName = null;
	/**
	 * The constructor always replaces this value or throws.
	 */
	private String keyStorePassword = "<KEYSTORE_PASSWORD>";
	private String ssFileName = null;

	/**
	*  Constructor for class
	* 
	* @param  keyStoreFileName - name of the keystore file required to talke to iButton keystore <br> 
	* @param  keyStorePassword - keyStorePassword 
	* @param  ssFileName - name of container to retrieve encryption key from.
	*
	*/
	public IButtonSecretKeyServiceImpl(String keyStoreFileName, String keyStorePassword, String ssFileName)
	{

		// Only null is rejected here. Empty values are accepted and are caught by
		// getKeyFromSecureStore on each lookup.
		if (keyStoreFileName != null)
		{
			setKeyStoreFileName(keyStoreFileName);
		}
		else
		{
			log.error(SSL_KEYSTORE_FILENAME_ERROR_MESSAGE);
			throw new RuntimeException(SSL_KEYSTORE_FILENAME_ERROR_MESSAGE);
		}

		if (keyStorePassword != null)
		{
			setKeyStorePassword(keyStorePassword);
		}
		else
		{
			log.error(SSL_KEYSTORE_PASSWORD_ERROR_MESSAGE);
			throw new RuntimeException(SSL_KEYSTORE_PASSWORD_ERROR_MESSAGE);
		}

		if (ssFileName != null)
		{
			setSecureStoreKeyFileName(ssFileName);
		}
		else
		{
			log.error(ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE);
			throw new RuntimeException(ENKEY_SECURITY_TOKEN_NAME_ERROR_MESSAGE);
		}
	}

	/**Looks up the encryption key stored under the configured iButton token in the secure store.
	 * The string value of the key is then converted into a byte array.
	 * @return encryption key value as a byte[] , null if no iButton key detected.
	 * @throws UncheckedCryptoException
	 */
	public byte[] getKey()
	{

		// Stays null when the adapter returns no token, so callers must handle a null key.
		byte[] keyValue = null;
		String encryptionKeyValue = null;

		encryptionKeyValue = getKeyFromSecureStore();

		if (encryptionKeyValue != null)
		{
			keyValue = Util.getByteArray(encryptionKeyValue);
		}
		return keyValue;

	}

	/**
	 * Looks up the encryption key used by the iButton token set in the configuration data from the 
	 * secure store server and returns the encryption key.
	 * @return encryption key value as a String.
	 * @throws UncheckedCryptoException
	 */
	private String getKeyFromSecureStore() throws UncheckedCryptoException
	{

		String securityToken = null;
		OneFBNetAdapter ofnadapter = null;

		// All three settings must be non-empty. They are checked on every call because the public
		// setters accept any value.
		if ((keyStoreFileName != null && keyStoreFileName.length() > 0) &&
			(keyStorePassword != null && keyStorePassword.length() > 0) &&
			(ssFileName != null && ssFileName.length() > 0))
		{
			try
			{
				// Each lookup opens its own connection and frees it in the finally block.
				ofnadapter = OneFBNetUtil.connectToSecureStoreServer(keyStoreFileName, keyStorePassword);
				if (ofnadapter != null)
					securityToken = ofnadapter.readSecurityToken(ssFileName);
				else
				{
					// This is thrown inside the try, so the catch below logs it with the "Error
					// getting security token" prefix before rethrowing.
					String msg = "Unable to connect to secure store server, please try again ";
					GeneralSecurityException e = new GeneralSecurityException(msg);
					throw new UncheckedCryptoException(e);
				}

			}
			catch (OneFBSecurityStorageException exp)
			{
				// Only the storage exception's message is carried over, and it is not logged here.
				String msg = "Error getting security token " + ssFileName + " from secure store - cause : " + exp.getMessage();
				GeneralSecurityException e = new GeneralSecurityException(msg);
				throw new UncheckedCryptoException(e);
			}
			catch (UncheckedCryptoException exp)
			{
				String msg = "Error getting security token " + ssFileName + " from secure store - cause : " + exp.getMessage();
				log.error(msg);
				throw exp;
			}
			finally
			{
				// Runs on success and on every exception once a connection exists. If connecting
				// itself throws, the adapter is still null and nothing is freed.
				if (ofnadapter != null)
					OneFBNetUtil.freeConnectionToSecureStoreServer(ofnadapter);
			}

			return securityToken;
		}
		else
		{
			// Reached when any setting is null or empty. No connection is attempted.
			String msg = "KeyStorePassword, KeyStoreFileName and secureStore encryption key fileName are required to use secure store";
			GeneralSecurityException e = new GeneralSecurityException(msg);
			throw new UncheckedCryptoException(e);
		}

	}

	/**
	* Sets the name of the security token used to retrieve the key from the secure store.
	* @param keyFileName name of the security token.
	*/

	public void setSecureStoreKeyFileName(String keyFileName)
	{
		this.ssFileName = keyFileName;
	}

	/**
	* Sets the name of the file used to access the iButton key store.
	* @param keyStoreFileName name of the file.
	*/

	public void setKeyStoreFileName(String keyStoreFileName)
	{
		this.keyStoreFileName = keyStoreFileName;
	}

	/**
	* Sets the password used to access the iButton key store file.
	* @param keyStorePassword password.
	*/

	public void setKeyStorePassword(String keyStorePassword)
	{
		this.keyStorePassword = keyStorePassword;
	}

}
