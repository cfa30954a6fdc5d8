/*
 * Checks the game-record store and the dialog that lists it. The first test stores two shot-timer
 * records, opens GameRecordFragment, sorts by round, deletes the top row with a long-press and the
 * confirm button, and checks the adapter. The second test adds a rescue record and removes it by
 * row id. Both tests count through a new GameRecordManager, which shows the change reached the
 * store and is not only in one instance's list.
 */
package com.pelvetia.acetech.gamerecord;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.itarget.GameMode;
import com.pelvetia.acetech.record2.GameRecord;
import com.pelvetia.acetech.record2.GameRecordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.dialog.Ids;

@RunWith(RobolectricTestRunner.class)
public class GameRecordFragmentTest {
    @Test
    public void aRowDeletedAfterSortingLeavesTheList() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GameRecordManager store = new GameRecordManager(activity, GameMode.SHOT_TIMER);
        store.add(new GameRecord("a", 0, 1000L, 1, 5000, 2, 30, 0));
        store.add(new GameRecord("b", 0, 2000L, 2, 4000, 1, 10, 0));

        GameRecordFragment fragment = GameRecordFragment.Companion.newInstance(GameMode.SHOT_TIMER, null);
        fragment.show(activity.getSupportFragmentManager(), "");
        // The show() transaction runs only when the looper is idled; requireDialog throws until
        // then.
        ShadowLooper.idleMainLooper();
        Dialog dialog = fragment.requireDialog();
        dialog.findViewById(R.id.round).performClick(); // round DESC: a, b
        ListView list = dialog.findViewById(R.id.list_view);
        assertEquals("a", ((GameRecord) list.getAdapter().getItem(0)).getName());

        // The long-click listener is called directly with a null view and opens a confirmation
        // dialog. ShadowDialog.getLatestDialog finds that dialog, and Ids.confirmId is its confirm
        // button.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(Ids.confirmId).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("b", ((GameRecord) list.getAdapter().getItem(0)).getName());
        // A new manager reading the same mode sees one record, so the delete reached the store.
        assertEquals(1, new GameRecordManager(activity, GameMode.SHOT_TIMER).size());
    }

    @Test
    public void aRecordAddedThenRemovedIsGoneFromTheStore() {
        GameRecordManager store = new GameRecordManager(RuntimeEnvironment.getApplication(), GameMode.RESCUE);
        GameRecord record = new GameRecord("a", 2, 1000L, 1, 5000, 2, 30, 0);
        store.add(record);
        // The row id is read after add, so add must have set it on this record object.
        store.removeByRowId(record.getRowId());
        assertEquals(0, new GameRecordManager(RuntimeEnvironment.getApplication(), GameMode.RESCUE).size());
    }
}
