/*
 * Models a playlist both as a SQLite row and as a Jackson-mapped object, and converts it into an
 * ItemsGroup for display. Name, group name and composer name are held as locale-keyed maps and
 * reduced to a single string through Utilities when read or written to the row. getContentValues
 * adds the playlist's columns to the values from SyncItem.getContentValues, and the static hash
 * helpers reduce item ids to one case-insensitively sorted, comma-joined string. Two fixed ids and
 * three type codes are declared as constants.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * "*Col*" is an abbreviation for "Column" (DB)
 */
public class Playlist extends SyncItem {

    public static final String OFFLINE_PLAYLIST_ID = "00000000-0000-0000-0000-000000000000";
    public static final String LAST_PLAYED_PLAYLIST_ID = "11111111-1111-1111-1111-111111111111";
    /**
     * Type codes stored in COL_TYPE; convertToItemGroup only checks for TYPE_OFFLINE_PLAYLIST.
     */
    public static final int TYPE_NORMAL_PLAYLIST = 0;
    public static final int TYPE_LAST_PLAYED_PLAYLIST = 1;
    public static final int TYPE_OFFLINE_PLAYLIST = 2;

    /** Common table */
    public static final String TABLE_NAME = "tbl_playlist_info";

    /** Colum names */
    public static final String COL_PLAYLIST_ID = "playlist_id";
    public static final String COL_NAME = "name";

    public static final String COL_DISPLAY_NAME = "display_name";
    public static final String COL_GROUP_NAME = "group_name";
    public static final String COL_COMPOSER_NAME = "composer_name";
    public static final String COL_TYPE = "type";
    public static final String COL_ITEM_HASH = "item_hash";
    public static final String COL_GROUP_ID = "group_id";
    public static final String COL_PRICE = "price";
    public static final String COL_CURRENCY = "currency";
    public static final String COL_LAST_PLAYED_ITEM = "last_played_item";
    public static final String COL_ITEM_TYPE = "item_type";
    public static final String COL_IS_LOCKED = "is_locked";
    public static final String COL_USE_TYPE = "use_type";
    public static final String COL_PLAYLIST_IMAGE = "playlist_image";
    public static final String COL_START_DATE = "start_date";
    public static final String COL_END_DATE = "end_date";

    /**
     * Column definitions used by CREATE_TABLE. The first five are written as literals instead of
     * constants, and SQLite assigns _id on insert.
     */
    public static final String COLUMNS =
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "user_id Text, "
            + "update_status INTEGER, "
            + "is_synced INTEGER,"
            + "server_id TEXT,"
        + COL_PLAYLIST_ID + " TEXT,"
        + COL_NAME + " TEXT,"
        + COL_DISPLAY_NAME + " TEXT,"
        + COL_GROUP_NAME + " TEXT,"
        + COL_COMPOSER_NAME + " TEXT,"
        + COL_TYPE + " INTEGER,"
        + COL_ITEM_HASH + " TEXT,"
        + COL_GROUP_ID + " TEXT,"
        + COL_PRICE + " TEXT,"
        + COL_CURRENCY + " TEXT,"
        + COL_LAST_PLAYED_ITEM + " TEXT,"
        + COL_ITEM_TYPE + " INTEGER,"
        + COL_IS_LOCKED + " INTEGER,"
        + COL_USE_TYPE + " TEXT,"
        + COL_PLAYLIST_IMAGE + " TEXT,"
        + COL_START_DATE + " INTEGER,"
        + COL_END_DATE + " INTEGER";

    /**
     * OLD_COLUMN_NAMES and NEW_COLUMN_NAMES each list 19 names in matching order, so every old
     * name lines up with the new name at the same position. For example, playlist_action sits at
     * index 2 opposite update_status. display_name and playlist_image appear in neither list.
     */
    public static final String OLD_COLUMN_NAMES = "_id" + "," + 
    		"user_id" + "," +
            "playlist_action" + "," + 
            "is_synced" + "," +
            COL_PLAYLIST_ID + "," + 
            "playlist_name" + "," + 
            "playlist_group_name" + "," +
    		"playlist_group_id" + "," +
            "playlist_item_hash" + "," +
    		COL_LAST_PLAYED_ITEM + "," +
            COL_IS_LOCKED + "," + 
    		"playlist_type" + "," +
            "playlist_price" + "," +
            "playlist_currency" + "," +
            "playlist_item_type" + "," +
            "playlist_composer_name" + "," +
            "playlist_use_type" + "," +
            "playlist_start_date" + "," + 
    		"playlist_end_date";
    
