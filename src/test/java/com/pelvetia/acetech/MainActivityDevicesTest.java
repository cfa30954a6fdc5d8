/*
 * Drives MainActivity against the BLE client that MyApplication returns and a Wi-Fi device on
 * loopback, with Ping shadowed so the test decides whether the gateway answers. Before each test
 * the DeviceManager and BleScanner singletons are reset by reflection and location is granted and
 * switched on. A test removes the BLE devices it does not want, builds the activity, waits with
 * Await while idling the main looper, then taps rows and checks DeviceManager, the frames a device
 * received, the fragments shown, dialogs and toasts.
 */
package com.pelvetia.acetech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ImageView;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.dialog.Ids;
import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.ble.BleScanner;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.pelvetia.acetech.ble.SingletonHolder;
import com.pelvetia.acetech.db.DeviceDao;
import com.pelvetia.acetech.device2.ConnectionState;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.dialog.PairingWaitFragment;
import com.pelvetia.acetech.itarget.ITargetGameSetupFragment;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.WifiDevice;
import com.pelvetia.acetech.standin.BleClient;
import com.pelvetia.acetech.standin.BleDevice;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * MainActivity's device handling against the device stand-ins: the BLE adapter that
 * MyApplication gets, and the Wi-Fi device on a loopback address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityDevicesTest.ShadowPing.class)
