/*
 * Checks that TargetConfig reads a settings frame into typed fields and writes it back for each
 * connection type. A BLE frame keeps every field, and a Wi-Fi frame drops total time and cuts
 * oversized values to their low bytes. A stop code in the mode byte maps to GameMode.STOP. The
 * static isEnabled lookup decides which settings each game mode shows.
 */
package com.pelvetia.acetech.itarget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvetia.acetech.device2.ConnectionType;

import org.junit.Test;

public class TargetConfigTest {
    // Three header bytes, then mode 2 (rescue), level 3, round 4, hostage 1, timeout 300 and
    // total time 600 low byte first, uptime 5.
    private static final byte[] FRAME = {0x53, 0x0C, 0x00, 2, 3, 4, 1, 0x2C, 0x01, 0x58, 0x02, 5};

    @Test
    public void settingsFrameIsReadAndSentBackOverBle() {
        TargetConfig config = new TargetConfig(FRAME);
        assertEquals(GameMode.RESCUE, config.getGameMode());
        assertEquals(3, config.getLevel());
        assertEquals(4, config.getRound());
        assertEquals(1, config.getHostage());
        assertEquals(300, config.getTimeout());
        assertEquals(600, config.getTotalTime());
        assertEquals(5, config.getUptime());
        // The three-byte header 0x53, 0x0C, 0x00 comes back as the single byte 0x53. The nine
        // field bytes follow unchanged, so total time 600 is kept for BLE.
        assertArrayEquals(new byte[]{0x53, 2, 3, 4, 1, 0x2C, 0x01, 0x58, 0x02, 5},
                config.toBytes(ConnectionType.Ble));
    }

    @Test
    public void wifiFrameLeavesOutTotalTimeAndKeepsLowBytes() {
        // The arguments line up with the output bytes: mode code 1, level 2, round 300, hostage 1,
        // timeout 70000, then total time 45. Total time never appears in the Wi-Fi frame, and
        // uptime 3 takes the last byte.
        TargetConfig config = new TargetConfig(1, 2, 300, 1, 70000, 45);
        config.setUptime(3);
        // Round 300 keeps its low byte (44); timeout 70000 keeps its low 16 bits (4464 = 0x1170).
        assertArrayEquals(new byte[]{0x58, 1, 2, 44, 1, 0x70, 0x11, 3}, config.toBytes(ConnectionType.Wifi));
    }

    @Test
    public void stopCodeInAFrameMapsToStop() {
        byte[] frame = FRAME.clone();
        // Index 3 is the mode byte, so 88 replaces rescue's code 2 in an otherwise valid frame.
        frame[3] = 88;
        assertEquals(GameMode.STOP, new TargetConfig(frame).getGameMode());
    }

    @Test
    public void eachModeShowsOnlyItsSettings() {
        // A setting can be enabled in one mode and disabled in another. Timeout applies to shot
        // timer but level does not, and hostage applies only to rescue here. Neither demo nor stop
        // takes a round.
        assertTrue(TargetConfig.isEnabled(GameMode.SHOT_TIMER, TargetConfig.SettingKey.TIMEOUT));
        assertFalse(TargetConfig.isEnabled(GameMode.SHOT_TIMER, TargetConfig.SettingKey.LEVEL));
        assertTrue(TargetConfig.isEnabled(GameMode.RESCUE, TargetConfig.SettingKey.HOSTAGE));
        assertFalse(TargetConfig.isEnabled(GameMode.COMPETE, TargetConfig.SettingKey.HOSTAGE));
        assertFalse(TargetConfig.isEnabled(GameMode.DEMO, TargetConfig.SettingKey.ROUND));
        assertFalse(TargetConfig.isEnabled(GameMode.STOP, TargetConfig.SettingKey.ROUND));
    }
}
