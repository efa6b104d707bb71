// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.application.file;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireContainer37;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a file of the iButton; the container's passwords must allow reading. */
public class OWFileInputStream extends InputStream {

    private final InputStream in;

    public OWFileInputStream(OneWireContainer owd, String name) throws OWFileNotFoundException, OneWireException {
        File file = OWFile.resolve(owd, name);
        if (!file.isFile()) {
            throw new OWFileNotFoundException("DS1977: no such file " + name);
        }
        if (!((OneWireContainer37) owd).canRead()) {
            throw new OneWireException("DS1977: the container's passwords do not match the device's");
        }
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            throw new OWFileNotFoundException("DS1977: cannot open " + name + ": " + e.getMessage());
        }
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    public void close() throws IOException {
        in.close();
    }
}
