package com.samsung.srjo.redemption.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.dao.AppDatabaseHelper;
import com.samsung.srjo.redemption.model.NotificationCenterItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;

/**
 * A marketing push as the push service hands it to a new user's device: it is kept in the notification center, and
 * the job it schedules shows its notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class PushToCenterTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void marketingPushLandsInTheCenterAndIsShown() throws Exception {
        Notification shown = receivePushAndRunItsJob();

        // Room refuses the main thread, so the center is read as the app reads it, off it.
        NotificationCenterItem item = CompletableFuture.supplyAsync(() -> new AppDatabaseHelper()
                .getNotificationCenterDatabase().notificationCenterDao().fetchNotificationById("42")).get();
        assertNotNull("the push was not kept in the notification center", item);
        assertEquals(1, item.getStatus());
        assertEquals("New songs", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hear them now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** A marketing push arrives; its scheduled job runs as JobScheduler would run it. */
    public static Notification receivePushAndRunItsJob() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, RedFirebaseMessagingService.class)
                .putExtra("from", "sender")
                .putExtra("c", RedFirebaseMessagingService.MARKETING_CENTER_CODE)
                .putExtra("en", "{\"t\":\"New songs\",\"m\":\"Hear them now\",\"url\":\"example.com/new\",\"id\":\"42\"}");
        Robolectric.buildService(RedFirebaseMessagingService.class, push).create().startCommand(0, 1);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue("the push scheduled no notification job", StartApp.waitFor(() -> scheduler.getAllPendingJobs().stream()
                .anyMatch(j -> NotificationJobService.class.getName().equals(j.getService().getClassName())), 10000));

        JobInfo job = scheduler.getAllPendingJobs().stream()
                .filter(j -> NotificationJobService.class.getName().equals(j.getService().getClassName()))
                .findFirst().get();
        Service service = Robolectric.buildService(NotificationJobService.class).create().get();
        ((android.app.job.JobService) service).onStartJob(new JobParameters(null, "", job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("no notification was shown",
                StartApp.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10000));
        return shadowOf(notifications).getAllNotifications().get(0);
    }
}
