/*
 * Abstract model for one row of the user's library, shared by concrete library item types such as
 * LibraryItem. It defines the shared column names and SHARED_COLUMNS, a column-definition fragment
 * that ends in a comma, so a subclass must place it inside its own CREATE TABLE and append further
 * columns. Jackson fills the fields through annotated setters; the three name setters accept
 * either a map or a plain string. getContentValues flattens the fields into ContentValues for
 * insertion, and equality depends only on itemId. The static userId is shared by every instance.
 * It is fetched on first construction and reset by clearUserId.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.samsung.srjo.redemption.enums.DownloadSource;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.HashMap;

/**
 * Class for my section item list
 */
public abstract class LibraryBaseItem implements Cloneable {

    // column names
    public static final String COL_ID = "_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_COMPOSER_NAME = "composer_name";
    public static final String COL_GROUP_ID = "group_id";
    public static final String COL_GROUP_NAME = "group_name";
    public static final String COL_GROUP_IMAGE = "group_image";
    public static final String COL_STORE_ITEM_ID = "store_item_id";
    public static final String COL_ITEM_ID = "item_id";
    public static final String COL_ITEM_NAME = "item_name";
    public static final String COL_ENCRYPTION_KEY = "encryption_key";
    public static final String COL_ENCRYPTION_IV = "encryption_iv";
    public static final String COL_ENCRYPTION_UUID = "encryption_uuid";
    public static final String COL_IS_PAID = "is_paid";
    public static final String COL_ITEM_SIZE = "item_size";
    public static final String COL_ITEM_LENGTH = "item_length";
    public static final String COL_DOWNLOAD_STATUS = "download_status";
    public static final String COL_DOWNLOAD_SOURCE = "download_source";
    public static final String COL_IS_VARIOUS = "is_various";

    // columns for creating table
    public static final String SHARED_COLUMNS = COL_ID +
                                                " INTEGER PRIMARY KEY AUTOINCREMENT " +
                                                "," + COL_USER_ID + " TEXT" +
                                                "," + COL_COMPOSER_NAME + " TEXT" +
                                                "," + COL_GROUP_ID + " TEXT" +
                                                "," + COL_GROUP_NAME + " TEXT" +
                                                "," + COL_GROUP_IMAGE + " TEXT" +
                                                "," + COL_STORE_ITEM_ID + " TEXT" +
                                                "," + COL_ITEM_ID + " TEXT" +
                                                "," + COL_ITEM_NAME + " TEXT" +
                                                "," + COL_ENCRYPTION_IV + " TEXT" +
                                                "," + COL_ENCRYPTION_KEY + " TEXT" +
                                                "," + COL_ENCRYPTION_UUID + " TEXT" +
                                                "," + COL_IS_PAID + " INTEGER" +
                                                "," + COL_ITEM_SIZE + " INTEGER" +
                                                "," + COL_ITEM_LENGTH + " TEXT" +
                                                "," + COL_DOWNLOAD_STATUS + " INTEGER" +
                                                "," + COL_DOWNLOAD_SOURCE + " INTEGER" +
                                                "," + COL_IS_VARIOUS + " INTEGER" +
                                                ",";

    // To identify uniquely
    protected static String userId = null;

    // DB column base mappings
    private int id;                    // primary key
    private String groupId;
    /**
     * Kept as a map; getGroupName and getContentValues reduce it to one string through
     * Utilities.getProperStringFromLocale. itemName and composerName are handled the same way.
     */
    private HashMap<String, String> groupName;
    private String groupImageURL;

    private String itemId;
    private HashMap<String, String> itemName;

    private String encryptionUUID;

    private boolean isPaid;
    private long itemSize;

    private String itemLength;          // audio time length

    // Logical
    private String storeItemId;
    /**
     * May stay null, because these are only set from code; getContentValues then leaves their
     * columns out.
     */
    private DownloadStatus downloadStatus;
    private DownloadSource downloadSource;
    private String encryptionKey;
    private String encryptionIV;
    private HashMap<String, String> composerName;
    private boolean isVarious;

