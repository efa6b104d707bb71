// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.application.file;

import java.io.SyncFailedException;

/** What was written could not be made to stay on the device. */
public class OWSyncFailedException extends SyncFailedException {

    public OWSyncFailedException(String message) {
        super(message);
    }
}
