/*
 * Manages files and passwords on one password-protected 1-Wire memory device reached through a
 * port adapter. createOWContainerInstance must run first: it picks the adapter, finds the device
 * by name, and stores both the adapter and a OneWireContainer37 in fields that the file and
 * password methods then use without a null check. Most of those methods bracket their device
 * traffic with beginExclusive(true) and endExclusive, wrap library OneWireException in
 * OneFBSecurityStorageException, and rethrow IOException unchanged. Writes open an overwriting
 * OWFileOutputStream and sync the scratch pad before and after the data. Passwords are first set
 * on the container side so the library can reach a protected device, and are optionally written to
 * the device and enabled.
 */
package com.solletor.security.storage;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.NetAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;
import com.dalsemi.onewire.application.file.OWFile;
import com.dalsemi.onewire.application.file.OWFileDescriptor;
import com.dalsemi.onewire.application.file.OWFileInputStream;
import com.dalsemi.onewire.application.file.OWFileNotFoundException;
import com.dalsemi.onewire.application.file.OWFileOutputStream;
import com.dalsemi.onewire.application.file.OWSyncFailedException;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireContainer37;
import com.solletor.security.storage.constants.OneFBNetAdapterConstants;
import com.solletor.security.storage.exception.OneFBSecurityStorageException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class has the utility methods to access
 * the 1-wire device and store the generated
 * security tokens.
 * Currently, it supports the C37 device.
 */
public class SecurityTokensStoreAccess {

    private static final Log log = LogFactory.getLog(SecurityTokensStoreAccess.class);
    /**
     * Set by getOWContainer37 when a device with the expected name is found, or by
     * setOWContainerAddress; getOWContainer37 looks the container up by this value, so a
     * previously stored address is reused when the current scan finds no match.
     */
    String OWContainerAddress = null;
    /**
     * Chosen by getOWAdapterToUse in createOWContainerInstance; every exclusive-access bracket in
     * the file and password methods goes through this adapter.
     */
    DSPortAdapter OWAdapter;
    NetAdapter NAdapter;
    /**
     * Stays null until createOWContainerInstance finds the device; the file, password and format
     * methods dereference it directly, so they require that call to have succeeded first.
     */
    OneWireContainer37 OWContainer = null;
    String OWContainerClassName;
    /**
     * Defaults to -1 until setOWContainerFamilyCode is called; only getOneWireContainerClass reads
     * it.
     */
    int OWContainerFamilyCode = -1;

    public SecurityTokensStoreAccess() {
    }

    /**
     * Returns false, rather than throwing, when an adapter exists but no matching container could
     * be obtained, since getOWContainer37 logs lookup errors and returns null.
     */
    public boolean createOWContainerInstance() throws OneFBSecurityStorageException {
        boolean bOWCCreated = false;


        // getOWAdapterToUse returns null only when no adapter at all was enumerated; if adapters
        // exist but none has the expected name, the last one enumerated comes back.
        OWAdapter = getOWAdapterToUse();
        if (OWAdapter == null) {
            throw new OneFBSecurityStorageException("OneWire DSPortAdapter could not be identified");
        }
        // Also caches the device address in OWContainerAddress as a side effect.
        OWContainer = getOWContainer37(OWAdapter);
        if (OWContainer != null) {
            log.debug("C37 created successfully");
            bOWCCreated = true;
            // 2 = overdrive speed
            OWContainer.setSpeed(2, true);
        }
        // True only when a container was obtained and its speed set; setSpeed runs only on that
        // branch.
        return bOWCCreated;
    }

    /**
     * Current passwords are applied first so a protected device can be formatted; the new ones are
     * applied only after the format and only when bSetNewPwd is true.
     */
    public boolean initializeContainer(String readWritePwd, String readOnlyPwd, String newReadWritePwd,
                                       String newReadOnlyPwd, boolean bSetNewPwd) throws IOException, OneFBSecurityStorageException {
        // Only non-empty is checked here; setContainerPasswords then throws if either length
        // differs from OWDEVICEPASSWORD_LENGTH, so a short password stops the whole initialisation
        // before the format.
        if (readWritePwd != null && readOnlyPwd != null && readWritePwd.length() > 0 && readOnlyPwd.length() > 0) {
            // set read write and read only passwords so we can access the device
            setContainerPasswords(readWritePwd, readOnlyPwd, false);
        }

        // Formatting from the root erases every stored directory and file on the device.
        formatOWDevice();

        // Passing true for bReset writes the new passwords to the device and enables them, not
        // just to the container.
        if (bSetNewPwd && newReadWritePwd != null && newReadWritePwd.length() > 0 && newReadOnlyPwd != null && newReadOnlyPwd.length() > 0) {
            setContainerPasswords(newReadWritePwd, newReadOnlyPwd, true);
        }
        // Any failure surfaces as an exception, so a normal return is always true.
        return true;
    }

