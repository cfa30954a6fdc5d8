/*
 * Callback for upgrades: a text message, each UpgradeStatus, and completion.
 */
package com.pelvetia.acetech.device2;

public interface UpgradeListener {
    void onMessage(String message);
    void onUpgradeStatus(UpgradeStatus upgradeStatus);
    void onUpgradeComplete();
}
