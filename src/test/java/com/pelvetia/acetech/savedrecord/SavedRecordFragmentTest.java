/*
 * Drives the saved-record screens of MainActivity under Robolectric. One test saves the live
 * store's shots and opens the saved record read-only, checking its ammo details, statistics, list
 * and chart. The other renames a note with a long press, then deletes ticked rows and finally all
 * rows. Both tests reach the list through the bottom navigation and find fragments by tag.
 */
package com.pelvetia.acetech.savedrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.AmmoSettings;
import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.db.NoteDao;
import com.pelvetia.acetech.record.RecordItem;
import com.pelvetia.acetech.record.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SavedRecordFragmentTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private View screen(String tag) {
        // Idling the main looper commits pending fragment transactions, so findFragmentByTag sees
        // the newly selected screen.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    private static String[] texts(View screen, int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) texts[i] = ((TextView) screen.findViewById(ids[i])).getText().toString();
        return texts;
    }

    @Test
    public void aSavedRecordOpensReadOnlyWithItsShotsAndAmmo() {
        // Unit 0 shows rps and speed as hundredths divided by 100, in m/s.
        AmmoSettings.getInstance(activity).setReUnit(0);
        AmmoSettings.getInstance(activity).setSpeedUnit(0);
        RecordStore store = RecordStore.getInstance();
        store.clear();
        store.add(new RecordItem(1250, 10000, 0, 0));
        store.add(new RecordItem(1300, 9000, 0, 0));
        // The two shots are saved with a title, ammo name, size texts, diameter and mass. The
        // store is then cleared so the detail screen can only show what was saved.
        store.saveRecords(activity, "range day", "Ammo 2", "6mm", "0.2g", 6f, 0.0002f);
        store.clear();

        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_saved_record);
        View list = screen("SAVE_RECORD");
        assertEquals("Total: 1", texts(list, R.id.total)[0]);
        ((ListView) list.findViewById(R.id.saved_record_list)).performItemClick(null, 0, 0);

        View detail = screen("REC_DETAIL");
        // From the saved shots: rps 12.5 and 13.0, speeds 100.0 and 90.0, so the average speed is
        // 95.0.
        assertArrayEquals(new String[]{"Ammo 2", "6mm", "0.2g", "13.0", "12.5", "100.0", "90.0", "95.0"},
                texts(detail, R.id.ammo_name, R.id.ammo_dim, R.id.ammo_mass, R.id.max_rps, R.id.min_rps,
                        R.id.max_speed, R.id.min_speed, R.id.avg_speed));
        assertEquals(2, ((ListView) detail.findViewById(R.id.record_list)).getAdapter().getCount());
        assertEquals(2, ((LineChart) detail.findViewById(R.id.chart2)).getData().getDataSets().get(0).getEntryCount());
        // The save and clear buttons are disabled for a saved record.
        assertFalse(detail.findViewById(R.id.save).isEnabled());
        assertFalse(detail.findViewById(R.id.clear).isEnabled());
    }

    @Test
    public void aLongPressRenamesAndTheTickedRecordsAreDeleted() {
        NoteDao notes = new NoteDao(activity);
        // Each note is stored directly with an empty shot list "[]".
        for (String name : new String[]{"first", "second", "third"}) notes.insertNote(name, "[]", "Ammo 1", "6mm", "0.2g", 6f, 0.0002f);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_saved_record);
        View screen = screen("SAVE_RECORD");
        ListView list = screen.findViewById(R.id.saved_record_list);

        // A long press on row 0 opens a dialog with a text field, and confirming it sets the new
        // title.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(app.dialog.Ids.inputId)).setText("renamed");
        ShadowDialog.getLatestDialog().findViewById(app.dialog.Ids.confirmId).performClick();
        assertEquals("renamed", notes.getAllNotes().get(0).getTitle());

        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox)).setChecked(true);
        screen.findViewById(R.id.delete).performClick();
        assertEquals("Total: 2", texts(screen, R.id.total)[0]);
        assertEquals("third", notes.getAllNotes().get(1).getTitle());

        ((CheckBox) screen.findViewById(R.id.checkbox_delete_all)).setChecked(true);
        screen.findViewById(R.id.delete).performClick();
        assertEquals(0, notes.getAllNotes().size());
        assertEquals("Total: 0", texts(screen, R.id.total)[0]);
    }
}
