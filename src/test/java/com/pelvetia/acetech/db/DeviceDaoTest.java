/*
 * Checks that saving a new key for a device in DeviceDao replaces the stored key pair without
 * dropping the records already saved for that MAC. header() builds a RecordHeader from bytes laid
 * out like the device's 'Q' reply. The test stores one header, saves two key pairs in turn, and
 * reads everything back in one getRecord call.
 */
package com.pelvetia.acetech.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelvetia.acetech.device2.TargetRecord;
import com.pelvetia.acetech.replay.RecordHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 'Q' reply as the device sends it: index, time (s) and bullet count, low byte first. */
    private static RecordHeader header(int index, int time, int bullets) {
        // Multi-byte fields go low byte first. Index 1 becomes 1, 0 and the time is split into
        // four bytes by shifting 8, 16 and 24 bits. The bullet count keeps only its low byte and
        // is followed by zeros, so counts above 255 cannot be built here.
        return new RecordHeader(new byte[]{(byte) 0xAA, 16, 'Q', (byte) index, (byte) (index >> 8),
                (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24),
                (byte) bullets, 0, 0, 0});
    }

    @Test
    public void aNewKeyReplacesTheOldOneAndKeepsTheRecords() {
        DeviceDao dao = new DeviceDao(context);
        dao.saveRecords(MAC, Arrays.asList(header(1, 1700000000, 5)));
        dao.saveKey(MAC, 1, 2);
        dao.saveKey(MAC, 3, 4);

        TargetRecord record = dao.getRecord(MAC);
        assertEquals(3, record.getKey1());
        assertEquals(4, record.getKey2());
        assertEquals(1, record.getRecords().size());
        // RecordHeader is compared through its toString, so the check covers exactly the fields
        // that string includes.
        assertEquals(header(1, 1700000000, 5).toString(), record.getRecords().get(0).toString());
    }
}
