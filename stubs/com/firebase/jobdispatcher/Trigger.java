package com.firebase.jobdispatcher;

/**
 * Stand-in for the Firebase JobDispatcher's Trigger (not served by any registry here): the names
 * the code uses for the triggers that the project's own {@link y} makes.
 */
public final class Trigger {

    /**
     * Run at once.
     */
    public static final JobTrigger.ImmediateTrigger a = y.a;

    private Trigger() {
    }

    /**
     * Run between windowStart and windowEnd seconds from now.
     */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        return y.a(windowStart, windowEnd);
    }
}
