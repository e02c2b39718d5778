package com.samsung.srjo.redemption.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.osp.app.signin.SignInService;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.services.ConsumerService;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new user adds a song to a playlist from the song's options: with no playlist yet, the create
 * dialog opens with the song's title; an emptied name is refused, a name makes the playlist with
 * the song in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class PlaylistTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private HomeDistributorActivity activity;

    @Before
    public void openHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConsumerService consumer = Robolectric.buildService(ConsumerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ConsumerService.class),
                new ComponentName(app, ConsumerService.class), consumer.onBind(null));
        activity = Robolectric.buildActivity(HomeDistributorActivity.class).setup().get();
        assertTrue(waitFor(() -> find("New albums") != null));
    }

    @Test
    public void addASongToANewPlaylist() throws Exception {
        SignInService.signIn(activity, "new.user@example.com", "New User", "19900101", "JO");
        final boolean[] signedIn = {false};
        SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, new SamsungAccountManager.SAListener(activity) {
            @Override
            public void onSuccess(int requestCode) {
                signedIn[0] = true;
            }
        });
        assertTrue(waitFor(() -> signedIn[0]));

        MusicItem song = new MusicItem();
        song.setId("2001");
        song.setGroupId("1001");
        song.setTitle("Winter");
        ItemOptionHelper.getInstance(activity).setBaseItem(song)
                .addItemOption(ItemOptionHelper.ADD_TO_PLAYLIST).show();
        assertTrue(waitFor(() -> find("Add to playlist") != null));
        tap("Add to playlist");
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
        return ScreenUi.waitFor(condition, 10000);
    }

    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return ScreenUi.waitFor(condition, timeoutMs);
    }
}
