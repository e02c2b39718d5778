/*
 * Sends one log report per scheduled job: a CustomThread gathers device-info headers, adds a
 * timestamp, a version and an app source, and passes them with the exception message from the job
 * extras to the log URL. Returning true from onStartJob keeps the job open until jobFinished is
 * called from that thread.
 */
package com.samsung.srjo.redemption.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.squareup.okhttp.Headers;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogService extends JobService {

    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_EXCEPTION_MESSAGE = "exception_message";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                // The pattern puts a colon, not a dot, before the three millisecond digits, and
                // Locale.ENGLISH fixes the digit characters whatever the device language is.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH).format(new Date());
                Headers body;
                String appSource = LogService.this.getPackageName();
                String tag = params.getExtras().getString(EXTRA_TAG);
                // The tag is appended with no separator, so a tag Foo turns the package name into
                // the package name ending in Foo; with no tag extra, the package name alone is
                // sent.
                if (tag != null) {
                    appSource = appSource + tag;
                }

                Headers.Builder builder = Utilities.HTTPUtils.generateDeviceInfoBuilder(Redemption.getInstance());
                // The concatenation yields 1.1.37.37. set replaces any ver header from the
                // device-info builder, while the add calls below append values.
                builder.set("ver", "1.1.37" + "." + 37);
                builder.add("time", time);
                builder.add("appSource", appSource);
                body = builder.build();

                Utilities.HTTPUtils.callURL(SamConstants.ServicesConstants.LOG_URL, body, params.getExtras().getString(EXTRA_EXCEPTION_MESSAGE));
                // Passing false means the job is not rescheduled once the call returns.
                jobFinished(params, false);
            }
        }.start();
        // Returning true keeps the job running while the thread sends; it ends with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a job stopped mid-send is not rescheduled.
        return false;
    }
}
