/*
 * Two-button confirmation dialog whose message is passed in through the fragment arguments. The
 * left button calls onNegative and the right button calls onPositive, then the dialog dismisses
 * itself. The listener is held only in a field set by newInstance, so it is not restored when the
 * system recreates the fragment. The window is made transparent and title-less before the layout
 * is inflated.
 */
package com.pelvetia.acetech.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvetia.acesoft.R;

public class ConfirmDialogFragment extends DialogFragment implements View.OnClickListener {
    TextView messageText;

    ImageButton leftButton;

    ImageButton rightButton;

    ConfirmListener listener;

    public static ConfirmDialogFragment newInstance(String message, ConfirmListener listener) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        // Stored in a field, not in the Bundle, so only the message survives recreation.
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putString("ARG_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // Taps on any other view return early without dismissing.
        switch (view.getId()) {
            case R.id.left_btn:
                listener.onNegative();
                break;
            case R.id.right_btn:
                listener.onPositive();
                break;
            default:
                return;
        }

        // Reached only after one of the two callbacks has run.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the listener is not kept, so the dialog closes.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must be called before the dialog's content is set, which DialogFragment
        // does after onCreateView returns.
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog, container);
        messageText = (TextView) view.findViewById(R.id.message);
        leftButton = (ImageButton) view.findViewById(R.id.left_btn);
        rightButton = (ImageButton) view.findViewById(R.id.right_btn);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        String message = getArguments().getString("ARG_MESSAGE");
        messageText.setText(message);

        return view;
    }
}
