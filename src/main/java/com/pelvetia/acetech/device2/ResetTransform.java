package com.pelvetia.acetech.device2;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public final class ResetTransform implements Function {
    public static final ResetTransform INSTANCE = new ResetTransform();

    private ResetTransform() {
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