    public void formatOWDevice() throws IOException, OneFBSecurityStorageException {

        OWFile file = null;

        try {
            // Blocks until this thread holds the adapter exclusively; the finally block releases
            // it on every exit path.
            OWAdapter.beginExclusive(true);
            file = new OWFile(OWContainer, "/");
            if (file == null) {
                throw new OneFBSecurityStorageException("Unable to create OneWire file instance to start format ");
            }
            file.format();
            // Free memory is read right after the format, so it reports the capacity of an empty
            // file system.
            log.debug("Free bytes: " + file.getFreeMemory());
        } catch (OneWireException owexp) {
            throw new OneFBSecurityStorageException(owexp);
        } catch (IOException ioex) {
            throw ioex;
        } finally {
            try {
                if (file != null)
                    file.close();
            } catch (IOException ioexp) {
                log.error("Format device failed - IOException : ", ioexp);
            }
            OWAdapter.endExclusive();
        }
    }

    /**
     * Creates one directory, the last path segment, inside an already existing parent; the result
     * is true only on success because every failure throws.
     */
    public boolean createDir(String dirPath) throws IOException, OneFBSecurityStorageException {
        if (dirPath != null && dirPath.length() > 0) {
            boolean bCreateOWDirectory = false;
            OWFile file = null;
            OWFile newDir = null;

            try {
                System.out.println("before finding the parent directory");
                // Example: "/keys/app" gives parent "/keys" and new directory "app"; "/keys" gives
                // a null parent, replaced by "/" below, and new directory "keys".
                String parentDir = getParentDirectory(dirPath);
                // For a path without any "/", getNewDirectory returns null and that null becomes
                // the child name passed to OWFile.
                String dirNew = getNewDirectory(dirPath);
                System.out.println("after finding the parent directory");
                if (parentDir == null)
                    parentDir = new String("/");

                // Exclusive access is taken only after the string work, so path parsing never
                // holds the adapter.
                OWAdapter.beginExclusive(true);

                file = new OWFile(OWContainer, parentDir);
                if (file == null) {
                    OWAdapter.endExclusive();
                    throw new OneFBSecurityStorageException("Unable to create OneWire Directory " + dirPath);
                }
                newDir = new OWFile(file, dirNew);
                // mkdir returning false covers an existing entry, an invalid name or a full
                // device; each is reported as the same exception.
                if (!newDir.mkdir()) {
                    log.debug("CreateDir failed - Invalid file/directory or device ran uut of memory");
                    throw new OneFBSecurityStorageException("CreateDir failed - Invalid file or directory or device ran out of memory");
                }
                log.debug("Created directory " + dirNew + " Successfully");

                log.debug("Free bytes: " + file.getFreeMemory());
                bCreateOWDirectory = true;
            } catch (IOException exp) {
                throw exp;
            } catch (OneWireException owexp) {
                throw new OneFBSecurityStorageException(owexp);
            } finally {
                // The child handle is closed before its parent; a close error is only logged so
                // the adapter is still released below.
                try {
                    if (newDir != null)
                        newDir.close();
                    if (file != null)
                        file.close();
                } catch (IOException ioexp) {
                    log.error("CreateDir failed - IOException : ", ioexp);
                }
                OWAdapter.endExclusive();
            }
            return bCreateOWDirectory;
        } else
            throw new OneFBSecurityStorageException("Invalid value for directory. Verify the path");
    }

    /**
     * Unlike createDir, the directory path is used as given; the file is created inside it and an
     * already existing file is treated as an error.
     */
    public boolean createFile(String dirPath, String fileName) throws IOException, OneFBSecurityStorageException {
        if (dirPath != null && dirPath.length() > 0 && fileName != null && fileName.length() > 0) {
            boolean bCreateOWFile = false;
            OWFile dir = null;
            OWFile file = null;
            try {
                OWAdapter.beginExclusive(true);
                dir = new OWFile(OWContainer, dirPath);
                if (dir == null) {
                    OWAdapter.endExclusive();
                    throw new OneFBSecurityStorageException("Directory " + dirPath + " does not exist. Please verify the path");
                }
                file = new OWFile(dir, fileName);
                if (file == null) {
                    throw new OneFBSecurityStorageException("Unable to create file " + fileName + "Please try again");
                }

                // createNewFile returns false when the file already exists, so this method never
                // overwrites an existing file.
                if (!file.createNewFile()) {
                    log.debug("file either exits already or inavlid path specified");
                    throw new OneFBSecurityStorageException("file either exits already or inavlid path specified");
                }
                log.debug("Created file " + dirPath + "/" + fileName + " Successfully");
                bCreateOWFile = true;
            } catch (IOException exp) {
                throw exp;
            } catch (OneWireException owexp) {
                throw new OneFBSecurityStorageException(owexp);
            } finally {

                try {
                    if (file != null)
                        file.close();
                    if (dir != null)
                        dir.close();
                } catch (IOException ioexp) {
                    log.error("CreateFile failed - IOException : ", ioexp);
                }
                OWAdapter.endExclusive();
            }
            return bCreateOWFile;
        } else
            throw new OneFBSecurityStorageException("Invalid value for directory or filename. Verify the values");
    }

