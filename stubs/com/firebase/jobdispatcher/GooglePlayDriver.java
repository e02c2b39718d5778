/*
 * Unlike the library's GooglePlayDriver, which passes jobs to Google Play services, this class
 * relies on Android's JobScheduler, so jobs run without Play services. Its cancelAll leaves the
 * app's other JobScheduler jobs in place.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Stand-in for the Firebase JobDispatcher's GooglePlayDriver (not served by any registry here):
 * schedules each job with Android's JobScheduler. The job id is the tag's hash, so a job with the
 * tag of a pending one replaces it. The extras travel as a PersistableBundle, so they may hold
 * only strings, numbers, booleans and their arrays.
 */
public final class GooglePlayDriver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    void schedule(Job job) {
        JobInfo.Builder builder = new JobInfo.Builder(job.getTag().hashCode(), new ComponentName(context, job.getService()));
        JobTrigger trigger = job.getTrigger();
        if (trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) trigger;
            builder.setMinimumLatency(window.getWindowStart() * 1000L);
            builder.setOverrideDeadline(window.getWindowEnd() * 1000L);
        } else if (trigger instanceof JobTrigger.ContentUriTrigger) {
            for (ObservedUri uri : ((JobTrigger.ContentUriTrigger) trigger).getUris()) {
                builder.addTriggerContentUri(new JobInfo.TriggerContentUri(uri.getUri(), uri.getFlags()));
            }
        } else {
            builder.setOverrideDeadline(0);
        }
        builder.setExtras(toPersistableBundle(job.getExtras()));
        scheduler().schedule(builder.build());
    }

    /**
     * Cancels the pending jobs whose service is a dispatcher {@link JobService}; the app's other
     * JobScheduler jobs stay.
     */
    void cancelAll() {
        JobScheduler scheduler = scheduler();
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            try {
                if (JobService.class.isAssignableFrom(Class.forName(info.getService().getClassName()))) {
                    scheduler.cancel(info.getId());
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static PersistableBundle toPersistableBundle(Bundle extras) {
        PersistableBundle bundle = new PersistableBundle();
        if (extras == null) {
            return bundle;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value == null || value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String[]) {
                bundle.putStringArray(key, (String[]) value);
            } else if (value instanceof int[]) {
                bundle.putIntArray(key, (int[]) value);
            } else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[]) value);
            } else if (value instanceof double[]) {
                bundle.putDoubleArray(key, (double[]) value);
            } else if (value instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[]) value);
            } else {
                throw new IllegalArgumentException("Extra " + key + " of type " + value.getClass().getName() + " can't travel with a job");
            }
        }
        return bundle;
    }
}
