package com.samsung.srjo.redemption.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;

/**
 * Base class of the user's library rows that are synced with the server. It owns the first five
 * columns of each such table: _id, user_id, update_status, is_synced and server_id.
 */
public class SyncItem {

    // To identify uniquely
    protected static String userId = null;

    private int id;                    // primary key, auto-generated
    // A new row is an addition until it is marked otherwise; rows read back carry their own.
    private UpdateStatus updateStatus = UpdateStatus.ADD;
    private boolean isSynced;
    private String serverId;

    public SyncItem() {
        if (userId == null) {
            userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
        }
    }

    public static String getUserId() {
        return userId;
    }

    public static void clearUserId() {
        userId = null;
    }

    /**
     * Get content values for database insertion
     * @return content values to database
     */
    @JsonIgnore
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();

        // id auto-generated
        contentValues.put("user_id", userId);
        if (updateStatus != null) {
            contentValues.put("update_status", updateStatus.id);
        }
        contentValues.put("is_synced", isSynced);
        contentValues.put("server_id", serverId);

        return contentValues;
    }

    public int getId() {
        return id;
    }

    @JsonProperty("syncclintid")
    public void setId(int id) {
        this.id = id;
    }

    public UpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    @JsonProperty("updateStatus")
    public void setUpdateStatus(UpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
    }

    // update_status column value
    @JsonIgnore
    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = UpdateStatus.getById(updateStatus);
    }

    public boolean isSynced() {
        return isSynced;
    }

    @JsonIgnore
    public void setSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    public String getServerId() {
        return serverId;
    }

    @JsonProperty("serverId")
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
