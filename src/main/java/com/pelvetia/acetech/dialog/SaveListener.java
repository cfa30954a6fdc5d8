/*
 * Gets SaveDialogFragment results: non-empty text on save, and an empty string on cancel.
 */
package com.pelvetia.acetech.dialog;

public interface SaveListener {
    void onSave(String text);
    void onCancel(String text);
}
