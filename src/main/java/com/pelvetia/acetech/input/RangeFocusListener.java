package com.pelvetia.acetech.input;

import android.view.View;
import android.widget.EditText;

/**
 * When its EditText loses focus, raises a value below {@code min} to {@code min}. An empty field
 * is left empty, so the value stored before it was cleared stays in force.
 */
public class RangeFocusListener implements View.OnFocusChangeListener {
    private final double min;

    public RangeFocusListener(double min) {
        this.min = min;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus || !(v instanceof EditText)) {
            return;
        }
        EditText editText = (EditText) v;
        String text = editText.getText().toString();
        try {
            if (!text.isEmpty() && Double.parseDouble(text) < min) {
                editText.setText(String.valueOf(min));
            }
        } catch (NumberFormatException e) {
            editText.setText(String.valueOf(min));
        }
    }
}
