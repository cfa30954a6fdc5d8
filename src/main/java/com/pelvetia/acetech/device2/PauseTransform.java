package com.pelvetia.acetech.device2;

import f.a.a0.f_2;
import f.a.k;

public final class PauseTransform implements f_2 {
    public static final PauseTransform INSTANCE = new PauseTransform();
    private PauseTransform() {
    }

    /**
     * Input must be a k or the cast throws; pauseDevice gets it and that same object is returned.
     */
    @Override
    public final Object a(Object input) {
        k value = (k) input;
        DeviceConnection.pauseDevice(value);
        return value;
    }
}
