/*
 * Logs the method code and text each callback receives under the system status screen's tag:
 * onSuccess logs at error level and onFailure at debug level.
 */
package com.pelvetia.acetech.itarget;

import android.util.Log;

import com.pelvetia.acetech.device2.ResultListener;

public final class FwInfoCallback implements ResultListener {
    FwInfoCallback() {
    }

    public void onSuccess(int method, String err) {
        Log.e(SystemStatusFragment.Companion.getTag(), "onGetFwInfoFail::" + method + ' ' + err);
    }

    public void onFailure(int method, String ver) {
        Log.d(SystemStatusFragment.Companion.getTag(), "onGetFwInfo:" + method + ' ' + ver);
    }
}
