/*
 * Records one accessed catalogue item and moves it between three forms: a snapshot of a BaseItem
 * made by the second constructor, JSON read through Jackson setters bound to short keys, and a row
 * of tbl_history_item_info built by getContentValues. Group, item and composer names are held as
 * locale-keyed maps. Plain strings are wrapped into such maps by
 * Utilities.createStringHashMapWithLocale, and one string is picked back out by
 * Utilities.getProperStringFromLocale on every read or store. convertToBaseItem rebuilds a
 * MusicItem from the stored fields, and equals and hashCode identify an entry by its item id
 * alone.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.ReadingDirection;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Unknown JSON keys are skipped, so extra fields in a payload do not make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryItem extends SyncItem implements Cloneable {

    public static final String TABLE_NAME = "tbl_history_item_info";
    public static final String COL_GROUP_ID = "group_id";
    public static final String COL_GROUP_NAME = "group_name";
    public static final String COL_GROUP_IMAGE = "group_image";
    public static final String COL_ITEM_ID = "item_id";
    public static final String COL_ITEM_NAME = "item_name";
    public static final String COL_IS_PAID = "is_paid";
    public static final String COL_ITEM_SIZE = "item_size";
    public static final String COL_ITEM_LENGTH = "item_length";
    public static final String COL_ACCESS_TIME = "access_time";
    public static final String COL_ACCESS_TYPE = "access_type";
    public static final String COL_MEDIA_TYPE = "media_type";
    public static final String COL_ITEM_TYPE = "item_type";
    public static final String COL_PRICE = "item_price";
    public static final String COL_CURRENCY = "item_currency";
    public static final String COL_COMPOSER_NAME = "composer_name";
    public static final String COL_COMPOSER_ID = "composer_id";
    public static final String COL_COMPOSER_IMAGE_URL = "composer_image_url";
    public static final String COL_COVER_URL = "cover_url";
    public static final String COL_SAMPLE_LINK = "sample_link";
    public static final String COL_USE_TYPE = "use_type";
    public static final String COL_IS_VARIOUS = "is_various";
    public static final String COL_READING_DIRECTION = "reading_dir";
    public static final String COL_TRACK_NUMBER = "track_number";
    /**
     * Values held in accessType: the item was reached by streaming or by download.
     */
    public static final int ACCESS_TYPE_STREAM = 1;
    public static final int ACCESS_TYPE_DOWNLOAD = 2;
    /**
     * Column list used by CREATE_TABLE. The COL_ columns here are the ones getContentValues puts;
     * _id through server_id are not set by those puts. Localized names are TEXT because only one
     * chosen string is stored, and the boolean fields are INTEGER.
     */
    protected static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "user_id Text, "
            + "update_status INTEGER, "
            + "is_synced INTEGER,"
            + "server_id TEXT,"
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
            + COL_ACCESS_TYPE + " INTEGER,"
            + COL_ACCESS_TIME + " INTEGER,"
            + COL_COMPOSER_ID + " TEXT,"
            + COL_COMPOSER_IMAGE_URL + " TEXT,"
            + COL_COVER_URL + " TEXT,"
            + COL_SAMPLE_LINK + " TEXT,"
            + COL_IS_VARIOUS + " INTEGER,"
            + COL_READING_DIRECTION + " INTEGER,"
            + COL_MEDIA_TYPE + " INTEGER,"
            + COL_TRACK_NUMBER + " INTEGER";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMNS + ");";

    private String groupId;
    /**
     * Locale-keyed names. A plain string coming from JSON or a BaseItem is wrapped into such a
     * map, and the getters return one string chosen from it, never the map.
     */
    private HashMap<String, String> groupName;
    private String groupImageURL;
    private String itemId;
    private HashMap<String, String> itemName;
    private boolean isPaid;
    private long itemSize;
    private String itemLength;
    private int itemType;
    private String price;
    private String currency;
    private int accessType;
    private long accessTime;
    private HashMap<String, String> composerName;
    private String composerId;
    private String composerImageUrl;
    private String coverUrl;
    private ArrayList<String> sampleLink;
    /**
     * Starts as an empty list in the no-argument constructor. setUseTypes and the BaseItem
     * constructor replace it with whatever list they receive, and getContentValues skips the
     * column when it is null.
     */
    private ArrayList<UseType> useTypes;
    private boolean isVarious;
    /**
     * Controls whether decodeCoverImageUrl decodes anything; stored as its id, or as -1 when null.
     */
    private MediaType mediaType;
    /**
     * Stored as 1 for LTR and as 2 for every other value.
     */
    private ReadingDirection readingDirection;
    private int trackNumber;

    /**
     * Used by Jackson; only useTypes is initialised here, and every other reference field starts
     * null until a setter runs.
     */
    public HistoryItem() {
        useTypes = new ArrayList<>();
    }

    /**
     * Snapshots a catalogue item at the moment of access. accessTime is read from the wall clock
     * here, and itemType is always ItemType.ITEM whatever the source item is.
     */
    public HistoryItem(BaseItem item, MediaType mediaType, int accessType) {
        // mediaType is assigned first because decodeCoverImageUrl further down reads it; if that
        // call ran earlier, AUDIO covers would be left undecoded.
        this.mediaType = mediaType;
        this.accessType = accessType;
        this.accessTime = System.currentTimeMillis();
        this.composerId = item.getComposerId();
        this.composerImageUrl = item.getComposerImgURL();
        this.composerName = Utilities.createStringHashMapWithLocale(item.getComposerName());
        this.groupId = item.getGroupId();
        this.groupName = Utilities.createStringHashMapWithLocale(item.getGroupName());
        this.groupImageURL = item.getImageURL();
        this.itemId = item.getId();
        this.sampleLink = item.getSampleLink();
        this.itemName = Utilities.createStringHashMapWithLocale(item.getTitle());
        this.itemSize = item.getSize();
        this.itemType = ItemType.ITEM.getId();
        this.isPaid = item.isPaid();
        this.currency = item.getCurrency();
        this.price = item.getPrice();
        this.useTypes = item.getUseTypes();
        this.coverUrl = decodeCoverImageUrl(item.getCoverURL());
        // These branches test item.getMediaType(), not the mediaType argument, and cast the item
        // on that basis. A magazine ends up with PERMANENT_DOWNLOAD as its only use type, whatever
        // the item listed.
        if (item.getMediaType() == MediaType.MAGAZINE) {
            useTypes.clear();
            useTypes.add(UseType.PERMANENT_DOWNLOAD);
            this.readingDirection = ((MagazineItem) item).getReadingDirection();
        }
        // Audio only: length, the various-artists flag and the track number come from the
        // MusicItem. For other types these keep their defaults of null, false and 0.
        if (item.getMediaType() == MediaType.AUDIO) {
            this.itemLength = ((MusicItem) item).getLength();
            this.isVarious = ((MusicItem) item).isVariousArtist();
            this.trackNumber = ((MusicItem) item).getTrackNumber();
        }
    }

    /**
     * Convert to BaseItem
     * @return BaseItem
     */
    public BaseItem convertToBaseItem() {
        // Always builds a MusicItem, whatever mediaType holds, so the audio fields can be copied.
        // Media type, cover URL, sample links, reading direction and access data are not carried
        // over.
        BaseItem baseItem = new MusicItem();
        baseItem.setImageURL(this.getGroupImageURL());
        baseItem.setId(this.getItemId());
        // Each name getter hands over one localized string, so only that string reaches the
        // BaseItem, not the whole locale map.
        baseItem.setTitle(this.getItemName());
        baseItem.setSize(this.getItemSize());
        ((MusicItem) baseItem).setLength(this.getItemLength());
        ((MusicItem) baseItem).setVariousArtist(this.getIsVarious());
        ((MusicItem) baseItem).setTrackNumber(this.getTrackNumber());
        baseItem.setComposerName(this.getComposerName());
        baseItem.setComposerId(this.composerId);
        baseItem.setComposerImgURL(this.composerImageUrl);
        baseItem.setGroupId(this.getGroupId());
        baseItem.setGroupName(this.getGroupName());
        baseItem.setPaid(this.isPaid());
        baseItem.setPrice(this.getPrice());
        baseItem.setCurrency(this.getCurrency());
        baseItem.setUseTypes(this.getUseTypes());
        return baseItem;
    }

    @JsonIgnore
    @Override
    public ContentValues getContentValues() {
        // userId comes from SyncItem. Without it no row is built and null is returned, so callers
        // must check the result before inserting.
        if (userId == null) {
            return null;
        }
        // Starts from the SyncItem values and adds this class's columns on top of them.
        ContentValues contentValues = super.getContentValues();
        // Only the string chosen from each locale map is stored, so a row read back holds a name
        // in a single language.
        contentValues.put(COL_COMPOSER_NAME, Utilities.getProperStringFromLocale(composerName));
        contentValues.put(COL_GROUP_ID, groupId);
        contentValues.put(COL_GROUP_NAME, Utilities.getProperStringFromLocale(groupName));
        contentValues.put(COL_GROUP_IMAGE, groupImageURL);
        contentValues.put(COL_ITEM_ID, itemId);
        contentValues.put(COL_ITEM_NAME, Utilities.getProperStringFromLocale(itemName));
        contentValues.put(COL_IS_PAID, isPaid);
        contentValues.put(COL_ITEM_SIZE, itemSize);
        contentValues.put(COL_ITEM_LENGTH, itemLength);
        contentValues.put(COL_ACCESS_TIME, accessTime);
        contentValues.put(COL_ACCESS_TYPE, accessType);
        // A null media type is written as -1 rather than left out of the row.
        contentValues.put(COL_MEDIA_TYPE, mediaType == null ? -1 : mediaType.id);
        contentValues.put(COL_ITEM_TYPE, itemType);
        contentValues.put(COL_PRICE, price);
        contentValues.put(COL_CURRENCY, currency);
        contentValues.put(COL_COMPOSER_ID, composerId);
        contentValues.put(COL_COMPOSER_IMAGE_URL, composerImageUrl);
        contentValues.put(COL_COVER_URL, coverUrl);
        // Stored in List.toString form: links a and b become "[a, b]". The column is left out when
        // the list is null.
        if (sampleLink != null) {
            contentValues.put(COL_SAMPLE_LINK, sampleLink.toString());
        }
        if (useTypes != null) {
            // Each element's toString value, separated by commas with no spaces; the column is
            // left out when the list is null.
            contentValues.put(COL_USE_TYPE, TextUtils.join(",", useTypes));
        }
        contentValues.put(COL_IS_VARIOUS, isVarious);
        // LTR becomes 1; any other value, null included, becomes 2.
        contentValues.put(COL_READING_DIRECTION, (readingDirection == ReadingDirection.LTR) ? 1 : 2);
        contentValues.put(COL_TRACK_NUMBER, trackNumber);
        return contentValues;
    }

    @Override
    public HistoryItem clone() {
        // Relies on the superclass clone. If CloneNotSupportedException is thrown, the stack trace
        // is printed and null is returned.
        HistoryItem clone = null;
        try {
            clone = (HistoryItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Each annotated setter is bound by Jackson to the short key in its annotation. Renaming the
     * method leaves the payload unchanged, but changing the key breaks reading of existing data.
     */
    @JsonProperty("synccur")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPrice() {
        return price;
    }

    @JsonProperty("syncpr")
    public void setPrice(String price) {
        this.price = price;
    }

    public int getItemType() {
        return itemType;
    }

    @JsonProperty("pliit")
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getAccessType() {
        return accessType;
    }

    @JsonProperty("syncrpatyp")
    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }

    public long getAccessTime() {
        return accessTime;
    }

    @JsonProperty("syncrpatim")
    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    @JsonProperty("syncmt")
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public ArrayList<UseType> getUseTypes() {
        return useTypes;
    }

    @JsonProperty("syncut")
    public void setUseTypes(ArrayList<UseType> useTypes) {
        this.useTypes = useTypes;
    }

    public String getComposerId() {
        return composerId;
    }

    @JsonProperty("synccid")
    public void setComposerId(String id) {
        this.composerId = id;
    }

    /**
     * Returns image URL for composer.
     *
     * @return image URL
     */
    public String getComposerImageUrl() {
        return composerImageUrl;
    }

    @JsonProperty("synccimg")
    public void setComposerImageUrl(String composerImageUrl) {
        this.composerImageUrl = composerImageUrl;
    }

    /**
     * A null group id is replaced by an empty string and kept, so later reads and
     * convertToBaseItem never see null. getContentValues reads the field directly, though, so it
     * can still store null if this getter was never called.
     */
    public String getGroupId() {
        if (groupId == null) {
            groupId = "";
        }
        return groupId;
    }

    @JsonProperty("syncgid")
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return Utilities.getProperStringFromLocale(groupName);
    }

    /**
     * Accepts either a locale map, kept as given, or a plain string, which is wrapped into a map.
     * Any other type, null included, is ignored and the previous value stays.
     */
    @JsonProperty("syncgn")
    public void setGroupName(Object name) {
        if (name instanceof HashMap) {
            this.groupName = (HashMap<String, String>) name;
        } else if (name instanceof String) {
            this.groupName = Utilities.createStringHashMapWithLocale((String) name);
        }
    }

    public String getGroupImageURL() {
        return groupImageURL;
    }

    @JsonProperty("synciimg")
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

    public String getItemName() {
        return Utilities.getProperStringFromLocale(itemName);
    }

    @JsonProperty("syncin")
    public void setItemName(Object itemName) {
        // Same map-or-string rule as setGroupName.
        if (itemName instanceof HashMap) {
            this.itemName = (HashMap<String, String>) itemName;
        } else if (itemName instanceof String) {
            this.itemName = Utilities.createStringHashMapWithLocale((String) itemName);
        }
    }

    /**
     * Returns composer name.
     *
     * @return name String
     */
    public String getComposerName() {
        return Utilities.getProperStringFromLocale(composerName);
    }

    @JsonProperty("synccn")
    public void setComposerName(Object composerName) {
        // Same map-or-string rule as setGroupName.
        if (composerName instanceof HashMap) {
            this.composerName = (HashMap<String, String>) composerName;
        } else if (composerName instanceof String) {
            this.composerName = Utilities.createStringHashMapWithLocale((String) composerName);
        }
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

    /**
     * Stored exactly as given; only the BaseItem constructor passes cover URLs through
     * decodeCoverImageUrl.
     */
    @JsonProperty("syncgimg")
    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public ArrayList<String> getSampleLink() {
        return sampleLink;
    }

    public ReadingDirection getReadingDirection() {
        return readingDirection;
    }

    @JsonProperty("syncrprd")
    public void setReadingDirection(ReadingDirection readingDirection) {
        this.readingDirection = readingDirection;
    }

    @JsonProperty("syncisl")
    public void setSampleLink(ArrayList<String> sampleLink) {
        this.sampleLink = sampleLink;
    }

    /**
     * To get is various
     *
     * @return isVarious
     */
    public boolean getIsVarious() {
        return isVarious;
    }

    /**
     * Bound to the keys trck and va, which unlike the other setters' keys have no sync prefix.
     */
    @JsonSetter("trck")
    public void setTrackNumber(int trackNumber){
        this.trackNumber = trackNumber;
    }

    public int getTrackNumber(){
        return trackNumber;
    }

    /**
     * To set whether the item is by various artists
     *
     * @param isVarious boolean value
     */
    @JsonSetter("va")
    public void setIsVarious(boolean isVarious) {
        this.isVarious = isVarious;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses itemId alone, and hashCode uses the same field so the two agree. Two
        // entries for one item with different access times therefore compare equal, and a set
        // keeps only one of them.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HistoryItem that = (HistoryItem) o;
        return itemId.equals(that.itemId);
    }

    @Override
    public int hashCode() {
        return itemId.hashCode();
    }

    /**
     * Turns an encoded cover reference into a usable URL, for audio only. Empty input gives null,
     * and any non-audio value is returned as it is.
     */
    public String decodeCoverImageUrl(String coverUrl) {
        if (TextUtils.isEmpty(coverUrl)) {
            return null;
        }
        if (mediaType != MediaType.AUDIO) {
            return coverUrl;
        }
        // Only a value that has a URI scheme is treated as encoded. An audio value without a
        // scheme is returned unchanged.
        Uri uri = Uri.parse(coverUrl);
        if (!TextUtils.isEmpty(uri.getScheme())) {
            coverUrl = Uri.decode(coverUrl);
            String[] list = coverUrl.split("/");
            // split drops trailing empty strings, so a value that ends in "/" takes the segment
            // just before the slash.
            if (list.length > 0) {
                String img = list[list.length - 1];
                coverUrl = Utilities.SecurityUtils.decodeBase64(img);
            }
        }
        return coverUrl;
    }
}
