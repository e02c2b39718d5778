/*
 * Drives LauncherActivity from given preferences, permissions or network state and checks where
 * the start leads: home with server content, the offline library, a one-time move of cached
 * images, app settings after a refused permission, the termination screen, or an obsolete-version
 * dialog. Three tests go through StartApp.launchToHome and then wait on conditions with time
 * limits; the other three build LauncherActivity directly and read what it started or showed. A
 * rule chain clears the preferences singleton first and applies the content server rule inside it,
 * so the preference writes each test makes come before the launch they affect.
 */
package com.samsung.srjo.redemption.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.fragments.LibraryFragment;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: from the launcher to the home screen with the store's streams from the server, and
 * the launcher's other ways out (offline, refused permission, termination, obsolete version).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class LauncherActivityTest {

    /** The preferences singleton outlives a test; each test starts from the fresh app's preferences. */
    @Rule
    public RuleChain rules = RuleChain.outerRule(new ExternalResource() {
        @Override
        protected void before() {
            // RuleChain runs the outer rule's before() first, so the static field is already null
            // when the content server rule starts and when the test body writes preferences.
            ReflectionHelpers.setStaticField(SamPreferencesManager.class, "instance", null);
        }
    }).around(new ContentServerRule());

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void newUserGetsHomeWithTheCatalogsStreams() throws Exception {
        Activity home = StartApp.launchToHome(60000);

        assertNotNull(home);
        // Streams arrive asynchronously, so this waits up to 30000 ms for one known title; the
        // checks below read a single snapshot taken once it shows.
        assertTrue(StartApp.waitFor(() -> StartApp.screenTexts(home.getWindow().getDecorView()).contains("Top songs"), 30000));
        List<String> texts = StartApp.screenTexts(home.getWindow().getDecorView());
        // Passing the whole text list as the message prints everything on screen when a title is
        // missing.
        assertTrue(texts.toString(), texts.contains("New albums"));
        assertTrue(texts.toString(), texts.contains("Morning Light"));
        assertTrue(texts.toString(), texts.contains("Sunrise Road"));
    }

    @Test
    public void withoutConnectionOpensHomeOffline() throws Exception {
        Redemption app = Redemption.getInstance();
        // Grants the phone-state and storage permissions up front, so no permission request holds
        // the launcher back before it checks the network.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a Wi-Fi network whose detailed and plain states are DISCONNECTED and which is
        // marked unavailable, subtype 0.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

        Activity home = StartApp.launchToHome(60000);

        // The launcher tells home to go offline through this intent extra.
        assertTrue(home.getIntent().getBooleanExtra("goto_offline", false));
        // The home screen hands goto_offline on to the library, which opens in place of the store.
        Fragment homeFragment = ((HomeDistributorActivity) home).getSupportFragmentManager()
                .findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
        // The library is looked up in the home fragment's child fragment manager, not the
        // activity's, and may take up to 30000 ms to be added.
        assertTrue(StartApp.waitFor(() -> homeFragment.getChildFragmentManager().findFragmentByTag(LibraryFragment.TAG) != null, 30000));
        Fragment library = homeFragment.getChildFragmentManager().findFragmentByTag(LibraryFragment.TAG);
        assertTrue(library.getArguments().getBoolean("goto_offline"));
        // The action bar must show the library title, not the store's.
        assertEquals(home.getString(R.string.title_my_library),
                String.valueOf(((HomeDistributorActivity) home).getSupportActionBar().getTitle()));
    }

    @Test
    public void upgradedAppMovesOldCachedImagesOnce() throws Exception {
        // An older database's upgrade leaves this flag; its image cache kept names with "true"/"false".
        SamPreferencesManager.getInstance().setBooleanValueForKey("database_upgrade_106", true);
        Redemption app = Redemption.getInstance();
        File oldCache = new File(Utilities.FileUtils.getExternalFileDir(app, "Playlist"));
        oldCache.mkdirs();
        String url = "http://images/cover.png";
        // The old name is the Base64 of the URL with "true" appended; after the move the new cache
        // must hold the same bytes under the Base64 of the URL alone.
        Files.write(new File(oldCache, Utilities.SecurityUtils.encodeBase64(url + "true")).toPath(), new byte[]{1, 2, 3});

        assertNotNull(StartApp.launchToHome(60000));

        // The flag is cleared once the move is done, so a later launch skips it.
        assertFalse(SamPreferencesManager.getInstance().getBooleanValueForKey("database_upgrade_106"));
        assertTrue(new File(Utilities.FileUtils.getExternalFileDir(app, "cache"), Utilities.SecurityUtils.encodeBase64(url)).exists());
        // The old Playlist directory must be gone after the move, not just emptied.
        assertFalse(oldCache.exists());
    }

    @Test
    public void refusedPhonePermissionAsksToOpenSettings() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // setup() already made the permission request; its permission names are replayed below.
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        // Discards the system prompt's intent so the next read returns what the dialog starts.
        shadowOf(launcher).getNextStartedActivity(); // the system's permission prompt

        // Replays the result by hand with request code 101 and a single denied result, as if the
        // user refused.
        launcher.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted, so the settings intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button must lead to this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void terminatedAppOpensTerminationScreen() {
        // Set before the launcher is built, so it reads the flag during setup.
        SamPreferencesManager.getInstance().setBooleanValueForKey("EXTRA_TERMINATION", true);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertEquals(TerminationActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The launcher also finishes itself, so Back does not return to it.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void obsoleteVersionShowsNewVersionDialog() {
        // What the integrity check stores when the server declares this version obsolete.
        SamPreferencesManager.getInstance().setBooleanValueForKey("version_obsolete", true);
        // Title and message are stored as JSON objects keyed by language; the dialog check below
        // expects the text of the "en" entry.
        SamPreferencesManager.getInstance().setStringValueForKey("extra_title", "{\"en\":\"New version\"}");
        SamPreferencesManager.getInstance().setStringValueForKey("extra_message", "{\"en\":\"Please update the app\"}");

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please update the app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button carries the update label from the app's resources.
        assertEquals(launcher.getString(R.string.update_now), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
