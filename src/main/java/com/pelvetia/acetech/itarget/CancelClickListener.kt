/*
 * Closes a prompt dialog when the user cancels, without doing anything else.
 */
package com.pelvetia.acetech.itarget

import app.dialog.PromptCallback
import app.dialog.PromptDialog

internal object CancelClickListener : PromptCallback {
    override fun onClick(dialog: PromptDialog) {
        dialog.dismiss()
    }
}
