/*
 * Callback for accessory traffic: a text message, or a decoded AccessoriesStatus.
 */
package com.pelvetia.acetech.device2;

public interface AccessoriesListener {
    void onMessage(String message);
    void onAccessoriesStatus(AccessoriesStatus accessoriesStatus);
}
