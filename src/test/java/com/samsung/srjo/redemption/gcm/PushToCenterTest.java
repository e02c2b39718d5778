/*
 * Sends push intents straight into RedFirebaseMessagingService under Robolectric, with the content
 * server rule running, and checks what reaches the notification manager's shadow and the
 * notification center database. The marketing test goes through receivePushAndRunItsJob. That
 * helper starts the service, waits until it has scheduled a NotificationJobService job, then runs
 * that job itself with the pending job's id and extras and returns the first posted notification.
 * The subscription test first brings the app to its home screen, then sends the push. It replays
 * the notification's saved content intent into HomeDistributorActivity and reads the message back
 * from the latest dialog.
 */
package com.samsung.srjo.redemption.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.AppDatabaseHelper;
import com.samsung.srjo.redemption.model.NotificationCenterItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CompletableFuture;

/**
 * Pushes as the push service hands them to a new user's device: a marketing push is kept in the notification center,
 * and the job it schedules shows its notification; a subscription push's notification opens the app on its message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class PushToCenterTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void marketingPushLandsInTheCenterAndIsShown() throws Exception {
        // The helper's push carries id "42" in its payload, which is the key the center lookup
        // below uses.
        Notification shown = receivePushAndRunItsJob();

        // Room refuses the main thread, so the center is read as the app reads it, off it.
        NotificationCenterItem item = CompletableFuture.supplyAsync(() -> new AppDatabaseHelper()
                .getNotificationCenterDatabase().notificationCenterDao().fetchNotificationById("42")).get();
        assertNotNull("the push was not kept in the notification center", item);
        assertEquals(1, item.getStatus());
        // Title and text come from the "t" and "m" fields of the push's "en" JSON; the text is
        // read as a CharSequence and turned into a String before comparing.
        assertEquals("New songs", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hear them now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void subscriptionPushOpensTheAppOnItsMessage() throws Exception {
        // Unlike the marketing test, this one waits up to 60 000 ms for the home screen before any
        // push is delivered.
        assertNotNull("the app did not reach its home screen", StartApp.launchToHome(60000));
        Context app = RuntimeEnvironment.getApplication();
        // A data push is imitated by extras alone: the sender under "from", the push kind under
        // "c", and the English payload under "en", here with only a title and a message.
        Intent push = new Intent(app, RedFirebaseMessagingService.class)
                .putExtra("from", "sender")
                .putExtra("c", RedFirebaseMessagingService.SUBSCRIPTION_CANCELED_CODE)
                .putExtra("en", "{\"t\":\"Subscription ended\",\"m\":\"Your plan was cancelled\"}");
        // create() then startCommand(0, 1) hands the intent to the service's onStartCommand with
        // no flags and start id 1.
        Robolectric.buildService(RedFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is waited for, up to 30 000 ms, rather than read at once, so a post
        // made after onStartCommand returns is still seen.
        assertTrue("no notification was shown", StartApp.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 30000));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Subscription ended", shown.extras.getString(Notification.EXTRA_TITLE));

        // The user taps it: the app opens and the message stays on screen as the store page comes up under it.
        Robolectric.buildActivity(HomeDistributorActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        // isShowing is checked along with the null test, so a dialog that was created but already
        // dismissed does not pass.
        assertTrue("the message did not stay on screen", StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 30000));
        Dialog message = ShadowDialog.getLatestDialog();
        // android.R.id.message is the platform's message view in an alert dialog, so this reads
        // back the push's "m" text.
        assertEquals("Your plan was cancelled", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }

    /** A marketing push arrives; its scheduled job runs as JobScheduler would run it. */
    public static Notification receivePushAndRunItsJob() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, RedFirebaseMessagingService.class)
                .putExtra("from", "sender")
                .putExtra("c", RedFirebaseMessagingService.MARKETING_CENTER_CODE)
                .putExtra("en", "{\"t\":\"New songs\",\"m\":\"Hear them now\",\"url\":\"example.com/new\",\"id\":\"42\"}");
        // Same delivery as the subscription test, with the marketing code; the payload also
        // carries a url and the id the center stores it under.
        Robolectric.buildService(RedFirebaseMessagingService.class, push).create().startCommand(0, 1);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Jobs are matched by service class name, so other jobs the app has pending do not satisfy
        // the wait.
        assertTrue("the push scheduled no notification job", StartApp.waitFor(() -> scheduler.getAllPendingJobs().stream()
                .anyMatch(j -> NotificationJobService.class.getName().equals(j.getService().getClassName())), 30000));

        // findFirst().get() cannot fail here, because the wait above already saw a matching job.
        JobInfo job = scheduler.getAllPendingJobs().stream()
                .filter(j -> NotificationJobService.class.getName().equals(j.getService().getClassName()))
                .findFirst().get();
        // The job is started by hand: the parameters carry only the pending job's id and extras,
        // with every other argument null, empty, zero or false. get() returns a Service, so it is
        // cast to JobService to reach onStartJob.
        Service service = Robolectric.buildService(NotificationJobService.class).create().get();
        ((android.app.job.JobService) service).onStartJob(new JobParameters(null, "", job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("no notification was shown",
                StartApp.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 30000));
        // The first posted notification is returned, so callers expect nothing to have been posted
        // earlier in the same run.
        return shadowOf(notifications).getAllNotifications().get(0);
    }
}
