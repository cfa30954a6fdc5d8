package com.pelvetia.acetech.device2;

import f.a.a0.f_2;
import f.a.k;

public final class ResumeTransform implements f_2 {
    public static final ResumeTransform INSTANCE = new ResumeTransform();
    private ResumeTransform() {
    }

    /**
     * Input must be a k or the cast throws; resumeDevice gets it and that same object is returned.
     */
    @Override
    public final Object a(Object input) {
        k value = (k) input;
        DeviceConnection.resumeDevice(value);
        return value;
    }
}
