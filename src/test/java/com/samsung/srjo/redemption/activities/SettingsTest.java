/*
 * Launches to home, then opens SettingsActivity and changes three settings through its
 * SettingsFragment, reading each result back through the app's own readers. Mobile-network
 * downloading flips on one click. Purchase re-authentication goes through a period list dialog and
 * a password confirmation after a sign-in. The theme goes through a list dialog whose choice the
 * colour loader must reflect. All three steps share one activity and fragment, in this order.
 */
package com.samsung.srjo.redemption.activities;

import static com.samsung.srjo.redemption.StartApp.launchToHome;
import static com.samsung.srjo.redemption.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.SettingsFragment;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings, as a new user meets them: each setting changes what the app reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class SettingsTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void settingsChangeWhatTheAppReads() throws Exception {
        assertNotNull("home", launchToHome(60000));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The condition is never true, so this just lets 500 ms pass while the fragment is added.
        waitFor(() -> false, 500);
        SettingsFragment fragment = null;
        // Keeps the last SettingsFragment in the manager's list; null here fails the next
        // assertion.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) fragment = (SettingsFragment) f;
        }
        assertNotNull("settings list", fragment);

        // Downloads over the mobile network: off for a new user, on after one tap.
        assertFalse(Utilities.isAllowMobileNetworkDownloadingEnabled(settings));
        // One click on the preference must be enough to turn mobile downloading on.
        fragment.findPreference(settings.getString(R.string.preferences_network_mobile_key)).performClick();
        assertTrue(Utilities.isAllowMobileNetworkDownloadingEnabled(settings));

        // Authentication before purchases: pick "every 30 minutes", OK, confirm the account password
        // when the phone's account app asks.
        StartApp.signIn(settings, "user@example.com", "Test User", "19800131");
        fragment.findPreference(settings.getString(R.string.preferences_purchase_password_key)).performClick();
        waitFor(() -> false, 300);
        AlertDialog periods = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks list position 1, the second entry, which is the 30-minute period; the period is
        // only applied after OK.
        periods.getListView().performItemClick(null, 1, 1);
        periods.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 30000 ms for the account's password check to show its Confirm button.
        assertTrue("no password check", waitFor(() -> ScreenUi.find(settings, "Confirm") != null, 30000));
        ScreenUi.tap(settings, "Confirm");
        // The period is saved only after the confirmation, so this polls until it reads
        // EVERY_30_MIN.
        assertTrue("period saved", waitFor(() -> Utilities.Preferences.getReAuthenticationPeriod()
                == com.samsung.srjo.redemption.enums.ReAuthenticationPeriod.EVERY_30_MIN, 30000));

        // Theme: pick dark, OK; the colours the screens read are the dark ones.
        fragment.findPreference(settings.getString(R.string.preferences_theme_list_key)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 again, the second theme entry; after OK both the static theme and the stored
        // preference must read 2.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 500);
        assertEquals(2, Utils.sTheme);
        assertEquals(2, Redemption.getInstance().getColorLoader().loadThemeTypePref(settings));
        // The current colour must equal theme 2's and differ from theme 1's, so the check fails if
        // the loader still used the old theme or the two themes shared this colour.
        assertEquals(Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.DEFAULT_COLOR_A0, StoreType.MAIN, 2),
                Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0, StoreType.MAIN));
        assertNotEquals(Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.DEFAULT_COLOR_A0, StoreType.MAIN, 1),
                Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0, StoreType.MAIN));
    }
}
