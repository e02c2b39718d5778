/*
 * Concrete library row stored in tbl_my_library_info. It adds store type, download tracking, use
 * types, group thumbnails and magazine fields to the shared base columns. getContentValues extends
 * the base row with these columns. The static factories build an item from a PurchaseInfo and one
 * BaseItem. They set the download status, group identity and item-level fields, then pick the
 * store type and type-specific values from the BaseItem's runtime subclass.
 * getGroupFromPurchaseInfo builds a single entry that stands for a whole purchased group, using
 * the group's first item.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.DownloadSource;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ReadingDirection;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.PurchaseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This takes as the media information for my section from any source
 */
public class LibraryItem extends LibraryBaseItem{

    // table name
    public static final String TABLE_NAME = "tbl_my_library_info";

    // columns and table creation statement
    public static final String COL_ITEM_TYPE = "item_type";
    public static final String COL_COMPOSER_ID = "composer_id";
    public static final String COL_GROUP_THUMB = "group_thumb";
    public static final String COL_ITEM_DOWNLOAD_URL = "item_download_url";
    public static final String COL_ITEM_LOCAL_STORE_URL = "item_local_store_url";
    public static final String COL_FILE_EXTENSION = "file_name_extension";
    public static final String COL_MEDIA_URL = "media_url";
    public static final String COL_STORE_TYPE = "store_type";
    public static final String COL_DOWNLOAD_ID = "download_id";
    public static final String COL_IS_RTL = "is_rtl";
    public static final String COL_ITEM_COUNT = "item_count";
    public static final String COL_CONSUME_TYPE = "consume_type";
    public static final String COL_RETRY_COUNT = "retry_count";
    public static final String COL_USE_TYPE = "use_type";
    public static final String COL_PASSWORD = "password";
    /**
     * SHARED_COLUMNS already ends in a comma, so COL_COMPOSER_ID follows it directly with no
     * separator; the id, user and encryption columns come first.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
                                                SHARED_COLUMNS +
                                                COL_COMPOSER_ID + " TEXT" +
                                                "," + COL_GROUP_THUMB + " TEXT" +
                                                "," + COL_ITEM_DOWNLOAD_URL + " TEXT" +
                                                "," + COL_ITEM_LOCAL_STORE_URL + " TEXT" +
                                                "," + COL_FILE_EXTENSION + " TEXT" +
                                                "," + COL_MEDIA_URL + " TEXT" +
                                                "," + COL_ITEM_TYPE + " INTEGER" +
                                                "," + COL_STORE_TYPE + " INTEGER" +
                                                "," + COL_DOWNLOAD_ID + " INTEGER " +
                                                "," + COL_IS_RTL + " INTEGER" +
                                                "," + COL_ITEM_COUNT + " INTEGER" +
                                                "," + COL_CONSUME_TYPE + " INTEGER" +
                                                "," + COL_RETRY_COUNT + " INTEGER" +
                                                "," + COL_USE_TYPE + " TEXT" +
                                                "," + COL_PASSWORD + " TEXT" +
                                                ");";

    private int itemType;
    private StoreType storeType;
    /**
     * Stays 0 until set; getDownloadId reports any value of 0 or less as -1.
     */
    private long downloadId;                    // from download manager
    private boolean isRTL;
    private int count;                          // item count in group if group item
    private int order;                        // position of the item
    private int retryCount;                    // number of retries

    /**
     * May be null or empty; getUseTypes replaces either case with a one-entry list holding NONE.
     */
    private ArrayList<UseType> useTypes;    // use types of items (ringtone item or other)
    private String composerId;
    private String groupThumbURL;
    private String downloadURL;                  // download link
    private String localStoredURL;
    private String fileExtension;               // eg:.jpeg
    private String password;                   // magazine password

