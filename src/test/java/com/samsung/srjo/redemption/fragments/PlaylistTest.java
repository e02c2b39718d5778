package com.samsung.srjo.redemption.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.dao.SyncManager;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new user's playlists: the first made from a song's options (an emptied name refused), a second
 * song added, a same-named one numbered, renamed and deleted in the library; and a playlist the
 * server makes, opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class PlaylistTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private ActivityController<HomeDistributorActivity> home;
    private HomeDistributorActivity activity;

    /** Leaves the screen as Android does, so its drawer and store pages hear nothing in the next test. */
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
    public void addASongToANewPlaylist() throws Exception {
        signIn("new.user@example.com");
        showAddToPlaylist(song("3009", "Winter"));
        assertTrue(waitFor(() -> find("Create") != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.input_playlist);
        assertEquals("Winter", name.getText().toString());

        name.setText("  ");
        tap("Create");
        waitFor(() -> false, 300);
        assertEquals(0, PlaylistDao.getInstance().getPlaylistCount("name=?", new String[]{""}));
        assertTrue(dialog.isShowing());

        name.setText("Evening");
        tap("Create");
        assertTrue(waitFor(() -> PlaylistDao.getInstance().getPlaylistCount("name=?", new String[]{"Evening"}) == 1));
        Playlist playlist = PlaylistDao.getInstance().getPlaylist("name=?", new String[]{"Evening"});
        assertEquals(1, PlaylistDao.getInstance().getPlaylistItemCount("playlist_id=?", new String[]{playlist.getPlaylistId()}));
    }

    /**
     * The life of a playlist: made from one song's options, a second song added to it, a second
     * playlist of the same name numbered, then in the library renamed and deleted from its card's
     * options.
     */
    @Test
    public void playlistLife() throws Exception {
        signIn("another.user@example.com");
        showAddToPlaylist(song("3009", "Winter"));
        assertTrue(waitFor(() -> find("Create") != null));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_playlist)).setText("Evening");
        tap("Create");
        assertTrue(waitFor(() -> PlaylistDao.getInstance().getPlaylistCount("name=?", new String[]{"Evening"}) == 1));
        final String id = PlaylistDao.getInstance().getPlaylist("name=?", new String[]{"Evening"}).getPlaylistId();

        // With a playlist made, the dialog lists it; the user picks it and adds.
        showAddToPlaylist(song("3007", "Spring"));
        assertTrue(waitFor(() -> find("Evening") != null));
        find("Evening").performClick();
        tap("Add");
        assertTrue(waitFor(() -> PlaylistDao.getInstance().getPlaylistItemCount("playlist_id=? AND item_action=?",
                new String[]{id, String.valueOf(UpdateStatus.ADD.id)}) == 2));

        // A second playlist of the same name is told apart by a number.
        showAddToPlaylist(song("3008", "Summer"));
        assertTrue(waitFor(() -> find("Create playlist") != null));
        tap("Create playlist");
        assertTrue(waitFor(() -> find("Create") != null));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_playlist)).setText("Evening");
        tap("Create");
        assertTrue(waitFor(() -> PlaylistDao.getInstance().getPlaylistCount("name=?", new String[]{"Evening"}) == 2));

        openLibraryPlaylists();
        assertTrue(waitFor(() -> find("Evening") != null && find("Evening (1)") != null));
        pushToTheServer();
        longPress(find("Evening"));
        assertTrue(waitFor(() -> find("Rename") != null));
        tap("Rename");
        assertTrue(waitFor(() -> find("Rename playlist") != null));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_playlist)).setText("Night");
        tap("Rename");
        assertTrue(waitFor(() -> find("Night") != null));
        assertEquals("Night", PlaylistDao.getInstance().getPlaylist("playlist_id=?", new String[]{id}).getName());
        // The new name goes up with the next sync, as the playlist did.
        pushToTheServer();
        List<String> names = new ArrayList<>();
        server.server().library("another.user@example.com").path("playlists").forEach(row -> names.add(row.path("syncn").asText()));
        assertTrue(names.toString(), names.contains("Night"));

        longPress(find("Night"));
        assertTrue(waitFor(() -> find("Delete") != null));
        tap("Delete");
        assertTrue(waitFor(() -> find("OK") != null));
        tap("OK");
        assertTrue(waitFor(() -> find("Night") == null));
        assertEquals(UpdateStatus.DELETE, PlaylistDao.getInstance().getPlaylist("playlist_id=?", new String[]{id}).getUpdateStatus());
    }

    /** A playlist the server makes, opened from the music store, lists its songs. */
    @Test
    public void predefinedPlaylistOpens() throws Exception {
        pickInDrawer("Music");
        assertTrue(waitFor(() -> find("Easy Saturday") != null));
        tap("Easy Saturday");
        assertTrue(waitFor(() -> find("Sunrise Road") != null && activity.getSupportFragmentManager()
                .findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID) instanceof GroupFragment));
        assertTrue(find("Open Window") != null && find("Paper Walls") != null && find("Spring") != null);
    }

    /** A new account on this device: whoever a test before signed in signs out first. */
    private void signIn(String email) throws InterruptedException {
        Redemption.getInstance().logout(true);
        StartApp.signIn(activity, email, "New User", "19900101");
        // The sign-in pulls the user's data; the screens it refreshes settle before the user goes on.
        assertTrue(waitFor(StartApp::pulled));
        waitFor(() -> false, 1000);
    }

    /** A sync sends what changed on the device; waits until every playlist is marked sent. */
    private static void pushToTheServer() throws InterruptedException {
        SyncManager.getInstance().sync(SyncManager.SyncMode.PUSH);
        // Rows being sent are marked 2; the server's answer marks them 1.
        assertTrue(waitFor(() -> SyncDao.getInstance().getItemCount("tbl_playlist_info", "is_synced!=1") == 0
                && SyncDao.getInstance().getItemCount("tbl_playlist_item_info", "is_synced!=1") == 0));
    }

    private static MusicItem song(String id, String title) {
        MusicItem song = new MusicItem();
        song.setId(id);
        song.setGroupId("2003");
        song.setTitle(title);
        return song;
    }

    /** The song's options, then their "Add to playlist". */
    private void showAddToPlaylist(MusicItem song) throws InterruptedException {
        ItemOptionHelper.getInstance(activity).setBaseItem(song)
                .addItemOption(ItemOptionHelper.ADD_TO_PLAYLIST).show();
        assertTrue(waitFor(() -> find("Add to playlist") != null));
        tap("Add to playlist");
    }

    /** The library from the drawer (allowing the storage permission it asks for), its playlists. */
    private void openLibraryPlaylists() throws InterruptedException {
        pickInDrawer("My library");
        assertTrue(waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertTrue(waitFor(() -> find("Playlists") != null));
        tap("Playlists");
    }

    private void pickInDrawer(String title) {
        ScreenUi.pickInDrawer(activity, title);
    }

    private static void longPress(View view) {
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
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
