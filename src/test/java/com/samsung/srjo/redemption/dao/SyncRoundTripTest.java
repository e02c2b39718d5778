package com.samsung.srjo.redemption.dao;

import com.samsung.srjo.redemption.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.HistoryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;

import com.squareup.okhttp.Response;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A new user signs in: the sign-in pulls the user's data and keeps the server's time; what the
 * user then reads goes up with a push and comes back down with a pull on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class SyncRoundTripTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void signInPullsAndHistoryGoesUpAndComesBack() throws Exception {
        signInAndReadAnIssue();
        assertEquals(1, HistoryDao.getInstance().getNonSynced().size());
        SyncManager.getInstance().sync(SyncManager.SyncMode.PUSH);
        // Pushed once the server's answer has marked the row synced (while it is sent, it is marked 2).
        assertTrue("history not pushed", waitFor(() -> SyncDao.getInstance().getItemCount("tbl_history_item_info", "is_synced!=1") == 0));

        // On another device (here: the data wiped), the pull from the start brings it back.
        SyncDao.getInstance().clearUserData();
        SyncDao.getInstance().saveLastUpdateTime(0);
        assertEquals(0, HistoryDao.getInstance().getHistoryItems(null, null, MediaType.MAGAZINE, 10, 0).size());
        SyncManager.getInstance().sync(SyncManager.SyncMode.GET);
        assertTrue("history not pulled", waitFor(() ->
                !SamPreferencesManager.getInstance().getBooleanValueForKey(SamConstants.PREFERENCE_SYNC_IN_PROGRESS, false)
                        && HistoryDao.getInstance().getHistoryItems(null, null, MediaType.MAGAZINE, 10, 0).size() == 1));
        assertEquals("5001", HistoryDao.getInstance().getHistoryItems(null, null, MediaType.MAGAZINE, 10, 0).get(0).getId());
    }

    @Test
    public void aDeleteWhileThePushWaitsStaysPending() throws Exception {
        Application app = signInAndReadAnIssue();
        // The user deletes the entry after the push has sent it, before its answer is read.
        AtomicBoolean deleted = new AtomicBoolean();
        Redemption.getInstance().getOkHttpClient().interceptors().add(chain -> {
            Response answer = chain.proceed(chain.request());
            if (chain.request().urlString().equals(SamConstants.ServicesConstants.PUSH_OFFLINE_DATA_URL) && !deleted.get()) {
                HistoryDao.getInstance().deleteHistory(app, "5001", null);
                for (long end = System.currentTimeMillis() + 30000; !deleted.get() && System.currentTimeMillis() < end; ) {
                    deleted.set(SyncDao.getInstance().getItemCount("tbl_history_item_info", "update_status=" + UpdateStatus.DELETE.id) == 1);
                }
            }
            return answer;
        });
        SyncManager.getInstance().sync(SyncManager.SyncMode.PUSH);
        AsyncTask<?, ?, ?> push = ReflectionHelpers.getField(SyncManager.getInstance(), "mPushUserData");
        assertTrue("the push did not end", waitFor(() -> deleted.get() && push.getStatus() == AsyncTask.Status.FINISHED));

        assertEquals("the delete was lost", 1, HistoryDao.getInstance().getNonSynced().size());
    }

    /** A new user signs in and, once the sign-in's pull has ended, reads issue 5001. */
    private static Application signInAndReadAnIssue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.bindWatchLink(app);
        HomeDistributorActivity home = Robolectric.buildActivity(HomeDistributorActivity.class).setup().get();

        StartApp.signIn(home, "new.user@example.com", "New User", "19900101");
        // The sign-in's pull keeps the time the server answered with; a push waits for its end.
        assertTrue("no pull after sign-in", waitFor(StartApp::pulled));

        BaseItem issue = new MagazineItem();
        issue.setId("5001");
        issue.setGroupId("4001");
        issue.setTitle("Star Notes - March");
        HistoryDao.getInstance().addHistoryItem(new HistoryItem(issue, MediaType.MAGAZINE, HistoryItem.ACCESS_TYPE_DOWNLOAD));
        return app;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
