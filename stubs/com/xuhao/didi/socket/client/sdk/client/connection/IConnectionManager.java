/*
 * Declares a connection's options, receivers, connect, disconnect, send and state checks.
 */
package com.xuhao.didi.socket.client.sdk.client.connection;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;

/**
 * Stand-in for OkSocket's IConnectionManager: one TCP connection with its options and receivers.
 */
public interface IConnectionManager {
    IConnectionManager option(OkSocketOptions options);

    IConnectionManager registerReceiver(SocketActionAdapter receiver);

    IConnectionManager unRegisterReceiver(SocketActionAdapter receiver);

    void connect();

    void disconnect();

    IConnectionManager send(ISendable sendable);

    boolean isConnect();

    boolean isDisconnecting();
}
