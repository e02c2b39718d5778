/*
 * Schedules a log job carrying a fault message, finds that pending job in the system job scheduler
 * by its service class, and runs it by hand on a service built through Robolectric, passing the
 * job's own id and extras. The test then polls the content server's received logs for the message
 * and, after that, waits for the service to report the job finished, so both the upload and the
 * job's end are checked.
 */
package com.samsung.srjo.redemption.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A logged fault reaches the server set in the app's settings through the log job. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class LogUploadTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void loggedFaultIsUploadedToTheServer() throws Exception {
        // The text passed here is what the server's posted logs are later searched for.
        Redemption.getInstance().scheduleLogService("boom at start");
        JobScheduler scheduler = (JobScheduler) Redemption.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // findFirst().get() throws when no pending job names LogService, so the test fails here if
        // scheduling did not happen.
        JobInfo job = scheduler.getAllPendingJobs().stream()
                .filter(j -> LogService.class.getName().equals(j.getService().getClassName())).findFirst().get();

        LogService service = Robolectric.buildService(LogService.class).create().get();
        // By the job service contract, true means the work goes on after onStartJob returns, so
        // the upload has to be awaited below.
        assertTrue("the job ended before its upload", service.onStartJob(new JobParameters(null, "", job.getId(),
                job.getExtras(), null, null, 0, false, false, false, null, null, null)));

        assertTrue("the log never reached the server", StartApp.waitFor(
                () -> server.server().postedLogs().stream().anyMatch(l -> l.contains("boom at start")), 30000));
        // This turns true only once the service calls jobFinished, which is checked after the
        // upload has been seen.
        assertTrue("the job never ended", StartApp.waitFor(() -> shadowOf(service).getIsJobFinished(), 30000));
    }
}
