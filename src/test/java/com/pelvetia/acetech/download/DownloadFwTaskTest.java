package com.pelvetia.acetech.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvetia.acetech.device2.ConnectionType;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceStateListener;
import com.pelvetia.acetech.firmware.FirmwareInfo;
import com.pelvetia.acetech.standin.Await;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadFwTaskTest {
    private ServerSocket server;
    private DeviceConnection device;

    @After
    public void close() throws IOException {
        device.disconnect();
        server.close();
    }

    /** A Wi-Fi row as FwRepository stores it has no URL: the stored file goes to the target as it is. */
    @Test
    public void aStoredFirmwareFileIsSentWithoutDownloading() throws Exception {
        server = Await.loopbackServer();
        CountDownLatch connected = new CountDownLatch(1);
        device = new DeviceConnection(ConnectionType.Wifi, "\"AceTarget\"", server.getInetAddress().getHostAddress());
        device.connect(null, new DeviceStateListener() {
            public void onConnecting(DeviceConnection d) {}
            public void onConnected(DeviceConnection d) { connected.countDown(); }
            public void onDisconnected(DeviceConnection d) {}
            public void onConnectFailed(DeviceConnection d) {}
            public void onWaitForConnect(DeviceConnection d) {}
        });
        Socket target = server.accept();
        target.setSoTimeout(20000);
        assertTrue(connected.await(20, TimeUnit.SECONDS));

        File bin = File.createTempFile("firmware", ".bin");
        bin.deleteOnExit();
        Files.write(bin.toPath(), new byte[300]);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DownloadFwTaskInterface callback = new DownloadFwTaskInterface() {
            public void onDownloadStarted() {}
            public void onDownloadFinished() {}
        };
        new DownloadFwTask(callback, activity, device).execute(new FirmwareInfo("AceTarget", "", "1.0.1", 2, bin.getPath()));

        DataInputStream fromApp = new DataInputStream(target.getInputStream());
        Await.until(() -> {
            try {
                return fromApp.available() != 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(0x85, fromApp.readUnsignedByte());
        byte[] frame = new byte[fromApp.readUnsignedByte() - 2];
        fromApp.readFully(frame);
        // upgrade command: 'W', file select, length (little-endian), then the checksum
        assertArrayEquals(new byte[]{0x57, 2, 44, 1, 0, 0}, Arrays.copyOf(frame, 6));
    }
}
