package com.pelvetia.acetech.input;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting text is a number of at most {@code decimals} decimal
 * places and not above {@code max}. The minimum is not checked while typing, since partial input
 * such as "0." must pass on its way to a valid value; RangeFocusListener applies it when the field
 * loses focus. Like every InputFilter, it also runs on setText.
 */
public class DecimalInputFilter implements InputFilter {
    private final double max;
    private final int decimals;

    public DecimalInputFilter(double min, double max, int decimals) {
        this.max = max;
        this.decimals = decimals;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty() || result.equals(".")) {
            return null;
        }
        int dot = result.indexOf('.');
        if (dot >= 0 && result.length() - dot - 1 > decimals) {
            return "";
        }
        try {
            return Double.parseDouble(result) > max ? "" : null;
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
