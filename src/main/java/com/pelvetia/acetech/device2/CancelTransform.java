package com.pelvetia.acetech.device2;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public final class CancelTransform implements Function {
    public static final CancelTransform INSTANCE = new CancelTransform();

    private CancelTransform() {
    }

    /**
     * Input must be an Observable or the cast throws; that same object is returned.
     */
    @Override
    public final Object apply(Object input) {
        Observable value = (Observable) input;
        return value;
    }
}
