package com.pelvetia.acetech.util;

/**
 * Hex dumps of frames, the command check on a frame, and the mean of values kept in hundredths.
 */
public final class StatsUtils {

    private StatsUtils() {
    }

    /**
     * Upper-case hex, one pair per byte, separated by spaces: {0xAA, 0x03} gives "AA 03".
     * A null array gives "null".
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The same dump as toHex; the report classes call it by this name.
     */
    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    /**
     * True when the frame's command byte (index 2, after header and length) is the given
     * character.
     */
    public static boolean isCommand(char command, byte[] frame) {
        return frame != null && frame.length > 2 && frame[2] == (byte) command;
    }

    /**
     * Mean of values kept in hundredths, scaled to units: average(2500, 2) gives 12.5. The stores'
     * max and min apply the same 0.01.
     */
    public static double average(int sum, int count) {
        return sum * 0.01d / count;
    }
}
