package com.samsung.srjo.redemption.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.PaidBilling;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.fragments.GroupFragment;
import com.samsung.srjo.redemption.fragments.HomeFragment;
import com.samsung.srjo.redemption.fragments.MusicPlayerFragment;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Listen offline, as a music subscriber meets it: on an album's page, a song's "listen offline"
 * and then the album's save their songs, each fetched through the stream link into the Offline
 * folder, still locked. With no connection the song plays from its file through the app's
 * decrypting source (the whole track), and the album card's play button plays the album's saved
 * songs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class ListenOfflineTest {

    private final PaidBilling billing = new PaidBilling();

    @Rule
    public ContentServerRule server = new ContentServerRule(billing);

    private HomeDistributorActivity home;

    @Test
    public void subscriberSavesASongAndAnAlbumAndPlaysThemOffline() throws Exception {
        // The user subscribed to music elsewhere, signs in and starts the app again.
        home = StartApp.launchAsSubscriber(billing, "user@example.com");
        assertTrue(waitFor(() -> find("Morning Light") != null));
        ScreenUi.click(find("Morning Light"));
        assertTrue(waitFor(() -> current() instanceof GroupFragment && find("Sunrise Road") != null));

        // The phone is on mobile data: the user allows downloads over it (what the settings switch stores).
        SamPreferencesManager.getInstance().setBooleanValueForKey(home.getString(R.string.preferences_network_mobile_key), true);
        // The song's options: listen offline, this song only.
        longPress(find("Sunrise Road"));
        assertTrue(waitFor(() -> find(home.getString(R.string.listen_offline_title)) != null));
        ScreenUi.click(find(home.getString(R.string.listen_offline_title)));
        assertTrue(waitFor(() -> dialogShows(home.getString(R.string.save_offline_title))));
        ShadowDialog.getLatestDialog().findViewById(R.id.item_download_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> saved("3001")));

        // The album's options: listen offline saves the rest of its songs.
        current().getView().findViewById(R.id.more_option).performClick();
        assertTrue(waitFor(() -> find(home.getString(R.string.listen_offline_title)) != null));
        ScreenUi.click(find(home.getString(R.string.listen_offline_title)));
        assertTrue(waitFor(() -> saved("3002") && saved("3003")));
        // Each file is the locked media: a 14-byte header, then no plain sound.
        byte[] file = Files.readAllBytes(new File(Utilities.buildFileOfflinePath("3001")).toPath());
        assertTrue(file.length > 14 + 1000 * 200);
        assertNotEquals("RIFF", new String(file, 14, 4, "US-ASCII"));

        // Back on the home screen, with no connection: the song plays from its file, the whole track.
        for (int back = 0; back < 3 && !(current() instanceof HomeFragment); back++) {
            home.onBackPressed();
            waitFor(() -> current() instanceof HomeFragment);
        }
        String offline = new File(Utilities.buildFileOfflinePath("3001")).getParent();
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                wavMillis(ReflectionHelpers.getField(source, "dataSource")), 0));
        assertTrue(waitFor(() -> ScreenUi.find(current().getView(), "Sunrise Road") != null));
        ScreenUi.click(ScreenUi.find(current().getView(), "Sunrise Road"));
        assertTrue(waitFor(() -> playing("3001")));
        assertEquals(Utilities.buildFileOfflinePath("3001"), MusicPlaybackService.sMusicService.getCurrentItemPath());
        assertEquals(201000, MusicPlaybackService.sMusicService.duration());

        // The album card's play button plays the album's saved songs.
        View card = ScreenUi.find(current().getView(), "Morning Light");
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.action_button).performClick();
        assertTrue(waitFor(() -> {
            MusicPlayerFragment player = (MusicPlayerFragment) home.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment");
            return player != null && player.getItemsGroup() != null && "2001".equals(player.getItemsGroup().getId())
                    && player.getItemsGroup().getItems().size() == 3
                    && MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.isPlaying() && MusicPlaybackService.sMusicService.getCurrentItemPath().startsWith(offline);
        }));
    }

    private static boolean saved(String id) {
        return OfflineDownloader.getInstance().getDownloadStatus(id) == ListenOfflineStatus.DOWNLOADED
                && new File(Utilities.buildFileOfflinePath(id)).exists();
    }

    private static boolean playing(String id) {
        MusicPlaybackService player = MusicPlaybackService.sMusicService;
        return player != null && player.isPlaying() && player.getItem() != null && id.equals(player.getItem().getId());
    }

    /** The length of the WAV sound the player was handed, read from its header (0 when it is no WAV). */
    private static int wavMillis(String path) {
        try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[44];
            wav.readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(0) != 0x46464952) {
                return 0;
            }
            return (int) (b.getInt(40) * 1000L / b.getInt(28));
        } catch (Exception e) {
            return 0;
        }
    }

    private android.support.v4.app.Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
    }

    private View find(String text) {
        return ScreenUi.find(home, text);
    }

    private static void longPress(View view) {
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
    }

    private static boolean dialogShows(String text) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ScreenUi.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
    }

    private boolean waitFor(BooleanSupplier condition) throws Exception {
        return StartApp.waitAllowing(home, condition);
    }
}
