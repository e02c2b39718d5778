package com.samsung.srjo.redemption.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.DeepLinkLauncherActivity;
import com.samsung.srjo.redemption.analytics.ActionDatabaseAccess;
import com.samsung.srjo.redemption.gcm.PushToCenterTest;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;

/**
 * Actions a new user's first start records are uploaded in a batch by the job the app schedules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class ActionsUploadTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void recordedActionsAreUploadedInABatch() throws Exception {
        Activity home = StartApp.launchToHome(60000);
        assertNotNull("the app did not reach its home screen", home);
        StartApp.waitFor(() -> SamPreferencesManager.getInstance().isKeyExist("pref_event_analytical_url"), 30000);
        // A marketing push arrives and the user opens its link from the notification: both are
        // recorded as actions.
        Notification shown = PushToCenterTest.receivePushAndRunItsJob();
        Robolectric.buildActivity(DeepLinkLauncherActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        assertTrue(StartApp.waitFor(() -> actionCount(home) >= 2, 30000));

        JobInfo job = ((JobScheduler) home.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(159357);
        assertNotNull("the app scheduled no action upload", job);
        assertEquals(ActionsService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // The job runs as JobScheduler would run it once its period is up.
        Robolectric.buildService(ActionsService.class).create().get().onStartJob(null);

        assertTrue("no action reached the server", StartApp.waitFor(
                () -> server.server().postedActions().stream().anyMatch(a -> a.contains("action_received") && a.contains("action_view")), 30000));
        // The batch is deleted once the server's answer is back.
        assertTrue("the uploaded actions stay", StartApp.waitFor(() -> actionCount(home) == 0, 30000));
    }

    /** The recorded actions, counted off the main thread as the app does (Room refuses it). */
    private static int actionCount(Context context) {
        return CompletableFuture.supplyAsync(() -> new ActionDatabaseAccess(context).getActionCount()).join();
    }
}
