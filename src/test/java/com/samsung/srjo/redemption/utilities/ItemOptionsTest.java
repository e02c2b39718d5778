/*
 * Drives the app as an unpaid, signed-in user through the options menus of songs, groups,
 * playlists and library lists. Each outcome is checked both on screen and in the app's DAOs.
 * Before every test, openGroup starts HomeDistributorActivity, signs the user in and opens the
 * Four Seasons Live album, and closeHome tears the activity down afterwards. The tests make
 * progress only inside waitFor, so every step hangs on it. On each pass it advances the main
 * looper, hands started-service intents to one MusicPlaybackService controller and grants asked
 * permissions. Small helpers find views by text, climb to clickable or long-clickable ancestors
 * and read the latest dialog or toast.
 */
package com.samsung.srjo.redemption.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.dao.FavoriteDao;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.fragments.ComposerFragment;
import com.samsung.srjo.redemption.fragments.GroupFragment;
import com.samsung.srjo.redemption.fragments.HomeFragment;
import com.samsung.srjo.redemption.fragments.IssueFragment;
import com.samsung.srjo.redemption.fragments.LibraryItemFragment;
import com.samsung.srjo.redemption.fragments.MoreFragment;
import com.samsung.srjo.redemption.fragments.LibraryFragment;
import com.samsung.srjo.redemption.fragments.MusicPlayerFragment;
import com.samsung.srjo.redemption.iap.dialogs.PaymentMethodsDialog;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.services.DownloadJobTest;
import com.samsung.srjo.redemption.services.DownloadManagerService;
import com.samsung.srjo.redemption.services.MusicPlaybackService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The options of a song and of a group, opened as a new (unpaid) user does: from the player sheet
 * the song's "add to playlist" makes a playlist holding it and "go to artist / album" open their
 * screens; the group screen's options put the group in the library and take it out again, and
 * "own it" leads to the payment methods; in the library, a followed playlist's options unfollow it
 * and a made playlist's options rename (the dialog) and delete it. Once the free song is downloaded,
 * the album's Play all queues and plays it (the unpaid user's queue holds downloads only) and the
 * library's recently played song's options clear it; six issues read fill the recently read
 * magazines, whose whole list's options clear all of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp", shadows = DownloadJobTest.SystemDownloads.class)
