/*
 * Holds one purchased item and maps it to a row of tbl_purchased_item_info. The same object is
 * also filled from sync JSON through the Jackson-annotated setters. Names (group, item, composer)
 * are kept as locale-to-text maps. The getters and getContentValues reduce each map to one string
 * with Utilities.getProperStringFromLocale. getContentValues adds the purchase columns to those
 * from SyncItem and skips list columns whose list is null. Equality and hashing depend only on
 * itemId, so two objects for the same item id count as one in sets and maps.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * JSON properties with no matching setter are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchasedItem extends SyncItem implements Cloneable {

    public static final String TABLE_NAME = "tbl_purchased_item_info";
    public static final String COL_GROUP_ID = "group_id";
    public static final String COL_GROUP_NAME = "group_name";
    public static final String COL_COMPOSER_NAME = "composer_name";
    public static final String COL_GROUP_IMAGE = "group_image";
    public static final String COL_ITEM_ID = "item_id";
    public static final String COL_ITEM_NAME = "item_name";
    public static final String COL_IS_PAID = "is_paid";


    public static final String COL_ITEM_SIZE = "item_size";
    public static final String COL_ITEM_LENGTH = "item_length";
    public static final String COL_MEDIA_TYPE = "media_type";
    public static final String COL_ITEM_TYPE = "item_type";
    public static final String COL_PRICE = "item_price";
    public static final String COL_CURRENCY = "item_currency";
    public static final String COL_USE_TYPE = "playlist_use_type";
    public static final String COL_COMPOSER_ID = "composer_id";
    public static final String COL_COMPOSER_IMAGE_URL = "composer_image_url";
    public static final String COL_COVER_URL = "cover_url";
    public static final String COL_SAMPLE_LINK = "sample_link";
    public static final String COL_DOWNLOAD_STATUS = "download_status";
    public static final String COL_GROUP_DELETED = "group_deleted";
    public static final String COL_GROUP_USE_TYPE = "group_use_type";
    public static final String COL_IS_VARIOUS = "is_various";

    /**
     * The first five columns are written as literals and the rest come from the COL_ constants;
     * the string is protected, so subclasses and this package can build tables with the same
     * column list.
     */
    protected static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id Text, update_status INTEGER, is_synced INTEGER,server_id TEXT" + ","
            + COL_COMPOSER_NAME + " TEXT,"
            + COL_GROUP_ID + " TEXT,"
            + COL_GROUP_NAME + " TEXT,"
            + COL_GROUP_IMAGE + " TEXT,"
            + COL_ITEM_ID + " TEXT,"
            + COL_ITEM_NAME + " TEXT,"
            + COL_IS_PAID + " INTEGER,"
            + COL_ITEM_SIZE + " INTEGER,"
            + COL_ITEM_LENGTH + " TEXT,"
            + COL_ITEM_TYPE + " INTEGER,"
            + COL_PRICE + " TEXT,"
            + COL_CURRENCY + " TEXT,"
            + COL_USE_TYPE + " TEXT,"
            + COL_GROUP_USE_TYPE + " TEXT,"
            + COL_COMPOSER_ID + " TEXT,"
            + COL_COMPOSER_IMAGE_URL + " TEXT,"
            + COL_COVER_URL + " TEXT,"
            + COL_SAMPLE_LINK + " TEXT,"
            + COL_DOWNLOAD_STATUS + " INTEGER,"
            + COL_GROUP_DELETED + " INTEGER,"
            + COL_IS_VARIOUS + " INTEGER,"
            + COL_MEDIA_TYPE + " INTEGER";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMNS + ");";

    private String groupId;
    /**
     * The three name fields map locale keys to text; a plain string given to a setter is wrapped
     * into such a map first.
     */
    private HashMap<String, String> groupName;
    private HashMap<String, String> composerName;
    private String groupImageURL;
    private String itemId;
    private HashMap<String, String> itemName;
    private boolean isPaid;
    private long itemSize;
    private String itemLength;
    private int itemType;
    private MediaType mediaType;
    private String price;
    private String currency;
    private ArrayList<UseType> useTypes = new ArrayList<UseType>();
    private ArrayList<UseType> groupUseTypes = new ArrayList<UseType>();

    private String composerId;
    private String composerImageUrl;
    private String coverUrl;
    private ArrayList<String>sampleLink;
    /**
     * Defaults to NORMAL so getContentValues can call getId on it for objects made by JSON that
     * carries no status.
     */
    private DownloadStatus downloadStatus = DownloadStatus.NORMAL;

    private boolean isGroupDeleted;
    private boolean isVarious;

    @JsonIgnore
    @Override
    public ContentValues getContentValues() {
        // A missing user gives null instead of a row, so callers must check before writing.
        if(userId == null) {
            return null;
        }

        ContentValues contentValues = super.getContentValues();

        // getComposerName reduces the locale map to the one string chosen for the current locale.
        contentValues.put(COL_COMPOSER_NAME, this.getComposerName());

        // Writes the raw field, which is still null unless getGroupId has already been called and
        // replaced it with "".
        contentValues.put(COL_GROUP_ID, groupId);
        // getGroupName writes "" when no group name map was set.
        contentValues.put(COL_GROUP_NAME, this.getGroupName());
        contentValues.put(COL_GROUP_IMAGE, groupImageURL);

        contentValues.put(COL_ITEM_ID, itemId);
        contentValues.put(COL_ITEM_NAME, Utilities.getProperStringFromLocale(itemName));

        // The booleans isPaid and isVarious are put as Boolean values into the INTEGER columns.
        contentValues.put(COL_IS_PAID, isPaid);
        contentValues.put(COL_ITEM_SIZE, itemSize);
        contentValues.put(COL_ITEM_LENGTH, itemLength);
        // A missing media type is stored as -1 so the column never holds NULL.
        contentValues.put(COL_MEDIA_TYPE, mediaType == null ? -1 : mediaType.id);

        contentValues.put(COL_ITEM_TYPE, itemType);

        contentValues.put(COL_PRICE, price);
        contentValues.put(COL_CURRENCY, currency);

        contentValues.put(COL_COMPOSER_ID, composerId);
        contentValues.put(COL_COMPOSER_IMAGE_URL, composerImageUrl);
        contentValues.put(COL_COVER_URL, coverUrl);

        // downloadStatus must be non-null here; setDownloadStatus(null) would make this line
        // throw.
        contentValues.put(COL_DOWNLOAD_STATUS, downloadStatus.getId());
        contentValues.put(COL_GROUP_DELETED, isGroupDeleted ? 1 : 0);

        if(sampleLink != null) {
            // Stored as the list's toString, so the links x and y become "[x, y]".
            contentValues.put(COL_SAMPLE_LINK, sampleLink.toString());
        }

        // A null list leaves the key out, so an insert leaves the column NULL and an update leaves
        // it as it was.
        if(useTypes != null) {
            contentValues.put(COL_USE_TYPE, TextUtils.join(",", useTypes));
        }

        if(groupUseTypes != null) {
            contentValues.put(COL_GROUP_USE_TYPE, TextUtils.join(",", groupUseTypes));
        }

        contentValues.put(COL_IS_VARIOUS, isVarious);
        return contentValues;
    }

    @Override
    public PurchasedItem clone() {
        // On CloneNotSupportedException the stack trace is printed and null is returned, so
        // callers should check the result.
        PurchasedItem clone = null;
        try {
            clone = (PurchasedItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return clone;
    }

    /**
     * Currency, price, item type and media type use the same key for reading and writing, so JSON
     * made by the getters can be read back by the setters.
     */
    @JsonGetter("synccur")
    public String getCurrency() {
        return currency;
    }

    @JsonSetter("synccur")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @JsonGetter("syncpr")
    public String getPrice() {
        return price;
    }

    @JsonSetter("syncpr")
    public void setPrice(String price) {
        this.price = price;
    }

    @JsonGetter("pliit")
    public int getItemType() {
        return itemType;
    }

    @JsonSetter("pliit")
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @JsonGetter("syncmt")
    public MediaType getMediaType() {
        return mediaType;
    }

    @JsonSetter("syncmt")
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Returns the live list, so changes made by a caller change what getContentValues writes.
     */
    public ArrayList<UseType> getUseTypes() {
        return this.useTypes;
    }

    @JsonProperty("syncut")
    public void setUseTypes(ArrayList<UseType> useTypes) {
        this.useTypes = useTypes;
    }

    public ArrayList<UseType> getGroupUseTypes() {
        return this.groupUseTypes;
    }

    @JsonProperty("syncgut")
    public void setGroupUseTypes(ArrayList<UseType> groupUseTypes) {
        this.groupUseTypes = groupUseTypes;
    }

    @JsonGetter("plicid")
    public String getComposerId() {
        return composerId;
    }

    @JsonSetter("synccid")
    public void setComposerId(String composerId) {
        this.composerId = composerId;
    }

    @JsonGetter("pliciu")
    public String getComposerImageUrl() {
        return composerImageUrl;
    }

    @JsonSetter("synccimg")
    public void setComposerImageUrl(String composerImageUrl) {
        this.composerImageUrl = composerImageUrl;
    }

    /**
     * Replaces a null groupId with "" on first call, so the getter also changes the stored field.
     */
    public String getGroupId() {
        if(groupId == null) {
            groupId = "";
        }

        return groupId;
    }

    @JsonProperty("syncgid")
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns "" for a missing map; otherwise one locale's text is chosen from it.
     */
    public String getGroupName() {
        if(groupName == null) {
            return "";
        } else {
            return Utilities.getProperStringFromLocale(groupName);
        }
    }

    /**
     * Accepts the map form or a plain string from JSON; any other value, null included, leaves the
     * current name unchanged.
     */
    @JsonProperty("syncgn")
    public void setGroupName(Object groupName) {
        if (groupName instanceof HashMap) {
            this.groupName = (HashMap<String, String>)groupName;
        } else if (groupName instanceof String) {
            // a plain string is wrapped into a locale map
            this.groupName = Utilities.createStringHashMapWithLocale((String) groupName);
        }
    }

    public String getGroupImageURL() {
        return groupImageURL;
    }

    @JsonProperty("syncgimg")
    public void setGroupImageURL(String groupImageURL) {
        this.groupImageURL = groupImageURL;
    }

    public String getItemId() {
        return itemId;
    }

    @JsonProperty("synciid")
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * The locale map is passed to Utilities as it is, null included.
     */
    public String getItemName() {
        return Utilities.getProperStringFromLocale(itemName);
    }

    @JsonProperty("syncin")
    public void setItemName(Object itemName) {
        // A map is stored as given, with no copy and no check of its key and value types.
        if (itemName instanceof HashMap) {
            this.itemName = (HashMap<String, String>)itemName;
        } else if (itemName instanceof String) {
            // a plain string is wrapped into a locale map
            this.itemName = Utilities.createStringHashMapWithLocale((String) itemName);
        }
    }

    public String getComposerName() {
        return Utilities.getProperStringFromLocale(composerName);
    }

    @JsonProperty("synccn")
    public void setComposerName(Object composerName) {
        if (composerName instanceof HashMap) {
            this.composerName = (HashMap<String, String>)composerName;
        } else if (composerName instanceof String) {
            // a plain string is wrapped into a locale map
            this.composerName = Utilities.createStringHashMapWithLocale((String) composerName);
        }
    }

    public boolean isGroupDeleted() {
        return isGroupDeleted;
    }

    @JsonProperty("syncgd")
    public void setGroupDeleted(boolean isGroupDeleted) {
        this.isGroupDeleted = isGroupDeleted;
    }

    public boolean isPaid() {
        return isPaid;
    }

    @JsonProperty("syncpd")
    public void setPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    public long getItemSize() {
        return itemSize;
    }

    @JsonProperty("syncisiz")
    public void setItemSize(long itemSize) {
        this.itemSize = itemSize;
    }

    public String getItemLength() {
        return itemLength;
    }

    @JsonProperty("syncilen")
    public void setItemLength(String itemLength) {
        this.itemLength = itemLength;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    @JsonProperty("plicu")
    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public ArrayList<String> getSampleLink() {
        return sampleLink;
    }

    @JsonProperty("syncisl")
    public void setSampleLink(ArrayList<String> sampleLink) {
        this.sampleLink = sampleLink;
    }

    @JsonSetter("va")
    public void setIsVarious(boolean variousArtist) {
        isVarious = variousArtist;
    }

    public boolean getIsVarious() {
        return isVarious;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * Only used on the Java side; no JSON key is bound to it.
     */
    public void setDownloadStatus(DownloadStatus status) {
        downloadStatus = status;
    }

    /**
     * Two objects are equal when their itemId strings match, whatever their other fields hold;
     * both must have a non-null itemId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PurchasedItem that = (PurchasedItem) o;

        return itemId.equals(that.itemId);

    }

    /**
     * Matches equals by hashing itemId alone, so objects with the same item id fall in the same
     * bucket.
     */
    @Override
    public int hashCode() {
        return itemId.hashCode();
    }

}
