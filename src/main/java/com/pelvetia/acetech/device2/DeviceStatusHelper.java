package com.pelvetia.acetech.device2;

import android.text.TextUtils;

import com.pelvetia.acetech.util.ByteArrayUtils;
import com.pelvetia.acetech.util.StatsUtils;

import e.f.a.m0.e_2;

// Wraps a scanned device together with the time it was last updated.
public class DeviceStatusHelper {
    private e_2 device;
    private long lastSeenMillis = 0;
    public long lastUpdateTime = 0;

    public DeviceStatusHelper(e_2 deviceInfo) {
        device = deviceInfo;
        lastUpdateTime = System.currentTimeMillis();
    }
    /**
     * Two values starting at offset 26 of the raw record. They stay signed bytes, so 0xff yields
     * -1.
     */
    public int[] getPair(){
        byte[] addressBytes = device.b().c();
        byte[] macBytes = ByteArrayUtils.subArray(addressBytes, 26, 28);
        return new int[]{macBytes[0], macBytes[1]};
    }
    /**
     * Returns N/A when there is no device or its name is empty.
     */
    public String getDeviceName(){
         if (device != null){
             String name = device.a().a();
             if(!TextUtils.isEmpty(name)) {
                 return name;
             }
         }
         return "N/A";
    }
    /**
     * Hex of the bytes from offset 26, the same start that getPair uses.
     */
    public String getHexSerial(){
        byte[] addressBytes = device.b().c();
        byte[] macBytes = ByteArrayUtils.subArray(addressBytes, 26, 30);
        return StatsUtils.toHexString(macBytes);
    }
    /**
     * Fresh means updated within the last 10 seconds. lastUpdateTime is set at construction and is
     * public, so callers can refresh it.
     */
    public boolean isFresh(){
        long now = System.currentTimeMillis();
        long delta = now - lastUpdateTime;
        return delta < 10000;
    }
}
