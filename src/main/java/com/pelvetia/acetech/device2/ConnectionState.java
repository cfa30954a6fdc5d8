package com.pelvetia.acetech.device2;

/**
 * The link state of a device, as DeviceConnection reports it for BLE (from RxAndroidBle's
 * connection state) and for Wi-Fi (from the socket).
 */
public enum ConnectionState {
    CONNECTING, CONNECTED, DISCONNECTED, DISCONNECTING
}
