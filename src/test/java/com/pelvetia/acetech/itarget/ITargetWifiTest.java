/*
 * Drives MainActivity's target screens against WifiDevice on loopback. WifiDevice records each
 * frame the app sends in its received queue and sends reports when told to. The connect step
 * connects a Wi-Fi DeviceConnection to it and saves the stored password. It then builds
 * MainActivity, hands it the connection and waits until the game setup is resumed. Tests click
 * through the screens, answer dialogs with answer and await frames by command with sent. Game play
 * mode, password and mileage settings live in AmmoSettings, so the close step restores the ones
 * tests change before it closes the connection and the device.
 */
package com.pelvetia.acetech.itarget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.AmmoSettings;
import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.device2.ConnectionType;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.device2.SystemMode;
import com.pelvetia.acetech.gamerecord.GameRecordFragment;
import com.pelvetia.acetech.record2.GameRecord;
import com.pelvetia.acetech.record2.GameRecordManager;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.WifiDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

import app.dialog.Ids;

/**
 * The target system's screens from MainActivity, against the Wi-Fi device stand-in on loopback: the
 * app has connected to it and shows the game setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ITargetWifiTest {
    /**
     * The device. received holds each frame the app sends, send pushes a report to the app, and
     * setMovingTargets and setTickMillis change what it reports.
     */
    private WifiDevice wifi;
    private DeviceConnection connection;
    /**
     * Kept so that tests can pause, resume and recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shared settings that tests change; close restores them.
     */
    private AmmoSettings settings;
    /**
     * The password stored before the test. close puts it back, and tests use it to pass the mode
     * setup's check.
     */
    private String password;

    @Before
    public void connect() throws Exception {
        wifi = Await.onLoopback(WifiDevice::new);
        connection = new DeviceConnection(ConnectionType.Wifi, "AceTarget", wifi.getAddress());
        connection.connect(null, Await.IGNORE_EVENTS);
        // MainActivity is handed a connection that is already up.
        Await.until(connection::isConnected);
        settings = AmmoSettings.getInstance(RuntimeEnvironment.getApplication());
        password = settings.getPassword();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Handing the connection over makes the app open the game setup.
        activity.onConnected(connection);
        Await.until(() -> fragment("ITargetGameSetupFragment") != null && fragment("ITargetGameSetupFragment").isResumed());
    }

    @After
    public void close() throws IOException {
        // Undoes the mode, password and mileage settings that tests change, so each test starts
        // from the same values.
        settings.setGamePlayMode(SystemMode.Normal);
        settings.setPassword(password);
        settings.setOdo(10000);
        settings.setOdoWarningTime(0);
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentDevice(null);
        connection.disconnect();
        wifi.close();
    }

    /**
     * Idles the main looper first so that posted fragment transactions have run; returns null when
     * no fragment has the tag.
     */
    private Fragment fragment(String tag) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The body (command and data) of the next frame the app sends with this command. */
    private byte[] sent(char command) {
        // A one-slot array lets the polling lambda hand the match out.
        byte[][] found = new byte[1][];
        Await.until(() -> {
            // Frames taken before the match are dropped from received.
            for (byte[] f; found[0] == null && (f = wifi.received.poll()) != null; ) {
                // A blank frame, three bytes long, never matches. Byte 2 holds the command and is
                // compared with the char.
                if (f.length > 3 && f[2] == command) found[0] = f;
            }
            return found[0] != null;
        });
        // Returns the command and data, without the two header bytes and the trailing byte.
        return Arrays.copyOfRange(found[0], 2, found[0].length - 1);
    }

    /**
     * Builds a fresh row view, so it shows the adapter's data without a layout pass.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    /**
     * Waits until the latest dialog is showing, then returns it.
     */
    private static Dialog shownDialog() {
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the dialog's input and confirms, then idles the looper so the result is applied
     * before the caller checks it.
     */
    private static void answer(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(Ids.inputId)).setText(text);
        dialog.findViewById(Ids.confirmId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the settings menu only once it takes clicks.
     */
    private ListView systemSettings() {
        activity.findViewById(R.id.itarget_setup).performClick();
        ListView menu = fragment("ITargetSystemSettingFragment").requireView().findViewById(R.id.menu_listview);
        Await.until(() -> menu.getOnItemClickListener() != null); // version and battery read
        return menu;
    }

    @Test
    public void aGameStartedFromTheSetupSendsItsSettingsAndIsStoredUnderThePlayersName() throws Exception {
        View setup = fragment("ITargetGameSetupFragment").requireView();
        // the device's reports reset the spinners: let them in first (its mode report comes last)
        Await.until(() -> setup.findViewById(R.id.coin_number).getVisibility() == View.GONE);
        // Reports sent along with the mode report may still be on the socket. The pause and idle
        // let them reach the spinners before the selections below, which they would otherwise
        // reset.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        ((Spinner) setup.findViewById(R.id.game_mode_spinner)).setSelection(GameMode.WHACK_A_MOLE.ordinal());
        ShadowLooper.idleMainLooper(); // the mode's settings are shown
        ((Spinner) setup.findViewById(R.id.game_round_spinner)).setSelection(2); // 3 rounds
        ((Spinner) setup.findViewById(R.id.game_level_spinner)).setSelection(3); // level 4
        ((Spinner) setup.findViewById(R.id.game_hostage_spinner)).setSelection(1); // 2 hostages
        ((Spinner) setup.findViewById(R.id.game_timeout_spinner)).setSelection(1); // 3 s a target and round
        ((Spinner) setup.findViewById(R.id.game_up_time_spinner)).setSelection(2); // 5 s
        // Cleared so that sent('X') reads the frame of this start.
        wifi.received.clear();
        setup.findViewById(R.id.game_start).performClick();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // Robolectric records the start, so the game screen is built from that intent.
        ITargetActivity game = Robolectric.buildActivity(ITargetActivity.class, started).setup().get();
        // 4 targets (3 fixed, 1 moving): timeout 3 s * 3 rounds * 4 = 36 s
        assertArrayEquals(new byte[]{'X', 1, 4, 3, 2, 36, 0, 2}, sent('X'));
        Await.until(() -> !game.findViewById(R.id.game_stop).isEnabled()); // the device reports its 3 targets shown
        // Of the 3 targets shown, 2 were hit and 1 was missed.
        assertEquals("2", ((TextView) game.findViewById(R.id.hit_value)).getText().toString());
        assertEquals("1", ((TextView) game.findViewById(R.id.miss_value)).getText().toString());
        // Confirming a name stores the game under its mode.
        answer(shownDialog(), "Ann");

        GameRecord record = new GameRecordManager(game, GameMode.WHACK_A_MOLE).get(0);
        assertEquals("Ann", record.getName());
        assertEquals("200", record.getScore());
        // The round and the level come from the selections made above.
        assertEquals("3", record.getRound());
        assertEquals("4", record.getLevel());
    }

    @Test
    public void inArcadeModeTheCoinCountShowsAndStartNeedsCoins() throws Exception {
        View setup = fragment("ITargetGameSetupFragment").requireView();
        TextView coins = setup.findViewById(R.id.coin_number);
        Await.until(() -> coins.getVisibility() == View.GONE); // the device reports normal mode
        connection.sendMode(SystemMode.Arcade); // as mode setup sends it: the device reports arcade mode
        Await.until(() -> coins.getVisibility() == View.VISIBLE);

        wifi.send('e', 0); // the coins are used up
        // With no coins, the start button is disabled.
        Await.until(() -> !setup.findViewById(R.id.game_start).isEnabled());
        assertEquals(activity.getString(R.string.coin_number, 0), coins.getText().toString());
        wifi.send('e', 1); // a coin is put in
        Await.until(() -> setup.findViewById(R.id.game_start).isEnabled());
        assertEquals(activity.getString(R.string.coin_number, 1), coins.getText().toString());
    }

    @Test
    public void mileagePastTheThresholdWarnsAndOpensTheMovingTargetsWhoseMileageIsCleared() throws Exception {
        wifi.setMovingTargets(1); // the moving target 1 has run 1200 of 50000 m
        // The threshold is set below the 1200 m already run, so the check finds the moving target
        // past it.
        settings.setOdo(1000);
        controller.pause().resume(); // the game setup checks the mileage when it comes back
        Dialog warning = shownDialog();
        // Confirming the warning opens the moving targets' mileage grid.
        warning.findViewById(Ids.confirmId).performClick();
        ShadowLooper.idleMainLooper();

        GridView targets = fragment("CallIDFragment").requireView().findViewById(R.id.targets);
        // One cell, showing the mileage the target has run and its total.
        Await.until(() -> targets.getAdapter().getCount() == 1
                && ((TextView) targets.getAdapter().getView(0, null, targets).findViewById(R.id.title)).getText().toString().equals("1200/50000m"));
        TextView mileage = targets.getAdapter().getView(0, null, targets).findViewById(R.id.title);
        // Mileage past the threshold is drawn red.
        assertEquals(Color.RED, mileage.getCurrentTextColor());
        wifi.received.clear();
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        // Clicking the cell calls target 1, then asks for confirmation to clear its mileage.
        assertArrayEquals(new byte[]{'Z', 1}, sent('Z'));
        shownDialog().findViewById(Ids.confirmId).performClick();
        // Confirming sends the q frame that clears the mileage.
        assertArrayEquals(new byte[]{'q', 2, 1}, sent('q'));

        controller.recreate(); // a rotation: the system recreates the screen
        activity = controller.get();
        // The recreated fragment must keep its type and title, so both have to be saved across
        // recreation.
        CallIDFragment restored = (CallIDFragment) fragment("CallIDFragment");
        assertEquals(CallIDFragment.TargetType.MOVING_TARGET, restored.getType());
        assertEquals(activity.getString(R.string.moving_target_mileage), restored.getTitle());
    }

    @Test
    public void modeSetupOpensOnlyWithThePasswordAndSendsAndKeepsTheMode() throws Exception {
        ListView menu = systemSettings();
        click(menu, 2); // mode setup
        // A wrong password shows the error toast and leaves the mode setup closed.
        answer(shownDialog(), password + "x");
        assertEquals(activity.getString(R.string.password_err), ShadowToast.getTextOfLatestToast());
        assertNull(fragment("ModeSetupFragment"));
        click(menu, 2);
        answer(shownDialog(), "<master-password>"); // no built-in password passes
        assertNull(fragment("ModeSetupFragment"));

        click(menu, 2);
        answer(shownDialog(), password);
        // With the right password, the mode setup opens.
        ListView mode = fragment("ModeSetupFragment").requireView().findViewById(R.id.menu_listview);
        ((ToggleButton) row(mode, 0).findViewById(R.id.toggleBtn)).setChecked(true);
        // Switching arcade on sends the mode and also stores it in the settings.
        assertArrayEquals(new byte[]{'m', 1, 1}, sent('m'));
        assertEquals(SystemMode.Arcade, settings.getGamePlayMode());
        ((ToggleButton) row(mode, 0).findViewById(R.id.toggleBtn)).setChecked(false);
        assertArrayEquals(new byte[]{'m', 1, 0}, sent('m'));
        assertEquals(SystemMode.Normal, settings.getGamePlayMode());

        click(mode, 1); // change password
        answer(shownDialog(), "2468");
        // The new password is stored; close puts the old one back.
        assertEquals("2468", settings.getPassword());
    }

    @Test
    public void targetSetupAdjustsAndCallsATargetOnItsGrid() throws Exception {
        click(systemSettings(), 0); // target setup
        ListView setup = fragment("TargetSetupFragment").requireView().findViewById(R.id.menu_listview);
        wifi.received.clear();
        click(setup, 0); // auto adjustment: the blank command answered with the status reports
        // Unlike sent, stream leaves the frames in the queue. A three-byte frame is the blank
        // command.
        Await.until(() -> wifi.received.stream().anyMatch(f -> f.length == 3));

        click(setup, 1); // call ID
        GridView targets = fragment("CallIDFragment").requireView().findViewById(R.id.targets);
        Await.until(() -> targets.getAdapter().getCount() == 4 // 1 to 4, each with its battery
                && !((TextView) targets.getAdapter().getView(0, null, targets).findViewById(R.id.title)).getText().toString().isEmpty());
        wifi.received.clear();
        // Cell 1 stands for id 2.
        targets.performItemClick(targets.getAdapter().getView(1, null, targets), 1, 1);
        assertArrayEquals(new byte[]{'Z', 2}, sent('Z'));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Leaving the grid sends a Z frame with 88.
        assertArrayEquals(new byte[]{'Z', 88}, sent('Z'));
    }

    @Test
    public void systemStatusCountsTheCoinSlotMachines() throws Exception {
        activity.findViewById(R.id.itarget_info).performClick();
        ListView rows = fragment("SystemStatusFragment").requireView().findViewById(R.id.menu_listview);
        // The list has three rows once the device's status is read.
        Await.until(() -> rows.getAdapter().getCount() == 3);
        assertEquals(activity.getString(R.string.coin_slot_machine_number),
                ((TextView) row(rows, 2).findViewById(R.id.name)).getText().toString());
        // The device reports two coin slot machines.
        assertEquals("2", ((TextView) row(rows, 2).findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void theSetupOpensItsModesGameRecordsAndTheyClose() {
        // Records are stored per game mode: two for the shot timer and one for whack-a-mole.
        new GameRecordManager(activity, GameMode.SHOT_TIMER).add(new GameRecord("a", 0, 1000L, 1, 5000, 2, 50, 0));
        new GameRecordManager(activity, GameMode.SHOT_TIMER).add(new GameRecord("b", 0, 2000L, 2, 4000, 1, 30, 0));
        new GameRecordManager(activity, GameMode.WHACK_A_MOLE).add(new GameRecord("w", 1, 3000L, 1, 3000, 1, 90, 0));
        fragment("ITargetGameSetupFragment").requireView().findViewById(R.id.game_record).performClick();
        Dialog records = ((GameRecordFragment) fragment("GameRecordDetail")).requireDialog();
        ListView list = records.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount()); // the shot timer's, newest first
        // "b" was added after "a", and it is listed first.
        assertEquals("b", ((GameRecord) list.getAdapter().getItem(0)).getName());
        records.findViewById(R.id.close).performClick();
        // Closing removes the records dialog's fragment.
        assertNull(fragment("GameRecordDetail"));
    }

    @Test
    public void aGameCountsDownAndTheStopButtonEndsIt() throws Exception {
        wifi.setTickMillis(60000); // no target shown yet
        fragment("ITargetGameSetupFragment").requireView().findViewById(R.id.game_start).performClick();
        ActivityController<ITargetActivity> game = Robolectric.buildActivity(ITargetActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        // Waits for the start frame only; its body is not checked here.
        sent('X');
        TextView countDown = game.get().findViewById(R.id.count_down);
        // The count-down shows 3 before any target is up.
        Await.until(() -> countDown.getVisibility() == View.VISIBLE && countDown.getText().toString().equals("3"));

        // Stop finishes the game screen at once.
        game.get().findViewById(R.id.game_stop).performClick();
        assertTrue(game.get().isFinishing());
        game.pause().stop().destroy();
        // The stop frame goes out once the screen is destroyed.
        assertArrayEquals(new byte[]{'X', 88, 0, 0, 0, 0, 0, 0}, sent('X'));
    }
}
