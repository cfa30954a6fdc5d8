package com.pelvetia.acetech.device2;

/**
 * Receives the device's 16-character serial number.
 */
public interface SerialNumberCallback {
    void onSerialNumber(String serialNumber);
}
