/*
 * Wraps a negative-acknowledgement frame. It keeps the raw bytes for the hex dump in toString and
 * takes an error code only from 3-byte frames.
 */
package com.pelvetia.acetech.device2;

import com.pelvetia.acetech.util.StatsUtils;

public final class Nak {
    private final byte[] rawBytes;
    private int errorCode;

    public Nak(byte[] byteArray) {
        rawBytes = byteArray;
        // For any other length, errorCode keeps its default of 0; byte 1 is read as signed.
        if (byteArray.length == 3) {
            errorCode = (int) byteArray[1];
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        String hexString = StatsUtils.toHexString(rawBytes);
        return "Nak>" +
                " errorcode:" + errorCode +
                ", hex:" + hexString;
    }
}
