package com.pelvetia.acetech.device2;

import f.a.a0.f_2;
import f.a.k;

public final class DisconnectTransform implements f_2 {
    public static final DisconnectTransform INSTANCE = new DisconnectTransform();
    private DisconnectTransform (){}

    /**
     * Input must be a k or the cast throws; disconnectDevice gets it and that same object is
     * returned.
     */
    @Override
    public final Object a(Object input) {
        k value = (k) input;
        DeviceConnection.disconnectDevice(value);
        return value;
    }
}
