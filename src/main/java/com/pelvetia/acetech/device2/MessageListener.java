/*
 * Callback that receives a single text message.
 */
package com.pelvetia.acetech.device2;

public interface MessageListener {
    void onMessage(String text);
}
