/*
 * Callback for connect results, which carry firmware info and a ProgressListener, and answers
 * isItarget.
 */
package com.pelvetia.acetech.device2;

import com.pelvetia.acetech.firmware.FirmwareInfo;

public interface ConnectListener {
    Boolean isItarget();
    void onConnectResult(FirmwareInfo firmwareInfo, ProgressListener progressListener);
}
