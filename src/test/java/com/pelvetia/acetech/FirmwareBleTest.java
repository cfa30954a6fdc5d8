/*
 * Each test serves a document.json listing the chronograph's firmware at some version, connects
 * the chronograph through DeviceConnection with the activity listening, and taps the firmware
 * check in the settings screen. It then polls with Await for the dialog or toast that outcome
 * gives and, when a file was sent, reads back the frames the BLE device recorded. After each test
 * the connection is closed, DeviceManager's current device cleared and the file server stopped.
 */
package com.pelvetia.acetech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.BleClient;
import com.pelvetia.acetech.standin.BleDevice;
import com.pelvetia.acetech.standin.FileServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import app.dialog.Ids;

/**
 * Firmware over BLE: the chronograph settings' check reads document.json from the file server
 * stand-in, and a newer file is downloaded and sent to the BLE stand-in in pages.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareBleTest {
    /**
     * Thirty ASCII bytes: the 'W' frame must carry 30, and the pages must join back into exactly
     * these bytes.
     */
    private static final byte[] FIRMWARE = "thirty bytes of chrono firmwa!".getBytes(StandardCharsets.US_ASCII);
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private FileServer files;
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * MyApplication.getSdk() is a BleClient in these tests; this is the device it knows under the
     * chronograph's MAC.
     */
    private final BleDevice chrono = ((BleClient) MyApplication.getSdk()).device(BleClient.CHRONOGRAPH_MAC);
    private DeviceConnection connection;

    @After
    public void close() {
        connection.disconnect();
        DeviceManager.getInstance(activity).setCurrentDevice(null);
        files.close();
    }

    /** Serves a document.json that lists the chronograph's file 0 at this version. */
    private void serve(String version) throws Exception {
        files = new FileServer(folder.getRoot());
        // lighter bt is the chronograph's model name in DeviceModels, and the URL's path
        // fw/lighter.bin is where the file goes just below, so deleting that file makes the
        // download fail.
        files.put("document.json", ("{\"odo\": \"500\", \"firmware\": [{\"model\": \"lighter bt\", \"version\": \""
                + version + "\", \"file select\": 0, \"url\": \"https://file.vendor.example/fw/lighter.bin\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        files.put("fw/lighter.bin", FIRMWARE);
    }

    /** Connects the chronograph with the activity as its listener, opens the settings and taps the firmware check. */
    private void checkFirmware() {
        connection = new DeviceConnection(chrono.scanResult(), activity);
        connection.connect(activity, activity);
        Await.until(() -> DeviceManager.getInstance(activity).getCurrentDevice() == connection);
        Await.until(() -> !connection.isLowBattery()); // the battery read on connecting: a low one blocks the check
        activity.openMenu();
        ShadowLooper.idleMainLooper();
        // requireView throws if the settings fragment has no view, which is why the looper is
        // idled after opening the menu.
        activity.getSupportFragmentManager().findFragmentByTag("SettingFragment").requireView()
                .findViewById(R.id.check_firmware).performClick();
    }

    /**
     * Null unless the latest dialog is showing with exactly this title, so Await keeps polling
     * while another dialog, or none, is up.
     */
    private static Dialog dialogTitled(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView view = dialog.findViewById(Ids.titleId);
        return view != null && title.equals(view.getText().toString()) ? dialog : null;
    }

    @Test
    public void aNewerFileIsAskedForThenSentInPagesAndTheDoneDialogShowsItsVersion() throws Exception {
        // Compared number by number, 0 equals 0 and 3 beats 2, so the served file is newer and the
        // upgrade dialog appears.
        serve("0.03"); // the device reports 0.02
        checkFirmware();
        Await.until(() -> dialogTitled(activity.getString(R.string.fw_upgrade_title)) != null);
        dialogTitled(activity.getString(R.string.fw_upgrade_title)).findViewById(Ids.confirmId).performClick();

        Await.until(() -> dialogTitled(activity.getString(R.string.firmware_upgrade_complete)) != null);
        assertEquals(activity.getString(R.string.version, "0.03"), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(Ids.messageId)).getText().toString());
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        byte[] upgrade = null;
        for (byte[] f : chrono.written) {
            if (f.length > 2 && f[2] == 'W') {
                upgrade = f;
            } else if (f.length > 6 && f[2] == 'F') {
                // Five leading bytes and one trailing checksum byte leave f.length - 6 data bytes
                // per page, appended in the order the pages were written.
                pages.write(f, 5, f.length - 6); // 'F', page index (16 bit), data, checksum
            }
        }
        // The byte after 'W' equals FIRMWARE's length, 30, followed by three zero bytes.
        assertArrayEquals(new byte[]{'W', 30, 0, 0, 0}, java.util.Arrays.copyOfRange(upgrade, 2, 7));
        assertArrayEquals(FIRMWARE, pages.toByteArray());
    }

    @Test
    public void theSameVersionGivesLatestNoDocumentCantFetchAndNoFileDownloadFailed() throws Exception {
        serve("0.02");
        checkFirmware();
        // 0.02 is the device's own version, so VersionUtils finds them the same and the check ends
        // with the latest-firmware toast.
        Await.until(() -> activity.getString(R.string.latest_fw).equals(ShadowToast.getTextOfLatestToast()));

        new File(folder.getRoot(), "document.json").delete();
        // Runs the check again directly, without a second tap.
        activity.onCheckFirmware(false);
        Await.until(() -> activity.getString(R.string.fw_info_error).equals(ShadowToast.getTextOfLatestToast()));

        // A new server on the same folder now lists 0.04, newer than the device, but with its file
        // gone the confirmed download ends in the download-failure toast.
        files.close();
        serve("0.04");
        new File(folder.getRoot(), "fw/lighter.bin").delete();
        activity.onCheckFirmware(false);
        Await.until(() -> dialogTitled(activity.getString(R.string.fw_upgrade_title)) != null);
        dialogTitled(activity.getString(R.string.fw_upgrade_title)).findViewById(Ids.confirmId).performClick();
        Await.until(() -> activity.getString(R.string.firmware_download_fail).equals(ShadowToast.getTextOfLatestToast()));
        // No 'W' frame was written in any of the three checks, so no upgrade reached the device.
        assertTrue(chrono.written.stream().noneMatch(f -> f[2] == 'W'));
    }
}