    @Override
    public ContentValues getContentValues() {

        // Returns null when the base class has no user id, so nothing is inserted for a missing
        // account.
        ContentValues contentValues = super.getContentValues();
        if (contentValues == null) {
            return null;
        }

        contentValues.put(COL_ITEM_TYPE, itemType);

        // storeType must be set before this call; every path through the factory methods either
        // sets it or throws.
        contentValues.put(COL_STORE_TYPE, storeType.getId());
        contentValues.put(COL_DOWNLOAD_ID, downloadId);
        // Written explicitly as 1 or 0 to fit the INTEGER column.
        contentValues.put(COL_IS_RTL, isRTL? 1 : 0);
        contentValues.put(COL_ITEM_COUNT, count);
        contentValues.put(COL_PASSWORD, password);
        contentValues.put(COL_RETRY_COUNT, retryCount);

        contentValues.put(COL_COMPOSER_ID, composerId);
        contentValues.put(COL_GROUP_THUMB, groupThumbURL);
        contentValues.put(COL_ITEM_DOWNLOAD_URL, downloadURL);
        contentValues.put(COL_ITEM_LOCAL_STORE_URL, localStoredURL);
        contentValues.put(COL_FILE_EXTENSION, fileExtension);

        if (useTypes != null) {
            // Joins each entry's toString with commas; when the list is null the column is left
            // out.
            contentValues.put(COL_USE_TYPE, TextUtils.join(",", useTypes));
        }

        return contentValues;
    }

    public String getComposerId() {
        return composerId;
    }