    /**
     * The path is passed whole to OWFile, so the parent directory must already exist for
     * createNewFile to succeed.
     */
    public boolean createFile(String fileNameWithPath) throws IOException, OneFBSecurityStorageException {
        if (fileNameWithPath != null && fileNameWithPath.length() > 0) {
            boolean bCreateOWFile = false;
            OWFile file = null;
            try {
                OWAdapter.beginExclusive(true);
                file = new OWFile(OWContainer, fileNameWithPath);
                if (file == null) {
                    OWAdapter.endExclusive();
                    throw new OneFBSecurityStorageException("File " + fileNameWithPath + " does not exist. Please verify");
                }

                if (!file.createNewFile()) {
                    throw new OneFBSecurityStorageException("CreateFile failed - file either exits already or inavlid path specified");
                }
                log.debug("Created file " + fileNameWithPath + " Successfully");
                bCreateOWFile = true;
            } catch (IOException exp) {
                throw exp;
            } catch (OneWireException owexp) {
                throw new OneFBSecurityStorageException(owexp);
            } finally {
                try {
                    if (file != null)
                        file.close();
                } catch (IOException ioexp) {
                    log.error("CreateFile failed - IOException : ", ioexp);
                }
                OWAdapter.endExclusive();
            }
            return bCreateOWFile;
        } else
            throw new OneFBSecurityStorageException("Invalid value for directory or filename. Verify the values");
    }

    /**
     * Both the directory and the file name must be non-empty; deletion failures throw instead of
     * returning false, so the return value is true whenever the call completes.
     */
    public boolean deleteFile(String dirPath, String fileName) throws IOException, OneFBSecurityStorageException {
        if (dirPath != null && dirPath.length() > 0 && fileName != null && fileName.length() > 0) {
            boolean bDeleteOWFile = false;
            OWFile dir = null;
            OWFile file = null;
            try {
                OWAdapter.beginExclusive(true);
                dir = new OWFile(OWContainer, dirPath);
                if (dir == null) {
                    throw new OneFBSecurityStorageException("Directory " + dirPath + " does not exist. Verify the path");
                }
                file = new OWFile(dir, fileName);
                if (file == null) {
                    throw new OneFBSecurityStorageException("File " + fileName + " does not exist. Please verify");
                }

                // A false result from delete, for example when the file is missing, becomes an
                // exception naming the full path.
                if (!file.delete()) {
                    throw new OneFBSecurityStorageException("DeleteFile failed for : " + dirPath + "/" + fileName);
                }
                log.debug("Deleted file " + dirPath + "/" + fileName + " Successfully");
                // Read after the delete, so the figure includes the space just released.
                log.debug("Free bytes: " + file.getFreeMemory());
                bDeleteOWFile = true;
            } catch (IOException exp) {
                throw exp;
            } catch (OneWireException owexp) {
                throw new OneFBSecurityStorageException(owexp);
            } finally {
                try {
                    if (file != null)
                        file.close();
                    if (dir != null)
                        dir.close();
                } catch (IOException ioexp) {
                    log.error("DeleteFile failed - IOException : ", ioexp);
                }
                OWAdapter.endExclusive();
            }
            return bDeleteOWFile;
        } else
            throw new OneFBSecurityStorageException("Invalid value for directory or filename. Verify the values");
    }

    /**
     * Each OWSyncFailedException is swallowed and the sync retried at once; there is no attempt
     * limit or delay, so the caller stays here, still holding exclusive access, until a sync
     * returns normally.
     */
    private void synchronizeScratchPad(OWFileDescriptor owfd) {
        // keep trying to synchronize the scratch pad until it succeeds
        boolean done = false;
        do {
            try {
                owfd.sync();
                done = true;
            } catch (OWSyncFailedException e) {
                done = false;
            }
        } while (!done);
    }

