/*
 * Callback for a multi-step operation: index-of-total progress, an error code with a message, and
 * completion.
 */
package com.pelvetia.acetech.device2;

public interface ProgressListener {
    void onProgress(int index, int total);
    void onError(int errorCode, String errorMsg);
    void onComplete();
}
