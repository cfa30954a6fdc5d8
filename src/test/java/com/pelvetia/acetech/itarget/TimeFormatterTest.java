/*
 * formatTime takes milliseconds and shows whole seconds padded to four digits, a colon, then
 * hundredths. Wider second counts grow past four digits.
 */
package com.pelvetia.acetech.itarget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void showsSecondsAndHundredths() {
        assertEquals("0000:00", TimeFormatter.formatTime(0));
        // 12345 ms is 12 s plus 345 ms. The hundredths are cut, not rounded, so 999 ms shows 99.
        assertEquals("0012:34", TimeFormatter.formatTime(12345));
        assertEquals("0000:99", TimeFormatter.formatTime(999));
        assertEquals("3600:00", TimeFormatter.formatTime(3600000));
        assertEquals("12345:00", TimeFormatter.formatTime(12345000));
    }
}
