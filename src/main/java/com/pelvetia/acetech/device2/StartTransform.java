package com.pelvetia.acetech.device2;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public final class StartTransform implements Function {
    public static final StartTransform INSTANCE = new StartTransform();
    private StartTransform() {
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
