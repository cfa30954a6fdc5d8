package com.xuhao.didi.socket.client.sdk.client;

import com.xuhao.didi.core.protocol.IReaderProtocol;

import java.nio.ByteOrder;

/**
 * Stand-in for OkSocket's OkSocketOptions: the reader protocol that frames what is read, and the
 * byte order it is given (big-endian, OkSocket's default).
 */
public final class OkSocketOptions {
    private final IReaderProtocol readerProtocol;

    private OkSocketOptions(IReaderProtocol readerProtocol) {
        this.readerProtocol = readerProtocol;
    }

    public IReaderProtocol getReaderProtocol() {
        return readerProtocol;
    }

    public ByteOrder getReadByteOrder() {
        return ByteOrder.BIG_ENDIAN;
    }

    public static class Builder {
        private IReaderProtocol readerProtocol;

        public Builder setReaderProtocol(IReaderProtocol readerProtocol) {
            this.readerProtocol = readerProtocol;
            return this;
        }

        public OkSocketOptions build() {
            return new OkSocketOptions(readerProtocol);
        }
    }
}
