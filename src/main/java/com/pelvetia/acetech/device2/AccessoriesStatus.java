/*
 * Decodes an accessories status frame from raw bytes into scoreboard brightness, target brightness
 * and target sound. The constructor picks one of two byte layouts from the first two bytes, and
 * the getters return the stored values.
 */
package com.pelvetia.acetech.device2;

public final class AccessoriesStatus {
    private int scoreboardBrightness;
    private int targetBrightness;
    private int targetSound;

    public AccessoriesStatus(byte[] byteArray) {
        // When byte 0 is 0xaa and byte 1 is 9, brightness and sound come from bytes 3 and 4, and
        // targetBrightness stays 0. Otherwise bytes 1, 2 and 3 are used. All three values are read
        // as signed bytes.
        if ((ByteUtils.toUnsignedInt(byteArray[0]) == 0xaa) && (ByteUtils.toUnsignedInt(byteArray[1]) == 9)) {
            scoreboardBrightness = (int) byteArray[3];
            targetSound = (int) byteArray[4];
        } else {
            scoreboardBrightness = (int) byteArray[1];
            targetBrightness = (int) byteArray[2];
            targetSound = (int) byteArray[3];
        }
    }

    public int getScoreboardBrightness() {
        return scoreboardBrightness;
    }

    public int getTargetBrightness() {
        return targetBrightness;
    }

    public int getTargetSound() {
        return targetSound;
    }

    @Override
    public String toString() {
        return "AccessoriesStatus>" +
                " scoreboardBrightness:" + getScoreboardBrightness() +
                ", targetBrightness: " + getTargetBrightness() +
                ", targetSound:" + getTargetSound();
    }
}
