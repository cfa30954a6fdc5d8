/*
 * Holds one upgrade's id and its progress value, as decoded by UpgradeStatus.
 */
package com.pelvetia.acetech.device2;

public final class UpgradeEntry{
    private final int id;
    private int progress;
    public UpgradeEntry(int id, int progress) {
        this.id = id;
        this.progress = progress;
    }

    public int getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

}
