/*
 * Runs Bluetooth LE scans through RxAndroidBle for an activity and reports recognised devices back
 * to it. startScan binds the activity as the ScanCallback when it implements that interface. It
 * then subscribes to a balanced, all-matches scan that is bound until the activity's PAUSE event,
 * with results delivered on the main thread. A result whose advertised name maps to a model is
 * passed to DeviceManager, and the index it returns chooses between onDeviceFound and
 * onUnknownDevice. Disposing the subscription runs clearSubscription, which reports onScanStopped
 * and forgets the callback and the subscription; one shared instance comes from Companion.
 */
package com.pelvetia.acetech.ble;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelvetia.acetech.MyApplication;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.model.DeviceModels;
import com.pelvetia.acetech.util.ScanErrorHandler;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BleScanner {

    private static final String TAG = BleScanner.class.getSimpleName();

    /**
     * Holds the lazily created shared scanner; the Context given to the first getInstance call is
     * the one that builds it.
     */
    public static final Companion companion = new Companion(null);

    private final RxBleClient client;

    /**
     * Set by startScan and set back to null by clearSubscription when the scan is disposed.
     */
    private Disposable scanSubscription;

    private final DeviceManager bleManager;

    /**
     * Activity to notify for the current scan, or null when it does not implement ScanCallback or
     * the scan has been disposed.
     */
    private ScanCallback callback;

    public interface ScanCallback {
        void onBluetoothUnavailable();

        /**
         * index is the non-negative value DeviceManager.updateDevice returned for the scan result.
         */
        void onDeviceFound(int index);

        void onScanStopped();

        /**
         * Called when a result passes the model-name check but DeviceManager returns a negative
         * index.
         */
        void onUnknownDevice();
    }

    public static final class Companion extends SingletonHolder<BleScanner, Context> {
        private Companion() {
            // ScannerFactory is invoked once, on the first getInstance call, to build the scanner.
            super(ScannerFactory.instance);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The app's one scanner, as companion.getInstance gives it.
     */
    public static BleScanner getInstance(Context context) {
        return companion.getInstance(context);
    }

    /**
     * Both collaborators are fetched once here; client is the RxBleClient that
     * MyApplication.getSdk returns.
     */
    private BleScanner(Context context) {
        this.bleManager = DeviceManager.getInstance(context);
        this.client = MyApplication.getSdk();
    }

    public BleScanner(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * Static bridges from the anonymous Rx callbacks in startScan to the private handlers of the
     * given scanner.
     */
    public static final void onScanResult(BleScanner scanner, ScanResult scanResult, RxAppCompatActivity activity) {
        scanner.handleScanResult(scanResult, activity);
    }

    public static final void onScanError(BleScanner scanner, Throwable throwable, RxAppCompatActivity activity) {
        scanner.handleScanFailure(throwable, activity);
    }

    public static final void onScanFinished(BleScanner scanner) {
        scanner.clearSubscription();
    }

    /**
     * If the activity does not implement ScanCallback, the scan reports to no callback.
     */
    public final void startScan(final RxAppCompatActivity activity) {
        // Disposing the previous scan first runs its clearSubscription, so the old callback gets
        // onScanStopped before the new activity is bound.
        stopScan();

        this.callback = null;
        if (activity instanceof ScanCallback) {
            this.callback = (ScanCallback) activity;
        }

        // The scan ends at the activity's PAUSE event, and observeOn puts every result, error and
        // callback on the main thread.
        this.scanSubscription = client.scanBleDevices(new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()
         ).compose(activity.bindUntilEvent(ActivityEvent.PAUSE))
                 .observeOn(AndroidSchedulers.mainThread())
                 .doOnDispose( new Action() {
                     @Override
                     public final void run() {
                         // Runs when the subscription is disposed, for example through stopScan,
                         // and clears the callback and subscription.
                         BleScanner.onScanFinished(BleScanner.this);
                     }
                 }).subscribe(new Consumer<ScanResult>() {
                                   @Override
                                   public final void accept(ScanResult scanResult) {
                                       BleScanner.onScanResult(BleScanner.this, scanResult, activity);
                                   }
                               },
                         new Consumer<Throwable>() {
                             @Override
                             public final void accept(Throwable throwable) {
                                 BleScanner bleScanner = BleScanner.this;
                                 BleScanner.onScanError(bleScanner, throwable, activity);
                             }
                         });
    }

    /**
     * Tells the callback that startScan set, if any, and lets it go. Dropping the reference makes a
     * later stopScan do nothing.
     */
    private final void clearSubscription() {
        ScanCallback scanCallback = this.callback;
        this.callback = null;
        if (scanCallback != null) {
            scanCallback.onScanStopped();
        }
        this.scanSubscription = null;
    }

    /**
     * Every failure is logged. Only BleScanException errors are passed on: reason code 1 goes to
     * onBluetoothUnavailable and others to ScanErrorHandler. Any other throwable is only logged.
     */
    private final void handleScanFailure(Throwable throwable, RxAppCompatActivity activity) {
        String tag = TAG;
        Log.e(tag, "onScanFailure:" + throwable.getMessage());
        throwable.printStackTrace();

        if (throwable instanceof BleScanException) {
            BleScanException bleError = (BleScanException) throwable;
            if (bleError.getReason() == BleScanException.BLUETOOTH_DISABLED) {
                if (this.callback != null) {
                    this.callback.onBluetoothUnavailable();
                }
            } else {
                ScanErrorHandler.handle(activity, bleError);
            }
        }
    }

    private final void handleScanResult(ScanResult scanResult, RxAppCompatActivity activity) {
        if (scanResult == null) {
            return;
        }
        // A result with an unrecognised name is dropped before DeviceManager sees it.
        if (!isKnownDevice(scanResult)) {
            return;
        }

        // DeviceManager is updated even when no callback is bound; only the notification depends
        // on the callback.
        int updateDevice = this.bleManager.updateDevice(scanResult);
        if (this.callback == null) {
            return;
        }
        if (updateDevice >= 0) {
            ScanCallback scanCallback = this.callback;
            scanCallback.onDeviceFound(updateDevice);
        } else {
            ScanCallback scanCallback2 = this.callback;
            scanCallback2.onUnknownDevice();
        }
    }

    private final boolean isKnownDevice(ScanResult scanResult) {
        DeviceModels.Companion models = DeviceModels.Companion;
        RxBleDevice device = scanResult.getBleDevice();
        // TextUtils.isEmpty is true for both null and empty, so a device with no mapped model name
        // is rejected.
        return !TextUtils.isEmpty(models.findModelName(device.getName()));
    }

    public final void stopScan() {
        Disposable subscription = this.scanSubscription;
        // Does nothing when no scan is held; dispose fires doOnDispose and with it
        // clearSubscription.
        if (subscription != null) {
            subscription.dispose();
        }
    }
}
