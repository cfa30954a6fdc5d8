/*
 * Callback for target traffic: a text message, or a decoded TargetSystemStatus.
 */
package com.pelvetia.acetech.device2;

public interface TargetStatusListener {
    void onMessage(String message);
    void onTargetStatus(TargetSystemStatus targetStatus);
}
