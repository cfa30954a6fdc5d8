package com.pelvetia.acetech.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.c0;
import androidx.lifecycle.z;

import g.g0.d.m;

@SuppressWarnings("unchecked")
public final class ViewModelFactory implements c0.a {
    private final MainApplication application;


    public ViewModelFactory(@NonNull MainApplication app) {
        m.e(app,"application");
        this.application = app;
    }

    @Override
    public <T extends z> T a(Class<T> modelClass) {
        return (T) (new FwViewModel(this.application));
    }
}
