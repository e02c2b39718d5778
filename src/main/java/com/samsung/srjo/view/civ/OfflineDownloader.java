/*
 * Queues songs for offline listening and downloads them one at a time, keeping the database rows,
 * an in-memory status map, a progress notification and the menu and progress widgets in step with
 * each other. startPendingDownload picks the next QUEUED playlist row. startPendingItems either
 * reuses a file that is already on disk or starts a MusicDownloader thread. That thread calls
 * onFinishDownloading, which records the result and calls startPendingDownload again, so the queue
 * drains without an outside loop. The cancel methods and stop end the running download and reset
 * the rows, and broadcasts tell the screens to refresh. The singleton's mMusicDownloader,
 * mBaseItem and status map are shared by all of these paths.
 */
package com.samsung.srjo.view.civ;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.google.android.a.a.a.c;
import com.google.android.a.a.e;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.DiskCacheDao;
import com.samsung.srjo.redemption.dao.NotificationDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.DiskCache;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.NotificationItem;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.SyncItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide download coordinator, and the MediaHandler that its own MusicDownloader threads
 * report back to.
 */
public class OfflineDownloader implements MediaHandler {

    /**
     * Lazily created singleton; release sets it back to null so the next getInstance builds a new
     * instance with a freshly loaded status map.
     */
    private static OfflineDownloader offlineDownloader;
    private MusicDownloader mMusicDownloader;
    private Timer mTimer;
    /**
     * Values for the "action_type" extra of the "cancel_offline_download" broadcast: ITEM pairs
     * with an item id and PLAYLIST with a group id.
     */
    public static final int CANCEL_TYPE_ITEM = 1;
    public static final int CANCEL_TYPE_PLAYLIST = 2;
    /**
     * Item id to offline status, loaded from the playlist and library tables and then updated as
     * downloads move on. Writers lock on this map itself, separately from the instance lock that
     * the synchronized methods take.
     */
    private final Map<String, ListenOfflineStatus> mListenOfflineStatus = new HashMap<String, ListenOfflineStatus>();
    /**
     * Item currently being fetched or finalized; read later by onFinishDownloading, the
     * notification code and the UI timer, so it must be set before any of them run.
     */
    private BaseItem mBaseItem;
    private File directoryFolder;
    private SamNotificationManager mNotificationManager;
    /**
     * Square edge in pixels used for the cropped playlist image built when a download finishes.
     */
    private int mCircularImageSize;

    /**
     * Private so that getInstance is the only way in; it loads the status map from the database
     * straight away.
     */
    private OfflineDownloader() {

        directoryFolder = Utilities.getAppFolderPath(Redemption.getInstance());
        mNotificationManager = new SamNotificationManager(Redemption.getInstance());

        initItemDownloadStatus();
        // Screen height minus a 340 dp margin; for example, on a 1920 px tall screen where 340 dp
        // converts to 1020 px, the size is 900.
        mCircularImageSize = UIUtils.getScreenHeight(Redemption.getInstance()) - UIUtils.convertDpToPixel(Redemption.getInstance().getResources(), 340);
    }

    /**
     * Synchronized so that two threads calling first at the same moment cannot create two
     * instances.
     */
    public static synchronized OfflineDownloader getInstance() {
        if (offlineDownloader == null) {
            offlineDownloader = new OfflineDownloader();
        }
        return offlineDownloader;
    }

    /**
     * Stops the running downloader and the UI timer and drops the singleton; callers still holding
     * the old reference keep using the stopped instance.
     */
    public void release() {

        if (mMusicDownloader != null) {
            mMusicDownloader.cancel();
            mMusicDownloader = null;
        }
        cancelUpdateUITimer();
        offlineDownloader = null;
    }

    /**
     * True only while a downloader exists and its thread reports running; startPendingDownload
     * uses this to allow a single download at a time.
     */
    public boolean isRunning() {

        return mMusicDownloader != null && mMusicDownloader.isRunning();

    }

    /**
     * Repairs rows left in DOWNLOADING, outside the all-ones playlist id, when no download is
     * actually running for them. A row whose final file exists becomes DOWNLOADED; any other row
     * goes back to QUEUED so getPendingItems will offer it again.
     */
    public void checkDownloadingStatus() {

        List<PlaylistItem> playlistItems = PlaylistDao.getInstance().getPlaylistItems("download_status=? AND playlist_id!=?",
                new String[]{String.valueOf(DownloadStatus.DOWNLOADING.id), "11111111-1111-1111-1111-111111111111"});

        for (final PlaylistItem item : playlistItems) {
            // The final path only ever receives a completed file, because MusicDownloader writes
            // to a ".temp" sibling and renames it at the end, so exists() here means the data is
            // complete.
            File destinationFile = new File(buildFileOfflinePath(item.getItemId()));
            if (destinationFile.exists()) {
                PlaylistDao.getInstance().updatePlaylistItem("download_status=" +
                        DownloadStatus.DOWNLOADED.id, "item_id=" + sqlLiteral(item.getItemId()));
            } else {
                PlaylistDao.getInstance().updatePlaylistItem("download_status=" +
                        DownloadStatus.QUEUED.id, "item_id=" + sqlLiteral(item.getItemId()));
            }
        }
    }

    /**
     * Entry point of the queue. If a QUEUED row exists and nothing is running, it starts that row.
     * Otherwise it leaves the current download alone, stops the timer when the queue is empty, and
     * refreshes the summary notification.
     */
    public synchronized void startPendingDownload() {

        final PlaylistItem item = getPendingItems();
        if (item != null && !isRunning()) {
            cancelUpdateUITimer();
            startPendingItems(item);
        } else {
            if (item == null) {
                cancelUpdateUITimer();
            }
            // Runs in both non-starting cases, including while another download is still in
            // progress, and cancels the downloading notification each time.
            notifyDownloaded();
        }
    }

    /**
     * Returns a single QUEUED row, or null, as chosen by getDownloadPendingItems; rows of the
     * all-ones playlist id are never offered.
     */
    private PlaylistItem getPendingItems() {

        return PlaylistDao.getInstance().getDownloadPendingItems("download_status=? AND playlist_id!=?",
                new String[]{String.valueOf(DownloadStatus.QUEUED.id), "11111111-1111-1111-1111-111111111111"});
    }

