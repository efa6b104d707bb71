package com.solletor.security.storage;

import com.solletor.security.storage.exception.OneFBSecurityStorageException;

import java.io.FileNotFoundException;

/**
 * Client operations on the secure store device. Every method throws OneFBSecurityStorageException
 * on failure, so a true return means the server accepted the request. Passwords are exactly 8
 * characters, and device paths are absolute and must already exist where the comments say so. No
 * method reports failure by returning false, so callers should handle the exception and not the
 * return value.
 */
public interface SecureStoreAccessClient {
	/**
	 * authenticate the read write or read only access to ibutton
	 * 
	 * @param rwPassword
	 *            in parameter corresponding to rw password
	 * @param roPassword
	 *            in parameter corresponding to ro password
	 * @return true in case of success
	 * @throws OneFBSecurityStorageException
	 */
	public boolean authenticateAccess(String rwPassword, String roPassword) 
	throws OneFBSecurityStorageException;
	
	

	/**
	 * sets the hexadecimal container password (read-write or read only
	 * password) for ibutton (read-write or read only)
	 * 
	 * This method can change only the read-write or read-only password of an
	 * encrypted ibutton
	 * 
	 * 
	 * @param rwPassword
	 *            read-write password of the encrypted container,the length of
	 *            both the passwords should be equal to 8
	 * @param roPassword
	 *            read-only password of the encrypted container
	 * @return true in case of success
	 * @exception OneFBSecurityStorageException
	 * @throws FileNotFoundException
	 */
	public boolean setOWContainerPassword(String rwPassword, String roPassword)
	throws FileNotFoundException, OneFBSecurityStorageException;

	/**
	 * This method sets the new password for read-write or read only version of
	 * the container ibutton , the new password would apply subsequently
	 * 
	 * @param rwCurPassword
	 *            the current read-write version in parameter
	 * @param roCurPassword
	 *            the current read-only version in parameter
	 * @param rwNewPassword
	 *            the new read-write version in parameter
	 * @param roNewPassword
	 *            the new read-only version in parameter
	 * @return true in case of success
	 * @throws FileNotFoundException
	 *             File not found exception
	 * @throws OneFBSecurityStorageException
	 */
	public boolean setOWContainerNewPassword(String rwCurPassword, String roCurPassword,
			String rwNewPassword, String roNewPassword)
			throws FileNotFoundException, OneFBSecurityStorageException;
	
	/**
	 * writes the security token from the mentioned file into a file on
	 * ibutton,the ibutton should have been open in read-write mode in order for
	 * operation to be successful
	 * 
	 * @param srcFileName
	 *            security token file on the contained device patha and name
	 * @param destFileName
	 *            current file on ibutton , absolute path should be used
	 * @return true in case of success
	 * @exception OneFBSecurityStorageException
	 * @throws FileNotFoundException
	 */
	public boolean writeSecurityToken(String srcFileName, String destFileName)
			throws FileNotFoundException, OneFBSecurityStorageException;
	
	/**
	 * writes the security token from the passed in stringbuffer to a current
	 * file on the ibutton
	 * 
	 * @param strBuf
	 *            buffer corresponding to the security token
	 * @param OWFileName
	 *            filename on the ibutton , the path name should specified in
	 *            order datastructure on the ibutton , absolute path should be
	 *            used
	 * @return true in case of success
	 * @throws OneFBSecurityStorageException
	 */
	public boolean writeSecurityToken(StringBuffer strBuf, String OWFileName)
			throws OneFBSecurityStorageException;
	
	/**
	 * reads the security token current set of information present in the
	 * parameter OWFileNameToReadFrom , the ibutton should have been opened in
	 * either read write or read only mode
	 * 
	 * @param OWFileNameToReadFrom
	 *            the current file on the ibutton , absolute path should be used
	 * @return security token read from the file
	 * @throws OneFBSecurityStorageException
	 */
	public String readSecurityToken(String OWFileNameToReadFrom)
	throws OneFBSecurityStorageException;
}
