/*
 * Runs DeviceConnection over Wi-Fi against a WifiDevice listening on a loopback address. The
 * @Before method connects and waits for "connected", and the @After method disconnects, closes the
 * device and resets RxJava hooks. The RxJava computation scheduler is replaced by a TestScheduler,
 * so timers scheduled there fire only when a test advances the clock. sent() takes the next frame
 * the device read, so tests can check the exact bytes on the wire; events records state callbacks
 * and messages. Frames here start with 0x85, and the checksum is the low byte of the sum of all
 * bytes before it, with no key added.
 */
package com.pelvetia.acetech.device2;

import static org.junit.Assert.*;

import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.WifiDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * DeviceConnection over Wi-Fi, through the OkSocket replacement, to the device stand-in listening
 * on a loopback address at the port the code names.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionWifiTest {
    private final TestScheduler clock = new TestScheduler();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private WifiDevice device;
    private DeviceConnection connection;

    @Before
    public void connect() throws Exception {
        // The handler must be installed before the connection is built so that its timers use
        // clock. RxJavaPlugins.reset() in close() restores the default for other tests.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        device = Await.onLoopback(WifiDevice::new); // any address in 127/8 is loopback: a random one keeps parallel runs apart
        device.setTickMillis(20);
        // The name is passed in quotes, as Android reports Wi-Fi SSIDs; getName is expected to
        // return it without them.
        connection = new DeviceConnection(ConnectionType.Wifi, "\"AceTarget\"", device.getAddress());
        // No lifecycle provider is given, so the connection stays open until close() calls
        // disconnect().
        connection.connect(null, new DeviceStateListener() {
            public void onConnecting(DeviceConnection d) { events.add("connecting"); }
            public void onConnected(DeviceConnection d) { events.add("connected"); }
            public void onDisconnected(DeviceConnection d) { events.add("disconnected"); }
            public void onConnectFailed(DeviceConnection d) { events.add("failed"); }
            public void onWaitForConnect(DeviceConnection d) { events.add("wait"); }
        });
        Await.until(() -> events.contains("connected"));
    }

    @After
    public void close() throws IOException {
        // The app side is disconnected before the device closes, and the RxJava hooks are reset
        // last.
        connection.disconnect();
        device.close();
        RxJavaPlugins.reset();
    }

    /** The next frame the app sent, as the device read it. */
    private byte[] sent() throws InterruptedException {
        byte[] frame = device.received.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing sent", frame);
        return frame;
    }

    @Test
    public void connectsToTheLoopbackDeviceAndReportsItsDisconnect() throws Exception {
        assertEquals(Arrays.asList("connecting", "connected"), events);
        assertTrue(connection.isConnected());
        assertEquals(ConnectionState.CONNECTED, connection.getConnectionState());
        assertEquals("AceTarget", connection.getName());
        // A connection on which connect() was never called reports not connected, even with the
        // device reachable.
        assertFalse(new DeviceConnection(ConnectionType.Wifi, "AceTarget", device.getAddress()).isConnected()); // not yet connecting

        // The device closes its end, and the connection must notice and report it without any call
        // from the test.
        device.close();
        Await.until(() -> events.contains("disconnected"));
        assertFalse(connection.isConnected());
        assertEquals(ConnectionState.DISCONNECTED, connection.getConnectionState());
    }

    @Test
    public void commandFramesCarryLengthAndUnseededChecksum() throws Exception {
        connection.sendAmmoIndex(3);
        connection.sendMode(SystemMode.Arcade);
        // 0x85 + 5 + 'Z' + 3 = 0xE7; 0x85 + 6 + 'm' + 1 + 1 = 0xFA
        assertArrayEquals(new byte[]{(byte) 0x85, 5, 'Z', 3, (byte) 0xE7}, sent());
        // The same layout for 'm': 0x85 = 133, plus 6 gives 139, plus 'm' (109) gives 248, plus 1
        // + 1 gives 250 = 0xFA.
        assertArrayEquals(new byte[]{(byte) 0x85, 6, 'm', 1, 1, (byte) 0xFA}, sent());
        // The device's 'm' report of the mode now in force
        Await.until(() -> {
            try {
                // isArcade throws NullPointerException until the device's mode report has arrived,
                // so the poll counts that as not yet.
                return connection.isArcade();
            } catch (NullPointerException notYet) {
                return false;
            }
        });
    }

    @Test
    public void versionReplyReachesTheListenerAndIsCachedPerFile() throws Exception {
        List<String> versions = new CopyOnWriteArrayList<>();
        ResultListener listener = new ResultListener() {
            // The callers read the version in onFailure and errors in onSuccess.
            public void onSuccess(int file, String err) { versions.add(file + " err " + err); }
            public void onFailure(int file, String version) { versions.add(file + ":" + version); }
        };
        connection.readVersionFromDevice(1, listener);
        // 0x85 + 5 + 'V' + 1 = 133 + 5 + 86 + 1 = 225 = 0xE1.
        assertArrayEquals(new byte[]{(byte) 0x85, 5, 'V', 1, (byte) 0xE1}, sent());
        Await.until(() -> versions.size() == 1);

        connection.readVersionFromDevice(1, listener);
        connection.sendAmmoIndex(1);
        // Both answers are already in the list with no wait, so the cached second answer came back
        // before sendAmmoIndex returned.
        assertEquals(Arrays.asList("1:1.00", "1:1.00"), versions);
        // The device reads frames in order, so the next frame being the 'Z' of sendAmmoIndex shows
        // that no second 'V' request went out.
        assertEquals('Z', sent()[2]); // the cached read sent nothing
    }

    @Test
    public void statusAndGameReportsAreParsedForTheirListeners() throws Exception {
        TargetSystemStatus[] status = new TargetSystemStatus[1];
        connection.queryPowerStatus(new TargetStatusListener() {
            public void onMessage(String message) { events.add(message); }
            public void onTargetStatus(TargetSystemStatus s) { status[0] = s; }
        });
        Await.until(() -> status[0] != null);
        assertEquals(4, status[0].getTotalTargetNumber()); // 3 targets and 1 moving target
        assertEquals(2, status[0].getCoinDeviceNumber());
        // The head of the moving-target queue is 7.
        assertEquals(Integer.valueOf(7), status[0].getMovingTargets().peek());

        List<GameStatusReport> reports = new CopyOnWriteArrayList<>();
        GameStatusListener game = new GameStatusListener() {
            public void onMessage(String message) { events.add(message); }
            public void onGameStatus(GameStatusReport r) { reports.add(r); }
        };
        connection.startGame(5, game); // STOP has no settings to start with
        // The test checks this message right after the call, so it comes back before startGame
        // returns.
        assertTrue(events.contains("no settings for game mode 5"));
        connection.startGame(1, game);
        // The default whack-a-mole setting has 3 rounds: hit, hit, miss, then the game stops.
        Await.until(() -> reports.size() == 3);
        assertEquals("WHACK_A_MOLE 1/0", reports.get(0).getGameMode() + " " + reports.get(0).getHit() + "/" + reports.get(0).getMiss());
        GameStatusReport last = reports.get(2);
        // The final report carries mode STOP, 2 hits, 1 miss and a score of 200.
        assertEquals("STOP 2/1 200", last.getGameMode() + " " + last.getHit() + "/" + last.getMiss() + " " + last.getScore());
    }

    @Test
    public void queriesAfterDisconnectReportOnceAndStop() throws Exception {
        device.close();
        Await.until(() -> events.contains("disconnected"));
        List<String> messages = new CopyOnWriteArrayList<>();
        connection.queryGameSetting(new BatteryListener() {
            public void onMessage(String message) { messages.add("battery " + message); }
            public void onBattery(Battery battery) { messages.add("battery " + battery); }
        });
        connection.readVersionFromDevice(2, new ResultListener() {
            public void onSuccess(int file, String err) { messages.add("version " + err); }
            public void onFailure(int file, String version) { messages.add("version " + version); }
        });
        connection.initGameMode(new ConnectionCallback() {
            public void onConnected() { messages.add("modes connected"); }
            public void onDisconnected() { messages.add("modes disconnected"); }
        });
        // Advancing the TestScheduler fires any reply timeouts, and idling the looper runs the
        // callbacks posted to the main thread. The exact list then proves that each query reported
        // the disconnect once and never again.
        clock.advanceTimeBy(5, TimeUnit.SECONDS); // past every reply timeout
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("battery connection is disconnected",
                "version connection is disconnected", "modes disconnected"), messages);
    }
}
