/*
 * A single Robolectric test drives a subscriber session from start to finish: it signs in through
 * StartApp, opens settings, follows two items in the music store, checks the library and runs a
 * library search, and it asserts each step only after a polled condition holds. The home field is
 * set by the test's first step and read by find, scrolledTo, card and waitFor, so those helpers
 * work only after launchAsSubscriber returns. Most waits go through waitFor, which hands the
 * condition to StartApp.waitAllowing with the home activity; settingsOf, card and longPress find
 * fragments and views by walking fragment managers and parent chains.
 */
package com.samsung.srjo.redemption.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.PaidBilling;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.fragments.LibraryFragment;
import com.samsung.srjo.redemption.fragments.SettingsFragment;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the app keeps for music subscribers: the settings' Music All Access section (content
 * display) and Offline section (allowed space), the library's Curators row, and the library search
 * of the playlists and curators the user follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class SubscriberSectionsTest {

    /**
     * The server rule below gets this same instance in its constructor, and the test passes it
     * again to launchAsSubscriber, so both work on one billing object.
     */
    private final PaidBilling billing = new PaidBilling();

    @Rule
    public ContentServerRule server = new ContentServerRule(billing);

    /**
     * Assigned by the test's first step; find, scrolledTo and waitFor all dereference it, so none
     * of them may run before that.
     */
    private HomeDistributorActivity home;

    @Test
    public void subscriberHasTheSettingsTheCuratorsRowAndTheLibrarySearchOfPlaylists() throws Exception {
        // The user subscribed to music elsewhere, signs in and starts the app again.
        home = StartApp.launchAsSubscriber(billing, "user@example.com");

        // Settings: content display is offered (and set to streamable content), the offline allowance shown.
        ScreenUi.pickInDrawer(home, home.getString(R.string.action_settings));
        // Picking Settings in the drawer only starts an activity intent, which Robolectric records
        // without launching, so the test builds SettingsActivity itself from that recorded intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The settings fragment may attach after setup, so the test polls until settingsOf finds
        // it before it reads any preference.
        assertTrue(waitFor(() -> settingsOf(settings) != null));
        SettingsFragment preferences = settingsOf(settings);
        assertNotNull(preferences.findPreference(settings.getString(R.string.preference_category_key_music_all_access)));
        assertNotNull(preferences.findPreference("offline"));
        // A non-empty summary shows that the offline allowance was filled in for this user.
        assertTrue(preferences.findPreference(settings.getString(R.string.preferences_offline_data_size_key)).getSummary().length() > 0);
        preferences.findPreference(settings.getString(R.string.preferences_content_display_key)).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects position 1 of the content display list; the poll below expects that entry to be
        // the streamable content choice.
        choice.getListView().performItemClick(null, 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The summary changes only after the dialog is confirmed, so it is polled instead of read
        // at once.
        assertTrue(waitFor(() -> settings.getString(R.string.content_display_streamable_content).contentEquals(
                preferences.findPreference(settings.getString(R.string.preferences_content_display_key)).getSummary())));
        // Clearing the offline data, once confirmed, deletes the saved songs.
        File saved = new File(Utilities.buildFileOfflinePath("3001"));
        // createNewFile returns false if the file already exists, so this also checks that song
        // 3001 starts out absent.
        assertTrue(saved.createNewFile());
        preferences.findPreference(settings.getString(R.string.preferences_clear_offline_data_key)).performClick();
        // The confirmation dialog is told apart from the earlier choice dialog by identity,
        // because getLatestDialog returns the old one until the new dialog has been shown. This
        // wait passes settings rather than home.
        assertTrue(StartApp.waitAllowing(settings, () -> ShadowDialog.getLatestDialog() != choice && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion may finish after the click returns, so the file's absence is polled; the
        // message names the failure.
        assertTrue("the saved songs stay", waitFor(() -> !saved.exists()));
        settings.finish();

        // In the music store the user follows a curator (its card's Follow) and a playlist (its card's options).
        ScreenUi.pickInDrawer(home, "Music");
        // Each poll that misses the title scrolls the stream list by 300 pixels, so the loop pages
        // down until the card is on screen.
        assertTrue(waitFor(() -> scrolledTo("Night Shift Radio", 300)));
        // card walks up from the title to the row that is a direct child of the RecyclerView, the
        // view that holds the follow button.
        card("Night Shift Radio").findViewById(R.id.follow_button).performClick();
        // A negative dy scrolls the stream list the other way while this title is looked for.
        assertTrue(waitFor(() -> scrolledTo("After Midnight", -300)));
        // The long press opens the card's options; their follow entry is awaited before it is
        // clicked.
        longPress(find("After Midnight"));
        assertTrue(waitFor(() -> find(home.getString(R.string.overflow_follow_item)) != null));
        ScreenUi.click(find(home.getString(R.string.overflow_follow_item)));
        // The two follows are checked in the DAO, so this holds only once curator 9001 and
        // playlist 8001 are both stored.
        assertTrue(waitFor(() -> FollowDao.getInstance().isItemFollowed("9001", ItemType.CURATOR)
                && FollowDao.getInstance().isItemFollowed("8001", ItemType.PLAYLIST)));

        // The library has a Curators row.
        ScreenUi.pickInDrawer(home, home.getString(R.string.title_my_library));
        // The library fragment is a child of the page in the base container, so it is looked up
        // through that page's child fragment manager.
        Fragment drawerPages = home.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
        assertTrue(waitFor(() -> {
            Fragment library = drawerPages.getChildFragmentManager().findFragmentByTag(LibraryFragment.TAG);
            // The fragment, its view and the Curators text are each checked, since the fragment or
            // its view may still be null while the library builds.
            return library != null && library.getView() != null
                    && ScreenUi.find(library.getView(), home.getString(R.string.library_view_type_curator)) != null;
        }));

        // Searching the library finds the followed playlist and curator.
        home.findViewById(R.id.ivSearchAction).performClick();
        EditText field = home.findViewById(R.id.etSearch);
        // The search field appears only after the search icon is tapped, so it is awaited before
        // text is entered.
        assertTrue(waitFor(field::isShown));
        field.setText("night");
        // The search action makes the activity start a search intent, which Robolectric records
        // rather than delivers.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The activity is on top (single top): Android hands it the search as a new intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, shadowOf(home).getNextStartedActivity());
        // Handling the new intent builds the results pager, so the pager is read only after it
        // exists.
        assertTrue(waitFor(() -> home.findViewById(R.id.download_pager) != null));
        ViewPager tabs = home.findViewById(R.id.download_pager);
        // The poll below reads tab 1's page for the library results, so that tab is made current.
        tabs.setCurrentItem(1);
        assertTrue(waitFor(() -> {
            // getItem returns the fragment for tab 1, whose view is null until created, hence the
            // null check before reading its texts.
            View library = ((FragmentStatePagerAdapter) tabs.getAdapter()).getItem(1).getView();
            return library != null && StartApp.screenTexts(library).containsAll(List.of(
                    home.getString(R.string.playlists_title), "After Midnight", home.getString(R.string.curators_title), "Night Shift Radio"));
        }));
    }

    /**
     * Returns the first SettingsFragment among the activity's attached fragments, or null while
     * none is attached; the test polls on this.
     */
    private static SettingsFragment settingsOf(SettingsActivity settings) {
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                return (SettingsFragment) f;
            }
        }
        return null;
    }

    private View find(String text) {
        return ScreenUi.find(home, text);
    }

    /** Whether the music store shows the title; if not, its streams scroll on by dy. */
    private boolean scrolledTo(String title, int dy) {
        // Returns true as soon as the title is found, so the list is not scrolled again once the
        // target is visible.
        if (find(title) != null) {
            return true;
        }
        // The list is looked up again on each call inside the fragment container; if it is absent,
        // nothing scrolls and the call just returns false.
        RecyclerView streams = home.findViewById(R.id.fragment_container).findViewById(R.id.recycler_view);
        if (streams != null) {
            streams.scrollBy(0, dy);
        }
        return false;
    }

    private View card(String title) {
        View card = find(title);
        // Stops at the first ancestor whose parent is a RecyclerView; if no such ancestor exists,
        // the cast throws ClassCastException once the parent is no longer a View.
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        return card;
    }

    private static void longPress(View view) {
        // Climbs from the found view to the nearest ancestor that accepts long clicks, so the
        // press reaches whichever enclosing view handles it.
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
    }

    /**
     * Every wait in this class goes through StartApp.waitAllowing with home, except the
     * confirmation wait, which passes settings directly.
     */
    private boolean waitFor(BooleanSupplier condition) throws Exception {
        return StartApp.waitAllowing(home, condition);
    }
}
