// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire;

/** A failure reported by the 1-Wire adapter or a device on it. */
public class OneWireException extends Exception {

    public OneWireException(String message) {
        super(message);
    }
}
