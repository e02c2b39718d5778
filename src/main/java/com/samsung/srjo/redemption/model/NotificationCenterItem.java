/*
 * Holds one notification-center row as a Room entity. Each private field becomes a column of the
 * table named after the class, and Room reads and writes it through its matching getter and
 * setter, so a new field needs both accessors to be stored.
 */
package com.samsung.srjo.redemption.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A push notification kept for the notification center: its campaign, type and status, the
 * message as received (jsonString), when it arrived (date) and when it is due (schedule).
 */
@Entity
public class NotificationCenterItem {

    /**
     * Room assigns the key on insert when this is left at 0. A non-zero value that is already set
     * is stored as given, so a copied item keeps its old key.
     */
    @PrimaryKey(autoGenerate = true)
    private int notificationId;
    private int status;
    private String type;
    private String campaignId;
    private String jsonString;
    private long date;
    private long schedule;

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Room also calls this setter with the stored key when it reads a row back.
     */
    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getSchedule() {
        return schedule;
    }

    public void setSchedule(long schedule) {
        this.schedule = schedule;
    }
}
