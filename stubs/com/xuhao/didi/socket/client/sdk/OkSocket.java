package com.xuhao.didi.socket.client.sdk;

import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;
import com.xuhao.didi.socket.client.sdk.client.connection.TcpConnectionManager;

/**
 * Stand-in for OkSocket's entry point: open() gives a TCP connection manager for a host and
 * port; nothing connects until connect() is called on it.
 */
public final class OkSocket {

    private OkSocket() {
    }

    public static IConnectionManager open(ConnectionInfo info) {
        return new TcpConnectionManager(info);
    }
}
