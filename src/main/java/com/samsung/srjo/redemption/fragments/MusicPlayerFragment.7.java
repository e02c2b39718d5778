package com.samsung.srjo.redemption.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.LibraryViewType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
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
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.CollapsedPlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.MenuItemViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.ToolbarViewHolder;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayerFragment extends MusicPlayerFragmentBase implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        View. OnClickListener , com.google.android.a.a.a_2.a_3,
        PlayListInteractionCallBack, PlaylistDialogCallBack, PlaylistImageViewCallBack   {

    private PlayerControlsViewHolder playerControlsHolder;

    private CollapsedPlayerControlsViewHolder collapsedPlayerHolder;

    private MenuItemViewHolder menuItemHolder;

    private final List<Integer> shuffledItemsIndexes = new ArrayList<>();
    private SparseBooleanArray shuffledItemsPlayedIndexes = null;

    private BaseItem mBaseItem;

    private boolean sampleOnly = false;

    private boolean wasPlaying = false;

    private String streamingURL;

    private boolean skipPlayingItem = false;

    private boolean addToQueue = false;

    private StreamLayoutType streamLayoutType = StreamLayoutType.HOME;

    private int lastItemPlayedIndex = 0;

    private ToolbarViewHolder toolbarHolder;

    private ItemsGroup mPlaylistGroup;

    private long streamURLTime = 0;

    /**
     * Moves the queue one step, forward or back, and starts the chosen item. finished is true for
     * automatic advance after an item ends. Offline, items not stored on the device are skipped.
     */
    private void PlayNextPreviousSong(int playerButtonId, boolean finished) {
        if (!isPlaylistGroupValid(mPlaylistGroup)) {
            SamLogger.appendLog3("MusicPlayerFragment", "isPlaylistGroupValid()");
            return;
        }

        MediaPlayerUtils.getInstance().setPlayerViewProgress(0, 0, 0);

        // Drops the saved resume position so the new item starts at zero. handleOnPostGetUrl would
        // otherwise seek into it.
        if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress")) {
            SamPreferencesManager.getInstance().removeKey("extra_current_progress");
        }

        final boolean isPrevious = (playerButtonId == R.id.previous_full) || (playerButtonId == R.id.previous_compat);
        int index = isPrevious ? getPrevItemIndex() : getNextItemIndex(finished, null);

        SamLogger.appendLog3("MusicPlayerFragment", "PlayNextPreviousSong() called with: index = [" + index + "]");

        // The seek bar stays disabled until handleOnPostGetUrl gets a non-empty URL and enables it
        // again.
        if (playerControlsHolder != null && !finished) {
            playerControlsHolder.playerProgressView.enableSeekBar(false);
        }

        if (!Utilities.isConnected(getProperContext()) && index != -1) {
            if (!hasOfflineItem()) {
                UIUtils.showToast(getProperContext(), R.string.no_network_connection_toast);
                SamLogger.appendLog3("MusicPlayerFragment", "listenToConnectivityChange = true");
                // Only a user skip waits for the connection to return. Automatic advance just
                // stops here.
                if (!finished) {
                    listenToConnectivityChange = true;
                }
                return;
            }
            // An index past the end falls back to the first item.
            BaseItem baseItem = mPlaylistGroup.getItems().get(mPlaylistGroup.getItems().size() > index ? Math.max(index, 0) : 0);
            ListenOfflineStatus offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(baseItem.getId());

            // Offline: skip forward/backward until an item available on the device is found
            final Object[] playedItems = isAllItemsPlayed();
            // lastItemPlayedIndex is moved to each rejected index so the next lookup starts after
            // it. Without this, the same index would come back every time. The played snapshot is
            // taken once, before the loop.
            while (offlineStatus != ListenOfflineStatus.ON_DEVICE && offlineStatus != ListenOfflineStatus.DOWNLOADED) {
                lastItemPlayedIndex = index;
                index = isPrevious ? getPrevItemIndex() : getNextItemIndex(finished, playedItems);
                if (index == -1) {
                    break;
                }
                baseItem = mPlaylistGroup.getItems().get(mPlaylistGroup.getItems().size() > index ? index : 0);
                offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(baseItem.getId());
            }
            // The current player is released only when a stored item was found.
            if ((offlineStatus == ListenOfflineStatus.ON_DEVICE || offlineStatus == ListenOfflineStatus.DOWNLOADED)
                    && (playerControlsHolder != null && playerControlsHolder.playerProgressView != null)) {
                MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release(false);
                playerControlsHolder.playerProgressView.setCurrentDuration(0);
            }
        }

        if (MusicPlaybackService.sMusicService != null) {
            MusicPlaybackService.sMusicService.clearCurrentItemPath();
        }

        listenToConnectivityChange = false;

        // -1 means the end of the queue. With repeat off, playback stops and the views reset.
        if (index == -1 ) {
            SamLogger.appendLog3("MusicPlayerFragment", "PlayNextPreviousSong() called with: RepeatMode = [" + getRepeatMode() + "]");
            MusicPlaybackService.sMusicService.setStopBackgroundServiceOn();
            MusicPlaybackService.sMusicService.hideNotification();
            if (getRepeatMode() == 0) {
                if (playerControlsHolder != null) {
                    playerControlsHolder.playerProgressView.resetViews(false, true);
                }
                return;
            }
        }
        lastItemPlayedIndex = index;

        mBaseItem = mPlaylistGroup.getItems().get(mPlaylistGroup.getItems().size() > lastItemPlayedIndex ? lastItemPlayedIndex : 0);
        SamLogger.appendLog3("MusicPlayerFragment", "PlayNextPreviousSong() called with: Item id = [" + mBaseItem.getId() + " :: " + mBaseItem.getTitle() + " ]");

        // Items that can't be streamed are skipped by recursing. lastItemPlayedIndex has already
        // advanced, so each call moves one step further.
        if (!UseType.isStreamAble(mBaseItem)) {
            SamLogger.appendLog3("MusicPlayerFragment", "PlayNextPreviousSong() called with: !UseType.isStreamAble(...)");
            PlayNextPreviousSong(playerButtonId, finished);
            return;
        }

        if (mPlaylistFragment != null) {
            mPlaylistFragment.setCurrentPlayingItemId(mBaseItem.getId());
            mPlaylistFragment.scrollTo(lastItemPlayedIndex);
        }

        // Cleared so the previous item's URL isn't taken for the new one.
        streamingURL = null;

        preparePlayingSong();

        playItem();
    }

    public boolean hasOfflineItem() {
        for (BaseItem item : mPlaylistGroup.getItems()) {
            ListenOfflineStatus offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(item.getId());
            if (offlineStatus == ListenOfflineStatus.ON_DEVICE || offlineStatus == ListenOfflineStatus.DOWNLOADED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is prepared or played while items are only being added to the queue.
     */
    private void handleOnPostExecute() {
        if (!addToQueue) {
            prepareMusicPlayerViews();
            playItem();

            collapsedPlayerHolder.progressBar.setVisibility(View.GONE);

            setupCollapsedPlayerControls();
        }
    }

    /**
     * Runs once a stream URL lookup ends. An empty URL releases the player.
     */
    private void handleOnPostGetUrl() {
        if (!TextUtils.isEmpty(streamingURL)) {
            if (playerControlsHolder != null) {
                playerControlsHolder.playerProgressView.enableSeekBar(true);
                playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.GONE);
                collapsedPlayerHolder.ProgressBarCompat.setVisibility(View.GONE);
            }

            // The resume point comes from extra_current_progress when that key is present, else 0.
            long resumePoint = 0;
            if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress")) {
                resumePoint = SamPreferencesManager.getInstance().getLongValue("extra_current_progress", 0);
                playerControlsHolder.playerProgressView.setCurrentDuration(resumePoint);
            }

            // After a restore, playback starts again only if it was playing before.
            if (!fromRestore || wasPlaying) {
                if (!skipPlayingItem) {
                    MediaPlayerUtils.getInstance(activity, playerControlsHolder == null ? null : playerControlsHolder.playerProgressView)
                            .playPauseUri(mBaseItem, streamingURL, null
                                    , sampleOnly ? MusicItemType.SAMPLE : MusicItemType.STREAM
                                    , resumePoint);

                    // The key is consumed once playback starts, so later items begin at zero.
                    SamPreferencesManager.getInstance().removeKey("extra_current_progress");
                    if (playerControlsHolder != null) {
                        playerControlsHolder.playerProgressView.setCurrentDuration(resumePoint);
                    }

                    // Marks the item's position in the shuffle order as played. isAllItemsPlayed
                    // reads the marks by that position.
                    if (getShuffleMode() == 1 && shuffledItemsPlayedIndexes != null) {
                        shuffledItemsPlayedIndexes.put(shuffledItemsIndexes.indexOf(lastItemPlayedIndex), true);
                    }
                } else if (playerControlsHolder != null) {
                    playerControlsHolder.playerProgressView.enableSeekBar(true);
                    if (resumePoint != 0) {
                        playerControlsHolder.playerProgressView.setProgress(resumePoint, Long.parseLong(((MusicItem) mBaseItem).getLength()), 0, MusicItemType.STREAM);
                    }
                }
                setLastPlayedItem();
            }
            skipPlayingItem = false;
            if (playerControlsHolder != null) {
                MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).syncPauseView(playerControlsHolder.playerProgressView, streamingURL, skipPlayingItem);
                // If the player ends up paused, the current value is stored under
                // extra_current_progress, the key read above as the resume point.
                if (MediaPlayerUtils.isPaused()) {
                    MediaPlayerUtils.getInstance().onStartPlaying(null);
                    playerControlsHolder.playerProgressView.resetViews(true);
                    SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", MusicPlaybackService.sMusicService.getMediaPlayer().d());
                }

                streamURLTime = System.currentTimeMillis();
                skipPlayingItem = false;
            }
        } else {
            MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release();
        }

        // fromRestore applies to one URL result only.
        fromRestore = false;
    }

    // Stores the current queue as the fixed "last played" playlist
    private void setLastPlayedItem() {

        new CustomThread() {
            @Override
            protected void doInBackground() {
                if (mPlaylistGroup != null && mPlaylistGroup.getItems() != null && !mPlaylistGroup.getItems().isEmpty()) {
                    final ItemsGroup itemsGroup = mPlaylistGroup.clone();

                    // Items are deleted before the playlist row, and both are rewritten, so only
                    // one queue exists under the fixed id.
                    SyncDao.getInstance().deleteItem("tbl_playlist_item_info", "playlist_id='11111111-1111-1111-1111-111111111111'");
                    SyncDao.getInstance().deleteItem("tbl_playlist_info", "playlist_id='11111111-1111-1111-1111-111111111111'");

                    final Playlist newPlaylist = new Playlist();
                    newPlaylist.setType(1);
                    newPlaylist.setName(itemsGroup.getTitle());
                    newPlaylist.setPrice(itemsGroup.getPrice());
                    newPlaylist.setCurrency(itemsGroup.getCurrency());
                    newPlaylist.setPlaylistId("11111111-1111-1111-1111-111111111111");
                    newPlaylist.setItemType(ItemType.ITEM);
                    newPlaylist.setLastPlayedItemId(mBaseItem.getId());
                    PlaylistDao.getInstance().addPlaylist(newPlaylist);

                    final List<ContentValues> list = new ArrayList<>();

                    for (final BaseItem item : itemsGroup.getItems()) {
                        PlaylistItem playlistItem = new PlaylistItem(item, "11111111-1111-1111-1111-111111111111");
                        // Encryption fields are set only on the entry of the current item.
                        if (mBaseItem.getId().equals(playlistItem.getItemId())) {
                            playlistItem.setEncryptionIV(mBaseItem.getEncryptionIV());
                            playlistItem.setEncryptionKey(mBaseItem.getEncryptionKey());
                            playlistItem.setEncryptionUUID(mBaseItem.getEncryptionUUID());
                        }
                        playlistItem.setPlayListId(newPlaylist.getPlaylistId());
                        playlistItem.setItemType(1);
                        list.add(playlistItem.getContentValues());
                    }

                    if (!list.isEmpty()) {
                        SyncDao.getInstance().addItemMultiple("tbl_playlist_item_info", list);
                    }
                }
            }

        }.start();

    }

    /**
     * In shuffle mode, lastItemPlayedIndex holds an item index. This turns it into its position in
     * the shuffle order, or returns the raw index when it isn't in that order.
     */
    private int getLastItemPlayedIndex() {
        if (getShuffleMode() == 1) {
            final int lastPlayed = shuffledItemsIndexes.indexOf(lastItemPlayedIndex);
            return lastPlayed < 0 ? lastItemPlayedIndex : lastPlayed;
        }
        return lastItemPlayedIndex;
    }

    /**
     * Returns an item index, or -1 when playback should stop. playedItems may be passed to reuse
     * an earlier isAllItemsPlayed result.
     */
    private int getNextItemIndex(boolean finished, Object[] playedItems) {
        int nextItemIndex = getLastItemPlayedIndex() + 1;

        if (playedItems == null) {
            playedItems = isAllItemsPlayed();
        }

        final boolean allListIsPlayed = (Boolean) playedItems[0];

        // With repeat off, a user skip after everything was played stops.
        if (allListIsPlayed && (getRepeatMode() == 0) && !finished) {
            SamLogger.appendLog3("MusicPlayerFragment", "getNextItemIndex() called with: return = [-1]");
            return -1;
        } else if (!finished && (nextItemIndex >= shuffledItemsIndexes.size()) && getRepeatMode() == 0) {
            if (allListIsPlayed) {
                SamLogger.appendLog3("MusicPlayerFragment", "getNextItemIndex() called with: allListIsPlayed return = [-1]");
                return -1;
            } else if (getShuffleMode() == 0 && nextItemIndex >= shuffledItemsIndexes.size()) {
                SamLogger.appendLog3("MusicPlayerFragment", "getNextItemIndex() called with: PLAY_MODE_SHUFFLE_OFF return = [-1]");
                return -1;
            } else {
                // Shuffle on and past the end: jump to the first unplayed position.
                nextItemIndex = (Integer) playedItems[1];
            }
        }

        // Wraps around. Example: 5 items, last index 4 → 5 % 5 = 0, back to the first item.
        if (getShuffleMode() == 0) {
            nextItemIndex = nextItemIndex % mPlaylistGroup.getItemsCount();
        } else {
            nextItemIndex = nextItemIndex % shuffledItemsIndexes.size();
        }

        // Maps a shuffle position back to an item index.
        if (getShuffleMode() == 1) {
            nextItemIndex = shuffledItemsIndexes.get(nextItemIndex);
        }

        return nextItemIndex;
    }

    // Returns {true} when every item was played, else {false, index of the first item still to play}
    private Object[] isAllItemsPlayed() {
        if (shuffledItemsPlayedIndexes == null) {
            SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : shuffledItemsPlayedIndexes == null");
            return new Object[]{false, 0};
        }
        final int count = shuffledItemsIndexes.size();

        SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called :: shuffledItemsIndexes size :" + count);
        int index = -1;

        for (int i = 0; i < count; i++) {
            if (!shuffledItemsPlayedIndexes.get(i)) {
                // Online, the first unplayed position wins. Offline, the first unplayed position
                // stored on the device wins.
                if (Utilities.isConnected(activity)) {
                    SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : else Object[]{ false, i }");
                    return new Object[]{false, i};
                }
                if (index == -1) {
                    index = i;
                }
                SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : !Utilities.isConnected");

                String itemID =  mPlaylistGroup.getItems().get(shuffledItemsIndexes.get(i)).getId();
                final ListenOfflineStatus mediaOfflineStatus = OfflineDownloader.getInstance().getDownloadStatus(itemID);
                if (mediaOfflineStatus == ListenOfflineStatus.DOWNLOADED || mediaOfflineStatus == ListenOfflineStatus.ON_DEVICE) {
                    SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : else Object[]{ false, i }");
                    return new Object[]{false, i};
                }
            }
        }

        // Offline with no stored unplayed item: the result is the first unplayed position, or -1
        // if none.
        if (!Utilities.isConnected(activity)) {
            SamLogger.appendLog3("MusicPlayerFragment", "!Utilities.isConnected(activity, true)");
            return new Object[]{false, index};
        }

        SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : Object[]{ true }");
        return new Object[]{true};
    }

    /**
     * Always wraps, whatever the repeat mode. Example: position 0 in 5 → -1 + 5 = 4.
     */
    private int getPrevItemIndex() {
        int prevItemIndex = getLastItemPlayedIndex() - 1;

        if (prevItemIndex < 0) {
            prevItemIndex += shuffledItemsIndexes.size();
        }

        prevItemIndex %= shuffledItemsIndexes.size();

        if (getShuffleMode() == 1) {
            prevItemIndex = shuffledItemsIndexes.get(prevItemIndex);
        }

        return prevItemIndex;
    }

    public void sendNotifyAction() {
        // Sent 500 ms later on the UI handler.
        mHandlerUI.postDelayed(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putInt("param_id", LibraryType.PLAYLIST.id);
                AppBroadcastManager.getInstance().sendBroadcast("notify_library", bundle);
            }
        }, 500);
    }

    /**
     * A GROUP is always locked. An ITEM is locked only in the GROUP stream layout.
     */
    private boolean isLockedItemGroup(final ItemsGroup itemsGroup) {
        if (itemsGroup.getItemTypeEnum() == ItemType.GROUP) {
            return true;
        }
        return streamLayoutType == StreamLayoutType.GROUP && itemsGroup.getItemTypeEnum() == ItemType.ITEM;
    }

    /**
     * View mode 0 gives an item caption. Mode 2 gives the current playlist's item count, mode 3
     * the queue's item count. Anything else gives null.
     */
    private String getPrice() {
        if (mPlaylistFragment.getViewMode() == 0) {
            if (UseType.isAlbumOnly(mBaseItem.getUseTypes())) {
                return getString(R.string.download_state_caption_album_only);
            }
            if (!UseType.isDownloadable(mBaseItem.getUseTypes())) {
                return getString(R.string.download_state_caption_listen_only);
            }
        } else if (mPlaylistFragment.getViewMode() == 2) {
            if (isPlaylistGroupValid(mPlaylistFragment.getCurrentPlaylist())) {
                final int itemsCount = mPlaylistFragment.getCurrentPlaylist().getItemsCount();
                return Utilities.StringFormatter.applyNewNumberFormatter(activity, itemsCount, StoreType.MUSIC, ItemType.ITEM);
            }
        } else if (mPlaylistFragment.getViewMode() == 3) {
            if (isPlaylistGroupValid(mPlaylistGroup)) {
                final int itemsCount = mPlaylistGroup.getItemsCount();
                return Utilities.StringFormatter.applyNewNumberFormatter(activity, itemsCount, StoreType.MUSIC, ItemType.ITEM);
            }
        }

        return null;
    }

    private void handlePriceView() {
        if (!Redemption.getInstance().isSubscribed()) {
            toolbarHolder.price.setVisibility(View.GONE);
        } else {
            String price = getPrice();
            // Only mode 0 hides an empty caption. Other modes show the text even when null.
            if (mPlaylistFragment.getViewMode() == 0 && TextUtils.isEmpty(price)) {
                toolbarHolder.price.setVisibility(View.GONE);
            } else {
                toolbarHolder.price.setVisibility(View.VISIBLE);
                toolbarHolder.price.setText(price);
            }
        }
    }

    private boolean listenToConnectivityChange;
    private boolean fromRestore;

    public void setServiceContext(Context context) {
        serviceContext = context;
    }

    @Override
    public void onAddToExistPlaylist(BaseItem baseItem, String id) {

        // Items are added to an existing playlist only in view mode 0.
        if (mPlaylistFragment.getViewMode() == 0) {

            PlaylistItem playlistItem;
            playlistItem = new PlaylistItem(baseItem, id);
            playlistItem.setDownloadStatus(PlaylistDao.getInstance().getItemDownloadStatus(playlistItem.getItemId()));

            // The new entry takes order 0.
            playlistItem.setItemOrder(0);

            // The toast and locked status update follow only a successful insert. The thumbnail
            // and refresh broadcast run either way.
            if (PlaylistDao.getInstance().addPlaylistItem(playlistItem) != -1) {
                UIUtils.showToast(activity, R.string.playlist_add_success_message);
                PlaylistDao.getInstance().updatePlaylistLockedStatus(id);
            }

            PlaylistDao.getInstance().createPlaylistThumb(playlistItem.getPlayListId(), true);

            Bundle bundle = new Bundle();
            bundle.putInt("param_id", LibraryViewType.FOLLOWED_PLAYLIST.id);
            AppBroadcastManager.getInstance().sendBroadcast("refresh_downloader", bundle);
        }
    }

    @Override
    public void onCreateNewPlaylist(BaseItem baseItem, String playlistName, boolean fromLongAction, boolean showPlaylistDialog) {

        // The playlist is added in both cases. The dialog of type 4 is shown afterwards only when
        // asked for.
        if (showPlaylistDialog) {
            addPlayListToDao(baseItem, playlistName, fromLongAction);
            DialogHelper.getInstance(activity).setBaseItem(baseItem)
                    .setPlaylistCallback(this)
                    .setDialogType(4)
                    .setViewMode(mPlaylistFragment.getViewMode())
                    .setItemsGroup(mPlaylistGroup)
                    .show();
        } else {
            addPlayListToDao(baseItem, playlistName, fromLongAction);
        }
    }

    @Override
    public void onRemoveOfflineItem(String baseItem) {
        removeOfflineItem(baseItem);
    }

    @Override
    public void onCancelDialog(int dialog) {

        // Cancelling dialog 5 syncs offline download. Cancelling dialog 4 resets the
        // listen-offline progress view.
        if(dialog == 5) {
            syncDownloadOffline();
        } else if(dialog == 4) {
            animateRoundedProgressView(false, menuItemHolder.downloadOffline, R.id.listen_offline);
        }
    }
}
