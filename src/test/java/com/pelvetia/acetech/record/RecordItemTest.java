/*
 * Checks how RecordItem reads shot packets: two-byte little-endian unsigned fields at offsets that
 * depend on the layout number, and text shown in hundredths to one decimal.
 */
package com.pelvetia.acetech.record;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordItemTest {
    @Test
    public void shotPacketsAreReadLittleEndianUnsigned() {
        // rps 0x04E2 = 1250, speed 0xFFFF = 65535 (unsigned), energy ignored by the texts
        RecordItem item = new RecordItem(new byte[]{(byte) 0xAA, 0, 0, (byte) 0xE2, 0x04, (byte) 0xFF, (byte) 0xFF, 1, 0});
        assertEquals(1250, item.getRps());
        assertEquals(65535, item.getSpeed());
        assertEquals("12.5", item.getRpsText());
        assertEquals("655.3", item.getSpeedText());
    }

    @Test
    public void theSecondLayoutStartsOneByteLater() {
        // In layout 1, rps is bytes 4–5 (0x2710 = 10000) and speed is bytes 6–7 (0x04E2 = 1250),
        // one byte later than the default. getSpeedValue divides the hundredths by 100.
        RecordItem item = new RecordItem(new byte[]{0, 0, 0, 0, 0x10, 0x27, (byte) 0xE2, 0x04}, 1);
        assertEquals(10000, item.getRps());
        assertEquals(1250, item.getSpeed());
        assertEquals(12.5, item.getSpeedValue(), 1e-9);
    }
}
