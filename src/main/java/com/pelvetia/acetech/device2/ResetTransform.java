package com.pelvetia.acetech.device2;

import f.a.a0.f_2;
import f.a.k;

public final class ResetTransform implements f_2 {
    public static final ResetTransform INSTANCE = new ResetTransform();

    private ResetTransform() {
    }

    /**
     * Input must be a k or the cast throws; resetDevice gets it and that same object is returned.
     */
    @Override
    public final Object a(Object input) {
        k value = (k) input;
        DeviceConnection.resetDevice(value);
        return value;
    }
}
