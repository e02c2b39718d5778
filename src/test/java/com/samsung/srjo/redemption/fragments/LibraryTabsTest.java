package com.samsung.srjo.redemption.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.FavoriteDao;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.model.HistoryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new user opens the library from the drawer and its playlists: the tabs of the playlist
 * library show, each tab keeps its own kind in title order, and what the user added, read and
 * followed shows in its place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class LibraryTabsTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private HomeDistributorActivity activity;
    private ActivityController<HomeDistributorActivity> home;

    /**
     * Android destroys a screen the user left; Robolectric keeps it alive, and its fragments would
     * go on answering the app's broadcasts (a start-up sign-out's "store_selection" switches their
     * drawers to Home, whose store home then sets the app's store type to MAIN under the next test).
     */
    @After
    public void closeHome() {
        home.pause().stop().destroy();
    }

    @Before
    public void openHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.bindWatchLink(app);
        home = Robolectric.buildActivity(HomeDistributorActivity.class).setup();
        activity = home.get();
        assertTrue(waitFor(() -> find("New albums") != null));
    }

    @Test
    public void libraryShowsItsTypesAndTheirTabs() throws Exception {
        openLibrary();
        boolean shown = waitFor(() -> find("Playlists") != null);
        if (!shown) {
            System.out.println(StartApp.screenTexts(activity.getWindow().getDecorView()));
        }
        assertTrue(shown);
        assertNotNull(find("Songs"));
        // The type list has no header: no More; its last row lies wholly in the list.
        assertNull(find("More"));
        View magazines = find("Magazines");
        while (!(magazines.getParent() instanceof RecyclerView)) {
            magazines = (View) magazines.getParent();
        }
        assertTrue(magazines.getBottom() <= ((View) magazines.getParent()).getHeight());
        tap("Magazines");
        assertTrue(waitFor(() -> find("No magazines") != null));
        activity.onBackPressed();
        assertTrue(waitFor(() -> find("Playlists") != null));

        tap("Playlists");
        shown = waitFor(() -> find("Created playlists") != null);
        if (!shown) {
            System.out.println(StartApp.screenTexts(activity.getWindow().getDecorView()));
        }
        assertTrue(shown);
        assertNotNull(find("Offline playlists"));
        assertNotNull(find("Followed playlists"));
    }

    /**
     * The user's playlists: two made (the later one first in the alphabet) and one of the
     * server's followed. Each tab keeps its own kind, in title order.
     */
    @Test
    public void playlistTabsFilterAndSort() throws Exception {
        signIn();
        PlaylistDao.getInstance().createNewPlaylist(item("3009", "Winter"), "Zeta", false, false);
        PlaylistDao.getInstance().createNewPlaylist(item("3007", "Spring"), "Alpha", false, false);
        showOption(item("8001", "After Midnight"), ItemOptionHelper.FOLLOW_PLAYLIST, "Follow");
        assertTrue(waitFor(() -> FollowDao.getInstance().isItemFollowed("8001", ItemType.PLAYLIST)
                && PlaylistDao.getInstance().getPlaylistCount("type=?", new String[]{"0"}) == 2));

        openLibrary();
        assertTrue(waitFor(() -> find("Playlists") != null));
        tap("Playlists");
        assertTrue(waitFor(() -> Arrays.asList("After Midnight", "Alpha", "Zeta").equals(pageTitles("After Midnight", "Alpha", "Zeta"))));
        tapTab("Created playlists");
        assertTrue(waitFor(() -> Arrays.asList("Alpha", "Zeta").equals(pageTitles("After Midnight", "Alpha", "Zeta"))));
        tapTab("Followed playlists");
        assertTrue(waitFor(() -> Arrays.asList("After Midnight").equals(pageTitles("After Midnight", "Alpha", "Zeta"))));
    }

    /** A song added to the library, an issue read and an artist followed each show in their place. */
    @Test
    public void favoritesHistoryAndFollowedShowRows() throws Exception {
        signIn();
        showOption(item("3009", "Winter"), ItemOptionHelper.ADD_ITEM_TO_LIBRARY, "Add to library");
        MusicItem composer = item("1003", "Sami Orchestra");
        composer.setImageURL("img/composer-1003.png");
        showOption(composer, ItemOptionHelper.FOLLOW_COMPOSER, "Follow");
        MagazineItem issue = new MagazineItem();
        issue.setId("5001");
        issue.setGroupId("4001");
        issue.setTitle("Star Notes - March");
        HistoryDao.getInstance().addHistoryItem(new HistoryItem(issue, MediaType.MAGAZINE, HistoryItem.ACCESS_TYPE_DOWNLOAD));
        assertTrue(waitFor(() -> FollowDao.getInstance().isItemFollowed("1003", ItemType.COMPOSER)
                && FavoriteDao.getInstance().getFavoriteItem("item_id=?", new String[]{"3009"}) != null));

        openLibrary();
        assertTrue(waitFor(() -> find("Recently read magazines") != null && find("Star Notes - March") != null));
        tap("Songs");
        assertTrue(waitFor(() -> pageTitles("Winter").size() == 1));
        activity.onBackPressed();
        assertTrue(waitFor(() -> find("Artists") != null));
        tap("Artists");
        assertTrue(waitFor(() -> find("Followed artists") != null));
        tapTab("Followed artists");
        assertTrue(waitFor(() -> pageTitles("Sami Orchestra").size() == 1));
    }

    private void signIn() throws InterruptedException {
        StartApp.signIn(activity, "new.user@example.com", "New User", "19900101");
        // The sign-in pulls the user's data; the screens it refreshes settle before the user goes on.
        assertTrue(waitFor(StartApp::pulled));
        waitFor(() -> false, 1000);
    }

    private static MusicItem item(String id, String title) {
        MusicItem item = new MusicItem();
        item.setId(id);
        item.setGroupId("2003");
        item.setTitle(title);
        return item;
    }

    /** The item's options sheet with one option, tapped. */
    private void showOption(MusicItem item, int option, String text) throws InterruptedException {
        ItemOptionHelper.getInstance(activity).setBaseItem(item).addItemOption(option).show();
        assertTrue(waitFor(() -> find(text) != null));
        tap(text);
    }

    /** The library from the drawer; it asks for the storage permission first and the user allows it. */
    private void openLibrary() throws InterruptedException {
        pickInDrawer("My library");
        assertTrue(waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** Tabs select themselves on a tap (no click listener). */
    private void tapTab(String title) {
        ((View) find(title).getParent()).performClick();
    }

    /** Which of the given titles the tab on screen shows, in its order. */
    private List<String> pageTitles(String... titles) {
        ViewPager pager = activity.findViewById(R.id.download_pager);
        if (pager == null || pager.getAdapter() == null) {
            return new ArrayList<>();
        }
        View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        List<String> shown = page == null ? new ArrayList<>() : StartApp.screenTexts(page);
        shown.retainAll(Arrays.asList(titles));
        return shown;
    }

    private void pickInDrawer(String title) {
        ScreenUi.pickInDrawer(activity, title);
    }

    private void tap(String text) {
        ScreenUi.tap(activity, text);
    }

    private static void click(View view) {
        ScreenUi.click(view);
    }

    private View find(String text) {
        return ScreenUi.find(activity, text);
    }

    private static View find(View view, String text) {
        return ScreenUi.find(view, text);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return ScreenUi.waitFor(condition, 30000);
    }

    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return ScreenUi.waitFor(condition, timeoutMs);
    }
}