public class ItemOptionsTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * Kept so closeHome can take the same activity through pause, stop and destroy.
     */
    private ActivityController<HomeDistributorActivity> home;
    private HomeDistributorActivity activity;
    /**
     * Built from the first intent for the playback service and reused for later intents while
     * MusicPlaybackService.sMusicService is set.
     */
    private ServiceController<MusicPlaybackService> playback;

    /** Leaves the screen as Android does, so its drawer and store pages hear nothing in the next test. */
    @After
    public void closeHome() {
        // As an @After method this runs even when the test failed, so a broken test still releases
        // its screen.
        home.pause().stop().destroy();
    }

    @Before
    public void openGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.bindWatchLink(app);
        Intent intent = new Intent(app, HomeDistributorActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every media source reports a 5,000 ms length with no decoding, so any song plays as a
        // five-second track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // setup() takes the activity through create, start, resume and visible before the first
        // wait.
        home = Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup();
        activity = home.get();
        // The New albums section showing is the sign that the first home load finished, before the
        // sign-in reloads it.
        assertTrue(waitFor(() -> find("New albums") != null));
        // The user signs in: the library, playlists and the player's queue are kept under the user.
        StartApp.signIn(activity, "user@example.com", "Test User", "19800131");
        // The sign-in reloads the home screen; the user taps the album once it shows again.
        assertTrue(waitFor(() -> find("Four Seasons Live") != null));
        click(find("Four Seasons Live"));
        // Every test starts here: the album's group screen with its songs, Winter among them,
        // listed.
        assertTrue(waitFor(() -> current() instanceof GroupFragment && find("Winter") != null));
    }

    @Test
    public void songOptionsAddToANewPlaylist() throws Exception {
        // Counts rows whose type column is "0" before the action. The later check then compares
        // against this count and works whatever the shared database already holds.
        long made = PlaylistDao.getInstance().getPlaylistCount("type=?", new String[]{"0"});
        openSongOptions("Winter");
        click(find(activity.getString(R.string.add_playlist_message)));
        // No playlist yet: the new playlist dialog opens, named after the song that plays.
        assertTrue(waitFor(() -> dialogShows(R.id.create)));
        ShadowDialog.getLatestDialog().findViewById(R.id.create).performClick();
        // Exactly one more row of that type means the dialog's create button made the playlist.
        assertTrue(waitFor(() -> PlaylistDao.getInstance().getPlaylistCount("type=?", new String[]{"0"}) == made + 1));
    }

    @Test
    public void groupOptionsAddTheGroupToTheLibraryAndRemoveIt() throws Exception {
        // With the group screen open, the activity's more_option is its overflow button; Play all
        // and Shuffle play showing confirm the group menu opened.
        activity.findViewById(R.id.more_option).performClick();
        assertTrue(waitFor(() -> find(activity.getString(R.string.overflow_play_all)) != null));
        assertNotNull(find(activity.getString(R.string.overflow_shuffle_play)));
        click(find(activity.getString(R.string.item_option_add_to_library)));
        assertTrue(waitFor(() -> toastSays(R.string.add_to_library_list)));
        // inLibrary reads the favorites table for any group row marked ADD.
        assertTrue(inLibrary());
        // The same option now removes it, once the user confirms.
        activity.findViewById(R.id.more_option).performClick();
        assertTrue(waitFor(() -> find(activity.getString(R.string.item_option_remove_from_library)) != null));
        click(find(activity.getString(R.string.item_option_remove_from_library)));
        // Removal asks for confirmation in an AlertDialog, and the positive button confirms it.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> toastSays(R.string.remove_from_library_list)));
        // After confirming, no group row marked ADD may remain.
        assertFalse(inLibrary());
    }

    @Test
    public void songOptionsGoToTheArtistAndTheAlbum() throws Exception {
        openSongOptions("Winter");
        click(find(activity.getString(R.string.item_option_go_to_artist)));
        assertTrue(waitFor(() -> current() instanceof ComposerFragment && find("Sami Orchestra") != null));
        // null reuses the player sheet opened for Winter, so no list row is searched for.
        openSongOptions(null);
        click(find(activity.getString(R.string.item_option_go_to_group)));
        assertTrue(waitFor(() -> current() instanceof GroupFragment && find("Four Seasons Live") != null));
    }

    @Test
    public void groupOptionsOwnItOpensThePaymentMethods() throws Exception {
        // Own it is in the same group overflow menu as Play all.
        activity.findViewById(R.id.more_option).performClick();
        assertTrue(waitFor(() -> find(activity.getString(R.string.menu_own_it)) != null));
        click(find(activity.getString(R.string.menu_own_it)));
        // The app asks for storage first (granted here), then the unpaid user is offered the payment methods.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PaymentMethodsDialog)));
    }

    @Test
    public void followedPlaylistOptionsUnfollowIt() throws Exception {
        // Back from the album to the home screen, whose stream list holds the playlist further
        // down.
        activity.onBackPressed();
        RecyclerView streams = activity.findViewById(R.id.recycler_view);
        // Scrolls 3000 px on every poll until the playlist's row has been bound and its title can
        // be found.
        assertTrue(waitFor(() -> {
            streams.scrollBy(0, 3000);
            return find("Easy Saturday") != null;
        }));
        click(find("Easy Saturday"));
        assertTrue(waitFor(() -> current() instanceof GroupFragment && find(activity.getString(R.string.overflow_follow_item)) != null));
        click(find(activity.getString(R.string.overflow_follow_item)));
        // The follow is stored in FollowDao against the playlist's id with item type PLAYLIST.
        assertTrue(waitFor(() -> FollowDao.getInstance().isItemFollowed("8002", ItemType.PLAYLIST)));
        activity.onBackPressed();
        // The drawer is opened only from the home screen.
        assertTrue(waitFor(() -> current() instanceof HomeFragment));
        // The library asks for storage (granted), then its playlists hold the followed one.
        pickInDrawer(activity.getString(R.string.title_my_library));
        assertTrue(waitFor(() -> find("Albums") != null && find("Playlists") != null));
        click(find("Playlists"));
        assertTrue(waitFor(() -> find("Followed playlists") != null && find("Easy Saturday") != null));
        // Long-pressing the row opens its options; longPress climbs from the title to the nearest
        // long-clickable ancestor.
        longPress(find("Easy Saturday"));
        assertTrue(waitFor(() -> find(activity.getString(R.string.overflow_unfollow_item)) != null));
        assertNotNull(find(activity.getString(R.string.overflow_play_all)));
        click(find(activity.getString(R.string.overflow_unfollow_item)));
        assertTrue(waitFor(() -> toastSays(R.string.remove_from_follow_list)));
        // After the unfollow toast, the DAO must no longer report the playlist as followed.
        assertFalse(FollowDao.getInstance().isItemFollowed("8002", ItemType.PLAYLIST));
    }

    @Test
    public void createdPlaylistOptionsRenameAndDelete() throws Exception {
        // The playlist is written straight to the database rather than through the screens. Only
        // the song's id, group id and title are set.
        MusicItem winter = new MusicItem();
        winter.setId("3009");
        winter.setGroupId("2003");
        winter.setTitle("Winter");
        PlaylistDao.getInstance().createNewPlaylist(winter, "Evening", false, false);
        activity.onBackPressed();
        assertTrue(waitFor(() -> current() instanceof HomeFragment));
        pickInDrawer(activity.getString(R.string.title_my_library));
        assertTrue(waitFor(() -> find("Albums") != null && find("Playlists") != null));
        click(find("Playlists"));
        assertTrue(waitFor(() -> find("Evening") != null));
        longPress(find("Evening"));
        assertTrue(waitFor(() -> find(activity.getString(R.string.rename_word)) != null));
        // Rename opens a dialog; dialogShowsText searches its whole view tree for the current
        // name.
        click(find(activity.getString(R.string.rename_word)));
        // The rename dialog opens holding the playlist's name.
        assertTrue(waitFor(() -> dialogShowsText("Evening")));
        // Dismissed without renaming, so the playlist keeps its name for the delete step below.
        ShadowDialog.getLatestDialog().dismiss();
        longPress(find("Evening"));
        // The options show in a dialog here, so the wait checks the latest dialog for the delete
        // entry.
        assertTrue(waitFor(() -> dialogShowsText(activity.getString(R.string.delete_title))));
        click(find(activity.getString(R.string.delete_title)));
        // The confirmation text is the delete_message format with the playlist's name filled in.
        assertTrue(waitFor(() -> dialogShowsText(String.format(activity.getString(R.string.delete_message), "Evening"))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Marked deleted (to sync), and gone from the library once the app has done with it.
        assertTrue(waitFor(() -> find("Evening") == null));
        // The row stays in the table with update status DELETE, so the count is one, not zero.
        assertEquals(1, PlaylistDao.getInstance().getPlaylistCount("name=? AND update_status=?",
                new String[]{"Evening", String.valueOf(UpdateStatus.DELETE.id)}));
    }

    @Test
    public void downloadedSongPlayAllThenClearFromRecentlyPlayed() throws Exception {
        // Leaves the Paper Walls album open, with Late Train downloaded.
        downloadTheFreeSong();
        // The album's Play all queues what the unpaid user can play, the downloaded song, and plays it.
        activity.findViewById(R.id.more_option).performClick();
        // Shuffle play showing is the sign the overflow menu is open before Play all is tapped.
        assertTrue(waitFor(() -> find(activity.getString(R.string.overflow_shuffle_play)) != null));
        click(find(activity.getString(R.string.overflow_play_all)));
        // The queue must hold exactly one item, song 3005, and the service must be playing.
        assertTrue(waitFor(() -> {
            MusicPlayerFragment player = (MusicPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment");
            return player != null && player.getItemsGroup() != null && player.getItemsGroup().getItems().size() == 1
                    && "3005".equals(player.getItemsGroup().getItems().get(0).getId())
                    && MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.isPlaying();
        }));
        // Played, it is among the library's recently played songs, whose options clear it (marked deleted, to sync).
        for (int back = 0; back < 3 && !(current() instanceof HomeFragment); back++) {
            // Up to three backs, each followed by a wait whose result is ignored; the loop stops
            // as soon as the home fragment is current.
            activity.onBackPressed();
            waitFor(() -> current() instanceof HomeFragment);
        }
        pickInDrawer(activity.getString(R.string.title_my_library));
        // Late Train is searched for only within the current fragment's view, so a view elsewhere
        // in the activity showing the same title does not count.
        assertTrue(waitFor(() -> find(activity.getString(R.string.library_recently_played_song)) != null
                && ScreenUi.find(current().getView(), "Late Train") != null));
        longPress(ScreenUi.find(current().getView(), "Late Train"));
        assertTrue(waitFor(() -> find(activity.getString(R.string.overflow_clear)) != null));
        click(find(activity.getString(R.string.overflow_clear)));
        assertTrue(waitFor(() -> find(activity.getString(R.string.library_recently_played_song)) == null));
        // Clearing leaves one history row for song 3005 marked DELETE rather than removing it.
        assertEquals(1, HistoryDao.getInstance().getHistoryItems("item_id=? AND update_status=?",
                new String[]{"3005", String.valueOf(UpdateStatus.DELETE.id)}, MediaType.AUDIO, 10, 0).size());

        // A playlist the user made holding the song: its card's Play all plays it from the device.
        MusicItem song = new MusicItem();
        song.setId("3005");
        song.setGroupId("2002");
        song.setTitle("Late Train");
        song.setUseTypes(new ArrayList<>(List.of(UseType.STREAM, UseType.PERMANENT_DOWNLOAD, UseType.CONDITIONAL_DOWNLOAD)));
        // Created directly in the database; the wait below covers the row becoming readable before
        // its id is taken.
        PlaylistDao.getInstance().createNewPlaylist(song, "Commute", false, false);
        assertTrue(waitFor(() -> PlaylistDao.getInstance().getPlaylist("name=?", new String[]{"Commute"}) != null));
        String playlist = PlaylistDao.getInstance().getPlaylist("name=?", new String[]{"Commute"}).getPlaylistId();
        // The Playlists tab is tapped again so the list shows the new playlist.
        click(find("Playlists"));
        assertTrue(waitFor(() -> find("Commute") != null));
        longPress(find("Commute"));
        assertTrue(waitFor(() -> find(activity.getString(R.string.overflow_play_all)) != null));
        click(find(activity.getString(R.string.overflow_play_all)));
        assertTrue(waitFor(() -> {
            MusicPlayerFragment player = (MusicPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment");
            // The player's group must be the new playlist, matched by its id, holding its one song
            // while playback runs.
            return player != null && player.getItemsGroup() != null && playlist.equals(player.getItemsGroup().getId()) && player.getItemsGroup().getItems().size() == 1
                    && MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.isPlaying();
        }));
        // The device's database outlives the test: the playlist goes, so a later test's user has none.
        PlaylistDao.getInstance().deletePlaylist(playlist);
        // Deleting only marks the row DELETE, hence the check on its update status rather than on
        // its absence.
        assertTrue(waitFor(() -> PlaylistDao.getInstance().getPlaylist("playlist_id=?", new String[]{playlist}).getUpdateStatus()
                == UpdateStatus.DELETE));
    }

    @Test
    public void recentlyReadMagazinesClearAll() throws Exception {
        // The user opens six issues: more than the library's recently read stream shows, so it offers its whole list.
        activity.onBackPressed();
        assertTrue(waitFor(() -> current() instanceof HomeFragment));
        // The drawer is opened from the home screen, as in the other library tests.
        pickInDrawer("Magazines");
        assertTrue(waitFor(() -> find("Tide Weekly issues") != null));
        tapMoreOf("Tide Weekly issues");
        // Weeks 21 down to 16: six issues, one more than the library's recently read stream shows.
        for (int week = 21; week > 15; week--) {
            // Declared inside the loop because the lambda below needs an effectively final value,
            // which week is not.
            String issue = "Tide Weekly - Week " + week;
            assertTrue(waitFor(() -> current() instanceof MoreFragment && find(issue) != null));
            Thread.sleep(500); // the list drops taps closer than half a second apart
            click(find(issue));
            assertTrue(waitFor(() -> current() instanceof IssueFragment));
            // Back to the issue list before the next tap.
            activity.onBackPressed();
        }
        for (int back = 0; back < 3 && !(current() instanceof HomeFragment); back++) {
            activity.onBackPressed();
            waitFor(() -> current() instanceof HomeFragment);
        }
        pickInDrawer(activity.getString(R.string.title_my_library));
        assertTrue(waitFor(() -> find(activity.getString(R.string.library_recently_played_magazine)) != null));
        tapMoreOf(activity.getString(R.string.library_recently_played_magazine));
        // Week 16, the last issue opened, must show in the whole list before its options are used.
        assertTrue(waitFor(() -> current() instanceof LibraryItemFragment && find("Tide Weekly - Week 16") != null));
        // Its options clear all of it (marked deleted, to sync).
        current().getView().findViewById(R.id.item_option).performClick();
        // The whole list's own item_option opens a menu holding Clear all.
        assertTrue(waitFor(() -> find(activity.getString(R.string.overflow_clear_all)) != null));
        click(find(activity.getString(R.string.overflow_clear_all)));
        assertTrue(waitFor(() -> find("Tide Weekly - Week 16") == null));
        // Six magazine history rows marked DELETE, one for each issue opened.
        assertEquals(6, HistoryDao.getInstance().getHistoryItems("media_type=? AND update_status=?",
                new String[]{String.valueOf(MediaType.MAGAZINE.id), String.valueOf(UpdateStatus.DELETE.id)}, MediaType.MAGAZINE, 10, 0).size());
    }

    /** The song's options from the player sheet, with the group's songs in it as samples (null: it is open). */
    private void openSongOptions(String title) throws InterruptedException {
        // Builds the player sheet only when no MusicPlayerFragment is attached yet.
        if (activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment") == null) {
            View row = find(title);
            // Climbs from the title view to the RecyclerView's direct child, whose parent gives
            // the list's adapter.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            ItemsGroup songs = ((GenericRecyclerAdapter) ((RecyclerView) row.getParent()).getAdapter()).getItemsGroup().clone();
            // The list's songs become the player's queue from the first item, as samples only,
            // without fetching data, in full mode with the group layout.
            activity.handleBottomSheetPlayer(new PlayingOptionsBuilder().itemsGroup(songs).setSelectedItem(0)
                    .setSampleOnly(true).setFetchData(false).setShowFullMode(true).setStreamLayoutType(StreamLayoutType.GROUP));
            assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment") != null));
        }
        View player = activity.getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment").getView();
        // Clicks the player's overflow button again on every poll until the add-to-playlist entry
        // can be found.
        assertTrue(waitFor(() -> {
            player.findViewById(R.id.more_option).performClick();
            return find(activity.getString(R.string.add_playlist_message)) != null;
        }));
    }

    /** In its album, the user downloads the free song over mobile data (allowed), as DownloadJobTest does. */
    private void downloadTheFreeSong() throws Exception {
        // The launcher (skipped here) starts the download service.
        Robolectric.setupService(DownloadManagerService.class);
        activity.onBackPressed();
        assertTrue(waitFor(() -> current() instanceof HomeFragment && find("Paper Walls") != null));
        click(find("Paper Walls"));
        assertTrue(waitFor(() -> current() instanceof GroupFragment && find("Late Train") != null));
        // Allows downloads over mobile data through the preference key the app reads.
        SamPreferencesManager.getInstance().setBooleanValueForKey(activity.getString(R.string.preferences_network_mobile_key), true);
        // Android numbers downloads from 1 (the app takes 0 for none); Robolectric from 0.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        // Climbs to the song's row so the tap hits that row's own action button.
        View row = find("Late Train");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.action_button).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // One request to the system download manager, with the song's library item in DOWNLOADING,
        // means the tap started the download.
        assertTrue(waitFor(() -> shadowOf(downloads).getRequestCount() == 1 && lateTrain().getDownloadStatus() == DownloadStatus.DOWNLOADING));
        long id = lateTrain().getDownloadId();
        // The download id the app stored selects Robolectric's recorded request, whose URI and
        // destination the test then uses.
        ShadowDownloadManager.ShadowRequest system = shadowOf(shadowOf(downloads).getRequest(id));
        // Fetches the file from the request's URI and writes it to its destination, the download
        // manager's own work.
        try (InputStream in = new URL(system.getUri().toString()).openStream()) {
            Files.write(new File(system.getDestination().getPath()).toPath(), in.readAllBytes());
        }
        // Full size as both total and received, status successful, then the completion broadcast
        // with the id, as the system sends it.
        system.setTotalSize(lateTrain().getItemSize());
        system.setBytesSoFar(lateTrain().getItemSize());
        system.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The library item turning DOWNLOADED shows the app handled the completion broadcast.
        assertTrue(waitFor(() -> lateTrain().getDownloadStatus() == DownloadStatus.DOWNLOADED));
    }

    /**
     * Climbs from the header's text to the first ancestor that holds more_button_layout, then taps
     * that button.
     */
    private void tapMoreOf(String header) {
        View row = find(header);
        while (row.findViewById(R.id.more_button_layout) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.more_button_layout).performClick();
    }

    /**
     * The download manager's library item for song 3005 in album 2002.
     */
    private static LibraryItem lateTrain() {
        return SamDownloadManager.getInstance().getItem("3005", "2002");
    }

    /**
     * True when any group row in favorites is marked ADD; the query is not tied to this album's
     * id.
     */
    private static boolean inLibrary() {
        return FavoriteDao.getInstance().getFavoriteItem("item_type=? AND update_status=?",
                new String[]{String.valueOf(ItemType.GROUP.id), String.valueOf(UpdateStatus.ADD.id)}) != null;
    }

    /**
     * Climbs to the first long-clickable ancestor of the given view before long-pressing it.
     */
    private static void longPress(View view) {
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
    }

    /**
     * Only the latest toast is compared, so an older toast with the same text still matches if
     * none came after it.
     */
    private boolean toastSays(int text) {
        return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private static boolean dialogShowsText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is searched in the dialog window's whole decor view, so it matches titles,
        // messages and list entries alike.
        return dialog != null && dialog.isShowing() && ScreenUi.find(dialog.getWindow().getDecorView(), text) != null;
    }

    private boolean dialogShows(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    private android.support.v4.app.Fragment current() {
        // The fragment in the activity's base container, which is the screen the user sees.
        return activity.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
    }

    private void pickInDrawer(String title) {
        ScreenUi.pickInDrawer(activity, title);
    }

    private static void click(View view) {
        // A missing view fails with a clear assertion instead of reaching ScreenUi.click with
        // null.
        if (view == null) {
            throw new AssertionError("nothing to tap");
        }
        ScreenUi.click(view);
    }

    private View find(String text) {
        return ScreenUi.find(activity, text);
    }

    /** Hands the intents the app started to the playback service, as Android would. */
    private void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every intent the app has started, dropping those aimed at services other than the
        // playback service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!MusicPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // A new controller is built when none exists or the service's static instance is gone;
            // otherwise the running instance gets the next command.
            if (playback == null || MusicPlaybackService.sMusicService == null) {
                playback = Robolectric.buildService(MusicPlaybackService.class, intent).create();
            }
            // Each intent is delivered as a fresh command with flags 0 and start id 1.
            playback.withIntent(intent).startCommand(0, 1);
        }
    }

    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 40 seconds of wall time.
        long end = System.currentTimeMillis() + 40000;
        do {
            // Advances the main looper by 50 ms, running tasks that fall due. It then delivers
            // services and grants permissions so work waiting on them can go on before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverStartedServices();
            StartApp.allowAsked(activity);
            if (condition.getAsBoolean()) {
                return true;
            }
            // Also sleeps 50 ms of real time, for work running on other threads.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
