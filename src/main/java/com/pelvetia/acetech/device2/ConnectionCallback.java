/*
 * Callback that is told when a connection is made or lost.
 */
package com.pelvetia.acetech.device2;

public interface ConnectionCallback {
    void onConnected();
    void onDisconnected();
}