    /**
     * Rechecks isRunning under the lock, because onFinishDownloading and the cancel threads may
     * call here concurrently. It first tries the disk cache, then an existing final file, and only
     * then the network.
     */
    private synchronized void startPendingItems(PlaylistItem playlistItem) {

        if (!isRunning()) {
            mBaseItem = playlistItem.convertToBaseItem();
            String encodedUrl = SamIapManager.getMediaStreamLink(Redemption.getInstance(), mBaseItem,
                    ItemType.ITEM);
            File destinationFile = new File(buildFileOfflinePath(mBaseItem.getId()));
            // The value that e.a returns for the stream link is the key used to look up disk-cache
            // rows.
            String path = new e().a(encodedUrl);
            List<DiskCache> diskCaches = DiskCacheDao.getInstance().findByUrl(path);

            boolean inCache = false;
            // When c.a returns null, inCache stays false and the cache path is skipped.
            c destFile = c.a(Redemption.getInstance(), encodedUrl);
            if (destFile != null) {
                inCache = destFile.a(diskCaches);
            }
            // Reuse the streamed file from the disk cache instead of downloading it again
            if (inCache && diskCaches != null) {
                // Only the first cache row is used. It is copied to the offline path, and then
                // both the cached file and its cache row are removed, so the cache does not keep a
                // second copy.
                File tempFile = new File(diskCaches.get(0).getFileUrl());
                try {
                    Utilities.FileUtils.copyFile(tempFile, destinationFile);
                    Utilities.deleteFiles(tempFile);
                    DiskCacheDao.getInstance().delete(diskCaches.get(0).getFileUrl());
                    finalizeDownloadFile();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes a partly copied destination so the exists() check below cannot
                    // mistake it for a finished file; the code then falls through to a normal
                    // download.
                    destinationFile.delete();
                }
            }

            // A final file that is already present is taken as complete, for example one left by
            // an earlier run, and is finalized without any network traffic.
            if (destinationFile.exists()) {

                finalizeDownloadFile();

            } else {
                // The downloader must be assigned before the DB update and start(), because
                // isRunning and the cancel methods look at this field.
                mMusicDownloader = new MusicDownloader(mBaseItem, encodedUrl, buildFileOfflinePath(mBaseItem.getId()), this);
                // Stores the item's encryption key, IV and UUID with the row while it is marked
                // DOWNLOADING, as the same fields are stored when the file is finalized from cache
                // or disk.
                PlaylistDao.getInstance().updatePlaylistItem(
                        "encryption_key=" + sqlLiteral(mBaseItem.getEncryptionKey()) + "," +
                                "encryption_iv=" + sqlLiteral(mBaseItem.getEncryptionIV()) + "," +
                                "encryption_uuid=" + sqlLiteral(mBaseItem.getEncryptionUUID()) + "," +
                                "download_status=" + DownloadStatus.DOWNLOADING.id,

                        "item_id=" + sqlLiteral(mBaseItem.getId())
                );
                updateDownloadStatus(mBaseItem.getId(),
                        ListenOfflineStatus.DOWNLOADING);
                if (mMusicDownloader != null) {
                    mMusicDownloader.start();
                    // init=true and notify=true post the first notification at 0%; later
                    // getProgress calls only update it without posting.
                    updateDownloadNotification(0, true, true);
                    startUpdateUiTimer();
                } else {
                    checkDownloadingStatus();
                    startPendingDownload();
                }
            }
        }
    }

    /**
     * Brings a file that is already in place through the same states a network download would pass
     * through, DOWNLOADING and then DOWNLOADED, via onFinishDownloading, so broadcasts, images and
     * the next queued item are handled the same way.
     */
    private void finalizeDownloadFile() {

        PlaylistDao.getInstance().updatePlaylistItem(
                "encryption_key=" + sqlLiteral(mBaseItem.getEncryptionKey()) + "," +
                        "encryption_iv=" + sqlLiteral(mBaseItem.getEncryptionIV()) + "," +
                        "encryption_uuid=" + sqlLiteral(mBaseItem.getEncryptionUUID()) + "," +
                        "download_status=" + DownloadStatus.DOWNLOADING.id,

                "item_id=" + sqlLiteral(mBaseItem.getId())
        );
        updateDownloadStatus(mBaseItem.getId(),
                ListenOfflineStatus.DOWNLOADING);
        // filePath is passed as null; onFinishDownloading uses only the item id and image URL.
        onFinishDownloading(true, mBaseItem.getId(), null, mBaseItem.getImageURL());
    }

    /**
     * Drives a playlist-row progress view from the playlist table counts. It does nothing without
     * a view, without a subscription or when the group has no item list.
     */
    public synchronized void updateOfflinePlayList(final ItemsGroup item, final RoundedProgressView progress) {

        if (progress != null && Redemption.getInstance().isSubscribed() && item.getItems() != null) {

            Map<DownloadStatus, Integer> statusMap = PlaylistDao.getInstance()
                    .checkPlaylistDownloadStatus(item.getItems());

            // These unboxings expect checkPlaylistDownloadStatus to return an entry for every one
            // of these three statuses.
            int queued = statusMap.get(DownloadStatus.QUEUED);
            int downloaded = statusMap.get(DownloadStatus.DOWNLOADED);
            int downloading = statusMap.get(DownloadStatus.DOWNLOADING);

            if (downloading == 0 && queued == 0) {
                progress.setVisibility(View.GONE);
                return;
            }

            progress.setVisibility(View.VISIBLE);
            // Determinate only while something is actually downloading; when the rows are only
            // queued, the view spins. Example: 10 items, 3 downloaded and 1 downloading shows 30%
            // plus a share of the current file.
            if (downloading > 0) {
                progress.setIndeterminate(false);
                progress.setProgress(getProgress(item.getItemsCount(), downloaded));
            } else {
                progress.setIndeterminate(true);
            }
        }
    }

    /**
     * Sums up a playlist from the in-memory map. It returns null when no item can be taken
     * offline, and otherwise returns the first match of: all offline-able items done, any
     * downloading, any queued, else NORMAL.
     */
    public synchronized ListenOfflineStatus getPlaylistDownloadStatus(final ItemsGroup playlist) {

        int offlineAvailableItem_COUNT = 0;
        int downloaded_COUNT = 0;
        int downloading_COUNT = 0;
        int queued_COUNT = 0;

        for (final BaseItem item : playlist.getItems()) {
            if (UseType.isOfflineAble(item.getUseTypes())) {
                offlineAvailableItem_COUNT++;
            }
            // Statuses are counted for every item, whether or not it can be taken offline. For
            // example, 4 offline-able items out of 5 with 4 downloaded gives DOWNLOADED.
            final ListenOfflineStatus status = getDownloadStatus(item.getId());

            if (status == ListenOfflineStatus.DOWNLOADED
                    || status == ListenOfflineStatus.ON_DEVICE) {
                downloaded_COUNT++;
            } else if (status == ListenOfflineStatus.DOWNLOADING) {
                downloading_COUNT++;
            } else if (status == ListenOfflineStatus.QUEUED) {
                queued_COUNT++;
            }

        }
        // null, not NORMAL, is the signal that offline listening does not apply to this playlist
        // at all.
        if (offlineAvailableItem_COUNT == 0) {
            return null;
        } else if (downloaded_COUNT == offlineAvailableItem_COUNT) {
            return ListenOfflineStatus.DOWNLOADED;
        } else if (downloading_COUNT > 0) {
            return ListenOfflineStatus.DOWNLOADING;
        } else if (queued_COUNT > 0) {
            return ListenOfflineStatus.QUEUED;
        }

        return ListenOfflineStatus.NORMAL;
    }

