package com.pelvetia.acetech.device2;

import f.a.a0.f_2;
import f.a.k;

public final class CancelTransform implements f_2 {
    public static final CancelTransform INSTANCE = new CancelTransform();

    private CancelTransform() {
    }

    /**
     * Input must be a k or the cast throws; cancelDevice gets it and that same object is returned.
     */
    @Override
    public final Object a(Object input) {
        k value = (k) input;
        DeviceConnection.cancelDevice(value);
        return value;
    }
}
