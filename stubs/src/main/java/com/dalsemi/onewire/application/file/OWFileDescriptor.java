// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.application.file;

import java.io.FileDescriptor;
import java.io.SyncFailedException;

/** The open file behind an {@link OWFileOutputStream}. */
public class OWFileDescriptor {

    private final FileDescriptor descriptor;

    OWFileDescriptor(FileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** Makes what was written so far stay on the device. */
    public void sync() throws OWSyncFailedException {
        try {
            descriptor.sync();
        } catch (SyncFailedException e) {
            throw new OWSyncFailedException(e.getMessage());
        }
    }
}
