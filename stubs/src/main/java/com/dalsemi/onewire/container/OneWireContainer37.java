// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
// The DS1977 iButton's 32 KB memory is a folder on disk: its files under files/, and the device's
// passwords and whether they are enabled in device.properties, so separate processes share them.
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

/**
 * The DS1977 password-protected iButton. Password types: 0 is the read-write password, 1 the
 * read-only one. While device passwords are enabled, reading needs the container's read-write or
 * read-only password to match the device's, and any change needs the read-write one to match.
 */
public class OneWireContainer37 extends OneWireContainer {

    public static final int READ_WRITE_PASSWORD = 0;
    public static final int READ_ONLY_PASSWORD = 1;

    private static final int PASSWORD_LENGTH = 8;
    private static final String[] PASSWORD_KEYS = { "readWritePassword", "readOnlyPassword" };
    private static final String ENABLED_KEY = "passwordsEnabled";

    private final File folder;
    private final byte[][] containerPasswords = new byte[2][PASSWORD_LENGTH];
    private int speed;

    public OneWireContainer37(byte[] address, String folder) {
        super(address);
        this.folder = new File(folder);
    }

    public String getName() {
        return "DS1977";
    }

    public void setSpeed(int speed, boolean fallBack) {
        this.speed = speed;
    }

    public void setContainerReadWritePassword(byte[] password, int offset) throws OneWireException {
        containerPasswords[READ_WRITE_PASSWORD] = Arrays.copyOfRange(password, offset, offset + PASSWORD_LENGTH);
    }

    public void setContainerReadOnlyPassword(byte[] password, int offset) throws OneWireException {
        containerPasswords[READ_ONLY_PASSWORD] = Arrays.copyOfRange(password, offset, offset + PASSWORD_LENGTH);
    }

    public void setDeviceReadWritePassword(byte[] password, int offset) throws OneWireException {
        setDevicePassword(READ_WRITE_PASSWORD, password, offset);
    }

    public void setDeviceReadOnlyPassword(byte[] password, int offset) throws OneWireException {
        setDevicePassword(READ_ONLY_PASSWORD, password, offset);
    }

    public void setDevicePasswordEnable(boolean enableReadWrite, boolean enableReadOnly, boolean enableWriteOnly)
            throws OneWireException {
        setDevicePasswordEnableAll(enableReadWrite || enableReadOnly || enableWriteOnly);
    }

    public void setDevicePasswordEnableAll(boolean enable) throws OneWireException {
        Properties device = loadDevice();
        checkChange(device);
        device.setProperty(ENABLED_KEY, Boolean.toString(enable));
        saveDevice(device);
    }

    /** Whether the password at offset equals the device's password of that type. */
    public boolean verifyPassword(byte[] password, int offset, int type) throws OneWireException {
        return Arrays.equals(Arrays.copyOfRange(password, offset, offset + PASSWORD_LENGTH),
                devicePassword(loadDevice(), type));
    }

    /** The folder that holds the device's file system. */
    public File getFileSystemRoot() {
        File root = new File(folder, "files");
        root.mkdirs();
        return root;
    }

    /** Whether the container's passwords allow reading the device. */
    public boolean canRead() throws OneWireException {
        Properties device = loadDevice();
        return canWrite(device)
                || Arrays.equals(containerPasswords[READ_ONLY_PASSWORD], devicePassword(device, READ_ONLY_PASSWORD));
    }

    /** Whether the container's passwords allow changing the device. */
    public boolean canWrite() throws OneWireException {
        return canWrite(loadDevice());
    }

    private boolean canWrite(Properties device) {
        return !Boolean.parseBoolean(device.getProperty(ENABLED_KEY))
                || Arrays.equals(containerPasswords[READ_WRITE_PASSWORD], devicePassword(device, READ_WRITE_PASSWORD));
    }

    private void setDevicePassword(int type, byte[] password, int offset) throws OneWireException {
        Properties device = loadDevice();
        checkChange(device);
        device.setProperty(PASSWORD_KEYS[type],
                HexFormat.of().formatHex(Arrays.copyOfRange(password, offset, offset + PASSWORD_LENGTH)));
        saveDevice(device);
    }

    private void checkChange(Properties device) throws OneWireException {
        if (!canWrite(device)) {
            throw new OneWireException("DS1977: the container's read-write password does not match the device's");
        }
    }

    private byte[] devicePassword(Properties device, int type) {
        String hex = device.getProperty(PASSWORD_KEYS[type]);
        return hex == null ? new byte[PASSWORD_LENGTH] : HexFormat.of().parseHex(hex);
    }

    private Properties loadDevice() throws OneWireException {
        Properties device = new Properties();
        File file = new File(folder, "device.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                device.load(in);
            } catch (IOException e) {
                throw new OneWireException("DS1977: cannot read " + file + ": " + e.getMessage());
            }
        }
        return device;
    }

    private void saveDevice(Properties device) throws OneWireException {
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "device.properties"))) {
            device.store(out, "DS1977 stand-in: device passwords");
        } catch (IOException e) {
            throw new OneWireException("DS1977: cannot write device.properties: " + e.getMessage());
        }
    }
}
