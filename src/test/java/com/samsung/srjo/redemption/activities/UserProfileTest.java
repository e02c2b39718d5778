/*
 * Two tests start the app to its home screen with StartApp.launchToHome, allowing 60 seconds, and
 * then poll what is shown. One signs in and checks that the profile screen shows the account's
 * name and email. The other checks that a string resource loaded through StringResourcesLoader
 * ends up as the server's banner text.
 */
package com.samsung.srjo.redemption.activities;

import static com.samsung.srjo.redemption.StartApp.launchToHome;
import static com.samsung.srjo.redemption.StartApp.screenTexts;
import static com.samsung.srjo.redemption.StartApp.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.utilities.ui.StringResourcesLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The user's profile and the strings the server sends, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class UserProfileTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void profileShowsTheSignedInUser() throws Exception {
        android.support.v7.app.AppCompatActivity home = (android.support.v7.app.AppCompatActivity) launchToHome(60000);
        assertNotNull("home", home);
        StartApp.signIn(home, "user@example.com", "Test User", "19800131");

        // The profile screen is built only after signIn returns, so it opens on the signed-in
        // account.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        boolean shown = waitFor(() -> screenTexts(profile.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("Test User", "user@example.com")), 30000);
        // The failure message lists every text on the profile screen, so a mismatch shows what was
        // shown instead.
        assertTrue("profile shows the account: " + screenTexts(profile.getWindow().getDecorView()), shown);
    }

    @Test
    public void serverStringsReplaceBuiltInOnes() throws Exception {
        Activity home = launchToHome(60000);
        assertNotNull("home", home);
        // The version check at start brought the banner texts; a banner title now reads the server's text.
        TextView title = new TextView(home);
        title.setText(R.string.banner_small_title);
        // Each outer poll makes a fresh loader and runs it, then waits up to one second for the
        // text; the outer wait repeats this for up to 15 seconds.
        boolean replaced = waitFor(() -> {
            StringResourcesLoader loader = new StringResourcesLoader();
            loader.add(R.string.banner_small_title, title);
            loader.execute();
            return waitForQuietly(() -> "Listen without limits".contentEquals(title.getText()));
        }, 15000);
        assertTrue("server text shown, was: " + title.getText(), replaced);
    }

    /**
     * Turns an interrupt into false so this wait can run inside the outer lambda, because a
     * BooleanSupplier cannot throw checked exceptions.
     */
    private static boolean waitForQuietly(java.util.function.BooleanSupplier c) {
        try {
            return waitFor(c, 1000);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
