package com.pelvetia.acetech.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pelvetia.acetech.device2.TargetRecord;
import com.pelvetia.acetech.replay.RecordHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 'Q' reply as the device sends it: index, time (s) and bullet count, low byte first. */
    private static RecordHeader header(int index, int time, int bullets) {
        return new RecordHeader(new byte[]{(byte) 0xAA, 16, 'Q', (byte) index, (byte) (index >> 8),
                (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24),
                (byte) bullets, 0, 0, 0});
    }

    @Test
    public void keyAndRecordsComeBackPerMac() {
        new DeviceDao(context).saveKey(MAC, 12, 200);
        new DeviceDao(context).saveRecords(MAC, Arrays.asList(header(1, 1700000000, 5), header(2, 1700000100, 7)));

        TargetRecord record = new DeviceDao(context).getRecord(MAC);
        assertEquals(12, record.getKey1());
        assertEquals(200, record.getKey2());
        List<RecordHeader> shots = record.getRecords();
        assertEquals(2, shots.size());
        assertEquals(header(2, 1700000100, 7).toString(), shots.get(1).toString());
        assertNull(new DeviceDao(context).getRecord("AA:BB:CC:DD:EE:02"));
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
    }
}
