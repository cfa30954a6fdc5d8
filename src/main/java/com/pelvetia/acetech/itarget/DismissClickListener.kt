package com.pelvetia.acetech.itarget

/**
 * Stateless handler, used as the confirm button of onUpgradeComplete's dialog.
 */
internal object DismissClickListener : e.b.a.c_2 {
    override fun a(dialog: e.b.a.a) {
        dialog.d()
    }
}
