/*
 * Wraps a BLE ScanResult with the time the wrapper was created. It derives a name, a key pair and
 * a hex serial from fixed offsets in the raw scan record, and tells whether the entry is still
 * fresh.
 */
package com.pelvetia.acetech.device2;

import android.text.TextUtils;

import com.pelvetia.acetech.util.ByteArrayUtils;
import com.pelvetia.acetech.util.StatsUtils;

import com.polidea.rxandroidble2.scan.ScanResult;

// Wraps a scanned device together with the time it was last updated.
public class DeviceStatusHelper {
    private ScanResult device;
    private long lastSeenMillis = 0;
    /**
     * Public field, so callers can move it forward; isFresh measures age from this value.
     */
    public long lastUpdateTime = 0;

    public DeviceStatusHelper(ScanResult deviceInfo) {
        device = deviceInfo;
        lastUpdateTime = System.currentTimeMillis();
    }
    /**
     * Takes the first two bytes that ByteArrayUtils.subArray returns from scan-record offset 26.
     * The bytes are widened without masking, so 0xF0 becomes -16.
     */
    public int[] getKeyPair(){
        byte[] addressBytes = device.getScanRecord().getBytes();
        byte[] macBytes = ByteArrayUtils.subArray(addressBytes, 26, 28);
        return new int[]{macBytes[0], macBytes[1]};
    }
    /**
     * Falls back to "N/A" when there is no ScanResult or the advertised name is null or empty.
     */
    public String getName(){
         if (device != null){
             String name = device.getBleDevice().getName();
             if(!TextUtils.isEmpty(name)) {
                 return name;
             }
         }
         return "N/A";
    }
    /**
     * Hex of the bytes from offset 26, the same start that getKeyPair uses.
     */
    public String getHexSerial(){
        byte[] addressBytes = device.getScanRecord().getBytes();
        byte[] macBytes = ByteArrayUtils.subArray(addressBytes, 26, 30);
        return StatsUtils.toHexString(macBytes);
    }
    public String getMacAddress(){
        return device.getBleDevice().getMacAddress();
    }
    /**
     * True while fewer than 10000 ms have passed since lastUpdateTime. For example, an entry
     * updated 9999 ms ago is fresh, and one updated 10000 ms ago is not.
     */
    public boolean isFresh(){
        long now = System.currentTimeMillis();
        long delta = now - lastUpdateTime;
        return delta < 10000;
    }
}