    /**
     * Copies a local file into a device file, overwriting it; source and destination names must
     * both be non-empty or an exception is thrown before anything is opened.
     */
    public boolean writeSecurityToken(String srcFileName, String destFileName) throws IOException, FileNotFoundException, OneFBSecurityStorageException {
        if (srcFileName != null && srcFileName.length() > 0) {
            if (destFileName != null && destFileName.length() > 0) {
                FileInputStream src_stream = null;
                OWFileOutputStream dest_stream = null;
                boolean bWriteST = false;
                try {
                    // The local file is opened before exclusive access is requested, so a missing
                    // source fails before the adapter is locked.
                    src_stream = new FileInputStream(srcFileName);
                    int nbytes;
                    byte[] buffer = new byte[OneFBNetAdapterConstants.FILE_READ_BUFFER_SIZE];

                    OWAdapter.beginExclusive(true);
                    boolean append = false;

                    // open output stream, overwriting the file
                    dest_stream = new OWFileOutputStream(OWContainer, destFileName, append);

                    // initialize buffer
                    for (int i = 0; i < OneFBNetAdapterConstants.FILE_READ_BUFFER_SIZE; i++) {
                        buffer[i] = (byte) 0xFF;
                    }

                    // get ready to write file
                    OWFileDescriptor owfd = dest_stream.getFD();

                    // synchronize the scratch pad
                    synchronizeScratchPad(owfd);

                    // write through src_stream, to dest_stream
                    while ((nbytes = src_stream.read(buffer)) > 0) {
                        // nbytes is at most FILE_READ_BUFFER_SIZE per pass; the loop ends when
                        // read returns -1 at end of file.
                        log.debug("bytes read : " + nbytes);

                        // Only the nbytes just read are written, so the 0xFF fill beyond them
                        // never reaches the device.
                        dest_stream.write(buffer, 0, nbytes);
                        // Flushing after every chunk pushes each block to the device before the
                        // next read.
                        dest_stream.flush();

                        // reset buffer to 0xFF
                        for (int i = 0; i < OneFBNetAdapterConstants.FILE_READ_BUFFER_SIZE; i++) {
                            buffer[i] = (byte) 0xFF;
                        }
                    }

                    // synchronize again
                    synchronizeScratchPad(owfd);
                    // Set only after the closing sync succeeds; any earlier exception leaves the
                    // method without returning.
                    bWriteST = true;
                } catch (OWFileNotFoundException owexp) {
                    throw new OneFBSecurityStorageException(owexp);
                } catch (OneWireException owexp) {
                    throw new OneFBSecurityStorageException(owexp);
                } catch (IOException e) {
                    throw e;
                } finally {
                    try {
                        // The device stream is closed before the local one; an error closing
                        // either is logged, not thrown.
                        if (dest_stream != null)
                            dest_stream.close();
                        if (src_stream != null)
                            src_stream.close();
                    } catch (IOException ioexp) {
                        log.error("WriteSecurityToken failed - IOException : ", ioexp);

                    }

                    OWAdapter.endExclusive();
                }
                return bWriteST;
            } else
                throw new OneFBSecurityStorageException("invalid value for destFileName ");
        } else
            throw new OneFBSecurityStorageException("invalid value for srcFileName ");
    }

    /**
     * Writes the text of stData to a device file, creating the file if needed and overwriting any
     * old content.
     */
    public boolean writeSecurityToken(StringBuffer stData, String destFileName) throws IOException, OneFBSecurityStorageException {
        if (stData != null && stData.length() > 0) {
            if (destFileName != null && destFileName.length() > 0) {
                boolean bWriteST = false;
                OWFileOutputStream dest_stream = null;
                try {
                    String stDataBuf = stData.toString();
                    // The bytes use the platform default charset, so the stored length can differ
                    // from stData.length() for non-ASCII text.
                    byte[] buffer = stDataBuf.getBytes();
                    int nbytes = buffer.length;

                    OWAdapter.beginExclusive(true);
                    boolean append = false;
                    // This handle is used only to check for and create the file; it is closed
                    // before the output stream opens the same path.
                    OWFile owf = new OWFile(OWContainer, destFileName);
                    if (owf == null) {
                        throw new OneFBSecurityStorageException("unable to identify the one wire file : " + destFileName);
                    } else {
                        // An existing file is left in place here and overwritten by the stream
                        // opened below.
                        if (!owf.exists()) {
                            if (!owf.createNewFile())
                                throw new OneFBSecurityStorageException("unable to identify or create the one wire file : " + destFileName);
                            else
                                log.debug("Created file " + destFileName + " Successfully");
                        }
                    }
                    owf.close();
                    // open output stream, overwriting the file
                    dest_stream = new OWFileOutputStream(OWContainer, destFileName, append);

                    // get ready to write file
                    OWFileDescriptor owfd = dest_stream.getFD();

                    // synchronize the scratch pad
                    synchronizeScratchPad(owfd);

                    // write in chunks of at most 64 bytes
                    int wbytes;

                    // Example with 150 bytes: chunks of 64 at offset 0, 64 at offset 64, then 22
                    // at offset 128, after which nbytes is 0 and the loop stops.
                    if (nbytes > 64) {
                        wbytes = 64;
                    } else {
                        wbytes = nbytes;
                    }
                    // With 128 bytes the second pass leaves nbytes at 0, wbytes becomes 0 below,
                    // and the loop ends after exactly two 64-byte writes.
                    while (wbytes > 0 && wbytes <= nbytes) {
                        // buffer.length - nbytes is the count already written, so each chunk
                        // starts right after the previous one.
                        dest_stream.write(buffer, buffer.length - nbytes, wbytes);
                        dest_stream.flush();
                        log.debug("Wrote " + wbytes);
                        nbytes -= wbytes;

                        // While at least 64 bytes remain, wbytes stays 64; once fewer remain it
                        // shrinks to the remainder, reaching 0 when all are written.
                        if (nbytes < 64) {
                            wbytes = nbytes;
                        }
                    }
                    // synchronize again
                    synchronizeScratchPad(owfd);
                    // Reached only after every chunk was written and the final sync succeeded.
                    bWriteST = true;
                } catch (OWFileNotFoundException owioexp) {
                    throw new OneFBSecurityStorageException(owioexp);
                } catch (OneWireException owexp) {
                    throw new OneFBSecurityStorageException(owexp);
                } catch (IOException e) {
                    throw e;
                } finally {
                    try {
                        if (dest_stream != null)
                            dest_stream.close();
                    } catch (IOException ioexp) {
                        log.error("WriteOWFile Failed - IOException ", ioexp);
                    }
                    OWAdapter.endExclusive();
                }
                return bWriteST;
            } else
                throw new OneFBSecurityStorageException("invalid value for destFileName ");
        } else
            throw new OneFBSecurityStorageException("invalid value for stData ");
    }

