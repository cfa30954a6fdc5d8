package com.pelvetia.acetech.itarget;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * add() throws until bind() has run. Each bind() creates a new container and replaces the earlier
 * reference.
 */
public final class AutoDisposable implements LifecycleObserver
{
    public f.a.y.b_2 compositeDisposable;

    public final void add(f.a.y.c_2 disposable)
    {
        if (compositeDisposable == null)
        {
            throw new g.m("must bind AutoDisposable to a Lifecycle first");
        }
        f.a.y.b_2 disposable2 = compositeDisposable;
        disposable2.d(disposable);
    }

    public final void bind(Lifecycle lifecycle)
    {
        lifecycle.a(this);
        compositeDisposable = new f.a.y.b_2();
    }

    /**
     * Annotated for ON_DESTROY of the lifecycle given to bind().
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy()
    {
        f.a.y.b_2 disposable = compositeDisposable;
        disposable.b();
    }
}
