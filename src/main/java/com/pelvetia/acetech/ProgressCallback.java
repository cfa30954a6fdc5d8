/*
 * Callback pair for signalling that some work has started and finished.
 */
package com.pelvetia.acetech;

public interface ProgressCallback {
	void onStart();
	void onFinish();
}
