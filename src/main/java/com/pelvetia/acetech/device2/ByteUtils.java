/*
 * Widens a byte to int without sign extension, so (byte)0xAA gives 170 rather than -86.
 */
package com.pelvetia.acetech.device2;

public final class ByteUtils {
    public static final int toUnsignedInt(byte input) {
        return (int) input & 0xff;
    }
}
