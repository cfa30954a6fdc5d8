/*
 * Callback for device events: received bullets, status updates, the firmware version string, and
 * resets.
 */
package com.pelvetia.acetech.device2;

import com.pelvetia.acetech.record.RecordItem;

public interface DeviceCallback {
    void onBulletReceived(RecordItem recordItem);
    void onStatusUpdate();
    void onFirmwareVersion(String message);
    void onReset();
}