    public static final String NEW_COLUMN_NAMES = "_id" + "," + 
    		"user_id" + "," +
            "update_status" + "," + 
            "is_synced" + "," +
            COL_PLAYLIST_ID + "," + 
            COL_NAME + "," +
            COL_GROUP_NAME + "," +
            COL_GROUP_ID + "," +
            COL_ITEM_HASH + "," +
            COL_LAST_PLAYED_ITEM + "," +
            COL_IS_LOCKED + "," + 
    		COL_TYPE + "," +
    		COL_PRICE + "," +
    		COL_CURRENCY + "," +
    		COL_ITEM_TYPE + "," +
            COL_COMPOSER_NAME + "," +
    		COL_USE_TYPE + "," +
    		COL_START_DATE + "," + 
    		COL_END_DATE;
    
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMNS + ");";

    private int id;
    /**
     * Each new instance gets a random UUID string, which setPlaylistId replaces, for example
     * during JSON mapping.
     */
    private String playlistId = UUID.randomUUID().toString();
    /**
     * Locale-keyed names, filled by setName either from a map or from a single string.
     */
    private HashMap<String, String> playlistName;
    private String lastPlayedItemId;
    private boolean isLocked;
    private int type;
    private String price;
    private String currency;
    private String itemHash;

    private String displayName;
    private HashMap<String, String> groupName;
    private HashMap<String, String> composerName;
    private String groupId;
    private ItemType itemType = ItemType.ITEM;
    /**
     * count and length are set separately; nothing here derives them from playListItems.
     */
    private int count;
    private long length;
    /**
     * Starts empty, but setUseTypes can assign null, so setUseType and getContentValues replace
     * null with an empty list before use.
     */
    private ArrayList<UseType> useTypes = new ArrayList<UseType>();
    private String playlistImage;

    private List<PlaylistItem> playListItems = new ArrayList<PlaylistItem>();

    /**
     * Static and synchronized on the Playlist class, so concurrent conversions run one at a time.
     * Price, currency, composer name, use types and item hash are copied as they are.
     */
    public static synchronized ItemsGroup convertToItemGroup(Playlist playlist) {
        ItemsGroup itemsGroup = new ItemsGroup();
        itemsGroup.setId(playlist.getPlaylistId());
        // Offline playlists take a localized title from app resources instead of their stored
        // name.
        String title = playlist.getType() == TYPE_OFFLINE_PLAYLIST ?
	    Redemption.getInstance().getString(R.string.offline_playlist_title) : playlist.getName();
        itemsGroup.setTitle(title);
        // A locked playlist is always presented as ITEM, whatever its own itemType is.
        itemsGroup.setItemTypeEnum(playlist.isLocked ? ItemType.ITEM : playlist.getItemType());
        // A null item list counts as 0 items.
        int size = playlist.getItems() == null ? 0 : playlist.getItems().size();
        itemsGroup.setItemsCount(size);
        itemsGroup.setPrice(playlist.getPrice());
        itemsGroup.setCurrency(playlist.getCurrency());
        itemsGroup.setComposerName(playlist.getComposerName());
        itemsGroup.setUseTypes(playlist.getUseTypes());
        itemsGroup.setItemHash(playlist.getItemHash());
        List<BaseItem> baseItems = new ArrayList<BaseItem>();

	// With a null item list, setItems is never called, so the group keeps whatever its constructor
	// gave it.
	if (playlist.getItems() != null) {
	    for (PlaylistItem playlistItem : playlist.getItems()) {
		baseItems.add(playlistItem.convertToBaseItem());
	    }
	    itemsGroup.setItems(baseItems);
	}
        return itemsGroup;
    }

