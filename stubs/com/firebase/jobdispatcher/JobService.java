package com.firebase.jobdispatcher;

/**
 * Stand-in for the Firebase JobDispatcher's JobService (not served by any registry here): an
 * Android JobService, so JobScheduler starts and stops it, that hands each job to the subclass as
 * a dispatcher {@link JobParameters}.
 */
public abstract class JobService extends android.app.job.JobService {

    /**
     * Returns true while the job goes on after this call; it then ends with jobFinished.
     */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.params, needsReschedule);
    }
}
