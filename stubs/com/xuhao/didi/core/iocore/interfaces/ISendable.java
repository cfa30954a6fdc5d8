package com.xuhao.didi.core.iocore.interfaces;

/**
 * Stand-in for OkSocket's ISendable: the bytes one write puts on the socket.
 */
public interface ISendable {
    byte[] parse();
}
