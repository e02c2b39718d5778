/*
 * Drives search on the home activity the way a user would, against the content server from the
 * rule. Each test signs in, opens the search field from the toolbar and types a term. It then
 * hands the search intent back to the activity itself and reads the texts on screen. waitFor paces
 * every check: it drains the main looper, then polls until a deadline. texts turns the visible
 * view tree into a list of strings that the checks compare against. submit stands in for the
 * platform, which would deliver the search as a new intent to the activity already on top.
 */
package com.samsung.srjo.redemption.searchview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.services.ConsumerService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Search from the home toolbar, as a new user would: suggestions, results in tabs, history, library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class SearchTest {

    /**
     * A JUnit rule field, so each test gets a fresh server instance.
     */
    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * Runs before each test, so every test starts with the service bound and the permissions
     * granted.
     */
    @Before
    public void newUser() throws Exception {
        // Android hands a bound service's binder to its caller; Robolectric needs it named.
        Redemption app = Redemption.getInstance();
        // setupService creates the service; the binder from onBind(null) is then registered so
        // that the app's bindService call receives it.
        ConsumerService service = Robolectric.setupService(ConsumerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConsumerService.class), service.onBind(null));
        // The user granted what the launcher asks for.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** A new user signs in with the Samsung account on the phone; history and library are per user. */
    private static void signIn(HomeDistributorActivity home) throws InterruptedException {
        StartApp.signIn(home, "user@example.com", "Test User", "19800131");
    }

    @Test
    public void searchOnlineShowsSuggestionsResultsAndHistory() throws Exception {
        ActivityController<HomeDistributorActivity> controller = startHome();
        HomeDistributorActivity home = controller.get();
        signIn(home);
        EditText field = openSearch(home);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty term starts nothing. Instead it shows a toast with search_not_sufficient, and
        // no activity is queued.
        assertEquals("an empty term is refused", home.getString(R.string.search_not_sufficient), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Setting the text alone, with no submit, must fill the suggestion list.
        field.setText("sun");
        ListView suggestions = home.findViewById(R.id.lsSuggestions);
        assertTrue("suggestions while typing", waitFor(() -> texts(suggestions).contains("Sunrise Road"), 30000));

        // This submit leaves the results screen showing the tabs and the song under Songs.
        submit(controller, field);
        assertTrue("results by type in the All tab", waitFor(() -> texts(home.getWindow().getDecorView()).containsAll(
                List.of("All", "My library", "Songs", "Sunrise Road")), 30000));

        // The results screen keeps the term in its bar; clearing it offers the past search.
        home.findViewById(R.id.tvCover).performClick();
        // The same list view first shows suggestions for the term that was kept. The click on
        // ivMic must then leave exactly the past term.
        ListView history = home.findViewById(R.id.lsSuggestions);
        assertTrue(waitFor(() -> texts(history).contains("Sunrise Road"), 30000));
        home.findViewById(R.id.ivMic).performClick();
        // equals, not contains: a leftover suggestion or a duplicate entry fails this check.
        assertTrue("past search offered", waitFor(() -> texts(history).equals(List.of("sun")), 30000));

        // The field is looked up again on the results screen instead of reusing the earlier
        // reference.
        EditText again = home.findViewById(R.id.etSearch);
        again.setText("xyzzy");
        submit(controller, again);
        // The earlier result must also be gone, so views still left from the previous search
        // cannot pass the check.
        assertTrue("no results", waitFor(() -> texts(home.getWindow().getDecorView()).contains(home.getString(R.string.search_no_result))
                && !texts(home.getWindow().getDecorView()).contains("Sunrise Road"), 30000));

        // Each kind of item the results have a place for is searched: ringtone collections and curators too.
        for (List<String> found : List.of(List.of("melodies", "Ringtone collections", "Soft Melodies"),
                List.of("night shift", "Curators", "Night Shift Radio"))) {
            // Each entry holds the term, the section heading and the expected title. subList(1, 3)
            // takes the last two, which must both be on screen.
            home.findViewById(R.id.tvCover).performClick();
            EditText term = home.findViewById(R.id.etSearch);
            term.setText(found.get(0));
            submit(controller, term);
            // The term is used as the failure message, so a failure names the search that broke.
            assertTrue(found.get(0), waitFor(() -> texts(home.getWindow().getDecorView()).containsAll(found.subList(1, 3)), 30000));
        }
    }

    @Test
    public void searchOfflineFindsTheLibraryOnTheDevice() throws Exception {
        ActivityController<HomeDistributorActivity> controller = startHome();
        HomeDistributorActivity home = controller.get();
        signIn(home);
        // The user put a song in a new playlist ("add to playlist"), then lost the connection.
        MusicItem song = new MusicItem();
        song.setId("3001");
        song.setTitle("Sunrise Road");
        song.setComposerName("Nora Vale");
        // The song is stored through the DAO directly, not through the screens.
        PlaylistDao.getInstance().createNewPlaylist(song, "Road trip", false, false);
        // The insert may finish later, so the check polls until the count, taken with null
        // arguments, is above zero.
        assertTrue(waitFor(() -> PlaylistDao.getInstance().getPlaylistItemCount(null, null) > 0, 30000));
        ConnectivityManager cm = (ConnectivityManager) Redemption.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, connectivity checks see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        EditText field = openSearch(home);
        field.setText("sunrise");
        submit(controller, field);

        // The null check comes before the cast, because the pager may not exist yet while the
        // results screen builds. Page 1 is the library tab.
        assertTrue("library tab chosen offline", waitFor(() -> home.findViewById(R.id.download_pager) != null
                && ((ViewPager) home.findViewById(R.id.download_pager)).getCurrentItem() == 1, 30000));
        assertTrue("library result and the no-connection page", waitFor(() -> texts(home.getWindow().getDecorView()).containsAll(
                List.of("Song", "Sunrise Road", home.getString(R.string.no_network_connection_toast))), 30000));
    }

    private static ActivityController<HomeDistributorActivity> startHome() {
        // ACTION_MAIN starts the activity as the launcher would. setup runs it through create,
        // start and resume.
        Intent intent = new Intent(Redemption.getInstance(), HomeDistributorActivity.class).setAction(Intent.ACTION_MAIN);
        return Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup();
    }

    /** Taps the toolbar's search action and waits for the search field. */
    private static EditText openSearch(HomeDistributorActivity home) throws InterruptedException {
        // The search action may appear only once the home screen is built, so the check waits for
        // it.
        assertTrue("search action shown", waitFor(() -> home.findViewById(R.id.ivSearchAction) != null, 30000));
        home.findViewById(R.id.ivSearchAction).performClick();
        EditText field = home.findViewById(R.id.etSearch);
        assertTrue("search opens", waitFor(field::isShown, 30000));
        return field;
    }

    /** Presses the keyboard's search key and hands the search intent on as Android would. */
    private static void submit(ActivityController<HomeDistributorActivity> controller, EditText field) throws Exception {
        // The search key makes the activity start an intent instead of searching in place.
        // Robolectric only records that intent.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        HomeDistributorActivity home = controller.get();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // The activity is singleTop and on top, so the search comes to it as a new intent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, home.getPackageManager().getActivityInfo(search.getComponent(), 0).launchMode);
        // newIntent delivers the intent to the same activity instance, as a singleTop activity on
        // top receives it.
        controller.newIntent(search);
    }

    /**
     * Texts are collected depth-first in view order, so the list follows the screen from top to
     * bottom within each branch.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown also checks ancestors, so a hidden container skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // EditText is left out so the typed term never counts as a result, and empty texts are
        // skipped.
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            // Draining the main looper runs the posted UI work before each check. Without it, the
            // screen would never change between polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // With a 30000 ms timeout, this allows roughly 600 polls of 50 ms each, fewer if
            // idling takes time.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // A timeout returns false rather than throwing, so each caller's assertTrue message names
        // the check that failed.
        return false;
    }
}
