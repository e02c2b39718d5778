/*
 * Holds the outcome of an integrity check: a pass flag, a title and message to show, a store link,
 * a serving domain, two event-logging URLs, and a termination window. The two termination dates
 * are judged against the serverTime stored alongside them, not against the device clock. All three
 * values must therefore share one unit and one reference point.
 */
package com.samsung.srjo.redemption.model;

public class IntegrityCheckStatus {
    private boolean isOK;
    private String title;
    private String message;
    private String storeURI;
    private String serveDomain;
    /**
     * The two logger URLs are final and have no setters; every other field can be changed after
     * construction.
     */
    private final String eventLoggerUrl;
    private final String eventNotificationLoggerUrl;
    private long initialTerminationDate;
    private long finalTerminationDate;
    private long serverTime;
    private String initialTerminationUrl;

    /**
     * Arguments map one to one onto fields. Nothing is checked, so null strings and zero dates are
     * kept as given.
     */
    public IntegrityCheckStatus(boolean isOK, String title, String message, String storeURI,
            String serveDomain, String eventLoggerUrl,
            String eventNotificationLoggerUrl, long initialTerminationDate, long finalTerminationDate,
            long serverTime, String initialTerminationUrl) {
        this.isOK = isOK;
        this.title = title;
        this.message = message;
        this.storeURI = storeURI;
        this.serveDomain = serveDomain;
        this.eventLoggerUrl = eventLoggerUrl;
        this.eventNotificationLoggerUrl = eventNotificationLoggerUrl;
        this.initialTerminationDate = initialTerminationDate;
        this.finalTerminationDate = finalTerminationDate;
        this.serverTime = serverTime;
        this.initialTerminationUrl = initialTerminationUrl;
    }

    public String getEventLoggerUrl() {
        return eventLoggerUrl;
    }

    public String getServeDomain() {
        return serveDomain;
    }

    public boolean isOK() {
        return isOK;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getStoreURI() {
        return storeURI;
    }

    public String getEventNotificationLoggerUrl() {
        return eventNotificationLoggerUrl;
    }

    /**
     * The test is strictly later: with serverTime 1000 and initialTerminationDate 1000 this gives
     * false, and at 1001 it gives true. A zero date counts as passed for any positive server time.
     */
    public final boolean hasPassedInitialTDate() {
        return serverTime > initialTerminationDate;
    }

    /**
     * Same strict comparison, applied to the final date. The class does not require the final date
     * to come after the initial one.
     */
    public final boolean hasPassedFinalTDate() {
        return serverTime > finalTerminationDate;
    }

    public void setOK(boolean OK) {
        isOK = OK;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStoreURI(String storeURI) {
        this.storeURI = storeURI;
    }

    public void setServeDomain(String serveDomain) {
        this.serveDomain = serveDomain;
    }

    public long getInitialTerminationDate() {
        return initialTerminationDate;
    }

    public void setInitialTerminationDate(long initialTerminationDate) {
        this.initialTerminationDate = initialTerminationDate;
    }

    public long getFinalTerminationDate() {
        return finalTerminationDate;
    }

    public void setFinalTerminationDate(long finalTerminationDate) {
        this.finalTerminationDate = finalTerminationDate;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getInitialTerminationUrl() {
        return initialTerminationUrl;
    }

    public void setInitialTerminationUrl(String initialTerminationUrl) {
        this.initialTerminationUrl = initialTerminationUrl;
    }
}
