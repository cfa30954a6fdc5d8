/*
 * Checks the numbers GameMode uses for the device. Each of the five playable modes round-trips
 * through getValue and fromNumVal, and each one's value equals its ordinal. STOP uses 88, and any
 * number that matches no mode, such as 5 or -1, maps to STOP rather than null or an exception.
 */
package com.pelvetia.acetech.itarget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameModeTest {
    @Test
    public void deviceNumbersMapBothWaysAndAnythingElseIsStop() {
        for (GameMode mode : new GameMode[]{GameMode.SHOT_TIMER, GameMode.WHACK_A_MOLE, GameMode.RESCUE,
                GameMode.COMPETE, GameMode.DEMO}) {
            assertEquals(mode, GameMode.fromNumVal(mode.getValue()));
            assertEquals(mode.ordinal(), mode.getValue());
        }
        assertEquals(88, GameMode.STOP.getValue());
        assertEquals(GameMode.STOP, GameMode.fromNumVal(88));
        assertEquals(GameMode.STOP, GameMode.fromNumVal(5));
        assertEquals(GameMode.STOP, GameMode.fromNumVal(-1));
    }
}