    public void setComposerId(String composerId) {
        this.composerId = composerId;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public void setStoreType(StoreType storeType) {
        this.storeType = storeType;
    }

    public long getDownloadId() {
        // Maps every non-positive id to one marker, for example 0 from an unset field becomes -1,
        // while 42 is returned unchanged.
        return downloadId <= 0? -1 : downloadId;        // require for invalid download cases
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDownlandURL() {
        return downloadURL;
    }

    public void setDownlandURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getLocalStoredURL() {
        return localStoredURL;
    }

    public void setLocalStoredURL(String localStoredURL) {
        this.localStoredURL = localStoredURL;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getGroupThumbURL() {
        return groupThumbURL;
    }

    public void setGroupThumbURL(String groupThumbURL) {
        this.groupThumbURL = groupThumbURL;
    }

    public ArrayList<UseType> getUseTypes() {

        // Stores the filled list back in the field, so a later getContentValues writes the NONE
        // entry instead of omitting the column.
        if (useTypes == null || useTypes.isEmpty()) {           // handling of null condition
            useTypes = new ArrayList<UseType>();
            useTypes.add(UseType.NONE);
        }

        return useTypes;
    }

    public void setUseTypes(ArrayList<UseType> useTypes) {
        this.useTypes = useTypes;
    }

    public void setUseTypes(UseType useType) {
        // Wraps Arrays.asList in an ArrayList so the list stays growable for addUseTypes.
        useTypes = new ArrayList<UseType>(Arrays.asList(useType));
    }

    public void addUseTypes(UseType useType) {
        if (useTypes == null) {
            useTypes = new ArrayList<UseType>();
        }
        // Skips an entry already present, so repeated calls keep each use type once.
        if (!useTypes.contains(useType)) {
            useTypes.add(useType);
        }
    }

    /**
     * Builds required data for a single item of a group from a transaction group
     * @param purchaseInfo full transaction information
     * @return built group item
     */
    public static LibraryItem getGroupFromPurchaseInfo(PurchaseInfo purchaseInfo) {

        // Expects at least one group, with the first one an ItemsGroup; an empty group list or
        // another group type throws.
        ItemsGroup group = (ItemsGroup) purchaseInfo.getGroupCategoriesList().getGroupList().get(0);
        List<BaseItem> itemList = group.getItems();

        LibraryItem item = null;

        // A group with no items gives null instead of an entry.
        if (itemList.size() > 0) {
            BaseItem baseItem = itemList.get(0);    // get first item
            // The entry is built in group mode, then its count is set to the group's item total
            // and its download source is changed to GROUP.
            item = getItemFromPurchaseInfo(purchaseInfo, baseItem, true);
            item.setCount(group.getItemsCount());
            item.setDownloadSource(DownloadSource.GROUP);           // modify source
        }

        return item;
    }

    /**
     * Builds required data for a single item from a transaction
     * @param purchaseInfo full transaction information
     * @param baseItem media item
     * @return built single item
     */
    public static LibraryItem getItemFromPurchaseInfo(PurchaseInfo purchaseInfo, BaseItem baseItem) {
        return getItemFromPurchaseInfo(purchaseInfo, baseItem, false);
    }

    // builds a library item from a purchased item, either as a single item or as a group entry
    private static LibraryItem getItemFromPurchaseInfo(PurchaseInfo purchaseInfo, BaseItem baseItem
                                                        , boolean isGroup) {

        LibraryItem item = new LibraryItem();

        // The GROUP or ITEM id stored here is what later tells a group entry apart from a single
        // item.
        ItemType type = isGroup? ItemType.GROUP : ItemType.ITEM;
        item.setItemType(type.getId());
        item.setStoreItemId(baseItem.getStoreItemId());
        item.setPaid(baseItem.isPaid());
        item.setFileExtension(baseItem.getFileExtension());
        // Strips list brackets from the sample link text, so a list holding links a and b becomes
        // "a, b". Later branches may replace this value.
        item.setGroupThumbURL(baseItem.getSampleLink().toString()
                .replace("[", "").replace("]", ""));          // temporary value, can be overridden later

        // set item composer related info
        if (purchaseInfo != null) {
            item.setComposerId(purchaseInfo.getComposerId());
            item.setComposerName(purchaseInfo.getName());
        }

        // encryption info
        item.setEncryptionKey(baseItem.getEncryptionKey());
        item.setEncryptionIV(baseItem.getEncryptionIV());
        item.setUseTypes(baseItem.getUseTypes());

        // modify download status
        item.setDownloadStatus(DownloadStatus.NORMAL);        // default value

        // single items, or groups of a group purchase, are ready to download
        if (!isGroup || (purchaseInfo != null && purchaseInfo.getType() == ItemType.GROUP)) {

            item.setDownloadStatus(DownloadStatus.QUEUED);      // set ready for download
        }

        // An item with no group id is filed under the placeholder id UNKNOWN and a localized
        // single-items group name taken from the app's resources.
        if (TextUtils.isEmpty(baseItem.getGroupId())) {             // for single files

            item.setGroupId("UNKNOWN");

            item.setGroupName(Redemption.getInstance().getString(R.string.library_single_group));
        } else {                                                    // for group files

            item.setGroupId(baseItem.getGroupId());
            item.setGroupName(baseItem.getGroupName());
            item.setGroupImageURL(baseItem.getCoverURL());

            // Group entries and magazines use the item image as their thumbnail, replacing the
            // sample-link value.
            if (isGroup || baseItem instanceof MagazineItem) {
                item.setGroupThumbURL(baseItem.getImageURL());
            }
        }

        // Item-level identity, name, size and download link are set only for single items, so a
        // group entry keeps these null or 0.
        if (!isGroup) {
            item.setItemId(baseItem.getId());
            item.setItemName(baseItem.getTitle());
            item.setItemSize(baseItem.getSize());
            item.setDownlandURL(baseItem.getDownloadLink());
        }

        // These subclass branches run after the group block, so values they set, such as the
        // magazine thumbnail and image, override the ones set earlier.
        if (baseItem instanceof RingtoneItem) {                     // specific value for Ringtone item
            item.setComposerName(null);                             // not required
            item.setStoreType(StoreType.RINGTONE);

            if (!isGroup) {
                RingtoneItem ringtoneItem = (RingtoneItem) baseItem;
                item.setGroupThumbURL(ringtoneItem.getImageURL());
                item.setItemLength(ringtoneItem.getLength());
            }
        } else if (baseItem instanceof MusicItem) {                 // specific value for music item

            item.setStoreType(StoreType.MUSIC);

            MusicItem musicItem = (MusicItem) baseItem;

            // Set for group entries and single items alike, while the length is only set for
            // single items.
            item.setIsVarious(musicItem.isVariousArtist());

            if (!isGroup) {
                item.setItemLength(musicItem.getLength());
            }
        } else if (baseItem instanceof MagazineItem) {             // specific value for Magazine item

            MagazineItem magazine = (MagazineItem) baseItem;

            item.setGroupImageURL(magazine.getImageURL());
            // Joins the sample links with bare commas, replacing the bracket-stripped text set
            // earlier.
            item.setGroupThumbURL(TextUtils.join(",", magazine.getSampleLink()));
            item.setPassword(magazine.getPassword());
            item.setRTL(magazine.getReadingDirection() == ReadingDirection.RTL);
            item.setStoreType(StoreType.MAGAZINE);
        } else {
            // Any BaseItem subclass without a branch here makes both factory methods throw, so
            // each new item type needs its own branch.
            throw new IllegalAccessError("Please Handle New BaseItem Type");
        }

        return item;
    }

    public boolean isRTL() {
        return isRTL;
    }

    public void setRTL(boolean isRTL) {
        this.isRTL = isRTL;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
