package com.pelvetia.acetech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.calculator.CalculatorFragment;
import com.pelvetia.acetech.device.DeviceFragment;
import com.pelvetia.acetech.savedrecord.SavedRecordFragment;
import com.pelvetia.acetech.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BottomNavigationView navigation = activity.findViewById(R.id.navigation);

    private Fragment shown(String tag) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void startsOnTheDeviceListWithTheBottomNavigation() {
        assertTrue(shown("DEVICE") instanceof DeviceFragment);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertEquals(4, navigation.getMenu().size());
    }

    @Test
    public void eachNavigationItemOpensItsScreen() {
        navigation.setSelectedItemId(R.id.navigation_saved_record);
        assertTrue(shown("SAVE_RECORD") instanceof SavedRecordFragment);
        navigation.setSelectedItemId(R.id.navigation_shop);
        assertTrue(shown("WEBVIEW") instanceof WebFragment);
        navigation.setSelectedItemId(R.id.navigation_calculator);
        assertTrue(shown("Calculator") instanceof CalculatorFragment);
        navigation.setSelectedItemId(R.id.navigation_device);
        assertTrue(shown("DEVICE") instanceof DeviceFragment);
        assertEquals(null, shown("SAVE_RECORD"));
    }
}
