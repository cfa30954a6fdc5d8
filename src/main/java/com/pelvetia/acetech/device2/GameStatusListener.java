/*
 * Callback for game traffic: a text message, or a GameStatusReport.
 */
package com.pelvetia.acetech.device2;

public interface GameStatusListener{
    void onMessage(String message);
    void onGameStatus(GameStatusReport gameStatusReport);
}
