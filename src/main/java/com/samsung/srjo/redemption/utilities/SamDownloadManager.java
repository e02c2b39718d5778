/*
 * Queues, runs and tracks downloads of purchased library items one at a time through the Android
 * DownloadManager, and mirrors their state to the library database, notifications and on-screen
 * progress views. Library records are kept in an in-memory map keyed by item id, group id and item
 * type; reads come from that map, while writes update it at once and reach StoreDao on background
 * threads. downloadAsync turns a purchase into QUEUED records, startPendingDownload enqueues the
 * first queued item when nothing is pending or running, and onDownloadCompleted retries, decrypts
 * or drops the finished entry and then starts the next one.
 */
package com.samsung.srjo.redemption.utilities;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.NotificationDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.dao.SyncManager;
import com.samsung.srjo.redemption.enums.DownloadSource;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.PurchaseInfo;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.interfaces.ISamDownloadManager;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ComposerInfo;
import com.samsung.srjo.redemption.model.ComposerResponseWrapper;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.NotificationItem;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SamDownloadManager implements ISamDownloadManager {

    private static final String TAG = "SamDownloadManager";
    /**
     * Limit used by onDownloadCompleted. startDownload raises the retry count before each enqueue,
     * so a failing item gets three attempts: counts 1 and 2 are below 3 and are requeued, and
     * after the third failure (count 3) the record is deleted.
     */
    private static final int RETRY_COUNT = 3;
    private static SamDownloadManager mSamDownloadManager;
    /**
     * Serializes downloadAsync, cancelGroupDownload and cancelItemDownload, so a purchase being
     * queued and a cancel of the same items never run at the same time.
     */
    private static final Object LOCK = new Object();
    /**
     * Serializes getActiveDownloadId's DownloadManager queries.
     */
    private static final Object LOCK2 = new Object();
    /**
     * Serializes the background StoreDao writes made by add, update and delete. It gives mutual
     * exclusion only, not an order, so two writes started close together may reach the database in
     * either order; the in-memory map is the value readers see.
     */
    private static final Object LOCK3 = new Object();
    /**
     * Held by verifyDownloadStatusForItemsGroup while it reads a batch of statuses and writes them
     * back onto the shown items.
     */
    private static final Object LOCK_MAP = new Object();
    /**
     * Cache of every library record (items and groups), keyed by getUniqueKey. It is a
     * LinkedHashMap, so scans run in insertion order, and putting an existing key again keeps its
     * place; this is what makes the "first queued item" the earliest one added. Every access is
     * synchronized on the map itself.
     */
    private final HashMap<String, LibraryItem> mMapItems = new LinkedHashMap<>();
    private SamNotificationManager mNotificationManager;
    private DownloadManager mDownloadManager;
    /**
     * Progress views registered per item, keyed by the item's unique key; a view is removed once
     * its item reaches DOWNLOADED, NORMAL or CANCEL.
     */
    private final HashMap<String, RoundedProgressView> mDownloadIdsMap;
    /**
     * Progress views registered per group, keyed by the group id alone rather than by a unique
     * key.
     */
    private final HashMap<String, RoundedProgressView> mGroupIdsMap;
    /**
     * Bound to the main looper so that every view change made from the worker threads here is
     * posted to the UI thread, the only thread Android lets touch views.
     */
    private Handler mHandler;
    private Timer mTimer;

    /**
     * Uses the application context for the system service and the notification manager, so the
     * singleton keeps no shorter-lived context. The cache is loaded from the database here, so the
     * first getInstance call reads the whole library on its calling thread.
     */
    private SamDownloadManager(Context context) {
        mDownloadManager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        mNotificationManager = new SamNotificationManager(context.getApplicationContext());
        mDownloadIdsMap = new HashMap<>();
        mGroupIdsMap = new HashMap<>();
        mHandler = new Handler(Looper.getMainLooper());
        initLibraryItemsMap();
    }

    /**
     * Lazily creates the single instance from the application object; synchronized so two threads
     * calling it first cannot each build one.
     */
    public static synchronized SamDownloadManager getInstance() {
        if (mSamDownloadManager == null) {
            mSamDownloadManager = new SamDownloadManager(Redemption.getInstance());
        }
        return mSamDownloadManager;
    }

    /**
     * Turns any values into SQL-style selection arguments with String.valueOf, so a null becomes
     * the text "null" and an enum id becomes its decimal text. No values, or a null array, give an
     * empty array.
     */
    public static String[] getSelectionArgs(Object... values) {
        if (values == null || values.length == 0) {
            return new String[] {};
        }
        String[] selectionArgs = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            selectionArgs[i] = String.valueOf(values[i]);
        }
        return selectionArgs;
    }

    private static String[] getSelectionForItem(BaseItem item, ItemType itemType) {
        return getSelectionArgs(item.getId(), item.getGroupId(), itemType.getId());
    }

    private static String[] getSelectionForItem(String itemId, String groupId, ItemType itemType) {
        return getSelectionArgs(itemId, groupId, itemType.getId());
    }

    public static String[] getSelectionForItem(LibraryItem libraryItem) {
        return getSelectionArgs(libraryItem.getItemId(), libraryItem.getGroupId(), libraryItem.getItemType());
    }

    /**
     * Rebuilds [itemId, groupId, itemType] from a key made by getUniqueKey. An empty key yields
     * three "0" arguments instead of failing.
     */
    static String[] getSelectionForItem(String uniqueKey) {
        String[] plainKeys = getPlainKeys(uniqueKey);
        return getSelectionArgs(plainKeys[0], plainKeys[1], plainKeys[2]);
    }

    /**
     * Key for the cache and the view maps: "itemId@groupId@itemType", with the group id standing
     * in for an empty item id. For example item "42" in group "7" with type 1 gives "42@7@1", and
     * a group record (no item id) of group "7" with type 2 gives "7@7@2". getLibraryItem builds
     * its lookup keys with this same method, so both sides agree.
     */
    static String getUniqueKey(String itemId, String groupId, int itemType) {
        return (TextUtils.isEmpty(itemId) ? groupId : itemId) + "@" + groupId + "@" + itemType;
    }

    public static String getUniqueKey(LibraryItem libraryItem) {
        return getUniqueKey(libraryItem.getItemId(), libraryItem.getGroupId(), libraryItem.getItemType());
    }

    /**
     * A bare BaseItem is always treated as an ITEM-type record.
     */
    public static String getUniqueKey(BaseItem item) {
        return getUniqueKey(item, ItemType.ITEM);
    }

    public static String getUniqueKey(BaseItem item, ItemType itemType) {
        return getUniqueKey(item.getId(), item.getGroupId(), itemType.getId());
    }

    /**
     * Compares case-insensitively with "UNKNOWN"; an empty or null id is not the unknown group.
     */
    private static boolean isUnknownGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        return groupId.equalsIgnoreCase("UNKNOWN");
    }

    /**
     * Inverse of getUniqueKey: splits on "@". An empty key gives {"0", "0", "0"} so callers can
     * always index three parts.
     */
    public static String[] getPlainKeys(String uniqueKey) {
        if (TextUtils.isEmpty(uniqueKey)) {
            return new String[] {"0", "0", "0"};
        }
        return uniqueKey.split("@");
    }

    /**
     * Records the items of a purchase as QUEUED on a worker thread and starts downloading when
     * DownloadManager is idle. With a GROUP purchase and an itemId, only that one item is queued;
     * with a GROUP purchase and no itemId, every item is queued and marked as coming from the
     * group; any other purchase queues its items as single-item downloads.
     */
    @Override
    public void downloadAsync(final PurchaseInfo purchaseInfo, final String itemId) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                synchronized (LOCK) {
                    GroupsCategory groupCategoriesList = purchaseInfo.getGroupCategoriesList();
                    // Only the first group of the response is used; an empty response or an empty
                    // item list leaves everything untouched and starts nothing.
                    if (groupCategoriesList.getGroupList().size() == 0) {
                        return;
                    }

                    List<BaseItem> items = ((ItemsGroup) groupCategoriesList.getGroupList().get(0)).getItems();
                    DownloadSource downloadSource = DownloadSource.ITEM;
                    if (items == null || items.size() == 0) {
                        return;
                    }
                    // groupDownload is true for a GROUP purchase naming one item; the next
                    // condition is true for a GROUP purchase with an empty itemId, and only then
                    // is the source GROUP.
                    boolean groupDownload = purchaseInfo.getType() == ItemType.GROUP && !TextUtils.isEmpty(itemId);
                    if (purchaseInfo.getType() == ItemType.GROUP && !TextUtils.isEmpty(itemId) == false) {
                        downloadSource = DownloadSource.GROUP;
                    }

                    // The group list is cast to ComposerResponseWrapper without a check; when it
                    // carries no composer, one is built from the purchase itself, and it is stored
                    // only if the database has none with that id.
                    ComposerInfo composerInfo = ((ComposerResponseWrapper) groupCategoriesList).getComposerInfo();
                    if (composerInfo == null) {
                        composerInfo = getComposerInfo(purchaseInfo);
                    }
                    if (getComposerInfoById(composerInfo.getComposerId()) == null) {
                        StoreDao.getInstance().addComposerInfo(composerInfo);
                    }

                    // The group record is created on first purchase; on a repeat purchase its item
                    // count is refreshed and it goes back to QUEUED while its downloaded items
                    // keep their status.
                    final LibraryItem groupItem = LibraryItem.getGroupFromPurchaseInfo(purchaseInfo);
                    if (groupItem != null) {
                        LibraryItem existGroup = StoreDao.getInstance().getLibraryItem("group_id=? AND item_type=?", getSelectionArgs(groupItem.getGroupId(), ItemType.GROUP.getId()));
                        if (existGroup == null) {
                            addLibraryItem(groupItem);
                        } else {
                            existGroup.setCount(groupItem.getCount());
                            existGroup.setDownloadStatus(DownloadStatus.QUEUED);
                            updateLibraryItem(existGroup);
                        }
                    }

                    LibraryItem tmpItem = null;
                    BaseItem baseItem = null;
                    for (int i = 0; i < items.size(); i++) {
                        baseItem = items.get(i);

                        // Skips every item except itemId for a single-item group download;
                        // otherwise all items pass.
                        if (!(purchaseInfo.getType() == ItemType.GROUP && groupDownload && !baseItem.getId().equalsIgnoreCase(itemId))) {
                            // Items already in the library keep their record. A NORMAL one is
                            // queued again; a DOWNLOADING one is checked against DownloadManager
                            // below; QUEUED and DOWNLOADED ones are left as they are.
                            tmpItem = getItem(baseItem);
                            if (tmpItem == null) {
                                final LibraryItem libraryItem = LibraryItem.getItemFromPurchaseInfo(purchaseInfo, baseItem);
                                libraryItem.setEncryptionUUID(purchaseInfo.getUUID());

                                //Item of the group will have the downloadSource type same as of the group.
                                libraryItem.setDownloadSource(downloadSource);

                                addLibraryItem(libraryItem);
                                updateItemUI(libraryItem, DownloadStatus.QUEUED);
                            } else if (tmpItem.getDownloadStatus() == DownloadStatus.NORMAL) {
                                tmpItem.setDownloadStatus(DownloadStatus.QUEUED);
                                updateLibraryItem(tmpItem);
                                updateItemUI(tmpItem, DownloadStatus.QUEUED);
                            } else if (tmpItem.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
                                //need to check the status of download manager here,
                                //if it is not running then the library will have downloading status,
                                //but it won't able to download it.
                                int status = queryDownloadStatus(tmpItem.getDownloadId());
                                if (status == DownloadManager.STATUS_PENDING ||
                                        status == DownloadManager.STATUS_PAUSED ||
                                        status == DownloadManager.STATUS_FAILED) {
                                    File temDownloadFile = new File(tmpItem.getLocalStoredURL());
                                    if (temDownloadFile.exists()) {
                                        temDownloadFile.delete();
                                    }
                                    if (tmpItem.getDownloadId() != -1) {
                                        mDownloadManager.remove(tmpItem.getDownloadId());
                                    }
                                    tmpItem.setDownloadId(-1);
                                    tmpItem.setEncryptionUUID(purchaseInfo.getUUID());
                                    tmpItem.setDownlandURL(baseItem.getDownloadLink());
                                    tmpItem.setDownloadStatus(DownloadStatus.QUEUED);
                                    tmpItem.setDownloadSource(downloadSource);
                                    updateLibraryItem(tmpItem);
                                    updateItemUI(tmpItem, DownloadStatus.QUEUED);
                                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    tmpItem.setDownloadStatus(DownloadStatus.DOWNLOADED);
                                    updateLibraryItem(tmpItem);
                                    updateItemUI(tmpItem, DownloadStatus.DOWNLOADED);
                                }
                            }
                        }
                    }

                    // When DownloadManager already has a pending or running download, only the
                    // notification is refreshed and the method returns while still inside LOCK, so
                    // startPendingDownload is not called; otherwise the lock is released first and
                    // the next queued item is started.
                    sendUpdateUIBroadcast();
                    if (getActiveDownloadId() != -1) {
                        refreshNotification();
                        return;
                    }
                }
                startPendingDownload();
            }
        }.start();
    }

    /**
     * Fallback composer record built from the purchase's own id, name and images.
     */
    private ComposerInfo getComposerInfo(PurchaseInfo purchaseInfo) {
        ComposerInfo info = new ComposerInfo();
        info.setComposerId(purchaseInfo.getComposerId());
        info.setName(purchaseInfo.getName());
        info.setCoverURL(purchaseInfo.getCoverURL());
        info.setImageURL(purchaseInfo.getImageURL());
        return info;
    }

    /**
     * Takes every downloading item out of DownloadManager and sets it back to QUEUED with id -1,
     * so a later startPendingDownload begins it again from zero. Items that have no download id
     * are left in DOWNLOADING.
     */
    @Override
    public synchronized void stopPendingDownloads() {
        //Paused the items
        final List<LibraryItem> items = getLibraryItems("item_type=? AND download_status=?", getSelectionArgs(ItemType.ITEM.getId(), DownloadStatus.DOWNLOADING.getId()));
        for (LibraryItem item : items) {
            if (item != null) {
                if (item.getDownloadId() != -1) {
                    mDownloadManager.remove(item.getDownloadId());
                    item.setDownloadId(-1);
                    item.setDownloadStatus(DownloadStatus.QUEUED);
                    updateLibraryItem(item);
                }
            }
        }
        sendUpdateUIBroadcast();
    }

    @Override
    public synchronized boolean startPendingDownload() {
        LibraryItem pendingItem = null;
        if (getActiveDownloadId() == -1) {
            pendingItem = getLibraryItem("item_type=? AND download_status=? AND consume_type=?", getSelectionArgs(ItemType.ITEM.getId(), DownloadStatus.QUEUED.getId()));
            if (pendingItem != null) {
                startDownload(pendingItem);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the calling thread and makes a blocking network call. A missing token is requested
     * first, then a fresh encryption UUID is set on the cached record and sent with the item token
     * to the purchase-check URL, whose response gives the actual download link.
     */
    private void startDownload(LibraryItem item) {
        String downloadURL = "";
        String token = Redemption.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            Utilities.HTTPUtils.requestAccessToken(Redemption.getInstance());
        }

        item.setEncryptionUUID(UUID.randomUUID().toString());
        String uri = String.format(SamConstants.ServicesConstants.CHECK_ITEM_PURCHASE_URL, item.getItemId(), ItemType.ITEM.name(), Utilities.SecurityUtils.getItemToken(Redemption.getInstance(), item.getEncryptionUUID()));
        String response = Utilities.HTTPUtils.callExternalURL(uri, Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance()));
        APIResponseStatus responseStatus = Utilities.HTTPUtils.checkServerResponse(response);
        PurchaseInfo purchaseInfo;
        if (responseStatus == APIResponseStatus.SUCCESS) {
            purchaseInfo = SamIapManager.getPurchaseInfo(response, item.getEncryptionUUID(), new MusicItem(), ItemType.ITEM);
            downloadURL = Utilities.extractDownloadLink(purchaseInfo, item);
        }

        // With no link, or when downloading over the current network is not allowed, the item
        // simply stays QUEUED; only its in-memory encryption UUID has changed.
        if (TextUtils.isEmpty(downloadURL) || !Utilities.isAllowMobileNetworkDownloading(Redemption.getInstance())) {
            return;
        }

        Uri downloadUri = Uri.parse(downloadURL);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // When mobile-data downloading is not enabled, DownloadManager is limited to Wi-Fi and no
        // roaming, so the request waits for Wi-Fi rather than failing.
        if (!Utilities.isAllowMobileNetworkDownloadingEnabled(Redemption.getInstance())) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
        }
        request.setTitle(item.getItemName());
        // The system download UI and notification are hidden because progress is shown through
        // this class's own notification and views.
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        if (item.getStoreType() == StoreType.MUSIC || item.getStoreType() == StoreType.RINGTONE) {
            request.allowScanningByMediaScanner();
        }

        // Any leftover file at the target path is deleted first, so the new download does not
        // collide with a partial or stale copy.
        File temDownloadFile = Utilities.FileUtils.getItemDownloadPath(Redemption.getInstance(), item, true);
        if (temDownloadFile.exists()) {
            temDownloadFile.delete();
        }

        request.setDestinationUri(Uri.fromFile(temDownloadFile));
        item.setLocalStoredURL(temDownloadFile.getAbsolutePath());
        //Before start download check if item is still in library
        BaseItem baseItem = getMockBaseItem(item, null, ItemType.ITEM);
        if (getItem(baseItem) == null) {
            return;
        }

        long downloadId = mDownloadManager.enqueue(request);
        item.setDownloadStatus(DownloadStatus.DOWNLOADING);
        item.setDownloadId(downloadId);
        // Each enqueue counts as one attempt; onDownloadCompleted compares this count with
        // RETRY_COUNT after a failure.
        item.setRetryCount(item.getRetryCount() + 1);
        updateLibraryItem(item);
        LibraryItem libraryGroup = getGroupItem(item.getGroupId());
        if (libraryGroup != null) {
            libraryGroup.setDownloadStatus(DownloadStatus.DOWNLOADING);
            updateLibraryItem(libraryGroup);
        }

        // The first notification is indeterminate at 0 percent and is posted at once; the timer
        // started below then refreshes progress every four seconds.
        updateDownloadNotification(item, getPendingDownloadCountString(), 0, true, true);
        updateItemUI(item, DownloadStatus.DOWNLOADING);
        startUpdateUiTimer();

        //Listen Offline
        OfflineDownloader.getInstance().cancelCurrentItem(item.getItemId());
        OfflineDownloader.getInstance().updateDownloadStatus(item.getItemId(), ListenOfflineStatus.LIBRARY_IN_PROGRESS);
    }

    /**
     * Sets up the DOWNLOADING notification to open the home screen on the fragment matching the
     * item's store type. Music, magazine and ringtone are handled; any other store type throws
     * IllegalAccessError. notifyNotification is only called when watchForActiveDownloadProgress is
     * true; callers passing false update the manager's title and progress without calling it here.
     */
    private void updateDownloadNotification(LibraryItem item, String downloadingTitle, int progress, boolean indeterminate, boolean watchForActiveDownloadProgress) {
        Bundle bundle = new Bundle();
        mNotificationManager.setNotificationType(NotificationType.DOWNLOADING);
        if(item.getStoreType() == StoreType.MUSIC){
            mNotificationManager.setTargetClass(HomeDistributorActivity.class);
            bundle.putInt("fragment_id", 2);
        } else if(item.getStoreType() == StoreType.MAGAZINE){
            mNotificationManager.setTargetClass(HomeDistributorActivity.class);
            bundle.putInt("fragment_id", 5);
        } else if(item.getStoreType() == StoreType.RINGTONE){
            mNotificationManager.setTargetClass(HomeDistributorActivity.class);
            bundle.putInt("fragment_id", 7);
        }else {
            throw new IllegalAccessError("Please Handle New BaseItem Type");
        }

        bundle.putInt("extra_navigation_store", item.getStoreType().id);
        bundle.putString("extra_navigation_data", item.getGroupId());
        bundle.putString("param_id", item.getItemId());
        mNotificationManager.setBundle(bundle);
        mNotificationManager.updateTitleAndSubtitle(item.getItemName(), downloadingTitle);
        //progress text should not be greater than 100
        mNotificationManager.setProgress(progress, indeterminate, String.format(Locale.getDefault(),"%d", Math.min(100, progress)));
        if(watchForActiveDownloadProgress) {
            mNotificationManager.notifyNotification();
        }
    }

    /**
     * Clears the progress notification, then posts one summary per stored notification type,
     * skipping PUSH, DOWNLOADING and STREAMING. Each summary opens the library with the
     * comma-joined stored ids and their count; a type with a count of 0 posts nothing.
     */
    private void notifyDownloaded() {
        SamLogger.debug(TAG, "notifyDownloaded() called");
        mNotificationManager.cancel(NotificationType.DOWNLOADING);

        for (NotificationType type: NotificationType.values()) {
            if (type != NotificationType.PUSH &&
                    type != NotificationType.DOWNLOADING && type != NotificationType.STREAMING) {
                int count = NotificationDao.getInstance(Redemption.getInstance()).getNotificationCountOfType(type);
                String ids = TextUtils.join(",", NotificationDao.getInstance(Redemption.getInstance()).getNotificationByType(type));
                if (count > 0) {
                    mNotificationManager.setNotificationType(type);
                    mNotificationManager.setTargetClass(HomeDistributorActivity.class);
                    Bundle backStrokeBundle = new Bundle();
                    backStrokeBundle.putString("extra_navigation_dest", "show_my_library");
                    backStrokeBundle.putString("extra_navigation_data", ids);
                    backStrokeBundle.putInt("extra_navigation_count", count);
                    mNotificationManager.setBundle(backStrokeBundle);
                    mNotificationManager.notifyNotification();
                }
            }
        }
    }

    private String getPendingDownloadCountString() {
        return Utilities.StringFormatter.getPendingDownloadCountString(Redemption.getInstance(), getPendingDownloadCount());
    }

    /**
     * Counts queued ITEM records in the cache; group records are never counted.
     */
    private int getPendingDownloadCount() {
        return getLibraryItemCount("item_type=? AND download_status=?", getSelectionArgs(ItemType.ITEM.getId(), DownloadStatus.QUEUED.getId()));
    }

    /**
     * Public entry point that repaints the registered view of a group or an item; other item types
     * are ignored.
     */
    public void updateUI(BaseItem baseItem, DownloadStatus downloadStatus, ItemType type) {
        if (type == ItemType.GROUP) {
            updateGroupUI(baseItem, downloadStatus);
        } else if (type == ItemType.ITEM) {
            LibraryItem libraryItem = getItem(baseItem);
            updateItemUI(libraryItem, baseItem, downloadStatus);
        }
    }

    private void updateGroupUI(LibraryItem libraryItem, DownloadStatus downloadStatus) {
        updateGroupUI(libraryItem, null, downloadStatus, null);
    }

    private void updateGroupUI(BaseItem baseItem, DownloadStatus downloadStatus) {
        updateGroupUI(null, baseItem, downloadStatus, null);
    }

    private void updateGroupUI(BaseItem baseItem, DownloadStatus downloadStatus, RoundedProgressView viewHolder) {
        updateGroupUI(null, baseItem, downloadStatus, viewHolder);
    }

    /**
     * Paints a group's registered view. The key is the library record's group id or, when only a
     * BaseItem is given, the item's own id, since a group BaseItem's id is its group id. Nothing
     * happens when neither object is given or no view is registered for the key and none is passed
     * in.
     */
    private void updateGroupUI(LibraryItem libraryItem, BaseItem baseItem, DownloadStatus downloadStatus, RoundedProgressView viewHolder) {
        if (libraryItem == null && baseItem == null) {
            return;
        }

        String key = libraryItem != null ? libraryItem.getGroupId() : baseItem.getId();
        if (viewHolder == null) {
            viewHolder = getGroupDownloadMapValue(key);
        }

        if (viewHolder == null) {
            return;
        }

        // For a subscribed user, a group with status NORMAL shows a play icon and the switch below
        // is skipped.
        if (Redemption.getInstance().isSubscribed() && downloadStatus == DownloadStatus.NORMAL) {
            updateViewHolderImage(viewHolder, R.drawable.ic_play_arrow);
            return;
        }

        switch (downloadStatus) {
            case QUEUED:
                updateViewHolder(viewHolder);
                break;
            case DOWNLOADING:
                // The group record is fetched again because a BaseItem-only call has no library
                // record, and the progress needs the group's item count.
                libraryItem = getGroupItem(key);
                updateDownloadingGroupUI(libraryItem, viewHolder);
                break;
            case DOWNLOADED:
                // A rectangular view switches to an open icon, while any other shape is hidden
                // entirely.
                if (viewHolder.isRectangularShape()) {
                    updateViewHolderImage(viewHolder, R.drawable.ic_open);
                } else {
                    updateViewHolderVisibility(viewHolder, false);
                }
                break;
            case NORMAL:
            case CANCEL:
                // paid comes from the record or the shown item; purchased comes from
                // TransactionsManager, with a mock group item built when only the library record
                // is known. The purchased caption is shown only when both are true.
                boolean enabled = libraryItem != null ? libraryItem.isPaid() : baseItem.isPaid();
                boolean purchased = TransactionsManager.INSTANCE.isPurchased(getMockBaseItem(libraryItem, baseItem, ItemType.GROUP), ItemType.GROUP);
                // With a subscription, the cancel is broadcast with the shown item's id so other
                // screens can reset; a call made from a library record alone sends nothing.
                if (Redemption.getInstance().isSubscribed() && baseItem != null) {
                    Bundle extras = new Bundle();
                    extras.putString("param_id", baseItem.getId());
                    AppBroadcastManager.getInstance().sendBroadcast("download_canceled", extras);
                }

                if (viewHolder.isShowTextOnly()) {
                    updateViewHolderText(viewHolder, R.string.download_state_caption_subscribe);

                } else {
                    updateViewHolderImage(viewHolder, R.drawable.ic_file_download);

                }
                // The view is unregistered, so later progress for this group no longer repaints it
                // until it is registered again.
                removeGroupDownloadMap(key);
                if (enabled && purchased) {
                    if(UIUtils.isLayoutDirectionRTL()) {
                        updateViewHolderPriceTxt(viewHolder, R.string.download_state_caption_purchased_male);
                    } else {
                        updateViewHolderPriceTxt(viewHolder, R.string.download_state_caption_purchased);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void updateItemUI(final LibraryItem libraryItem, DownloadStatus downloadStatus, RoundedProgressView viewHolder) {
        updateItemUI(libraryItem, null, downloadStatus, viewHolder);
    }

    private void updateItemUI(final LibraryItem libraryItem, DownloadStatus downloadStatus) {
        updateItemUI(libraryItem, null, downloadStatus);
    }

    private void updateItemUI(final LibraryItem libraryItem, BaseItem baseItem, DownloadStatus downloadStatus) {
        updateItemUI(libraryItem, baseItem, downloadStatus, null);
    }

    /**
     * Paints an item's registered view. With no library record, a temporary record is built from
     * the BaseItem only to compute the view key, store type and paid flag.
     */
    private void updateItemUI(final LibraryItem libraryItem, BaseItem baseItem, DownloadStatus downloadStatus, RoundedProgressView viewHolder) {
        if (libraryItem == null && baseItem == null) {
            return;
        }

        LibraryItem tempItem = libraryItem;
        if (tempItem == null) {
            tempItem = LibraryItem.getItemFromPurchaseInfo(null, baseItem);
        }

        if (viewHolder == null) {
            viewHolder = getItemDownloadMapValue(tempItem);
        }

        if (viewHolder == null) {
            return;
        }

        switch (downloadStatus) {
            case QUEUED:
                updateViewHolder(viewHolder);
                break;
            case DOWNLOADING:
                updateDownloadingItemUI(tempItem, viewHolder);
                break;
            case DOWNLOADED:
                // Paid items show the purchased caption and free ones the downloaded caption.
                // Music shows a play icon only for users without a subscription, magazines an open
                // icon and ringtones no icon; any other store type throws IllegalAccessError.
                final int msID = tempItem.isPaid() ? R.string.download_state_caption_purchased : R.string.download_state_caption_downloaded;
                updateViewHolderPriceTxt(viewHolder, msID);
                if (tempItem.getStoreType() == StoreType.MUSIC) {
                    if (!Redemption.getInstance().isSubscribed()) {
                        updateViewHolderImage(viewHolder, R.drawable.ic_play_arrow);
                    }
                } else if(tempItem.getStoreType() == StoreType.MAGAZINE) {
                    updateViewHolderImage(viewHolder, R.drawable.ic_open);
                } else if(tempItem.getStoreType() == StoreType.RINGTONE) {
                    updateViewHolderImage(viewHolder, 0);
                } else {
                    throw new IllegalAccessError("Please Handle New BaseItem Type");
                }
                removeItemDownloadMap(tempItem);
                break;
            case NORMAL:
            case CANCEL:
                // Same purchase check as in updateGroupUI, but at ITEM level; the download icon is
                // always restored and the view is unregistered.
                boolean purchased = TransactionsManager.INSTANCE.isPurchased(getMockBaseItem(tempItem, baseItem, ItemType.ITEM), ItemType.ITEM);
                if (Redemption.getInstance().isSubscribed() && baseItem != null) {
                    Bundle extras = new Bundle();
                    extras.putString("param_id", baseItem.getId());
                    AppBroadcastManager.getInstance().sendBroadcast("download_canceled", extras);
                }
                if (tempItem.isPaid() && purchased) {
                    updateViewHolderPriceTxt(viewHolder, R.string.download_state_caption_purchased);
                }
                updateViewHolderImage(viewHolder, R.drawable.ic_file_download);
                removeItemDownloadMap(tempItem);
                break;
            default:
                break;
        }
    }

    /**
     * Progress comes from whichever download DownloadManager reports as pending or running, which
     * is this item's because startPendingDownload enqueues only when none is active. It is bytes
     * received over the item's recorded size, rounded up: 2,500,000 of 10,000,000 bytes gives 25.
     * Zero progress shows the indeterminate spinner instead.
     */
    private void updateDownloadingItemUI(final LibraryItem libraryItem, RoundedProgressView viewHolder) {
        int itemProgress = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(getActiveDownloadId());
        Cursor cursor = mDownloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            long bytedDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            itemProgress = (int) Math.ceil((bytedDownloaded / (float) libraryItem.getItemSize()) * 100);
        }
        if (libraryItem.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
            if (itemProgress > 0) {
                // The notification is refreshed without being posted again here, while the view
                // gets the numeric progress.
                updateDownloadNotification(libraryItem, getPendingDownloadCountString(), itemProgress, false, false);
                updateViewHolder(viewHolder, itemProgress);
            } else {
                updateViewHolder(viewHolder);
            }
        }


        Utilities.IOUtils.closeSilently(cursor);
    }

    /**
     * Group progress is the share of DOWNLOADED items plus the active download's share of one
     * item. For 4 items with 1 done that is ceil(25.0) = 25; if the active download is half done
     * it adds ceil(0.5 × 25) = 13, giving 38. Unlike the item view, the active file's size is
     * taken from DownloadManager's total-size column here.
     */
    private void updateDownloadingGroupUI(final LibraryItem libraryItem, RoundedProgressView viewHolder) {
        if (libraryItem == null) {
            return;
        }
        if (viewHolder == null) {
            viewHolder = getGroupDownloadMapValue(libraryItem.getGroupId());
        }

        if (viewHolder == null) {
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(getActiveDownloadId());
        Cursor cursor = mDownloadManager.query(query);
        int itemCount = libraryItem.getCount();
        float completed = getLibraryItemCount("group_id=? AND item_type=? AND download_status=?", getSelectionArgs(libraryItem.getGroupId(), ItemType.ITEM.getId(), DownloadStatus.DOWNLOADED.getId()));
        float itemPerCent;
        long groupProgress = (long) Math.ceil((completed / ((float) itemCount)) * 100);
        if (cursor != null && cursor.moveToFirst()) {
            long bytedDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            itemPerCent = (bytedDownloaded / (float) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))) * (1 / ((float) itemCount) * 100);
            // A rounded share of 100 or more is added unrounded instead.
            groupProgress += Math.ceil(itemPerCent) < 100 ? (long) Math.ceil(itemPerCent) : itemPerCent;
        }
        // The view is updated only while the group record itself is DOWNLOADING.
        if (libraryItem.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
            updateViewHolder(viewHolder, (int) groupProgress);
        }


        Utilities.IOUtils.closeSilently(cursor);
    }

    /**
     * Returns the given BaseItem when there is one; otherwise builds a MagazineItem for magazine
     * records and a MusicItem for everything else. For GROUP the id is the group id, otherwise the
     * item id; the group id is always copied. With neither input it returns null.
     */
    private BaseItem getMockBaseItem(LibraryItem libraryItem, BaseItem baseItem, ItemType itemType) {
        if (baseItem != null) {
            return baseItem;
        }
        if (libraryItem != null) {
            BaseItem mockItem = new MusicItem();
            if (libraryItem.getStoreType() == StoreType.MAGAZINE) {
                mockItem = new MagazineItem();
            }
            if (itemType == ItemType.GROUP) {
                mockItem.setId(libraryItem.getGroupId());
            } else {
                mockItem.setId(libraryItem.getItemId());
            }
            mockItem.setGroupId(libraryItem.getGroupId());
            return mockItem;
        }
        return null;
    }

    /**
     * Returns the id of the first DownloadManager row that is pending or running, or -1 when there
     * is none; callers treat -1 as "DownloadManager is idle". The id is read with getInt and
     * widened to long.
     */
    public long getActiveDownloadId() {
        synchronized (LOCK2) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
            long active = -1;
            Cursor cursor = mDownloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                active = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            }

            Utilities.IOUtils.closeSilently(cursor);
            return active;
        }
    }

    @Override
    public LibraryItem getItem(BaseItem baseItem) {
        return getItem(baseItem, ItemType.ITEM);
    }

    @Override
    public LibraryItem getItem(String itemId, String groupId) {
        return getItem(itemId, groupId, ItemType.ITEM);
    }

    /**
     * Served from the cache by a direct key lookup in getLibraryItem.
     */
    @Override
    public LibraryItem getItem(BaseItem baseItem, ItemType itemType) {
        return getLibraryItem("item_id=? AND group_id=? AND item_type=?", getSelectionForItem(baseItem, itemType));
    }

    @Override
    public LibraryItem getItem(String itemId, String groupId, ItemType itemType) {
        return getLibraryItem("item_id=? AND group_id=? AND item_type=?", getSelectionForItem(itemId, groupId, itemType));
    }

    /**
     * Also a direct key lookup: the group record's key is "groupId@groupId@groupType".
     */
    public LibraryItem getGroupItem(final String groupId) {
        return getLibraryItem("group_id=? AND item_type=?", getSelectionArgs(groupId, ItemType.GROUP.getId()));
    }

    /**
     * Any earlier timer is cancelled first, so only one timer runs; the first tick is immediate
     * and then one every 4000 ms.
     */
    public void startUpdateUiTimer() {
        cancelUpdateUITimer();
        mTimer = new Timer();
        mTimer.schedule(new DownloadUpdateTimer(), 0, 4000L);
    }

    private void cancelUpdateUITimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Maps the active DownloadManager id back to its library record by scanning the cache; null
     * when idle or when no record holds that id.
     */
    private LibraryItem getActiveLibraryItem() {
        long downloadId = getActiveDownloadId();
        if (downloadId == -1) {
            return null;
        }
        return getLibraryItem("download_id=?", getSelectionArgs(downloadId));
    }

    /**
     * Writes the current download status onto each shown item and flags the ones whose row must be
     * redrawn. An item is flagged when checkChanged is set and its status differs, or when its
     * previous status was DOWNLOADING, so a row that was downloading keeps being refreshed. Null
     * groups, groups without items and composer groups are returned untouched.
     */
    @Override
    public ItemsGroup verifyDownloadStatusForItemsGroup(final ItemsGroup itemsGroup, boolean checkChanged) {
        if (itemsGroup == null || itemsGroup.getItems() == null || itemsGroup.getItemTypeEnum() == ItemType.COMPOSER) {
            return itemsGroup;
        }

        if (itemsGroup.getItemTypeEnum() == ItemType.GROUP) {
            //Item type is GROUP
            for (BaseItem item : itemsGroup.getItems()) {

                //If the item is mock item don't check for download status.
                if(item.isMockItem()) {
                    continue;
                }

                // Each group's status is worked out from its item counts by
                // getGroupDownloadStatus.
                DownloadStatus downloadStatus = getGroupDownloadStatus(item.getId());
                if ((checkChanged && item.getDownloadStatus() != downloadStatus) ||
                        item.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
                    item.setDownloadStatusChanged(true);
                } else {
                    item.setDownloadStatusChanged(false);
                }
                item.setDownloadStatus(downloadStatus);
            }
        } else if (itemsGroup.getItemTypeEnum() == ItemType.ITEM) {
            // All item keys are joined with commas, e.g. "42@7@1,43@7@1", so the statuses can be
            // read from the cache in one locked pass.
            StringBuilder builder = new StringBuilder();
            for (BaseItem item : itemsGroup.getItems()) {
                builder.append(getUniqueKey(item));
                builder.append(",");
            }
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 1);
            }
            String groupUniqueKeys = builder.toString();
            if (TextUtils.isEmpty(groupUniqueKeys)) {
                return itemsGroup;
            }

            synchronized (LOCK_MAP) {
                Map<String, DownloadStatus> items = getLibraryItemStatus(groupUniqueKeys);
                for (BaseItem item : itemsGroup.getItems()) {
                    DownloadStatus downloadStatus;
                    String uniqueKey = getUniqueKey(item);
                    if (items.containsKey(uniqueKey)) {
                        downloadStatus = items.get(uniqueKey);
                    } else {
                        // An item that has no library record is shown as NORMAL.
                        downloadStatus = DownloadStatus.NORMAL;
                    }
                    if ((checkChanged && item.getDownloadStatus() != downloadStatus) ||
                            item.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
                        item.setDownloadStatusChanged(true);
                    } else {
                        item.setDownloadStatusChanged(false);
                    }
                    item.setDownloadStatus(downloadStatus);
                }
            }
        }
        return itemsGroup;
    }

    @Override
    public void verifyGroupDownloadStatus(BaseItem baseItem) {
        if (baseItem == null) {
            throw new IllegalArgumentException("BaseItem connot be null");
        }
        String groupId = baseItem.getId();
        DownloadStatus downloadStatus = getGroupDownloadStatus(groupId);
        baseItem.setDownloadStatus(downloadStatus);
        LibraryItem libraryItems = getGroupItem(groupId);
        if (libraryItems != null) {
            libraryItems.setDownloadStatus(downloadStatus);
            updateLibraryItem(libraryItems);
        }
    }

    /**
     * Derives a group's status from its items rather than trusting the stored value. An empty id
     * gives NORMAL and the unknown group always counts as DOWNLOADED. With a group record, a
     * downloaded count equal to the group's item count gives DOWNLOADED; any item downloading
     * gives DOWNLOADING; only queued items give DOWNLOADING if this group owns the next or active
     * download, else QUEUED. Neither downloading nor queued items, or no group record at all, fall
     * back to the pending-task check.
     */
    public DownloadStatus getGroupDownloadStatus(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return DownloadStatus.NORMAL;
        }

        if (isUnknownGroup(groupId)) {
            return DownloadStatus.DOWNLOADED;
        }

        LibraryItem libraryGroup = getGroupItem(groupId);
        if (libraryGroup != null) {
            int[] counts = getDownloadStatusCountForGroup(groupId);
            int countComplete = counts[0];
            int countDownloading = counts[1];
            int countPending = counts[2];

            // Example: a 5-item group with 2 downloaded and 3 queued and nothing downloading is
            // DOWNLOADING when the first queued item in the cache belongs to it, otherwise QUEUED.
            if (libraryGroup.getCount() == countComplete) {
                return DownloadStatus.DOWNLOADED;
            } else if (countDownloading == 0 && countPending > 0) {
                if (isDownloadingGroupItems(groupId)) {
                    return DownloadStatus.DOWNLOADING;
                } else {
                    return DownloadStatus.QUEUED;
                }
            } else if (countDownloading > 0) {
                return DownloadStatus.DOWNLOADING;
            } else if (countDownloading == 0 && countPending == 0) {
                return getGroupDownloadStatusInternally(groupId);
            }
        }

        if (libraryGroup != null) {
            return libraryGroup.getDownloadStatus();
        }
        return getGroupDownloadStatusInternally(groupId);
    }

    /**
     * When DownloadManager is idle, the record checked is the first queued item, the one
     * startPendingDownload would pick; otherwise it is the record holding the active download id.
     * The result is true only when that record belongs to the group.
     */
    private boolean isDownloadingGroupItems(final String groupId) {
        LibraryItem item;
        long downloadId = getActiveDownloadId();
        if (downloadId == -1) {
            item = getLibraryItem("item_type=? AND download_status=? AND consume_type=?", getSelectionArgs(ItemType.ITEM.getId(), DownloadStatus.QUEUED.getId()));
        } else {
            item = getLibraryItem("download_id=?", getSelectionArgs(downloadId));
        }
        if (item != null && item.getGroupId().equals(groupId)) {
            return true;
        }
        return false;
    }

    /**
     * Returns QUEUED when a pending task exists for the group, NORMAL otherwise.
     */
    private DownloadStatus getGroupDownloadStatusInternally(String groupId) {
        if (Utilities.isPendingTask(null, groupId, ItemType.GROUP) != null) {
            return DownloadStatus.QUEUED;
        }
        return DownloadStatus.NORMAL;
    }

    /**
     * Cancels the group's pending purchase task right away on the caller's thread, then clears its
     * items on a worker thread under LOCK. Items already DOWNLOADED are kept; the others are taken
     * out of DownloadManager and deleted. The group record returns to NORMAL unless it is
     * DOWNLOADED.
     */
    public void cancelGroupDownload(final String groupId) {
        cancelGroupDownloadTask(groupId);

        new CustomThread() {

            @Override
            protected void doInBackground() {
                synchronized (LOCK) {
                    List<LibraryItem> items = getLibraryItems("group_id=? AND item_type=?", getSelectionArgs(groupId, ItemType.ITEM.getId()));
                    // Remove items downloading items, of this group
                    for (LibraryItem item : items) {
                        removeItemDownload(item);
                        removeItemDownloadMap(item);
                    }
                    LibraryItem libraryItem = getGroupItem(groupId);
                    if (libraryItem != null && libraryItem.getDownloadStatus() != DownloadStatus.DOWNLOADED) {
                        libraryItem.setDownloadStatus(DownloadStatus.NORMAL);
                        updateLibraryItem(libraryItem);
                        updateGroupUI(libraryItem, DownloadStatus.NORMAL);
                    }
                    refreshNotification();
                    sendUpdateUIBroadcast();
                    OfflineDownloader.getInstance().initItemDownloadStatus();

                    // Folder removal and the next download run on one more thread that does not
                    // hold LOCK, so startPendingDownload's network call does not block other
                    // cancels or queueing.
                    new CustomThread() {
                        @Override
                        protected void doInBackground() {
                            removeItemFolder(libraryItem);
                            startPendingDownload();
                        }
                    }.start();
                }
            }
        }.start();
    }

    private void cancelGroupDownloadTask(String groupId) {
        // The task key uses the group id in place of the missing item id, e.g. "7@7@<group type
        // id>".
        String uniqueKey = getUniqueKey(null, groupId, ItemType.GROUP.getId());
        SamIapManager.getInstance().cancelTask(uniqueKey);
    }

    @Override
    public void cancelItemDownload(final BaseItem item) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                synchronized (LOCK) {

                    if (item == null) {
                        return;
                    }

                    //cancel download task
                    cancelItemDownloadTask(item);

                    final LibraryItem libraryItem = getItem(item);
                    boolean removedSuccess = removeItemDownload(libraryItem);
                    boolean startUIUpdate = false;
                    if (removedSuccess) {
                        //In case of Listen Offline, mark it to cancel
                        OfflineDownloader.getInstance().removeDownloadStatus(item.getId());
                        startUIUpdate = true;
                    } else if (libraryItem == null) {
                        startUIUpdate = true;
                    }

                    if (startUIUpdate) {
                        updateItemUI(libraryItem, item, DownloadStatus.NORMAL);
                        refreshNotification();
                        sendUpdateUIBroadcast();
                        //Call pending downloads and don't run complete method on UI thread
                        new CustomThread() {
                            @Override
                            protected void doInBackground() {
                                // Group records left without any item are deleted and the others
                                // get a recomputed status before the folder check runs.
                                SamDownloadManager.getInstance().clearGroupCancelItem();
                                removeItemFolder(libraryItem);
                                startPendingDownload();
                            }
                        }.start();
                    }
                }
            }
        }.start();
    }

    private void cancelItemDownloadTask(final BaseItem item) {
        String uniqueKey = getUniqueKey(item);
        SamIapManager.getInstance().cancelTask(uniqueKey);
    }

    /**
     * Deletes the group's folder only when the database holds no ITEM record in that group except
     * NORMAL ones; File.delete removes a directory only when it is empty.
     */
    private void removeItemFolder(LibraryItem libraryItem) {
        if (libraryItem == null) {
            return;
        }
        List<LibraryItem> items = StoreDao.getInstance().getLibraryItems("group_id=? AND download_status!=? AND item_type=?", new String[] {libraryItem.getGroupId(), String.valueOf(DownloadStatus.NORMAL.getId()), String.valueOf(ItemType.ITEM.getId())}, null);
        if (items.isEmpty()) {
            File groupDirectory = Utilities.FileUtils.getGroupDownloadPath(Redemption.getInstance(), libraryItem);
            groupDirectory.delete();
        }
    }

    /**
     * Returns false, doing nothing, for a null or already DOWNLOADED record. Otherwise the
     * DownloadManager entry (if any) and the progress notification are removed and the record
     * deleted, from the cache at once and from the database in the background.
     */
    private boolean removeItemDownload(final LibraryItem libraryItem) {
        if (libraryItem == null || libraryItem.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
            return false;
        }
        if (libraryItem.getDownloadId() != -1) {
            mDownloadManager.remove(libraryItem.getDownloadId());
            mNotificationManager.cancel(NotificationType.DOWNLOADING);
        }
        deleteLibraryItem("item_id=? AND group_id=? AND item_type=?", getSelectionForItem(libraryItem));
        return true;
    }

    /**
     * On a worker thread: with no queued items the progress notification is cancelled; otherwise
     * it is updated with the active item and the new queued count, without being posted again
     * here.
     */
    private void refreshNotification() {
        new CustomThread() {

            @Override
            protected void doInBackground() {
                int count = getPendingDownloadCount();
                if (count == 0) {
                    mNotificationManager.cancel(NotificationType.DOWNLOADING);
                } else {
                    LibraryItem libraryItem = getActiveLibraryItem();
                    if (libraryItem != null) {
                        updateDownloadNotification(libraryItem,
                                Utilities.StringFormatter.getPendingDownloadCountString(Redemption.getInstance(), count), 0, true, false);
                    }
                }
            }
        }.start();

    }

    /**
     * Returns DownloadManager's status for one id, or -1 when there is no such row.
     */
    private int queryDownloadStatus(long itemId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(itemId);
        Cursor cursor = mDownloadManager.query(query);
        int status = -1;
        if (cursor != null && cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        Utilities.IOUtils.closeSilently(cursor);
        return status;
    }

    @Override
    public void onDownloadCompleted(final long downloadId) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                LibraryItem tempItem = getLibraryItem("download_id=?", getSelectionArgs(downloadId));
                if (tempItem != null) {
                    int status = queryDownloadStatus(downloadId);
                    if (status == DownloadManager.STATUS_FAILED) {
                        // The failed entry is removed from DownloadManager in every case, so it no
                        // longer counts as active.
                        mDownloadManager.remove(downloadId);
                        // Requeued items are not started here; the check at the end starts the
                        // first queued item once DownloadManager is idle.
                        if (Utilities.isConnected(Redemption.getInstance()) && tempItem.getRetryCount() < RETRY_COUNT) {
                            tempItem.setDownloadStatus(DownloadStatus.QUEUED);
                            updateItemUI(tempItem, DownloadStatus.QUEUED);
                            updateLibraryItem(tempItem);

                        } else {
                            deleteLibraryItem("item_id=? AND group_id=? AND item_type=?", getSelectionForItem(tempItem));
                            updateItemUI(tempItem, DownloadStatus.NORMAL);
                            removeItemDownloadMap(tempItem);
                            updateGroupItemStatusAfterFail(tempItem);
                        }
                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // A record is only marked DOWNLOADED after decryptFile succeeds; a false
                        // result is handled like a final failure below.
                        boolean isUpdated = Utilities.SecurityUtils.decryptFile(tempItem);
                        if (isUpdated) {
                            //Create playlist if the item is added to the playlist
                            PlaylistImage.getInstance().createImage(tempItem);
                            if (tempItem.getStoreType() == StoreType.MUSIC) {
                                Utilities.FileUtils.scanFiles(tempItem.getLocalStoredURL());
                            }
                            tempItem.setDownloadStatus(DownloadStatus.DOWNLOADED);
                            updateLibraryItem(tempItem);
                            updateItemUI(tempItem, DownloadStatus.DOWNLOADED);
                            removeItemDownloadMap(tempItem);
                            // The stored group status is recomputed before the group view is
                            // repainted, so both agree.
                            updateGroupDownloadStatusWithMap(tempItem.getGroupId());
                            String uniqueKey = getUniqueKey(tempItem);
                            // A stored notification is added per store type and later summarised
                            // by notifyDownloaded; any other store type throws IllegalAccessError.
                            if (tempItem.getStoreType() == StoreType.RINGTONE) {
                                Utilities.FileUtils.scanFiles(tempItem.getLocalStoredURL());
                                NotificationDao.getInstance(Redemption.getInstance()).addNotification(new NotificationItem(NotificationType.RINGTONE_DOWNLOADED.getId(), uniqueKey));
                            } else if(tempItem.getStoreType() == StoreType.MUSIC) {
                                Utilities.FileUtils.updateFileMetaData(Redemption.getInstance(), tempItem);
                                NotificationDao.getInstance(Redemption.getInstance()).addNotification(new NotificationItem(NotificationType.MUSIC_DOWNLOADED.getId(), uniqueKey));
                            } else if (tempItem.getStoreType() == StoreType.MAGAZINE) {
                                NotificationDao.getInstance(Redemption.getInstance()).addNotification(new NotificationItem(NotificationType.MAGAZINE_DOWNLOADED.getId(), uniqueKey));
                            } else {
                                throw new IllegalAccessError("Please Handle New BaseItem Type");
                            }
                            final DownloadStatus groupDownloadStatus = getGroupDownloadStatus(tempItem.getGroupId());
                            if (groupDownloadStatus == DownloadStatus.DOWNLOADED) {
                                updateGroupUI(tempItem, DownloadStatus.DOWNLOADED);
                                removeGroupDownloadMap(tempItem.getGroupId());
                            } else if (groupDownloadStatus == DownloadStatus.DOWNLOADING) {
                                updateGroupUI(tempItem, DownloadStatus.DOWNLOADING);
                            }
                            // quotes in the id are escaped for the SQL literal
                            SyncDao.getInstance().updateItem("tbl_purchased_item_info", "download_status=" + DownloadStatus.DOWNLOADED.getId(),
                                    "item_id='" + String.valueOf(tempItem.getItemId()).replace("'", "''") + "'");
                        } else {
                            deleteLibraryItem("item_id=? AND group_id=? AND item_type=?", getSelectionForItem(tempItem));
                            updateItemUI(tempItem, DownloadStatus.NORMAL);
                            removeItemDownloadMap(tempItem);
                            updateGroupItemStatusAfterFail(tempItem);
                        }

                        //update utc last sync time and sync song records
                        if (!Redemption.getInstance().isSubscribed() && tempItem.getStoreType() == StoreType.MUSIC) {
                            SyncDao.getInstance().saveLastUpdateTime(0);
                            SyncManager.getInstance().sync(SyncManager.SyncMode.GET);
                        }

                        // Update as downloaded for Listen Offline.
                        OfflineDownloader.getInstance().initItemDownloadStatus();

                        Bundle extras = new Bundle();
                        extras.putString("param_id", tempItem.getItemId());
                        AppBroadcastManager.getInstance().sendBroadcast("download_completed", extras);
                        ActionHelper.add(Redemption.getInstance(), tempItem.getItemId(), "action_download", Scope.ITEM);
                    }
                } else {

                    // The finished id has no library record, for example after a cancel removed
                    // it, so empty groups are cleaned up and the entry dropped from
                    // DownloadManager.
                    clearGroupCancelItem();
                    mDownloadManager.remove(downloadId);
                }
                sendUpdateUIBroadcast();
                // Only when DownloadManager is idle: the next queued item is started, and when
                // none is left the update timer stops and the summary notifications are posted.
                if (getActiveDownloadId() == -1) {
                    if (!startPendingDownload()) {
                        cancelUpdateUITimer();
                        notifyDownloaded();
                    }
                }
            }
        }.start();
    }

    private void updateGroupItemStatusAfterFail(LibraryItem tempItem) {
        updateGroupDownloadStatusWithMap(tempItem.getGroupId());
    }

    /**
     * Handles view recycling: when this view is registered under another key, that entry is
     * removed on a worker thread, so updates for the old item or group no longer repaint it. The
     * loop stops after the first match, so the map is not touched again during iteration. Items
     * are keyed by unique key, groups by their id.
     */
    public void updateItemDownloadMap(final BaseItem item, final RoundedProgressView viewHolder, final ItemType itemType) {
        new CustomThread() {

            protected void doInBackground() {
                try {
                    if (itemType == ItemType.ITEM) {
                        synchronized (mDownloadIdsMap) {
                            String uniqueKey = getUniqueKey(item);
                            Iterator<Map.Entry<String, RoundedProgressView>> iterator = mDownloadIdsMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, RoundedProgressView> entry = iterator.next();
                                String key = entry.getKey();
                                RoundedProgressView holder = entry.getValue();
                                if (viewHolder == holder && !uniqueKey.equals(key)) {
                                    mDownloadIdsMap.remove(key);
                                    break;
                                }
                            }
                        }
                    } else {
                        synchronized (mGroupIdsMap) {
                            String uniqueKey = item.getId();
                            Iterator<Map.Entry<String, RoundedProgressView>> iterator = mGroupIdsMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, RoundedProgressView> entry = iterator.next();
                                String key = entry.getKey();
                                RoundedProgressView holder = entry.getValue();
                                if (viewHolder == holder && !uniqueKey.equals(key)) {
                                    mGroupIdsMap.remove(key);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            };
        }.start();
    }

    /**
     * Registers the view under the item's key, then paints it from the library record; with no
     * record the view is set to the indeterminate spinner.
     */
    public void updateItemDownloadMapAndUI(final BaseItem item, final RoundedProgressView viewHolder) {
        new CustomThread() {

            protected void doInBackground() {
                try {
                    synchronized (mDownloadIdsMap) {
                        String uniqueKey = getUniqueKey(item);
                        mDownloadIdsMap.put(uniqueKey, viewHolder);
                    }
                    final LibraryItem libraryItem = getItem(item);
                    if (libraryItem == null) {
                        updateViewHolder(viewHolder);
                    } else {
                        updateItemUI(libraryItem, libraryItem.getDownloadStatus(), viewHolder);
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    private RoundedProgressView getItemDownloadMapValue(LibraryItem libraryItem) {
        synchronized (mDownloadIdsMap) {
            String uniqueKey = getUniqueKey(libraryItem);
            return mDownloadIdsMap.get(uniqueKey);
        }
    }

    private void removeItemDownloadMap(LibraryItem libraryItem) {
        synchronized (mDownloadIdsMap) {
            String uniqueKey = getUniqueKey(libraryItem);
            mDownloadIdsMap.remove(uniqueKey);
        }
    }

    /**
     * Registers the view under the group id and paints it on a worker thread. With justSync the
     * computed group status is shown; otherwise QUEUED is shown unless the group is already
     * DOWNLOADING. The chosen status is also written onto the item.
     */
    public void updateGroupDownloadMapAndUI(final BaseItem item, final RoundedProgressView viewHolder,
                                            final boolean justSync) {
        new CustomThread() {

            protected void doInBackground() {
                try {
                    final String groupId = item.getId();
                    synchronized (mGroupIdsMap) {
                        mGroupIdsMap.put(groupId, viewHolder);
                    }
                    DownloadStatus downloadstatus = DownloadStatus.QUEUED;
                    DownloadStatus groupDownloadStatus = getGroupDownloadStatus(groupId);
                    if (justSync) {
                        downloadstatus = groupDownloadStatus;
                    } else {
                        if (groupDownloadStatus == DownloadStatus.DOWNLOADING) {
                            downloadstatus = DownloadStatus.DOWNLOADING;
                        }

                    }
                    item.setDownloadStatus(downloadstatus);
                    updateGroupUI(item, downloadstatus, viewHolder);

                } catch (Exception e) {

                }
            }

        }.start();
    }

    private RoundedProgressView getGroupDownloadMapValue(String groupId) {
        synchronized (mGroupIdsMap) {
            return mGroupIdsMap.get(groupId);
        }
    }

    private void removeGroupDownloadMap(String groupId) {
        synchronized (mGroupIdsMap) {
            mGroupIdsMap.remove(groupId);
        }
    }

    /**
     * Reconciles every DOWNLOADING item with DownloadManager; it runs on the caller's thread and
     * queries DownloadManager once per item.
     */
    public void checkDownloadStatus() {
        final List<LibraryItem> items = getLibraryItems("item_type=? AND download_status=?", getSelectionArgs(ItemType.ITEM.getId(), DownloadStatus.DOWNLOADING.getId()));
        for (LibraryItem item : items) {
            checkItemDownloadStatus(item);
        }
    }

    /**
     * Syncs a downloading library item with its state in {@link DownloadManager}.
     *
     * @param libraryItem
     */
    private void checkItemDownloadStatus(LibraryItem libraryItem) {
        int status = queryDownloadStatus(libraryItem.getDownloadId());
        if (status == DownloadManager.STATUS_PENDING ||
                status == DownloadManager.STATUS_PAUSED ||
                status == DownloadManager.STATUS_FAILED) {
            //Item download is pending, paused or failed, so queue it again
            File temDownloadFile = new File(libraryItem.getLocalStoredURL());
            if (temDownloadFile.exists()) {
                temDownloadFile.delete();
            }
            mDownloadManager.remove(libraryItem.getDownloadId());
            libraryItem.setDownloadId(-1);
            libraryItem.setDownloadStatus(DownloadStatus.QUEUED);
            updateItemUI(libraryItem, DownloadStatus.QUEUED);
            updateLibraryItem(libraryItem);
        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
            //update UI and DB
            updateItemUI(libraryItem, DownloadStatus.DOWNLOADED);
            libraryItem.setDownloadStatus(DownloadStatus.DOWNLOADED);
            updateLibraryItem(libraryItem);
        }
    }

    /**
     * Writes the status derived from the group's items to its stored record; empty and unknown
     * group ids are ignored.
     */
    private void updateGroupDownloadStatusWithMap(String groupId) {
        if (TextUtils.isEmpty(groupId) || isUnknownGroup(groupId)) {
            return;
        }

        LibraryItem libraryItem = getGroupItem(groupId);
        if (libraryItem != null) {
            libraryItem.setDownloadStatus(getGroupDownloadStatus(groupId));
            updateLibraryItem(libraryItem);
        }
    }

    /**
     * Sets the status on the cached record only; it is not saved to the database, except that
     * CANCEL deletes the record. Items with no library record are ignored and no broadcast is sent
     * for them.
     */
    public void updateStreamTypeStatus(BaseItem item, DownloadStatus status) {
        if (item == null)
            return;
        LibraryItem libraryItem = getItem(item);
        if (libraryItem != null) {
            libraryItem.setDownloadStatus(status);
            if (status == DownloadStatus.CANCEL) {
                deleteLibraryItem("item_id=? AND group_id=? AND item_type=?", getSelectionForItem(libraryItem));
            }
            sendUpdateUIBroadcast();
        }
    }

    private void sendUpdateUIBroadcast() {
        AppBroadcastManager.getInstance().sendBroadcast("refresh_action");
    }

    private void updateViewHolder(RoundedProgressView holder) {
        updateViewHolder(holder, 0);
    }

    /**
     * Progress above 0 shows the number; 0 or less switches the view to indeterminate. A null view
     * is ignored.
     */
    private void updateViewHolder(final RoundedProgressView holder, final int iProgress) {
        if (holder != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if(iProgress > 0) {
                        holder.setProgress(iProgress);
                    } else {
                        holder.setIndeterminate(true);
                    }
                }
            });
        }
    }

    /**
     * 0 is passed on unchanged; the ringtone case uses it for "no icon".
     */
    private void updateViewHolderImage(RoundedProgressView holder, int drawableID) {
        if (holder != null) {
            mHandler.post(() -> holder.setSecondaryDrawable(drawableID));
        }
    }

    private void updateViewHolderText(RoundedProgressView holder, int textResId) {
        if (holder != null) {
            mHandler.post(() -> holder.setText(textResId, true));
        }
    }

    private void updateViewHolderPriceTxt(final RoundedProgressView holder, final int msID) {
        if (holder != null) {
            mHandler.post(() -> holder.getPriceView().setText(msID));
        }
    }

    private void updateViewHolderVisibility(final RoundedProgressView holder, final boolean visible) {
        if (holder != null) {
            mHandler.post(() -> {
                if (visible) {
                    holder.setVisibility(View.VISIBLE);
                } else {
                    holder.setVisibility(View.GONE);
                }
            });
        }
    }

    private ComposerInfo getComposerInfoById(String composerId) {
        return StoreDao.getInstance().getComposerInfoById(composerId);
    }

    /**
     * The cache is updated on the calling thread, so a lookup made right after sees the record
     * even before the background database insert under LOCK3 has run.
     */
    private void addLibraryItem(final LibraryItem libraryItem) {
        if (libraryItem == null) {
            return;
        }
        new CustomThread() {
            @Override
            protected void doInBackground() {
                synchronized (LOCK3) {
                    StoreDao.getInstance().addLibraryItem(libraryItem);
                }
            }
        }.start();

        synchronized (mMapItems) {
            mMapItems.put(getUniqueKey(libraryItem), libraryItem);
        }
    }

    /**
     * Same pattern as addLibraryItem; put replaces the cached record in place, keeping its
     * position in the map.
     */
    private void updateLibraryItem(final LibraryItem libraryItem) {
        if (libraryItem == null) {
            return;
        }

        new CustomThread() {
            @Override
            protected void doInBackground() {
                synchronized (LOCK3) {
                    StoreDao.getInstance().updateLibraryItem(libraryItem);
                }
            }
        }.start();

        synchronized (mMapItems) {
            mMapItems.put(getUniqueKey(libraryItem), libraryItem);
        }
    }

    /**
     * The database delete runs in the background; the cache is updated at once for the two
     * selection shapes it understands. An item selection removes the first record matching id,
     * group and type; "group_id=?" removes every record in the group. Any other selection changes
     * the database only. selectionArgs must have at least one element.
     */
    private void deleteLibraryItem(final String selection, final String[] selectionArgs) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                synchronized (LOCK3) {
                    StoreDao.getInstance().deleteLibraryItem(selection, selectionArgs);
                }
            }
        }.start();

        String selectionValue = selectionArgs[0];
        synchronized (mMapItems) {
            // A copy is iterated so that removing from the real map cannot break the iteration.
            Map<String, LibraryItem> mapItems = new LinkedHashMap<String, LibraryItem>(mMapItems);
            Set<String> keys = mapItems.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                LibraryItem libraryItem = mapItems.get(key);
                if (libraryItem == null) {
                    continue;
                }
                if (selection.equals("item_id=? AND group_id=? AND item_type=?") && String.valueOf(libraryItem.getItemId()).equals(selectionValue) &&
                        String.valueOf(libraryItem.getGroupId()).equals(selectionArgs[1]) &&
                        String.valueOf(libraryItem.getItemType()).equals(selectionArgs[2])) {
                    mMapItems.remove(key);
                    break;
                } else if (selection.equals("group_id=?") && String.valueOf(libraryItem.getGroupId()).equals(selectionValue)) {
                    mMapItems.remove(key);
                }
            }
        }
    }

    /**
     * Answers only from the cache. The group and item-key selections become one direct key lookup;
     * every other selection is a scan through getLibraryItems returning its first match, or null.
     * A type argument that is not a number makes Integer.valueOf throw NumberFormatException.
     */
    public LibraryItem getLibraryItem(String selection, String[] selectionArgs) {
        synchronized (mMapItems) {
            String selectionValue = selectionArgs[0];
            String selectionValueType = "";
            if (selectionArgs.length > 1) {
                selectionValueType = selectionArgs[1];
            }

            if (selection.equals("group_id=? AND item_type=?")) {
                int itemType = Integer.valueOf(selectionValueType);
                String key = getUniqueKey(null, selectionValue, itemType);
                return mMapItems.get(key);
            } else if (selection.equals("item_id=? AND group_id=? AND item_type=?")) {
                int itemType = Integer.valueOf(selectionArgs[2]);
                String key = getUniqueKey(selectionValue, selectionArgs[1], itemType);
                return mMapItems.get(key);
            }
        }
        List<LibraryItem> list = getLibraryItems(selection, selectionArgs);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Filters the cache for a fixed set of selection strings: group plus type, download id, item
     * key, and item type plus status. The three-placeholder consume_type form matches type and
     * status only and stops at the first hit. The composer selection goes to the database; any
     * other selection returns an empty list.
     */
    private List<LibraryItem> getLibraryItems(String selection, String[] selectionArgs) {
        if (selection.equals("group_id=? AND item_type=? AND composer_id=?")) {
            return StoreDao.getInstance().getLibraryItems(selection, selectionArgs, null);
        }
        final List<LibraryItem> list = new ArrayList<LibraryItem>();
        String selectionValue = selectionArgs[0];
        String selectionValueType = "";
        if (selectionArgs.length > 1) {
            selectionValueType = selectionArgs[1];
        }

        synchronized (mMapItems) {
            Set<String> keys = mMapItems.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                LibraryItem libraryItem = mMapItems.get(key);
                if (libraryItem == null) {
                    continue;
                }
                String itemType = String.valueOf(libraryItem.getItemType());
                boolean typeEqual = itemType.equals(selectionValueType);
                if ((selection.equals("group_id=? AND item_type=?") && String.valueOf(libraryItem.getGroupId()).equals(selectionValue)
                        && typeEqual) ||
                        (selection.equals("download_id=?") && String.valueOf(libraryItem.getDownloadId()).equals(selectionValue))) {
                    list.add(libraryItem);
                } else if (selection.equals("item_id=? AND group_id=? AND item_type=?") && String.valueOf(libraryItem.getItemId()).equals(selectionValue) &&
                        String.valueOf(libraryItem.getGroupId()).equals(selectionArgs[1])) {
                    if (String.valueOf(libraryItem.getItemType()).equals(selectionArgs[2])) {
                        list.add(libraryItem);
                    }
                } else if ((selection.equals("item_type=? AND download_status=?") || selection.equals("item_type=? AND download_status=? AND consume_type=?")) && (String.valueOf(libraryItem.getDownloadStatus().getId()).equals(selectionArgs[1])) &&
                        String.valueOf(libraryItem.getItemType()).equals(selectionArgs[0])) {
                    list.add(libraryItem);

                    if (selection.equals("item_type=? AND download_status=? AND consume_type=?")) {
                        break;
                    }
                }
            }
        }


        return list;
    }

    /**
     * Sums item sizes in a group of the given type, limited to one status when a third argument is
     * present.
     */
    private long getLibraryItemSize(String selection, String[] selectionArgs) {
        synchronized (mMapItems) {
            long totalSize = 0;
            String selectionGroupIdValue = selectionArgs[0];
            String selectionTypeValue = selectionArgs[1];
            String selectionStatusValue = "";
            if (selectionArgs.length > 2) {
                selectionStatusValue = selectionArgs[2];
            }

            Set<String> keys = mMapItems.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                LibraryItem libraryItem = mMapItems.get(key);
                if (libraryItem == null) {
                    continue;
                }
                String itemType = String.valueOf(libraryItem.getItemType());
                boolean typeEqual = itemType.equals(selectionTypeValue);
                boolean statusEqaul = true;
                if (!TextUtils.isEmpty(selectionStatusValue)) {
                    statusEqaul = String.valueOf(libraryItem.getDownloadStatus().getId()).equals(selectionStatusValue);
                }
                if (String.valueOf(libraryItem.getGroupId()).equals(selectionGroupIdValue) && typeEqual && statusEqaul) {
                    totalSize += libraryItem.getItemSize();
                }
            }
            return totalSize;
        }
    }

    /**
     * Argument positions depend on the count: with three arguments they are [group, type, status];
     * with two they are [type, status], and the group value is args[0] too. "item_type=? AND
     * download_status=?" ignores the group; "group_id=? AND download_status=?" reads args[0] as
     * the group and checks for ITEM type itself, so both two-argument forms work. Any other
     * selection counts 0.
     */
    private int getLibraryItemCount(String selection, String[] selectionArgs) {
        synchronized (mMapItems) {
            int count = 0;
            int index = 0;
            int length = selectionArgs.length;
            if (length > 2) {
                index++;
            }
            String selectionGroupIdValue = selectionArgs[0];
            String selectionTypeValue = selectionArgs[index];
            String selectionStatusValue = selectionArgs[index + 1];

            Set<String> keys = mMapItems.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                LibraryItem libraryItem = mMapItems.get(key);
                if (libraryItem == null) {
                    continue;
                }
                String itemType = String.valueOf(libraryItem.getItemType());
                boolean typeEqual = itemType.equals(selectionTypeValue);
                boolean statusEqaul = String.valueOf(libraryItem.getDownloadStatus().getId()).equals(selectionStatusValue);
                if (selection.equals("item_type=? AND download_status=?") && typeEqual && statusEqaul) {
                    count++;
                } else if (selection.equals("group_id=? AND item_type=? AND download_status=?") && libraryItem.getGroupId().equals(selectionGroupIdValue) &&
                        typeEqual && statusEqaul) {
                    count++;
                } else if (selection.equals("group_id=? AND download_status=?") && libraryItem.getGroupId().equals(selectionGroupIdValue) &&
                        String.valueOf(libraryItem.getItemType()).equals(String.valueOf(ItemType.ITEM.getId())) && statusEqaul) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Counts the group's ITEM records as {downloaded, downloading, queued}; NORMAL and CANCEL
     * records are not counted at all.
     */
    private int[] getDownloadStatusCountForGroup(String groupId) {
        synchronized (mMapItems) {
            int completeCount = 0;
            int countDownloading = 0;
            int countPending = 0;

            Set<String> keys = mMapItems.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                LibraryItem libraryItem = mMapItems.get(key);
                if (libraryItem == null) {
                    continue;
                }
                boolean groupIdEqual = String.valueOf(libraryItem.getGroupId()).equals(groupId);
                boolean typeEqual = String.valueOf(libraryItem.getItemType()).equals(String.valueOf(ItemType.ITEM.getId()));
                boolean propertyCollected = groupIdEqual && typeEqual;
                DownloadStatus downloadStatus = libraryItem.getDownloadStatus();
                if (propertyCollected && downloadStatus == DownloadStatus.DOWNLOADED) {
                    completeCount++;
                } else if (propertyCollected && downloadStatus == DownloadStatus.DOWNLOADING) {
                    countDownloading++;
                } else if (propertyCollected && downloadStatus == DownloadStatus.QUEUED) {
                    countPending++;
                }
            }
            return new int[] {completeCount, countDownloading, countPending};
        }
    }

    /**
     * Reads the statuses of the given comma-separated keys. With no more keys than cached records
     * each key is looked up directly; otherwise the map is walked once and each key checked
     * against the list. Keys without a record are left out, and callers treat them as NORMAL.
     */
    private Map<String, DownloadStatus> getLibraryItemStatus(String groupUniqueKeys) {
        Map<String, DownloadStatus> map = new LinkedHashMap<String, DownloadStatus>();
        synchronized (mMapItems) {
            ArrayList<String> itemsKey = new ArrayList<String>(Arrays.asList(groupUniqueKeys.split(",")));
            if (itemsKey.size() <= mMapItems.size()) {
                for (String key : itemsKey) {
                    LibraryItem libraryItem = mMapItems.get(key);
                    if (libraryItem != null) {
                        map.put(key, libraryItem.getDownloadStatus());
                    }
                }
            } else {
                for (Map.Entry<String, LibraryItem> entry : mMapItems.entrySet()) {
                    String key = entry.getKey();
                    if (itemsKey.contains(key)) {
                        map.put(key, entry.getValue().getDownloadStatus());
                    }
                }
            }

            return map;
        }
    }

    @Override
    public DownloadStatus getItemDownloadStatus(BaseItem item) {
        LibraryItem basicItem = getItem(item);
        if (basicItem != null) {
            return basicItem.getDownloadStatus();
        }
        return DownloadStatus.NORMAL;
    }

    @Override
    public DownloadStatus getItemDownloadStatus(String itemId, String groupId) {
        LibraryItem basicItem = getItem(itemId, groupId);
        if (basicItem != null) {
            return basicItem.getDownloadStatus();
        }
        return DownloadStatus.NORMAL;
    }

    /**
     * Replaces the whole cache with every library record from the database. Records whose keys
     * collide keep only the last one read.
     */
    @Override
    public void initLibraryItemsMap() {
        synchronized (mMapItems) {
            mMapItems.clear();
            final List<LibraryItem> list = StoreDao.getInstance().getLibraryItems(null, null, null);
            for (LibraryItem item : list) {
                mMapItems.put(getUniqueKey(item), item);
            }
        }
    }

    public void clearLibraryItemsMap() {
        synchronized (mMapItems) {
            mMapItems.clear();
        }
    }

    /**
     * Reads the database directly, not the cache. A group record without any ITEM record is
     * deleted; otherwise its status is recomputed and, when it differs, saved synchronously and
     * put back into the cache.
     */
    public void clearGroupCancelItem() {
        List<LibraryItem> items = StoreDao.getInstance().getLibraryItems("item_type=?", new String[] {String.valueOf(ItemType.GROUP.getId())}, null);
        for (LibraryItem group : items) {
            if (StoreDao.getInstance().getLibraryItemCount("item_type=? AND group_id=?", new String[] {String.valueOf(ItemType.ITEM.getId()), group.getGroupId()}) <= 0) {
                deleteEmptyGroup(group);
            } else {
                // The status comes from the download manager held by the application object.
                DownloadStatus downloadStatus = Redemption.getInstance().getDownloadManager().getGroupDownloadStatus(group.getGroupId());
                if (group.getDownloadStatus() != downloadStatus) {
                    group.setDownloadStatus(downloadStatus);
                    StoreDao.getInstance().updateLibraryItem(group);
                    synchronized (mMapItems) {
                        mMapItems.put(getUniqueKey(group), group);
                    }
                }
            }
        }
    }

    /**
     * Removes the group record from the cache at once and from the database on a worker thread
     * under LOCK3.
     */
    private void deleteEmptyGroup(final LibraryItem libraryItem) {
        if (libraryItem == null) {
            return;
        }
        new CustomThread() {

            @Override
            protected void doInBackground() {
                synchronized (LOCK3) {
                    StoreDao.getInstance().deleteLibraryItem("group_id=? AND item_type=?", getSelectionArgs(libraryItem.getGroupId(), ItemType.GROUP.getId()));
                }
            }
        }.start();
        synchronized (mMapItems) {
            mMapItems.remove(getUniqueKey(libraryItem));
        }
    }

    /**
     * Deletes the group record only when none of its items is downloaded, downloading or queued
     * according to the cache; items in NORMAL or CANCEL do not keep the group alive.
     */
    public void removeEmptyGroup(String groupId) {
        LibraryItem libraryItem = getGroupItem(groupId);
        if (libraryItem == null) {
            return;
        }
        int counts[] = getDownloadStatusCountForGroup(groupId);
        int countComplete = counts[0];
        int countDownloading = counts[1];
        int countPending = counts[2];
        if (countComplete + countDownloading + countPending <= 0) {
            deleteEmptyGroup(libraryItem);
        }
    }

    /**
     * Each timer tick starts a worker thread that, while a download is active, broadcasts a
     * refresh and repaints that item's progress; as it passes no view, the registered one is used.
     */
    private class DownloadUpdateTimer extends TimerTask {
        @Override
        public void run() {
            new CustomThread() {

                @Override
                protected void doInBackground() {
                    LibraryItem activeDownloadLibraryItem = getActiveLibraryItem();
                    if (activeDownloadLibraryItem != null) {
                        sendUpdateUIBroadcast();
                        if (activeDownloadLibraryItem.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
                            updateDownloadingItemUI(activeDownloadLibraryItem, null);
                        }
                    }
                }
            }.start();

        }

    }
}
