package com.pelvetia.acetech.savedrecord;

import app.dialog.a;
import app.dialog.c_2;

final class DismissDialogListener implements c_2 {
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    @Override
    public final void a(a dialog) {
        dialog.d();
    }
}
