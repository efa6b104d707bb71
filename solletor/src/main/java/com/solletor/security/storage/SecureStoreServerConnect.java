package com.solletor.security.storage;

import com.solletor.security.storage.exception.OneFBSecurityStorageException;

import java.util.Enumeration;

/*
* SecureStoreServerConnect.

* This interface defines the methods needed to  be defined in a class that is used 
* to communicate to the secure store servere.<br>
*<br>
*<br>
*
*/

public interface SecureStoreServerConnect
{

	/**
	 * This method ends the connection to the 
	 * secure store server
	 * @throws OneFBSecurityStorageException
	 */
	public void freeConnection() throws OneFBSecurityStorageException;

	/**
	 * this method gets the secure store server host and port information.
	 * @return Enumeration 
	 */
	public Enumeration getSecureServerHostPortInfo();

	/**
	 * this method checks if one can connect to the server before trying to use the server.
	 * returns true if it can connect without issues. 
	 * @return boolean 
	 */
	public boolean pingServer() throws OneFBSecurityStorageException;

	/**
	 * this method opens a connection to the server.  
	 * @param secureStoreServerIpAndPort - host and port of the secure store server
	 * @return boolean
	 * @throws OneFBSecurityStorageException
	 */
	public boolean connectToSecureStoreServer(String secureStoreServerIpAndPort) throws OneFBSecurityStorageException;

}