    /**
     * Reads the whole file in 64-byte chunks and decodes the bytes with the platform default
     * charset. An empty file yields an empty string.
     */
    public String readSecurityToken(String fileNameToRead) throws IOException, OneFBSecurityStorageException {
        // Non-empty file name required; otherwise the method throws before touching the adapter.
        if (fileNameToRead != null && fileNameToRead.length() > 0) {
            OWFileInputStream owf = null;
            int nbytes;
            byte[] buffer = new byte[OneFBNetAdapterConstants.FILE_READ_BUFFER_SIZE];
            ByteArrayOutputStream securityToken = new ByteArrayOutputStream();

            try {
                log.debug("file name to read security token " + fileNameToRead);
                OWAdapter.beginExclusive(true);
                // A missing file raises OWFileNotFoundException, which is rethrown wrapped in
                // OneFBSecurityStorageException.
                owf = new OWFileInputStream(OWContainer, fileNameToRead);
                // Reads until read reports no more data; bytes gather in memory so a token
                // spanning several chunks is joined intact.
                while ((nbytes = owf.read(buffer)) > 0) {
                    securityToken.write(buffer, 0, nbytes);
                }
            } catch (OWFileNotFoundException owexp) {
                throw new OneFBSecurityStorageException(owexp);
            } catch (OneWireException owe) {
                throw new OneFBSecurityStorageException(owe);
            } catch (IOException ioexp) {
                throw ioexp;
            } finally {
                if (owf != null) {
                    try {
                        owf.close();
                    } catch (IOException ioexp) {
                        log.error("ReadSecurityToken, unable to close owfile, IOException : ", ioexp);
                    }
                }
                OWAdapter.endExclusive();
            }
            // Converted only after the stream is closed and the adapter released; decoding uses
            // the platform default charset.
            return securityToken.toString();
        } else
            throw new OneFBSecurityStorageException("ReadSecurityToken failed - Invalid value for fileNameToRead");
    }

