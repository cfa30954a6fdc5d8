/*
 * Holds one shot's raw rps, speed and energy as integers, plus a timestamp. The values are either
 * given directly or decoded from a received byte packet, which is then stamped with the current
 * time.
 */
package com.pelvetia.acetech.record;

import android.annotation.SuppressLint;

import java.nio.ByteBuffer;

public class RecordItem {
    private int energy;
    private int rps;
    private int speed;
    long timestamp;

    public RecordItem(int rps, int speed, int energy, long timestamp) {
        this.rps = rps;
        this.speed = speed;
        this.energy = energy;
        this.timestamp = timestamp;
    }

    /**
     * Keeps the text up to and including the first digit after the point, cutting rather than
     * rounding; the input must contain a point.
     */
    private String truncateTwoDecimals(String str) {
        return str.substring(0, str.indexOf(".") + 2);
    }

    public int getRps() {
        return this.rps;
    }

    @SuppressLint({"DefaultLocale"})
    public String getRpsText() {
        // A raw value of 1234 becomes 12.34 and shows as 12.3.
        return truncateTwoDecimals(String.valueOf(getRps() * 0.01d));
    }

    public int getSpeed() {
        return this.speed;
    }

    public double getSpeedValue() {
        return this.speed * 0.01d;
    }

    @SuppressLint({"DefaultLocale"})
    public String getSpeedText() {
        return truncateTwoDecimals(String.valueOf(getSpeedValue()));
    }

    // 16-bit values arrive low byte first
    public RecordItem(byte[] data) {
        // Bytes 3 and 4 become rps; & 65535 reads the short as unsigned, so FF FF gives 65535
        // rather than -1.
        this.rps = ByteBuffer.wrap(new byte[]{data[4], data[3]}).getShort() & 65535;
        this.speed = ByteBuffer.wrap(new byte[]{data[6], data[5]}).getShort() & 65535;
        this.energy = ByteBuffer.wrap(new byte[]{data[8], data[7]}).getShort() & 65535;
        this.timestamp = System.currentTimeMillis();
    }

    public RecordItem(byte[] data, int format) {
        // Uses the same decoding one byte later, at offsets 4-5 and 6-7; this layout carries no
        // energy.
        this.rps = ByteBuffer.wrap(new byte[]{data[5], data[4]}).getShort() & 65535;
        this.speed = ByteBuffer.wrap(new byte[]{data[7], data[6]}).getShort() & 65535;
        this.energy = 0;
        this.timestamp = System.currentTimeMillis();
    }
}
