package com.samsung.srjo.redemption.fragments;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LibraryViewType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.interfaces.OnErrorListener;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.MenuItemViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerRelativeViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerTitleViewHolder;
import com.samsung.srjo.redemption.wrappers.PlaylistControllerViewHolder;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Player screen. Most behaviour branches on mPlaylistFragment.getViewMode(): 0 shows the player
 * with its title area, and other values show the playlist list. Mode 2 works from the current
 * playlist and mode 3 from mPlaylistGroup.
 */
public class MusicPlayerFragment extends MusicPlayerFragmentBase implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnClickListener, com.google.android.a.a.a_2.a_3, PlayListInteractionCallBack,
        PlaylistDialogCallBack, PlaylistImageViewCallBack {

    private boolean sortModeStarted;

    private BaseItem mBaseItem;

    private MenuItemViewHolder menuItemHolder;

    private PlayerControlsViewHolder playerControlsHolder;

    private PlaylistControllerViewHolder playlistControllerHolder;

    private PlayerTitleViewHolder playerTitleViewHolder;

    private PlayerRelativeViewHolder relativeViewHolder;

    private RefreshBroadcastReceiver mForceRefreshBroadcastReceiver = new RefreshBroadcastReceiver();

    private Toolbar mToolbar;

    private Drawable mBackArrowMaterial;

    private Drawable mShuffleOvalDrawable;

    private Drawable mRepeatOvalDrawable;

    private ItemsGroup mPlaylistGroup;

    private GroupInfoFetcher groupInfoFetcher;

    /**
     * Compared with the current default language in onDestroy to detect a locale change.
     */
    private String recentLocaleLanguage;

    /**
     * Needs WRITE_EXTERNAL_STORAGE first. If it is missing, the method requests it and returns,
     * then calls itself again once the permission is granted.
     */
    private void startLibraryDownload() {
        if (!PermissionsManager.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
                @Override
                public void OnRequestPermissionResult(boolean isGranted) {
                    if (isGranted)
                        startLibraryDownload();
                    else {
                        // After a denial, a false rationale means the system will not ask again,
                        // so the app's own dialog type 7 is the only prompt left.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            DialogHelper.getInstance(activity).setDialogType(7).show();
                    }
                }
            });
            return;
        }

        // Without a connection, or with mobile-network downloading disallowed, nothing happens
        // here.
        if (Utilities.isConnected(activity, true) && Utilities.isAllowMobileNetworkDownloading(activity)) {
            RoundedProgressView roundedProgressView;
            OnErrorListener errorListener = new OnErrorListener() {
                @Override
                public void onError(int errorCode) {
                    // Every error code shows the already-downloaded message and stops the spinner
                    // on the view that matches the mode.
                    UIUtils.showToast(getContext(), R.string.msg_already_downloaded);
                    if (mPlaylistFragment.getViewMode() == 0) {
                        animateRoundedProgressView(false, playerTitleViewHolder.ownIt, R.id.download);
                    } else {
                        animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                    if (mPlaylistFragment.getViewMode() == 0) {
                        animateRoundedProgressView(false, playerTitleViewHolder.ownIt, R.id.download);
                    } else {
                        animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                    }
                }
            };
            // The spinner runs on the title area in mode 0 and on the menu otherwise. The
            // listeners above stop it on that same view.
            if (mPlaylistFragment.getViewMode() == 0) {
                roundedProgressView = animateRoundedProgressView(true, playerTitleViewHolder.ownIt, R.id.download);
            } else {
                roundedProgressView = animateRoundedProgressView(true, menuItemHolder.ownIt, R.id.download);
            }
            // In mode 0 an album-only item is bought as a GROUP using the item itself. The offline
            // button is then disabled and dimmed.
            if (UseType.isAlbumOnly(mBaseItem.getUseTypes()) && mPlaylistFragment.getViewMode() == 0) {
                SamIapManager.getInstance().setButtonAction(mBaseItem, ItemType.GROUP, roundedProgressView, activity, true, errorListener, cancelListener);
                playlistControllerHolder.downloadOffline.setEnabled(false);
                playlistControllerHolder.downloadOffline.setAlpha(0.5F);
            } else {
                // Mode 2 builds a group item from the first playlist entry. Its id is the group
                // id, so the purchase targets the whole group. A missing or empty playlist returns
                // without a purchase.
                if (mPlaylistFragment.getViewMode() == 2) {
                    MusicItem newItem = (MusicItem) Utilities.getBaseItemFromMediaType(MediaType.AUDIO);
                    if (mPlaylistFragment.getCurrentPlaylist() == null || mPlaylistFragment.getCurrentPlaylist().getItems() == null || mPlaylistFragment.getCurrentPlaylist().getItems().isEmpty())
                        return;

                    BaseItem baseItem = mPlaylistFragment.getCurrentPlaylist().getItems().get(0);
                    newItem.setId(baseItem.getGroupId());
                    newItem.setGroupId(baseItem.getGroupId());
                    newItem.setImageURL(baseItem.getImageURL());
                    newItem.setPaid(baseItem.isPaid());
                    newItem.setComposerName(baseItem.getComposerName());
                    // The count comes from the loaded list size here, while mode 3 uses
                    // getItemsCount().
                    newItem.setItemsCount(mPlaylistFragment.getCurrentPlaylist().getItems().size());
                    newItem.setTitle(baseItem.getGroupName());
                    // Price and currency are set only when non-empty. Otherwise the new item keeps
                    // whatever getBaseItemFromMediaType gave it.
                    if (!TextUtils.isEmpty(mPlaylistFragment.getCurrentPlaylist().getPrice())) {
                        newItem.setPrice(mPlaylistFragment.getCurrentPlaylist().getPrice());
                    }

                    if (!TextUtils.isEmpty(mPlaylistFragment.getCurrentPlaylist().getCurrency())) {
                        newItem.setCurrency(mPlaylistFragment.getCurrentPlaylist().getCurrency());
                    }

                    SamIapManager.getInstance().setButtonAction(newItem, ItemType.GROUP, roundedProgressView, activity, true, errorListener, cancelListener);
                } else if (mPlaylistFragment.getViewMode() == 3) {
                    // Mode 3 does the same from mPlaylistGroup and returns when it holds no items.
                    MusicItem newItem = (MusicItem) Utilities.getBaseItemFromMediaType(MediaType.AUDIO);
                    if (mPlaylistGroup == null || mPlaylistGroup.getItems() == null || mPlaylistGroup.getItems().isEmpty())
                        return;

                    BaseItem baseItem = mPlaylistGroup.getItems().get(0);
                    newItem.setId(baseItem.getGroupId());
                    newItem.setGroupId(baseItem.getGroupId());
                    newItem.setImageURL(baseItem.getImageURL());
                    newItem.setPaid(baseItem.isPaid());
                    newItem.setComposerName(baseItem.getComposerName());
                    newItem.setItemsCount(mPlaylistGroup.getItemsCount());
                    newItem.setTitle(baseItem.getGroupName());
                    if (!TextUtils.isEmpty(mPlaylistGroup.getPrice())) {
                        newItem.setPrice(mPlaylistGroup.getPrice());
                    }
                    if (!TextUtils.isEmpty(mPlaylistGroup.getCurrency())) {
                        newItem.setCurrency(mPlaylistGroup.getCurrency());
                    }
                    SamIapManager.getInstance().setButtonAction(newItem, ItemType.GROUP, roundedProgressView, activity, true, errorListener, cancelListener);
                } else {
                    // Any other mode buys the single item as an ITEM.
                    SamIapManager.getInstance().setButtonAction(mBaseItem, ItemType.ITEM, roundedProgressView, activity, true, errorListener, cancelListener);
                    playlistControllerHolder.downloadOffline.setEnabled(false);
                    playlistControllerHolder.downloadOffline.setAlpha(0.5F);
                }
            }
            return;
        }
    }

    private void initShuffleAndRepeat() {
        // mutate() gives each button its own drawable state, so later alpha and tint changes do
        // not spread to other users of the same drawable.
        playerControlsHolder.shuffle.setBackground(mShuffleOvalDrawable.mutate());
        playerControlsHolder.repeat.setBackground(mRepeatOvalDrawable.mutate());

        setupShuffleMode(MusicPlayerFragmentBase.getShuffleMode());
        playerControlsHolder.shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int shuffleMode = MusicPlayerFragmentBase.getShuffleMode();
                setupShuffleMode(shuffleMode == 0 ? 1 : 0);
                // The logged value is the shuffle mode before the toggle, while the repeat handler
                // logs the new mode.
                ActionHelper.add(activity, mPlaylistGroup, "shuffle mode: " + shuffleMode, Scope.MUSIC_PLAYER);
            }
        });

        setupRepeatMode(getRepeatMode());
        playerControlsHolder.repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int repeatMode = getRepeatMode();
                // cycles off -> all -> one -> off
                int newMode = repeatMode == 0 ? 1
                        : repeatMode == 1 ? 2 : 0;
                setupRepeatMode(newMode);
                ActionHelper.add(activity, mPlaylistGroup, "repeat mode: " + newMode, Scope.MUSIC_PLAYER);
            }
        });
    }

    /**
     * 1 is repeat all and 2 is repeat one. Any other value is shown as off and dimmed to half
     * alpha. Every call persists the mode under "repeat_mode_key", including the initial setup.
     */
    private void setupRepeatMode(int mode) {
        playerControlsHolder.repeat.setAlpha(1.0F);
        playerControlsHolder.repeatText.setAlpha(1.0F);
        if (mode == 1) {
            playerControlsHolder.repeatText.setText(R.string.repeat_on_title);
            TintDrawable.Builder builder = new TintDrawable.Builder(R.drawable.ic_repeat);
            playerControlsHolder.repeat.setImageDrawable(builder.build());
        } else if (mode == 2) {
            playerControlsHolder.repeatText.setText(R.string.repeat_once_title);
            TintDrawable.Builder builder = new TintDrawable.Builder(R.drawable.ic_repeat_one);
            playerControlsHolder.repeat.setImageDrawable(builder.build());
        } else {
            playerControlsHolder.repeat.setAlpha(0.5F);
            playerControlsHolder.repeatText.setAlpha(0.5F);
            playerControlsHolder.repeatText.setText(R.string.repeat_off_title);
            TintDrawable.Builder builder = new TintDrawable.Builder(R.drawable.ic_repeat);
            playerControlsHolder.repeat.setImageDrawable(builder.build());
        }
        SamPreferencesManager.getInstance().setIntValueForKey("repeat_mode_key", mode);
    }

    /**
     * 1 is on; any other value is off and dimmed. The mode is persisted under "shuffle_mode_key"
     * on every call.
     */
    private void setupShuffleMode(int mode) {
        if (mode == 1) {
            playerControlsHolder.shuffle.setAlpha(1.0F);
            playerControlsHolder.shuffleText.setAlpha(1.0F);
            playerControlsHolder.shuffleText.setText(R.string.shuffle_on_title);
        } else {
            playerControlsHolder.shuffle.setAlpha(0.5F);
            playerControlsHolder.shuffleText.setAlpha(0.5F);
            playerControlsHolder.shuffleText.setText(R.string.shuffle_off_title);
        }
        SamPreferencesManager.getInstance().setIntValueForKey("shuffle_mode_key", mode);
    }

    /**
     * Stores the current group back into the arguments so the screen can be rebuilt from it. This
     * only happens when notifications are enabled, a group and the playback service exist, there
     * are arguments, and the activity is not being dismissed. destroyImpl runs last in every case.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterRefreshBroadcastReceiver();
        if (new SamNotificationManager(activity).areNotificationsEnabled() && mPlaylistGroup != null && MusicPlaybackService.sMusicService != null && getArguments() != null && !activity.isDismissing()) {
            getArguments().remove("param_group");
            getArguments().putParcelable("param_group", mPlaylistGroup);
            // The language is compared with the one recorded in recentLocaleLanguage, so a locale
            // switch counts as a recreation, the same way Utils.isChanging does.
            boolean isLanguageChanged = !Locale.getDefault().getLanguage().equals(recentLocaleLanguage);
            // Exit data is prepared only for a real exit, not when a theme or language change is
            // recreating the screen.
            if (MusicPlaybackService.sMusicService != null && !Utils.isChanging && !isLanguageChanged)
                MusicPlaybackService.sMusicService.prepareApplicationExitData(getArguments(), mPlaylistGroup);

            if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                // skip_playing_item is true only when something is playing and the screen is being
                // recreated.
                getArguments().putBoolean("skip_playing_item", MusicPlaybackService.sMusicService.getMediaPlayer().j() && (Utils.isChanging || isLanguageChanged));
                if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                    getArguments().putBoolean("skip_playing_item", MusicPlaybackService.sMusicService.getMediaPlayer().j() && (Utils.isChanging || isLanguageChanged));
                    getArguments().putBoolean("extra_param_is_playing", MusicPlaybackService.sMusicService.getMediaPlayer().j());
                } else if (isLanguageChanged) {
                    getArguments().putBoolean("extra_param_is_playing", false);
                }
                // Resets the shared flag so the next destroy is not taken for a theme change. It
                // is reset only on this branch.
                Utils.isChanging = false;
            } else {
                // With no media player, the player utilities tied to the progress view are
                // released.
                MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release(true);
            }
        }
        destroyImpl();
    }

    /**
     * Stops the group fetcher and drops references to the activity and the playlist fragment. Any
     * later call that touches activity or mPlaylistFragment will throw.
     */
    public void destroyImpl() {
        Utilities.killTask(groupInfoFetcher);
        mForceRefreshBroadcastReceiver = null;
        activity = null;
        mPlaylistFragment = null;
    }

    /**
     * Does nothing while sort mode is active. Mode 0 hides the list and toolbar and shows the full
     * player. Other modes show the list under a coloured toolbar with a back arrow.
     */
    public void syncPlaylistView() {
        if (sortModeStarted) return;
        mPlaylistFragment.setVisibility(mPlaylistFragment.getViewMode() == 0 ? View.GONE : View.VISIBLE);
        if (mPlaylistFragment.getViewMode() == 0) {
            mToolbar.setBackgroundColor(Color.TRANSPARENT);
            mToolbar.setNavigationIcon(null);
            mToolbar.setVisibility(View.GONE);
            relativeViewHolder.fileControllerContainer.setVisibility(View.VISIBLE);
            relativeViewHolder.imageContainer.setVisibility(View.VISIBLE);
            relativeViewHolder.separator1.setVisibility(View.VISIBLE);
            relativeViewHolder.fileControllerContainer.setVisibility(View.VISIBLE);
            relativeViewHolder.separator2.setVisibility(View.VISIBLE);
            relativeViewHolder.playerControllerContainer.setVisibility(View.VISIBLE);
            relativeViewHolder.playerTitlesContainer.setVisibility(View.VISIBLE);
        } else {
            mToolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.text4_color));
            mToolbar.setNavigationIcon(mBackArrowMaterial);
            relativeViewHolder.imageContainer.setVisibility(View.GONE);
            relativeViewHolder.separator1.setVisibility(View.GONE);
            relativeViewHolder.fileControllerContainer.setVisibility(View.GONE);
            relativeViewHolder.separator2.setVisibility(View.GONE);
            relativeViewHolder.playerTitlesContainer.setVisibility(View.GONE);
            // In landscape the player controls are hidden too, leaving the list in the remaining
            // space.
            if (UIUtils.isLandscape()) {
                relativeViewHolder.playerControllerContainer.setVisibility(View.GONE);
            } else {
                relativeViewHolder.playerControllerContainer.setVisibility(View.VISIBLE);
            }
        }
        syncToolbar();
    }

    /**
     * The parameters shadow the fields of the same name, so the passed values are the ones
     * checked. The toggle can only show while connected and in view mode 3 or 0.
     */
    private boolean showOfflineToggle(ItemsGroup mPlaylistGroup, BaseItem mBaseItem) {
        boolean isAvailable = Utilities.isConnected(activity)
                && (mPlaylistFragment.getViewMode() == 3 || mPlaylistFragment.getViewMode() == 0);
        if (!isAvailable)
            return false;
        if (mPlaylistFragment.getViewMode() == 3) {
            if (!mPlaylistGroup.hasOfflineItem() || (mPlaylistGroup.isLocked() && !UseType.isOfflineAble(mPlaylistGroup.getUseTypes()))) {
                return false;
            }

            // The map is expected to hold a count for each of the three statuses summed below.
            Map<DownloadStatus, Integer> statusCountMap = PlaylistDao.getInstance().checkPlaylistDownloadStatus(mPlaylistGroup.getItems());
            // The toggle shows while some items are not yet handled. Example: 10 items with 4
            // downloaded, 2 queued and 0 downloading gives 6, which is not 10, so it shows. With
            // 10 handled it hides.
            isAvailable = (statusCountMap.get(DownloadStatus.QUEUED) + statusCountMap.get(DownloadStatus.DOWNLOADED) + statusCountMap.get(DownloadStatus.DOWNLOADING)) != mPlaylistGroup.getItemsCount();
        } else if (mPlaylistFragment.getViewMode() == 0) {
            if (!UseType.isOfflineAble(mBaseItem.getUseTypes()))
                return false;
            // A single item offers the toggle only when its offline status is still NORMAL.
            isAvailable &= OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId()) == ListenOfflineStatus.NORMAL;
        }
        return isAvailable;
    }

    /**
     * Runs on a CustomThread, so the database work stays off the caller's thread. The refresh in
     * onPostExecute runs whether the insert succeeded or failed.
     */
    private void addPlayListToDao(final BaseItem selectedItem, final String playListName, final boolean isLocked) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                int dupCount = PlaylistDao.getInstance().getDuplicateCount(playListName);

                // Example: "Jazz" with a duplicate count of 2 is shown as "Jazz (2)". The stored
                // name keeps the unsuffixed text.
                String displayName = dupCount > 0 ? playListName + " (" + dupCount + ")" : playListName;

                List<ContentValues> soonTobeAddedItems = new ArrayList<>();
                Playlist mPlaylist = new Playlist();
                mPlaylist.setName(playListName);
                mPlaylist.setDisplayName(displayName);
                mPlaylist.setLocked(isLocked);
                mPlaylist.setComposerName(mPlaylistGroup.getComposerName());
                // Group view: a locked playlist keeps the group name, the GROUP item type and a
                // hash of the added item ids. An unlocked one leaves the name and hash empty.
                if (mPlaylistFragment.getViewMode() == 3) {
                    mPlaylist.setGroupName(isLocked ? mPlaylistGroup.getTitle() : "");
                    mPlaylist.setPrice(mPlaylistGroup.getPrice());
                    mPlaylist.setCurrency(mPlaylistGroup.getCurrency());
                    mPlaylist.setUseTypes(mPlaylistGroup.getUseTypes());
                    mPlaylist.setItemType(isLocked ? ItemType.GROUP : mPlaylistGroup.getItemTypeEnum());
                    mPlaylist.setPlaylistImage(mPlaylistGroup.getImageURL());

                    List<String> itemIdList = new ArrayList<>();
                    int order = 1;
                    for (BaseItem item : mPlaylistGroup.getItems()) {
                        // Only streamable items are copied. The order stays consecutive from 1
                        // even when items are skipped.
                        if (!UseType.isStreamAble(item))
                            continue;
                        itemIdList.add(item.getId());
                        PlaylistItem playlistItem = new PlaylistItem(item, mPlaylist.getPlaylistId());
                        playlistItem.setDownloadStatus(OfflineDownloader.getInstance().getItemDownloadStatus(playlistItem.getItemId()));
                        playlistItem.setItemOrder(order);
                        soonTobeAddedItems.add(playlistItem.getContentValues());
                        order++;
                    }
                    mPlaylist.setItemHash(isLocked ? Playlist.getItemHash(itemIdList) : "");
                } else if (mPlaylistFragment.getViewMode() == 0) {
                    mPlaylist.setUseType(UseType.PERMANENT_DOWNLOAD);
                    mPlaylist.setUseType(UseType.CONDITIONAL_DOWNLOAD);
                    mPlaylist.setUseType(UseType.STREAM);
                    mPlaylist.setLastPlayedItemId(selectedItem.getId());

                    PlaylistItem playlistItem = new PlaylistItem(selectedItem, mPlaylist.getPlaylistId());
                    playlistItem.setItemOrder(0);
                    playlistItem.setDownloadStatus(PlaylistDao.getInstance().getItemDownloadStatus(playlistItem.getItemId()));
                    soonTobeAddedItems.add(playlistItem.getContentValues());
                }

                long playListId = PlaylistDao.getInstance().addPlaylist(mPlaylist);
                // -1 marks a failed insert. No items are written in that case.
                if (playListId == -1L)
                    UIUtils.showToast(activity, R.string.failed_word);
                else {
                    // In view modes other than 0 and 3 the list stays empty, so only the playlist
                    // row is added.
                    if (!soonTobeAddedItems.isEmpty()) {
                        SyncDao.getInstance().addItemMultiple("tbl_playlist_item_info", soonTobeAddedItems);
                    }
                    UIUtils.showToast(activity, R.string.playlist_add_success_message);
                }
            }

            @Override
            protected void onPostExecute() {
                syncDownloadOffline();
                Bundle args = new Bundle();
                args.putInt("param_id", LibraryViewType.FOLLOWED_PLAYLIST.id);
                AppBroadcastManager.getInstance().sendBroadcast("refresh_downloader", args);
            }
        }.start();
    }
}
