/*
 * Callback contract for the confirm, dismiss and cancel outcomes of a prompt.
 */
package com.pelvetia.acetech;

public interface ConfirmCallback {
	void onConfirm();
	void onDismiss();
	void cancel();
}
