/*
 * Checks that RecordHeader reads little-endian fields that begin at offset 3: a signed 16-bit
 * index, a 32-bit time in seconds and a bullet count. The time is formatted as a date in the
 * default time zone.
 */
package com.pelvetia.acetech.replay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TimeZone;

public class RecordHeaderTest {
    @Test
    public void headerFieldsAreLittleEndianWithASignedIndex() {
        TimeZone zone = TimeZone.getDefault();
        // UTC fixes the date that formatDate prints. The old default is restored in finally so
        // later tests see their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // index 0xFFFF = -1, time 0x6553F100 = 1700000000 s, bullet count 0x012C = 300
            RecordHeader header = new RecordHeader(new byte[]{0, 0, 0, (byte) 0xFF, (byte) 0xFF,
                    0x00, (byte) 0xF1, 0x53, 0x65, 0x2C, 0x01, 0, 0});
            assertEquals("index:-1, time:1700000000, bulletCount:300", header.toString());
            assertEquals(300, header.getBulletCount());
            assertEquals("2023-11-14", header.formatDate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
