/*
 * Reads a device status from byte 1 as unsigned; toString labels 0 as normal and 1 as upgrading.
 */
package com.pelvetia.acetech.device2;

public final class DeviceStatus {
    private int status;

    public DeviceStatus(byte[] byteArray){
        status = byteArray[1] & 0xff;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString(){
        return "Status(Normal:0, Upgrading:1)=" + status;
    }
}
