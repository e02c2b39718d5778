package com.samsung.srjo.redemption.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A UI string sent by the server: the text that replaces the app string resourceId, in the
 * language locale (ISO 639-2, e.g. "eng"). One row per resource id in string_resources_tbl.
 */
@Entity(tableName = "string_resources_tbl")
public class StringResources {

    @PrimaryKey
    private int resourceId;
    private String locale;
    private String resourceValue;

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getResourceValue() {
        return resourceValue;
    }

    public void setResourceValue(String resourceValue) {
        this.resourceValue = resourceValue;
    }
}
