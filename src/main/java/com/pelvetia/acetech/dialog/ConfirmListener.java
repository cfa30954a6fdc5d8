/*
 * Gets the button chosen in ConfirmDialogFragment: left calls onNegative, right calls onPositive.
 */
package com.pelvetia.acetech.dialog;

public interface ConfirmListener {
    void onNegative();
    void onPositive();
}
