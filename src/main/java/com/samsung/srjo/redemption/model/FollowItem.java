/*
 * A followed entry that Jackson reads and writes through short sync keys, and that is stored
 * locally in tbl_follow_list. Null fields are left out when it is written to JSON.
 * getContentValues adds this table's columns to the parent's row. Names arrive as a
 * language-to-text map; getFollowTranslation turns that map into Translation objects tagged with
 * this entry's id and type. No table column holds the names.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.enums.ItemType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FollowItem extends SyncItem {

    public static final String TABLE_NAME = "tbl_follow_list";
    public static final String COL_FOLLOW_ID = "follow_id";
    public static final String COL_FOLLOW_TYPE = "follow_type";
    public static final String COL_FOLLOW_IMAGE = "follow_image";
    public static final String COL_ITEM_COUNT = "item_count";
    public static final String COL_FOLLOWER_COUNT = "follower_count";
    public static final String COL_LAST_UPDATE_TIME = "last_update_time";
    public static final String COL_NEW_UPDATE = "new_update";
    public static final String COL_ITEM_DURATION = "duration";
    public static final String COL_ALLOW_NOTIFICATION = "allow_notification";
    /**
     * Starts with the same five leading columns as the other sync tables, then this table's own.
     * No column stores translationMap, so names are not part of this row.
     */
    public static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " user_id Text," +
            " update_status INTEGER," +
            " is_synced INTEGER," +

            "server_id TEXT," +
            "follow_id TEXT," +
            "follow_type TEXT," +
            "follow_image TEXT," +
            "item_count INTEGER," +
            "follower_count INTEGER," +
            "last_update_time INTEGER," +
            "new_update INTEGER," +
            "duration INTEGER," +
            "allow_notification INTEGER";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMNS + ");";

    private String followId;

    private String followImage;

    private ItemType followType;

    private int itemCount;

    private int followCount;

    private long lastUpdateTime;

    private boolean newUpdate;

    private List<Translation> followTranslation;

    /**
     * translationMap is the source for followTranslation. Whenever the map is non-null, the getter
     * rebuilds the list from it, so a list given to setFollowTranslation is replaced on the next
     * read.
     */
    private Map<String, String> translationMap;

    private boolean allowNotification;

    private long duration;

    @JsonIgnore
    @Override
    public ContentValues getContentValues() {
        // A null userId gives null rather than a row, so callers must check before inserting.
        if (null == userId) {
            return null;

        } else {
            ContentValues contentValues = super.getContentValues();

            contentValues.put(COL_FOLLOW_ID, followId);
            // Requires followType to be set; a null followType throws NullPointerException when
            // its id is read.
            contentValues.put(COL_FOLLOW_TYPE, followType.id);
            contentValues.put(COL_FOLLOW_IMAGE, followImage);

            // Boolean flags go into INTEGER columns, and the loader has to read them back as
            // booleans.
            contentValues.put(COL_ALLOW_NOTIFICATION, allowNotification);
            contentValues.put(COL_ITEM_COUNT, itemCount);
            contentValues.put(COL_FOLLOWER_COUNT, followCount);
            contentValues.put(COL_LAST_UPDATE_TIME, lastUpdateTime);
            contentValues.put(COL_NEW_UPDATE, newUpdate);
            contentValues.put(COL_ITEM_DURATION, duration);

            return contentValues;
        }
    }

    public ItemType getFollowType() {
        return followType;
    }

    @JsonProperty("syncityp")
    public void setFollowType(ItemType followType) {
        this.followType = followType;
    }

    public String getFollowImage() {
        return followImage;
    }

    @JsonProperty("synciimg")
    public void setFollowImage(String followImage) {
        this.followImage = followImage;
    }

    public int getItemCount() {
        return itemCount;
    }

    @JsonProperty("syncflicount")
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getFollowCount() {
        return followCount;
    }

    @JsonProperty("syncflfcount")
    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    /**
     * The getter and setter have different property names, so Jackson reads this value from
     * syncfllu but writes it under its default name, lastUpdate.
     */
    public long getLastUpdate() {
        return lastUpdateTime;
    }

    @JsonProperty("syncfllu")
    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }


    public String getFollowId() {
        return followId;
    }

    @JsonProperty("synciid")
    public void setFollowId(String followId) {
        this.followId = followId;
    }

    /**
     * There is no getter, so this value leaves the object only through getContentValues, never
     * through JSON.
     */
    @JsonProperty("syncflnotst")
    public void setAllowNotification(boolean allowNotification) {
        this.allowNotification = allowNotification;
    }

    public long getDuration() {
        return duration;
    }

    @JsonProperty("syncilen")
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean getNewUpdate() {
        return this.newUpdate;
    }

    /**
     * Because this setter is ignored for JSON, newUpdate is set only locally and is kept in the
     * new_update column.
     */
    @JsonIgnore
    public void setNewUpdate(boolean newUpdate) {
        this.newUpdate = newUpdate;
    }

    /**
     * Rebuilds the stored list with one Translation per translationMap entry on every call. Returns
     * null when translationMap is null, even though the list has just been created.
     */
    public List<Translation> getFollowTranslation() {
        if(null == followTranslation) {
            followTranslation = new ArrayList<>();
        }
        if (null == translationMap) {
            return null;
        } else {
            // Example: the map {en=Rock, fr=Roc} yields two Translation objects, each carrying
            // followType and followId. Their order follows the map's iteration order.
            followTranslation = new ArrayList<>();
            for (Map.Entry<String, String> item : translationMap.entrySet()) {
                Translation translation = new Translation();
                translation.setItemType(followType);
                translation.setItemId(followId);
                translation.setLanguageCode(item.getKey());
                translation.setTranslation(item.getValue());
                followTranslation.add(translation);
            }
        }

        return followTranslation;
    }

    @JsonIgnore
    public void setFollowTranslation(List<Translation> followTranslation) {
        this.followTranslation = followTranslation;
    }


    public Map<String, String> getTranslationMap() {
        return translationMap;
    }

    @JsonProperty("syncn")
    public void setTranslationMap(Map<String, String> translationMap) {
        this.translationMap = translationMap;
    }

    // Stores the text under the device's current language
    @JsonIgnore
    public void setTranslation(String translation) {
        // Creates the map on first use. The key is the language part of the default Locale, so
        // with fr_FR the key is "fr", and a second call in the same language overwrites the
        // earlier text.
        if(null == translationMap) {
            translationMap = new HashMap<>();
        }
        translationMap.put(Locale.getDefault().getLanguage(), translation);
    }
}
