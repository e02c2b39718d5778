/*
 * Tests that a reboot loses neither a scheduled marketing push nor the batched action uploads. A
 * push due an hour ahead is fed to the messaging service, which must set one alarm. The test then
 * drops every job not marked persisted, as a reboot would, and runs the boot receiver and the
 * app's batch scheduling. It checks that the upload job is pending and that a job for
 * NotificationRebootJobService was scheduled. Running that job by hand must set a second alarm for
 * the same due time.
 */
package com.samsung.srjo.redemption.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.gcm.NotificationRebootJobService;
import com.samsung.srjo.redemption.gcm.RedFirebaseMessagingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A reboot: a push due later keeps its alarm (the boot receiver sets it again), and the action uploads go on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class BootReceiverTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void scheduledPushAndActionUploadsGoOnAfterReboot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The due time is one hour (3,600,000 ms) ahead, so the push has to wait on an alarm
        // instead of showing at once.
        long due = System.currentTimeMillis() + 3600000;
        // The extra "c" carries the marketing center code, and "en" carries a JSON payload whose
        // "dt" field holds the due time in epoch milliseconds.
        Intent push = new Intent(app, RedFirebaseMessagingService.class)
                .putExtra("from", "sender")
                .putExtra("c", RedFirebaseMessagingService.MARKETING_CENTER_CODE)
                .putExtra("en", "{\"t\":\"Later\",\"m\":\"Soon\",\"url\":\"example.com/later\",\"id\":\"7\",\"dt\":" + due + "}");
        // The push intent reaches the service through create and onStartCommand, the way a started
        // service receives it.
        Robolectric.buildService(RedFirebaseMessagingService.class, push).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(StartApp.waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 1, 30000));

        // Android keeps over a reboot only the jobs scheduled as persisted; the app's next start schedules again.
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels every pending job whose isPersisted is false, so only jobs that would survive a
        // real reboot remain.
        scheduler.getAllPendingJobs().stream().filter(j -> !j.isPersisted()).forEach(j -> scheduler.cancel(j.getId()));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Stands for the app's next start, which schedules the upload batch again.
        Redemption.getInstance().scheduleActionServiceBatch();
        // The upload job is looked up by its fixed job id; null here means no upload job survived.
        assertNotNull("action uploads stopped after the reboot", scheduler.getPendingJob(159357));
        assertTrue("the reboot scheduled no job", StartApp.waitFor(() -> rebootJob(scheduler) != null, 30000));
        JobInfo job = rebootJob(scheduler);
        // Runs the reboot job directly, with parameters built from its id and extras the way the
        // scheduler would pass them; every other argument is null, empty or false.
        Robolectric.buildService(NotificationRebootJobService.class).create().get().onStartJob(new JobParameters(null, "",
                job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));

        // The push's own alarm is still counted, so a total of two means the job set an alarm
        // again. The new alarm, at index 1, must fire at exactly the original due time.
        assertTrue("no alarm was set again", StartApp.waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 2, 30000));
        assertEquals(due, shadowOf(alarms).getScheduledAlarms().get(1).getTriggerAtMs());
    }

    /**
     * Returns the first pending job whose service class is NotificationRebootJobService, or null
     * when there is none.
     */
    private static JobInfo rebootJob(JobScheduler scheduler) {
        return scheduler.getAllPendingJobs().stream()
                .filter(j -> NotificationRebootJobService.class.getName().equals(j.getService().getClassName()))
                .findFirst().orElse(null);
    }
}
