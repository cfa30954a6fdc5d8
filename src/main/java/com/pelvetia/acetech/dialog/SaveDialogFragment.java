/*
 * Text-entry dialog with two buttons. The left button calls onCancel with an empty string and
 * closes the dialog. The right button calls onSave with the typed text and closes the dialog, but
 * if the field is empty it does nothing and the dialog stays open. As in ConfirmDialogFragment,
 * the listener exists only in a field, and the window is made transparent and title-less before
 * inflation.
 */
package com.pelvetia.acetech.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.pelvetia.acesoft.R;

public class SaveDialogFragment extends DialogFragment implements View.OnClickListener {
    EditText inputField;

    ImageButton leftButton;

    ImageButton rightButton;

    /**
     * Set only by newInstance; it is not kept when the system recreates the fragment.
     */
    SaveListener listener;

    public static SaveDialogFragment newInstance(String message, SaveListener listener) {
        SaveDialogFragment fragment = new SaveDialogFragment();
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putString("ARG_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_btn:
                // Cancel always reports an empty string, whatever has been typed.
                listener.onCancel("");
                break;
            case R.id.right_btn:
                String string = inputField.getText().toString();
                // Returning here skips dismiss(), so an empty save leaves the dialog open for more
                // input.
                if (TextUtils.isEmpty(string)) {
                    return;
                }
                listener.onSave(string);
                break;
            default:
                return;
        }

        // Reached only after onCancel or onSave has run.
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
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.save_dialog, container);
        inputField = (EditText) view.findViewById(R.id.user_input);
        leftButton = (ImageButton) view.findViewById(R.id.left_btn);
        rightButton = (ImageButton) view.findViewById(R.id.right_btn);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        return view;
    }
}
