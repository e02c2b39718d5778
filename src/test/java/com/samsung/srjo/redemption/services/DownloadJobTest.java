package com.samsung.srjo.redemption.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Downloads as a new, unpaid user meets them: the launcher starts the download service; a song's
 * options (with "listen offline") are for subscribers and owners only, and its price button leads
 * to the purchase check: the unpaid song is offered for sale and nothing reaches the system's
 * download manager. A free song downloads (over mobile data only once the user allows it), shows
 * its progress, lands in the library and plays from its file with no connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class DownloadJobTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void newUserCannotDownloadAnUnpaidSong() throws Exception {
        Activity home = StartApp.launchToHome(60000);
        assertNotNull(home);
        assertTrue(StartApp.screenTexts(home.getWindow().getDecorView()).toString(),
                StartApp.waitFor(() -> ScreenUi.find(home.getWindow().getDecorView(), "Sunrise Road") != null, 20000));

        View row = ScreenUi.find(home.getWindow().getDecorView(), "Sunrise Road");
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        // Long-press options are for subscribers and downloaded songs: none for a new user.
        assertFalse(row.performLongClick());
        // The song's price button checks the purchase; the unpaid song is not downloaded.
        View item = row;
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.findViewById(R.id.action_button).performClick();
        // The user allows the storage the download would be written to.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null, 30000));
        // The server refuses the unpaid song's link: the user is offered to buy it instead.
        List<String> buy = StartApp.screenTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(buy.toString(), buy.contains("Sunrise Road") && buy.contains("0.99 USD"));
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertEquals(-1L, SamDownloadManager.getInstance().getActiveDownloadId());
    }

    @Test
    @Config(shadows = DownloadJobTest.SystemDownloads.class)
    public void newUserDownloadsAFreeSongAndFindsItInTheLibrary() throws Exception {
        AppCompatActivity home = (AppCompatActivity) StartApp.launchToHome(60000);
        assertNotNull(home);
        // The user signs in; the free song needs no purchase.
        StartApp.signIn(home, "user@example.com", "Test User", "19800131");
        assertTrue(ScreenUi.waitFor(() -> ScreenUi.find(home, "Paper Walls") != null, 20000));
        ScreenUi.tap(home, "Paper Walls");
        assertTrue(StartApp.screenTexts(home.getWindow().getDecorView()).toString(),
                ScreenUi.waitFor(() -> ScreenUi.find(home, "Late Train") != null, 20000));

        RoundedProgressView button = actionButton(home, "Late Train");
        button.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // The phone is on mobile data and downloads over it are not allowed yet: nothing starts.
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        ScreenUi.waitFor(button::isProgressShown, 5000);
        assertTrue(ScreenUi.waitFor(() -> !button.isProgressShown(), 30000));
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // The user allows downloads over the mobile network (what the settings switch stores)
        // and taps again: the song's link goes to the system's download manager.
        SamPreferencesManager.getInstance().setBooleanValueForKey(home.getString(R.string.preferences_network_mobile_key), true);
        // Android numbers downloads from 1 (the app takes 0 for none); Robolectric from 0.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        button.performClick();
        assertTrue(ScreenUi.waitFor(() -> shadowOf(downloads).getRequestCount() == 1, 20000));
        assertTrue(ScreenUi.waitFor(() -> lateTrain().getDownloadStatus() == DownloadStatus.DOWNLOADING, 30000));
        long id = lateTrain().getDownloadId();
        ShadowDownloadManager.ShadowRequest system = shadowOf(shadowOf(downloads).getRequest(id));
        assertNotEquals(DownloadManager.Request.NETWORK_WIFI, system.getAllowedNetworkTypes());

        // The system downloads it: half way, the song's button shows the progress.
        byte[] body;
        try (InputStream in = new URL(system.getUri().toString()).openStream()) {
            body = in.readAllBytes();
        }
        long size = lateTrain().getItemSize();
        system.setTotalSize(size);
        system.setBytesSoFar(size / 2);
        system.setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(ScreenUi.waitFor(() -> drawnProgress(actionButton(home, "Late Train")) == 50, 30000));
        Files.write(new File(system.getDestination().getPath()).toPath(), body);
        system.setBytesSoFar(size);
        system.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertTrue(ScreenUi.waitFor(() -> lateTrain().getDownloadStatus() == DownloadStatus.DOWNLOADED, 30000));
        assertTrue(new File(lateTrain().getLocalStoredURL()).exists());
        assertFalse(new File(system.getDestination().getPath()).exists());

        // The library lists the downloaded song; with no connection it still plays, from its file.
        for (int back = 0; back < 3 && home.findViewById(R.id.list_navigation_drawer) == null; back++) {
            home.onBackPressed(); // back to the home screen with the drawer
            ScreenUi.waitFor(() -> home.findViewById(R.id.list_navigation_drawer) != null, 3000);
        }
        ScreenUi.click(ScreenUi.find(home.findViewById(R.id.list_navigation_drawer), "My library"));
        assertTrue(StartApp.screenTexts(home.getWindow().getDecorView()).toString(),
                ScreenUi.waitFor(() -> ScreenUi.find(home, "Songs") != null, 30000));
        ScreenUi.tap(home, "Songs");
        assertTrue(StartApp.screenTexts(home.getWindow().getDecorView()).toString(),
                ScreenUi.waitFor(() -> ScreenUi.find(home, "Late Train") != null, 30000));
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ScreenUi.tap(home, "Late Train");
        assertTrue(StartApp.screenTexts(home.getWindow().getDecorView()).toString(), ScreenUi.waitFor(() -> {
            startPlaybackService();
            MusicPlaybackService player = MusicPlaybackService.sMusicService;
            return player != null && player.isPlaying() && player.getItem() != null && "3005".equals(player.getItem().getId());
        }, 15000));
        assertEquals(lateTrain().getLocalStoredURL(), MusicPlaybackService.sMusicService.getCurrentItemPath());
    }

    private ServiceController<MusicPlaybackService> playback;

    /** Android creates the playback service the app starts and hands it each start. */
    private void startPlaybackService() {
        Intent intent;
        while ((intent = shadowOf(Redemption.getInstance()).getNextStartedService()) != null) {
            if (MusicPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                if (playback == null) {
                    playback = Robolectric.buildService(MusicPlaybackService.class, intent).create();
                }
                playback.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /**
     * The system's download manager answers a query as Android does: only the downloads of the
     * asked ids and states, each row with its id. (Robolectric's answers every download to any
     * query and reads no id.)
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
            Integer states = ReflectionHelpers.getField(query, "mStatusFlags");
            Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
            MatrixCursor rows = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            for (DownloadManager.Request request : requests.values()) {
                ShadowDownloadManager.ShadowRequest row = shadowOf(request);
                boolean asked = ids == null || java.util.Arrays.stream(ids).anyMatch(id -> id == row.getId());
                if (asked && (states == null || (states & row.getStatus()) != 0)) {
                    rows.addRow(new Object[]{row.getId(), row.getStatus(), row.getBytesSoFar(), row.getTotalSize()});
                }
            }
            return rows;
        }
    }

    /** The progress the button shows once drawn (its arc moves towards the progress as it draws). */
    private static long drawnProgress(RoundedProgressView button) {
        button.draw(new Canvas(Bitmap.createBitmap(Math.max(1, button.getWidth()), Math.max(1, button.getHeight()), Bitmap.Config.ARGB_8888)));
        return button.getProgress();
    }

    /** The download button of the song row showing the title. */
    private static RoundedProgressView actionButton(Activity activity, String title) {
        View item = ScreenUi.find(activity, title);
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        return item.findViewById(R.id.action_button);
    }

    private static LibraryItem lateTrain() {
        return SamDownloadManager.getInstance().getItem("3005", "2002");
    }
}
