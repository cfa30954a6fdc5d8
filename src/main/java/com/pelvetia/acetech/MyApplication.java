package com.pelvetia.acetech;

import android.app.Application;

import e.f.a.d0;
import e.f.a.k0.g_2;

import f.a.e0.a;
import f.a.z.f_2;

public class MyApplication extends Application {
    private static d0 sdk;

    public static d0 getSdk() {
        return sdk;
    }

    @Override public void onCreate() {
        super.onCreate();

        a.A(throwable -> {
            if (throwable instanceof f_2 && throwable.getCause() instanceof g_2) {
                // Undelivered BLE errors are ignored.
            }
        });

        sdk = d0.a(this);

        d0.d(6);

        e.j.a.b_2.h(this, getResources().getConfiguration().locale);
        e.j.a.b_2.g().l(getApplicationContext());
    }
}
