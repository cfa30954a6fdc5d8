/*
 * Prompt button callback that only dismisses the dialog it belongs to.
 */
package com.pelvetia.acetech.itarget

import app.dialog.PromptCallback
import app.dialog.PromptDialog

internal object DismissClickListener : PromptCallback {
    override fun onClick(dialog: PromptDialog) {
        dialog.dismiss()
    }
}
