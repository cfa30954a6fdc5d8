/*
 * Sets up process-wide services when the app starts. It installs a global RxJava error handler and
 * creates the single RxBleClient that other code reads through getSdk. It also limits BLE library
 * logging to errors and sets up Lingver to follow the system locale.
 */
package com.pelvetia.acetech;

import android.app.Application;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.polidea.rxandroidble2.internal.RxBleLog;
import com.yariksoffice.lingver.Lingver;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

public class MyApplication extends Application {
    private static RxBleClient sdk;

    public static RxBleClient getSdk() {
        return sdk;
    }

    @Override public void onCreate() {
        super.onCreate();

        // RxJava passes errors it could not deliver to this handler; undelivered BLE errors end
        // here without further action.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException && throwable.getCause() instanceof BleException) {
                // Undelivered BLE errors are ignored.
            }
        });

        sdk = RxBleClient.create(this);

        RxBleClient.setLogLevel(RxBleLog.ERROR);

        Lingver.init(this, getResources().getConfiguration().locale);
        Lingver.getInstance().setFollowSystemLocale(getApplicationContext());
    }
}
