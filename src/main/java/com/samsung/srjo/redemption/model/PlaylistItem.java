/*
 * Holds one track inside a playlist and maps it to and from a row of tbl_playlist_item_info. The
 * two-argument constructor copies a catalogue item into a new entry and asks PlaylistDao for the
 * track's download status. convertToBaseItem does the reverse and builds a MusicItem.
 * getContentValues turns the entry into ContentValues for SQLite. It relies on LibraryBaseItem for
 * the shared item columns and adds the playlist-only columns itself. The Jackson annotations bind
 * short sync keys to the setters when JSON is read.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.DownloadSource;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.UpdateStatus;

import java.util.ArrayList;

/**
 * Fields inherited from LibraryBaseItem (user, item, group, encryption and download data) are
 * written by super.getContentValues; the fields below supply the playlist-specific columns.
 */
public class PlaylistItem extends LibraryBaseItem implements Cloneable {

    public static final String TABLE_NAME = "tbl_playlist_item_info";
    public static final String COL_PLAYLIST_ID = "playlist_id";
    public static final String COL_ITEM_ACTION = "item_action";
    public static final String COL_IS_SYNCED = "is_synced";
    public static final String COL_ITEM_ORDER = "item_order";
    public static final String COL_ITEM_TYPE = "item_type";
    public static final String COL_PRICE = "item_price";
    public static final String COL_CURRENCY = "item_currency";
    public static final String COL_USE_TYPE = "playlist_use_type";
    public static final String COL_START_DATE = "playlist_start_date";
    public static final String COL_END_DATE = "playlist_end_date";

    public static final String COL_COMPOSER_ID = "composer_id";
    public static final String COL_COMPOSER_IMAGE_URL = "composer_image_url";

    /**
     * The block of columns written as one literal must stay in step with what
     * LibraryBaseItem.getContentValues writes, because a ContentValues key without a matching
     * column makes the insert fail.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + "("
            + COL_PLAYLIST_ID + " TEXT,"
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,user_id TEXT,composer_name TEXT,group_id TEXT,group_name TEXT,group_image TEXT,store_item_id TEXT,item_id TEXT,item_name TEXT,encryption_iv TEXT,encryption_key TEXT,encryption_uuid TEXT,is_paid INTEGER,item_size INTEGER,item_length TEXT,download_status INTEGER,download_source INTEGER,is_various INTEGER" + ","
            + COL_ITEM_ACTION + " INTEGER,"
            + COL_IS_SYNCED + " INTEGER,"
            + COL_ITEM_TYPE + " INTEGER,"
            + COL_PRICE + " TEXT,"
            + COL_CURRENCY + " TEXT,"
            + COL_USE_TYPE + " TEXT,"
            + COL_START_DATE + " INTEGER,"
            + COL_END_DATE + " INTEGER,"
            + COL_COMPOSER_ID + " TEXT,"
            + COL_COMPOSER_IMAGE_URL + " TEXT,"
            + COL_ITEM_ORDER + " INTEGER"
            + ");";

    private String playListId;
    private UpdateStatus itemAction;
    private boolean isSynced;
    private int itemOrder;
    private int itemType;
    /**
     * Starts as an empty list, so an entry made with the no-arg constructor writes an empty string
     * to playlist_use_type until setUseTypes replaces the list.
     */
    private ArrayList<UseType> useTypes = new ArrayList<UseType>();
    private String price;
    private String currency;

    private String composerId;
    private String composerImageUrl;

    /**
     * New entries default to source ITEM, action ADD and status NORMAL, which keeps itemAction
     * non-null for getContentValues.
     */
    public PlaylistItem() {
        setDownloadSource(DownloadSource.ITEM);
        this.itemAction = UpdateStatus.ADD;
        setDownloadStatus(DownloadStatus.NORMAL);
    }

    /**
     * The item must be a MusicItem, otherwise the cast below throws ClassCastException; each call
     * also runs one database query through getPlaylistItemDownloadStatus.
     */
    public PlaylistItem(BaseItem item, String playlistId) {
        setDownloadSource(DownloadSource.ITEM);
        this.itemAction = UpdateStatus.ADD;
        setDownloadStatus(DownloadStatus.NORMAL);
        setPlayListId(playlistId);
        setGroupImageURL(item.getImageURL());
        setItemName(item.getTitle());
        setItemId(item.getId());
        setComposerId(item.getComposerId());
        setComposerName(item.getComposerName());
        setComposerImageUrl(item.getComposerImgURL());
        setItemSize(item.getSize());
        MusicItem musicItem = (MusicItem) item;
        setItemLength(musicItem.getLength());
        setGroupId(item.getGroupId());
        setGroupName(item.getGroupName());
        // Replaces the NORMAL set above with the status stored for this item id in the fixed
        // playlist, or leaves it NORMAL when no such row exists.
        setDownloadStatus(getPlaylistItemDownloadStatus(item.getId()));
        setPaid(item.isPaid());
        setPrice(item.getPrice());
        setCurrency(item.getCurrency());
        setUseTypes(item.getUseTypes());
        // Entries built from a catalogue item always get item type 0.
        setItemType(0);
        setIsVarious(musicItem.isVariousArtist());
    }