    /**
     * Walks only the first entry under the root, reads each file inside it into memory and logs
     * names and paths; nothing is returned.
     */
    public void listStoredFileNamesAndTheirContents() throws IOException, OneFBSecurityStorageException {

        OWFileInputStream owf = null;
        OWFile dir = null;
        boolean bFileClosed = false;
        try {
            OWAdapter.beginExclusive(true);

            // Opens the root directory, whose entries are listed below.
            dir = new OWFile(OWContainer, "/");
            if (dir == null) {
                throw new OneFBSecurityStorageException("Root directory does not exist in the device. Please verify");
            } else {
                System.out.println("before getting dir list");
                String[] files = dir.list();
                int nbytes;
                byte[] buffer = new byte[OneFBNetAdapterConstants.FILE_READ_BUFFER_SIZE];
                StringBuffer securityToken = new StringBuffer();
                // An empty or null root listing throws, so a freshly formatted device makes this
                // method fail.
                if (files != null && files.length > 0) {
                    log.debug("dir stored in the ibutton : " + files[0]);
                    System.out.println("after displaying dir list");
                    // Only files[0] is descended into; any further root entries are ignored.
                    OWFile subdir = new OWFile(OWContainer, files[0]);
                    String[] files1 = subdir.list();
                    // The subdirectory handle is closed as soon as its listing is taken, before
                    // any file is opened.
                    subdir.close();
                    // A null listing of the subdirectory skips the loop without error.
                    for (int i = 0; files1 != null && i < files1.length; i++) {
                        log.debug("OWFile stored in the ibutton : " + files1[i]);
                        log.debug("OWFile path : /" + files[0] + "/" + files1[i]);
                        // Each file is opened by its absolute path built from the root entry and
                        // the file name.
                        owf = new OWFileInputStream(OWContainer, "/" + files[0] + "/" + files1[i]);
                        // bFileClosed marks whether the current stream has been closed, so the
                        // finally block does not close it a second time.
                        bFileClosed = false;
                        while ((nbytes = owf.read(buffer)) > 0) {
                            // Bytes are decoded chunk by chunk with the platform default charset
                            // and appended across all files.
                            securityToken.append(new String(buffer, 0, nbytes));

                        }
                        owf.close();
                        bFileClosed = true;
                        // Clearing owf after a successful close leaves finally nothing to close
                        // for that file.
                        owf = null;
                    }
                } else {
                    throw new OneFBSecurityStorageException("No entries found in one wire device");
                }
            }
        } catch (OneWireException owe) {
            throw new OneFBSecurityStorageException(owe);
        } catch (IOException ioexp) {
            throw ioexp;
        } finally {
            try {
                // Closes a stream left open by an exception inside the read loop.
                if (!bFileClosed && owf != null)
                    owf.close();

                if (dir != null)
                    dir.close();
            } catch (IOException ioex) {
                log.error("unable to close OWFile : ", ioex);
            }
            OWAdapter.endExclusive();
        }
    }

    /**
     * Checks one password against the device; type must be 0 or 1 and the password exactly
     * OWDEVICEPASSWORD_LENGTH characters, else an exception is thrown before any device access.
     */
    public boolean authenticateAccessToOWContainer(String password, int type) throws OneFBSecurityStorageException {
        if (password != null && password.length() == OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH && (type == 0 || type == 1)) {
            boolean bVerified = false;
            byte[] passwordArray = new byte[12];
            int offset = 0;
            try {
                for (int i = 0; i < 12; i++) {
                    passwordArray[i] = (byte) 0xFF;
                }
                // The array passed on is exactly the string's bytes in the platform default
                // charset; the 0xFF-filled array above is replaced, not merged.
                passwordArray = password.getBytes();
                OWAdapter.beginExclusive(true);
                // The library's result is returned as is: false means the device rejected the
                // password, while communication errors become exceptions.
                bVerified = OWContainer.verifyPassword(passwordArray, offset, type);
            } catch (OneWireIOException owioexp) {
                throw new OneFBSecurityStorageException(owioexp);
            } catch (OneWireException owexp) {
                throw new OneFBSecurityStorageException(owexp);
            } finally {
                // Exclusive access is released whether verification returned or threw.
                OWAdapter.endExclusive();
            }
            return bVerified;
        } else
            throw new OneFBSecurityStorageException("verifyContainerPassword failed - Invalid value for password or type, please verify");
    }

    /**
     * Current passwords go to the container only; new ones go to both the device and the container
     * and are enabled there.
     */
    public boolean setContainerNewPasswords(String curReadWritePwd, String curReadOnlyPwd, String newReadWritePwd,
                                            String newReadOnlyPwd) throws OneFBSecurityStorageException {
        if (curReadWritePwd != null && curReadOnlyPwd != null && curReadWritePwd.length() == OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH && curReadOnlyPwd.length() == OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH) {
            // Throws on failure, so the new passwords are attempted only after the current ones
            // were accepted locally.
            setContainerPasswords(curReadWritePwd, curReadOnlyPwd, false);

            // If the new passwords are invalid the exception comes after the current ones have
            // already been set on the container.
            if (newReadWritePwd != null && newReadWritePwd.length() == OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH && newReadOnlyPwd != null && newReadOnlyPwd.length() == OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH) {
                setContainerPasswords(newReadWritePwd, newReadOnlyPwd, true);
            } else
                throw new OneFBSecurityStorageException("Can not set new passwords - invalid value for new passwords");
        } else
            throw new OneFBSecurityStorageException("Can not set new passwors - invalid value for current passwords");
        // Any failure throws, so reaching this line always yields true.
        return true;
    }


    /**
     * Disables all passwords on the device.
     */
    public void disableDevicePasswords() throws OneWireException {
        // Runs without beginExclusive/endExclusive and lets OneWireException through unwrapped,
        // unlike the other device operations here.
        OWContainer.setDevicePasswordEnableAll(false);
    }

