package com.pelvetia.acetech.device2;

//The listener interface for receiving device events.
public interface DeviceStateListener {
    /**
     * Each callback receives the DeviceConnection the event concerns.
     */
    void onFound(DeviceConnection d);
    void onUpdate(DeviceConnection d);
    void onRemoved(DeviceConnection d);
    void onNotify(DeviceConnection d);
    void onLost(DeviceConnection d);

}
