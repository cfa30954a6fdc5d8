/*
 * Runs DeviceConnection against the BleClient that MyApplication.getSdk returns. Its BleDevice
 * objects queue every frame the app writes in written and can push notifications such as a shot or
 * a new battery level. connect() builds a connection from a device's scan result and logs each
 * state callback as a word in events. listen() installs the data callback, which logs into data,
 * and idles the main looper so the notification setup runs. Both lists are CopyOnWriteArrayList so
 * callbacks can append while Await.until reads them in its polling. frame() rebuilds a complete
 * expected frame, checksum included, so written bytes can be compared whole.
 */
package com.pelvetia.acetech.device2;

import static org.junit.Assert.*;

import android.content.Context;

import com.pelvetia.acetech.MyApplication;
import com.pelvetia.acetech.db.DeviceDao;
import com.pelvetia.acetech.record.RecordItem;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.BleClient;
import com.pelvetia.acetech.standin.BleDevice;
import com.trello.rxlifecycle3.LifecycleProvider;
import com.trello.rxlifecycle3.LifecycleTransformer;
import com.trello.rxlifecycle3.RxLifecycle;
import com.trello.rxlifecycle3.android.ActivityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * DeviceConnection over BLE against the RxBleClient stand-in that MyApplication gets: the frames
 * it writes (0xAA, length, command, data, checksum seeded with the pairing key) and the
 * notifications it parses.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionBleTest {
    /**
     * 0x15 + 0x2A = 0x3F (63). This value is added into every checksum the chronograph frames
     * carry.
     */
    private static final int CHRONO_SEED = 0x15 + 0x2A; // the key in the chronograph's advert
    private final Context context = RuntimeEnvironment.getApplication();
    private final BleClient client = (BleClient) MyApplication.getSdk();
    private final BleDevice chrono = client.device(BleClient.CHRONOGRAPH_MAC);
    private final BleDevice target = client.device(BleClient.TARGET_MAC);
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Object> data = new CopyOnWriteArrayList<>();
    /** The host's lifecycle, as the activity gives it (the connection ends when it is destroyed). */
    private final BehaviorSubject<ActivityEvent> lifecycle = BehaviorSubject.createDefault(ActivityEvent.RESUME);
    private final LifecycleProvider<ActivityEvent> host = new LifecycleProvider<ActivityEvent>() {
        public Observable<ActivityEvent> lifecycle() { return lifecycle.hide(); }
        public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) { return RxLifecycle.bindUntilEvent(lifecycle, event); }
        // This throws, so a test fails straight away if DeviceConnection uses this binding instead
        // of bindUntilEvent.
        public <T> LifecycleTransformer<T> bindToLifecycle() { throw new UnsupportedOperationException(); }
    };

    private DeviceConnection connect(BleDevice device) {
        DeviceConnection connection = new DeviceConnection(device.scanResult(), context);
        connection.connect(host, new DeviceStateListener() {
            public void onConnecting(DeviceConnection d) { events.add("connecting"); }
            public void onConnected(DeviceConnection d) { events.add("connected"); }
            public void onDisconnected(DeviceConnection d) { events.add("disconnected"); }
            public void onConnectFailed(DeviceConnection d) { events.add("failed"); }
            public void onWaitForConnect(DeviceConnection d) { events.add("wait"); }
        });
        return connection;
    }

    private void listen(DeviceConnection connection) {
        connection.setupDataNotification(new DeviceCallback() {
            public void onBulletReceived(RecordItem item) { data.add(item); }
            public void onStatusUpdate() { data.add("status"); }
            public void onFirmwareVersion(String version) { data.add("version " + version); }
            public void onReset() { data.add("reset"); }
        });
        ShadowLooper.idleMainLooper();
    }

    private static byte[] written(BleDevice device) throws InterruptedException {
        // Waits up to 20 s for the next frame. A null result means nothing was written in that
        // time.
        byte[] frame = device.written.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing written", frame);
        return frame;
    }

    /** 0xAA, total length, payload, then the sum of the bytes before it plus the seed. */
    private static byte[] frame(int seed, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) frame.length;
        int sum = 0xAA + frame.length + seed;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
            sum += payload[i];
        }
        // The sum can pass 255; the cast keeps only its low 8 bits.
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    @Test
    public void aKeyTheDeviceRefusesFailsTheConnection() throws Exception {
        // The key is saved before connecting so the connection sends it. The frame checked below
        // is 'K' with that pair and a zero seed.
        new DeviceDao(context).saveKey(BleClient.TARGET_MAC, 1, 2);
        connect(target);
        Await.until(() -> events.contains("disconnected")); // after the 2 s wait for an Ack
        // Comparing the whole list also proves that "connected" never fired before the failure.
        assertEquals(Arrays.asList("connecting", "failed", "disconnected"), events);
        assertArrayEquals(frame(0, 'K', 1, 2), written(target));
    }

    @Test
    public void chronographShotVersionAndStatusReachTheApp() throws Exception {
        DeviceConnection connection = connect(chrono);
        Await.until(() -> events.contains("connected"));
        listen(connection);

        chrono.shoot(250.0);
        Await.until(() -> !data.isEmpty());
        // A shot at 250.0 arrives as speed 25000, so the item carries the speed in hundredths
        // (250.0 × 100). remove(0) empties data again so the later waits see only new entries.
        assertEquals(25000, ((RecordItem) data.remove(0)).getSpeed());

        List<String> versions = new CopyOnWriteArrayList<>();
        // The roles are swapped: the version comes through onFailure and an error through
        // onSuccess.
        connection.readVersionOf(1, new ResultListener() {
            public void onSuccess(int file, String err) { versions.add("err " + err); }
            public void onFailure(int file, String version) { versions.add(file + ":" + version); }
        });
        // The wait needs both the listener answer and the onFirmwareVersion data callback, since a
        // version reply reaches both.
        Await.until(() -> versions.size() == 1 && data.contains("version 1.02"));
        assertEquals("1:1.02", versions.get(0));

        // The device answers the info request with its status one ammo slot at a time, and the
        // app asks for each slot in turn until it has the table of both units.
        connection.refreshDeviceInfo();
        // Each reply fills one slot, so the wait ends once the last slot checked, row 4 column 1,
        // is non-zero. Each row is a pair of ints.
        Await.until(() -> connection.getUnitAmmoTable()[4][1] != 0);
        assertArrayEquals(new int[]{450, 53}, connection.getUnitAmmoTable()[0]);
        connection.setUnit(1);
        Await.until(() -> connection.getUnitAmmoTable()[4][1] != 0);
        // After setUnit(1) the test expects row 4 to hold the other unit's values, {300, 4000}.
        assertArrayEquals(new int[]{300, 4000}, connection.getUnitAmmoTable()[4]);
        assertEquals(4, connection.getBattery());
        assertFalse(connection.isLowBattery());

        // The new level reaches the connection only as a notification, so the value is polled
        // until it changes.
        chrono.setBattery(1); // the device reports its new level
        Await.until(() -> connection.getBattery() == 1);
        assertTrue(connection.isLowBattery());

        // Frames from the steps above are still queued, so they are dropped first; otherwise
        // written() would return an older frame, not the status frame.
        chrono.written.clear();
        connection.setGreenLight();
        byte[] status = written(chrono);
        // The 9 bytes are 0xAA, 9, 'S', five data bytes and the checksum.
        assertEquals(9, status.length);
        assertEquals(0x04, status[4]); // green on, red off
        // The bytes the test does not fix are read back from the frame itself. Adding signed bytes
        // and casting to byte still gives the same low 8 bits as an unsigned sum.
        assertEquals((byte) (0xAA + 9 + 'S' + status[3] + 0x04 + status[5] + status[6] + status[7] + CHRONO_SEED), status[8]);
    }

    @Test
    public void targetReportsItsSystemStatusOverNotifications() {
        // Unlike the pair 1, 2 in the first test, this pair is expected to be accepted, so the
        // connection reaches "connected".
        new DeviceDao(context).saveKey(BleClient.TARGET_MAC, 0x5C, 0x61);
        DeviceConnection connection = connect(target);
        Await.until(() -> events.contains("connected"));
        listen(connection);

        TargetSystemStatus[] status = new TargetSystemStatus[1];
        connection.queryPowerStatus(new TargetStatusListener() {
            public void onMessage(String message) { events.add(message); }
            public void onTargetStatus(TargetSystemStatus s) { status[0] = s; }
        });
        Await.until(() -> status[0] != null);
        assertEquals(1, status[0].getScoreBoard());
        assertEquals(4, status[0].getTotalTargetNumber());
    }
}
