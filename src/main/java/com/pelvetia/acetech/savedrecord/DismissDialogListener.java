/*
 * Shared stateless PromptCallback that only dismisses the dialog it is given; the rename prompt
 * uses it for its cancel button.
 */
package com.pelvetia.acetech.savedrecord;

import app.dialog.PromptCallback;
import app.dialog.PromptDialog;

final class DismissDialogListener implements PromptCallback {
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    @Override
    public final void onClick(PromptDialog dialog) {
        dialog.dismiss();
    }
}
