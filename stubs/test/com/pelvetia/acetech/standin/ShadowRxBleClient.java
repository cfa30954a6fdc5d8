package com.pelvetia.acetech.standin;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of RxAndroidBle's RxBleClient: RxBleClient.create (which MyApplication
 * calls) gives a fresh stand-in adapter {@link BleClient} instead of the phone's, so each
 * application (each test) starts with the devices as they were. Registered for
 * every run in src/test/resources/robolectric.properties.
 */
@Implements(RxBleClient.class)
public class ShadowRxBleClient {
    @Implementation
    protected static RxBleClient create(Context context) {
        return BleClient.reset();
    }
}