    /**
     * Fetches the account value only when the shared userId is null, so every later construction
     * reuses the cached value until clearUserId runs.
     */
    public LibraryBaseItem() {
        if (userId == null){
            userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
        }
    }

    /**
     * Affects every existing instance, because the field is static: their getContentValues returns
     * null until some item is constructed again and refetches the value.
     */
    public static void clearUserId() {
        userId = null;
    }

    /**
     * Get content values for database insertion
     * @return content values to database
     */
    @JsonIgnore
    protected ContentValues getContentValues() {

        // A null userId gives no row at all, rather than a row without an owner; LibraryItem
        // passes that null on to its caller.
        if (userId == null) {
            return null;
        }

        ContentValues contentValues = new ContentValues();

        // id auto-generated, association field is done outside
        contentValues.put(LibraryItem.COL_USER_ID, userId);
        contentValues.put(LibraryItem.COL_COMPOSER_NAME, Utilities.getProperStringFromLocale(composerName));
        contentValues.put(LibraryItem.COL_GROUP_ID, groupId);
        contentValues.put(LibraryItem.COL_GROUP_NAME, Utilities.getProperStringFromLocale(groupName));
        contentValues.put(LibraryItem.COL_GROUP_IMAGE, groupImageURL);
        contentValues.put(LibraryItem.COL_STORE_ITEM_ID, storeItemId);
        contentValues.put(LibraryItem.COL_ITEM_ID, itemId);
        contentValues.put(LibraryItem.COL_ITEM_NAME, Utilities.getProperStringFromLocale(itemName));
        contentValues.put(LibraryItem.COL_ENCRYPTION_KEY, encryptionKey);
        contentValues.put(LibraryItem.COL_ENCRYPTION_IV, encryptionIV);
        contentValues.put(LibraryItem.COL_ENCRYPTION_UUID, encryptionUUID);
        // Boolean values go into INTEGER columns here, and the same applies to isVarious below.
        contentValues.put(LibraryItem.COL_IS_PAID, isPaid);
        contentValues.put(LibraryItem.COL_ITEM_SIZE, itemSize);
        contentValues.put(LibraryItem.COL_ITEM_LENGTH, itemLength);

        // A null status leaves the key out entirely, so an insert leaves the column NULL, while an
        // update leaves the existing value untouched.
        if (downloadStatus != null) {
            contentValues.put(LibraryItem.COL_DOWNLOAD_STATUS, downloadStatus.getId());
        }

        if (downloadSource != null) {
            contentValues.put(LibraryItem.COL_DOWNLOAD_SOURCE, downloadSource.getId());
        }

        contentValues.put(LibraryItem.COL_IS_VARIOUS, isVarious);

        return contentValues;
    }

    public int getId() {
        return id;
    }

    @JsonIgnore
    public void setId(int id) {
        this.id = id;
    }

    public String getGroupId() {
        // Replaces null with "" and stores it back, so after the first call the field is no longer
        // null and callers never get null.
        if (groupId == null){
            groupId = "";
        }
        return groupId;
    }

