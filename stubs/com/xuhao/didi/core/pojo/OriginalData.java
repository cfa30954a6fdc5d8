package com.xuhao.didi.core.pojo;

/**
 * Stand-in for OkSocket's OriginalData: the body of one frame read from the socket, as the reader
 * protocol splits it from its header.
 */
public class OriginalData {
    private final byte[] bodyBytes;

    public OriginalData(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    public byte[] getBodyBytes() {
        return bodyBytes;
    }
}
