package com.solletor.security.storage.util;

import com.dalsemi.onewire.adapter.OneWireIOException;
import com.solletor.security.storage.OneFBNetAdapter;
import com.solletor.security.storage.exception.OneFBSecurityStorageException;
import com.solletor.securityservice.UncheckedCryptoException;

import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * OneFBNetUtil
 *
 * Utility class for reading configuration and connecting to the secure store server.
 *
 */

public class OneFBNetUtil
{
	/**
	 * Both connect and free report failures as UncheckedCryptoException wrapping a
	 * GeneralSecurityException; only getConfigInfo throws a checked OneWireIOException.
	 */
	private static final Log log = LogFactory.getLog(OneFBNetUtil.class);

	/**
	 * getConfigInfo - This method looks up the value of an entry in the given resource bundle.
	 *
	 * @param  ssOneWirePropertyFileName
	 * @param  entryName
	 * @return the configured value
	 * @throws OneWireIOException
	 */

	public static String getConfigInfo(String ssOneWirePropertyFileName, String entryName) throws OneWireIOException
	{
		String entryValue = null;
		ResourceBundle rb = null;
		String msg = null;

		//Now load the security service properties

		try
		{
			// The name is used as a ResourceBundle base name for the default locale; a missing
			// bundle is rethrown as OneWireIOException instead of MissingResourceException.
			rb = ResourceBundle.getBundle(ssOneWirePropertyFileName);
		}
		catch (MissingResourceException e0)
		{
			msg = "Error loading security service config file";
			throw new OneWireIOException(msg + " " + e0.getMessage());
		}

		try
		{
			entryValue = rb.getString(entryName);
			// A key that is present but has an empty value fails the same way as a missing key, so
			// callers always get a non-empty string or an exception.
			if (entryValue == null || entryValue.length() == 0)
			{
				msg = "Invalid value for " + entryName + " please configure correct value";
				throw new OneWireIOException(msg);
			}
		}
		catch (MissingResourceException e0)
		{
			msg = "Error loading value for entry " + entryName;
			throw new OneWireIOException(msg + " " + e0.getMessage());
		}

		return entryValue;

	}

	/**
	 * connectToSecureStoreServer - This method looks at the key store file name and the key store
	 * password required to establish connection with the secure store server. 
	 *
	 * @param  keyStoreFileName
	 * @param  keyStorePassword
	 * @return OneFBNetAdapter
	 * @throws UncheckedCryptoException
	 */

	public static OneFBNetAdapter connectToSecureStoreServer(String keyStoreFileName, String keyStorePassword) throws UncheckedCryptoException
	{
		OneFBNetAdapter ofnadapter = null;

		// Both values must be non-null and non-empty; this case throws, so a null return always
		// means no host connected.
		if (keyStoreFileName != null && keyStoreFileName.length() > 0 && keyStorePassword != null && keyStorePassword.length() > 0)
		{
			try
			{

				boolean connected = false;
				ofnadapter = new OneFBNetAdapter();
				ofnadapter.setKeyStoreFileName(keyStoreFileName);
				ofnadapter.setKeyStorePassword(keyStorePassword);

				String hostToUse = null;
				// At most the first two hosts are tried, in enumeration order, using the same
				// adapter for both attempts. With an empty list no connection is attempted and the
				// method returns null.
				Enumeration hostList = ofnadapter.getSecureServerHostPortInfo();
				if (hostList.hasMoreElements())
					hostToUse = (String) hostList.nextElement();
				log.debug("secure server host being used : " + hostToUse);
				if (hostToUse != null)
					connected = ofnadapter.connectToSecureStoreServer(hostToUse);
				if (connected)
					return ofnadapter;
				else
				{
					// fall back to the next configured host
					if (hostList.hasMoreElements())
						hostToUse = (String) hostList.nextElement();
					else
						return null;
					// A null second entry leaves connected false, so the method returns null.
					if (hostToUse != null)
						connected = ofnadapter.connectToSecureStoreServer(hostToUse);
					if (connected)
						return ofnadapter;
					else
						return null;
				}
			}
			catch (OneFBSecurityStorageException owexp)
			{
				// Any OneFBSecurityStorageException raised inside the try is converted to an
				// unchecked exception, with its message carried in the text.
				String msg = "Error getting security token from secure store - cause : " + owexp.getMessage();
				GeneralSecurityException e = new GeneralSecurityException(msg);
				throw new UncheckedCryptoException(e);
			}
		}
		else
		{
			String msg = "KeyStorePassword and KeyStoreFileName are required to connect to secure store server";
			GeneralSecurityException e = new GeneralSecurityException(msg);
			throw new UncheckedCryptoException(e);
		}

	}

	/**
	 * freeConnectionToSecureStoreServer - free the connections to the secure store server
	 *
	 * @param  ofnAdapter
	 * @throws UncheckedCryptoException
	 */
	public static void freeConnectionToSecureStoreServer(OneFBNetAdapter ofnAdapter) throws UncheckedCryptoException
	{
		// A null adapter is an error, not a no-op.
		if (ofnAdapter != null)
		{
			try
			{
				ofnAdapter.freeConnection();
			}
			catch (OneFBSecurityStorageException owexp)
			{
				String msg = "Unbale to release the connection to teh  secure store server - cause : " + owexp.getMessage();
				GeneralSecurityException e = new GeneralSecurityException(msg);
				throw new UncheckedCryptoException(e);
			}
		}
		else
		{
			String msg = "Invalid value for OneFBNetAdapter instance, Cannot free connection to the secure store server ";
			GeneralSecurityException e = new GeneralSecurityException(msg);
			throw new UncheckedCryptoException(e);
		}

	}
}
