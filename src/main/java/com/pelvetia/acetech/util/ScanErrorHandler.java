package com.pelvetia.acetech.util;

import android.widget.Toast;

import com.pelvetia.acesoft.R;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

/**
 * Tells the user why a BLE scan could not run. BleScanner passes every reason but
 * BLUETOOTH_DISABLED, which the activity handles by asking to turn Bluetooth on.
 */
public final class ScanErrorHandler {

    private ScanErrorHandler() {
    }

    public static void handle(RxAppCompatActivity activity, BleScanException exception) {
        String text;
        switch (exception.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                text = activity.getString(R.string.scan_error_bluetooth_not_available);
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                text = activity.getString(R.string.scan_error_location_permission);
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                text = activity.getString(R.string.scan_error_location_services);
                break;
            default:
                text = activity.getString(R.string.scan_error, exception.getReason());
                break;
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
