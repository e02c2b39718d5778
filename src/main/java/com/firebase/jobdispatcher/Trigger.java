package com.firebase.jobdispatcher;

import java.util.List;

public final class Trigger {

    /**
     * One shared instance is handed to every caller instead of building a new trigger per call.
     */
    public static final JobTrigger.ImmediateTrigger NOW = new JobTrigger.ImmediateTrigger();

    /**
     * Creates an execution window trigger with the given start and end.
     *
     * @param windowStartSeconds window start
     * @param windowEndSeconds window end
     * @throws IllegalArgumentException if either the start is less than 0, or the end is less than
     *     the start
     */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStartSeconds, int windowEndSeconds) {
        if (windowStartSeconds < 0) {
            throw new IllegalArgumentException("Window start can't be less than 0");
        }
        // Equal start and end pass, giving a zero-length window: (30, 30) is accepted, while (30,
        // 10) throws.
        if (windowEndSeconds < windowStartSeconds) {
            throw new IllegalArgumentException("Window end can't be less than window start");
        }
        return new JobTrigger.ExecutionWindowTrigger(windowStartSeconds, windowEndSeconds);
    }

    /**
     * Creates a content URI trigger for the given {@code uris}.
     *
     * @param uris a list of {@link ObservedUri}
     * @throws IllegalArgumentException if {@code uris} is null/empty
     */
    public static JobTrigger.ContentUriTrigger contentUriTrigger(List<ObservedUri> uris) {
        // The null test comes first, so isEmpty is never called on a null list.
        if (uris == null || uris.isEmpty()) {
            throw new IllegalArgumentException("Uris must not be null or empty.");
        }
        return new JobTrigger.ContentUriTrigger(uris);
    }
}
