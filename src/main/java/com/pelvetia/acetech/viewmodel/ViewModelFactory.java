/*
 * Supplies FwViewModel instances built around the one FwRepository given at construction, for use
 * with ViewModelProvider.
 */
package com.pelvetia.acetech.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("unchecked")
public final class ViewModelFactory implements ViewModelProvider.Factory {
    private final FwRepository application;


    public ViewModelFactory(@NonNull FwRepository app) {
        Intrinsics.checkNotNullParameter(app,"application");
        this.application = app;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is ignored; the unchecked cast returns FwViewModel for whatever class is
        // asked.
        return (T) (new FwViewModel(this.application));
    }
}
