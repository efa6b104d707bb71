// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.utils;

/** The 1-Wire CRC-16 (polynomial x^16 + x^15 + x^2 + 1, bits taken least significant first). */
public class CRC16 {

    private CRC16() {
    }

    public static int compute(byte[] data, int seed) {
        int crc = seed & 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