    @JsonProperty(value = "syncplligid")
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return Utilities.getProperStringFromLocale(groupName);
    }

    @JsonProperty(value = "syncpllign")
    public void setGroupName(Object groupName) {

        // Jackson may pass either a JSON object as a map or a plain string here. A string is
        // wrapped by Utilities.createStringHashMapWithLocale, while null or any other type leaves
        // the previous value in place.
        if (groupName instanceof HashMap<?, ?>) {
            this.groupName = (HashMap<String, String>) groupName;
        } else if (groupName instanceof String) {
            this.groupName = Utilities.createStringHashMapWithLocale((String) groupName);
        }
    }

    public String getGroupImageURL() {
        return groupImageURL;
    }

    @JsonProperty(value = "syncplligimg")
    public void setGroupImageURL(String groupImageURL) {
        this.groupImageURL = groupImageURL;
    }

    public String getItemId() {
        return itemId;
    }

    @JsonProperty(value = "syncplliid")
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {

        return Utilities.getProperStringFromLocale(itemName);
    }

    @JsonProperty(value = "syncpllin")
    public void setItemName(Object itemName) {
        // Follows the same map-or-string rule as setGroupName.
        if (itemName instanceof HashMap<?, ?>) {
            this.itemName = (HashMap<String, String>) itemName;
        } else if (itemName instanceof String) {
            this.itemName = Utilities.createStringHashMapWithLocale((String) itemName);
        }
    }

    public String getComposerName() {
        return Utilities.getProperStringFromLocale(composerName);
    }

    @JsonProperty(value = "syncpllicn")
    public void setComposerName(Object composerName) {
        if (composerName instanceof HashMap<?, ?>) {
            this.composerName = (HashMap<String, String>) composerName;
        } else if (composerName instanceof String) {
            this.composerName = Utilities.createStringHashMapWithLocale((String) composerName);
        }
    }

    public boolean isPaid() {
        return isPaid;
    }

    @JsonProperty(value = "syncpllipd")
    public void setPaid(boolean paid) {
        isPaid = paid;
    }

    public String getStoreItemId() {
        return storeItemId;
    }

    @JsonIgnore
    public void setStoreItemId(String storeItemId) {
        this.storeItemId = storeItemId;
    }

    public long getItemSize() {
        return itemSize;
    }

    @JsonProperty(value = "syncpllisiz")
    public void setItemSize(long itemSize) {
        this.itemSize = itemSize;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    @JsonIgnore
    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public DownloadSource getDownloadSource() {
        return downloadSource;
    }

    @JsonIgnore
    public void setDownloadSource(DownloadSource downloadSource) {
        this.downloadSource = downloadSource;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    @JsonIgnore
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getEncryptionIV() {
        return encryptionIV;
    }

    @JsonIgnore
    public void setEncryptionIV(String encryptionIV) {
        this.encryptionIV = encryptionIV;
    }

    public String getEncryptionUUID() {
        return encryptionUUID;
    }

    @JsonIgnore
    public void setEncryptionUUID(String encryptionUUID) {
        this.encryptionUUID = encryptionUUID;
    }

    public String getItemLength() {
        return itemLength;
    }

    @JsonProperty(value = "syncpllilen")
    public void setItemLength(String itemLength) {
        this.itemLength = itemLength;
    }

    /**
     * Uses the key "va" for both reading and writing JSON, unlike the other fields, which only
     * annotate their setters.
     */
    @JsonSetter(value = "va")
    public void setIsVarious(boolean isVarious) {
        this.isVarious = isVarious;
    }

    @JsonGetter(value = "va")
    public boolean isVarious() {
        return isVarious;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so two items of different subclasses are never equal,
        // even when their itemId values match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LibraryBaseItem item = (LibraryBaseItem) o;

        // Two distinct items whose itemId is null are never equal, even to each other; only the
        // identity check above matches them.
        return itemId != null && itemId.equals(item.itemId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null itemId hashes to 0, and any other value uses the string's
        // hash.
        return itemId != null ? itemId.hashCode() : 0;
    }

    /**
     * clone the object
     * @return this object cloned
     */
    @Override
    public LibraryBaseItem clone() {

        LibraryBaseItem clone = null;
        // shallow copy, map fields are shared with the original
        try {
            // The class implements Cloneable, so Object.clone succeeds here. The copy shares the
            // name maps with the original, so changing one map changes both items.
            clone = (LibraryBaseItem) super.clone();
        } catch (CloneNotSupportedException e) {
            // Won't happen
        }

        return clone;
    }
}
