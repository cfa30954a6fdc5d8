/*
 * Drives MainActivity under Robolectric against a simulated BLE target from the SDK's BleClient,
 * and checks the frames the app writes and what its screens show. The connect step first clears
 * the shared DeviceManager. It then lets the scan report the target and selects it, so the app
 * pairs and opens the game setup. Last, it drains the target's written queue until nothing has
 * come for 500 ms. Each test then clicks through the screens and uses written to await the next
 * frame with a given command, so it sees only frames written after setup. The close step clears
 * the manager, disconnects and resets the RxJava plugins, which the pairing test changes to drive
 * time by hand.
 */
package com.pelvetia.acetech.itarget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.MyApplication;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.record2.GameRecord;
import com.pelvetia.acetech.record2.GameRecordManager;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.BleClient;
import com.pelvetia.acetech.standin.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.dialog.Ids;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * What MainActivity routes to an iTarget over BLE, against the BLE stand-in: the app has paired
 * with the target (3 targets, 1 moving target, a scoreboard, no iTracer) and shows the game setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ITargetBleTest {
    /**
     * The paired target. Its written queue collects each frame the app writes, and takeTargetId
     * makes it report an id as taken.
     */
    private BleDevice target;
    /**
     * The manager's current device once pairing is done; close disconnects it.
     */
    private DeviceConnection connection;
    private MainActivity activity;

    @Before
    public void connect() {
        DeviceManager devices = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        devices.getDevices().clear(); // none left from an earlier test's adapter
        // setup() takes the activity through create, start and resume, so its views exist before
        // the target is selected.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The application's SDK is the BLE client here, so the cast holds; the target is looked up
        // by its fixed address.
        target = ((BleClient) MyApplication.getSdk()).device(BleClient.TARGET_MAC);
        devices.updateDevice(target.scanResult()); // the scan reports the target
        // index gives -1 when no listed device has the target's name, so the scan report must be
        // added before this call.
        activity.selectPage(index(devices)); // tapped: the app pairs with it, connects and opens its game setup
        // Each call to fragment idles the main looper, so the pairing and the fragment transaction
        // get to run while this waits.
        Await.until(() -> fragment("ITargetGameSetupFragment") != null && fragment("ITargetGameSetupFragment").isResumed());
        connection = devices.getCurrentDevice();
        long[] lastWrite = {System.currentTimeMillis()}; // the setup reads the target's game modes
        // Holding the time in an array lets the lambda update it. The wait ends only once no frame
        // has come for over 500 ms. Frames at 0, 200 and 350 ms end it a little after 850 ms, so
        // those reads never reach a test's written call.
        Await.until(() -> {
            if (target.written.poll() != null) lastWrite[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - lastWrite[0] > 500;
        });
    }

    /**
     * Linear search by name: the first match wins, and the result is -1 when none matches.
     */
    private static int index(DeviceManager devices) {
        for (int i = 0; i < devices.getDeviceCount(); i++) {
            if (devices.getDevice(i).getName().equals("iTarget")) return i;
        }
        return -1;
    }

    @After
    public void close() {
        // The manager is shared between tests, so its current device and its list are cleared
        // before the connection is closed.
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentDevice(null);
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getDevices().clear();
        connection.disconnect();
        // Undoes the computation scheduler handler that the pairing test installs, so later tests
        // get the default schedulers.
        RxJavaPlugins.reset();
    }

    /**
     * Idles the main looper first so that posted fragment transactions have run; returns null when
     * no fragment has the tag.
     */
    private Fragment fragment(String tag) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The command and data of the next frame the app writes with this command (blank: length 3). */
    private byte[] written(int command) {
        // A one-slot array lets the polling lambda hand the match out.
        byte[][] found = new byte[1][];
        Await.until(() -> {
            // Polls the queue until a match. Any frame taken before the match is dropped, so a
            // later call cannot see it.
            for (byte[] f; found[0] == null && (f = target.written.poll()) != null; ) {
                // Command 0 asks for a frame exactly three bytes long, which carries no command or
                // data; otherwise byte 2 must equal the command.
                if (command == 0 ? f.length == 3 : f.length > 3 && f[2] == command) found[0] = f;
            }
            return found[0] != null;
        });
        // Drops the first two bytes and the last one. A five-byte frame with the command at index
        // 2 and one data byte at index 3 returns just those two bytes.
        return Arrays.copyOfRange(found[0], 2, found[0].length - 1);
    }

    /**
     * Builds a fresh row view with nothing to reuse, so it reflects the adapter's data now without
     * a layout pass.
     */
    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * The resource id the image's drawable was loaded from, read through Robolectric's shadow, so
     * tests can compare drawables by id.
     */
    private static int image(View view, int id) {
        return Shadows.shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the row, using its position as its id too.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Opens the system settings menu and returns it only once it has an item click listener; until
     * then performItemClick has no listener to call.
     */
    private ListView systemSettings() {
        activity.findViewById(R.id.itarget_setup).performClick();
        ListView menu = fragment("ITargetSystemSettingFragment").requireView().findViewById(R.id.menu_listview);
        Await.until(() -> menu.getOnItemClickListener() != null); // version read
        return menu;
    }

    /**
     * The zero-based index of the spinner's selection.
     */
    private static int position(View setup, int spinner) {
        return ((Spinner) setup.findViewById(spinner)).getSelectedItemPosition();
    }

    @Test
    public void theSetupShowsTheModesAsTheTargetKeepsThemAndAGameRunsWithItsTimesAndIsSaved() throws Exception {
        View setup = fragment("ITargetGameSetupFragment").requireView();
        Spinner mode = setup.findViewById(R.id.game_mode_spinner);
        // Selecting a mode fills the other spinners with that mode's settings as read from the
        // target.
        mode.setSelection(GameMode.RESCUE.ordinal());
        ShadowLooper.idleMainLooper(); // rescue as the target keeps it: level 3, 2 rounds, 2 hostages, up time entry 2
        // Positions are 0-based, so level 3 is position 2, and 2 rounds and 2 hostages are
        // position 1 each.
        assertArrayEquals(new int[]{2, 1, 1, 2}, new int[]{position(setup, R.id.game_level_spinner),
                position(setup, R.id.game_round_spinner), position(setup, R.id.game_hostage_spinner), position(setup, R.id.game_up_time_spinner)});
        mode.setSelection(GameMode.SHOT_TIMER.ordinal());
        ShadowLooper.idleMainLooper(); // level 1, 2 rounds, timeout 24 s (3 s a target and round)
        assertEquals(1, position(setup, R.id.game_timeout_spinner));
        ((Spinner) setup.findViewById(R.id.game_timeout_spinner)).setSelection(3); // 5 s: 5 * 2 rounds * 4 targets = 40 s
        ShadowLooper.idleMainLooper();
        // Start asks for the game screen by intent. Robolectric records the intent instead of
        // launching it, so the next lines build the screen from it.
        setup.findViewById(R.id.game_start).performClick();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        ITargetActivity game = Robolectric.buildActivity(ITargetActivity.class, started).setup().get();
        // The 40 s total from the timeout entry chosen above travels as the sixth byte of the
        // frame.
        assertArrayEquals(new byte[]{'S', 0, 1, 2, 1, 40, 0, 0, 0, 0}, written('S'));
        // A disabled stop button marks the game as over. The target answers in real time here, so
        // this waits about a second.
        Await.until(() -> !game.findViewById(R.id.game_stop).isEnabled()); // the target reports its 2 rounds shown, in about 1 s
        // The timeout shows as four digits of seconds, a colon and two more digits.
        assertEquals("0040:00", ((TextView) game.findViewById(R.id.game_timeout_value)).getText().toString());
        assertEquals("2", ((TextView) game.findViewById(R.id.hit_value)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(Ids.inputId)).setText("Ann");
        // Confirming the name dialog stores the game as a record for its mode.
        ShadowDialog.getLatestDialog().findViewById(Ids.confirmId).performClick();
        // Records are kept per mode, so the shot timer's list is read to find the one just saved.
        GameRecord record = new GameRecordManager(game, GameMode.SHOT_TIMER).get(0);
        assertEquals("Ann", record.getName());
        // about 1 s (2 rounds of 0.5 s): well under the 10 s it reads as when taken in the wrong unit
        assertTrue(record.getDisplayGameTime(), Integer.parseInt(record.getDisplayGameTime().substring(0, 4)) < 5);
    }

    @Test
    public void targetSetupAdjustsAndSetsTargetAndMovingIdsOnTheGrid() throws Exception {
        // Item 0 of the system settings menu is target setup.
        click(systemSettings(), 0); // target setup
        ListView setup = fragment("TargetSetupFragment").requireView().findViewById(R.id.menu_listview);
        // Cleared so that the blank-frame wait below cannot match a blank frame written earlier.
        target.written.clear();
        click(setup, 0); // auto adjustment
        // Only waits for the blank frame; its body is empty, so nothing else is checked.
        written(0);

        click(setup, 1); // set target ID: the device is asked to acknowledge the ids set
        GridView ids = fragment("CallIDFragment").requireView().findViewById(R.id.targets);
        // Four cells, one for each of the 3 targets and the moving target.
        Await.until(() -> ids.getAdapter().getCount() == 4);
        // Cell positions are 0-based, so id 2 is cell 1. Id 1 stays green because it has not
        // reported.
        target.takeTargetId(2);
        Await.until(() -> image(cell(ids, 1), R.id.targetImg) == R.drawable.itarget_org);
        assertEquals(R.drawable.target_green, image(cell(ids, 0), R.id.targetImg));
        target.takeTargetId(5); // a new target joins
        Await.until(() -> ids.getAdapter().getCount() == 5);
        // The new cell comes in already marked as taken.
        assertEquals(R.drawable.itarget_org, image(cell(ids, 4), R.id.targetImg));
        // Goes back to target setup before the next item is clicked.
        activity.getSupportFragmentManager().popBackStackImmediate();

        click(setup, 2); // set moving ID
        GridView moving = fragment("SetTargetIDFragment").requireView().findViewById(R.id.targets);
        Await.until(() -> moving.getAdapter().getCount() == 4);
        // Cleared so that the Z frame awaited below comes from this click.
        target.written.clear();
        moving.performItemClick(cell(moving, 2), 2, 2);
        // Cell 2 stands for id 3, which travels as the data byte.
        assertArrayEquals(new byte[]{'Z', 3}, written('Z'));
        assertEquals(R.drawable.itarget_org, image(cell(moving, 2), R.id.targetImg));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The M frame is written only when the moving-ID screen is left, so it is awaited after
        // the pop.
        assertArrayEquals(new byte[]{'M', 88}, written('M'));
    }

    @Test
    public void iTracerPairingBindsTheUnitWhileItsDialogWaitsFlashesItAndBindsTheScu() throws Exception {
        ListView menu = systemSettings();
        // The clock replaces the computation scheduler, so the pairing dialog's wait moves only
        // when the clock is advanced. It is installed before the click that starts the wait, and
        // close resets it.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        click(menu, 1); // iTracer pairing
        ListView pairing = fragment("ITargetSetupFragment").requireView().findViewById(R.id.menu_listview);
        click(pairing, 0); // unit bind
        assertArrayEquals(new byte[]{'U', 1}, written('U'));
        // The wait dialog stays up until the clock passes its wait.
        assertTrue(fragment("Wait4ConnectDialogFragment").isVisible());
        clock.advanceTimeBy(11, TimeUnit.SECONDS); // the wait ends
        // When the wait ends, the app writes the bind frame again with 0 and dismisses the dialog.
        assertArrayEquals(new byte[]{'U', 0}, written('U'));
        assertNull(fragment("Wait4ConnectDialogFragment"));

        // The flash switch sits in row 1; setChecked fires its change listener without any click.
        ToggleButton flash = pairing.getAdapter().getView(1, null, pairing).findViewById(R.id.sw);
        flash.setChecked(true);
        assertArrayEquals(new byte[]{'D', 1}, written('D'));
        flash.setChecked(false);
        assertArrayEquals(new byte[]{'D', 0}, written('D'));

        click(pairing, 2); // SCU bind
        assertArrayEquals(new byte[]{'B', 1}, written('B'));
        // SCU binding shows the same wait dialog.
        assertTrue(fragment("Wait4ConnectDialogFragment").isVisible());
    }

    @Test
    public void systemStatusAndSetupShowTheAccessoriesAndLevelsTheTargetReports() {
        activity.findViewById(R.id.itarget_info).performClick();
        ListView rows = fragment("SystemStatusFragment").requireView().findViewById(R.id.menu_listview);
        // The list has five rows once the target's status report is read.
        Await.until(() -> rows.getAdapter().getCount() == 5);
        int[] status = new int[5];
        for (int i = 0; i < 5; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Row 1 shows a count in place of a status image, so 0 fills its slot in the array.
            status[i] = i == 1 ? 0 : image(row, R.id.status);
        }
        // scoreboard, moving target: found; iTracer unit and SCU: not
        assertArrayEquals(new int[]{R.drawable.checkmark, 0, R.drawable.checkmark, R.drawable.cross, R.drawable.cross}, status);
        // The count row shows 4 for this target's set of devices.
        assertEquals("4", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.number)).getText().toString());
        // Handing row 0's view over for reuse checks that the count row makes its number field
        // visible even when it is given a status row's view.
        View recycled = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows); // a status row's view
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.number).getVisibility());

        click(systemSettings(), 2); // system setup: the sliders at the target's levels
        ListView sliders = fragment("SystemSetupFragment").requireView().findViewById(R.id.menu_listview);
        // Progress is 0-based, so level 6 is progress 5. The wait covers the levels, which are
        // read after the screen opens.
        Await.until(() -> slider(sliders, 1) == 5); // scoreboard brightness 6 (1-based)
        assertEquals(3, slider(sliders, 3)); // target sound 3
    }

    /**
     * The progress of the row's slider, taken from a freshly built row view.
     */
    private static int slider(ListView sliders, int row) {
        return ((SeekBar) sliders.getAdapter().getView(row, null, sliders).findViewById(R.id.seekBar)).getProgress();
    }
}
