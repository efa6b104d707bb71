// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireException;

/** A failure talking to the 1-Wire adapter, or reading the 1-Wire settings. */
public class OneWireIOException extends OneWireException {

    public OneWireIOException(String message) {
        super(message);
    }
}
