// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.container;

import java.util.HexFormat;

/** A device on a 1-Wire adapter, known by its 8-byte address. */
public abstract class OneWireContainer {

    private final byte[] address;

    protected OneWireContainer(byte[] address) {
        this.address = address.clone();
    }

    public abstract String getName();

    public byte[] getAddress() {
        return address.clone();
    }

    /** The address as hex, last byte first. */
    public String getAddressAsString() {
        byte[] reversed = new byte[address.length];
        for (int i = 0; i < address.length; i++) {
            reversed[i] = address[address.length - 1 - i];
        }
        return HexFormat.of().withUpperCase().formatHex(reversed);
    }
}
