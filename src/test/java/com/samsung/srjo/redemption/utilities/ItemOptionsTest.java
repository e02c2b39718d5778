package com.samsung.srjo.redemption.utilities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.osp.app.signin.SignInService;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.dao.FavoriteDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.fragments.GroupFragment;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.services.ConsumerService;
import com.samsung.srjo.redemption.services.MusicPlaybackService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The options of a song row and of a group, opened from the group screen as a new user does:
 * the song's "add to playlist" makes a playlist holding it; the group's "add to library" puts
 * the group in the library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class ItemOptionsTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private HomeDistributorActivity activity;
    private ServiceController<MusicPlaybackService> playback;

    @Before
    public void openGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConsumerService consumer = Robolectric.buildService(ConsumerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ConsumerService.class),
                new ComponentName(app, ConsumerService.class), consumer.onBind(null));
        Intent intent = new Intent(app, HomeDistributorActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        activity = Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> find("New albums") != null));
        // The user signs in: the library, playlists and the player's queue are kept under the user.
        SignInService.signIn(activity, "user@example.com", "Test User", "19800131", "JO");
        SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, new SamsungAccountManager.SAListener(activity) {
            @Override
            public void onSuccess(int requestCode) {
            }
        });
        assertTrue(waitFor(() -> SamsungAccountManager.getInstance().isLoggedInUser()));
        pickInDrawer("Music");
        assertTrue(waitFor(() -> find("Latest albums") != null));
        click(find("Four Seasons Live"));
        assertTrue(waitFor(() -> current() instanceof GroupFragment && find("Winter") != null));
    }

    @Test
    public void songOptionsAddToANewPlaylist() throws Exception {
        openSongOptions("Winter");
        click(find(activity.getString(R.string.add_playlist_message)));
        // No playlist yet: the new playlist dialog opens, named after the song that plays.
        assertTrue(waitFor(() -> dialogShows(R.id.create)));
        ShadowDialog.getLatestDialog().findViewById(R.id.create).performClick();
        assertTrue(waitFor(() -> PlaylistDao.getInstance().getPlaylistCount("type=?", new String[]{"0"}) == 1));
    }

    @Test
    public void groupOptionsAddTheGroupToTheLibrary() throws Exception {
        activity.findViewById(R.id.more_option).performClick();
        assertTrue(waitFor(() -> find(activity.getString(R.string.overflow_play_all)) != null));
        assertNotNull(find(activity.getString(R.string.overflow_shuffle_play)));
        click(find(activity.getString(R.string.item_option_add_to_library)));
        assertTrue(waitFor(() -> FavoriteDao.getInstance().getFavoriteItem("item_type=?",
                new String[]{String.valueOf(ItemType.GROUP.id)}) != null));
    }

    /** The song's options from the player sheet, where an unpaid user's song list plays it. */
    private void openSongOptions(String title) throws InterruptedException {
        View row = find(title);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        GenericRecyclerAdapter adapter = (GenericRecyclerAdapter) ((RecyclerView) row.getParent()).getAdapter();
        ItemsGroup songs = adapter.getItemsGroup().clone();
        if (activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment") == null) {
            activity.handleBottomSheetPlayer(new PlayingOptionsBuilder().itemsGroup(songs).setSelectedItem(0)
                    .setSampleOnly(true).setFetchData(false).setShowFullMode(true).setStreamLayoutType(StreamLayoutType.GROUP));
            assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment") != null));
        }
        View player = activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment").getView();
        assertTrue(waitFor(() -> {
            player.findViewById(R.id.more_option).performClick();
            return find(activity.getString(R.string.add_playlist_message)) != null;
        }));
    }

    private boolean dialogShows(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    private android.support.v4.app.Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
    }

    private void pickInDrawer(String title) {
        ExpandableListView drawer = activity.findViewById(R.id.list_navigation_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView text = row.findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                drawer.performItemClick(row, i, drawer.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    private static void click(View view) {
        if (view == null) {
            throw new AssertionError("nothing to tap");
        }
        while (!view.hasOnClickListeners()) {
            if (view.getParent() instanceof ListView) {
                ListView list = (ListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private View find(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = find(dialog.getWindow().getDecorView(), text);
                if (view != null) {
                    return view;
                }
            }
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands the intents the app started to the playback service, as Android would. */
    private void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!MusicPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (playback == null || MusicPlaybackService.sMusicService == null) {
                playback = Robolectric.buildService(MusicPlaybackService.class, intent).create();
            }
            playback.withIntent(intent).startCommand(0, 1);
        }
    }

    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
