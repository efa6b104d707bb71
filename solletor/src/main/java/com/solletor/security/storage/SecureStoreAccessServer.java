package com.solletor.security.storage;

import com.solletor.connection.OneFBConnection;
import com.solletor.security.storage.exception.OneFBSecurityStorageException;

import java.io.IOException;

/*
* SecureStoreAccessServer.

* This interface defines the methods needed to  be defined in a class that is used 
* to communicate to the secure store servere.<br>
*<br>
*<br>
*
*/

public interface SecureStoreAccessServer
{
	
	/**
	 * This method verifies the password sent to the server. 
	 * @param oneFBConnection - Connection to communicate from the server
	 * @throws IOException - Exception reading from InputStream 
	 * @throws OneFBSecurityStorageException
	 */
	public void adapterVerifyPassword(OneFBConnection oneFBConnection) throws IOException, OneFBSecurityStorageException;

	/**
	 * this method sends the name of the security token to the server. 
	 * @param oneFBConnection - Connection to communicate from the server
	 * @throws IOException - Exception reading from InputStream 
	 * @throws OneFBSecurityStorageException
	 */
	public void adapterReadSecurityToken(OneFBConnection oneFBConnection) throws IOException, OneFBSecurityStorageException;
	
	/**
	 * this method sends the name of the security token and 
	 * the contents to be saved to the server. 
	 * @param oneFBConnection - Connection to communicate from the server
	 * @throws IOException - Exception reading from InputStream 
	 * @throws OneFBSecurityStorageException
	 */
	public void adapterWriteSecurityToken(OneFBConnection oneFBConnection) throws IOException, OneFBSecurityStorageException;
	/**
	 * this method sets the container password.
	 * @param oneFBConnection - Connection to communicate from the server
	 * @throws IOException - Exception reading from InputStream 
	 * @throws OneFBSecurityStorageException
	 */
	public void adapterSetOWContainerPassword(OneFBConnection oneFBConnection) throws IOException, OneFBSecurityStorageException;
	
	/**
	 * this method sets a new container password.
	 * @param oneFBConnection - Connection to communicate from the server
	 * @throws IOException - Exception reading from InputStream 
	 * @throws OneFBSecurityStorageException
	 */
	public void adapterSetOWContainerNewPassword(OneFBConnection oneFBConnection) throws IOException, OneFBSecurityStorageException;

}
