package com.samsung.srjo.redemption.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.PaidBilling;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.view.civ.MediaPlayerUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The player as a music subscriber meets it: a song tapped in a list plays its full track, fetched
 * through the stream endpoint and decrypted by the app's own data source, and moves on to the next
 * song at its end; the seek bar, the notification's buttons, and an album's shuffle button. The
 * subscription is recorded in the test's paid billing; the user signs in and starts the app again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class SubscriberPlayerTest {

    private static final String USER = "subscriber@example.com";

    private final PaidBilling billing = new PaidBilling();

    @Rule
    public ContentServerRule server = new ContentServerRule(billing);

    /** Lengths (ms) of the media the player was handed, as a decoder reads them from the WAV header. */
    private final List<Integer> played = new CopyOnWriteArrayList<>();

    @Before
    public void decoder() {
        // Robolectric's MediaPlayer plays what a real decoder would: a WAV file, for as long as its
        // samples last; anything else (still encrypted media) is an error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            byte[] head = new byte[44];
            try (InputStream in = new FileInputStream((String) ReflectionHelpers.getField(source, "dataSource"))) {
                if (in.readNBytes(head, 0, 44) == 44 && "RIFF".equals(new String(head, 0, 4, StandardCharsets.US_ASCII))
                        && "WAVE".equals(new String(head, 8, 4, StandardCharsets.US_ASCII))) {
                    ByteBuffer wav = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    int duration = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
                    played.add(duration);
                    return new ShadowMediaPlayer.MediaInfo(duration, 0);
                }
            } catch (IOException e) {
                // not readable: an error, as below
            }
            ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
            broken.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            return broken;
        });
    }

    /**
     * The user subscribed elsewhere: signs in, starts the app again from the launcher (which checks
     * the subscription) and opens the music store.
     */
    private HomeDistributorActivity subscriberMusicHome() throws Exception {
        HomeDistributorActivity home = StartApp.launchAsSubscriber(billing, USER);
        ScreenUi.pickInDrawer(home, "Music");
        assertTrue(waitFor(() -> ScreenUi.find(home, "Popular songs") != null, 30000));
        return home;
    }

    private boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return ScreenUi.waitFor(() -> {
            StartApp.deliverStartedServices();
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** The song the player plays in full (not a sample), or null. */
    private static String playingId() {
        MusicPlaybackService service = MusicPlaybackService.sMusicService;
        return service != null && service.isPlaying() && !MusicPlaybackService.isPlayingSampleItem()
                && service.getItem() != null ? service.getItem().getId() : null;
    }

    /** The player notification's button of that title. */
    private static void tapNotification(String title) throws Exception {
        NotificationManager nm = (NotificationManager) Redemption.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(nm).getAllNotifications()) {
            for (int i = 0; shown.actions != null && i < shown.actions.length; i++) {
                if (title.contentEquals(shown.actions[i].title)) {
                    shown.actions[i].actionIntent.send();
                    return;
                }
            }
        }
        throw new AssertionError("no notification button " + title);
    }

    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listTapPlaysFullTracksOnwardWithSeekAndNotificationButtons() throws Exception {
        HomeDistributorActivity home = subscriberMusicHome();
        // Popular songs: Paper Walls, Sunrise Road, Summer, Small Talk, Winter.
        assertTrue(waitFor(() -> ScreenUi.find(home, "Sunrise Road") != null, 30000));
        ScreenUi.tap(home, "Sunrise Road");
        // The player sheet opens (collapsed, showing the song) and the song plays in full (3:21),
        // from the link the stream endpoint granted to the subscriber (the user owns nothing, so
        // only a subscriber's stream link leads there), decrypted by the app's data source.
        assertTrue("the full track does not play", waitFor(() -> "3001".equals(playingId()), 30000));
        View player = home.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment").getView();
        assertEquals("Sunrise Road", ((TextView) player.findViewById(R.id.title_controller)).getText().toString());
        assertEquals(Collections.singletonList(201000), played);
        String path = MusicPlaybackService.sMusicService.getCurrentItemPath();
        assertTrue(path, path.contains("/media/content/3001."));

        // The user pulls the sheet up (the drag leaves it expanded) and taps the seek bar near its end.
        BottomSheetBehavior.from(home.findViewById(R.id.bottomSheetScroller)).setState(BottomSheetBehavior.STATE_EXPANDED);
        SeekBar bar = seekBar(player.findViewById(R.id.player_progress_view));
        assertTrue(waitFor(() -> bar.isEnabled() && bar.getWidth() > 0, 30000));
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.98f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertTrue("the seek bar does not seek", waitFor(() -> MusicPlaybackService.sMusicService.position() > 195000, 30000));
        assertTrue(waitFor(() -> bar.getProgress() >= 97, 30000));
        // At the track's end the player moves on to the list's next song, in full.
        assertTrue("no next song at the end", waitFor(() -> "3008".equals(playingId()), 30000));
        assertEquals(655000, (int) played.get(1));

        // The notification's buttons: pause, play, next, previous.
        tapNotification("Pause");
        assertTrue("the notification does not pause", waitFor(MediaPlayerUtils::isPaused, 30000));
        tapNotification("Play");
        assertTrue(waitFor(() -> "3008".equals(playingId()), 30000));
        tapNotification("Next");
        assertTrue("the notification's next", waitFor(() -> "3004".equals(playingId()), 30000));
        tapNotification("Previous");
        assertTrue("the notification's previous", waitFor(() -> "3008".equals(playingId()), 30000));
    }

    @Test
    public void freeSongPlaysInFullAfterAnotherInTheQueue() throws Exception {
        HomeDistributorActivity home = StartApp.launchAsSubscriber(billing, USER);
        ScreenUi.pickInDrawer(home, "Home");
        // Top songs: Sunrise Road, Small Talk, Spring, Open Window, Late Train (the free song).
        assertTrue(waitFor(() -> ScreenUi.find(home, "Late Train") != null, 30000));
        ScreenUi.tap(home, "Open Window");
        assertTrue(waitFor(() -> "3002".equals(playingId()), 30000));
        tapNotification("Next");
        assertTrue("the free song does not play", waitFor(() -> "3005".equals(playingId()), 30000));
        assertEquals(Arrays.asList(187000, 198000), played);
    }

    @Test
    public void albumShuffleButtonPlaysTheAlbumShuffled() throws Exception {
        HomeDistributorActivity home = subscriberMusicHome();
        assertTrue(waitFor(() -> ScreenUi.find(home, "Morning Light") != null, 30000));
        ScreenUi.tap(home, "Morning Light");
        // The album page shows its songs, and its shuffle button to a subscriber.
        assertTrue("no shuffle button", waitFor(() -> ScreenUi.find(home, "Open Window") != null
                && home.findViewById(R.id.shuffle_fab) != null && home.findViewById(R.id.shuffle_fab).isShown(), 30000));
        assertFalse("a subscriber sees the subscribe banner", home.findViewById(R.id.music_all_access_banner).isShown());
        home.findViewById(R.id.shuffle_fab).performClick();
        List<String> album = Arrays.asList("3001", "3002", "3003");
        assertTrue("the album does not play", waitFor(() -> album.contains(playingId()), 30000));
        View player = home.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment").getView();
        assertNotNull(ScreenUi.find(player, "Shuffle on"));
        // The player's next plays another song of the album.
        String first = playingId();
        player.findViewById(R.id.next_full).performClick();
        assertTrue(waitFor(() -> album.contains(playingId()) && !first.equals(playingId()), 30000));
    }
}
