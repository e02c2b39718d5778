/*
 * Holds one analytics event: what was done, on which item and scope, when, and the user, device
 * and network context around it. Setters carry Jackson JsonProperty names, so JSON read into this
 * class uses short keys such as ac, scp and t. Besides TABLE_NAME, the ACTION_ constants supply
 * the strings meant for the action field; the setter itself accepts any string.
 */
package com.samsung.srjo.redemption.analytics.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.analytics.enums.Scope;

import java.util.HashMap;

public class Action {
    /**
     * Values for the action field; nothing here checks that action holds one of them.
     */
    public static final String ACTION_ACCOUNT_SELECTION = "action_account_selection";
    public static final String ACTION_CANCEL = "action_cancel";
    public static final String ACTION_DOWNLOAD = "action_download";
    public static final String ACTION_PAYMENT = "action_payment";
    public static final String ACTION_PURCHASE = "action_purchase";
    public static final String ACTION_READ = "action_read";
    public static final String ACTION_RECEIVED = "action_received";
    public static final String ACTION_REDEEM = "action_redeem";
    public static final String ACTION_SEARCH = "action_search";
    public static final String ACTION_VIEW = "action_view";
    /**
     * Name of the table this event type is meant for; the shown DAO uses notification_action_tbl
     * instead.
     */
    public static final String TABLE_NAME = "action_tbl";
    private String action;
    private String actionItemId;
    private String associatedUri;
    private String buildType;
    private String clickSource;
    private String countryCode;
    private String deviceId;
    private String deviceName;
    private String extra;
    /**
     * Map read from the JSON key ext, kept apart from the single string extra read from ex.
     */
    private HashMap<String, String> extras;
    /**
     * Unlike the other fields, id has no JsonProperty name on its setter.
     */
    private int id;
    private int mcc;
    private int mnc;
    private int networkType;
    private Scope scope;
    private long time;
    private String userId;

    public String getBuildType() {
        return this.buildType;
    }

    /**
     * Only the setters are annotated, so each short key, here bt, names the field when JSON is
     * read into an Action.
     */
    @JsonProperty("bt")
    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    public int getNetworkType() {
        return this.networkType;
    }

    @JsonProperty("nettype")
    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public String getAssociatedUri() {
        return this.associatedUri;
    }

    @JsonProperty("auri")
    public void setAssociatedUri(String associatedUri) {
        this.associatedUri = associatedUri;
    }

    public HashMap<String, String> getExtras() {
        return this.extras;
    }

    /**
     * The map is stored by reference, so later changes to the caller's map show through getExtras.
     */
    @JsonProperty("ext")
    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    @JsonProperty("devname")
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAction() {
        return this.action;
    }

    @JsonProperty("ac")
    public void setAction(String action) {
        this.action = action;
    }

    public String getActionItemId() {
        return this.actionItemId;
    }

    @JsonProperty("aciid")
    public void setActionItemId(String actionItemId) {
        this.actionItemId = actionItemId;
    }

    public Scope getScope() {
        return this.scope;
    }

    /**
     * Reading JSON, the scp key sets this enum; the matching follows Jackson's enum handling, not
     * Scope.getById, which nothing here calls.
     */
    @JsonProperty("scp")
    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public long getTime() {
        return this.time;
    }

    @JsonProperty("t")
    public void setTime(long time) {
        this.time = time;
    }

    public String getUserId() {
        return this.userId;
    }

    @JsonProperty("uid")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    @JsonProperty("cc")
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    @JsonProperty("did")
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getMnc() {
        return this.mnc;
    }

    /**
     * mnc and mcc are held as plain ints, so a value never set reads back as 0.
     */
    @JsonProperty("mnc")
    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public int getMcc() {
        return this.mcc;
    }

    @JsonProperty("mcc")
    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public String getClickSource() {
        return this.clickSource;
    }

    @JsonProperty("cs")
    public void setClickSource(String clickSource) {
        this.clickSource = clickSource;
    }

    public String getExtra() {
        return this.extra;
    }

    @JsonProperty("ex")
    public void setExtra(String extra) {
        this.extra = extra;
    }
}
