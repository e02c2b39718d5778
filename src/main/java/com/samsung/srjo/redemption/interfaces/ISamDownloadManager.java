/*
 * Contract for a download manager of purchased library items, plus the SQL selection strings used
 * with it. Callers start downloads from purchase data and look up stored items by id, group and
 * type. They also check or cancel download status, and report finished downloads by their numeric
 * download id.
 */
package com.samsung.srjo.redemption.interfaces;

import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.iap.PurchaseInfo;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;

public interface ISamDownloadManager {
    /**
     * Each ? is bound by position, so selection arguments must be passed in the column order
     * written here: for this one, item id, then group id, then item type.
     */
    String SELECTION_ITEM = "item_id=? AND group_id=? AND item_type=?";

    String SELECTION_LIBRARY_DOWNLOAD_ID = "download_id=?";

    String SELECTION_ITEM_JUST = "item_id=?";

    String SELECTION_ITEM_WITH_STORE = "item_id=? AND group_id=? AND item_type=? AND store_type=?";
    String SELECTION_GROUP = "group_id=? AND item_type=?";
    String SELECTION_DOWNLOAD_STATUS_PER_GROUP = "group_id=? AND item_type=? AND download_status=?";

    String SELECTION_DOWNLOAD_STATUS = "item_type=? AND download_status=?";


    String SELECTION_GROUP_COMPOSER = "group_id=? AND item_type=? AND composer_id=?";
    String SELECTION_GROUP_JUST = "group_id=?";
    String SELECTION_DOWNLOAD_STATUS_JUST = "download_status=?";
    String SELECTION_DOWNLOAD_STATUS_JUST_DOWNLOADABLE = "item_type=? AND download_status=? AND consume_type=?";

    /**
     * Pieces for building a selection at run time: "group_id" + SELECTION_ARGU + SELECTION_AND +
     * "item_type" + SELECTION_ARGU yields "group_id=? AND item_type=?".
     */
    String SELECTION_AND = " AND ";
    String SELECTION_ARGU = "=?";

    void downloadAsync(PurchaseInfo purchaseInfo, String itemId);

    void stopPendingDownloads();

    boolean startPendingDownload();

    LibraryItem getItem(BaseItem baseItem);

    LibraryItem getItem(String itemId, String groupId);

    LibraryItem getItem(BaseItem baseItem, ItemType itemType);

    LibraryItem getItem(String itemId, String groupId, ItemType itemType);

    ItemsGroup verifyDownloadStatusForItemsGroup(ItemsGroup itemsGroup, boolean checkChanged);

    void verifyGroupDownloadStatus(BaseItem baseItem);

    void cancelItemDownload(BaseItem item);

    void onDownloadCompleted(long downloadId);

    DownloadStatus getItemDownloadStatus(BaseItem item);

    DownloadStatus getItemDownloadStatus(String itemId, String groupId);

    void initLibraryItemsMap();
}
