// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.application.file;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireContainer37;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** A file or directory on the iButton, by absolute path from "/". */
public class OWFile {

    /** The DS1977 holds 32 KB. */
    private static final long MEMORY_SIZE = 32 * 1024;

    private final OneWireContainer37 container;
    private final File file;

    public OWFile(OneWireContainer owd, String pathname) {
        container = (OneWireContainer37) owd;
        file = new File(container.getFileSystemRoot(), pathname);
    }

    public OWFile(OWFile parent, String name) {
        container = parent.container;
        file = new File(parent.file, name);
    }

    static File resolve(OneWireContainer owd, String pathname) {
        return new OWFile(owd, pathname).file;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean mkdir() throws OneWireException {
        return container.canWrite() && file.mkdir();
    }

    /** False when the file exists already, its directory is missing, or the device is locked. */
    public boolean createNewFile() throws IOException, OneWireException {
        return container.canWrite() && file.getParentFile().isDirectory() && file.createNewFile();
    }

    public boolean delete() throws OneWireException {
        return container.canWrite() && file.delete();
    }

    /** The names in this directory, or null if it is none or the device is locked. */
    public String[] list() throws OneWireException {
        String[] names = container.canRead() ? file.list() : null;
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    /** Erases every file and directory on the device. */
    public void format() throws OneWireException, IOException {
        if (!container.canWrite()) {
            throw new OneWireException("DS1977: the container's read-write password does not match the device's");
        }
        File root = container.getFileSystemRoot();
        for (File child : root.listFiles()) {
            erase(child);
        }
    }

    public long getFreeMemory() throws OneWireException, IOException {
        return MEMORY_SIZE - used(container.getFileSystemRoot());
    }

    /** Nothing is held open by an OWFile. */
    public void close() throws IOException {
    }

    private static void erase(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                erase(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("DS1977: cannot erase " + file);
        }
    }

    private static long used(File file) {
        long size = file.length();
        File[] children = file.listFiles();
        if (children != null) {
            size = 0;
            for (File child : children) {
                size += used(child);
            }
        }
        return size;
    }
}
