package com.pelvetia.acetech.itarget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.device2.ConnectionType;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.device2.DeviceStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * One game on a Wi-Fi device stand-in on loopback: ITargetActivity starts it with the mode's
 * settings, shows them on the running screen, and stops it when the activity goes.
 */
@RunWith(RobolectricTestRunner.class)
public class ITargetActivityTest {
    private final TestScheduler clock = new TestScheduler();
    private ServerSocket server;
    private Socket device;
    private DataInputStream fromApp;
    private DeviceConnection connection;

    @Before
    public void connect() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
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
        connection = new DeviceConnection(ConnectionType.Wifi, "AceTarget", server.getInetAddress().getHostAddress());
        connection.connect(null, new DeviceStateListener() {
            public void onConnecting(DeviceConnection d) { }
            public void onConnected(DeviceConnection d) { }
            public void onDisconnected(DeviceConnection d) { }
            public void onConnectFailed(DeviceConnection d) { }
            public void onWaitForConnect(DeviceConnection d) { }
        });
        device = server.accept();
        device.setSoTimeout(5000);
        fromApp = new DataInputStream(device.getInputStream());
        await(connection::isConnected);
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentDevice(connection);
    }

    @After
    public void close() throws IOException {
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentDevice(null);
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

    private byte[] readFrame() throws IOException {
        byte[] header = new byte[2];
        fromApp.readFully(header);
        byte[] frame = Arrays.copyOf(header, header[1]);
        fromApp.readFully(frame, 2, header[1] - 2);
        return Arrays.copyOfRange(frame, 2, frame.length - 1);
    }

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

    private static String text(ITargetActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void runsAGameWithTheModesSettingsUntilTheDeviceStopsIt() throws Exception {
        // round 2, timeout 45 s, level 4, hostage 1, up time entry 2 (5 s), total time 45 s
        connection.updateGame(GameMode.SHOT_TIMER, 2, 45, 4, 1, 2, 45);
        ActivityController<ITargetActivity> controller = Robolectric.buildActivity(ITargetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ITargetActivity.class).putExtra("game_mode", 0)).setup();
        ITargetActivity activity = controller.get();

        assertArrayEquals(new byte[]{'X', 0, 4, 2, 1, 45, 0, 2}, readFrame());
        assertEquals(activity.getString(R.string.shot_timer), text(activity, R.id.title));
        assertEquals("2", text(activity, R.id.game_round_value));
        assertEquals("4", text(activity, R.id.game_level_value));
        assertEquals("1", text(activity, R.id.game_hostage_value));
        assertEquals("0045:00", text(activity, R.id.game_timeout_value));
        assertEquals(activity.getString(R.string.second_sufix, 5), text(activity, R.id.game_uptime_value));

        reply('L', 0, 0, 0, 0, 0, 0, 0, 0, 0); // running: the local timer starts
        await(() -> tick() && !text(activity, R.id.time_value).isEmpty());
        reply('L', 88, 0, 0, 0, 0, 0, 0xD2, 0x04, 0); // stopped after 1234 hundredths
        await(() -> !activity.findViewById(R.id.game_stop).isEnabled());
        assertEquals("0012:34", text(activity, R.id.time_value));
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        assertTrue(nameDialog.isShowing());

        controller.pause().stop().destroy();
        assertArrayEquals(new byte[]{'X', 88, 0, 0, 0, 0, 0, 0}, readFrame());
    }

    private boolean tick() {
        clock.advanceTimeBy(10, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        return true;
    }
}
