/*
 * Callback for battery traffic: a text message, or decoded Battery levels.
 */
package com.pelvetia.acetech.device2;

public interface BatteryListener {
    void onMessage(String message);
    void onBattery(Battery battery);
}
