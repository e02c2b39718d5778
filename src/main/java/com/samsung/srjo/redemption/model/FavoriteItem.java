/*
 * A favorite entry that Jackson fills and writes through short sync keys, and that is also stored
 * locally in tbl_favorite_item. It is built either by Jackson, through the no-argument constructor
 * and the setters, or from a BaseItem plus an ItemType. getContentValues adds this table's columns
 * to the row built by the parent class. Composer, group and item names are kept as locale-keyed
 * maps and are reduced to one string by Utilities when they are read or stored. Identity in equals
 * and hashCode rests on itemId, or on groupId when itemId is null.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("SpellCheckingInspection")
@JsonIgnoreProperties(ignoreUnknown = true)
/**
 * Pojo for tbl_favorite_item
 */
public class FavoriteItem extends SyncItem implements Cloneable {

    public final static String TABLE_NAME = "tbl_favorite_item";
    public final static String COL_COMPOSER_ID = "composer_id";
    public final static String COL_COMPOSER_NAME = "composer_name";
    public final static String COL_COMPOSER_IMAGE_URL = "composer_image_url";
    public final static String COL_IS_VARIOUS = "is_various";
    public final static String COL_GROUP_ID = "group_id";
    public final static String COL_GROUP_NAME = "group_name";
    public final static String COL_GROUP_IMAGE = "group_image";
    public final static String COL_ITEM_ID = "item_id";
    public final static String COL_ITEM_NAME = "item_name";
    public final static String COL_ITEM_TYPE = "item_type";
    public final static String COL_ITEM_SIZE = "item_size";
    public final static String COL_ITEM_LENGTH = "item_length";
    public final static String COL_IS_PAID = "is_paid";
    public final static String COL_PRICE = "item_price";
    public final static String COL_CURRENCY = "item_currency";
    public final static String COL_USE_TYPE = "playlist_use_type";
    /**
     * The table starts with _id, user_id, update_status, is_synced and server_id. No COL_ constant
     * in this class names them, and this class's getContentValues does not put them itself. The
     * remaining column names must match the COL_ constants above.
     */
    protected final static String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " user_id Text," +
            " update_status INTEGER," +
            " is_synced INTEGER," +
            "server_id TEXT,composer_id TEXT,composer_name TEXT,composer_image_url TEXT,is_various INTEGER,group_id TEXT,group_name TEXT,group_image TEXT," +
            "item_id TEXT,item_name TEXT,item_size INTEGER,item_length TEXT,item_type INTEGER,is_paid INTEGER,item_price TEXT,item_currency TEXT," +
            "playlist_use_type TEXT";
    public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMNS + ");";

    private String composerId;

    /**
     * The composerName, groupName and itemName maps hold text per locale. Every getter and
     * getContentValues passes them through Utilities.getProperStringFromLocale to get one string.
     */
    private HashMap<String, String> composerName;

    private String composerImageUrl;

    private String groupId;

    private HashMap<String, String> groupName;

    private String groupImageURL;

    private String itemId;

    private HashMap<String, String> itemName;

    private ItemType itemType;

    private boolean isPaid;

    private String price;
    private String currency;

    private long itemSize;

    private String itemLength;

    private boolean isVarious;

    private ArrayList<UseType> useTypes;

    /**
     * Starts with an empty useTypes list, so getContentValues writes a use-type column even when
     * setUseTypes is never called.
     */
    public FavoriteItem() {
        useTypes = new ArrayList<>();
    }

    /**
     * Copies a catalogue item into a favorite. Example: with an empty groupId, id "A" and title
     * "T", groupId becomes "A" and groupName becomes "T", so a standalone item acts as its own
     * group.
     */
    public FavoriteItem(BaseItem baseItem, ItemType itemType) {
        composerId = baseItem.getComposerId();
        composerName = Utilities.createStringHashMapWithLocale(baseItem.getComposerName());
        composerImageUrl = baseItem.getComposerImgURL();

        groupId = TextUtils.isEmpty(baseItem.getGroupId()) ? baseItem.getId() : baseItem.getGroupId();

        groupName = Utilities.createStringHashMapWithLocale(TextUtils.isEmpty(baseItem.getGroupName()) ?
                                                                    baseItem.getTitle() : baseItem.getGroupName());

        groupImageURL = baseItem.getCoverURL();

        // Item id, name and size are filled only for ItemType.ITEM. For other types itemId stays
        // null, and equals and hashCode fall back to groupId.
        if (itemType == ItemType.ITEM) {
            itemId = baseItem.getId();
            itemName = Utilities.createStringHashMapWithLocale(baseItem.getTitle());
            itemSize = baseItem.getSize();
        }

        this.itemType = itemType;

        isPaid = baseItem.isPaid();

        this.currency = baseItem.getCurrency();
        this.price = baseItem.getPrice();

        useTypes = baseItem.getUseTypes();

        // Magazines always end up with exactly one use type, PERMANENT_DOWNLOAD, whatever baseItem
        // listed.
        if (baseItem.getMediaType() == MediaType.MAGAZINE) {
            useTypes.clear();
            useTypes.add(UseType.PERMANENT_DOWNLOAD);
        }

        // The cast relies on an AUDIO baseItem being a MusicItem; an object of any other class
        // would throw ClassCastException here.
        if (baseItem.getMediaType() == MediaType.AUDIO) {
            MusicItem musicItem = (MusicItem) baseItem;
            itemLength = musicItem.getLength();
            isVarious = musicItem.isVariousArtist();
        }
    }

