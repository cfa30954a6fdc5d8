/*
 * Decodes a battery frame: byte 1 gives the device count, and each later byte is one device's
 * level.
 */
package com.pelvetia.acetech.device2;

import java.util.Arrays;

public final class Battery {
    private int[] levels;

    public Battery(byte[] byteArray) {
        // The count is a signed byte, and the frame must hold count + 2 bytes; for example [x, 2,
        // 80, 0xC8] gives levels [80, 200].
        int numDevices = (int) byteArray[1];
        levels = new int[numDevices];
        for (int j = 0; j < numDevices; j++) {
            levels[j] = ByteUtils.toUnsignedInt(byteArray[j + 2]);
        }
    }

    public int[] getLevels() {
        return levels;
    }

    @Override
    public String toString() {
        return "Battery=" + Arrays.toString(levels);
    }
}