    /**
     * Sets up the two menu items for a playlist read from the database by id, using only rows
     * whose item_action is ADD. The listen-offline button shows the state, and the progress button
     * is shown once everything is done.
     */
    public synchronized void updatePlaylist(String playlistId,
                                            final MenuItem listenOfflineButton,
                                            final MenuItem listenOffLineProgressButton) {

        // The all-zero playlist id always hides both buttons.
        if (playlistId.equals("00000000-0000-0000-0000-000000000000")) {
            listenOfflineButton.setVisible(false);
            listenOffLineProgressButton.setVisible(false);

        } else {
            int offlineAvailableItem_COUNT = 0;
            int downloaded_COUNT = 0;
            int downloading_COUNT = 0;
            int queued_COUNT = 0;

            // The counts come from the in-memory map, while downloadedItemCount below comes from
            // StoreDao; both feed the decisions that follow.
            final List<BaseItem> playlistItems = PlaylistDao.getInstance().getPlaylistItemAsBaseItems("playlist_id=? AND item_action=?",
                    new String[]{playlistId, String.valueOf(UpdateStatus.ADD.id)});

            for (final BaseItem item : playlistItems) {
                if (UseType.isOfflineAble(item.getUseTypes())) {
                    offlineAvailableItem_COUNT++;
                }
                final ListenOfflineStatus status = getInstance().getDownloadStatus(item.getId());
                if (status == ListenOfflineStatus.DOWNLOADED
                        || status == ListenOfflineStatus.ON_DEVICE) {
                    downloaded_COUNT++;
                } else if (status == ListenOfflineStatus.DOWNLOADING) {
                    downloading_COUNT++;
                } else if (status == ListenOfflineStatus.QUEUED) {
                    queued_COUNT++;
                }
            }

            // Sum of the store-side DOWNLOADED, QUEUED and DOWNLOADING counts for the same items.
            Map<DownloadStatus, Integer> statusMap = StoreDao.getInstance().checkPlaylistDownloadStatus(playlistItems);
            int downloadedItemCount = statusMap.get(DownloadStatus.DOWNLOADED) + statusMap.get(DownloadStatus.QUEUED) + statusMap.get(DownloadStatus.DOWNLOADING);

            // When the store-side count matches the offline-able count, neither button is shown.
            if (downloadedItemCount == offlineAvailableItem_COUNT) {
                listenOffLineProgressButton.setVisible(false);
                listenOfflineButton.setVisible(false);
                return;
            }

            final RoundedProgressView progressView = (RoundedProgressView) listenOfflineButton
                    .getActionView()
                    .findViewById(
                            R.id.progress_view);
            final TextView icon = (TextView) listenOfflineButton
                    .getActionView()
                    .findViewById(
                            R.id.listen_offline);

            progressView.setVisibility(View.GONE);

            // No offline-able item: the button stays visible but greyed out, with the not-allowed
            // icon and text.
            if (offlineAvailableItem_COUNT == 0) {
                listenOfflineButton.setVisible(true);
                icon.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                        R.drawable.not_allowed, 0, 0);
                icon.setText(R.string.listen_offline_not_allowed_title);
                icon.setAlpha(0.5f);
                return;
            } else {

                icon.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                        R.drawable.ic_cloud_download, 0, 0);
            }

            icon.setAlpha(1);
            icon.setText(R.string.menu_listen_offline);