    @Override
    @JsonIgnore
    public ContentValues getContentValues() {
        // A null userId gives null rather than a partial row, so callers must check the result
        // before inserting it.
        if (null == userId) {
            return null;

        } else {
            ContentValues contentValues = super.getContentValues();

            contentValues.put(COL_COMPOSER_ID, composerId);
            contentValues.put(COL_COMPOSER_NAME, getComposerName());
            contentValues.put(COL_COMPOSER_IMAGE_URL, composerImageUrl);
            contentValues.put(COL_IS_VARIOUS, isVarious);
            contentValues.put(COL_GROUP_ID, groupId);
            // Each localized name map is reduced to one string here, so the row holds a single
            // text per name and not the whole map.
            contentValues.put(COL_GROUP_NAME, Utilities.getProperStringFromLocale(groupName));
            contentValues.put(COL_GROUP_IMAGE, groupImageURL);
            contentValues.put(COL_ITEM_ID, itemId);
            contentValues.put(COL_ITEM_NAME, Utilities.getProperStringFromLocale(itemName));
            contentValues.put(COL_ITEM_SIZE, itemSize);
            contentValues.put(COL_ITEM_LENGTH, itemLength);
            // Requires itemType to be set; if it is null, getId() throws NullPointerException and
            // no row is built.
            contentValues.put(COL_ITEM_TYPE, itemType.getId());
            contentValues.put(COL_IS_PAID, isPaid);
            contentValues.put(COL_PRICE, price);
            contentValues.put(COL_CURRENCY, currency);

            // Joins each element's toString with commas, for example two use types become "X,Y".
            // When useTypes is null the column is left out of the row entirely.
            if (null != useTypes) {
                contentValues.put(COL_USE_TYPE, TextUtils.join(",", useTypes));
            }

            return contentValues;
        }
    }

    @Override
    public FavoriteItem clone() {
        // Object.clone makes a shallow copy, so the clone shares the name maps and the useTypes
        // list with this item. The class implements Cloneable, so the null return is reached only
        // if super.clone throws.
        try {
            return (FavoriteItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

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

    public ItemType getItemType() {
        return itemType;
    }

    @JsonProperty("syncityp")
    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public ArrayList<UseType> getUseTypes() {
        return useTypes;
    }

    @JsonProperty("syncut")
    public void setUseTypes(ArrayList<UseType> useTypes) {
        this.useTypes = useTypes;
    }

    @JsonGetter("synccid")
    public String getComposerId() {
        return composerId;
    }

    @JsonSetter("synccid")
    public void setComposerId(String composerId) {
        this.composerId = composerId;
    }

    @JsonGetter("synccimg")
    public String getComposerImageUrl() {
        return composerImageUrl;
    }

    @JsonSetter("synccimg")
    public void setComposerImageUrl(String composerImageUrl) {
        this.composerImageUrl = composerImageUrl;
    }

    /**
     * Reading the group id changes the object: a null groupId becomes "" for good. After that,
     * equals against an item whose groupId is still null gives false, because TextUtils.equals("",
     * null) is false.
     */
    public String getGroupId() {
        if (null == groupId) {
            groupId = "";
        }
        return groupId;
    }

    @JsonProperty("syncgid")
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        // Gives "" when no group name was ever set. getItemName and getComposerName have no such
        // guard and pass their map straight to Utilities.
        if (null == groupName) {
            return "";
        } else {
            return Utilities.getProperStringFromLocale(groupName);
        }
    }

    @JsonProperty("syncgn")
    public void setGroupName(Object groupName) {
        // JSON may carry the name as a locale map or as a plain string; a string is wrapped into a
        // map by Utilities. Any other value, including null, leaves the field as it was. The map
        // cast is unchecked, so its values are assumed to be strings.
        if (groupName instanceof HashMap) {
            this.groupName = (HashMap<String, String>) groupName;
        } else if (groupName instanceof String) {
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

    public String getItemName() {
        return Utilities.getProperStringFromLocale(itemName);
    }

    @JsonProperty("syncin")
    public void setItemName(Object itemName) {
        if (itemName instanceof HashMap) {
            this.itemName = (HashMap<String, String>) itemName;
        } else if (itemName instanceof String) {
            this.itemName = Utilities.createStringHashMapWithLocale((String) itemName);
        }
    }

    public String getComposerName() {
        return Utilities.getProperStringFromLocale(composerName);
    }

    @JsonProperty("synccn")
    public void setComposerName(Object composerName) {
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
    public void setPaid(boolean paid) {
        isPaid = paid;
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

    @JsonSetter("va")
    public void setIsVarious(boolean isVarious) {
        this.isVarious = isVarious;
    }

    public boolean getIsVarious() {
        return isVarious;
    }

    /**
     * Two favorites are equal when their itemIds match, whatever the other fields hold. When both
     * itemIds are null, their groupIds are compared instead.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FavoriteItem that = (FavoriteItem) o;

        // Example: two items with null itemId and groupId "g1" are equal. An item with itemId "x"
        // never equals one whose itemId is null, even when their groupIds match.
        if (null == itemId) {
            return null == that.itemId && TextUtils.equals(groupId, that.groupId);
        }
        return itemId.equals(that.itemId);
    }

    /**
     * Uses itemId, or groupId when itemId is null, to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        // When both ids are null the hash is 0, which matches equals treating two such items as
        // equal.
        if (null == itemId) {
            return null == groupId ? 0 : groupId.hashCode();
        }
        return itemId.hashCode();
    }
}
