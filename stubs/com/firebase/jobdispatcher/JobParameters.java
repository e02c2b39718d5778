package com.firebase.jobdispatcher;

import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Stand-in for the Firebase JobDispatcher's JobParameters (not served by any registry here): the
 * running job as JobScheduler handed it to the service, with its extras back in a Bundle.
 */
public final class JobParameters {

    final android.app.job.JobParameters params;
    private final Bundle extras;

    JobParameters(android.app.job.JobParameters params) {
        this.params = params;
        PersistableBundle persisted = params.getExtras();
        this.extras = persisted == null ? new Bundle() : new Bundle(persisted);
    }

    /**
     * The job's extras.
     */
    public Bundle b() {
        return extras;
    }
}
