/*
 * Robolectric tests that drive MainActivity through its bottom navigation, title bar and about
 * dialog, and through the self-test and shot-history screens that need a device. The shown helper
 * idles the main looper before it looks up a fragment by tag, because transactions committed by
 * clicks only run when the looper drains. Tests that need a device call connectedTarget, which
 * opens a real socket pair on loopback and makes that connection current in the DeviceManager
 * returned by getInstance. Events are then pushed straight into the connection's eventSubject.
 * close disconnects everything and empties DeviceManager after every test so the next one starts
 * with no devices.
 */
package com.pelvetia.acetech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.calculator.CalculatorFragment;
import com.pelvetia.acetech.device.DeviceFragment;
import com.pelvetia.acetech.device2.ConnectionType;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.device2.DeviceStateListener;
import com.pelvetia.acetech.device2.ItemList;
import com.pelvetia.acetech.device2.Value;
import com.pelvetia.acetech.itarget.ITargetGameSetupFragment;
import com.pelvetia.acetech.replay.RecordHeader;
import com.pelvetia.acetech.savedrecord.SavedRecordFragment;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.web.WebFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup creates and resumes the activity, and JUnit builds a fresh test instance for each
     * method, so each test gets its own activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BottomNavigationView navigation = activity.findViewById(R.id.navigation);
    /**
     * server, targetSocket and device are set only by connectedTarget; close checks device to tell
     * whether a server was opened.
     */
    private ServerSocket server;
    private Socket targetSocket;
    private DeviceConnection device;

    /**
     * Drains pending main-looper work first, so a commit or navigation click made just before has
     * run; returns null when no fragment has the tag.
     */
    private Fragment shown(String tag) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A Wi-Fi target stand-in on a loopback address at the port the app uses, connected and current. */
    private DeviceConnection connectedTarget() throws Exception {
        server = Await.loopbackServer();
        // onConnected counts this down, so the test blocks until the connection reports it is up
        // rather than trusting the return of connect.
        final CountDownLatch connected = new CountDownLatch(1);
        device = new DeviceConnection(ConnectionType.Wifi, "\"iTarget\"", server.getInetAddress().getHostAddress());
        device.connect(null, new DeviceStateListener() {
            public void onConnecting(DeviceConnection d) {}
            public void onConnected(DeviceConnection d) { connected.countDown(); }
            public void onDisconnected(DeviceConnection d) {}
            public void onConnectFailed(DeviceConnection d) {}
            public void onWaitForConnect(DeviceConnection d) {}
        });
        // accept blocks until connect has opened its socket; the accepted end is kept in
        // targetSocket.
        targetSocket = server.accept();
        // Fails the test if onConnected has not fired within 20 seconds.
        assertTrue(connected.await(20, TimeUnit.SECONDS));
        // Registers the connection as the current device before any screen that needs one is
        // opened.
        DeviceManager.getInstance(activity).setCurrentDevice(device);
        return device;
    }

    /**
     * Runs after every test: each connection in the manager's list is disconnected, the list is
     * cleared and the current device is reset to null.
     */
    @After
    public void close() throws IOException {
        for (DeviceConnection connection : DeviceManager.getInstance(activity).getDevices()) {
            connection.disconnect();
        }
        DeviceManager.getInstance(activity).getDevices().clear();
        DeviceManager.getInstance(activity).setCurrentDevice(null);
        // Only connectedTarget sets device, so the server socket is closed only when one was
        // opened.
        if (device != null) {
            device.disconnect();
            server.close();
        }
    }

    @Test
    public void startsOnTheDeviceListWithTheBottomNavigation() {
        // The start state is the device list under tag DEVICE, with a visible navigation bar of
        // four items.
        assertTrue(shown("DEVICE") instanceof DeviceFragment);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertEquals(4, navigation.getMenu().size());
    }

    @Test
    public void eachNavigationItemOpensItsScreen() {
        navigation.setSelectedItemId(R.id.navigation_saved_record);
        assertTrue(shown("SAVE_RECORD") instanceof SavedRecordFragment);
        navigation.setSelectedItemId(R.id.navigation_shop);
        assertTrue(shown("WEBVIEW") instanceof WebFragment);
        navigation.setSelectedItemId(R.id.navigation_calculator);
        assertTrue(shown("Calculator") instanceof CalculatorFragment);
        navigation.setSelectedItemId(R.id.navigation_device);
        assertTrue(shown("DEVICE") instanceof DeviceFragment);
        // After returning to the device tab the saved-record fragment is no longer found, so
        // switching tabs replaces the fragment rather than stacking it.
        assertEquals(null, shown("SAVE_RECORD"));
    }

    @Test
    public void theAppIconShowsTheAboutDialogWithTheVersion() {
        activity.findViewById(R.id.icon).performClick();
        // Idles so the dialog is shown and its message is set before it is read.
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(app.dialog.Ids.messageId);
        assertEquals("Version 1.0", message.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theGameSetupWithNoDeviceLeavesAtOnce() {
        // Adds the game setup with empty arguments while no device is current; after idling it
        // must already be gone from the manager.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.frameLayout,
                ITargetGameSetupFragment.Companion.newInstance("", ""), "ITargetGameSetupFragment").addToBackStack(null).commit();
        assertEquals(null, shown("ITargetGameSetupFragment"));
    }

    @Test
    public void theTitleBarFollowsBack() {
        View back = activity.findViewById(R.id.back_icon);
        activity.openMenu();
        // Called only to idle the looper so the menu's transaction has run before the back icon is
        // checked.
        shown("SettingFragment");
        assertEquals(View.VISIBLE, back.getVisibility());
        // Back pops the settings fragment; the back icon then turns invisible and the app icon is
        // visible again.
        activity.onBackPressed();
        assertEquals(null, shown("SettingFragment"));
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void selfTestShowsTheResultTheDeviceReports() throws Exception {
        DeviceConnection target = connectedTarget();
        activity.onSelfTest();
        // Idles so whatever onSelfTest posted has run before the result 2 is emitted on the
        // connection's event stream.
        ShadowLooper.idleMainLooper();
        target.eventSubject.onNext(new Value(2));
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(app.dialog.Ids.messageId);
        assertEquals(activity.getString(R.string.self_test_result_2), message.getText().toString());
    }

    @Test
    public void shotHistoryListsTheRecordsTheDeviceSends() throws Exception {
        DeviceConnection target = connectedTarget();
        activity.onShowShotHistory();
        // shown idles first, so the ShotHistory fragment and its list exist at this point.
        ListView list = shown("ShotHistory").getView().findViewById(R.id.history_list);
        // Two 13-byte headers that differ only at index 3 (1 and 2), both with 5 at index 9; the
        // assertions expect item 1's text to start with its index-3 value and end with its index-9
        // value.
        byte[] first = new byte[13];
        first[3] = 1;
        first[9] = 5;
        byte[] second = first.clone();
        second[3] = 2;
        // Both headers arrive in a single ItemList event.
        target.eventSubject.onNext(new ItemList(Arrays.asList(new RecordHeader(first), new RecordHeader(second))));
        ShadowLooper.idleMainLooper();
        // The adapter keeps the order sent, so item 1 is the second header and starts with "2 ".
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("2 "));
        assertTrue(list.getAdapter().getItem(1).toString().endsWith(" 5"));
    }
}
