package com.pelvetia.acetech.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.d_2;

/**
 * Indeterminate spinner. No progress value is ever set.
 */
public class ProgressDialogFragment extends d_2 {
    String title;
    String message;

    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.E1(args);

        return fragment;
    }

    @Override
    public Dialog U1(Bundle savedInstanceState) {
        ProgressDialog progress = new ProgressDialog(s(), T1());

        progress.setTitle(title);
        progress.setMessage(message);
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return progress;
    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);
        // Copied into fields so U1 can use them when it builds the dialog.
        title = x().getString("title");
        message = x().getString("message");

        Z1(false);
    }
}
