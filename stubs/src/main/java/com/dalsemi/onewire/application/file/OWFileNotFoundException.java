// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.application.file;

import java.io.FileNotFoundException;

/** A file, or the directory it should be in, is missing on the device. */
public class OWFileNotFoundException extends FileNotFoundException {

    public OWFileNotFoundException(String message) {
        super(message);
    }
}
