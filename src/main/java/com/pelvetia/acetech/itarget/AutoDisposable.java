/*
 * Collects RxJava disposables and disposes them together when the bound Lifecycle reaches
 * ON_DESTROY. bind or bindTo must run before add, which throws until then.
 */
package com.pelvetia.acetech.itarget;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public final class AutoDisposable implements LifecycleObserver
{
    public CompositeDisposable compositeDisposable;

    public final void add(Disposable disposable)
    {
        if (compositeDisposable == null)
        {
            throw new kotlin.NotImplementedError("must bind AutoDisposable to a Lifecycle first");
        }
        compositeDisposable.add(disposable);
    }

    public final void bind(Lifecycle lifecycle)
    {
        lifecycle.addObserver(this);
        // Each bind starts a fresh CompositeDisposable; anything held by an earlier one is no
        // longer reached by onDestroy.
        compositeDisposable = new CompositeDisposable();
    }

    /**
     * Binds to the lifecycle as bind does: what was added is disposed when it is destroyed.
     */
    public final void bindTo(Lifecycle lifecycle)
    {
        bind(lifecycle);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy()
    {
        // After dispose, a CompositeDisposable disposes any later additions at once, so adds after
        // destroy take no effect.
        compositeDisposable.dispose();
    }
}