    /**
     * Both passwords must be exactly 8 characters. The container-side passwords are what the
     * library uses to reach a protected device. Only when bReset is true are they also written to
     * the device and device passwords enabled; the device's read-write password is written before
     * the container's, while the container still holds the one the device knows. Each failure
     * path releases exclusive access before rethrowing.
     */
    public boolean setContainerPasswords(String readWritePwd, String readOnlyPwd, boolean bReset) throws OneFBSecurityStorageException {
        // Invalid input throws before any device access.
        if (readWritePwd != null && readOnlyPwd != null && readWritePwd.length() == OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH && readOnlyPwd.length() == OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH) {
            byte[] readWritePwdByteArray = new byte[12];
            byte[] readOnlyPwdByteArray = new byte[12];
            for (int i = 0; i < 12; i++) {
                readWritePwdByteArray[i] = (byte) 0xFF;
                readOnlyPwdByteArray[i] = (byte) 0xFF;
            }
            // The resulting arrays are exactly the strings' bytes in the platform default charset,
            // replacing the 0xFF-filled arrays above.
            readWritePwdByteArray = readWritePwd.getBytes();
            readOnlyPwdByteArray = readOnlyPwd.getBytes();

            // Concatenating a byte array logs its type and identity hash, not the password bytes
            // themselves.
            log.debug("rwpasswordArray : " + readWritePwdByteArray);
            log.debug("ropasswordArray : " + readOnlyPwdByteArray);
            int offset = 0;
            try {
                // Taken in its own try so a failure to obtain exclusive access throws without
                // calling endExclusive.
                OWAdapter.beginExclusive(true);
            } catch (OneWireException owexp) {
                throw new OneFBSecurityStorageException(owexp);
            }
            try {
                // With bReset the device is given the new read-write password while the container
                // still holds the one the device knows, as the method comment requires.
                if (bReset)
                    OWContainer.setDeviceReadWritePassword(readWritePwdByteArray, offset);
                OWContainer.setContainerReadWritePassword(readWritePwdByteArray, offset);
            } catch (OneWireIOException owioe) {
                OWAdapter.endExclusive();
                throw new OneFBSecurityStorageException(owioe);
            } catch (OneWireException owe) {
                OWAdapter.endExclusive();
                throw new OneFBSecurityStorageException(owe);
            }
            try {
                // The container's read-write password now matches the device's, so the read-only
                // password can be written to the device next.
                OWContainer.setContainerReadOnlyPassword(readOnlyPwdByteArray, offset);
                if (bReset)
                    OWContainer.setDeviceReadOnlyPassword(readOnlyPwdByteArray, offset);
            } catch (OneWireIOException owioe) {
                OWAdapter.endExclusive();
                throw new OneFBSecurityStorageException(owioe);
            } catch (OneWireException owe) {
                OWAdapter.endExclusive();
                throw new OneFBSecurityStorageException(owe);
            }
            // Each of the three blocks ends exclusive access itself before rethrowing, since no
            // finally covers them.
            try {
                if (bReset) {
                    // Enables passwords on the device only after both were written to device and
                    // container, so the library can still reach the device once protection is on.
                    OWContainer.setDevicePasswordEnable(true, true, false);
                }
            } catch (OneWireIOException owioe) {
                OWAdapter.endExclusive();
                throw new OneFBSecurityStorageException(owioe);
            } catch (OneWireException owe) {
                OWAdapter.endExclusive();
                throw new OneFBSecurityStorageException(owe);
            }
            // Normal path releases exclusive access once after all password steps.
            OWAdapter.endExclusive();
            return true;
        } else
            throw new OneFBSecurityStorageException("Invalid value or length for password readWritePwd or readOnlyPwd");
    }

    /**
     * Looks up the DS1977 device on the given adapter and returns its container,
     * or null if it could not be obtained.
     */
    public OneWireContainer37 getOWContainer37(DSPortAdapter OWAdapter) throws OneFBSecurityStorageException {
        OneWireContainer37 owc37 = null;

        log.debug("In getOWContainer37");
        if (OWAdapter == null) {
            throw new OneFBSecurityStorageException("The value for passed in for one Wire Adapter is null. Please verify");
        } else {
            try {
                // Enumerates every device the adapter finds on the 1-Wire network.
                Enumeration owclist = OWAdapter.getAllDeviceContainers();

                while (owclist.hasMoreElements()) {
                    OneWireContainer owc = (OneWireContainer) owclist.nextElement();
                    String deviceName = owc.getName();
                    log.debug("owc's name " + deviceName);
                    // The name match ignores case; the first match ends the scan, so with several
                    // matching devices only the first is used.
                    if (deviceName.equalsIgnoreCase(OneFBNetAdapterConstants.DEVICENAME)) {
                        // Stored in the field rather than a local so later calls and
                        // getOWContainerAddress can reuse it.
                        OWContainerAddress = owc.getAddressAsString();
                        log.debug("1-wire device address : " + OWContainerAddress);
                        break;
                    }
                }
                // If no DS1977 was seen, the lookup uses whatever address was stored before, and
                // none is made while that is null.
                if (getOWContainerAddress() != null)
                    owc37 = (OneWireContainer37) OWAdapter.getDeviceContainer(getOWContainerAddress());
            } catch (OneWireIOException owioex) {
                // Lookup errors are logged and swallowed, leaving the result null instead of
                // propagating an exception.
                log.error("Unable to get the DS1977 container - OneWireIOException : ", owioex);
            } catch (OneWireException owexp) {
                log.error("Unable to get the DS1977 container - OneWireException : ", owexp);
            }
        }
        return owc37;
    }

