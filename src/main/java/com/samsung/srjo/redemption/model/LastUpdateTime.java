/*
 * Stores a last update time per user in the table last_update_time. The user is taken at
 * construction from the account manager singleton, as its encrypted account id.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;

public class LastUpdateTime {

    public static final String TABLE_NAME = "last_update_time";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_TIME = "time";
    /**
     * The table has no key or uniqueness constraint, so repeated inserts for the same user add
     * further rows.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COL_USER_ID + " TEXT," + COL_TIME + " INTEGER);";

    private String userId;
    private long time;

    public LastUpdateTime(long time) {
        // This can be null when no account is available; getContentValues then returns null
        // instead of values.
        this.userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
        this.time = time;
    }

    /**
     * Gets user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets user id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Gets last update time
     */
    public long getTime() {
        return time;
    }

    /**
     * Sets last update time
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Gets content values for database operation
     */
    @JsonIgnore
    public ContentValues getContentValues() {
        // A missing user id yields null rather than a row without a user, so callers must check
        // before inserting.
        if (userId == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(COL_USER_ID, userId);
        values.put(COL_TIME, time);

        return values;
    }
}
