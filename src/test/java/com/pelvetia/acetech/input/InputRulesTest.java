/*
 * Checks two input helpers on a plain EditText. DecimalInputFilter is applied while typed() enters
 * text one character at a time. RangeFocusListener is called directly with hasFocus false, as when
 * the field loses focus. typed() appends character by character because the filter sees each
 * insertion separately, as it would under real typing.
 */
package com.pelvetia.acetech.input;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    private final EditText field = new EditText(RuntimeEnvironment.getApplication());

    private String typed(String text) {
        field.getText().clear();
        for (char c : text.toCharArray()) field.append(String.valueOf(c)); // key by key
        return field.getText().toString();
    }

    @Test
    public void diameterInputKeepsToOneDecimalAndTheMaximum() {
        field.setFilters(new InputFilter[]{new DecimalInputFilter(3.0, 8.0, 1)});
        // "0." passes although 0 is below the minimum of 3.0; while typing, the filter enforces
        // only the maximum, the decimals and the characters allowed.
        assertEquals("0.", typed("0."));
        // The second 5 after the point would make two decimals, so it is rejected and "5.5" stays.
        assertEquals("5.5", typed("5.55"));
        // A 9 after 8 would make 89, above the maximum of 8.0, so it is dropped.
        assertEquals("8", typed("89"));
        assertEquals("7", typed("7-"));
    }

    @Test
    public void leavingTheFieldRaisesAValueBelowTheMinimum() {
        RangeFocusListener listener = new RangeFocusListener(3.0);
        field.setText("2.5");
        listener.onFocusChange(field, false);
        // 2.5 is raised to the minimum and written with one decimal as "3.0".
        assertEquals("3.0", field.getText().toString());
        field.setText("");
        listener.onFocusChange(field, false);
        // An empty field is left empty rather than filled with the minimum.
        assertEquals("", field.getText().toString());
        field.setText("6");
        listener.onFocusChange(field, false);
        // A value in range is kept as typed, not rewritten as "6.0".
        assertEquals("6", field.getText().toString());
    }
}
