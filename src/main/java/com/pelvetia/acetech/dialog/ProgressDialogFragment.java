/*
 * Shows a spinner dialog that cannot be cancelled, with a title and message. newInstance puts both
 * values in the arguments, onCreate reads them into fields, and onCreateDialog, which runs after
 * onCreate, builds the dialog from those fields. Because the values live in the arguments, a
 * recreated fragment shows the same text.
 */
package com.pelvetia.acetech.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    String title;
    String message;

    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme returns the style set on this DialogFragment, or 0 when none was set.
        ProgressDialog progress = new ProgressDialog(getActivity(), getTheme());

        progress.setTitle(title);
        progress.setMessage(message);
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return progress;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields must be filled here because onCreateDialog runs later and reads them.
        title = getArguments().getString("title");
        message = getArguments().getString("message");

        // The back button and outside taps do not close the dialog; the caller has to dismiss it.
        setCancelable(false);
    }
}