public class MainActivityDevicesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final BleClient ble = (BleClient) MyApplication.getSdk();
    private final BleDevice chrono = ble.device(BleClient.CHRONOGRAPH_MAC);
    private final BleDevice target = ble.device(BleClient.TARGET_MAC);
    private MainActivity activity;

    /** The app's singletons outlive a test under Robolectric: each test starts with none. */
    @Before
    public void freshApp() throws Exception {
        // Clearing DeviceManager's static instance makes the next getInstance build a new, empty
        // manager.
        Field devices = DeviceManager.class.getDeclaredField("instance");
        devices.setAccessible(true);
        devices.set(null, null);
        Field scanner = SingletonHolder.class.getDeclaredField("value");
        scanner.setAccessible(true);
        // BleScanner keeps its scanner in a SingletonHolder: its value is cleared and its creator
        // reset to ScannerFactory's instance, so getInstance builds a fresh scanner with that
        // factory.
        scanner.set(BleScanner.companion, null);
        Field creator = SingletonHolder.class.getDeclaredField("creator");
        creator.setAccessible(true);
        Field factory = Class.forName("com.pelvetia.acetech.ble.ScannerFactory").getField("instance");
        factory.setAccessible(true);
        creator.set(BleScanner.companion, factory.get(null));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both the permission and an enabled GPS provider are set, as ScanErrorHandler shows a
        // scan also stops for a missing permission or for location services turned off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void await(BooleanSupplier condition) {
        Await.until(condition);
        // Idles after the condition holds, so what its change posted to the main thread, such as
        // list or fragment updates, has run before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private Fragment shown(String tag) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** An activity that takes no scan callback. */
    public static class PlainActivity extends RxAppCompatActivity {
    }

    @Test
    public void aScanForAnActivityThatTakesNoCallbackListsBothDevicesAndStops() {
        BleScanner scanner = BleScanner.getInstance(app);
        // The activity is not MainActivity and takes no callback, yet the devices the scan finds
        // still reach DeviceManager.
        scanner.startScan(Robolectric.buildActivity(PlainActivity.class).setup().get());
        await(() -> DeviceManager.getInstance(app).getDeviceCount() == 2);
        scanner.stopScan();
    }

    @Test
    public void bleScanListsTheChronographAndTheTarget() {
        start();
        DeviceManager devices = DeviceManager.getInstance(activity);
        await(() -> devices.getDeviceCount() == 2);

        View list = shown("DEVICE").getView();
        ViewPager pager = list.findViewById(R.id.viewPager);
        ListView rows = list.findViewById(R.id.device_list);
        // The pager and the list each show one page or row per device.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, rows.getAdapter().getCount());
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            names[i] = ((TextView) row.findViewById(R.id.name)).getText().toString();
            // A row of height 0 would be in the list but not seen.
            assertTrue("row shown", row.findViewById(R.id.bg).getLayoutParams().height != 0);
        }
        // The chronograph's row comes first, then the target's.
        assertArrayEquals(new String[]{"lighter bt", "iTarget"}, names);
    }

    /** The phone joins a Wi-Fi network: the SSID and gateway WifiManager reports, then the callback. */
    private void joinWifi(String ssid, String gateway) throws Exception {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] ip = InetAddress.getByName(gateway).getAddress();
        dhcp.gateway = (ip[0] & 0xff) | (ip[1] & 0xff) << 8 | (ip[2] & 0xff) << 16 | (ip[3] & 0xff) << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a Wi-Fi transport is reported, no internet, and every callback MainActivity
        // registered hears it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The network's side of a ping: the test answers for the gateway. */
    @Implements(Ping.class)
    public static class ShadowPing {
        /**
         * Static so the test, which never holds the Ping object, can read the last pinged address
         * and answer its listener.
         */
        static String address;
        static Ping.PingListener listener;
        @RealObject
        private Ping real;

        @Implementation
        protected Ping doPing(Ping.PingListener pingListener) {
            address = ReflectionHelpers.getField(real, "address");
            listener = pingListener;
            return real;
        }

        /** Answers on the ping's own thread, as the library does; the list changes on the main thread. */
        static void answer(boolean reachable) throws Exception {
            // join waits for the listener to return, so the result is delivered by the next line,
            // though what it posts to the main thread still waits for an idle.
            Thread ping = new Thread(() -> listener.onResult(new PingResult(reachable, 1f)));
            ping.start();
            ping.join();
        }
    }

    @Test
    public void knownWifiNetworkIsPingedListedAndRemovedWhenItStopsAnswering() throws Exception {
        // With both BLE devices gone, only the Wi-Fi target can be listed.
        ble.remove(chrono);
        ble.remove(target);
        start();
        joinWifi("AceTarget-0042", "127.0.0.1");
        // WifiManager hands back the SSID in quotes; the listed name checked below has none.
        assertEquals("\"AceTarget-0042\"", ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID());
        // The gateway joinWifi set is what gets pinged.
        assertEquals("127.0.0.1", ShadowPing.address);

        DeviceManager devices = DeviceManager.getInstance(activity);
        ShadowPing.answer(true);
        // The answer came off the main thread, so the list changes only after the main looper
        // runs.
        assertEquals(0, devices.getDeviceCount());
        ShadowLooper.idleMainLooper();
        assertEquals(1, devices.getDeviceCount());
        assertEquals("AceTarget-0042", devices.getDevice(0).getName());
        // A second positive answer for the same gateway leaves one entry, not two.
        ShadowPing.answer(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, devices.getDeviceCount());

        // A failed ping removes the Wi-Fi target from the list.
        ShadowPing.answer(false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, devices.getDeviceCount());
    }

    private DeviceManager devices() {
        return DeviceManager.getInstance(activity);
    }

    /** A tap on the device's row in the device list. */
    private void tap(int index) {
        ListView rows = shown("DEVICE").getView().findViewById(R.id.device_list);
        // The row's view, position and id all come from the index.
        rows.performItemClick(rows.getAdapter().getView(index, null, rows), index, index);
        ShadowLooper.idleMainLooper();
    }

    private static int command(byte[] frame) {
        // Frames keep their command letter at index 2, as in StatsUtils.isCommand.
        return frame[2];
    }

    @Test
    public void tappingTheChronographChecksItsKeySetsItsClockAndOpensTheRecordScreen() {
        ble.remove(target);
        start();
        await(() -> devices().getDeviceCount() == 1);
        tap(0);
        await(() -> shown("RECORD") != null);
        assertSame(devices().getDevice(0), devices().getCurrentDevice());
        // Frames are polled in the order the chronograph received them.
        assertEquals('K', command(chrono.written.poll())); // the key from its advert, checked
        assertEquals('L', command(chrono.written.poll())); // then its clock set
        assertEquals((double) System.currentTimeMillis(), (double) chrono.getClockMillis(), 2000); // as double: with long arguments the float overload is picked, whose step here is 131 s
    }

    @Test
    public void tappingTheTargetWithNoKeyShowsTheWaitDialogAndStoresTheKey() {
        ble.remove(chrono);
        // Pairing takes 3 s here, long enough for the wait dialog to be seen before the device
        // connects.
        target.pairingDelayMillis = 3000;
        start();
        await(() -> devices().getDeviceCount() == 1);
        tap(0);
        await(() -> shown("Wait4ConnectDialogFragment") instanceof PairingWaitFragment);
        // Nothing is stored until pairing completes.
        assertNull(new DeviceDao(app).getRecord(BleClient.TARGET_MAC));

        await(() -> devices().getCurrentDevice() != null); // the user pressed the pairing button
        // The pairing's two key bytes are stored under the target's MAC.
        assertEquals(0x5C, new DeviceDao(app).getRecord(BleClient.TARGET_MAC).getKey1());
        assertEquals(0x61, new DeviceDao(app).getRecord(BleClient.TARGET_MAC).getKey2());
        // The wait dialog closes once the device is connected.
        assertNull(shown("Wait4ConnectDialogFragment"));
    }

    @Test
    public void tappingTheWifiTargetConnectsOverTcpAndOpensTheGameSetup() throws Exception {
        ble.remove(chrono);
        ble.remove(target);
        // try-with-resources closes the Wi-Fi device when the test ends.
        try (WifiDevice aceTarget = Await.onLoopback(WifiDevice::new)) {
            start();
            joinWifi("AceTarget-0042", aceTarget.getAddress());
            // The gateway answers, so the Wi-Fi target is listed and row 0 is it.
            ShadowPing.answer(true);
            tap(0);
            await(() -> shown("ITargetGameSetupFragment") instanceof ITargetGameSetupFragment);
            assertTrue(devices().getCurrentDevice().isConnected());
            assertEquals(3, aceTarget.received.poll()[1]); // the status request, then the report request
            assertEquals(3, aceTarget.received.poll()[1]);
        }
    }

    @Test
    public void pickingAnotherDeviceSwitchesAndALostOneGoesBackToTheListWithItsToast() {
        // The target's key is stored beforehand, unlike in the pairing test, so the test does not
        // wait on pairing.
        new DeviceDao(app).saveKey(BleClient.TARGET_MAC, 0x5C, 0x61);
        start();
        await(() -> devices().getDeviceCount() == 2);
        tap(0);
        await(() -> shown("RECORD") != null);
        DeviceConnection first = devices().getCurrentDevice();

        // Back leaves the record screen for the device list, where the target's row is tapped.
        activity.onBackPressed();
        tap(1);
        await(() -> devices().getCurrentDevice() != null && devices().getCurrentDevice() != first);
        // Picking the target disconnected the chronograph.
        assertEquals(ConnectionState.DISCONNECTED, first.getConnectionState());
        assertSame(devices().getDevice(1), devices().getCurrentDevice());
        await(() -> shown("ITargetGameSetupFragment") != null);

        // A lost connection clears the current device, shows a toast naming it, drops the game
        // setup screen and shows the list again.
        target.dropConnection();
        await(() -> devices().getCurrentDevice() == null);
        assertEquals("Disconnected from iTarget", ShadowToast.getTextOfLatestToast());
        assertNull(shown("ITargetGameSetupFragment"));
        assertTrue(shown("DEVICE").isVisible());
        // and the scan goes on into the new list: a device coming into range is listed
        ble.add(new BleDevice("iTarget 2", "02:00:00:00:00:03", true, new byte[]{1, 2, 3, 4}, 1, 2));
        // The count reaches 3: the scan still runs and lists the new device.
        await(() -> devices().getDeviceCount() == 3);
    }

    /**
     * Counts every dialog shown so far other than progress dialogs.
     */
    private int warnings() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof ProgressDialog)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void batteryIconFollowsTheLevelAndALowBatteryWarnsOnce() {
        ble.remove(target);
        start();
        await(() -> devices().getDeviceCount() == 1);
        tap(0);
        await(() -> shown("RECORD") != null);
        ImageView icon = activity.findViewById(R.id.batt);

        chrono.setBattery(3);
        // Level 3 picks battery_3 and raises no warning.
        await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.battery_3);
        assertEquals(0, warnings());
        chrono.setBattery(1);
        await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.battery_1);
        // Level 1 is low: one warning dialog.
        assertEquals(1, warnings());
        // the warning's picture (a low battery) above its two buttons
        ViewGroup panel = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(Ids.messageId).getParent();
        // Child 2 of the message's parent holds the warning's picture, battery_0.
        assertEquals(R.drawable.battery_0, shadowOf(((ImageView) panel.getChildAt(2)).getDrawable()).getCreatedFromResId());
        chrono.setBattery(2);
        await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.battery_2);
        chrono.setBattery(1); // low again within 5 minutes: no second warning
        await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.battery_1);
        // Still one warning after the second drop to level 1.
        assertEquals(1, warnings());
    }
}
