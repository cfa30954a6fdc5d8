/*
 * Shows three dialog fragments, each given a listener through newInstance, then recreates the
 * activity as a configuration change would. After recreation the fragment manager restores
 * fragments without the listener objects. The test expects each of the three dialogs to remove
 * itself then, so none can be found by its tag.
 */
package com.pelvetia.acetech.dialog;

import static org.junit.Assert.assertNull;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvetia.acetech.ammo2.AmmoDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecreatedDialogTest {
    @Test
    public void dialogsRecreatedWithoutTheirListenersClose() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        ConfirmDialogFragment.newInstance("?", new ConfirmListener() {
            public void onNegative() { }
            public void onPositive() { }
        }).show(fragments, "confirm");
        SaveDialogFragment.newInstance("", new SaveListener() {
            public void onSave(String text) { }
            public void onCancel(String text) { }
        }).show(fragments, "save");
        AmmoDialogFragment.newInstance(0, null, (position, ammo) -> { }).show(fragments, "ammo");
        // The show() transactions only commit once the looper runs. Without this the dialogs would
        // never be added, and the null checks would pass without testing anything.
        ShadowLooper.idleMainLooper();

        controller.recreate(); // a rotation: the listeners are not kept
        // Idling again runs the removals queued while the dialogs were restored.
        ShadowLooper.idleMainLooper();
        // The new activity has its own fragment manager, so the one fetched before recreate()
        // cannot be reused.
        fragments = controller.get().getSupportFragmentManager();
        assertNull(fragments.findFragmentByTag("confirm"));
        assertNull(fragments.findFragmentByTag("save"));
        assertNull(fragments.findFragmentByTag("ammo"));
    }
}