    /**
     * Orders strings ignoring case, so "b" and "A" sort as "A", "b".
     */
    public static class IgnoreCaseComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
        }
    };

    /**
     * Sorts the caller's list in place before joining. For example, ["b", "A", "c"] becomes
     * "A,b,c", and the list passed in is left in that order.
     */
    public static String getItemHash(List<String> itemIds) {
        Collections.sort(itemIds, new IgnoreCaseComparator());
        return TextUtils.join(",", itemIds);
    }

    /**
     * Returns an empty string for a null or empty list; otherwise it collects the item ids into a
     * new list, so the items themselves are not reordered.
     */
    public static String getPlaylistItemsHash(List<PlaylistItem> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }

        List<String> itemIds = new ArrayList<>();

        for (PlaylistItem item : items) {
            itemIds.add(item.getItemId());
        }

        // Collections.sort is stable, so ids that differ only in case keep their input order, and
        // "x" followed by "X" stays "x,X".
        Collections.sort(itemIds, new IgnoreCaseComparator());

        return TextUtils.join(",", itemIds);
    }

    public int getId() {
        return id;
    }

    @JsonProperty("syncclintid")
    public void setId(int playListId) {
        this.id = playListId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    @JsonProperty("syncpllclid")
    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getName() {
        String name = Utilities.getProperStringFromLocale(playlistName);

        return name;
    }

    /**
     * Accepts a map or a plain string; any other type, including null, leaves playlistName
     * unchanged.
     */
    @JsonProperty("syncn")
    public void setName(Object name) {
        if (name instanceof HashMap) {
            this.playlistName = (HashMap<String, String>) name;
        } else if (name instanceof String) {
            this.playlistName = Utilities.createStringHashMapWithLocale((String) name);
        }
    }

    /**
     * Returns null when userId is null, so callers must check before inserting. Otherwise the
     * locale maps are flattened to single strings and isLocked is stored as 1 or 0.
     */
    public ContentValues getContentValues() {
        ContentValues values = null;

        if (this.userId != null) {
            values = super.getContentValues();
            values.put(COL_PLAYLIST_ID, this.playlistId);
            String tempName = Utilities.getProperStringFromLocale(playlistName);
            values.put(COL_NAME, tempName);
            values.put(COL_GROUP_NAME, Utilities.getProperStringFromLocale(groupName));
            values.put(COL_COMPOSER_NAME, Utilities.getProperStringFromLocale(composerName));
            values.put(COL_LAST_PLAYED_ITEM, this.lastPlayedItemId);
            values.put(COL_IS_LOCKED, this.isLocked ? 1 : 0);
            values.put(COL_TYPE, this.type);
            values.put(COL_PRICE, this.price);
            values.put(COL_CURRENCY, this.currency);
            values.put(COL_ITEM_HASH, this.itemHash);
            values.put(COL_ITEM_TYPE, this.itemType.id);

            if (useTypes == null) {
                useTypes = new ArrayList<>();
            }

            // TextUtils.join uses each UseType's toString, and an empty list gives an empty
            // string.
            values.put(COL_USE_TYPE, TextUtils.join(",", useTypes));
            values.put(COL_DISPLAY_NAME, displayName);
            values.put(COL_GROUP_ID, groupId);
            values.put(COL_PLAYLIST_IMAGE, playlistImage);
	}

        return values;

    }

    public String getLastPlayedItemId() {
        return lastPlayedItemId;
    }

    public void setLastPlayedItemId(String lastPlayedItemId) {
        this.lastPlayedItemId = lastPlayedItemId;
    }

    public List<PlaylistItem> getItems() {
        return playListItems;
    }

    /**
     * Replaces the list reference; addItem then appends to whatever list was given here.
     */
    @JsonProperty("syncpllis")
    public void setItems(List<PlaylistItem> playListItems) {
        this.playListItems = playListItems;
    }

    public void addItem(PlaylistItem item) {
        this.playListItems.add(item);
    }

    @JsonProperty("syncpllil")
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    /**
     * Converts the integer form used in the database: any nonzero value means locked.
     */
    public void setLocked(int isLocked) {
        setLocked(isLocked != 0);
    }

    public int getType() {
        return type;
    }

    @JsonIgnore
    public void setType(int type) {
        this.type = type;
    }

    public String getPrice() {
        return price;
    }

    @JsonProperty("syncpr")
    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    @JsonProperty("synccur")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public ItemType getItemType() {
        return itemType;
    }

    @JsonIgnore
    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public String getItemHash() {
        return itemHash;
    }

    @JsonProperty("syncpllih")
    public void setItemHash(String itemHash) {
        this.itemHash = itemHash;
    }

    public String getGroupName() {
        String groupName = Utilities.getProperStringFromLocale(this.groupName);

        return groupName;
    }

    @JsonProperty("syncgn")
    public void setGroupName(Object groupName) {
        if (groupName instanceof HashMap) {
            this.groupName = (HashMap<String, String>) groupName;
        } else if (groupName instanceof String) {
            this.groupName = Utilities.createStringHashMapWithLocale((String) groupName);
        }
    }

    public String getComposerName() {
        String composerName = Utilities.getProperStringFromLocale(this.composerName);

        return composerName;
    }

    @JsonProperty("synccn")
    public void setComposerName(Object composerName) {
        if (composerName instanceof HashMap) {
            this.composerName = (HashMap<String, String>) composerName;
        } else if (composerName instanceof String) {
            this.composerName = Utilities.createStringHashMapWithLocale((String) composerName);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    @JsonProperty("syncgid")
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public ArrayList<UseType> getUseTypes() {
        return useTypes;
    }

    @JsonProperty("syncut")
    public void setUseTypes(ArrayList<UseType> useTypes) {
        this.useTypes = useTypes;
    }

    /**
     * Adds useType only if the list does not already contain an equal one, so repeated calls do
     * not create duplicates.
     */
    @JsonIgnore
    public void setUseType(UseType useType) {
        if (useTypes == null) {
            useTypes = new ArrayList<>();
        }

        if (!useTypes.contains(useType)) {
            useTypes.add(useType);
        }
    }

    /**
     * Items count
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Items length
     */
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getDisplayName() {
        return displayName;
    }

    @JsonProperty("syncdn")
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPlaylistImage() {
        return playlistImage;
    }

    @JsonProperty("synplim")
    public void setPlaylistImage(String playlistImage) {
        this.playlistImage = playlistImage;
    }
}
