package com.samsung.srjo.redemption.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.osp.app.signin.SignInService;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.GenericViewPagerAdapter;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.enums.ItemType;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Browsing the stores from the home screen, as a new user does: the drawer's store homes, a
 * store's categories, a group, a "more" list, the home's next page and a page, a composer with
 * follow and unfollow, a curator. Every screen shows what the content server stand-in sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class StoreBrowseTest {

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
        // Android binds the accessory service the home screen asks for; Robolectric needs its binder.
        Application app = RuntimeEnvironment.getApplication();
        StartApp.bindWatchLink(app);
        // The intent LauncherActivity builds once the start-up task is done.
        Intent intent = new Intent(app, HomeDistributorActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home = Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup();
        activity = home.get();
        assertTrue(waitFor(() -> find("New albums") != null));
    }

    @Test
    public void drawerOpensTheStoreHomes() throws Exception {
        pickInDrawer("Music");
        assertTrue(waitFor(() -> find("Latest albums") != null));
        assertNotNull(find("Popular songs"));
        assertNotNull(find("Music ")); // the categories button, on the whole store

        pickInDrawer("Magazines");
        assertTrue(waitFor(() -> find("All magazines") != null));
        assertNotNull(find("Star Notes - April"));

        pickInDrawer("Ringtones");
        assertTrue(waitFor(() -> find("Ringtone collections") != null));
        assertNotNull(find("Soft Melodies"));
        assertNull(find("Latest albums"));

        // A collection's page: its title, readable on its band in the app's theme.
        tap("Soft Melodies");
        assertTrue(waitFor(() -> current() instanceof RingtoneGroupBaseFragment && find("Harp Call") != null));
        View page = current().getChildFragmentManager().findFragmentByTag("RingtoneGroupFragment").getView();
        TextView title = page.findViewById(R.id.title);
        assertEquals("Soft Melodies", title.getText().toString());
        ScreenUi.assertReadable(page.findViewById(R.id.composer_card_info), title);
    }

    @Test
    public void categoryOfAStoreShowsItsItems() throws Exception {
        pickInDrawer("Music");
        assertTrue(waitFor(() -> find("Music ") != null));

        tap("Music ");
        assertTrue(waitFor(() -> find("Jazz") != null));
        assertNotNull(find("Pop"));
        assertNull(find("Science")); // a magazine category

        tap("Jazz");
        assertTrue(waitFor(() -> find("Jazz ") != null && find("Albums") != null));
        assertNotNull(find("Paper Walls"));
        assertNull(find("Four Seasons Live")); // classical
    }

    @Test
    public void groupMoreListAndPage() throws Exception {
        pickInDrawer("Music");
        assertTrue(waitFor(() -> find("Latest albums") != null));

        tap("Four Seasons Live");
        assertTrue(waitFor(() -> current() instanceof GroupFragment && find("Winter") != null));
        assertNotNull(find("Spring"));
        // The album's title stands out from its header band in the app's theme.
        ScreenUi.assertReadable(activity.findViewById(R.id.group_container), activity.findViewById(R.id.group_name));
        // The small subscribe banner shows to a non-subscriber; once closed it stays hidden.
        View banner = current().getView().findViewById(R.id.music_all_access_banner);
        assertTrue(waitFor(() -> banner.isShown() && ScreenUi.find(banner, "Subscribe") != null));
        // It is a strip at the page's bottom, and a finger on its X closes it.
        View page = (View) banner.getParent();
        assertTrue(waitFor(() -> banner.getHeight() > 0 && banner.getHeight() < page.getHeight() / 4
                && banner.getBottom() == page.getHeight()));
        View close = banner.findViewById(R.id.close);
        int[] at = new int[2];
        close.getLocationInWindow(at);
        float x = at[0] + close.getWidth() / 2f, y = at[1] + close.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(waitFor(() -> !banner.isShown()));
        back();
        tap("Four Seasons Live");
        assertTrue(waitFor(() -> current() instanceof GroupFragment && find("Winter") != null));
        assertFalse(current().getView().findViewById(R.id.music_all_access_banner).isShown());
        back();

        tapMoreOf("Popular songs");
        assertTrue(waitFor(() -> current() instanceof MoreFragment && find("Open Window") != null));
        back();

        // The store home's next page of streams comes in on scrolling to the bottom.
        pickInDrawer("Home");
        assertTrue(waitFor(() -> find("New albums") != null));
        assertNull(find("Explore"));
        RecyclerView streams = activity.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> {
            streams.scrollBy(0, 3000);
            return find("Summer Hits") != null;
        }));

        tap("Summer Hits");
        assertTrue(waitFor(() -> current() instanceof PagesFragment && find("Albums for the beach") != null));
        assertNotNull(find("Sunny songs"));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp") // a phone screen: the home's second page comes on scrolling
    public void flipStreamPagesThroughAlbums() throws Exception {
        pickInDrawer("Music");
        assertTrue(waitFor(() -> find("Latest albums") != null));
        RecyclerView streams = activity.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> {
            streams.scrollBy(0, 3000);
            return find("Album spotlight") != null;
        }));
        View row = find("Album spotlight");
        while (row.findViewById(R.id.pager) == null) {
            row = (View) row.getParent();
        }
        ViewPager pager = row.findViewById(R.id.pager);
        assertTrue(pager.getAdapter() instanceof GenericViewPagerAdapter);
        assertTrue(waitFor(() -> find(pager, "Paper Walls") != null));

        click(find(pager, "Paper Walls"));
        assertTrue(waitFor(() -> current() instanceof GroupFragment && find("Small Talk") != null));
    }

    @Test
    public void moreListLoadsItsNextPageAtTheEnd() throws Exception {
        pickInDrawer("Magazines");
        assertTrue(waitFor(() -> find("Tide Weekly issues") != null));
        tapMoreOf("Tide Weekly issues");
        assertTrue(waitFor(() -> current() instanceof MoreFragment && find("Tide Weekly - Week 21") != null));
        RecyclerView list = current().getView().findViewById(R.id.recycler_view);
        assertEquals(20 + 1, list.getAdapter().getItemCount()); // the first page and its loading row

        assertTrue(waitFor(() -> {
            list.scrollBy(0, 3000);
            return find("Tide Weekly - Week 1") != null;
        }));
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void groupShowsItsErrorWhenTheServerFails() throws Exception {
        pickInDrawer("Music");
        assertTrue(waitFor(() -> find("Latest albums") != null));
        server.server().stop();

        tap("Four Seasons Live");
        assertTrue(waitFor(() -> current() instanceof GroupFragment
                && find(activity.getString(R.string.no_network_connection_toast)) != null));
        assertNull(find("Winter"));
    }

    @Test
    @Config(qualifiers = "w400dp-h891dp") // a phone screen: the artist's songs start above its edge and reach below it
    public void composerFollowAndUnfollow() throws Exception {
        pickInDrawer("Music");
        assertTrue(waitFor(() -> find("Latest albums") != null));
        // The store page may be built again meanwhile: its list is looked up at each step.
        assertTrue(waitFor(() -> {
            RecyclerView streams = verticalList(current().getView());
            if (streams != null) {
                streams.scrollBy(0, 300);
            }
            return find("Featured artists") != null;
        }));
        tapIn("Featured artists", "Sami Orchestra");
        assertTrue(waitFor(() -> current() instanceof ComposerFragment && find("Four Seasons Live") != null));
        assertNotNull(find("1 Album - 4 Songs"));
        // Every song the server sent is listed, below the screen's edge too, and the name is readable.
        for (String song : new String[]{"Spring", "Summer", "Winter", "Autumn"}) {
            assertNotNull(song, find(current().getView(), song));
        }
        ScreenUi.assertReadable(activity.findViewById(R.id.linear_title), activity.findViewById(R.id.composer_name));

        SignInService.signIn(activity, "user@example.com", "Test User", "19800131", "JO");
        tap("Follow");
        assertTrue(waitFor(() -> FollowDao.getInstance().isItemFollowed("1003", ItemType.COMPOSER)));
        assertNotNull(find("Following"));

        tap("Following");
        assertTrue(waitFor(() -> !FollowDao.getInstance().isItemFollowed("1003", ItemType.COMPOSER)));
        assertNotNull(find("Follow"));
    }

    @Test
    public void curatorPageAndFollow() throws Exception {
        pickInDrawer("Music");
        assertTrue(waitFor(() -> find("Curators") != null));

        StartApp.signIn(activity, "user@example.com", "Test User", "19800131");
        // The sign-in reloads the store home; the user goes on once it shows again.
        assertTrue(waitFor(() -> find("Night Shift Radio") != null));
        tapIn("Night Shift Radio", "Follow");
        assertTrue(waitFor(() -> FollowDao.getInstance().isItemFollowed("9001", ItemType.CURATOR)));
        assertFalse(FollowDao.getInstance().isItemFollowed("9002", ItemType.CURATOR));

        tap("Night Shift Radio");
        assertTrue(waitFor(() -> current() instanceof CuratorFragment && find("After Midnight") != null));
        // An explicit song: its badge is drawn over the "(E)" the server puts before the title.
        TextView explicit = (TextView) find("(E) Blue Hour");
        ImageSpan[] badge = ((Spanned) explicit.getText()).getSpans(0, 3, ImageSpan.class);
        assertEquals(1, badge.length);
        assertEquals("(E)", explicit.getText().subSequence(((Spanned) explicit.getText()).getSpanStart(badge[0]),
                ((Spanned) explicit.getText()).getSpanEnd(badge[0])).toString());
    }

    @Test
    public void storeHomeShowsItsErrorWhenTheServerFails() throws Exception {
        server.server().stop();
        pickInDrawer("Ringtones");
        assertTrue(waitFor(() -> find(activity.getString(R.string.no_data_found)) != null));
        assertNull(find("Ringtone collections"));
    }

    /** The shown list that scrolls up and down (a store page's streams) within the view. */
    private static RecyclerView verticalList(View view) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getLayoutManager() != null
                && ((RecyclerView) view).getLayoutManager().canScrollVertically()) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = verticalList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void pickInDrawer(String title) {
        ScreenUi.pickInDrawer(activity, title);
    }

    private void back() throws InterruptedException {
        activity.onBackPressed();
        waitFor(() -> false, 300);
    }

    private android.support.v4.app.Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
    }

    private void tapMoreOf(String header) {
        View row = find(header);
        while (row.findViewById(R.id.more_button_layout) == null) {
            row = (View) row.getParent();
        }
        View more = row.findViewById(R.id.more_button_layout);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
    }

    /** Taps the view showing text inside the smallest part of the screen that also shows within. */
    private void tapIn(String within, String text) {
        View part = find(within);
        while (find(part, text) == null) {
            part = (View) part.getParent();
        }
        click(find(part, text));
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
