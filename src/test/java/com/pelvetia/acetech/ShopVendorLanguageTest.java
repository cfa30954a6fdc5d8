/*
 * Drives MainActivity through the shop tab, the title click and the settings language list. It
 * checks the URL the web view loaded, the browser intent the title fires, and the locale applied
 * after a language is saved. openLanguages is the shared route for the language tests: it opens
 * the menu, clicks the language row in SettingFragment, then measures and lays out the list by
 * hand.
 */
package com.pelvetia.acetech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.language.LanguageListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

/**
 * The shop page, the vendor's page and the language choice, as MainActivity reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopVendorLanguageTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void theShopTabLoadsTheShopPage() {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_shop);
        // Idles so the tab's fragment transaction has run before the fragment is looked up by tag.
        ShadowLooper.idleMainLooper();
        // requireView throws if the fragment has no view, so the page must already be created
        // here.
        WebView page = activity.getSupportFragmentManager().findFragmentByTag("WEBVIEW").requireView().findViewById(R.id.web_view);
        // shadowOf reports the last URL handed to the web view's load call.
        assertEquals("https://www.shop.example/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theTitleOpensTheVendorsPageInTheBrowser() {
        activity.findViewById(R.id.title).performClick();
        // Robolectric records the started activity instead of launching it, and
        // getNextStartedActivity returns that intent; it must be an ACTION_VIEW.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.vendor.example/", intent.getDataString());
    }

    /**
     * Returns the list only after a manual measure and layout at 480 by 1600, because a
     * RecyclerView that was never laid out has no view holders and
     * findViewHolderForAdapterPosition would return null.
     */
    private RecyclerView openLanguages() {
        activity.openMenu();
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().findFragmentByTag("SettingFragment").requireView()
                .findViewById(R.id.language).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentByTag("LanguageListFragment").requireView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void aLanguagePickedFromTheSettingsIsAppliedBySave() {
        RecyclerView list = openLanguages();
        View save = activity.findViewById(R.id.save);
        // The save control is visible while the language list is open.
        assertEquals(View.VISIBLE, save.getVisibility());
        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // French
        save.performClick();
        ShadowLooper.idleMainLooper();

        // Both the activity's and the application's configuration must carry French after save,
        // and the list must close.
        assertEquals(Locale.FRENCH, activity.getResources().getConfiguration().locale);
        assertEquals(Locale.FRENCH, activity.getApplicationContext().getResources().getConfiguration().locale);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LanguageListFragment"));
        // Reopening the list must show row 2 with its check visible, so the saved choice is read
        // back and not only applied once.
        View french = openLanguages().findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, french.findViewById(R.id.check).getVisibility());
        // The reopened list is a new LanguageListFragment, found again after save had removed the
        // earlier one.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("LanguageListFragment") instanceof LanguageListFragment);
    }
}
