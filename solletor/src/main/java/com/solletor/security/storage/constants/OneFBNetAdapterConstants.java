/*
 * Collects fixed sizes, device and adapter names, one-byte command codes and a default port as
 * public static final values shared by the secure store code.
 */
package com.solletor.security.storage.constants;

import com.solletor.connection.OneFBConnection;

/*
 * OneFBNetAdapterConstants
 *
 *  provides a constant location for constant values used in the application.
 *
 *
 */

public class OneFBNetAdapterConstants
{
	public static final int MAX_TOKEN_SIZE = 4096;
	public static final int FILE_READ_BUFFER_SIZE = 64;
	public static final int READ_WRITE_PWD_OFFSET = 0;
	public static final int READ_ONLY_PWD_OFFSET = 8;
	public static final int OWDEVICEPASSWORD_LENGTH = 8;

	public static final String DEVICENAME = "DS1977";
	public static final String NAMEOFOWADAPTERTOUSE = "{DS9490}";

	/**
	 * The command codes run consecutively from 0x50 to 0x57, one distinct byte per operation, so
	 * adding a command means picking an unused byte value.
	 */
	public static final byte CMD_VERIFYPASSWORD = 0x50;
	public static final byte CMD_SETSECURITYTOKEN = 0x51;
	public static final byte CMD_GETSECURITYTOKEN = 0x52;
	public static final byte CMD_CREATEDIRECTORY = 0x53;
	public static final byte CMD_CREATEOWFILE = 0x54;
	public static final byte CMD_SETCONTAINERPASSWORD = 0x55;
	public static final byte CMD_SETCONTAINERNEWPASSWORD = 0x56;
	public static final byte CMD_FORMATOWDEVICE = 0x57;

	/**
	 * This single connection instance is created once at class load and shared by every caller
	 * that refers to it.
	 */
	public static final OneFBConnection EMPTY_CONNECTION = new OneFBConnection();

    public static final int DEFAULT_SSLPORT = 7002;
}
