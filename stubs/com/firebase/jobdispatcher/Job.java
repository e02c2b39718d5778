package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for the Firebase JobDispatcher's Job and its Builder (not served by any registry
 * here): the service to run, the tag naming the job, when it may run (at once unless a trigger is
 * given) and the extras it gets.
 */
public final class Job {

    private final Class<? extends JobService> service;
    private final String tag;
    private final JobTrigger trigger;
    private final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        trigger = builder.trigger;
        extras = builder.extras;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    String getTag() {
        return tag;
    }

    JobTrigger getTrigger() {
        return trigger;
    }

    Bundle getExtras() {
        return extras;
    }

    public static final class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private JobTrigger trigger = Trigger.NOW;
        private Bundle extras;

        Builder() {
        }

        /**
         * The service the job runs.
         */
        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        /**
         * The tag naming the job; a job scheduled with the tag of a pending one replaces it.
         */
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Builds the job.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
