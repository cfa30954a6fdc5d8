/*
 * Tests the chronograph record screen end to end: the chrono BleDevice fires shots, and the app's
 * list, labels, preferences, saved notes and written frames are checked. Each test starts from
 * Await.scanningApp and reaches the screen through Await.chronographRecord. Await.until polls
 * because shots and frames do not arrive within the call that causes them. The dialog helper finds
 * the newest DialogFragment by scanning the fragment manager.
 */
package com.pelvetia.acetech.c0;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.AmmoSettings;
import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.MyApplication;
import com.pelvetia.acetech.db.NoteDao;
import com.pelvetia.acetech.record.RecordStore;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.BleClient;
import com.pelvetia.acetech.standin.BleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {
    private final ActivityController<MainActivity> controller = Await.scanningApp();
    private final MainActivity activity = controller.get();
    private final BleDevice chrono = ((BleClient) MyApplication.getSdk()).device(BleClient.CHRONOGRAPH_MAC);

    @After
    public void close() {
        Await.close(controller);
    }

    /** The dialog the record screen shows last (its tag is ""). */
    private View dialog() {
        ShadowLooper.idleMainLooper();
        Fragment last = null;
        // Keeps the last DialogFragment in the manager's list; if none is present last stays null
        // and requireView fails with a NullPointerException.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof DialogFragment) last = f;
        return last.requireView();
    }

    @Test
    public void theUnitTogglesAreKeptAndSaveStoresTheNamedRecord() {
        AmmoSettings prefs = AmmoSettings.getInstance(activity);
        View screen = Await.chronographRecord(activity).requireView();
        chrono.shoot(95.5);
        Await.until(() -> RecordStore.getInstance().size() == 1);
        // One click on each of the four headers sets each preference to 1; clicking speed again
        // below returns it to 0, so each click flips between two values.
        for (int id : new int[]{R.id.number, R.id.rps_unit, R.id.speed_unit, R.id.energy_unit}) screen.findViewById(id).performClick();
        assertEquals("1 1 1 1", prefs.getFirstColType() + " " + prefs.getReUnit() + " " + prefs.getSpeedUnit() + " " + prefs.getEnergyUnit());
        // With rate unit 1 the header shows the rpm string.
        assertEquals(activity.getString(R.string.rpm), ((TextView) screen.findViewById(R.id.rps_unit)).getText().toString());
        screen.findViewById(R.id.speed_unit).performClick();
        assertEquals(0, prefs.getSpeedUnit());

        // Save opens a naming dialog; right_btn confirms it, and the note is stored under the
        // typed title.
        screen.findViewById(R.id.save).performClick();
        ((EditText) dialog().findViewById(R.id.user_input)).setText("morning");
        dialog().findViewById(R.id.right_btn).performClick();
        // Reads back through NoteDao; the saved note is the first one returned.
        assertEquals("morning", new NoteDao(activity).getAllNotes().get(0).getTitle());
    }

    @Test
    public void clearAfterItsConfirmationEmptiesTheListAndTellsTheDevice() {
        View screen = Await.chronographRecord(activity).requireView();
        ListView list = screen.findViewById(R.id.record_list);
        chrono.shoot(95.5);
        Await.until(() -> list.getAdapter().getCount() == 1);
        screen.findViewById(R.id.clear).performClick();
        // Cleared after clicking clear but before confirming, so the 3-byte frame awaited below is
        // one written after this point.
        chrono.written.clear();
        dialog().findViewById(R.id.right_btn).performClick();
        // The list is empty straight after the confirm click.
        assertEquals(0, list.getAdapter().getCount());
        Await.until(() -> chrono.written.stream().anyMatch(f -> f.length == 3));
    }

    @Test
    public void connectingReadsTheDeviceTableAndTheAmmoPickedFromItLabelsTheScreenAndIsSelectedOnTheDevice() {
        chrono.selectAmmo(0, 4, 600, 235); // the device's current ammo: slot 4, 6.00 mm, 2.35 g
        AmmoSettings.getInstance(activity).setEnergyUnit(0); // J
        View screen = Await.chronographRecord(activity).requireView();
        TextView name = screen.findViewById(R.id.ammo_name);
        // Polls because the label is set only once the device's selection has been read.
        Await.until(() -> name.getText().toString().equals("Ammo 4"));
        // The device values 600 and 235 show as 6.0mm and 2.35g.
        assertEquals("6.0mm 2.35g", ((TextView) screen.findViewById(R.id.ammo_dim)).getText() + " "
                + ((TextView) screen.findViewById(R.id.ammo_mass)).getText());
        // The battery icon must be created from the battery_4 drawable.
        assertEquals(R.drawable.battery_4, shadowOf(((ImageView) activity.findViewById(R.id.batt)).getDrawable()).getCreatedFromResId());
        ListView list = screen.findViewById(R.id.record_list);
        chrono.shoot(95.5);
        Await.until(() -> list.getAdapter().getCount() == 1);
        // Energy is 0.5 × mass in kg × speed squared: 0.5 × 0.00235 × 95.5² ≈ 10.72, formatted to
        // two decimals in the default locale.
        assertEquals(String.format("%.2f", 0.5 * 0.00235 * 95.5 * 95.5),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.energy)).getText().toString());

        chrono.written.clear();
        // Tapping the ammo area opens the picker dialog with the device's five rows.
        screen.findViewById(R.id.ammo_ll).performClick();
        ListView rows = dialog().findViewById(R.id.ammo_list_view);
        assertEquals(5, rows.getAdapter().getCount()); // the device's own table
        assertEquals(activity.getString(R.string.ammo2) + " : 4.5mm/0.68g", rows.getAdapter().getItem(1));
        assertEquals(activity.getString(R.string.ammo4) + " : 6.0mm/2.35g", rows.getAdapter().getItem(3));
        // Picking row 2 relabels the screen Ammo 3 and writes a 6-byte 'Y' frame with 3 at index
        // 4.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.ammo_button).performClick();
        assertEquals("Ammo 3", name.getText().toString());
        Await.until(() -> chrono.written.stream().anyMatch(f -> f.length == 6 && f[2] == 'Y' && f[4] == 3));
    }

    @Test
    public void shotsFromTheConnectedChronographAreListedNewestFirst() {
        // Speed unit 0, under which the speeds print as the shot values.
        AmmoSettings.getInstance(activity).setSpeedUnit(0);
        Fragment record = Await.chronographRecord(activity);
        ListView list = record.requireView().findViewById(R.id.record_list);

        chrono.shoot(95.5);
        Await.until(() -> list.getAdapter().getCount() == 1);
        chrono.shoot(101.2);
        Await.until(() -> list.getAdapter().getCount() == 2);
        // Position 0 holds the latest shot, 101.2.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("101.2", ((TextView) newest.findViewById(R.id.speed)).getText().toString());
        // The max and min fields follow the two shots: 101.2 and 95.5.
        assertEquals("101.2", ((TextView) record.requireView().findViewById(R.id.max_speed)).getText().toString());
        assertEquals("95.5", ((TextView) record.requireView().findViewById(R.id.min_speed)).getText().toString());
    }
}
