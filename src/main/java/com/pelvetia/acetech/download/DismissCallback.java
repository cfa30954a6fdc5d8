/*
 * Closes the dialog it is attached to, through one shared instance used as a confirm-button
 * callback.
 */
package com.pelvetia.acetech.download;

import app.dialog.PromptCallback;
import app.dialog.PromptDialog;

final class DismissCallback implements PromptCallback {
    public static final DismissCallback INSTANCE = new DismissCallback();

    @Override
    public final void onClick(PromptDialog dialog) {
        dialog.dismiss();
    }
}
