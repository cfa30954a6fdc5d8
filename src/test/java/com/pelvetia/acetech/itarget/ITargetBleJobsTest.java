package com.pelvetia.acetech.itarget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.MainActivity;
import com.pelvetia.acetech.MyApplication;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.standin.Await;
import com.pelvetia.acetech.standin.BleClient;
import com.pelvetia.acetech.standin.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The target system's jobs that the code routes to an iTarget over BLE, from MainActivity, against
 * the BLE stand-in: the app has paired with the target (3 targets, 1 moving target, a scoreboard,
 * no iTracer) and shows the game setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ITargetBleJobsTest {
    private BleDevice target;
    private DeviceConnection connection;
    private MainActivity activity;

    @Before
    public void connect() {
        DeviceManager devices = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        devices.getDevices().clear(); // none left from an earlier test's adapter
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        target = ((BleClient) MyApplication.getSdk()).device(BleClient.TARGET_MAC);
        devices.updateDevice(target.scanResult()); // the scan reports the target
        activity.selectPage(index(devices)); // tapped: the app pairs with it and connects
        Await.until(() -> devices.getCurrentDevice() != null && devices.getCurrentDevice().isConnected()
                && fragment("RECORD") != null); // the blank model prefix matches every device
        connection = devices.getCurrentDevice();
        activity.selectPage(index(devices)); // the connected target tapped again: its game setup
        Await.until(() -> fragment("ITargetGameSetupFragment") != null && fragment("ITargetGameSetupFragment").isResumed());
        long[] lastWrite = {System.currentTimeMillis()}; // the connection reads the ammo table (as the blank prefix makes every model a chronograph)
        Await.until(() -> (target.written.poll() != null ? lastWrite[0] = System.currentTimeMillis() : lastWrite[0]) < System.currentTimeMillis() - 500);
    }

    private static int index(DeviceManager devices) {
        for (int i = 0; i < devices.getDeviceCount(); i++) {
            if (devices.getDevice(i).getName().equals("iTarget")) return i;
        }
        return -1;
    }

    @After
    public void close() {
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentDevice(null);
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getDevices().clear();
        connection.disconnect();
        RxJavaPlugins.reset();
    }

    private Fragment fragment(String tag) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The command and data of the next frame the app writes with this command (blank: length 3). */
    private byte[] written(int command) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            byte[] f = target.written.poll(10, TimeUnit.MILLISECONDS);
            if (f != null && (command == 0 ? f.length == 3 : f.length > 3 && f[2] == command)) {
                return Arrays.copyOfRange(f, 2, f.length - 1);
            }
            assertTrue("nothing written: " + command, System.currentTimeMillis() < end);
        }
    }

    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static int image(View view, int id) {
        return Shadows.shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private ListView systemSettings() {
        activity.findViewById(R.id.itarget_setup).performClick();
        ListView menu = fragment("ITargetSystemSettingFragment").requireView().findViewById(R.id.menu_listview);
        Await.until(() -> menu.getOnItemClickListener() != null); // version read
        return menu;
    }

    @Test
    public void targetSetupAdjustsAndSetsTargetAndMovingIdsOnTheGrid() throws Exception {
        click(systemSettings(), 0); // target setup
        ListView setup = fragment("TargetSetupFragment").requireView().findViewById(R.id.menu_listview);
        target.written.clear();
        click(setup, 0); // auto adjustment
        written(0);

        click(setup, 1); // set target ID: the device is asked to acknowledge the ids set
        GridView ids = fragment("CallIDFragment").requireView().findViewById(R.id.targets);
        Await.until(() -> ids.getAdapter().getCount() == 4);
        target.takeTargetId(2);
        Await.until(() -> image(cell(ids, 1), R.id.targetImg) == R.drawable.itarget_org);
        assertEquals(R.drawable.target_green, image(cell(ids, 0), R.id.targetImg));
        target.takeTargetId(5); // a new target joins
        Await.until(() -> ids.getAdapter().getCount() == 5);
        assertEquals(R.drawable.itarget_org, image(cell(ids, 4), R.id.targetImg));
        activity.getSupportFragmentManager().popBackStackImmediate();

        click(setup, 2); // set moving ID
        GridView moving = fragment("SetTargetIDFragment").requireView().findViewById(R.id.targets);
        Await.until(() -> moving.getAdapter().getCount() == 4);
        target.written.clear();
        moving.performItemClick(cell(moving, 2), 2, 2);
        assertArrayEquals(new byte[]{'Z', 3}, written('Z'));
        assertEquals(R.drawable.itarget_org, image(cell(moving, 2), R.id.targetImg));
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertArrayEquals(new byte[]{'M', 88}, written('M'));
    }

    @Test
    public void iTracerPairingBindsTheUnitWhileItsDialogWaitsFlashesItAndBindsTheScu() throws Exception {
        ListView menu = systemSettings();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        click(menu, 1); // iTracer pairing
        ListView pairing = fragment("ITargetSetupFragment").requireView().findViewById(R.id.menu_listview);
        click(pairing, 0); // unit bind
        assertArrayEquals(new byte[]{'U', 1}, written('U'));
        assertTrue(fragment("Wait4ConnectDialogFragment").isVisible());
        clock.advanceTimeBy(11, TimeUnit.SECONDS); // the wait ends
        assertArrayEquals(new byte[]{'U', 0}, written('U'));
        assertNull(fragment("Wait4ConnectDialogFragment"));

        ToggleButton flash = pairing.getAdapter().getView(1, null, pairing).findViewById(R.id.sw);
        flash.setChecked(true);
        assertArrayEquals(new byte[]{'D', 1}, written('D'));
        flash.setChecked(false);
        assertArrayEquals(new byte[]{'D', 0}, written('D'));

        click(pairing, 2); // SCU bind
        assertArrayEquals(new byte[]{'B', 1}, written('B'));
        assertTrue(fragment("Wait4ConnectDialogFragment").isVisible());
    }

    @Test
    public void systemStatusShowsTheAccessoriesFoundAndTheTargetCount() {
        activity.findViewById(R.id.itarget_info).performClick();
        ListView rows = fragment("SystemStatusFragment").requireView().findViewById(R.id.menu_listview);
        Await.until(() -> rows.getAdapter().getCount() == 5);
        int[] status = new int[5];
        for (int i = 0; i < 5; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            status[i] = i == 1 ? 0 : image(row, R.id.status);
        }
        // scoreboard, moving target: found; iTracer unit and SCU: not
        assertArrayEquals(new int[]{R.drawable.checkmark, 0, R.drawable.checkmark, R.drawable.cross, R.drawable.cross}, status);
        assertEquals("4", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.number)).getText().toString());
    }
}
