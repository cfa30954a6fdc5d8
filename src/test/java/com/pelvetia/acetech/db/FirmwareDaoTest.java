/*
 * Exercises FirmwareDao lookups for one device name and file number. getNewerFirmware is expected
 * to return only rows with a stored file, while getFirmware also returns the row whose version and
 * path are empty. findAllFirmware is expected to return only the rows for the name it is given.
 * The expected "1.10" wins over "1.9" even though "1.9" was inserted later, and "1.10" sorts
 * before "1.9" as text. So the pick follows neither insertion order nor plain string order.
 */
package com.pelvetia.acetech.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvetia.acetech.firmware.FirmwareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmwareDaoTest {
    private final FirmwareDao dao = new FirmwareDao(RuntimeEnvironment.getApplication());

    @Test
    public void newerFirmwareIsTheNewestRowWithAStoredFile() {
        dao.insertFirmware(new FirmwareInfo("AceTarget", "", "1.10", 1, "/files/a.bin"));
        dao.insertFirmware(new FirmwareInfo("AceTarget", "", "1.9", 1, "/files/b.bin"));
        dao.insertFirmware(new FirmwareInfo("AceTarget", "", "", 1, ""));
        assertEquals("1.10", dao.getNewerFirmware("AceTarget", 1).getVersion());
        assertEquals("", dao.getFirmware("AceTarget", 1).getVersion());
        // No row has file number 2, so the lookup gives null rather than a row for another file.
        assertNull(dao.getNewerFirmware("AceTarget", 2));
        FirmwareInfo same = new FirmwareInfo("AceTarget", "", "1.10", 1, "/files/a.bin");
        // A FirmwareInfo built field by field equals the stored row, so equality compares fields,
        // not object identity.
        assertEquals(same, dao.getNewerFirmware("AceTarget", 1));
        assertEquals(same.hashCode(), dao.getNewerFirmware("AceTarget", 1).hashCode()); // equal rows hash alike

        dao.insertFirmware(new FirmwareInfo("iTarget", "", "2.0", 1, "/files/c.bin"));
        List<FirmwareInfo> all = dao.findAllFirmware("AceTarget");
        // The "iTarget" row is left out, so the three rows counted are the AceTarget ones only.
        assertEquals(3, all.size());
        assertEquals("1.10", all.get(0).getVersion());
    }
}
