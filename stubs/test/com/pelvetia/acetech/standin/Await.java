package com.pelvetia.acetech.standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;

import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.device2.DeviceStateListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Test helpers shared by the tests (no stand-in for app code): waiting on the stand-ins' threads
 * while the main looper is idled, the app started so that it scans, and a bare TCP server where
 * the app dials a Wi-Fi target.
 */
public final class Await {
    private Await() {
    }

    /** MainActivity started with location on and its permission granted, so that the app scans. */
    public static ActivityController<MainActivity> scanningApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A link listener for tests that wait on the connection itself: every event is ignored. */
    public static final DeviceStateListener IGNORE_EVENTS = new DeviceStateListener() {
        public void onConnecting(DeviceConnection d) { }
        public void onConnected(DeviceConnection d) { }
        public void onDisconnected(DeviceConnection d) { }
        public void onConnectFailed(DeviceConnection d) { }
        public void onWaitForConnect(DeviceConnection d) { }
    };

    /** Taps the BLE chronograph in the device list once the scan has found it; returns its record screen, resumed. */
    public static Fragment chronographRecord(MainActivity activity) {
        DeviceManager devices = DeviceManager.getInstance(activity);
        until(() -> devices.getDevices().stream().anyMatch(d -> d.getSessionId().equals(BleClient.CHRONOGRAPH_MAC)));
        for (int i = 0; i < devices.getDeviceCount(); i++)
            if (devices.getDevice(i).getSessionId().equals(BleClient.CHRONOGRAPH_MAC)) activity.selectPage(i);
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("RECORD") != null
                && activity.getSupportFragmentManager().findFragmentByTag("RECORD").isResumed());
        return activity.getSupportFragmentManager().findFragmentByTag("RECORD");
    }

    /** Disconnects and forgets every device (the list outlives the activity), then ends the activity. */
    public static void close(ActivityController<MainActivity> app) {
        DeviceManager devices = DeviceManager.getInstance(app.get());
        for (DeviceConnection connection : devices.getDevices()) connection.disconnect();
        devices.getDevices().clear();
        devices.setCurrentDevice(null);
        app.pause().stop().destroy();
    }

    /** Idles the main looper every 10 ms until the condition holds; fails after 20 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What a test opens at a loopback address (a server at the port the app dials there). */
    public interface LoopbackOpener<T> {
        T at(InetAddress address) throws IOException;
    }

    /** Opens it at a random loopback address 127.0.x.y, trying another while one is taken. */
    public static <T> T onLoopback(LoopbackOpener<T> opener) throws IOException {
        Random random = new Random();
        for (int i = 0; ; i++) {
            try {
                return opener.at(InetAddress.getByAddress(new byte[]{127, 0,
                        (byte) (1 + random.nextInt(250)), (byte) (1 + random.nextInt(250))}));
            } catch (IOException e) {
                if (i > 20) throw e;
            }
        }
    }

    /** A server socket on a random loopback address at the port the app dials (58918), 20 s timeout. */
    public static ServerSocket loopbackServer() throws IOException {
        ServerSocket server = onLoopback(address -> new ServerSocket(WifiDevice.PORT, 50, address));
        server.setSoTimeout(20000);
        return server;
    }
}
