/*
 * Checks that SettingAmmoFragment, shown with no device, stores ammo weight in grams in
 * AmmoSettings while the field shows the chosen unit. With grains chosen, 0.5 g shows as 7.72 (0.5
 * × 15.43 ≈ 7.72), and typing 15.43 grains stores about 1.0 g. The weight field writes through to
 * the settings on each text change.
 */
package com.pelvetia.acetech.ammo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.AmmoSettings;
import com.pelvetia.acetech.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingAmmoFragmentTest {
    @Test
    public void withoutADeviceWeightsAreKeptInGramsAndShownInTheChosenUnit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AmmoSettings settings = AmmoSettings.getInstance(activity);
        // With mass unit 0 the typed 0.5 is stored unchanged.
        settings.setMassUnit(0);
        SettingAmmoFragment fragment = new SettingAmmoFragment();
        // commitNow adds the fragment synchronously, so requireView works after the idle.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        View screen = fragment.requireView();
        EditText weight = screen.findViewById(R.id.ammo1_gram_et);

        weight.setText("0.5");
        // The text listener writes to the settings at once; no save step is needed.
        assertEquals("0.5", settings.getAmmoWeight(0));
        ((Spinner) screen.findViewById(R.id.weight_unit)).setSelection(1); // grain
        ShadowLooper.idleMainLooper();
        assertEquals(1, settings.getMassUnit());
        assertEquals("7.72", weight.getText().toString());
        assertEquals("grain", ((TextView) screen.findViewById(R.id.ammo1_mass_unit)).getText().toString());
        weight.setText("15.43");
        assertEquals(1.0, Double.parseDouble(settings.getAmmoWeight(0)), 0.001);
        // reset restores the defaults, under which ammo slot 0 weighs 0.2.
        settings.reset(); // back to the defaults
        assertEquals("0.2", settings.getAmmoWeight(0));
    }
}
