package com.pelvetia.acetech.download;

import app.dialog.a;
import app.dialog.c_2;

final class DismissCallback implements c_2 {
    public static final DismissCallback INSTANCE = new DismissCallback();

    @Override
    public final void a(a dialog) {
        dialog.d();
    }
}
