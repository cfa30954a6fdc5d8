package com.xuhao.didi.core.protocol;

import java.nio.ByteOrder;

/**
 * Stand-in for OkSocket's IReaderProtocol: how to cut the byte stream into frames. The reader
 * reads getHeaderLength() bytes, then getBodyLength(header, order) bytes of body.
 */
public interface IReaderProtocol {
    int getHeaderLength();

    int getBodyLength(byte[] header, ByteOrder byteOrder);
}
