/*
 * Creates a BleScanner from a Context; BleScanner.Companion passes it to SingletonHolder, which
 * calls invoke once.
 */
package com.pelvetia.acetech.ble;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ScannerFactory implements Function1<Context, BleScanner> {
    public static final ScannerFactory instance = new ScannerFactory();

    ScannerFactory() {
    }

    @Override
    public final BleScanner invoke(Context context) {
        return new BleScanner(context, null);
    }
}
