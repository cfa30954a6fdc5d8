/*
 * Runs the record screen against a chronograph reached through the BleClient SDK and checks that
 * settings changes reach it as written frames. Await.scanningApp builds the activity,
 * chronographRecord opens the record screen for the connected device, and each test then reaches
 * settings through the menu button. Frames the app sends collect in chrono.written. awaitFrame
 * waits for a frame that matches a predicate, then clears the list so the next wait sees only
 * later frames. close hands the controller back to Await after each test.
 */
package com.pelvetia.acetech.ammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.MyApplication;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.device2.ItemList;
import com.pelvetia.acetech.replay.RecordHeader;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.BleClient;
import com.pelvetia.acetech.standin.BleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.function.Predicate;

/** Device settings and ammo table of the connected chronograph stand-in, from the record screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private final ActivityController<MainActivity> controller = Await.scanningApp();
    private final MainActivity activity = controller.get();
    /**
     * The BleDevice the SDK holds for the chronograph address; the tests both drive it and read
     * what the app wrote to it.
     */
    private final BleDevice chrono = ((BleClient) MyApplication.getSdk()).device(BleClient.CHRONOGRAPH_MAC);

    @After
    public void close() {
        Await.close(controller);
    }

    /**
     * Idles first so a just-clicked transaction has run; it returns the view and fails with a
     * NullPointerException if no fragment has the tag.
     */
    private View shown(String tag) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /**
     * Polls until any written frame matches, then clears every frame written so far, including
     * ones that did not match.
     */
    private void awaitFrame(Predicate<byte[]> matches) {
        Await.until(() -> chrono.written.stream().anyMatch(matches));
        chrono.written.clear();
    }

    /**
     * Reads the text of a view in the latest dialog by id; used for both the message and the
     * title.
     */
    private static String latestDialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void unitShutdownSpeedTestModeRestoreAndResetReachTheDevice() {
        Await.chronographRecord(activity).requireView().findViewById(R.id.menu).performClick();
        View settings = shown("SettingFragment");
        DeviceConnection device = DeviceManager.getInstance(activity).getCurrentDevice();
        // Drops the frames written while connecting, so the waits below see only what the settings
        // changes send.
        chrono.written.clear();

        settings.findViewById(R.id.unit_imperial).performClick();
        assertEquals(1, device.getUnit());
        ((CompoundButton) settings.findViewById(R.id.auto_shutdown)).setChecked(true);
        assertTrue(device.isAutoShutdownEnabled());
        // Turning auto shutdown on shows a warning dialog with this message.
        assertEquals(activity.getString(R.string.auto_shutdown_warning), latestDialogText(app.dialog.Ids.messageId));
        ((CompoundButton) settings.findViewById(R.id.speed_test_mode)).setChecked(true);
        // Speed test mode shows its warning as the dialog title instead.
        assertEquals(activity.getString(R.string.speed_test_warning), latestDialogText(app.dialog.Ids.titleId));
        // Waits for a 9-byte frame with 'S' at index 2 whose byte 7 has its two low bits equal to
        // 1, the same value getUnit returned after the imperial click.
        awaitFrame(f -> f.length == 9 && f[2] == 'S' && (f[7] & 3) == 1);

        // Restore brings the unit back to 0, and the next 'S' frame carries 0 in the same bits.
        settings.findViewById(R.id.restore).performClick();
        assertEquals(0, device.getUnit());
        awaitFrame(f -> f.length == 9 && f[2] == 'S' && (f[7] & 3) == 0);
        settings.findViewById(R.id.reset).performClick();
        // Reset writes a 3-byte frame.
        awaitFrame(f -> f.length == 3);
    }

    @Test
    public void theClearButtonEmptiesTheShotHistory() {
        Await.chronographRecord(activity).requireView().findViewById(R.id.menu).performClick();
        shown("SettingFragment").findViewById(R.id.shot_history).performClick();
        ListView list = shown("ShotHistory").findViewById(R.id.history_list);
        DeviceConnection device = DeviceManager.getInstance(activity).getCurrentDevice();
        byte[] header = new byte[13];
        header[3] = 1;
        // The header is added to the device's own record list, and that same list is emitted as an
        // ItemList.
        device.getShootRecords().add(new RecordHeader(header));
        device.eventSubject.onNext(new ItemList(device.getShootRecords()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());

        // The clear button is in the activity's title bar and is visible while shot history is
        // shown.
        View clear = activity.findViewById(R.id.clear_shot_history);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        // One click empties both the adapter and the device's record list, with no confirmation
        // dialog in between.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(Collections.emptyList(), device.getShootRecords());
    }

    @Test
    public void onTheChronographTheAmmoSettingsShowItsTableAndOnlyAnEditIsSentToIt() {
        View record = Await.chronographRecord(activity).requireView();
        DeviceConnection device = DeviceManager.getInstance(activity).getCurrentDevice();
        // Polls the device's table so the ammo screen opens on values already read.
        Await.until(() -> device.getUnitAmmoTable()[4][1] != 0); // the table read on connecting
        // Clears frames so only those caused by the edit below are checked.
        chrono.written.clear();
        record.findViewById(R.id.menu).performClick();
        shown("SettingFragment").findViewById(R.id.ammo_setting).performClick();
        View ammo = shown("SettingAmmoFragment");
        // The ammo screen shows slot 2's weight as it came from the device's table.
        assertEquals("0.68", ((EditText) ammo.findViewById(R.id.ammo2_gram_et)).getText().toString());
        activity.onBackPressed();
        shown("SettingFragment").findViewById(R.id.ammo_setting).performClick();
        ammo = shown("SettingAmmoFragment");
        ((EditText) ammo.findViewById(R.id.ammo2_dim_et)).setText("5.5");
        // 'S', 0, unit, slot 2, diameter x 100 (little-endian), weight; no other 'S' before it
        Await.until(() -> chrono.written.stream().anyMatch(f -> f.length == 11 && f[2] == 'S'));
        // findFirst takes the earliest 11-byte 'S' frame written since the clear.
        byte[] f = chrono.written.stream().filter(w -> w.length == 11 && w[2] == 'S').findFirst().get();
        // 5.5 mm becomes 550, read from bytes 6 and 7 as low and high byte (0x26 + 0x02 × 256 =
        // 550); byte 3 must be 0 and byte 5 the slot number 2.
        assertTrue(f[3] == 0 && f[5] == 2 && (f[6] & 0xff | (f[7] & 0xff) << 8) == 550);
    }

    @Test
    public void theTracerShowsTheDevicesCounts() {
        Await.chronographRecord(activity).requireView().findViewById(R.id.menu).performClick();
        shown("SettingFragment").findViewById(R.id.tracer).performClick();
        View tracer = shown("TracerFragment");
        DeviceConnection device = DeviceManager.getInstance(activity).getCurrentDevice();
        // Both counts shown must equal the device's values when the screen is read.
        assertEquals(String.valueOf(device.getUserCount()), ((TextView) tracer.findViewById(R.id.user_count)).getText().toString());
        assertEquals(String.valueOf(device.getTotalCount()), ((TextView) tracer.findViewById(R.id.total_count)).getText().toString());
        // Start measure must write a 9-byte 'S' frame.
        tracer.findViewById(R.id.start_measure).performClick();
        awaitFrame(f -> f.length == 9 && f[2] == 'S');
    }
}
