/*
 * Drives the app from its launcher screen to home under Robolectric and checks playback: sample
 * covers in the home list, a ringtone's preview, the player sheet's queue controls, the media
 * button and notification action, and a paired accessory peer. Robolectric only records started
 * services and service bindings, so host() builds the accessory service and registers its binder,
 * and waitFor runs main-looper tasks one by one, handing each recorded start intent to one
 * MusicPlaybackService controller. Each test opens home through openHome, then polls with waitFor
 * on conditions read from the static sMusicService.
 */
package com.samsung.srjo.redemption.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.activities.LauncherActivity;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.MediaPlayerUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * The player as a new, unpaid user meets it: samples from the home screen's song list, the player
 * sheet's queue controls, the media button and the notification, and a paired watch. The playback
 * service gets the intents the app starts, and the accessory service is bound as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class PlayerJobTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * Created lazily by deliverStartedServices and reused, so later start intents reach the same
     * service instance.
     */
    private ServiceController<MusicPlaybackService> playback;
    /**
     * Built in host() before each test; pairedWatchAsksAndIsTold connects its peer to this
     * instance.
     */
    private ConsumerService consumer;

    @Before
    public void host() {
        // Each media source reports a 5000 ms length and no preparation delay, so samples prepare
        // at once and have a nonzero length for the progress ring.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Binding creates the accessory service, as Android does for BIND_AUTO_CREATE.
        Application app = Redemption.getInstance();
        // Creating the service here stands for what BIND_AUTO_CREATE does when the app binds.
        consumer = Robolectric.buildService(ConsumerService.class).create().get();
        // From here on, a bindService for ConsumerService's component connects to this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConsumerService.class),
                consumer.onBind(new Intent(app, ConsumerService.class)));
    }

    /** Hands the intents the app started to the playback service, as Android would. */
    private void deliverStartedServices() {
        Application app = Redemption.getInstance();
        Intent intent;
        // Drains every recorded start intent; intents for any other service are taken off the
        // queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!MusicPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // A new controller is built when none exists yet or when no static instance is live,
            // so a start at that point creates a service before the command is delivered.
            if (playback == null || MusicPlaybackService.sMusicService == null) {
                playback = Robolectric.buildService(MusicPlaybackService.class, intent).create();
            }
            // Each delivery uses flags 0 and the same start id 1.
            playback.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Polls until the condition holds or the timeout passes, returning false instead of throwing
     * so callers assert with their own message; the do-while makes at least one pass even for a
     * zero timeout.
     */
    private boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            // Android starts a service in the main thread's next turn, so the services a task
            // starts are handed on before the next task runs.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                deliverStartedServices();
            }
            deliverStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The pause lets work on other threads, such as server replies, move on before the
            // next pass.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Launches the app from the launcher, grants what it asks for, and follows it home. */
    private HomeDistributorActivity openHome() throws Exception {
        Application app = Redemption.getInstance();
        // The same intent a launcher icon tap sends, so the app takes its real start path.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LauncherActivity.class);
        Activity current = start(launch);
        long end = System.currentTimeMillis() + 30000;
        // On timeout the loop ends wherever it is, and the cast at the end then throws
        // ClassCastException if home was not reached.
        while (!(current instanceof HomeDistributorActivity) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // When a permission request was answered, the loop goes round at once so the looper
            // runs what the answer triggers.
            if (StartApp.allowAsked(current)) {
                continue;
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                // Intents without a component, such as implicit ones, are consumed and skipped
                // rather than started.
                if (next.getComponent() != null) current = start(next);
            } else {
                Thread.sleep(50);
            }
        }
        return (HomeDistributorActivity) current;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the activity class named in the intent and runs it through setup to a resumed,
        // visible state.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /**
     * Always returns false, so in a condition like findClickable(root) != null || scrollDown(root)
     * each failed pass scrolls the first visible list 150 px down and the wait goes on until a
     * clickable cover appears.
     */
    private static boolean scrollDown(View root) {
        RecyclerView list = findList(root);
        if (list != null) {
            list.scrollBy(0, 150);
        }
        return false;
    }

    /**
     * Depth-first search for the first RecyclerView whose own visibility is VISIBLE; the parents'
     * visibility is not checked.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView && view.getVisibility() == View.VISIBLE) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first clickable cover; a view that is not VISIBLE cuts off its
     * whole subtree, unlike findList.
     */
    private static CircularImageView findClickable(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof CircularImageView && view.hasOnClickListeners()) {
            return (CircularImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CircularImageView found = findClickable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sampleFromHomeListPlays() throws Exception {
        HomeDistributorActivity home = openHome();
        final View root = home.getWindow().getDecorView();
        // The user scrolls the home list down to the songs.
        assertTrue("no song in the home list", waitFor(() -> findClickable(root) != null || scrollDown(root), 30000));
        CircularImageView song = findClickable(root);
        song.performClick();
        assertTrue("the sample does not play", waitFor(MusicPlaybackService::isPlayingSampleItem, 30000));
        // The cover turns into a progress ring over the sample's length, with a stop sign.
        assertTrue(song.getMaxProgress() > 0);
        // The first sample's id, compared against to see that the next tap switched songs.
        String first = playingId();

        // The next song's sample, tapped while this one plays, takes its place.
        ViewGroup row = (ViewGroup) song.getParent();
        // Climbs from the cover to the row that is a direct child of the list, so its index among
        // the list's children can be taken.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (ViewGroup) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        // getChildAt returns null when no row is laid out after this one, so the test needs a
        // following row on screen.
        CircularImageView next = findClickable(list.getChildAt(list.indexOfChild(row) + 1));
        next.performClick();
        assertTrue("the second sample does not play", waitFor(() -> MusicPlaybackService.isPlayingSampleItem()
                && playingId() != null && !first.equals(playingId()), 30000));
        // A second tap on the cover that is playing stops the sample instead of restarting it.
        next.performClick();
        assertTrue("a second tap does not stop it", waitFor(() -> !MusicPlaybackService.isPlayingSampleItem(), 30000));
    }

    @Test
    public void ringtonePreviewPlaysOnTheFirstTap() throws Exception {
        HomeDistributorActivity home = openHome();
        ScreenUi.pickInDrawer(home, "Ringtones");
        assertTrue(waitFor(() -> ScreenUi.find(home, "Gentle Bell") != null, 30000));
        ScreenUi.tap(home, "Gentle Bell");
        // Waiting for the cover's click listener as well as the page means the tap below cannot
        // land before the page has wired it.
        assertTrue("the ringtone's page does not open", waitFor(() -> ringtonePage(home) != null
                && ringtonePage(home).findViewById(R.id.circular_thumb).hasOnClickListeners(), 30000));
        ringtonePage(home).findViewById(R.id.circular_thumb).performClick();
        assertTrue("the first tap plays nothing", waitFor(MusicPlaybackService::isPlayingSampleItem, 30000));
    }

    private static View ringtonePage(HomeDistributorActivity home) {
        // The page is looked up by its fragment tag; its view stays null until the fragment is
        // created.
        android.support.v4.app.Fragment page = home.getSupportFragmentManager().findFragmentByTag("RingtoneItemFragment");
        return page == null ? null : page.getView();
    }

    /** The adapter of a home list of songs, as the home shows it. */
    private static GenericRecyclerAdapter songList(View view) {
        // Matches only an adapter whose group holds audio items, not groups, with at least three
        // of them; the search goes depth-first through the tree.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof GenericRecyclerAdapter) {
            GenericRecyclerAdapter adapter = (GenericRecyclerAdapter) ((RecyclerView) view).getAdapter();
            ItemsGroup group = adapter.getItemsGroup();
            if (group != null && group.getItemTypeEnum() == ItemType.ITEM && group.getMediaType() == MediaType.AUDIO
                    && group.getItems() != null && group.getItems().size() > 2) {
                return adapter;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GenericRecyclerAdapter found = songList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String playingId() {
        MusicPlaybackService service = MusicPlaybackService.sMusicService;
        // A paused or missing service reads as null, so comparing with an id also checks that
        // playback is running.
        return service != null && service.isPlaying() && service.getItem() != null ? service.getItem().getId() : null;
    }

    @Test
    public void queueControlsInThePlayer() throws Exception {
        HomeDistributorActivity home = openHome();
        final View root = home.getWindow().getDecorView();
        // The user signs in: the player keeps its queue as the user's recent playlist.
        StartApp.signIn(home, "listener@example.com", "New Listener", "19900101");
        assertTrue("no song list", waitFor(() -> songList(root) != null || scrollDown(root), 30000));
        // The player receives a clone of the adapter's group rather than the adapter's own object.
        ItemsGroup songs = songList(root).getItemsGroup().clone();
        // The player over the list in sample mode, the form an unpaid user gets (the lists open
        // full tracks for subscribers only).
        home.handleBottomSheetPlayer(new PlayingOptionsBuilder().itemsGroup(songs).setSelectedItem(0)
                .setSampleOnly(true).setFetchData(false).setShowFullMode(true).setStreamLayoutType(StreamLayoutType.HOME));
        // Item 0 matches setSelectedItem(0), so this is the song the player starts with.
        final String first = songs.getItems().get(0).getId();
        assertTrue("the first song does not play", waitFor(() -> first.equals(playingId()), 30000));
        // The sheet's view is found by its fragment tag, which exists once the first song plays.
        View player = home.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment").getView();

        player.findViewById(R.id.next_full).performClick();
        assertTrue("next does not play another song", waitFor(() -> playingId() != null && !first.equals(playingId()), 30000));
        player.findViewById(R.id.previous_full).performClick();
        assertTrue("previous does not go back", waitFor(() -> first.equals(playingId()), 30000));

        player.findViewById(R.id.play_full).performClick();
        assertTrue("play/pause does not pause", waitFor(MediaPlayerUtils::isPaused, 30000));
        player.findViewById(R.id.play_full).performClick();
        assertTrue("play/pause does not resume", waitFor(() -> first.equals(playingId()), 30000));

        // The headset's play/pause button, then the notification's own button.
        Redemption.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(Redemption.getInstance().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue("the media button does not pause", waitFor(MediaPlayerUtils::isPaused, 30000));
        NotificationManager nm = (NotificationManager) Redemption.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Assumes the playback notification is the first one posted; while paused its first action
        // is titled Play, and sending its PendingIntent resumes playback.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Play", shown.actions[0].title.toString());
        shown.actions[0].actionIntent.send();
        assertTrue("the notification does not resume", waitFor(() -> first.equals(playingId()), 30000));

        // Both modes are read right after the click without waitFor, so each click must change the
        // mode at once.
        player.findViewById(R.id.shuffle).performClick();
        assertEquals(MediaPlayerUtils.PLAY_MODE_SHUFFLE_ON, MediaPlayerUtils.getShuffleMode());
        player.findViewById(R.id.repeat).performClick();
        assertEquals(MediaPlayerUtils.PLAY_MODE_REPEAT_ON, MediaPlayerUtils.getRepeatMode());
    }

    private static boolean received(SAPeerAgent watch, String text) {
        // Scans every payload the peer received, decoding each with the default charset and
        // matching by substring.
        for (byte[] data : watch.getReceived()) {
            if (new String(data).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pairedWatchAsksAndIsTold() throws Exception {
        // The watch is paired and in range before the app opens.
        SAPeerAgent watch = new SAPeerAgent("watch-1");
        // The peer connects to the accessory service before the app opens, as a watch already
        // paired and in range would.
        watch.requestServiceConnection(consumer);
        HomeDistributorActivity home = openHome();
        final View root = home.getWindow().getDecorView();

        // The reply is expected to contain the same command name the peer sent.
        watch.send("get_user_library_playlist".getBytes());
        assertTrue("the watch gets no answer", waitFor(() -> received(watch, "get_user_library_playlist"), 30000));

        assertTrue("no song in the home list", waitFor(() -> findClickable(root) != null || scrollDown(root), 30000));
        // A sample tap from the home list is what should make the app send the peer a CMD_PLAY
        // message.
        findClickable(root).performClick();
        assertTrue("the watch is not told what plays", waitFor(() -> received(watch, "CMD_PLAY"), 30000));
    }
}
