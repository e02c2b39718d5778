package com.firebase.jobdispatcher;

/**
 * Stand-in for the Firebase JobDispatcher's FirebaseJobDispatcher (not served by any registry
 * here): builds jobs and hands them to its driver, which schedules them with Android's
 * JobScheduler.
 */
public final class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    /**
     * Cancels every job scheduled through the dispatcher.
     */
    public void cancelAll() {
        driver.cancelAll();
    }

    /**
     * A builder for a new job.
     */
    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job.
     */
    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
