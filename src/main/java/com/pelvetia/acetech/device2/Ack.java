/*
 * Wraps an acknowledgement frame. It keeps the raw bytes for logging and extracts a 16-bit code
 * only from 4-byte frames.
 */
package com.pelvetia.acetech.device2;

import com.pelvetia.acetech.util.StatsUtils;

import java.nio.ByteBuffer;

public final class Ack {
    private short ackCode;
    private final byte[] rawBytes;

    public Ack(byte[] byteArray) {
        rawBytes = byteArray;
        // -1 stays as the code for any frame whose length is not 4.
        ackCode = -1;
        if (byteArray.length == 4) {
            // Bytes 2 and 1 are swapped into big-endian order, so the packet holds the code low
            // byte first; for example bytes [x, 0x34, 0x12, y] give 0x1234.
            ByteBuffer codeBuffer =
                    ByteBuffer.wrap(new byte[]{byteArray[2], byteArray[1]});
            ackCode = codeBuffer.getShort();
        }
    }

    public short getAckCode() {
        return ackCode;
    }

    @Override
    public String toString() {
        return "Ack>" +
                " hex:" + StatsUtils.toHexString(rawBytes);
    }
}
