package com.pelvetia.acetech.device2;

import f.a.a0.f_2;
import f.a.k;

public final class StopTransform implements f_2 {
    public static final StopTransform INSTANCE = new StopTransform();

    private StopTransform() {
    }

    /**
     * Input must be a k or the cast throws; stopDevice gets it and that object is returned.
     */
    @Override
    public final Object a(Object input) {
        k value = (k) input;
        DeviceConnection.stopDevice(value);
        return value;
    }
}
