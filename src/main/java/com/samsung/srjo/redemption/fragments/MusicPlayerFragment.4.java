package com.samsung.srjo.redemption.fragments;

import android.Manifest;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.BlurTransformation;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.TopRoundedCornerTransform;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.redemption.wrappers.CollapsedPlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.MenuItemViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerImageViewHolder;
import com.samsung.srjo.redemption.wrappers.PlaylistControllerViewHolder;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayerFragment extends MusicPlayerFragmentBase
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener,
        com.google.android.a.a.a_2.a_3, PlayListInteractionCallBack, PlaylistDialogCallBack,
        PlaylistImageViewCallBack {

    private BaseItem mBaseItem;
    /**
     * The image URL last loaded into the player views, used to avoid reloading the same image.
     */
    private String lastImageURL;
    private String streamingURL;
    private ItemsGroup mPlaylistGroup;
    private boolean skipPlayingItem = false;
    private boolean preparePlaylistInProgress = false;
    private int lastItemPlayedIndex = 0;
    private int mCircularImageSize = 0;
    private int mThumbImageSize = 0;
    private RefreshBroadcastReceiver mForceRefreshBroadcastReceiver = new RefreshBroadcastReceiver();
    private Toolbar mToolbar;

    /**
     * While true, requests to show menu items and the own-it button are ignored and toolbar sync
     * is skipped. Back press clears it.
     */
    private boolean sortModeStarted;

    // view holders
    private CollapsedPlayerControlsViewHolder collapsedPlayerHolder;
    private PlayerControlsViewHolder playerControlsHolder;
    private PlayerImageViewHolder playerImageViewHolder;
    private MenuItemViewHolder menuItemHolder;
    private PlaylistControllerViewHolder playlistControllerHolder;


    private void removeOfflineItem(final String itemId) {
        if (mPlaylistFragment == null) {
            return;
        }

        // Without the storage permission, it asks for it and retries the whole method once it is
        // granted. The dialog is shown only when the request is denied and the system will not
        // show a rationale.
        if (!PermissionsManager.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
                @Override
                public void OnRequestPermissionResult(boolean isAllowed) {
                    if (isAllowed)
                        removeOfflineItem(itemId);
                    else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            DialogHelper.getInstance(activity).setDialogType(7).show();
                        }
                    }
                }
            });
            return;
        }

        new CustomThread() {

            @Override
            protected void doInBackground() {
                // View mode 0 removes only the given item. Modes 2 and 3 remove every item of
                // their group. Other modes remove nothing, but the offline state is still synced
                // afterwards.
                if (mPlaylistFragment.getViewMode() == 0) {
                    if (mBaseItem != null) {
                        PlaylistDao.getInstance().removeOfflineItem(itemId);
                    }
                } else if (mPlaylistFragment.getViewMode() == 2) {
                    if (isPlaylistGroupValid(mPlaylistFragment.getCurrentPlaylist())) {
                        PlaylistDao.getInstance().removeOfflineItem(mPlaylistFragment.getCurrentPlaylist().getItems());
                    }
                } else if (mPlaylistFragment.getViewMode() == 3) {
                    if (isPlaylistGroupValid(mPlaylistGroup)) {
                        PlaylistDao.getInstance().removeOfflineItem(mPlaylistGroup.getItems());
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                syncDownloadOffline();
            }
        }.start();
    }

    private void startOfflineDownload(final BaseItem itemToDownload, final boolean singleItem) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                // This runs before any item is queued, in every branch.
                PlaylistDao.getInstance().addOfflinePlaylist();

                // singleItem takes priority over the view mode. Modes 0 and 3 both queue the items
                // of mPlaylistGroup.
                if (singleItem) {
                    List<BaseItem> offlineItems = new ArrayList<>();
                    offlineItems.add(itemToDownload);
                    startOfflineDownload(offlineItems);
                } else if (mPlaylistFragment.getViewMode() == 0) {
                    startOfflineDownload(mPlaylistGroup.getItems());
                } else if (mPlaylistFragment.getViewMode() == 3) {
                    startOfflineDownload(mPlaylistGroup.getItems());
                } else if (mPlaylistFragment.getViewMode() == 2) {
                    startOfflineDownload(mPlaylistFragment.getCurrentPlaylist().getItems());
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The indeterminate progress replaces the download button only when the queued
                // item is the one shown in view mode 0. The download service is bound in every
                // case.
                if (mPlaylistFragment != null && mPlaylistFragment.getViewMode() == 0 && itemToDownload != null && mBaseItem.getId().equals(itemToDownload.getId())) {
                    playlistControllerHolder.downloadOfflineProgress.setVisibility(View.VISIBLE);
                    playlistControllerHolder.downloadOfflineProgress.setIndeterminate(true);
                    playlistControllerHolder.downloadOffline.setVisibility(View.INVISIBLE);
                }

                Redemption.getInstance().bindDownloadManagerService();
            }
        }.start();
    }

    private void startOfflineDownload(List<BaseItem> itemsToDownload) {
        for (BaseItem item : itemsToDownload) {
            String itemId = item.getId();
            ListenOfflineStatus listenOfflineStatus = OfflineDownloader.getInstance().getDownloadStatus(itemId);
            // Items that cannot be stored offline, or are already DOWNLOADED or ON_DEVICE, are
            // skipped. Any other status, including QUEUED, is queued again. An empty list does
            // nothing.
            if (!UseType.isOfflineAble(item.getUseTypes()) || listenOfflineStatus == ListenOfflineStatus.DOWNLOADED || listenOfflineStatus == ListenOfflineStatus.ON_DEVICE)
                continue;
            PlaylistItem playlistItem = new PlaylistItem(item, "00000000-0000-0000-0000-000000000000");
            playlistItem.setItemType(2);
            playlistItem.setSynced(true);
            playlistItem.setItemOrder(0);
            item.setDownloadStatus(DownloadStatus.QUEUED);
            PlaylistDao.getInstance().addPlaylistItem(playlistItem);
            // The update only moves rows still in NORMAL status to QUEUED, so rows already in
            // another download status keep it. The id is escaped with sqlEscapeString because the
            // where clause is built by string concatenation.
            PlaylistDao.getInstance().updatePlaylistItem("download_status=" + DownloadStatus.QUEUED.id, "item_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(itemId)) + " AND download_status=" + DownloadStatus.NORMAL.id);
            OfflineDownloader.getInstance().updateDownloadStatus(itemId, ListenOfflineStatus.QUEUED);
        }
    }

    private void syncAudioControllers() {
        // Pause controls are synced only when the current streaming URL is the one playing.
        if (MediaPlayerUtils.getInstance().isPlaying(streamingURL)) {
            MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView)
                    .syncPauseView(playerControlsHolder.playerProgressView, streamingURL, skipPlayingItem);
        }
    }

    private void preparePlayingSong() {
        // Without an activity or a playlist fragment, nothing is prepared. Otherwise the order is
        // playlist view, collapsed controls, then images.
        if (activity == null || mPlaylistFragment == null) {
            return;
        }
        syncPlaylistView();
        setupCollapsedPlayerControls();
        initImageViewsBitmap();
    }

    private void setupCollapsedPlayerControls() {
        // All view work is skipped while serviceContext is set.
        if (serviceContext != null) {
            return;
        }
        if (collapsedPlayerHolder != null) {
            collapsedPlayerHolder.title.setText(UIUtils.validateExplicitContentSymbol(mBaseItem, -1));
            collapsedPlayerHolder.subTitle.setText(mBaseItem.getComposerName());
        }
        if (MediaPlayerUtils.getInstance().isPlaying(streamingURL) && playerControlsHolder != null) {
            MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView)
                    .syncPauseView(playerControlsHolder.playerProgressView, streamingURL, skipPlayingItem);
        }
    }

    private float lastSlideValue;
    private boolean isSlidingDown;

    private void setBottomSheetListener() {
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (sheetCallback != null)
                    sheetCallback.onStateChanged(bottomSheet, newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (sheetCallback != null) {
                    sheetCallback.onSlide(bottomSheet, slideOffset);
                }
                // isSlidingDown becomes true on the first decrease in offset. It is reset only
                // when the sheet settles fully collapsed (0) or fully expanded (1).
                if (lastSlideValue > slideOffset && !isSlidingDown) {
                    isSlidingDown = true;
                }
                lastSlideValue = slideOffset;

                if (mToolbar != null && mPlaylistFragment != null)
                    mToolbar.setVisibility(mPlaylistFragment.getViewMode() == 0 ? View.GONE : View.VISIBLE);

                // At offset 0 the toolbar is hidden whatever the view mode, overriding the line
                // above.
                if (slideOffset == 0.0f) {
                    isSlidingDown = false;
                    if (mToolbar != null)
                        mToolbar.setVisibility(View.GONE);
                }

                if (slideOffset == 1.0) {
                    syncToolbar();
                    isSlidingDown = false;
                    if (mToolbar != null && mPlaylistFragment != null)
                        mToolbar.setVisibility(mPlaylistFragment.getViewMode() == 0 ? View.GONE : View.VISIBLE);
                }

                // The collapsed player bar is visible only at exactly offset 0.
                collapsedPlayerHolder.itemView.setVisibility(slideOffset == 0.0f ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void initImageViewsBitmap() {
        if (serviceContext != null || playerImageViewHolder.circularImage == null) {
            return;
        }

        // The reload is skipped only when both URLs are non-empty and equal ignoring case. An
        // empty new URL always reloads.
        if (!TextUtils.isEmpty(mBaseItem.getImageURL()) && !TextUtils.isEmpty(lastImageURL) && lastImageURL.equalsIgnoreCase(mBaseItem.getImageURL())) {
            return;
        }
        // The URL is recorded before loading, so a repeated call with the same image is skipped
        // even while the first load is still running.
        lastImageURL = mBaseItem.getImageURL();

        loadCircularCenterImage(true);
    }

    private void loadCircularCenterImage(boolean inOfflineMode) {
        loadBlurredImage(inOfflineMode);

        if (inOfflineMode) {
            String circularImageURL = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL
                    , mCircularImageSize, mCircularImageSize, mBaseItem.getImageURL()), ImageQuality.LOW);
            // The current drawable is copied to the background view, so the old image stays
            // visible while the new one is created.
            playerImageViewHolder.circularImageBackground.setImageDrawable(playerImageViewHolder.circularImage.getDrawable());
            // The number passed here (1 for the circular image, 2 for the blurred one, 3 for the
            // thumb) is also used in generateUniqueId, which keeps the three image requests for
            // one item apart.
            PlaylistImage.getInstance().createImage(circularImageURL, mBaseItem.getImageURL(), mCircularImageSize, 1, generateUniqueId(mBaseItem.getId(), 1), MusicPlayerFragment.this);
        } else {
            // Picasso's into() must run on the main thread, so the online loads are posted to the
            // UI handler.
            mHandlerUI.post(new Runnable() {
                @Override
                public void run() {
                    playerImageViewHolder.circularImageBackground.setVisibility(View.GONE);
                    String circularImageURL = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL
                            , mCircularImageSize, mCircularImageSize, mBaseItem.getImageURL()), ImageQuality.LOW);

                    Redemption.getInstance().getPicassoClient().load(circularImageURL)
                            .transform(new TopRoundedCornerTransform(5, true))
                            .into(playerImageViewHolder.circularImage);
                }
            });
        }
    }

    private void loadThumbImage(boolean inOfflineMode) {
        String imageUrl = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, mThumbImageSize, mThumbImageSize, mBaseItem.getImageURL()), ImageQuality.LOW);

        if (inOfflineMode) {
            PlaylistImage.getInstance().createImage(imageUrl, mBaseItem.getImageURL(), mThumbImageSize, 3, generateUniqueId(mBaseItem.getId(), 3), MusicPlayerFragment.this);
        } else {
            mHandlerUI.post(new Runnable() {
                @Override
                public void run() {
                    Redemption.getInstance().getPicassoClient().load(imageUrl)
                            .transform(new CircularTransformation(mThumbImageSize / 2))
                            .into(playerImageViewHolder.thumbImage);
                }
            });
        }
    }

    private void loadBlurredImage(boolean inOfflineMode) {
        if (inOfflineMode) {
            // The blurred background is requested at thumb size, not circular size.
            String blurredImageBg = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                    mThumbImageSize, mThumbImageSize, mBaseItem.getImageURL());
            playerImageViewHolder.blurredImageBackground.setImageDrawable(playerImageViewHolder.blurredImage.getDrawable());
            PlaylistImage.getInstance().createImage(blurredImageBg, mBaseItem.getImageURL(), mThumbImageSize, 2, generateUniqueId(mBaseItem.getId(), 2), MusicPlayerFragment.this);
        } else {
            mHandlerUI.post(new Runnable() {
                @Override
                public void run() {
                    String blurredImageURL = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, mThumbImageSize, mThumbImageSize, mBaseItem.getImageURL()), ImageQuality.LOW);
                    Redemption.getInstance().getPicassoClient().load(blurredImageURL)
                            .transform(new BlurTransformation(activity, 5.0f, true))
                            .into(playerImageViewHolder.blurredImage);
                }
            });
        }
    }


    /**
     * Returns true only when the playlist cannot be dismissed and the view mode is 0, after
     * collapsing the sheet itself. Closing the playlist or switching to mode 1 both return false.
     */
    public boolean allowBackPressed() {
        if (mPlaylistFragment != null && mPlaylistFragment.canDismiss()) {
            mPlaylistFragment.cancelDataFetcher();
            mPlaylistFragment.setViewMode(0);
            setMenuItemVisibility(menuItemHolder.addToLibrary, false);
            mPlaylistFragment.setVisibility(View.GONE);
            syncPlaylistView();
            applyLayout();
        } else {
            if (mPlaylistFragment.getViewMode() == 0) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            }
            mPlaylistFragment.showPlayListMode(1);
            syncToolbar();
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // While the sheet is expanded, back is always consumed here. It only reaches super when
        // the sheet is in any other state.
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            if (allowBackPressed()) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            // Leaving sort mode restores the title container, hides the sort buttons and finishes
            // sorting with false.
            if (sortModeStarted) {
                sortModeStarted = false;
                getToolBarHolder().titleContainer.setVisibility(View.VISIBLE);
                getToolBarHolder().buttonContainer.setVisibility(View.GONE);
                syncPlaylistView();
                mPlaylistFragment.finishSortMode(false);
            }
            return true;
        }

        return super.onBackPressed();
    }

    public void setMenuItemVisibility(MenuItem menuItem, boolean isVisible) {
        // During sort mode, requests to show are ignored, while hiding is always applied.
        if (sortModeStarted && isVisible)
            return;
        menuItem.setVisible(isVisible);
    }

    public void setOwnItVisibility(View button, boolean isVisible) {
        // Same rule as setMenuItemVisibility: during sort mode only hiding is applied.
        if (sortModeStarted && isVisible)
            return;
        button.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void registerBroadcastReceiver() {
        // One receiver instance handles every action, so the single unregisterReceiver call below
        // removes all of them.
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "download_completed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "download_canceled");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.pause_playing_stream_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.prev_stream_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.next_stream_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "cancel_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "complete_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.delete_library");
    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterReceiver(mForceRefreshBroadcastReceiver);
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // exception is swallowed so teardown continues.
            activity.unregisterReceiver(mConnectivityReceiver);
        } catch (Exception exception) {
            //ignore unregister receiver exception
        }
    }

    @Override
    public void onPlayListItemPlayed(final ItemsGroup itemsGroup, final int itemIndex) {
        new CustomThread() {
            boolean isStreamAble;

            @Override
            protected void doInBackground() {
                // The group is rebuilt when either the id or the item count differs, so a group
                // with the same id but a changed size is still prepared again. itemIndex must be a
                // valid index into the prepared group, or get() throws.
                if (!mPlaylistGroup.getId().equals(itemsGroup.getId())
                        || mPlaylistGroup.getItemsCount() != itemsGroup.getItemsCount()) {
                    preparePlaylist(itemsGroup);
                }
                isStreamAble = UseType.isStreamAble(mPlaylistGroup.getItems().get(itemIndex));

                // For a non-streamable item mBaseItem stays unchanged and onPostExecute returns
                // early, so nothing plays. The in-progress flag is cleared in either case.
                if (isStreamAble)
                    mBaseItem = mPlaylistGroup.getItems().get(itemIndex);

                preparePlaylistInProgress = false;
            }

            @Override
            protected void onPostExecute() {
                if (!isStreamAble)
                    return;

                // The saved progress key is removed only when a streamable item is about to play.
                if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress")) {
                    SamPreferencesManager.getInstance().removeKey("extra_current_progress");
                }

                initShuffleAndRepeat();
                lastItemPlayedIndex = itemIndex;
                // The URL is cleared before preparePlayingSong, so its isPlaying check runs
                // against null rather than the previous item's stream.
                streamingURL = null;

                preparePlayingSong();
                playItem();
            }
        }.start();
    }

    @Override
    public void onPlayListSelected() {
        syncToolbar();
    }

    public void hideToolBarNavigationIcon() {
        // A null icon removes the navigation icon.
        mToolbar.setNavigationIcon(null);
    }

    public void syncToolbar() {
        // Does nothing during sort mode, including the call made when the sheet reaches full
        // expansion.
        if (sortModeStarted)
            return;
        setToolbarTitles();
        syncDownloadOffline();
        syncOwnIt();
    }
}
