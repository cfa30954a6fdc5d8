package com.pelvetia.acetech.itarget;

/**
 * 時間格式工具
 */

public class TimeFormatter {
    /**
     * formatTime
     *
     * @param millisecond 時間
     * @return String 時間字串
     */
    public static String formatTime(int millisecond) {
        // Prints whole seconds padded to four digits, then hundredths, so 12345 ms gives
        // "0012:34". Integer division drops the last millisecond digit.
        long timeSecond = millisecond / 1000;
        long timeMillisecond = (millisecond % 1000) / 10;
        return String.format("%04d:%02d", timeSecond, timeMillisecond);
    }
}