    /**
     * Builds a fresh MusicItem rather than reusing any earlier one; unlike the constructor it also
     * copies the three encryption fields.
     */
    public BaseItem convertToBaseItem() {
        BaseItem baseItem = new MusicItem();
        baseItem.setImageURL(getGroupImageURL());
        baseItem.setId(getItemId());
        baseItem.setTitle(getItemName());
        baseItem.setSize(getItemSize());
        ((MusicItem) baseItem).setLength(getItemLength());
        baseItem.setComposerId(getComposerId());
        baseItem.setComposerName(getComposerName());
        baseItem.setComposerImgURL(getComposerImageUrl());
        baseItem.setGroupId(getGroupId());
        baseItem.setGroupName(getGroupName());
        // The status is looked up again by item id rather than copied from this entry, so it
        // reflects the stored row at call time.
        baseItem.setDownloadStatus(getPlaylistItemDownloadStatus(baseItem.getId()));
        baseItem.setPaid(this.isPaid());
        baseItem.setPrice(this.getPrice());
        baseItem.setCurrency(this.getCurrency());
        baseItem.setUseTypes(this.getUseTypes());
        baseItem.setEncryptionIV(getEncryptionIV());
        baseItem.setEncryptionKey(getEncryptionKey());
        baseItem.setEncryptionUUID(getEncryptionUUID());
        ((MusicItem) baseItem).setVariousArtist(this.isVarious());

        return baseItem;
    }

    // Looks up the download status of the item in the default playlist
    private static DownloadStatus getPlaylistItemDownloadStatus(String itemId) {
        PlaylistItem downloadItem = PlaylistDao.getInstance().getPlaylistItem("item_id=? AND playlist_id=?",
                new String[] {itemId, "00000000-0000-0000-0000-000000000000"});
        return downloadItem != null ? downloadItem.getDownloadStatus() : DownloadStatus.NORMAL;
    }

    @JsonIgnore
    @Override
    public ContentValues getContentValues() {
        // Entries with no user yet give null, so callers must check before inserting.
        if (userId == null) {
            return null;
        }
        ContentValues contentValues = super.getContentValues();
        contentValues.put(COL_PLAYLIST_ID, playListId);
        // itemAction must be non-null here, since its id is read directly.
        contentValues.put(COL_ITEM_ACTION, itemAction.id);
        // Booleans are stored as 1 or 0 so the INTEGER column can be read back through
        // setSynced(int).
        contentValues.put(COL_IS_SYNCED, (isSynced) ? 1 : 0);
        contentValues.put(COL_ITEM_ORDER, itemOrder);
        contentValues.put(COL_ITEM_TYPE, itemType);
        contentValues.put(COL_PRICE, price);
        contentValues.put(COL_CURRENCY, currency);
        // Each UseType's toString is joined with commas, so two types whose strings are A and B
        // become "A,B".
        contentValues.put(COL_USE_TYPE, TextUtils.join(",", useTypes));
        contentValues.put(COL_COMPOSER_ID, composerId);
        contentValues.put(COL_COMPOSER_IMAGE_URL, composerImageUrl);

        return contentValues;
    }

    public ArrayList<UseType> getUseTypes() {
        return this.useTypes;
    }

    @JsonProperty("syncplliut")
    public void setUseTypes(ArrayList<UseType> useTypes) {
        this.useTypes = useTypes;
    }

    public String getPlayListId() {
        return playListId;
    }

    @JsonIgnore
    public void setPlayListId(String playListId) {
        this.playListId = playListId;
    }

    @JsonIgnore
    public void setSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    @JsonIgnore
    public void setSynced(int isSynced) {
        // Any nonzero value counts as synced, so both 1 and 2 give true and only 0 gives false.
        setSynced(isSynced != 0);
    }

    public UpdateStatus getItemAction() {
        return itemAction;
    }

    @JsonProperty("syncpllia")
    public void setItemAction(UpdateStatus itemAction) {
        this.itemAction = itemAction;
    }

    /**
     * Turns the integer read from item_action back into an UpdateStatus with UpdateStatus.from.
     */
    public void setItemAction(int itemAction) {
        setItemAction(UpdateStatus.from(itemAction));
    }

    @JsonProperty("syncpllio")
    public void setItemOrder(int itemOrder) {
        this.itemOrder = itemOrder;
    }

    public int getItemOrder() {
        return itemOrder;
    }

    public int getItemType() {
        return itemType;
    }

    @JsonIgnore
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getCurrency() {
        return currency;
    }

    @JsonProperty("syncpllicur")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPrice() {
        return price;
    }

    @JsonProperty("syncpllipr")
    public void setPrice(String price) {
        this.price = price;
    }

    public String getComposerId() {
        return composerId;
    }

    @JsonProperty("syncpllicid")
    public void setComposerId(String composerId) {
        this.composerId = composerId;
    }

    public String getComposerImageUrl() {
        return composerImageUrl;
    }

    @JsonProperty("syncpllicimg")
    public void setComposerImageUrl(String composerImageUrl) {
        this.composerImageUrl = composerImageUrl;
    }

    /**
     * Returns the result of LibraryBaseItem's clone cast to PlaylistItem.
     */
    @Override
    public PlaylistItem clone() {
        return (PlaylistItem) super.clone();
    }
}
