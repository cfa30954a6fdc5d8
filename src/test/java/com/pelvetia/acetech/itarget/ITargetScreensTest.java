/*
 * Tests the target screens with the test itself acting as the device over a loopback TCP socket.
 * The connect step opens a server socket and connects a Wi-Fi DeviceConnection to it. It then
 * accepts the app's socket and makes the connection the current device. readFrame takes each frame
 * the app sends, and reply writes a framed, checksummed answer. Every test awaits the app's
 * requests in the order the app makes them and answers each one, so moving a readFrame or reply
 * call breaks the exchange. RxJava's computation scheduler is the test clock, which moves only
 * when tick advances it.
 */
package com.pelvetia.acetech.itarget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.db.FirmwareDao;
import com.pelvetia.acetech.device2.ConnectionType;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.firmware.FirmwareInfo;
import com.pelvetia.acetech.standin.Await;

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

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The iTarget screens with an AceTarget device stand-in on loopback, reached over Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class ITargetScreensTest {
    /**
     * The computation scheduler for every test. Its time moves only through tick, so the game's
     * local timer runs in fixed 10 ms steps.
     */
    private final TestScheduler clock = new TestScheduler();
    private ServerSocket server;
    /**
     * The device side of the app's connection, accepted by the server.
     */
    private Socket device;
    private DataInputStream fromApp;
    private DeviceConnection connection;

    @Before
    public void connect() throws Exception {
        // Installed before the connection exists, so that work the app then schedules on the
        // computation scheduler uses the clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        server = Await.loopbackServer();
        connection = new DeviceConnection(ConnectionType.Wifi, "AceTarget", server.getInetAddress().getHostAddress());
        // Starts the app's connection; accept below blocks until it arrives.
        connection.connect(null, Await.IGNORE_EVENTS);
        device = server.accept();
        // A read that waits 20 s for the app fails instead of hanging the test.
        device.setSoTimeout(20000);
        fromApp = new DataInputStream(device.getInputStream());
        Await.until(connection::isConnected);
        // Screens find the device through the manager, so it is registered before any activity is
        // built.
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentDevice(connection);
    }

    @After
    public void close() throws IOException {
        // Restores the shared manager, then closes both ends, then drops the scheduler handler
        // installed in connect.
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentDevice(null);
        connection.disconnect();
        server.close();
        RxJavaPlugins.reset();
    }

    /** The body of the app's next frame (0x85, length, body, checksum), idling the main looper until it comes. */
    private byte[] readFrame() throws IOException {
        // Polls until at least one byte is waiting, so the blocking reads below start only once
        // the app has sent something.
        Await.until(() -> {
            try {
                return fromApp.available() > 0;
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so a failed check fails the test as
                // an assertion.
                throw new AssertionError(e);
            }
        });
        // The second byte is the frame's whole length, with the header and the checksum included.
        byte[] header = new byte[2];
        fromApp.readFully(header);
        // The copy keeps the two header bytes and sizes the buffer to that length; the rest is
        // read in after them. A length of 5 reads 3 more bytes.
        byte[] frame = Arrays.copyOf(header, header[1]);
        fromApp.readFully(frame, 2, header[1] - 2);
        // Returns the bytes between the header and the checksum. A three-byte frame gives an empty
        // body, which the tests expect for queries.
        return Arrays.copyOfRange(frame, 2, frame.length - 1);
    }

    /**
     * Lays the payload out as the app's frames are laid out: 0x85, the total length, the payload,
     * then a checksum. The checksum is the low byte of the sum of all the bytes before it. For
     * reply('s', 0) the frame is 0x85, 5, 's', 0, and the checksum is 133 + 5 + 115 + 0 = 253.
     */
    private void reply(int... payload) throws IOException {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0x85;
        frame[1] = (byte) frame.length;
        for (int i = 0; i < payload.length; i++) frame[i + 2] = (byte) payload[i];
        // The last byte starts at 0 and byte addition wraps, so this keeps the sum modulo 256.
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] += frame[i];
        OutputStream out = device.getOutputStream();
        out.write(frame);
        out.flush();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TextView cell(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void runsAGameWithTheModesSettingsUntilTheDeviceStopsIt() throws Exception {
        // round 2, timeout 45 s, level 4, hostage 1, up time entry 2 (5 s), total time 45 s
        connection.updateGame(GameMode.SHOT_TIMER, 2, 45, 4, 1, 2, 45);
        // Mode extra 0 opens the shot timer with the settings stored by updateGame above.
        ActivityController<ITargetActivity> controller = Robolectric.buildActivity(ITargetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ITargetActivity.class).putExtra("game_mode", 0)).setup();
        ITargetActivity activity = controller.get();

        // On start the app sends an X frame with mode 0, then level 4, round 2, hostage 1, timeout
        // 45 and up time entry 2.
        assertArrayEquals(new byte[]{'X', 0, 4, 2, 1, 45, 0, 2}, readFrame());
        assertEquals(activity.getString(R.string.shot_timer), text(activity, R.id.title));
        assertEquals("2", text(activity, R.id.game_round_value));
        assertEquals("4", text(activity, R.id.game_level_value));
        assertEquals("1", text(activity, R.id.game_hostage_value));
        assertEquals("0045:00", text(activity, R.id.game_timeout_value));
        // Up time entry 2 shows as 5 s.
        assertEquals(activity.getString(R.string.second_sufix, 5), text(activity, R.id.game_uptime_value));

        reply('L', 0, 0, 0, 0, 0, 0, 0, 0, 0); // running: the local timer starts
        // Each poll calls tick, which advances the clock by 10 ms and idles the looper. tick
        // always returns true, so the wait ends as soon as the timer shows a time.
        Await.until(() -> tick() && !text(activity, R.id.time_value).isEmpty());
        // The elapsed time travels low byte first: 0xD2 + 0x04 × 256 = 1234 hundredths, shown
        // below as 0012:34.
        reply('L', 88, 0, 0, 0, 0, 0, 0xD2, 0x04, 0); // stopped after 1234 hundredths
        // A disabled stop button marks the game as ended.
        Await.until(() -> !activity.findViewById(R.id.game_stop).isEnabled());
        assertEquals("0012:34", text(activity, R.id.time_value));
        // The app asks for the player's name once the game ends.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        assertTrue(nameDialog.isShowing());

        // Destroying the game screen sends a stop frame, which is read only after the activity is
        // gone.
        controller.pause().stop().destroy();
        assertArrayEquals(new byte[]{'X', 88, 0, 0, 0, 0, 0, 0}, readFrame());
    }

    @Test
    public void systemStatusOpensTheFixedTargetsWithTheirBatteriesAndATapCallsATarget() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.itarget_info).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, readFrame().length); // status query (its command is not published)
        reply('u', 3, 1, 0, 2); // 3 targets and 1 moving target, whose id is 2
        ListView rows = activity.findViewById(R.id.menu_listview);
        // Two rows, one for the fixed targets and one for the moving targets, each with its count.
        Await.until(() -> rows.getAdapter().getCount() == 2);
        assertEquals("3", cell(rows.getAdapter().getView(0, null, rows), R.id.number).getText().toString());
        assertEquals("1", cell(rows.getAdapter().getView(1, null, rows), R.id.number).getText().toString());

        // Row 0 opens the fixed targets, which asks for the status again.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, readFrame().length);
        reply('u', 3, 1, 0, 2);
        GridView targets = activity.findViewById(R.id.targets);
        Await.until(() -> targets.getAdapter().getCount() == 3); // ids 1, 3 and 4: 2 is the moving target
        assertEquals(0, readFrame().length); // battery query
        // The battery report has a count and then one level for each of ids 1 to 4. The grid
        // leaves out id 2, so it shows 80, 15 and 100 and skips 60.
        reply('d', 4, 80, 60, 15, 100);
        Await.until(() -> !cell(targets.getAdapter().getView(0, null, targets), R.id.title).getText().toString().isEmpty());
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            View row = targets.getAdapter().getView(i, null, targets);
            shown[i] = cell(row, R.id.number).getText() + " " + cell(row, R.id.title).getText();
        }
        assertArrayEquals(new String[]{"1 80%", "3 15%", "4 100%"}, shown);
        // The 15% level is drawn red.
        assertEquals(Color.RED, cell(targets.getAdapter().getView(1, null, targets), R.id.title).getCurrentTextColor());

        // Cell 1 stands for id 3, so the call frame carries the id and not the position.
        targets.performItemClick(targets.getAdapter().getView(1, null, targets), 1, 1);
        assertArrayEquals(new byte[]{'Z', 3}, readFrame());
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Leaving the grid sends a Z frame with 88.
        assertArrayEquals(new byte[]{'Z', 88}, readFrame());
    }

    @Test
    public void gameSetupOffersAStoredFirmwareOtherThanTheDevicesAndTheUpgradeSendsIt() throws Exception {
        // A 20-byte firmware file is stored for the device type with version 1.1, which the setup
        // compares with the device's own version.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ace1.bin");
        Files.write(file.toPath(), new byte[20]);
        new FirmwareDao(RuntimeEnvironment.getApplication())
                .insertFirmware(new FirmwareInfo("AceTarget", "", "1.1", 1, file.getAbsolutePath()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Handing the connection over starts the app's run of queries, answered below in the order
        // the app asks.
        activity.onConnected(connection);
        ShadowLooper.idleMainLooper();
        assertEquals(0, readFrame().length); // status query
        reply('u', 3, 0, 0);
        assertEquals(0, readFrame().length); // upgrade status query
        reply('s', 0); // not upgrading: the game setup opens
        // The reset frame gets no reply.
        assertEquals(0, readFrame().length); // reset (AceTarget)
        assertEquals(0, readFrame().length); // status query on resume
        reply('u', 3, 0, 0);
        assertEquals(0, readFrame().length); // mileage query
        // The 500 is sent low byte first: 0xF4 + 0x01 × 256 = 500.
        reply('q', 1, 100, 0, 0, 0, 0xF4, 0x01, 0, 0); // target 1: 100 of 500 m, under the threshold
        assertArrayEquals(new byte[]{'V', 1}, readFrame());
        // The device reports version 1.0, which differs from the stored 1.1, so the setup offers
        // the upgrade.
        reply('V', '1', '.', '0');
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the offer opens the upgrade screen, which is registered under the
        // CallIDFragment tag.
        ShadowDialog.getLatestDialog().findViewById(app.dialog.Ids.confirmId).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CallIDFragment") instanceof CallIDFragment);
        assertEquals(0, readFrame().length); // status query of the upgrade screen
        reply('u', 3, 0, 0);
        // The upgrade starts by sending the file's size: 20 bytes, as written above.
        assertArrayEquals(new byte[]{'W', 1, 20, 0, 0, 0}, readFrame()); // 20 bytes of file 1
    }

    @Test
    public void systemSettingsShowTheVersionAndTheBrightnessAndSoundSlidersSendTheirLevels() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.itarget_setup).performClick();
        // Opening the settings first asks for the version.
        assertArrayEquals(new byte[]{'V', 1}, readFrame());
        reply('V', '2', '.', '0');
        ListView menu = activity.findViewById(R.id.menu_listview);
        assertEquals(0, readFrame().length); // battery query: the menu answers clicks once it is read
        reply('d', 1, 90);
        Await.until(() -> menu.getOnItemClickListener() != null);
        // The version sits in the last row of the menu.
        int last = menu.getAdapter().getCount() - 1;
        assertEquals(activity.getString(R.string.version, "2.0"),
                cell(menu.getAdapter().getView(last, null, menu), R.id.name).getText().toString());

        // Item 1 of this menu is system setup.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1); // system setup
        assertEquals(0, readFrame().length); // accessories query
        reply('J', 4, 2, 3); // scoreboard brightness 4, target brightness 2, sound 3 (1-based)
        ListView sliders = activity.getSupportFragmentManager().findFragmentByTag("SystemSetupFragment")
                .requireView().findViewById(R.id.menu_listview);
        // Sliders are 0-based, so scoreboard brightness 4 shows as progress 3.
        Await.until(() -> ((SeekBar) sliders.getAdapter().getView(1, null, sliders).findViewById(R.id.seekBar)).getProgress() == 3);
        SeekBar scoreboard = sliders.getAdapter().getView(1, null, sliders).findViewById(R.id.seekBar);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
        // to send the level. Progress 6 goes out as 7.
        scoreboard.setProgress(6);
        Shadows.shadowOf(scoreboard).getOnSeekBarChangeListener().onStopTrackingTouch(scoreboard);
        // The frame carries all three levels, with the target brightness and the sound as the
        // device reported them.
        assertArrayEquals(new byte[]{'E', 7, 2, 3}, readFrame());
        SeekBar sound = sliders.getAdapter().getView(4, null, sliders).findViewById(R.id.seekBar);
        sound.setProgress(5);
        Shadows.shadowOf(sound).getOnSeekBarChangeListener().onStopTrackingTouch(sound);
        // The scoreboard's 7 from the previous change is kept in this frame.
        assertArrayEquals(new byte[]{'E', 7, 2, 5}, readFrame());
    }

    /**
     * Moves the test clock 10 ms and runs what that posts to the main looper. It returns true so
     * it can sit inside an Await condition.
     */
    private boolean tick() {
        clock.advanceTimeBy(10, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        return true;
    }
}
