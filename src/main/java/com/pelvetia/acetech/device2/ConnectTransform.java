package com.pelvetia.acetech.device2;

import f.a.a0.f_2;
import f.a.k;

public final class ConnectTransform implements f_2 {
    public static final ConnectTransform INSTANCE = new ConnectTransform();
    private ConnectTransform(){
    }

    /**
     * Input must be a k or the cast throws; connectDevice gets it and that same object is
     * returned.
     */
    @Override
    public final Object a(Object input) {
        k value = (k) input;
        DeviceConnection.connectDevice(value);
        return value;
    }
}
