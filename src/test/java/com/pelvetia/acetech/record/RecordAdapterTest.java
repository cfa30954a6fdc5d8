/*
 * Renders one RecordAdapter row for a 6 mm, 0.2 g projectile and checks its rps, speed and energy
 * texts under different unit settings. Energy is one half of mass times speed squared, shown in
 * joules, foot-pounds or joules per square centimetre of the projectile's cross-section.
 */
package com.pelvetia.acetech.record;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.pelvetia.acetech.AmmoSettings;
import com.pelvetia.acetech.c0.RecordViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AmmoSettings settings = AmmoSettings.getInstance(context);

    /** A 0.2 g, 6 mm projectile. */
    private final ProjectileSpec spec = new ProjectileSpec() {
        @Override
        public float getDiameter() {
            return 6f;
        }

        @Override
        public float getMass() {
            return 0.0002f;
        }
    };

    /**
     * Sets the three unit choices on the shared AmmoSettings, then fills the RecordHistory
     * singleton with a single shot and builds row 0. The singleton is cleared each time, so
     * earlier calls leave nothing behind.
     */
    private String[] row(int reUnit, int speedUnit, int energyUnit) {
        settings.setReUnit(reUnit);
        settings.setSpeedUnit(speedUnit);
        settings.setEnergyUnit(energyUnit);
        RecordHistory shots = RecordHistory.getInstance();
        shots.clear();
        // 1250 and 10000 are hundredths: 12.5 rps and 100.0 m/s.
        shots.add(new RecordItem(1250, 10000, 0, 0));
        View view = new RecordAdapter(context, shots, spec).getView(0, null, new FrameLayout(context));
        RecordViewHolder holder = (RecordViewHolder) view.getTag();
        return new String[]{holder.getRpsView().getText().toString(), holder.getSpeedView().getText().toString(),
                holder.getEnergyView().getText().toString()};
    }

    @Test
    public void energyIsHalfMassTimesSpeedSquaredInTheChosenUnit() {
        // 0.0002 kg at 100 m/s: 1 J, ×0.7376 ft·lb, ÷ π·(3 mm)² ×100 J/cm²
        assertArrayEquals(new String[]{"12.5", "100.0", "1.00"}, row(0, 0, 0));
        assertArrayEquals(new String[]{"12.5", "100.0", "0.74"}, row(0, 0, 1));
        // The cross-section is π × 0.3² ≈ 0.283 cm², and 1 J ÷ 0.283 ≈ 3.54 J/cm².
        assertArrayEquals(new String[]{"12.5", "100.0", "3.54"}, row(0, 0, 2));
    }

    @Test
    public void rpmAndFeetPerSecondLeaveTheEnergyInMetricUnits() {
        // With unit 1, rps becomes rpm (12.5 × 60 = 750.0) and m/s becomes ft/s (100 × 3.28 =
        // 328.0). Energy unit 0 still shows 1.00 J.
        assertArrayEquals(new String[]{"750.0", "328.0", "1.00"}, row(1, 1, 0));
    }
}
