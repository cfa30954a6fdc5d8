package com.pelvetia.acetech.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.pelvetia.acetech.itarget.GameMode;
import com.pelvetia.acetech.record2.GameRecord;
import com.pelvetia.acetech.record2.GameRecordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameRecordDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> names(List<GameRecord> records) {
        List<String> names = new ArrayList<>();
        for (GameRecord record : records) names.add(record.getName());
        return names;
    }

    @Test
    public void recordsComeBackByGameModeInTheOrderAsked() {
        GameRecordManager timer = new GameRecordManager(context, GameMode.SHOT_TIMER);
        timer.add(new GameRecord("a", 0, 1000L, 1, 5230, 2, 30, 0));
        timer.add(new GameRecord("b", 0, 2000L, 2, 4000, 1, 10, 0));
        new GameRecordManager(context, GameMode.RESCUE).add(new GameRecord("c", 2, 1500L, 3, 0, 1, 50, 2));

        timer = new GameRecordManager(context, GameMode.SHOT_TIMER);
        assertEquals(List.of("b", "a"), names(timer.getItems()));
        assertEquals(List.of("a", "b"), names(timer.setSortOrder("round DESC").getItems()));
        GameRecord a = timer.get(0);
        assertEquals("0005:23", a.getDisplayGameTime());
        assertEquals("30", a.getScore());

        timer.removeByRowId(a.getRowId());
        assertEquals(List.of("b"), names(new GameRecordManager(context, GameMode.SHOT_TIMER).getItems()));
        assertEquals(List.of("c"), names(new GameRecordManager(context, GameMode.RESCUE).getItems()));
    }
}