            // Example: 6 offline-able, 2 counted by the store and 4 done in the map gives
            // DOWNLOADED; if the total falls short, the order of checks is downloading, then
            // queued, then NORMAL.
            if ((downloadedItemCount + downloaded_COUNT) == offlineAvailableItem_COUNT) {
                updateItemsUI(DownloadStatus.DOWNLOADED, listenOfflineButton, listenOffLineProgressButton, 0, 0);
            } else if (downloading_COUNT > 0) {
                updateItemsUI(DownloadStatus.DOWNLOADING, listenOfflineButton, listenOffLineProgressButton,
                        offlineAvailableItem_COUNT, downloaded_COUNT);
            } else if (queued_COUNT > 0) {
                updateItemsUI(DownloadStatus.QUEUED, listenOfflineButton, listenOffLineProgressButton, 0, 0);
            } else {
                updateItemsUI(DownloadStatus.NORMAL, listenOfflineButton, listenOffLineProgressButton, 0, 0);
            }

        }
    }

    /**
     * Variant for an already loaded group, where the caller supplies the total used in the
     * comparisons. A null group, null items or the all-zero id hides both buttons.
     */
    public synchronized void updatePlaylist(ItemsGroup itemsGroup, MenuItem listenOfflineButton,
                                            MenuItem listenOffLineProgressButton, int totalItemCount) {

        if (itemsGroup == null || itemsGroup.getItems() == null
                || itemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
            listenOfflineButton.setVisible(false);
            listenOffLineProgressButton.setVisible(false);
            return;
        }
        RoundedProgressView progressView = (RoundedProgressView) listenOfflineButton
                .getActionView()
                .findViewById(
                        R.id.progress_view);
        TextView playlistHeaderIcon = (TextView) listenOfflineButton
                .getActionView()
                .findViewById(
                        R.id.listen_offline);

        progressView.setVisibility(View.GONE);

        // Whether the group can be taken offline is judged from the group's own use types, not
        // from each item.
        if (!UseType.isOfflineAble(itemsGroup.getUseTypes())) {
            listenOffLineProgressButton.setVisible(false);
            listenOfflineButton.setVisible(true);
            playlistHeaderIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                    R.drawable.not_allowed, 0, 0);
            playlistHeaderIcon.setText(R.string.listen_offline_not_allowed_title);
            playlistHeaderIcon.setAlpha(0.5f);
            return;
        } else {
            playlistHeaderIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                    R.drawable.ic_cloud_download, 0, 0);
        }

        playlistHeaderIcon.setAlpha(1);
        playlistHeaderIcon.setText(R.string.listen_offline_title);

        // Store-side DOWNLOADED, QUEUED and DOWNLOADING counts, compared against totalItemCount in
        // the same way as in the id-based variant.
        final Map<DownloadStatus, Integer> statusMap = StoreDao.getInstance().checkPlaylistDownloadStatus(itemsGroup.getItems());
        int downloadedItemCount = statusMap.get(DownloadStatus.DOWNLOADED) + statusMap.get(DownloadStatus.QUEUED) + statusMap.get(DownloadStatus.DOWNLOADING);

        // Everything is already accounted for on the store side, so both buttons are hidden.
        if (downloadedItemCount == totalItemCount) {

            listenOffLineProgressButton.setVisible(false);
            listenOfflineButton.setVisible(false);

        } else {

            // The playlist-table counts decide the remaining state; DOWNLOADED is checked against
            // the total after adding the store-side count.
            final Map<DownloadStatus, Integer> downloadStatusMap = PlaylistDao.getInstance()
                    .checkPlaylistDownloadStatus(itemsGroup.getItems());

            // Example: total 8, store count 3, playlist DOWNLOADED 5 gives 8, so the DOWNLOADED
            // branch is taken.
            if ((downloadStatusMap.get(DownloadStatus.DOWNLOADED) + downloadedItemCount) == totalItemCount) {
                updateItemsUI(DownloadStatus.DOWNLOADED, listenOfflineButton, listenOffLineProgressButton, 0, 0);
            } else if (downloadStatusMap.get(DownloadStatus.DOWNLOADING) > 0) {
                updateItemsUI(DownloadStatus.DOWNLOADING, listenOfflineButton, listenOffLineProgressButton,
                        totalItemCount, downloadStatusMap.get(DownloadStatus.DOWNLOADED));
            } else if (downloadStatusMap.get(DownloadStatus.QUEUED) > 0) {
                updateItemsUI(DownloadStatus.QUEUED, listenOfflineButton, listenOffLineProgressButton, 0, 0);
            } else {
                updateItemsUI(DownloadStatus.NORMAL, listenOfflineButton, listenOffLineProgressButton, 0, 0);
            }
        }
    }

    /**
     * Maps an aggregate status onto the two menu items. The counts are used only by DOWNLOADING to
     * compute the combined percentage, so other callers pass zeros.
     */
    private synchronized void updateItemsUI(DownloadStatus status, MenuItem listenOfflineButton,
                                            MenuItem listenOfflineProgressButton, int offlineAvailableItem_COUNT,
                                            int downloaded_COUNT) {

        switch (status) {
            case NORMAL:
                listenOfflineButton.setVisible(true);
                listenOfflineProgressButton.setVisible(false);
                animateRoundedProgressView(false, listenOfflineButton);
                break;

            case QUEUED:
                listenOfflineButton.setVisible(true);
                listenOfflineProgressButton.setVisible(false);
                animateRoundedProgressView(true, listenOfflineButton).setIndeterminate(true);
                break;
            // When everything is downloaded, the listen-offline button is hidden and the separate
            // progress-button menu item is shown instead.
            case DOWNLOADED:

                listenOfflineButton.setVisible(false);
                listenOfflineProgressButton.setVisible(true);
                animateRoundedProgressView(false, listenOfflineButton);

                break;
            // setProgress is applied to the view returned by animateRoundedProgressView, which has
            // just been made visible and had its percent text attached.
            case DOWNLOADING:
                listenOfflineProgressButton.setVisible(false);
                animateRoundedProgressView(true, listenOfflineButton)
                        .
                                setProgress(getProgress(offlineAvailableItem_COUNT,

                                        downloaded_COUNT));
                listenOfflineButton.setVisible(true);
                break;
        }
    }

    /**
     * Sets up a single item's icon and progress view. Disabled states dim the icon to 50% alpha;
     * the progress view appears only for QUEUED (spinning) and DOWNLOADING (percentage of the
     * current file).
     */
    private synchronized void updateItemUI(ListenOfflineStatus status, RoundedProgressView progressView,
                                           TextView playlistHeaderIcon) {

        switch (status) {
            case NORMAL:
                playlistHeaderIcon.setVisibility(View.VISIBLE);
                playlistHeaderIcon.setText(R.string.listen_offline_title);
                playlistHeaderIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                        R.drawable.ic_cloud_download, 0, 0);
                progressView.setVisibility(View.GONE);
                playlistHeaderIcon.setAlpha(1);
                playlistHeaderIcon.setEnabled(true);
                break;

            case QUEUED:
                playlistHeaderIcon.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                progressView.setIndeterminate(true);
                break;
            case DOWNLOADED:
                playlistHeaderIcon.setVisibility(View.VISIBLE);
                playlistHeaderIcon.setText(R.string.listen_offline_title);
                playlistHeaderIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                        R.drawable.ic_check_circle, 0, 0);
                progressView.setVisibility(View.GONE);
                playlistHeaderIcon.setAlpha(1);
                playlistHeaderIcon.setEnabled(true);
                break;
            case DOWNLOADING:
                playlistHeaderIcon.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                progressView.setIndeterminate(false);
                progressView.setProgress(getProgress());
                break;

            // Library-side downloads are reported but cannot be started from here, so the icon is
            // shown disabled.
            case LIBRARY_IN_PROGRESS:
                playlistHeaderIcon.setVisibility(View.VISIBLE);
                playlistHeaderIcon.setText(R.string.listen_offline_title);
                playlistHeaderIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                        R.drawable.ic_cloud_download, 0, 0);
                progressView.setVisibility(View.GONE);
                playlistHeaderIcon.setEnabled(false);
                playlistHeaderIcon.setAlpha(0.5f);
                break;

            case ON_DEVICE:
                playlistHeaderIcon.setVisibility(View.VISIBLE);
                playlistHeaderIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                        R.drawable.ic_check_circle, 0, 0);
                playlistHeaderIcon.setText(R.string.listen_offline_on_device_title);
                playlistHeaderIcon.setEnabled(false);
                playlistHeaderIcon.setAlpha(0.5f);
                progressView.setVisibility(View.GONE);
                break;
            case NOT_ALLOWED:
                playlistHeaderIcon.setVisibility(View.VISIBLE);
                playlistHeaderIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                        R.drawable.not_allowed, 0, 0);
                playlistHeaderIcon.setText(R.string.listen_offline_not_allowed_title);
                playlistHeaderIcon.setEnabled(false);
                playlistHeaderIcon.setAlpha(0.5f);
                progressView.setVisibility(View.GONE);
                break;

            default:
                progressView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Same mapping with no icon: only QUEUED and DOWNLOADING show the progress view.
     */
    private synchronized void updateItemUI(ListenOfflineStatus status, RoundedProgressView progressView) {

        switch (status) {
            case NORMAL:
                progressView.setVisibility(View.GONE);
                break;

            case QUEUED:
                progressView.setVisibility(View.VISIBLE);
                progressView.setIndeterminate(true);
                break;
            case DOWNLOADED:
                progressView.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                progressView.setVisibility(View.VISIBLE);
                progressView.setIndeterminate(false);
                progressView.setProgress(getProgress());
                break;

            default:
                progressView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Chooses the state for an item row in priority order: map DOWNLOADED, library in progress,
     * not offline-able, currently being downloaded, else the map status. It returns early for null
     * views or when there is no subscription.
     */
    public synchronized void syncItemStatus(BaseItem baseItem, RoundedProgressView progressView,
                                            TextView icon) {

        if (baseItem == null || progressView == null || icon == null ||
                !Redemption.getInstance().isSubscribed()) {
            return;
        }

        final ListenOfflineStatus status = getDownloadStatus(baseItem
                .getId());

        // Reads the field once, so the null check and the later calls use the same downloader even
        // if a cancel thread clears the field in between.
        final MusicDownloader downloader = mMusicDownloader;
        // Reads the raw map rather than getDownloadStatus. The subscription check above has
        // already returned for non-subscribers, so no masking is needed here.
        if (mListenOfflineStatus.get(baseItem.getId()) == ListenOfflineStatus.DOWNLOADED) {
            updateItemUI(ListenOfflineStatus.DOWNLOADED, progressView, icon);
        } else if (mListenOfflineStatus.get(baseItem.getId()) == ListenOfflineStatus.LIBRARY_IN_PROGRESS) {
            updateItemUI(ListenOfflineStatus.LIBRARY_IN_PROGRESS, progressView, icon);
        } else if (!UseType.isOfflineAble(baseItem.getUseTypes())) {
            updateItemUI(ListenOfflineStatus.NOT_ALLOWED, progressView, icon);
        } else if (downloader != null && downloader.isRunning()
                && downloader.getItemId().equals(baseItem.getId())) {
            updateItemUI(ListenOfflineStatus.DOWNLOADING, progressView, icon);
        } else {
            updateItemUI(status, progressView, icon);
        }
    }

    /**
     * Progress-only variant: the item being downloaded shows live progress, and any other item
     * shows its map status.
     */
    public synchronized void syncItemStatus(String itemId, RoundedProgressView progress) {

        if ((isRunning())
                && mMusicDownloader != null
                && mMusicDownloader.getItemId().equals(itemId)) {
            updateItemUI(ListenOfflineStatus.DOWNLOADING, progress);
        } else {
            updateItemUI(getDownloadStatus(itemId), progress);
        }
    }

    /**
     * Percent of the current file (-1 until the first chunk arrives, 0 with no downloader). As a
     * side effect it pushes that value into the notification builder without posting it.
     */
    public int getProgress() {

        int progress = 0;

        if (mMusicDownloader != null) {
            progress = mMusicDownloader.getProgress();
        }
        // notify=false: the percentage is stored in the notification manager but not shown until
        // something calls notifyNotification.
        updateDownloadNotification(progress, false, false);
        return progress;
    }

    /**
     * Playlist percentage: completed items as a share of the total, rounded up, plus the current
     * file's percent scaled to one item's share.
     */
    private int getProgress(int offlineAvailableItem_COUNT,
                            int downloaded_COUNT) {

        int progress1 = (int) Math
                .ceil(((float) downloaded_COUNT / (float) offlineAvailableItem_COUNT) * 100);
        // Example: 4 items, 1 downloaded, current file 50%: progress1 = ceil(25) = 25, progress2 =
        // 50 * (100 / 4) / 100 = 12.5, rounded up to 13, result 38. 100 / count is integer
        // division, so 3 items give 33 each.
        double progress2 = (((float) getProgress()) * (100 / offlineAvailableItem_COUNT)) / 100f;
        progress2 = (int) (Math.ceil(progress2) < 100d ? Math.ceil(progress2) : progress2);
        return progress1
                + (int) progress2;
    }

    /**
     * Swaps the button's icon and its progress ring: one is made visible and the other invisible,
     * so the layout keeps its size. It returns the ring so that callers can set its mode.
     */
    private RoundedProgressView animateRoundedProgressView(boolean isDownloading, MenuItem listenOfflineButton) {

        View button = listenOfflineButton.getActionView();

        View download = button.findViewById(R.id.listen_offline);
        download.setVisibility(isDownloading ? View.INVISIBLE : View.VISIBLE);
        RoundedProgressView progressView = (RoundedProgressView) button
                .findViewById(R.id.progress_view);
        // Tags the ring with the id of the view it stands in for, keyed by R.id.action_button.
        progressView.setTag(R.id.action_button, R.id.listen_offline);
        progressView.setSecondaryDrawable(null);
        progressView.setVisibility(isDownloading ? View.VISIBLE : View.INVISIBLE);
        TextView progressText = (TextView) button.findViewById(R.id.download_percentage);
        if (progressText != null) {
            progressView.attachPercentView(progressText);
        }
        return progressView;
    }

    /**
     * Cancels one item from an item row. The UI is reset before the background work starts;
     * afterwards a broadcast is sent and the queue is advanced.
     */
    public void cancelItem(final String itemId, final RoundedProgressView progressView,
                           final TextView icon) {

        new CustomThread() {
            @Override
            protected void onPreExecute() {

                // Resets the row immediately, before the DB work finishes, so the tap shows at
                // once.
                updateItemUI(ListenOfflineStatus.NORMAL, progressView, icon);
                mNotificationManager.cancel(NotificationType.OFFLINE_DOWNLOADING);
            }

            @Override
            protected void doInBackground() {

                // The downloader is stopped only when it is working on this very item; otherwise
                // only the queue rows and status are reset.
                if (isRunning()
                        && mMusicDownloader != null
                        && mMusicDownloader.getItemId().equals(itemId)) {
                    cancelUpdateUITimer();
                    mMusicDownloader.cancel();
                    mMusicDownloader = null;
                }
                removeDownloadStatus(itemId);

                PlaylistDao.getInstance().updatePlaylistItem("download_status=" +
                        DownloadStatus.NORMAL.id, "item_id=" + sqlLiteral(itemId));
                // Removes the item from the all-zero playlist id and then lets
                // removeOfflinePlaylist tidy up the playlist itself.
                PlaylistDao.getInstance().deletePlaylistItem("playlist_id='00000000-0000-0000-0000-000000000000' AND item_id=" + sqlLiteral(itemId));
                PlaylistDao.getInstance().removeOfflinePlaylist();
            }

            @Override
            protected void onPostExecute() {

                Bundle bundle = new Bundle();
                bundle.putInt("action_type", CANCEL_TYPE_ITEM);
                bundle.putString("param_id", itemId);
                AppBroadcastManager.getInstance().sendBroadcast("cancel_offline_download", bundle);
                // Starts the next QUEUED item, since cancelling the current one leaves the
                // downloader empty.
                startPendingDownload();
            }

        }.start();
    }

    /**
     * View-less variant that writes through SyncDao to tbl_playlist_item_info; unlike the variant
     * above, it does not stop the UI timer.
     */
    public void cancelItem(final String itemId) {

        new CustomThread() {
            @Override
            protected void onPreExecute() {

                if (isRunning()
                        && mMusicDownloader != null
                        && mMusicDownloader.getItemId().equals(itemId)) {

                    mNotificationManager.cancel(NotificationType.OFFLINE_DOWNLOADING);
                }

            }

            @Override
            protected void doInBackground() {

                if (isRunning()
                        && mMusicDownloader != null
                        && mMusicDownloader.getItemId().equals(itemId)) {

                    mMusicDownloader.cancel();
                    mMusicDownloader = null;
                }
                removeDownloadStatus(itemId);

                // Same reset as the view variant: status back to NORMAL, then the row in the
                // all-zero playlist id is deleted.
                SyncDao.getInstance().updateItem("tbl_playlist_item_info", "download_status=" +
                        DownloadStatus.NORMAL.id, "item_id=" + sqlLiteral(itemId));
                SyncDao.getInstance().deleteItem("tbl_playlist_item_info",
                        "playlist_id='00000000-0000-0000-0000-000000000000' AND item_id=" + sqlLiteral(itemId));
                // Here the queue is advanced on the background thread, before the broadcast,
                // rather than in onPostExecute.
                OfflineDownloader.getInstance().startPendingDownload();
            }

            @Override
            protected void onPostExecute() {

                Bundle bundle = new Bundle();
                bundle.putInt("action_type", CANCEL_TYPE_ITEM);
                bundle.putString("param_id", itemId);
                AppBroadcastManager.getInstance().sendBroadcast("cancel_offline_download", bundle);
            }

        }.start();
    }

    /**
     * Acts only when itemId is the item currently downloading; for any other id, only the
     * broadcast is sent.
     */
    public void cancelCurrentItem(final String itemId) {

        new CustomThread() {
            @Override
            protected void onPreExecute() {

                if (isRunning()
                        && mMusicDownloader != null
                        && mMusicDownloader.getItemId().equals(itemId)) {

                    mNotificationManager.cancel(NotificationType.OFFLINE_DOWNLOADING);
                }

            }

            @Override
            protected void doInBackground() {

                if (isRunning()
                        && mMusicDownloader != null
                        && mMusicDownloader.getItemId().equals(itemId)) {

                    mMusicDownloader.cancel();
                    mMusicDownloader = null;
                    removeDownloadStatus(itemId);
                    // The item is marked LIBRARY_IN_PROGRESS rather than left NORMAL, so
                    // syncItemStatus shows it disabled until the map is next rebuilt.
                    updateDownloadStatus(itemId, ListenOfflineStatus.LIBRARY_IN_PROGRESS);
                    SyncDao.getInstance().updateItem("tbl_playlist_item_info", "download_status=" +
                            DownloadStatus.NORMAL.id, "item_id=" + sqlLiteral(itemId));
                    SyncDao.getInstance().deleteItem("tbl_playlist_item_info",
                            "playlist_id='00000000-0000-0000-0000-000000000000' AND item_id=" + sqlLiteral(itemId));
                    OfflineDownloader.getInstance().startPendingDownload();
                }
            }

            @Override
            protected void onPostExecute() {

                Bundle bundle = new Bundle();
                bundle.putInt("action_type", CANCEL_TYPE_ITEM);
                bundle.putString("param_id", itemId);
                AppBroadcastManager.getInstance().sendBroadcast("cancel_offline_download", bundle);
            }

        }.start();
    }

    /**
     * Cancels every item of a group that is not yet downloaded; files already finished are kept.
     */
    public synchronized void cancelPlaylist(final ItemsGroup itemsGroup) {

        new CustomThread() {
            @Override
            protected void onPreExecute() {

                mNotificationManager.cancel(NotificationType.OFFLINE_DOWNLOADING);
            }

            @Override
            protected void doInBackground() {

                // The running download is stopped only when the group's item list contains the
                // downloader's item, as judged by the list's contains check.
                if (isRunning()
                        && mMusicDownloader != null
                        && mMusicDownloader.getItem() != null
                        && itemsGroup.getItems().contains(mMusicDownloader.getItem()))

                {
                    cancelUpdateUITimer();
                    mMusicDownloader.cancel();
                    mMusicDownloader = null;
                }

                for (final BaseItem item : itemsGroup.getItems()) {
                    // Items already DOWNLOADED in the map are skipped; the SQL conditions below
                    // also exclude DOWNLOADED rows, so a finished file is never reset.
                    if(getDownloadStatus(item.getId())==ListenOfflineStatus.DOWNLOADED){
                        continue;
                    }
                    removeDownloadStatus(item.getId());
                    // Playlist rows go back to NORMAL, but only where they are not already
                    // DOWNLOADED.
                    PlaylistDao.getInstance().updatePlaylistItem("download_status=" +
                                    DownloadStatus.NORMAL.id, "item_id=" + sqlLiteral(item.getId()) + " AND " +
                                    "download_status!=" +
                                    DownloadStatus.DOWNLOADED.id);
                    PlaylistDao.getInstance().deletePlaylistItem("playlist_id='00000000-0000-0000-0000-000000000000' AND " +
                            "item_id=" + sqlLiteral(item.getId()) + " AND download_status!=" +
                            DownloadStatus.DOWNLOADED.id);
                }
                PlaylistDao.getInstance().removeOfflinePlaylist();
            }

            @Override
            protected void onPostExecute() {

                Bundle bundle = new Bundle();
                bundle.putInt("action_type", CANCEL_TYPE_PLAYLIST);
                bundle.putString("param_id", itemsGroup.getId());
                AppBroadcastManager.getInstance().sendBroadcast("cancel_offline_download", bundle);
                startPendingDownload();
            }

        }.start();
    }

    /**
     * Cancels the whole queue: it stops the download, drops unfinished rows of the all-zero
     * playlist id, returns QUEUED and DOWNLOADING rows to NORMAL and rebuilds the map from the
     * database.
     */
    public synchronized void cancelAll() {

        new CustomThread() {
            @Override
            protected void onPreExecute() {

                mNotificationManager.cancel(NotificationType.OFFLINE_DOWNLOADING);
            }

            @Override
            protected void doInBackground() {

                if (isRunning()
                        && mMusicDownloader != null) {

                    cancelUpdateUITimer();
                    mMusicDownloader.cancel();
                    mMusicDownloader = null;
                }
                // Runs before the update below; once rows are reset to NORMAL, this
                // download_status filter would still leave DOWNLOADED rows in place.
                PlaylistDao.getInstance().deletePlaylistItem("playlist_id='00000000-0000-0000-0000-000000000000' AND  download_status!=" +
                        DownloadStatus.DOWNLOADED.id);
                PlaylistDao.getInstance().updatePlaylistItem("download_status=" +
                                DownloadStatus.NORMAL.id, "download_status IN(" + DownloadStatus.QUEUED.id + "," +
                        DownloadStatus.DOWNLOADING.id + ")");


                PlaylistDao.getInstance().removeOfflinePlaylist();
                // Rebuilding from the database, instead of editing entries one by one, brings the
                // map into line with all the rows just changed.
                initItemDownloadStatus();
            }

            @Override
            protected void onPostExecute() {

                Bundle bundle = new Bundle();
                bundle.putInt("action_type", CANCEL_TYPE_PLAYLIST);
                // The all-zero id in param_id, together with CANCEL_TYPE_PLAYLIST, is what
                // listeners receive for a cancel-everything event.
                bundle.putString("param_id", "00000000-0000-0000-0000-000000000000");
                AppBroadcastManager.getInstance().sendBroadcast("cancel_offline_download", bundle);
            }

        }.start();
    }

    /**
     * Final on-disk path for an item id under the app folder; the .temp file lives beside it.
     */
    private String buildFileOfflinePath(String id) {

        return Utilities.getOfflineFolderPath(
                directoryFolder.getAbsoluteFile(), id);
    }

    /**
     * String.valueOf turns null into the text "null" before sqlEscapeString wraps the value in
     * single quotes and doubles any quote inside it, so ids and keys can be placed directly into
     * WHERE and SET clauses.
     */
    private static String sqlLiteral(String value) {

        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Left empty: progress is read by polling getProgress from the timer instead of being pushed
     * here.
     */
    @Override
    public void onProgress(int progress) {
    }

    /**
     * Called by MusicDownloader.onPostExecute and by finalizeDownloadFile. On a background thread
     * it records the outcome, then starts the next queued item, so the queue keeps moving after
     * both success and failure.
     */
    @Override
    public void onFinishDownloading(final boolean success,
                                    final String itemId, final String filePath, final String imageURL) {

        new CustomThread() {

            @Override
            protected void doInBackground() {

                if (success) {
                    updateDownloadStatus(itemId,
                            ListenOfflineStatus.DOWNLOADED);

                    // Uses the mBaseItem field, not itemId, to build the notification key, so
                    // mBaseItem must still describe the finished item at this point.
                    final String unique = SamDownloadManager.getUniqueKey(mBaseItem);
                    NotificationDao.getInstance(Redemption.getInstance()).addNotification(new NotificationItem(NotificationType.OFFLINE_DOWNLOADED.getId(), unique));

                    PlaylistDao.getInstance().updatePlaylistItem("download_status=" +
                            DownloadStatus.DOWNLOADED.id, "item_id=" + sqlLiteral(itemId));

                    final PlaylistItem playlistItem = PlaylistDao.getInstance().getPlaylistItem("item_id=?",
                            new String[]{itemId});
                    if (playlistItem != null) {
                        final PlaylistImage image = PlaylistImage.getInstance();
                        // Builds a square cropped image, edge mCircularImageSize, from the cover
                        // URL at the lowest listed quality, and then an image from the composer
                        // URL; the trailing 1 and 4 are passed through to PlaylistImage.
                        image.createImage(
                                Utilities.appendImageMetaData(
                                        String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, mCircularImageSize, mCircularImageSize, imageURL),
                                        ImageQuality.VERY_VERY_LOW), imageURL, mCircularImageSize, 1);

                        image.createImage(playlistItem.getComposerImageUrl(), 4);
                    }

                } else {
                    // On failure the item leaves the queue entirely, being reset to NORMAL and
                    // removed from the all-zero playlist id, rather than being retried later.
                    removeDownloadStatus(itemId);
                    PlaylistDao.getInstance().updatePlaylistItem("download_status=" +
                            DownloadStatus.NORMAL.id, "item_id=" + sqlLiteral(itemId));
                    PlaylistDao.getInstance().deletePlaylistItem("playlist_id='00000000-0000-0000-0000-000000000000' AND item_id=" + sqlLiteral(itemId));
                }
                // Runs inside the background thread, so the next download begins before the
                // completion broadcast goes out.
                startPendingDownload();
            }

            @Override
            protected void onPostExecute() {

                Bundle bundle = new Bundle();
                bundle.putString("param_id", itemId);
                AppBroadcastManager.getInstance().sendBroadcast("complete_offline_download", bundle);
            }

        }.start();
    }

    /**
     * Stops all offline activity: the notification, the downloader and the timer. Unfinished rows
     * for the current user are deleted in the background and the map is cleared at once.
     */
    public void stop() {

        if (mNotificationManager != null) {
            mNotificationManager.cancel(NotificationType.OFFLINE_DOWNLOADING);
        }
        if (mMusicDownloader != null) {
            mMusicDownloader.cancel();
            mMusicDownloader = null;
        }
        cancelUpdateUITimer();
        // The delete runs asynchronously, so for a short time the database can still hold rows
        // that the cleared map no longer mentions.
        removePendingOfflineItem(SyncItem.getUserId());
        clearDownloadStatusMap();
    }

    /**
     * Deletes this user's item_type=2 rows that are not DOWNLOADED, then lets
     * removeOfflinePlaylist tidy up the playlist.
     */
    private void removePendingOfflineItem(final String userId) {

        new CustomThread() {

            @Override
            protected void doInBackground() {

                SyncDao.getInstance().deleteItem("tbl_playlist_item_info",
                        "download_status<>" + DownloadStatus.DOWNLOADED.id +
                                " AND item_type=2", userId);
                PlaylistDao.getInstance().removeOfflinePlaylist();
            }
        }.start();
    }

    /**
     * Replaces any earlier timer and then fires DownloadUpdateTimer at once and every 4000 ms.
     */
    public void startUpdateUiTimer() {

        cancelUpdateUITimer();
        mTimer = new Timer();
        mTimer.schedule(new DownloadUpdateTimer(), 0,
                4000);
    }

    /**
     * Timer.cancel may be called more than once; the field keeps the cancelled timer until
     * startUpdateUiTimer replaces it.
     */
    private void cancelUpdateUITimer() {

        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * TimerTask that periodically refreshes the download progress and
     * broadcasts it.
     */
    private class DownloadUpdateTimer extends TimerTask {

        /**
         * Each tick spawns a CustomThread, so the timer thread does not block on the notification
         * update. The broadcast carries mBaseItem's id, so mBaseItem must be set while the timer
         * runs.
         */
        @Override
        public void run() {

            new CustomThread() {

                @Override
                protected void doInBackground() {

                    getProgress();
                    Bundle bundle = new Bundle();
                    bundle.putString("param_id", mBaseItem.getId());
                    AppBroadcastManager.getInstance().sendBroadcast("refresh_offline_download", bundle);
                }
            }.start();
        }
    }

    /**
     * Worker thread for one item: it makes up to three HTTP attempts, streams into a temp file,
     * renames it into place on success and reports back through its MediaHandler.
     */
    public class MusicDownloader extends CustomThread {

        private String mUrl;
        protected boolean success;
        private BaseItem mBaseItem;
        private File mDistFile;
        private MediaHandler mMediaHandler;
        private int progress;
        /**
         * Sibling of the target named with a ".temp" suffix; incomplete data stays here, so the
         * final path holds either nothing or a whole file.
         */
        private File mDistFileTemp;

        MusicDownloader(BaseItem baseItem, String url, String distPath,
                        MediaHandler handler) {

            this.mBaseItem = baseItem;
            this.mUrl = url;
            this.mDistFile = new File(distPath);
            this.mDistFileTemp = new File(mDistFile.getAbsoluteFile() + ".temp");
            this.mMediaHandler = handler;
        }

        @Override
        protected void doInBackground() {

            // Up to three attempts, each preceded by a sleep of 0, 2000 and then 4000 ms; the loop
            // stops on the first success or once cancelled.
            for (int i = 0; i < 3 && !success
                    && !isCancelled(); i++) {
                SystemClock.sleep(i * 2000);
                success = download();
            }
        }

        @Override
        protected void onPostExecute() {

            // Passes a clone's id and image URL, then clears the item, after which getItemId
            // returns "" and the equality checks in the cancel methods no longer match this
            // downloader.
            if (mMediaHandler != null) {
                final BaseItem item = mBaseItem.clone();
                mMediaHandler.onFinishDownloading(success, item.getId(), mDistFile.getAbsolutePath(), item.getImageURL());
                mBaseItem = null;
            }
        }

        /**
         * One attempt. Any failure, including cancellation, a non-200 code or an empty file, ends
         * in the catch block, which deletes the temp file and leaves the result false.
         */
        private boolean download() {

            Response response = null;
            InputStream is = null;

            boolean success = false;
            FileOutputStream os = null;

            try {
                Request request = new Request.Builder()
                        .url(mUrl)
                        .get()
                        .build();

                response = Redemption.getInstance().getOkHttpClient().newCall(request).execute();

                // A bare Exception is used only to jump to the shared cleanup in catch/finally.
                if (isCancelled() || response.code() != 200) {
                    throw new Exception();
                }
                is = response.body().byteStream();
                mDistFileTemp.getParentFile().mkdirs();
                os = new FileOutputStream(mDistFileTemp);

                // 4 MiB read buffer, allocated anew on each attempt.
                final byte[] bs = new byte[4 * 1024 * 1024];

                // The Content-Length header is used as the total. A missing header gives 0, which
                // leaves the progress at -1.
                long fileLen = Long.parseLong(response.header("Content-Length", "0"));

                int l;
                int currentProgress = -1;
                progress = currentProgress;

                long recievedLength = 0;
                while (true) {
                    l = is.read(bs);
                    if (l > 0 && !isCancelled()) {
                        os.write(bs, 0, l);
                        recievedLength += l;
                        // Example: with a Content-Length of 10,000,000 and 4,000,000 bytes
                        // received, p = 40.0, so progress becomes 40; the field is written only
                        // when the rounded value changes.
                        double p = (double) recievedLength / (double) fileLen * 100;
                        int roundProgress = (int) Math.round(p);
                        if (currentProgress != roundProgress) {
                            currentProgress = roundProgress;
                            progress = currentProgress;
                        }
                    } else {
                        os.flush();
                        // A read of 0 or -1, or a cancel, ends the loop here; the file is accepted
                        // only if nothing cancelled it and it holds at least one byte.
                        if (isCancelled() || mDistFileTemp.length() == 0) {
                            throw new Exception();
                        }
                        // Moves the finished data to the path that the existence checks elsewhere
                        // look at.
                        mDistFileTemp.renameTo(mDistFile);
                        success = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // Any partial data is discarded, so the next attempt starts from an empty file.
                mDistFileTemp.delete();
            } finally {
                Utilities.IOUtils.closeSilently(os);
                Utilities.IOUtils.closeSilently(is);
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return success;
        }

        /**
         * -1 until the first chunk changes it, then 0 to 100 when Content-Length is known.
         */
        public int getProgress() {

            return progress;
        }

        /**
         * Returns "" rather than null once the item is cleared, so callers can call equals on it
         * without a null check.
         */
        public String getItemId() {

            return mBaseItem != null ? mBaseItem.getId() : "";
        }

        public BaseItem getItem() {
            return mBaseItem;
        }
    }

    /**
     * Fills the OFFLINE_DOWNLOADING notification for mBaseItem (title, target screen, progress)
     * and posts it only when notify is true; with no current item it does nothing.
     */
    private void updateDownloadNotification(int progress, boolean init, boolean notify) {

        if (mBaseItem == null) {
            return;
        }
        Bundle bundle = new Bundle();
        mNotificationManager.setNotificationType(NotificationType.OFFLINE_DOWNLOADING);
        mNotificationManager.setTargetClass(HomeDistributorActivity.class);
        bundle.putString("extra_navigation_dest",
                "show_my_library");
        mNotificationManager.setBundle(bundle);
        mNotificationManager.updateTitleAndSubtitle(
                Redemption.getInstance().getString(R.string.menu_listen_offline) + " - " + mBaseItem.getTitle(),
                null);
        // init is passed straight through to the manager; startPendingItems passes true for the
        // first 0% update and getProgress passes false.
        mNotificationManager.setProgress(progress, init,
                String.format(Locale.getDefault(), "%d", progress));

        if (notify) {
            mNotificationManager.notifyNotification();
        }
    }

    /**
     * Replaces the in-progress notification with a summary of stored OFFLINE_DOWNLOADED records,
     * passing their count and the comma-joined list as navigation extras.
     */
    private void notifyDownloaded() {

        mNotificationManager.cancel(NotificationType.OFFLINE_DOWNLOADING);

        final int notificationCountDB = NotificationDao.getInstance(Redemption.getInstance()).getNotificationCountOfType(NotificationType.OFFLINE_DOWNLOADED);
        final String styleContent = TextUtils.join(",", NotificationDao.getInstance(Redemption.getInstance()).getNotificationByType(NotificationType.OFFLINE_DOWNLOADED));
        // With no stored records, only the cancel above takes effect and nothing new is posted.
        if (notificationCountDB > 0) {
            mNotificationManager.setNotificationType(NotificationType.OFFLINE_DOWNLOADED);
            mNotificationManager.setTargetClass(HomeDistributorActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("extra_navigation_dest",
                    "show_my_library");
            bundle.putString("extra_navigation_data",
                    styleContent);
            bundle.putInt("extra_navigation_count", notificationCountDB);
            mNotificationManager.setBundle(bundle);
            mNotificationManager.notifyNotification();
        }

    }

    /**
     * Rebuilds the map from scratch: non-NORMAL playlist rows, excluding the all-ones playlist id,
     * followed by library items of type ITEM whose status SamDownloadManager reports.
     */
    public void initItemDownloadStatus() {

        synchronized (mListenOfflineStatus) {
            mListenOfflineStatus.clear();
            final List<PlaylistItem> items = PlaylistDao.getInstance().getPlaylistItems("download_status!=? AND playlist_id!=?",
                    new String[]{String.valueOf(DownloadStatus.NORMAL.id), "11111111-1111-1111-1111-111111111111"});

            for (final PlaylistItem item : items) {
                // Converts between the two enums through their shared numeric id, so both enums
                // must keep matching ids.
                ListenOfflineStatus status = ListenOfflineStatus.getById(item.getDownloadStatus().id);
                updateDownloadStatus(item.getItemId(), status);
            }

            // Library items that are on the device or still being downloaded there
            List<LibraryItem> libraryItems = StoreDao.getInstance().getLibraryItems("item_type =?",
                    new String[]{String.valueOf(ItemType.ITEM.getId())}, null);

            for (final LibraryItem item : libraryItems) {

                // Library entries are processed after the playlist rows, so ON_DEVICE or
                // LIBRARY_IN_PROGRESS overwrites any playlist status for the same id.
                final DownloadStatus status = SamDownloadManager.getInstance().getItemDownloadStatus(item.getItemId(), item.getGroupId());

                if (status == DownloadStatus.DOWNLOADED) {
                    updateDownloadStatus(item.getItemId(), ListenOfflineStatus.ON_DEVICE);
                } else if (status == DownloadStatus.DOWNLOADING || status == DownloadStatus.QUEUED) {
                    // Written directly to the map; this has the same effect as
                    // updateDownloadStatus, since the map's lock is already held.
                    mListenOfflineStatus.put(item.getItemId(), ListenOfflineStatus.LIBRARY_IN_PROGRESS);
                }
            }
        }
    }

    private void clearDownloadStatusMap() {

        synchronized (mListenOfflineStatus) {
            mListenOfflineStatus.clear();
        }
    }

    /**
     * Removing first and then putting gives the same result as a plain put; the nested
     * removeDownloadStatus lock succeeds because Java monitors are reentrant.
     */
    public void updateDownloadStatus(final String itemId, final ListenOfflineStatus status) {

        synchronized (mListenOfflineStatus) {
            removeDownloadStatus(itemId);
            mListenOfflineStatus.put(itemId, status);
        }
    }

    public void removeDownloadStatus(final String itemId) {

        synchronized (mListenOfflineStatus) {
            mListenOfflineStatus.remove(itemId);
        }
    }

    /**
     * Missing entries read as NORMAL, and so does DOWNLOADED without an active subscription, so
     * downloaded files appear unavailable to non-subscribers without the map being changed.
     */
    public ListenOfflineStatus getDownloadStatus(final String itemID) {

        if (mListenOfflineStatus.containsKey(itemID)) {

            // Only DOWNLOADED is masked; ON_DEVICE and the in-progress states are returned as
            // stored.
            if (mListenOfflineStatus.get(itemID) == ListenOfflineStatus.DOWNLOADED && !Redemption.getInstance().isSubscribed()) {
                return ListenOfflineStatus.NORMAL;
            } else {
                return mListenOfflineStatus.get(itemID);
            }

        } else {
            return ListenOfflineStatus.NORMAL;
        }
    }

    /**
     * Converts the offline status into a DownloadStatus. ON_DEVICE has no direct counterpart, so
     * the item_type 2 playlist row is consulted, with NORMAL when there is no row.
     */
    public DownloadStatus getItemDownloadStatus(final String itemID) {

        final ListenOfflineStatus offlineStatus = getDownloadStatus(itemID);
        if (offlineStatus == ListenOfflineStatus.ON_DEVICE) {
            final PlaylistItem playlistItem = PlaylistDao.getInstance().getPlaylistItem("item_type=? AND item_id=?",
                    new String[]{String.valueOf(2), itemID});
            if (playlistItem != null) {
                return playlistItem.getDownloadStatus();
            } else {
                return DownloadStatus.NORMAL;
            }
        } else {
            // Depends on every ListenOfflineStatus that reaches this line having a DownloadStatus
            // with the same id.
            return DownloadStatus.getById(offlineStatus.id);
        }
    }
}
