package com.pelvetia.acetech.itarget

/**
 * Used for the name dialog's cancel button, so cancelling saves nothing.
 */
internal object CancelClickListener : e.b.a.c {
    override fun a(dialog: e.b.a.a) {
        dialog.d()
    }
}
