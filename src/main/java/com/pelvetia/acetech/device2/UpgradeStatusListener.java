/*
 * Callback for upgrade-state traffic: a text message, or a DeviceStatus.
 */
package com.pelvetia.acetech.device2;

public interface UpgradeStatusListener {
    void onMessage(String message);
    void onStatus(DeviceStatus status);
}
