/*
 * Runs MainActivity under Robolectric against a WifiDevice served on loopback, with a real
 * DeviceConnection, to cover three firmware paths. The first fetches a catalogue once the network
 * reports internet, then offers and sends the newer file. The second shows target progress when
 * the device is already flashing as the app connects. The third sends a stored file from the
 * system settings menu. The helpers read each grid cell of the upgrade screen, find dialogs by
 * title text, and rebuild the firmware the device received from its 'F' packets.
 */
package com.pelvetia.acetech.itarget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.net.NetworkCapabilities;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.db.FirmwareDao;
import com.pelvetia.acetech.device2.ConnectionType;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.firmware.FirmwareInfo;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.FileServer;
import com.pelvetia.acetech.standin.WifiDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.dialog.Ids;

/**
 * Firmware for the AceTarget reached over Wi-Fi (the WifiDevice stand-in), from the file server
 * stand-in to each target's progress on the upgrade screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetFirmwareTest {
    /**
     * The 188 bytes split into exactly two 94-byte data packets, which is why the progress maximum
     * and the "2 of 2" message expect 2.
     */
    private static final byte[] FIRMWARE = new byte[188]; // two Wi-Fi packets of 94
    static {
        for (int i = 0; i < FIRMWARE.length; i++) {
            // Each byte holds its own index, so a dropped, repeated or reordered packet makes the
            // comparison with sentFirmware fail.
            FIRMWARE[i] = (byte) i;
        }
    }
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private WifiDevice device;
    private DeviceConnection connection;
    /**
     * JUnit makes a new instance for each test, so every test starts with a freshly set-up
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Before
    public void start() throws IOException {
        device = Await.onLoopback(WifiDevice::new);
        // Device status ticks come every second here. The status-only test slows them to three
        // seconds.
        device.setTickMillis(1000);
        connection = new DeviceConnection(ConnectionType.Wifi, "AceTarget", device.getAddress());
    }

    @After
    public void close() throws IOException {
        // The connection is closed first, then the current device in the DeviceManager singleton
        // is cleared so the next test does not start with a stale connection. The device is closed
        // last.
        connection.disconnect();
        DeviceManager.getInstance(activity).setCurrentDevice(null);
        device.close();
    }

    private CallIDFragment upgradeScreen() {
        // This lookup is null until the app shows the fragment, so the waits below check for null
        // before reading its type.
        return (CallIDFragment) activity.getSupportFragmentManager().findFragmentByTag("CallIDFragment");
    }

    /** Each target's number and progress on the upgrade screen, as "1:100 2:100 3:100 4:100". */
    private String progress() {
        GridView grid = upgradeScreen().requireView().findViewById(R.id.targets);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Passing a null convert view builds a fresh cell at each position, so the number and
            // progress reflect the adapter's current data.
            android.view.View cell = grid.getAdapter().getView(i, null, grid);
            shown.append(i == 0 ? "" : " ").append(((TextView) cell.findViewById(R.id.number)).getText())
                    .append(':').append(((ProgressBar) cell.findViewById(R.id.progressBar)).getProgress());
        }
        return shown.toString();
    }

    /** The last dialog shown with this title. */
    private Dialog shownDialog(int titleId) {
        Dialog shown = null;
        // Every dialog shown so far is scanned and the last match is kept. Dialogs without a title
        // view are skipped, and the result is null when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(Ids.titleId);
            if (title != null && activity.getString(titleId).equals(title.getText().toString())) shown = dialog;
        }
        return shown;
    }

    /** Idles the app past the upgrade's 10 s wait for the device's acknowledgements. */
    private static void pastTheAckTimeout() {
        // 11000 ms is one second past the 10 s acknowledgement wait. This is wall-clock time, so
        // Await.until keeps running the app while it waits.
        long end = System.currentTimeMillis() + 11000;
        Await.until(() -> System.currentTimeMillis() > end);
    }

    /** The firmware bytes the device received in its 'F' packets. */
    private byte[] sentFirmware() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] f : device.received) {
            // Byte 2 is the packet type. The length check skips frames too short to hold a header,
            // one data byte and a checksum.
            if (f.length > 6 && f[2] == 'F') {
                // Five header bytes are skipped and the last byte is dropped, so a 100-byte frame
                // yields 94 firmware bytes.
                sent.write(f, 5, f.length - 6); // 0x85, length, 'F', packet index (16 bit), data, checksum
            }
        }
        return sent.toByteArray();
    }

    @Test
    public void aNewerFirmwareFetchedWhenTheInternetIsUpIsOfferedSentAndEachTargetsProgressShown() throws Exception {
        // The server is closed once the firmware row is saved. Everything after that reads the
        // file kept by the app.
        try (FileServer files = new FileServer(folder.getRoot())) {
            // The catalogue lists two AceTarget entries: version 0.9 under file select 1 and
            // version 1.1 under file select 2. The files put below sit under the same paths as
            // these URLs.
            files.put("document.json", ("{\"odo\": \"5000\", \"firmware\": [{\"model\": \"AceTarget\", \"version\": \"0.9\","
                    + " \"file select\": 1, \"url\": \"http://files.vendor.example/ace/old.bin\"}, {\"model\": \"AceTarget\","
                    + " \"version\": \"1.1\", \"file select\": 2, \"url\": \"http://files.vendor.example/ace/target.bin\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
            files.put("ace/old.bin", new byte[50]);
            files.put("ace/target.bin", FIRMWARE);
            // Gives the Wi-Fi manager a default DHCP record so the app can read one while the
            // network changes.
            shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each registered network callback gets a network with internet and validated
            // capabilities, which is what starts the catalogue fetch.
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                cb.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
            }
            // Waits until the file select 2 entry has been downloaded and stored in the database.
            Await.until(() -> new FirmwareDao(activity).getFirmware("AceTarget", 2) != null);
        }

        connection.connect(activity, activity); // the device's versions are 1.00: the game setup offers file 2's 1.1, not file 1's 0.9
        Await.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && activity.getString(R.string.fw_upgrade_title)
                    .equals(((TextView) dialog.findViewById(Ids.titleId)).getText().toString());
        });
        // Confirms the upgrade offer, which opens the upgrade screen in UPGRADE mode.
        ShadowDialog.getLatestDialog().findViewById(Ids.confirmId).performClick();
        Await.until(() -> upgradeScreen() != null && upgradeScreen().getType() == CallIDFragment.TargetType.UPGRADE);

        // All four targets must reach 100 on the grid.
        Await.until(() -> "1:100 2:100 3:100 4:100".equals(progress()));
        assertArrayEquals(FIRMWARE, sentFirmware());
        // The device must also receive a 'W' frame with 2 at byte 3, the file select of the
        // offered entry.
        assertTrue(device.received.stream().anyMatch(f -> f.length > 3 && f[2] == 'W' && f[3] == 2));
        Dialog sending = shownDialog(R.string.firmware_upgrade);
        // A maximum of 2 is the packet count: 188 bytes in 94-byte packets.
        assertEquals(2, ((ProgressBar) sending.findViewById(Ids.progressId)).getMax());
        assertEquals(activity.getString(R.string.firmware_download_complete),
                ((TextView) sending.findViewById(Ids.messageId)).getText().toString());
        pastTheAckTimeout();
        // Once the acknowledgement wait has passed, no dialog titled with an error code such as
        // "code:..." may have been shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(Ids.titleId);
            assertFalse(title != null && title.getText().toString().startsWith("code:"));
        }
    }

    @Test
    public void connectingWhileTheTargetsAreBeingUpgradedShowsTheirProgress() throws Exception {
        device.setTickMillis(3000); // the app asks for the status while the targets are upgraded
        // The device starts flashing its targets before the app connects, so there is nothing to
        // offer and the app only shows their status.
        device.flashTargets();
        connection.connect(activity, activity);
        Await.until(() -> upgradeScreen() != null);
        assertEquals(CallIDFragment.TargetType.STATUS_ONLY, upgradeScreen().getType());
        Await.until(() -> "1:100 2:100 3:100 4:100".equals(progress()));
    }

    @Test
    public void theSystemSettingsDownloadRowsSendTheKeptFileOrSayItIsTheLatest() throws Exception {
        File file = folder.newFile("ace1.bin");
        Files.write(file.toPath(), FIRMWARE);
        // Version 1.1 under file select 1 is stored directly, pointing at the temporary file, so
        // no download is needed.
        new FirmwareDao(activity).insertFirmware(new FirmwareInfo("AceTarget", "", "1.1", 1, file.getAbsolutePath()));
        device.setBatteryLevels(90, 75, 60, 45); // a low one would block the check
        // Connects without an activity and with an event sink that ignores callbacks. The
        // connection is then made the current device by hand so the settings menu can use it.
        connection.connect(null, Await.IGNORE_EVENTS);
        Await.until(connection::isConnected);
        DeviceManager.getInstance(activity).setCurrentDevice(connection);
        activity.findViewById(R.id.itarget_setup).performClick();
        // Runs the queued work so the settings screen and its menu are on screen.
        ShadowLooper.idleMainLooper();
        ListView menu = activity.findViewById(R.id.menu_listview);
        Await.until(() -> menu.getOnItemClickListener() != null); // the version and battery are read

        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4); // voice: no file kept
        Await.until(() -> activity.getString(R.string.latest_fw).equals(ShadowToast.getTextOfLatestToast()));
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3); // firmware: file 1
        // Waits for a showing dialog whose message names version 1.1, the version of the stored
        // file.
        Await.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(Ids.messageId);
            return message != null
                    && activity.getString(R.string.version, "1.1").equals(message.getText().toString());
        });
        assertArrayEquals(FIRMWARE, sentFirmware());
        // The send dialog's message ends at packet 2 of 2.
        assertEquals(activity.getString(R.string.sending, 2, 2), ((TextView) shownDialog(R.string.update_firmware)
                .findViewById(Ids.messageId)).getText().toString());
        pastTheAckTimeout();
        // After the acknowledgement wait, the latest toast still reports that the firmware is the
        // latest.
        assertEquals(activity.getString(R.string.latest_fw), ShadowToast.getTextOfLatestToast());
    }
}
