package com.pelvetia.acetech.device2;

import f.a.a0.f_2;
import f.a.k;

public final class StartTransform implements f_2 {
    public static final StartTransform INSTANCE = new StartTransform();
    private StartTransform() {
    }

    /**
     * Input must be a k or the cast throws; startDevice gets it and that same object is returned.
     */
    @Override
    public final Object a(Object input) {
        k value = (k) input;
        DeviceConnection.startDevice(value);
        return value;
    }
}
