/*
 * Pairs a ConnectionState with the DeviceConnection it belongs to; both are final.
 */
package com.pelvetia.acetech.device2;

public final class StatusDevicePair {
    private final ConnectionState status;
    private final DeviceConnection device;

    public StatusDevicePair(ConnectionState status, DeviceConnection device) {
        this.status = status;
        this.device = device;
    }

}
