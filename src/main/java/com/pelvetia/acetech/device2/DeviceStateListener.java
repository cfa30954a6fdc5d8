package com.pelvetia.acetech.device2;

//The listener interface for receiving device events.
public interface DeviceStateListener {
    /**
     * Each callback receives the DeviceConnection the event concerns.
     */
    void onConnecting(DeviceConnection d);
    void onConnected(DeviceConnection d);
    void onDisconnected(DeviceConnection d);
    void onConnectFailed(DeviceConnection d);
    void onWaitForConnect(DeviceConnection d);

}
