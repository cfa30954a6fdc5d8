/*
 * Callback that reports each command id as a success with output, or as a failure with an error
 * code.
 */
package com.pelvetia.acetech.device2;

public interface ResultListener {
    void onSuccess(int cmdId, String cmdOut);
    void onFailure(int cmdId, String errorCode);
}
