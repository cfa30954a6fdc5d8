package com.pelvetia.acetech.device2;

import com.pelvetia.acetech.record.RecordItem;

/**
 * Receives record items plus start, stop and text message events.
 */
public interface DeviceCallback {
    void onData(RecordItem recordItem);
    void onStart();
    void onMessage(String message);
    void onStop();
}
