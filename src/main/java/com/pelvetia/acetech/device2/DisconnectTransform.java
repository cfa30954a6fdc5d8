package com.pelvetia.acetech.device2;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public final class DisconnectTransform implements Function {
    public static final DisconnectTransform INSTANCE = new DisconnectTransform();
    private DisconnectTransform (){}

    /**
     * Input must be a k or the cast throws; disconnectDevice gets it and that same object is
     * returned.
     */
    @Override
    public final Object apply(Object input) {
        Observable value = (Observable) input;
        return value;
    }
}
