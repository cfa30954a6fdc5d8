/*
 * Drives the calculator screen of a full MainActivity under Robolectric and checks what the user
 * would see. screen() builds the activity, selects the calculator item in the bottom navigation,
 * drains the main looper so the fragment switch runs, and returns the view of the fragment tagged
 * "Calculator". The tests then fill fields with type(), click buttons and read result views back
 * with text(). Each test calls screen() again, so no typed values carry over from one test to the
 * next.
 */
package com.pelvetia.acetech.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CalculatorFragmentTest {
    private View screen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_calculator);
        // The fragment switch from setSelectedItemId is only queued at this point; without idling
        // the looper the fragment would not exist yet and the next line would fail.
        ShadowLooper.idleMainLooper();
        // requireView throws if the fragment is missing or has no view, so a broken navigation
        // fails here rather than at a later findViewById.
        return activity.getSupportFragmentManager().findFragmentByTag("Calculator").requireView();
    }

    private static void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void energyAndSpeedInMetresAndFeet() {
        View screen = screen();
        // 0.2 g, 6 mm at 100 m/s: ½mv² = 1 J over π·(0.3 cm)² with π = 3.14
        type(screen, R.id.caliber_et, "6");
        type(screen, R.id.weight_et, "0.2");
        type(screen, R.id.speed_et, "100");
        screen.findViewById(R.id.calculation).performClick();
        // 1 / (3.14 × 0.3²) = 1 / 0.2826 = 3.5386, shown as "3.539"; results are printed with
        // three decimals.
        assertEquals("1.000", text(screen, R.id.energy_result));
        assertEquals("3.539", text(screen, R.id.energy_density_result));
        // the same number read as ft/s: ×0.3048²
        screen.findViewById(R.id.ft_sec).performClick();
        // No second click on calculation: switching the unit recomputes from the typed values. 1 ×
        // 0.092903 = 0.0929 gives "0.093", and 3.5386 × 0.092903 = 0.3288 gives "0.329".
        assertEquals("0.093", text(screen, R.id.energy_result));
        assertEquals("0.329", text(screen, R.id.energy_density_result));

        // The second form works backwards: v = √(2E/m) = √(2 × 1 / 0.0002) = √10000 = 100 m/s.
        type(screen, R.id.weight2_et, "0.2");
        type(screen, R.id.energy_et, "1");
        screen.findViewById(R.id.calculation2).performClick();
        assertEquals("100.000", text(screen, R.id.speed_result));
        screen.findViewById(R.id.ft_sec_2).performClick();
        // 100 / 0.3048 = 328.084 ft/s, again shown with three decimals.
        assertEquals("328.084", text(screen, R.id.speed_result));
    }

    @Test
    public void scrollingHidesTheKeyboard() {
        View screen = screen();
        View field = screen.findViewById(R.id.speed_et);
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) screen.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        // This confirms the keyboard was really shown first, so the later assertFalse proves that
        // the scroll hid it.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // dispatchOnScrollChanged is not public API, so reflection is used. It fires the tree's
        // OnScrollChangedListeners just as a real scroll would.
        ReflectionHelpers.callInstanceMethod(screen.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void anEmptyOrBadFieldShowsTheInputErrorAndNoResult() {
        View screen = screen();
        type(screen, R.id.caliber_et, "6");
        type(screen, R.id.weight_et, "");
        type(screen, R.id.speed_et, "100");
        screen.findViewById(R.id.calculation).performClick();
        assertEquals("Input error", ShadowToast.getTextOfLatestToast());
        // The result view still holds "0", so the empty weight stopped the calculation before any
        // result was written.
        assertEquals("0", text(screen, R.id.energy_result));

        // Clearing the toast record means the next check can only pass if the second calculation
        // raises its own toast, not the one left from the first.
        ShadowToast.reset();
        type(screen, R.id.weight2_et, "0.2");
        // A lone decimal point does not parse as a number, so the energy form must reject it the
        // same way the speed form rejects an empty field.
        type(screen, R.id.energy_et, ".");
        screen.findViewById(R.id.calculation2).performClick();
        assertEquals("Input error", ShadowToast.getTextOfLatestToast());
    }
}
