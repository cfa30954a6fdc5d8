package com.pelvetia.acetech.device2;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public final class StopTransform implements Function {
    public static final StopTransform INSTANCE = new StopTransform();

    private StopTransform() {
    }

    /**
     * Input must be an Observable or the cast throws; that object is returned.
     */
    @Override
    public final Object apply(Object input) {
        Observable value = (Observable) input;
        return value;
    }
}
