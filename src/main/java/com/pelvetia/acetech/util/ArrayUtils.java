package com.pelvetia.acetech.util;

import java.util.Arrays;

/**
 * Slices of frames.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Bytes from index from up to, not including, index to.
     */
    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
