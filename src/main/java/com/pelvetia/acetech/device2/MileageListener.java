/*
 * Callback for mileage traffic: a text message, or decoded MileageInfos.
 */
package com.pelvetia.acetech.device2;

public interface MileageListener {
    void onMessage(String message);
    void onMileage(MileageInfos mileageInfo);
}
