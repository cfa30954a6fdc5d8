package com.pelvetia.acetech.util;

/**
 * Slices of advertising records and reports.
 */
public final class ByteArrayUtils {

    private ByteArrayUtils() {
    }

    /**
     * Bytes from start up to, not including, end: subArray(x, 26, 28) gives two bytes. The same
     * slice as ArrayUtils.copyOfRange.
     */
    public static byte[] subArray(byte[] data, int start, int end) {
        return ArrayUtils.copyOfRange(data, start, end);
    }
}
