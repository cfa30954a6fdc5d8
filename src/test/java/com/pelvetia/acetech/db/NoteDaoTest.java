package com.pelvetia.acetech.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.pelvetia.acetech.record.RecordItem;
import com.pelvetia.acetech.record.RecordStore;
import com.pelvetia.acetech.savedrecord2.RecordRepository;
import com.pelvetia.acetech.savedrecord2.SavedRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedShotsComeBackOldestFirstAndCanBeRenamedAndDeleted() {
        RecordStore store = RecordStore.getInstance();
        store.clear();
        store.add(new RecordItem(1250, 10000, 0, 1000));
        store.add(new RecordItem(1300, 9000, 0, 2000));
        store.saveRecords(context, "first", "Ammo 1", "6mm", "0.2g", 6f, 0.0002f);

        SavedRecord saved = new RecordRepository(context).get(0);
        assertEquals("first", saved.getTitle());
        assertArrayEquals(new String[]{"Ammo 1", "6mm", "0.2g"}, saved.splitSummary());
        assertEquals(6f, saved.getRating(), 0f);
        assertEquals(0.0002f, saved.getAccuracy(), 0f);
        List<RecordItem> samples = saved.parseSamples();
        assertEquals(2, samples.size());
        assertEquals(1250, samples.get(0).getRps());
        assertEquals(9000, samples.get(1).getSpeed());

        RecordRepository repository = new RecordRepository(context);
        repository.updateName(0, "renamed");
        saved = new RecordRepository(context).get(0);
        assertEquals("renamed", saved.getTitle());
        assertEquals(2, saved.parseSamples().size());

        repository.setSelected(0, true);
        repository.deleteSelected();
        assertEquals(0, new RecordRepository(context).size());
    }
}
