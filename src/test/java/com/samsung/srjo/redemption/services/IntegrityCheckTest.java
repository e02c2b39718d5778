package com.samsung.srjo.redemption.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The integrity check a new user's first start runs with the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class IntegrityCheckTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void integrityCheckPassesAndStoresTheEventUrls() throws Exception {
        Activity home = StartApp.launchToHome(60000);
        assertNotNull("the app did not reach its home screen", home);
        SamPreferencesManager prefs = SamPreferencesManager.getInstance();

        assertTrue("the integrity check never answered", StartApp.waitFor(
                () -> prefs.isKeyExist("pref_event_analytical_url"), 30000));
        assertTrue(prefs.getStringValue("pref_event_analytical_url", "").endsWith("/events/actions"));
        assertFalse(prefs.isKeyExist("EXTRA_TERMINATION"));
        assertFalse(prefs.isKeyExist("version_obsolete"));
        assertFalse(home.isFinishing());
    }
}
