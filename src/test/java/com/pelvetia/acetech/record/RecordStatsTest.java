/*
 * Checks that the live RecordStore and the saved RecordHistory give the same max, min and average
 * texts for the same shots, in metric and in imperial units. Each type has its own stats overload
 * that calls the same six format methods.
 */
package com.pelvetia.acetech.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordStatsTest {
    private static final RecordItem[] SHOTS = {
            new RecordItem(1234, 10000, 0, 1), new RecordItem(0, 9000, 0, 2), new RecordItem(2000, 11050, 0, 3)};

    private static String[] stats(RecordStore records, int unit) {
        return new String[]{records.formatMaxRps(unit), records.formatMinRps(unit), records.formatAverageRps(unit),
                records.formatMaxSpeed(unit), records.formatMinSpeed(unit), records.formatAverageSpeed(unit)};
    }

    private static String[] stats(RecordHistory records, int unit) {
        return new String[]{records.formatMaxRps(unit), records.formatMinRps(unit), records.formatAverageRps(unit),
                records.formatMaxSpeed(unit), records.formatMinSpeed(unit), records.formatAverageSpeed(unit)};
    }

    // Hundredths shown to one decimal; a 0 rps reading never becomes the minimum, but counts in
    // the average. Unit 1 is rpm and ft/s.
    private static final String[] METRIC = {"20.0", "12.3", "10.8", "110.5", "90.0", "100.2"};
    /**
     * Rps is multiplied by 60 (10.78 → 646.8) and speed by 3.28 (110.5 → 362.4, 100.17 → 328.5).
     */
    private static final String[] IMPERIAL = {"1200.0", "740.4", "646.8", "362.4", "295.2", "328.5"};
    /**
     * An empty store shows "0.0" for the maximum rps and "---" for the other five texts.
     */
    private static final String[] CLEARED = {"0.0", "---", "---", "---", "---", "---"};

    @Test
    public void liveStoreKeepsNewestFirstAndItsStatistics() {
        RecordStore store = RecordStore.getInstance();
        store.clear();
        assertArrayEquals(CLEARED, stats(store, 0));
        for (RecordItem shot : SHOTS) store.add(shot);
        // The shot added last is at index 0.
        assertEquals(2000, store.get(0).getRps());
        assertArrayEquals(METRIC, stats(store, 0));
        assertArrayEquals(IMPERIAL, stats(store, 1));

        store.clear();
        store.add(new RecordItem(0, 5000, 0, 4));
        // A single shot at 0 rps shows a minimum of "0.0", not "---".
        assertEquals("0.0", store.formatMinRps(0));
    }

    @Test
    public void savedSamplesHaveTheSameStatistics() {
        RecordHistory history = RecordHistory.getInstance();
        history.clear();
        assertArrayEquals(CLEARED, stats(history, 0));
        for (RecordItem shot : SHOTS) history.add(shot);
        assertEquals(2000, history.get(0).getRps());
        assertArrayEquals(METRIC, stats(history, 0));
        assertArrayEquals(IMPERIAL, stats(history, 1));
    }
}
