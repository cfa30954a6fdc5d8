/*
 * Runs MainActivity under Robolectric against a local FileServer and checks the firmware update
 * flow. Each simulated internet-up event makes the app read document.json, store the AceTarget
 * entry's binary in FirmwareDao and put the odo value into AmmoSettings, while the iTarget entry
 * is left out. serve() publishes a listing and one binary, and internetUp() fires the capability
 * callbacks the app has registered. The test then polls the dao and the server's log of requested
 * paths.
 */
package com.pelvetia.acetech.viewmodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.net.NetworkCapabilities;

import com.pelvetia.acetech.AmmoSettings;
import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.db.FirmwareDao;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.FileServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The firmware list for Wi-Fi targets: fetched from the file server stand-in when the internet
 * comes up, its AceTarget files kept in FirmwareDao.
 */
@RunWith(RobolectricTestRunner.class)
public class FwRepositoryTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Made inside the test from a fresh temporary folder. Its requested list keeps every path
     * asked for, in order, and the final assertion compares that list whole.
     */
    private FileServer files;

    @After
    public void close() {
        files.close();
    }

    /**
     * Publishes a listing with AceTarget at the given version and iTarget at 9.9, both with file
     * select 1, plus the AceTarget binary under the path its url ends in. The test relies on a
     * later call replacing the listing the app reads.
     */
    private void serve(String version, String content) throws Exception {
        files.put("document.json", ("{\"odo\": \"800\", \"firmware\": ["
                + "{\"model\": \"AceTarget\", \"version\": \"" + version + "\", \"file select\": 1,"
                + " \"url\": \"http://files.vendor.example/ace/main-" + version + ".bin\"},"
                + "{\"model\": \"iTarget\", \"version\": \"9.9\", \"file select\": 1,"
                + " \"url\": \"http://files.vendor.example/it/main.bin\"}]}").getBytes(StandardCharsets.UTF_8));
        files.put("ace/main-" + version + ".bin", content.getBytes(StandardCharsets.UTF_8));
    }

    /** The phone's network reports internet (on a Wi-Fi whose gateway is unknown). */
    private static void internetUp(Context context) {
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only callbacks already registered with ConnectivityManager hear the change, so this
        // reaches the app only after the activity's setup has registered one.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
        }
    }

    @Test
    public void theListIsFetchedWhenTheInternetIsUpAndOnlyANewerVersionIsDownloadedAgain() throws Exception {
        files = new FileServer(folder.newFolder("server"));
        serve("1.1", "firmware 1.1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FirmwareDao dao = new FirmwareDao(activity);

        internetUp(activity);
        // The fetch runs off the test thread, so the test polls until the dao has the AceTarget
        // row for file select 1.
        Await.until(() -> dao.getFirmware("AceTarget", 1) != null);
        assertEquals("1.1", dao.getFirmware("AceTarget", 1).getVersion());
        assertArrayEquals("firmware 1.1".getBytes(StandardCharsets.UTF_8), dao.getFirmware("AceTarget", 1).loadData());
        // The odo arrives as the string "800" and is stored as the number 800.
        assertEquals(800, AmmoSettings.getInstance(activity).getOdo());
        assertTrue(dao.findAllFirmware("iTarget").isEmpty());

        internetUp(activity); // same version, file kept: only the document is read
        // The third request is the second read of document.json; with 1.1 already stored, no
        // binary request follows it.
        Await.until(() -> files.requested.size() == 3);
        // Waits a further 300 ms so that the work after the second read ends before the server is
        // switched to 1.2.
        long settled = System.currentTimeMillis() + 300; // the kept file is checked after the document
        Await.until(() -> System.currentTimeMillis() > settled);
        serve("1.2", "firmware 1.2");
        internetUp(activity);
        Await.until(() -> "1.2".equals(dao.getFirmware("AceTarget", 1).getVersion()));
        assertArrayEquals("firmware 1.2".getBytes(StandardCharsets.UTF_8), dao.getFirmware("AceTarget", 1).loadData());
        // The 1.2 row takes the place of the 1.1 row instead of being added beside it.
        assertEquals(1, dao.findAllFirmware("AceTarget").size());
        // The listing is read three times but the binary is downloaded only twice, once per new
        // version.
        assertEquals(Arrays.asList("/document.json", "/ace/main-1.1.bin", "/document.json", "/document.json",
                "/ace/main-1.2.bin"), files.requested);
    }
}
