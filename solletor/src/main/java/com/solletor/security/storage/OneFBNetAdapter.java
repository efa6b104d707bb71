package com.solletor.security.storage;

import com.dalsemi.onewire.adapter.NetAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;
import com.dalsemi.onewire.utils.CRC16;
import com.dalsemi.onewire.utils.Convert;
import com.solletor.connection.OneFBConnection;
import com.solletor.connection.SSLConnection;
import com.solletor.security.storage.constants.OneFBNetAdapterConstants;
import com.solletor.security.storage.exception.OneFBSecurityStorageException;
import com.solletor.security.storage.util.OneFBNetUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <pre>
 * 	Implementation class for SecureStoreAccessClient interface,SecureStoreServerConnect interface,
 * 	extends the NetAdapter class
 * </pre>
 *
 */
public class OneFBNetAdapter extends NetAdapter implements
		SecureStoreServerConnect, SecureStoreAccessClient {
	private static final Log log = LogFactory.getLog(OneFBNetAdapter.class);
	private static final String ssOneWirePropertyFileName = "onewire";
	private String keyStoreFileName;
	private String keyStorePassword;
	private OneFBConnection conn = OneFBNetAdapterConstants.EMPTY_CONNECTION;

	/**
	 * checks the return value from the server
	 * 
	 * @param conn
	 *            in parameter corresponding to the connection
	 * @throws IOException
	 *             IO error
	 * @throws OneFBSecurityStorageException
	 *             OneFBNetAdapter based exceptions
	 * 
	 */
	private void checkReturnValue(OneFBConnection conn) throws IOException,
			OneFBSecurityStorageException {
		String errorMsg;
		// Every request ends with this status byte: 0xFF means success, 0xF0 means a UTF error
		// message follows, and any other value leaves the stream state unknown.
		byte retVal = conn.dis.readByte();
		if (retVal != (byte) 0xFF) {
			// the server reported an error
			if (retVal == (byte) 0xF0) {
				// the server sent an error message
				errorMsg = conn.dis.readUTF();
			} else {
				// unspecified error. Reconnect and throw an exception
				errorMsg = "An unspecified error occurred.";
				// After an unknown status the rest of the reply cannot be parsed, so the
				// connection is dropped and reopened to the last host:port before the error is
				// raised.
				freeConnection();
				// portNameForReconnect is set only after a successful challenge in
				// connectToSSLSocket, so a reconnect always goes back to the host last reached.
				connectToSecureStoreServer(portNameForReconnect);
			}

			// The server's error is always raised as an exception, so callers only ever see a true
			// return from a completed request.
			throw new OneFBSecurityStorageException(errorMsg);
		}
	}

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
			throws OneFBSecurityStorageException {
		try {
			// Both passwords must be exactly 8 characters, and the server receives them as one
			// 16-byte block with the read-write password first.
			if ((rwPassword == null || rwPassword.length() != OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH)
					|| (roPassword == null || roPassword.length() != OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH)) {
				throw new OneFBSecurityStorageException(
						"Invalid value for read-write password or "
								+ "read-only password ,please pass in valid values");
			}
			// All requests lock the current connection, so a command byte, its length and its data
			// are never interleaved with another thread's request.
			synchronized (conn) {
				// combine the rw and ro passwords
				int rwnbytes = (rwPassword.length());
				int ronbytes = (roPassword.length());
				int curIndex = 0;
				int nbytes = rwnbytes + ronbytes;
				// getBytes uses the platform charset, so the 8-character check only gives 8 bytes
				// when every character encodes as a single byte.
				byte rwPwd[] = rwPassword.getBytes(); // rwpassword as an
				// array of bytes
				byte roPwd[] = roPassword.getBytes(); // ropassword as an array
				// of bytes
				byte[] dataBlock = new byte[nbytes]; // combined array of bytes
				// from rw and ro passwords
				// copy contents from rwPwd and roPwd arrays to dataBlock array
				for (int i = 0; i < rwnbytes; i++) {
					dataBlock[curIndex] = rwPwd[i];
					curIndex++;
				}
				for (int i = 0; i < ronbytes; i++) {
					dataBlock[curIndex] = roPwd[i];
					curIndex++;
				}
				// The passwords themselves are never logged here, only the byte count.
				log.debug("password bytes to verify : " + nbytes);
				// write the verifyPassword command to the server
				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_VERIFYPASSWORD);
				log.debug("verifyPassword command sent to server");
				// also, send the number of bytes
				conn.dos.writeInt(nbytes);
				log.debug("verifyPassword byte count sent to server");
				// finally, send the passwords
				conn.dos.write(dataBlock, 0, nbytes);
				log.debug("verifyPassword data sent to server");
				// The output stream is buffered, so the request only reaches the server on this
				// flush, and the reply must not be read before it.
				conn.dos.flush();
				log.debug("finished flush");
				// if the server has returned OK, everything is OK.
				checkReturnValue(conn);
			}
			return true;
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}

	}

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
	 */
	public boolean setOWContainerPassword(String rwPassword, String roPassword)
			throws FileNotFoundException, OneFBSecurityStorageException {
		try {
			// This check is the same 8-character rule as authenticateAccess, so the block sent
			// with command 85 is always 16 bytes.
			if ((rwPassword == null || rwPassword.length() != OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH)
					|| (roPassword == null || roPassword.length() != OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH)) {
				throw new OneFBSecurityStorageException(
						"Invalid value for read-write password or "
								+ "read-only password ,please pass in valid values");
			}
			synchronized (conn) {
				int rwnbytes = (rwPassword.length());
				int ronbytes = (roPassword.length());
				int curIndex = 0;
				int nbytes = rwnbytes + ronbytes;
				byte rwPwd[] = rwPassword.getBytes();
				byte roPwd[] = roPassword.getBytes();
				byte[] dataBlock = new byte[nbytes];
				for (int i = 0; i < rwnbytes; i++) {
					dataBlock[curIndex] = rwPwd[i];
					curIndex++;
				}
				for (int i = 0; i < ronbytes; i++) {
					dataBlock[curIndex] = roPwd[i];
					curIndex++;
				}
				log.debug("num bytes : " + nbytes);
				// Command 85 has the same layout as verification: command byte, int length, then
				// rw and ro passwords.
				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_SETCONTAINERPASSWORD);
				log.debug("setcontainerpassword command sent to server");
				// also, send the number of bytes
				conn.dos.writeInt(nbytes);
				log.debug("setcontainerpassword byte count sent to server");
				conn.dos.write(dataBlock, 0, nbytes);
				log.debug("setcontainerpassword data sent to server");
				conn.dos.flush();
				log.debug("finished flush");
				// if the server has errored, it will throw an exception
				checkReturnValue(conn);
			}
			return true;
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}

	}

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
	public boolean setOWContainerNewPassword(String rwCurPassword,
			String roCurPassword, String rwNewPassword, String roNewPassword)
			throws FileNotFoundException, OneFBSecurityStorageException {
		try {
			// All four passwords must be 8 characters, so command 86 always carries a 32-byte
			// block.
			if ((rwCurPassword == null || rwCurPassword.length() != OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH)
					|| (roCurPassword == null || roCurPassword.length() != OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH)
					|| (rwNewPassword == null || rwNewPassword.length() != OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH)
					|| (roNewPassword == null || roNewPassword.length() != OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH)) {
				throw new OneFBSecurityStorageException(
						"Invalid value for current or new read-write password "
								+ "or read-only password ,please pass in valid values");
			}

			synchronized (conn) {
				int rwcnbytes = (rwCurPassword.length());
				int rocnbytes = (roCurPassword.length());
				int rwnnbytes = (rwNewPassword.length());
				int ronnbytes = (roNewPassword.length());
				int curIndex = 0;
				// The block order is current rw, current ro, new rw, new ro, at offsets 0, 8, 16
				// and 24.
				int nbytes = rwcnbytes + rocnbytes + rwnnbytes + ronnbytes;
				byte rwCurPwd[] = rwCurPassword.getBytes();
				byte roCurPwd[] = roCurPassword.getBytes();
				byte rwNewPwd[] = rwNewPassword.getBytes();
				byte roNewPwd[] = roNewPassword.getBytes();
				byte[] dataBlock = new byte[nbytes];
				for (int i = 0; i < rwcnbytes; i++) {
					dataBlock[curIndex] = rwCurPwd[i];
					curIndex++;
				}
				for (int i = 0; i < rocnbytes; i++) {
					dataBlock[curIndex] = roCurPwd[i];
					curIndex++;
				}
				for (int i = 0; i < rwnnbytes; i++) {
					dataBlock[curIndex] = rwNewPwd[i];
					curIndex++;
				}
				for (int i = 0; i < ronnbytes; i++) {
					dataBlock[curIndex] = roNewPwd[i];
					curIndex++;
				}
				log.debug("num bytes : " + nbytes);
				// Command 86 sends the current passwords together with the new ones, and the
				// server's status byte decides whether the change applied.
				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_SETCONTAINERNEWPASSWORD);
				log.debug("setcontainernewpassword command sent to server");
				// also, send the number of bytes
				conn.dos.writeInt(nbytes);
				log.debug("setcontainernewpassword byte count sent to server");
				conn.dos.write(dataBlock, 0, nbytes);
				log.debug("setcontainerpassword data sent to server");
				conn.dos.flush();
				log.debug("finished flush");
				// if the server has errored, it will throw an exception
				checkReturnValue(conn);
			}
			return true;
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}

	}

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
	 */
	public boolean writeSecurityToken(String srcFileName, String destFileName)
			throws FileNotFoundException, OneFBSecurityStorageException {
		// An empty path is rejected here rather than by the stream or the server.
		if (srcFileName == null || srcFileName.length() <= 0) {
			throw new OneFBSecurityStorageException(
					"Invalid value for srcFileName,please pass in valid value");
		}
		if (destFileName == null || destFileName.length() <= 0) {
			throw new OneFBSecurityStorageException(
					"Invalid value for destFileName,please pass in valid value");
		}
		try {
			// create an obj of type FileInputStream
			FileInputStream src_stream = new FileInputStream(srcFileName);
			// The file is read in 64-byte reads; nstbytes counts the bytes actually read.
			byte buffer[] = new byte[OneFBNetAdapterConstants.FILE_READ_BUFFER_SIZE];
			// read bytes from the input fie
			int nbytes, nstbytes = 0;
			// the bytes read, kept as they are in the file
			ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
			synchronized (conn) {
				try {
					while ((nbytes = src_stream.read(buffer)) > 0) {
						log.debug("bytes read : " + nbytes);
						strBuf.write(buffer, 0, nbytes);
						log.debug("value length : " + strBuf.size());
						nstbytes += nbytes;
					}
				} finally {
					src_stream.close();
				}
				int nfnbytes;

				byte[] fnDataBlock = destFileName.getBytes();
				nfnbytes = fnDataBlock.length;
				byte[] stDataBlock = strBuf.toByteArray();
				log.debug("length of destfilename : " + nfnbytes
						+ " length of stdata : " + nstbytes);
				log.debug("destfilename : " + destFileName
						+ " stdata length : " + stDataBlock.length);

				// Only nstbytes bytes of token data are copied, so the sent length matches the
				// second length field. For example, a 10-character name and a 100-byte file give
				// 110 bytes.
				nbytes = nfnbytes + nstbytes;
				byte[] dataBlock = new byte[nbytes];
				int curIndex = 0;
				// copy the file name and the token bytes to dataBlock array
				for (int i = 0; i < nfnbytes; i++) {
					dataBlock[curIndex] = fnDataBlock[i];
					curIndex++;
				}
				for (int i = 0; i < nbytes - nfnbytes; i++) {
					dataBlock[curIndex] = stDataBlock[i];
					curIndex++;
				}
				// Command 81 sends two lengths, the file name length and then the token length,
				// followed by the name bytes and then the token bytes.
				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_SETSECURITYTOKEN);
				conn.dos.writeInt(nfnbytes);
				conn.dos.writeInt(nstbytes);
				conn.dos.write(dataBlock, 0, nbytes);
				conn.dos.flush();
				log.debug("After flusing the data to the server");
				checkReturnValue(conn);
			}
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}
		return true;

	}

	/**
	 * writes the security token from the passed in stringbuffer to a current
	 * file on the ibutton
	 * 
	 * @param strBuf
	 *            buffer corresponding to the security token
	 * @param OWFileName
	 *            filename on the ibutton , the pathname should specified in
	 *            order datastructure on the ibutton , aboslute path should be
	 *            used
	 * @return true in case of success
	 */
	public boolean writeSecurityToken(StringBuffer strBuf, String OWFileName)
			throws OneFBSecurityStorageException {
		try {
			if (strBuf == null || strBuf.length() <= 0) {
				throw new OneFBSecurityStorageException(
						"Invalid value for strBuf,please pass in valid value");
			}
			if (OWFileName == null || OWFileName.length() <= 0) {
				throw new OneFBSecurityStorageException(
						"Invalid value for OWFileName,please pass in valid value");
			}
			synchronized (conn) {
				// Lengths are the byte counts from getBytes.
				int nfnbytes = OWFileName.getBytes().length;
				byte[] fnDataBlock = OWFileName.getBytes();
				String dataToSend = strBuf.toString(); // String object to send
				// data to the server
				int nstbytes = dataToSend.getBytes().length; // get the number of bytes
				// in the string object
				int nbytes = nstbytes + nfnbytes; // total number of bytes
				byte[] stDataBlock = dataToSend.getBytes(); // contents of the
				// string object
				// as an array of bytes
				byte[] dataBlock = new byte[nbytes]; // byte array to store the
				// file name and the string
				// contents
				int curIndex = 0;
				// copy the file name and the token bytes to dataBlock array
				for (int i = 0; i < nfnbytes; i++) {
					dataBlock[curIndex] = fnDataBlock[i];
					curIndex++;
				}
				for (int i = 0; i < nbytes - nfnbytes; i++) {
					dataBlock[curIndex] = stDataBlock[i];
					curIndex++;
				}
				// write the write security token command to the server
				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_SETSECURITYTOKEN);
				conn.dos.writeInt(nfnbytes);
				conn.dos.writeInt(nstbytes);
				conn.dos.write(dataBlock, 0, nbytes);
				conn.dos.flush();
				// if the server has returned OK, everything is OK.
				checkReturnValue(conn);
			}
			return true;
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}
	}

	/**
	 * reads the security token current set of information present in the
	 * parameter OWFileNameToReadFrom , the ibutton should have been opened in
	 * either read write or read only mode
	 * 
	 * @param OWFileNameToReadFrom
	 *            the current file on the ibutton , absolute path should be used
	 * @return security token read from the file
	 */
	public String readSecurityToken(String OWFileNameToReadFrom)
			throws OneFBSecurityStorageException {
		try {
			if (OWFileNameToReadFrom == null
					|| OWFileNameToReadFrom.length() <= 0) {
				throw new OneFBSecurityStorageException(
						"Invalid value for OWFileNameToReadFrom,please pass in valid value");
			}
			synchronized (conn) {
				int nbytes = OWFileNameToReadFrom.getBytes().length; // get the number of bytes in
				// the string object
				byte[] dataBlock = OWFileNameToReadFrom.getBytes(); // contents of the
				// string object
				// as an array of bytes

				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_GETSECURITYTOKEN);
				conn.dos.writeInt(nbytes);
				conn.dos.write(dataBlock, 0, nbytes);
				conn.dos.flush();
				checkReturnValue(conn);
				// The token length comes from the server, so a negative value is rejected before
				// any buffer is sized from it.
				int stLen = conn.dis.readInt();
				if (stLen < 0) {
					throw new IOException("Invalid security token length: "
							+ stLen);
				}
				// fully read the number of bytes specified by the server
				dataBlock = readBlock(conn.dis, stLen);
				return new String(dataBlock); // respond the client with the security
										// token
			}
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}
	}

	/**
	 * reads exactly len bytes from the stream in chunks, so the buffer only
	 * grows as data actually arrives
	 */
	private static byte[] readBlock(DataInputStream dis, int len)
			throws IOException {
		// Reads go in chunks of at most 8 KB. For example, len 20000 is read as 8192, 8192 and
		// 3616. With len 0 nothing is read and an empty array is returned.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			// readFully blocks until all n bytes arrive, or throws EOFException if the stream ends
			// first.
			dis.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * creates a directory on the ibutton containter on the specified path the
	 * ibutton should have been opened in read write mode another directory
	 * should have been created in ibutton in the path(once again absolute path)
	 * as specified the below example - simple example /temp/downloads-abc - the
	 * above example represents a directory with name downloads-abc present
	 * inside the directory /temp
	 * 
	 * @param dirPathName
	 *            the directory on the iButton , parent directory path should
	 *            exist while supplying as an parameter
	 * @return true in case of success
	 * @exception OneFBSecurityStorageException
	 */
	public boolean createDirectory(String dirPathName)
			throws OneFBSecurityStorageException {
		try {
			if (dirPathName == null || dirPathName.length() <= 0) {
				throw new OneFBSecurityStorageException(
						"Invalid value for dirPathName,please pass in valid value");
			}
			synchronized (conn) {
				int nbytes = dirPathName.getBytes().length; // get the number of bytes in
				// the string object
				byte[] dataBlock = dirPathName.getBytes(); // contents of the
				// string object as
				// an array of bytes
				// write the create directory command to the server
				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_CREATEDIRECTORY);
				// also, send the number of bytes
				conn.dos.writeInt(nbytes);
				// finally, send the path of the directory
				conn.dos.write(dataBlock, 0, nbytes);
				conn.dos.flush();
				// if the server has returned OK, everything is OK.
				checkReturnValue(conn);
				log.debug("Created the directory " + dirPathName
						+ " in the ibutton successfully");
			}
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}
		return true;

	}

	/**
	 * 
	 * @param owFilePathName
	 *            creates the file under the specified name
	 * @return true in case of success
	 * @exception OneFBSecurityStorageException
	 */

	public boolean createOWFile(String owFilePathName)
			throws OneFBSecurityStorageException {
		try {
			if (owFilePathName == null || owFilePathName.length() <= 0) {
				throw new OneFBSecurityStorageException(
						"Invalid value for owFilePathName,please pass in valid value");
			}
			synchronized (conn) {
				int nbytes = owFilePathName.getBytes().length; // get the number of bytes
				// in the string object
				byte[] dataBlock = owFilePathName.getBytes(); // contents of the
				// string object
				// as an array of
				// bytes
				// write the create file command to the server
				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_CREATEOWFILE);
				// also, send the number of bytes
				conn.dos.writeInt(nbytes);
				// finally, send the path of the file
				conn.dos.write(dataBlock, 0, nbytes);
				conn.dos.flush();
				// if the server has returned OK, everything is OK.
				checkReturnValue(conn);
				log.debug("Created the file " + owFilePathName
						+ " in the ibutton successfully");
			}
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}
		return true;

	}

	/**
	 * creates the file specified by the owFileName of the the ibutton under a
	 * directory specified by the dirPathName as an parameter
	 * 
	 * dirPathName should be an absolute path the parent directory should have
	 * already been created on the ibutton,prior to calling this method
	 * 
	 * @param dirPathName
	 *            is the parent directory of the file specified as the next
	 *            param
	 * @param owFileName
	 *            is the name of the file that would be created under the
	 *            directory specified by the previous parameter
	 * @return true in case of success
	 * @exception OneFBSecurityStorageException
	 */
	public boolean createOWFile(String dirPathName, String owFileName)
			throws OneFBSecurityStorageException {
		try {
			if (dirPathName == null || dirPathName.length() <= 0) {
				throw new OneFBSecurityStorageException(
						"Invalid value for dirPathName,please pass in valid value");
			}
			if (owFileName == null || owFileName.length() <= 0) {
				throw new OneFBSecurityStorageException(
						"Invalid value for owFileName,please pass in valid value");
			}
			synchronized (conn) {
				// The directory and file name are joined with "/", and the result is sent with the
				// same command 84 as the one-argument overload.
				String owFileNamePath = dirPathName + "/" + owFileName;
				int nbytes = owFileNamePath.getBytes().length; // get the number of bytes
				// in the string object
				byte[] dataBlock = owFileNamePath.getBytes(); // contents of the
				// string object
				// as an array of
				// bytes
				log.debug("data being sent : " + owFileNamePath + " length : "
						+ nbytes);
				// write the create file command to the server
				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_CREATEOWFILE);
				// also, send the number of bytes
				conn.dos.writeInt(nbytes);
				// finally, send the path of the file
				conn.dos.write(dataBlock, 0, nbytes);
				conn.dos.flush();
				// if the server has returned OK, everything is OK.
				checkReturnValue(conn);
				log.debug("Created the file " + owFileNamePath
						+ " in the ibutton successfully");
			}
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}
		return true;

	}

	/**
	 * 
	 * @return true in case of success
	 * @throws OneFBSecurityStorageException
	 *             CAUTION - use this method to format the entire ibutton
	 *             contents
	 */
	public boolean formatOWDevice() throws OneFBSecurityStorageException {
		try {
			synchronized (conn) {
				// Command 87 formats the whole device and sends no data, only the command byte.
				conn.dos.writeByte(OneFBNetAdapterConstants.CMD_FORMATOWDEVICE);
				conn.dos.flush();
				// wait for the server's reply
				checkReturnValue(conn);
				log.debug("success response received from server");
			}
		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());
		}
		return true;
	}

	/**
	 * pings the server to check if it is alive; a successful reply means the
	 * server is alive
	 * 
	 * @return true in case of success
	 * @exception OneFBSecurityStorageException
	 */
	public boolean pingServer() throws OneFBSecurityStorageException {
		boolean bServerAlive = false;
		try {
			synchronized (conn) {
				// write the ping command to the server
				conn.dos.writeByte(9);
				conn.dos.flush();
				checkReturnValue(conn);
				bServerAlive = true;
			}

		} catch (IOException ioe) {
			throw new OneFBSecurityStorageException("IO Error: "
					+ ioe.getMessage());

		}
		return bServerAlive;

	}

	/**
	 * Returns the hosts listed in the onewire configuration. If multicast is
	 * enabled, the replies to a multicast ping are read as well but not added
	 * to the result.
	 * 
	 */
	public Enumeration getSecureServerHostPortInfo() {
		// setup our Vector of results
		Vector v = new Vector();
		int i, numHosts;
		String server;

		// a special case. If multicast is enabled, then go ahead and use that
		if (multicastEnabled == null) {
			String enabled = null;

			try {
				enabled = OneFBNetUtil.getConfigInfo(
						ssOneWirePropertyFileName,
						"NetAdapter.MulticastEnabled");
			} catch (Throwable t) {
			}

			if (enabled != null) {
				multicastEnabled = Boolean.valueOf(enabled);
			} else {
				// default to NOT having multicast enabled
				multicastEnabled = Boolean.FALSE;
			}
		}

		if (multicastEnabled.booleanValue()) {
			// see if we need to read in the data from the configuration file
			// regarding port information
			if (datagramPort == -1) {
				// need to read in the value
				String strPort = null;

				try {
					strPort = OneFBNetUtil.getConfigInfo(
							ssOneWirePropertyFileName,
							"NetAdapter.MulticastPort");
				} catch (Throwable t) {
				}

				// check if there was a value in the 'onewire.properties' file
				if (strPort == null) {
					// 6163 is used only when the configuration gives no port; a value that is not
					// a number throws NumberFormatException here.
					datagramPort = 6163;
				} else {
					datagramPort = Integer.parseInt(strPort);
				}
			}

			// see if we need to read in the data from the configuration file
			// regarding multicast group information
			if (multicastGroup == null) {
				// need to read in the value
				String group = null;

				try {
					group = OneFBNetUtil
							.getConfigInfo(
									ssOneWirePropertyFileName,
									"NetAdapter.MulticastGroup");
				} catch (Throwable t) {
				}

				// check if there was a value in the 'onewire.properties' file
				if (group == null) {
					multicastGroup = "228.5.6.7";
				} else {
					multicastGroup = group;
				}
			}

			MulticastSocket socket = null;
			InetAddress group = null;
			try {
				// setup the socket the listen for our replies from
				// owNetComGrand
				socket = new MulticastSocket(datagramPort);
				group = InetAddress.getByName(multicastGroup);
				socket.joinGroup(group);

				// send out a PING, signifying we are looking for
				// owNetComGrand
				byte[] versionBytes = Convert.toByteArray(1);
				DatagramPacket outPacket = new DatagramPacket(versionBytes, 4,
						group, datagramPort);
				socket.send(outPacket);

				// ok, now we have sent out our message to see who is there

				// listen out for who responds before a timeout occurs
				socket.setSoTimeout(500);

				// setup a recieve message to get the responses
				byte[] receiveBuffer = new byte[32];
				for (;;) {
					DatagramPacket inPacket = new DatagramPacket(
							receiveBuffer, receiveBuffer.length);

					// receiving messages, waiting for timeout
					socket.receive(inPacket);

					int length = inPacket.getLength();
					byte[] data = inPacket.getData();
					// A 5-byte reply ending in 0xFF is recognised, but nothing from it is added to
					// v.
					if ((length == 5) && (data[4] == -1)) {
						// this is a TCP/IP reply from owNetComGrand

						// read the port number of the reply (not used)
						Convert.toInt(data, 0, 4);
					}
				}
			} catch (Exception e) {
				// catch the time out and other errors here
			} finally {
				try {
					// If the socket or group was never created, this throws, and the exception is
					// ignored.
					socket.leaveGroup(group);
					socket.close();
				} catch (Exception e) {
				}
			}
		}

		// read in the hosts properties
		server = "";
		i = 0;
		// numHosts defaults to 1, so host0 is read even when numHosts is not configured.
		numHosts = 1;

		String numHostsStr = null;
		try {
			try {
				numHostsStr = OneFBNetUtil
						.getConfigInfo(
								ssOneWirePropertyFileName,
								"NetAdapter.numHosts");
			} catch (OneWireIOException exp) {

			}
			if (numHostsStr != null) {
				numHosts = Integer.valueOf(numHostsStr);
			}
			// get all the hosts specified in the properties file (host0, host1
			// etc)
			while (i < numHosts) {
				server = OneFBNetUtil
						.getConfigInfo(
								ssOneWirePropertyFileName,
								"NetAdapter.host" + i);

				// Reading stops at the first missing hostN, so a gap in the numbering hides the
				// hosts after it.
				if (server == null) {
					break;
				}

				v.addElement(server);
				i++;
			}
		} catch (Throwable t) {
		}

		return v.elements();
	}

	/**
	 * connects to the secure store server given as host, host:port,
	 * host:port:secret or host::secret
	 */
	public boolean connectToSecureStoreServer(String hostPort)
			throws OneFBSecurityStorageException {
		synchronized (conn) {
			SSLSocket s = null;

			try {
				int port = 6161;

				// hostPort forms: "h" uses port 6161 and the default secret, "h:p" uses port p and
				// the default secret, "h:p:s" uses port p and secret s, and "h::s" uses port 6161
				// and secret s.
				int index = hostPort.indexOf(':');
				if (index >= 0) {
					int index2 = hostPort.indexOf(':', index + 1);
					if (index2 < 0) {
						// the whole string is just the host name and port, not
						// version information
						port = Integer.parseInt(hostPort.substring(index + 1));
						resetSecret();
						useCustomSecret = false;
					} else {
						setSecret(hostPort.substring(index2 + 1));
						useCustomSecret = true;
						// The port is parsed only when there are characters between the two
						// colons, so "h::s" keeps port 6161.
						if ((index) < (index2 - 1)) {
							port = Integer.parseInt(hostPort.substring(
									index + 1, index2));
						}

					}
					// Everything after the first colon has been taken, so the host is the part
					// before it.
					hostPort = hostPort.substring(0, index);
				} else {
					// there is no port specified, including the version
					// information
					resetSecret();
					useCustomSecret = false;
				}
				s = getSSLSocket(hostPort, port);
			} catch (IOException ioe) {
				throw new OneFBSecurityStorageException("Can't reach server: "
						+ ioe.getMessage());
			}
			return connectToSSLSocket(s);
		}
	}

	/**
	 * performs the version check and the challenge on the given SSL socket and
	 * keeps it as the current connection on success
	 * 
	 * @param sslSocket
	 *            in parameter corresponding to sslsocket
	 * @return true in case of success , false in case of failure
	 * @throws OneFBSecurityStorageException
	 */
	private boolean connectToSSLSocket(SSLSocket sslSocket)
			throws OneFBSecurityStorageException {
		boolean bSuccess = false;
		synchronized (conn) {
			// A new connection object is built and replaces conn only after the challenge passes,
			// so a failed attempt keeps the old one.
			OneFBConnection tmpConn = new OneFBConnection();
			tmpConn.sslSocket = sslSocket;
			try {
				// get input and output streams
				tmpConn.dis = new DataInputStream(sslSocket.getInputStream());
				tmpConn.dos = new DataOutputStream(new BufferedOutputStream(
						sslSocket.getOutputStream()));
				int hostVersionUID = tmpConn.dis.readInt();
				// Only server protocol version 1 is accepted; any other version gets 0xF0 and the
				// method returns false.
				if (hostVersionUID == 1) {
					tmpConn.dos.writeByte(0xFF); // send the 1st byte of the
					// challenge cmd (0xFF)
					tmpConn.dos.flush();
					// read the 64-bit challenge from the server
					byte[] chlg = new byte[8];
					// One read call may return fewer than 8 bytes, which would leave the rest of
					// chlg zero.
					tmpConn.dis.read(chlg, 0, 8);
					// get the crc for this particular network adapter...
					int crc = CRC16.compute(netAdapterSecret, 0);
					// accumulate the rest of the challenge
					crc = CRC16.compute(chlg, crc);
					// send the challenge results
					tmpConn.dos.writeInt(crc);
					tmpConn.dos.flush();
					checkReturnValue(tmpConn);
					bSuccess = true;
				} else {
					// let the host know we do not agree with a
					// 0xF0
					tmpConn.dos.writeByte(0xF0);
					tmpConn.dos.flush();
					// On failure the new socket is closed below and conn is left as it was.
					tmpConn = null;
				}
			} catch (IOException e) {
				bSuccess = false;
				tmpConn = null;
			} finally {
				if (!bSuccess) {
					try {
						sslSocket.close();
					} catch (IOException e) {
					}
				}
			}
			if (bSuccess) {
				portNameForReconnect = sslSocket.getInetAddress().getHostName()
						+ ":" + sslSocket.getPort();
				conn = tmpConn;
			}
		}
		return bSuccess;
	}

	/**
	 * frees the connection
	 * 
	 * @exception OneFBSecurityStorageException
	 */
	public void freeConnection() throws OneFBSecurityStorageException {
		try {
			// The lock is on the old connection, and conn is replaced inside the block, so later
			// callers lock the empty connection.
			synchronized (conn) {
				try {
					// send the disconnect command (8)
					conn.dos.writeByte(8);
					conn.dos.flush();
				} finally {
					// clean up. Drop the connection.
					conn.sslSocket.close();
					conn = OneFBNetAdapterConstants.EMPTY_CONNECTION;
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing stream or socket on the empty connection, is raised
			// as a storage exception.
			throw new OneFBSecurityStorageException("IO Error: "
					+ e.getMessage());

		}
	}

	/**
	 * Creates an instance of SSLSocket between the client and the server using
	 * the configured key store file and password.
	 * 
	 * @param serverName
	 *            The server to which the connection needs to be established.
	 * @param serverPort
	 *            The port to which the connection needs to be established.
	 * @return SSLSocket The instance of SSLSocket for the given serverName and
	 *         serverPort combination
	 * @exception IOException
	 * @exception OneFBSecurityStorageException
	 */
	private SSLSocket getSSLSocket(String serverName, int serverPort)
			throws IOException, OneFBSecurityStorageException {
		SSLSocket sslSocket = null;
		SSLConnection sslCon = new SSLConnection();
		try {
			log.debug("keyStoreFileName : " + keyStoreFileName);
			log.debug("keyStorePassword set : " + (keyStorePassword != null));
			// The key store file name and password must be set before connecting; they are passed
			// on here unchecked.
			sslCon.init(keyStoreFileName, keyStorePassword);
			sslSocket = sslCon.createSSLSocket(serverName, serverPort);
			// The handshake runs here, so TLS failures show up during connect and not on the first
			// request.
			sslSocket.startHandshake();
			return sslSocket;
		} catch (GeneralSecurityException gexp) {
			throw new OneFBSecurityStorageException(gexp.getMessage());
		}
	}

	/**
	 * sets the keystoefile name
	 * 
	 * @param keyStoreFileName
	 *            in parameter corresponding to the keystore file name
	 */
	public void setKeyStoreFileName(String keyStoreFileName) {
		this.keyStoreFileName = keyStoreFileName;
	}

	/**
	 * sets the keystore password
	 * 
	 * @param keyStorePassword
	 *            in parameter corresponding to the keystore password
	 */
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}
}
