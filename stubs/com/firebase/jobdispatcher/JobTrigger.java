package com.firebase.jobdispatcher;

import java.util.List;

/**
 * Stand-in for the Firebase JobDispatcher's JobTrigger (not served by any registry here): when a
 * job may run. The project's own {@link Trigger} makes the instances; {@link GooglePlayDriver} turns
 * them into JobScheduler conditions.
 */
public abstract class JobTrigger {

    JobTrigger() {
    }

    /**
     * The job may run at once.
     */
    public static final class ImmediateTrigger extends JobTrigger {

        ImmediateTrigger() {
        }
    }

    /**
     * The job runs between windowStart and windowEnd seconds from when it is scheduled.
     */
    public static final class ExecutionWindowTrigger extends JobTrigger {

        private final int windowStart;
        private final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        public int getWindowStart() {
            return windowStart;
        }

        public int getWindowEnd() {
            return windowEnd;
        }
    }

    /**
     * The job runs when the content behind one of the observed URIs changes.
     */
    public static final class ContentUriTrigger extends JobTrigger {

        private final List<ObservedUri> uris;

        ContentUriTrigger(List<ObservedUri> uris) {
            this.uris = uris;
        }

        public List<ObservedUri> getUris() {
            return uris;
        }
    }
}
