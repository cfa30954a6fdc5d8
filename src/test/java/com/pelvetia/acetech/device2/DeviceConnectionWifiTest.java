package com.pelvetia.acetech.device2;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * DeviceConnection over Wi-Fi, through the OkSocket replacement, to a device stand-in listening on
 * a loopback address at the port the code names.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionWifiTest {
    private final TestScheduler clock = new TestScheduler();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private Socket device;
    private DataInputStream fromApp;
    private DeviceConnection connection;

    @Before
    public void connect() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // Any address in 127/8 is loopback: a random one keeps parallel runs off each other's port.
        Random random = new Random();
        for (int i = 0; server == null; i++) {
            try {
                server = new ServerSocket();
                server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0,
                        (byte) (1 + random.nextInt(250)), (byte) (1 + random.nextInt(250))}), 58918));
            } catch (IOException e) {
                server = null;
                if (i > 20) throw e;
            }
        }
        server.setSoTimeout(5000);
        connection = new DeviceConnection(ConnectionType.Wifi, "\"iTarget\"", server.getInetAddress().getHostAddress());
        connection.connect(null, new DeviceStateListener() {
            public void onConnecting(DeviceConnection d) { events.add("connecting"); }
            public void onConnected(DeviceConnection d) { events.add("connected"); }
            public void onDisconnected(DeviceConnection d) { events.add("disconnected"); }
            public void onConnectFailed(DeviceConnection d) { events.add("failed"); }
            public void onWaitForConnect(DeviceConnection d) { events.add("wait"); }
        });
        device = server.accept();
        device.setSoTimeout(5000);
        fromApp = new DataInputStream(device.getInputStream());
        await(() -> events.contains("connected"));
    }

    @After
    public void close() throws IOException {
        connection.disconnect();
        server.close();
        RxJavaPlugins.reset();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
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

    /** Reads one frame as the app sent it: 0x85, total length, body, checksum. */
    private byte[] readFrame() throws IOException {
        byte[] header = new byte[2];
        fromApp.readFully(header);
        byte[] frame = Arrays.copyOf(header, header[1]);
        fromApp.readFully(frame, 2, header[1] - 2);
        return frame;
    }

    /** Sends a device frame: 0x85, total length, payload, checksum of the bytes before it. */
    private void reply(int... payload) throws IOException {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0x85;
        frame[1] = (byte) frame.length;
        for (int i = 0; i < payload.length; i++) frame[i + 2] = (byte) payload[i];
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] += frame[i];
        OutputStream out = device.getOutputStream();
        out.write(frame);
        out.flush();
    }

    @Test
    public void connectsToTheLoopbackDeviceAndReportsItsDisconnect() throws Exception {
        assertEquals(Arrays.asList("connecting", "connected"), events);
        assertTrue(connection.isConnected());
        assertEquals(ConnectionState.CONNECTED, connection.getConnectionState());
        assertEquals("iTarget", connection.getName());

        device.close();
        await(() -> events.contains("disconnected"));
        assertFalse(connection.isConnected());
        assertEquals(ConnectionState.DISCONNECTED, connection.getConnectionState());
    }

    @Test
    public void commandFramesCarryLengthAndUnseededChecksum() throws Exception {
        connection.sendAmmoIndex(3);
        connection.sendMode(SystemMode.Arcade);
        // 0x85 + 5 + 'Z' + 3 = 0xE7; 0x85 + 6 + 'm' + 1 + 1 = 0xFA
        assertArrayEquals(new byte[]{(byte) 0x85, 5, 'Z', 3, (byte) 0xE7}, readFrame());
        assertArrayEquals(new byte[]{(byte) 0x85, 6, 'm', 1, 1, (byte) 0xFA}, readFrame());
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
        assertArrayEquals(new byte[]{(byte) 0x85, 5, 'V', 1, (byte) 0xE1}, readFrame());
        reply('V', '2', '.', '0', '5');
        await(() -> versions.size() == 1);

        connection.readVersionFromDevice(1, listener);
        connection.sendAmmoIndex(1);
        assertEquals(Arrays.asList("1:2.05", "1:2.05"), versions);
        assertEquals('Z', readFrame()[2]); // the cached read sent nothing
    }

    @Test
    public void statusAndGameReportsAreParsedForTheirListeners() throws Exception {
        TargetSystemStatus[] status = new TargetSystemStatus[1];
        connection.queryPowerStatus(new TargetStatusListener() {
            public void onMessage(String message) { events.add(message); }
            public void onTargetStatus(TargetSystemStatus s) { status[0] = s; }
        });
        readFrame();
        reply('u', 3, 1, 2, 7); // 3 targets, 1 moving target (id 7), 2 coin devices
        await(() -> status[0] != null);
        assertEquals(4, status[0].getTotalTargetNumber());
        assertEquals(2, status[0].getCoinDeviceNumber());
        assertEquals(Integer.valueOf(7), status[0].getMovingTargets().peek());

        GameStatusReport[] report = new GameStatusReport[1];
        connection.startGame(1, new GameStatusListener() {
            public void onMessage(String message) { events.add(message); }
            public void onGameStatus(GameStatusReport r) { report[0] = r; }
        });
        assertEquals((byte) 0x85, readFrame()[0]);
        // mode 1, 5 hits, 2 misses, 1 bad, score 300 (LE 16 bit), time 10000 (LE 24 bit)
        reply('L', 1, 5, 2, 1, 0x2C, 0x01, 0x10, 0x27, 0x00);
        await(() -> report[0] != null);
        assertEquals("GameStatusReport> gameMode:WHACK_A_MOLE, hit:5, miss:2, bad:1, score:300, time:10000",
                report[0].toString());
    }

    @Test
    public void queriesAfterDisconnectReportOnceAndStop() throws Exception {
        device.close();
        await(() -> events.contains("disconnected"));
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
        clock.advanceTimeBy(5, TimeUnit.SECONDS); // past every reply timeout
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("battery connection is disconnected",
                "version connection is disconnected", "modes disconnected"), messages);
    }
}
