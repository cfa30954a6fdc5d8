package com.pelvetia.acetech.device;

/**
 * Event on DeviceConnection's eventSubject: the device has been set up after connecting and can take
 * the init command (MainActivity's AC6000 init waits for it).
 */
public final class DeviceReady {
    @Override
    public String toString() {
        return "DeviceReady";
    }
}
