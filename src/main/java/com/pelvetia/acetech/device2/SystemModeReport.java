/*
 * Decodes the system mode from byte 1 of a frame.
 */
package com.pelvetia.acetech.device2;

public final class SystemModeReport {
    private SystemMode mode;

    public SystemModeReport(byte[] byteArray) {
        // Byte 1 is masked to 0 to 255 before lookup; anything other than 0 or 1 makes this
        // constructor throw NoSuchElementException.
        this.mode = SystemMode.Companion.fromValue(byteArray[1] & 0xff);
    }

    public SystemMode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "SystemMode=" + mode;
    }
}
