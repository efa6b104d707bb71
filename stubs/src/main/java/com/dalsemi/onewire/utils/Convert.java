// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.utils;

/** Integers to and from bytes, least significant byte first. */
public class Convert {

    private Convert() {
    }

    public static byte[] toByteArray(int value) {
        byte[] bytes = new byte[4];
        toByteArray(value, bytes, 0, 4);
        return bytes;
    }

    public static void toByteArray(int value, byte[] bytes, int offset, int length) {
        for (int i = 0; i < length; i++) {
            bytes[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    public static int toInt(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }
}
