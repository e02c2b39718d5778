/*
 * Drives the home screen under Robolectric to check the music player's queue. The test plays one
 * list of songs twice: first as a guest, then as a signed-in user. For the user it reorders the
 * queue by a touch drag, then compares both the shown titles and the last played list stored
 * through PlaylistDao with the expected order. The activity field is set before each test by
 * openHome, and every helper reads it. Finding, tapping and waiting all go through ScreenUi, with
 * a 20-second default wait.
 */
package com.samsung.srjo.redemption.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.services.MusicPlaybackService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The player's queue over a list of songs from the home: the list the player keeps of it (the
 * user's last played list), for a guest and for a user, and its order changed by dragging.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class PlaylistQueueTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own rule.
     */
    @Rule
    public ContentServerRule server = new ContentServerRule();

    private HomeDistributorActivity activity;

    @Before
    public void openHome() throws Exception {
        // The binding is made before the activity is built, because setup() runs the activity's
        // whole start-up and must find it in place.
        Application app = RuntimeEnvironment.getApplication();
        StartApp.bindWatchLink(app);
        activity = Robolectric.buildActivity(HomeDistributorActivity.class).setup().get();
        // The home counts as loaded once its "New albums" text appears.
        assertTrue(waitFor(() -> find("New albums") != null));
    }

    /**
     * A guest plays a list of songs: the player keeps its last played list only for a user, so
     * nothing is kept and nothing fails on the player's threads. Signed in and playing again, the
     * user takes "Change order" in the queue, drags the first song's handle down past the next two
     * and applies: the queue shows the new order and keeps it as the user's last played list.
     */
    @Test
    public void guestPlaysThenUserReordersTheQueue() throws Exception {
        // Failures may be added from the player's threads while the test thread reads them, so a
        // copy-on-write list is used.
        final List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // This catches uncaught exceptions from every thread; the finally block restores the
        // previous handler so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
        // The list must hold more than two songs, because the drag later moves the first row past
        // the next two; if no such list is found, songList returns null and this line throws.
        ItemsGroup songs = songList(activity.getWindow().getDecorView()).getItemsGroup().clone();
        try {
            activity.handleBottomSheetPlayer(new PlayingOptionsBuilder().itemsGroup(songs).setSelectedItem(0)
                    .setSampleOnly(true).setFetchData(false).setShowFullMode(true).setStreamLayoutType(StreamLayoutType.HOME));
            // The song goes to the playback service; the last played list is written beside it.
            assertTrue(waitFor(this::playAsked));
            // The result is ignored: this only gives failures up to 2 seconds to surface, and
            // timing out is the passing case.
            waitFor(() -> !failures.isEmpty(), 2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(failures.toString(), failures.isEmpty());
        assertEquals(0, PlaylistDao.getInstance().getPlaylistCount("playlist_id=?", new String[]{Playlist.LAST_PLAYED_PLAYLIST_ID}));

        // Signing in closes the player; the user plays the list again.
        signIn();
        // Without this, the guest's earlier play command would still be listed and playAsked would
        // pass before the user's play is sent.
        shadowOf(activity.getApplication()).clearStartedServices();
        activity.handleBottomSheetPlayer(new PlayingOptionsBuilder().itemsGroup(songs).setSelectedItem(0)
                .setSampleOnly(true).setFetchData(false).setShowFullMode(true).setStreamLayoutType(StreamLayoutType.HOME));
        assertTrue(waitFor(this::playAsked));
        player().getView().findViewById(R.id.show_queue).performClick();
        // The queue's list lives in a child fragment of the player, which exists only after
        // show_queue has been clicked.
        final RecyclerView queue = player().getChildFragmentManager().findFragmentById(R.id.playlist_container_layout)
                .getView().findViewById(R.id.recycler_view);
        // Three bound rows are needed, because both the drag and the rotations below touch
        // positions 0 to 2.
        assertTrue(waitFor(() -> queue.findViewHolderForAdapterPosition(2) != null));
        // The ids are read before any reordering, so they can be turned into the expected stored
        // order.
        List<String> ids = new ArrayList<>();
        for (BaseItem song : player().getItemsGroup().getItems()) {
            ids.add(song.getId());
        }
        // These titles hold only the rows bound at this moment.
        List<String> titles = titles(queue);

        click(queue.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_option));
        assertTrue(waitFor(() -> find("Change order") != null));
        tap("Change order");
        // The drag handle showing on the first row marks that the queue is now in its reorder
        // mode.
        assertTrue(waitFor(() -> queue.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.drag_handle).isShown()));
        drag(queue, 2);
        // This is the expected order after the drag. For example, [A, B, C, D] rotated by -1 over
        // its first three becomes [B, C, A, D], so the first song lands after the next two.
        Collections.rotate(titles.subList(0, 3), -1);
        assertEquals(titles, titles(queue));

        player().getToolBarHolder().apply.performClick();
        // The same rotation as the titles is applied to the ids, since applying should store the
        // queue in its new order.
        Collections.rotate(ids.subList(0, 3), -1);
        assertTrue(waitFor(() -> {
            ItemsGroup kept = PlaylistDao.getInstance().getPlaylistGroup("playlist_id=?", new String[]{Playlist.LAST_PLAYED_PLAYLIST_ID});
            List<String> keptIds = new ArrayList<>();
            // A missing group is read as empty, so the poll keeps retrying instead of throwing.
            for (BaseItem song : kept == null ? new ArrayList<BaseItem>() : kept.getItems()) {
                keptIds.add(song.getId());
            }
            return ids.equals(keptIds);
        }));
    }

    /** Whether the app has asked its playback service to play. */
    private boolean playAsked() {
        // This scans every started-service intent since the last clear, not only the newest one.
        for (Intent started : shadowOf(activity.getApplication()).getAllStartedServices()) {
            if ("CMD_PLAY".equals(started.getStringExtra(MusicPlaybackService.CMD_NAME))) {
                return true;
            }
        }
        return false;
    }

    private MusicPlayerFragment player() {
        // This returns null if no fragment has the tag "MusicPlayerFragment", and callers would
        // then throw.
        return (MusicPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment");
    }

    /** The home's list of songs. */
    private static GenericRecyclerAdapter songList(View view) {
        // The check comes before recursing into children, so the search is depth-first and returns
        // the first audio item list with more than two items.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof GenericRecyclerAdapter) {
            GenericRecyclerAdapter adapter = (GenericRecyclerAdapter) ((RecyclerView) view).getAdapter();
            if (adapter.getItemsGroup() != null && adapter.getItemsGroup().getMediaType() == MediaType.AUDIO
                    && adapter.getItemsGroup().getItemTypeEnum() == ItemType.ITEM && adapter.getItemsGroup().getItems().size() > 2) {
                return adapter;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GenericRecyclerAdapter found = songList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // The loop stops at the first position that has no view holder, so only rows bound in
        // sequence from the top are read.
        for (int i = 0; i < list.getAdapter().getItemCount() && list.findViewHolderForAdapterPosition(i) != null; i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** A finger on the first row's drag handle, moved down over the given number of rows, then lifted. */
    private static void drag(RecyclerView list, int rows) throws InterruptedException {
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View handle = row.findViewById(R.id.drag_handle);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The events go to the RecyclerView itself, so the handle's centre is measured from the
        // list's own origin, not the window's.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each move goes down a quarter row. For rows = 2 that makes 10 moves, the last at 2.5
        // rows, half a row past the target, before the finger lifts at exactly 2 rows.
        for (int i = 1; i <= rows * 4 + 2; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + i * row.getHeight() / 4f, 0));
            // The condition never holds, so this acts only as a 50 ms pause between moves.
            waitFor(() -> false, 50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + rows * row.getHeight(), 0));
        // After the lift, this pauses 300 ms so the moved rows can settle before they are read.
        waitFor(() -> false, 300);
    }

    private void signIn() throws InterruptedException {
        StartApp.signIn(activity, "new.user@example.com", "New User", "19900101");
        // The sign-in pulls the user's data; the screens it refreshes settle before the user goes on.
        assertTrue(waitFor(StartApp::pulled));
        waitFor(() -> false, 1000);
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

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Callers that need the condition wrap this in assertTrue; the two-argument form with a
        // false condition serves as a pause.
        return ScreenUi.waitFor(condition, 20000);
    }

    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return ScreenUi.waitFor(condition, timeoutMs);
    }
}
