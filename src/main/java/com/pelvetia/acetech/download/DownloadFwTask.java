/*
 * Downloads a firmware image off the main thread and then sends it to the connected device, with a
 * progress dialog on screen. onPreExecute reports the start and posts creation of the dialog to
 * the main looper. doInBackground takes the first FirmwareInfo and either reads its stored data,
 * when its URL is empty, or fetches the URL over HTTP. onPostExecute then reports failure, or
 * stores the bytes on that FirmwareInfo and calls sendFirmware, which passes them to the device
 * through onConnectResult with a ProgressListener. The empty-download, device-error, completion
 * and exception paths each dismiss the dialog and call onDownloadFinished.
 */
package com.pelvetia.acetech.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.device2.ConnectListener;
import com.pelvetia.acetech.device2.ProgressListener;
import com.pelvetia.acetech.firmware.FirmwareInfo;
import com.pelvetia.acetech.network.HttpFetcher;

import app.dialog.PromptDialog;
import app.dialog.PromptDialogBuilder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadFwTask extends AsyncTask<FirmwareInfo, Integer, byte[]> {
    /**
     * Companion has no members; this is only its single instance.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Told when the task starts and when it finishes, so the caller can lock and unlock its own
     * UI.
     */
    private final DownloadFwTaskInterface callback;
    private final Context context;
    /**
     * Receives the firmware through onConnectResult; its isItarget result picks between the
     * "download" and "update" wording in every title and toast.
     */
    private final ConnectListener device;
    /**
     * Assigned only inside the runnable posted by onPreExecute; onPostExecute, sendFirmware and
     * the listener callbacks all dereference it.
     */
    private PromptDialog progressDialog;
    /**
     * Set in doInBackground and read on the main thread afterwards; the same object also receives
     * the downloaded bytes through setData.
     */
    private FirmwareInfo firmware;
    /**
     * Bound to the main looper, so the toasts and dialogs posted from the ProgressListener
     * callbacks run on the main thread whichever thread invokes those callbacks.
     */
    private final Handler handler;

    public DownloadFwTask(DownloadFwTaskInterface downloadFwTaskInterface, Context context, ConnectListener device) {
        Intrinsics.checkNotNullParameter(downloadFwTaskInterface, "downloadFwTaskInterface");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(device, "device");
        callback = downloadFwTaskInterface;
        this.context = context;
        this.device = device;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Does nothing, and calls no callback, when firmware or its loaded data is null; any exception
     * thrown here ends the task through the catch block.
     */
    private final void sendFirmware() {
        try {
            if (firmware != null) {
                byte[] bin = firmware.loadData();
                // Rounds up to whole pages: a 30-byte image gives (30 + 13) / 14 = 43 / 14 = 3
                // pages, the last one partly filled.
                if (bin != null) {
                    // number of 14-byte chunks to send
                    final int pageCount = (bin.length + 13) / 14;

                    progressDialog.setTitle(context.getString(device.isItarget() ? R.string.download_firmware : R.string.update_firmware));
                    // The sending string takes two integers, the current page and the total, and
                    // starts here at 0 of pageCount.
                    progressDialog.setMessage(String.format(context.getString(R.string.sending), 0, pageCount));
                    progressDialog.setProgress(0);
                    // pageCount is only the starting maximum; onProgress replaces it with the
                    // total the device reports.
                    progressDialog.setProgressMax(pageCount);

                    // From here the device drives the rest of the task through the listener:
                    // onProgress any number of times, then onError or onComplete.
                    device.onConnectResult(firmware, new ProgressListener() {
                        // The callback is notified and the dialog dismissed at once; only the
                        // toast is posted to the main thread.
                        @Override
                        public void onError(int code, String msg) {
                            Intrinsics.checkNotNullParameter(msg, "msg");
                            Log.e("DownloadFwTask", "error code:" + code + ", msg:" + msg);
                            callback.onDownloadFinished();
                            progressDialog.dismiss();
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // The application context is used for the toast.
                                    Toast.makeText(context.getApplicationContext(), context.getString(device.isItarget() ? R.string.firmware_download_fail : R.string.firmware_upgrade_fail), Toast.LENGTH_LONG).show();
                                }
                            });

                        }

                        // After dismissing the progress dialog, shows a confirm dialog with the
                        // firmware version; its button uses DismissCallback to close it.
                        @Override
                        public void onComplete() {
                            callback.onDownloadFinished();
                            progressDialog.dismiss();
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    new PromptDialogBuilder(context)
                                            .setTitle(context.getString(device.isItarget() ? R.string.firmware_download_complete : R.string.firmware_upgrade_complete))
                                            .setMessage(String.format(context.getString(R.string.version), firmware.getVersion()))
                                            .setAutoDismiss(true)
                                            .setConfirmButton(context.getString(R.string.yes), DismissCallback.INSTANCE)
                                            .setType(PromptDialog.Type.NORMAL)
                                            .build()
                                            .show();
                                }
                            });
                        }

                        // The maximum is reset on every call, so the bar follows the device's own
                        // total even when it differs from pageCount.
                        @Override
                        public void onProgress(int position, int total) {
                            progressDialog.setProgressMax(total);
                            progressDialog.setProgress(position);
                            progressDialog.setMessage(String.format(context.getString(R.string.sending),
                                    position, total));
                        }
                    });
                }
            }
        } catch (Exception e) {
            // String.valueOf keeps Log.e from receiving a null message and logs the text "null"
            // instead.
            Log.e("DownloadFwTask", String.valueOf(e.getLocalizedMessage()));
            e.printStackTrace();
            progressDialog.dismiss();
            callback.onDownloadFinished();
        }
    }


    /**
     * Runs on a worker thread and reads only the first argument, so an empty argument array throws
     * ArrayIndexOutOfBoundsException; an empty URL means the bytes come from loadData.
     */
    @Override
    protected byte[] doInBackground(FirmwareInfo... url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Kept in a field so onPostExecute and sendFirmware, on the main thread, can reach the
        // same object.
        firmware = url[0];
        // Rows stored by FwRepository (Wi-Fi targets) have no URL but the downloaded file.
        return TextUtils.isEmpty(url[0].getUrl()) ? url[0].loadData() : HttpFetcher.fetchBytes(context, url[0].getUrl());
    }

    /**
     * Runs on the main thread; a null or zero-length result counts as a failed download and ends
     * the task without contacting the device.
     */
    @Override
    protected void onPostExecute(byte[] firmwareBin) {
        super.onPostExecute(firmwareBin);
        if (firmwareBin == null || firmwareBin.length <= 0) {
            Log.d("DownloadFwTask", "firmware downloaded fail");

            progressDialog.dismiss();
            Toast.makeText(
                    context,
                    context.getString(R.string.firmware_download_fail),
                    Toast.LENGTH_LONG).show();
            callback.onDownloadFinished();
            return;
        }

        Log.d("DownloadFwTask", "firmware downloaded:" + firmwareBin.length);

        if (firmware != null) {
            // Caches the bytes on the FirmwareInfo, so the loadData call in sendFirmware returns
            // them without decoding the file.
            firmware.setData(firmwareBin);
        }

        sendFirmware();
    }

    /**
     * onDownloadStarted is reported before the dialog exists; any dialog already held by this
     * instance is dismissed before a new one is built.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onDownloadStarted();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The new dialog is built by a posted runnable, so the field is only set once the main
        // looper runs it.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                progressDialog = new PromptDialogBuilder(context)
                        .setTitle(context.getString(R.string.firmware_upgrade))
                        .setMessage(context.getString(R.string.downloading))
                        .setType(PromptDialog.Type.PROGRESS)
                        .build();
                progressDialog.show();
            }
        });
    }

    /**
     * Holds no state; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
