package com.pelvetia.acetech.device2;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public final class DisconnectTransform implements Function {
    public static final DisconnectTransform INSTANCE = new DisconnectTransform();
    private DisconnectTransform (){}

    /**
     * Input must be an Observable or the cast throws; that same object is
     * returned.
     */
    @Override
    public final Object apply(Object input) {
        Observable value = (Observable) input;
        return value;
    }
}
