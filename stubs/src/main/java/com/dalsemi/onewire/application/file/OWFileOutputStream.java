// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.application.file;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireContainer37;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a file of the iButton, made if missing; the container's read-write password must allow it. */
public class OWFileOutputStream extends OutputStream {

    private final FileOutputStream out;

    public OWFileOutputStream(OneWireContainer owd, String name, boolean append)
            throws OWFileNotFoundException, OneWireException {
        File file = OWFile.resolve(owd, name);
        if (!file.getParentFile().isDirectory() || file.isDirectory()) {
            throw new OWFileNotFoundException("DS1977: no directory for file " + name);
        }
        if (!((OneWireContainer37) owd).canWrite()) {
            throw new OneWireException("DS1977: the container's read-write password does not match the device's");
        }
        try {
            out = new FileOutputStream(file, append);
        } catch (IOException e) {
            throw new OWFileNotFoundException("DS1977: cannot open " + name + ": " + e.getMessage());
        }
    }

    public OWFileDescriptor getFD() throws IOException {
        return new OWFileDescriptor(out.getFD());
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }

    public void close() throws IOException {
        out.close();
    }
}
