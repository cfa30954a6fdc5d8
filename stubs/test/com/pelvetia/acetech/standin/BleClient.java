package com.pelvetia.acetech.standin;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.scan.BackgroundScanner;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.List;

import io.reactivex.Observable;

/**
 * Stand-in for RxAndroidBle's RxBleClient (what MyApplication gets from RxBleClient.create under
 * Robolectric, through {@link ShadowRxBleClient}): the Bluetooth adapter with the devices in
 * range. A scan reports each device in range once a second until it is disposed; getBleDevice
 * gives the device of a MAC address, in range or not, so its connection state is kept.
 * <p>
 * In range at first: a chronograph and a target, named as model.DeviceModels names them ("lighter
 * bt", which gives its key in its advert, and "iTarget", which is paired by asking for its key).
 */
public class BleClient extends RxBleClient {
    public static final String CHRONOGRAPH_MAC = "02:00:00:00:00:01";
    public static final String TARGET_MAC = "02:00:00:00:00:02";
    private static BleClient instance;

    private final Map<String, BleDevice> devices = new ConcurrentHashMap<>();
    private final List<BleDevice> inRange = new CopyOnWriteArrayList<>();

    public static synchronized BleClient getInstance() {
        if (instance == null) {
            instance = new BleClient();
        }
        return instance;
    }

    /** A new adapter with the two devices in range (each test starts from one). */
    public static synchronized BleClient reset() {
        instance = null;
        return getInstance();
    }

    private BleClient() {
        add(new BleDevice("lighter bt", CHRONOGRAPH_MAC, false, new byte[]{0x15, 0x2A, 0x01, 0x02}, 0x15, 0x2A));
        add(new BleDevice("iTarget", TARGET_MAC, true, new byte[]{0x30, 0x31, 0x01, 0x03}, 0x5C, 0x61));
    }

    public void add(BleDevice device) {
        devices.put(device.getMacAddress(), device);
        inRange.add(device);
    }

    /** The device leaves range: scans no longer report it. */
    public void remove(BleDevice device) {
        inRange.remove(device);
    }

    public BleDevice device(String macAddress) {
        return devices.get(macAddress);
    }

    @Override
    public RxBleDevice getBleDevice(String macAddress) {
        BleDevice device = devices.get(macAddress);
        if (device == null) {
            throw new IllegalArgumentException("no device " + macAddress);
        }
        return device;
    }

    @Override
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        return Observable.interval(0, 1, TimeUnit.SECONDS)
                .flatMapIterable(tick -> inRange)
                .map(BleDevice::scanResult);
    }

    @Override
    public State getState() {
        return State.READY;
    }

    @Override
    public Set<RxBleDevice> getBondedDevices() {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public BackgroundScanner getBackgroundScanner() {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public Observable<State> observeStateChanges() {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public boolean isScanRuntimePermissionGranted() {
        return true;
    }

    @Override
    public String[] getRecommendedScanRuntimePermissions() {
        return new String[0];
    }
}
