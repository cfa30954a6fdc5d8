/*
 * Opens AmmoDialogFragment in a plain AppCompatActivity and records the string triple its callback
 * gets when a row's button is clicked. Mode 0 with no pairs lists the local ammo settings, where
 * row 1 gives Ammo 2 at 6mm and 0.2g. Mode 1 builds its rows from the pairs given, and 556 and
 * 4000 show as 5.6mm and 40.0g.
 */
package com.pelvetia.acetech.ammo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.AmmoSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmmoDialogFragmentTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String[]> picked = new ArrayList<>();

    /**
     * Shows the dialog under an empty tag and idles so its view exists. The list is never laid
     * out, so the row's view is built straight from the adapter and its button is clicked there.
     */
    private void pick(int mode, int[][] pairs, int row) {
        AmmoDialogFragment dialog = AmmoDialogFragment.newInstance(mode, pairs, (position, ammo) -> picked.add(ammo));
        dialog.show(activity.getSupportFragmentManager(), "");
        ShadowLooper.idleMainLooper();
        ListView list = dialog.requireDialog().findViewById(R.id.ammo_list_view);
        list.getAdapter().getView(row, null, list).findViewById(R.id.ammo_button).performClick();
    }

    @Test
    public void aTappedRowGivesNameDiameterAndWeight() {
        // Mass unit 0, under which weights are printed with a g suffix.
        AmmoSettings.getInstance(activity).setMassUnit(0);
        pick(0, null, 1);
        pick(1, new int[][]{{556, 4000}, {600, 20}}, 0);
        assertArrayEquals(new String[]{"Ammo 2", "6mm", "0.2g"}, picked.get(0));
        assertArrayEquals(new String[]{"Ammo 1", "5.6mm", "40.0g"}, picked.get(1));
        // One entry per pick, in the order the rows were clicked.
        assertEquals(2, picked.size());
    }
}
