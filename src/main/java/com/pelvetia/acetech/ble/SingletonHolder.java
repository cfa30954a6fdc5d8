/*
 * Lazily builds a single value from the argument of the first getInstance call, using
 * double-checked locking on a volatile field. Later calls return that value and ignore their
 * argument, because the creator is dropped once it has been used.
 */
package com.pelvetia.acetech.ble;

import kotlin.jvm.functions.Function1;

public class SingletonHolder<T, A> {
    private Function1<? super A, ? extends T> creator;
    private volatile T value;

    public SingletonHolder(Function1<? super A, ? extends T> creator) {
        this.creator = creator;
    }

    public final T getInstance(A argument) {
        T current = this.value;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            T existing = this.value;
            if (existing != null) {
                return existing;
            }
            Function1<? super A, ? extends T> factory = this.creator;
            T created = factory.invoke(argument);
            this.value = created;
            this.creator = null;
            return created;
        }
    }
}