    /**
     * Scans the enumerated adapters for the one named NAMEOFOWADAPTERTOUSE and selects its default
     * port.
     */
    public DSPortAdapter getOWAdapterToUse() throws OneFBSecurityStorageException {
        DSPortAdapter OWAdapter = null;
        try {

            // Each library exception raised during the scan or the port selection is wrapped in
            // OneFBSecurityStorageException.
            Enumeration adapter_enum = OneWireAccessProvider.enumerateAllAdapters();

            String adapterName;

            // Exits when adapters run out or at the first matching name; each pass overwrites
            // OWAdapter, so with no match the last enumerated adapter remains.
            do {
                if (!adapter_enum.hasMoreElements())
                    break;
                OWAdapter = (DSPortAdapter) adapter_enum.nextElement();
                adapterName = OWAdapter.getAdapterName();
                log.debug("Adapter found: " + adapterName);

                // search for the first {DS9490} adapter
                // it is the USBAdapter
                if (adapterName.equalsIgnoreCase(OneFBNetAdapterConstants.NAMEOFOWADAPTERTOUSE)) {

                    // The available port names are only logged; the port actually used comes from
                    // the default-port property below.
                    Enumeration port_enum = OWAdapter.getPortNames();
                    while (port_enum.hasMoreElements()) {
                        String port = (String) port_enum.nextElement();

                        log.debug("ports this adapter can use " + port);
                    }
                    // Reads the onewire.port.default property through OneWireAccessProvider.
                    String curPort = OneWireAccessProvider.getProperty("onewire.port.default");
                    log.debug("Default Port: " + curPort);

                    // The port must be selected before the adapter can talk to any device.
                    OWAdapter.selectPort(curPort);
                    break;
                }
            } while (true);
        } catch (OneWireIOException owioexp) {
            throw new OneFBSecurityStorageException(owioexp);
        } catch (OneWireException owexp) {
            throw new OneFBSecurityStorageException(owexp);
        }
        // Null only when the enumeration held no adapters.
        return OWAdapter;
    }

    /**
     * Returns everything before the last "/", or null when that slash is missing or is the first
     * character; "/a/b" gives "/a", while "/a" and "a" give null.
     */
    private String getParentDirectory(String path) {
        String parentDir = null;
        int pos = path.lastIndexOf("/");
        if (pos > 0) {
            parentDir = path.substring(0, pos);
            log.debug("parent Directory : " + parentDir);
        }
        return parentDir;
    }

    /**
     * Returns everything after the last "/", or null when there is none; "/a/b" gives "b", "/a"
     * gives "a", and "a/" gives an empty string.
     */
    private String getNewDirectory(String path) {
        String newDir = null;
        int pos = path.lastIndexOf("/");
        if (pos >= 0) {
            newDir = path.substring(pos + 1);
            log.debug("new Directory : " + newDir);
        }
        return newDir;
    }

    public void setOWContainerClassName(String clsName) {
        OWContainerClassName = clsName;
    }

    public String getOWContainerClassName() {
        return OWContainerClassName;
    }

    /**
     * Appends the family code to the class name, for example a name ending in "OneWireContainer"
     * with code 37 loads "...OneWireContainer37"; with the default code -1 the name ends in "-1".
     */
    public Class getOneWireContainerClass() throws ClassNotFoundException {
        return Class.forName(OWContainerClassName + OWContainerFamilyCode);
    }

    public void setOWContainerFamilyCode(int familyCode) {
        OWContainerFamilyCode = familyCode;
    }

    public int getOWContainerFamilyCode() {
        return OWContainerFamilyCode;
    }

    /**
     * An address stored here is what getOWContainer37 falls back to when its scan finds no device
     * with the expected name.
     */
    public void setOWContainerAddress(String address) {
        OWContainerAddress = address;
    }

    public String getOWContainerAddress() {
        return OWContainerAddress;
    }

}
