package com.samsung.srjo.redemption.fragments;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.wrappers.MenuItemViewHolder;
import com.samsung.srjo.redemption.wrappers.PlaylistControllerViewHolder;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicPlayerFragment extends MusicPlayerFragmentBase implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener,
        com.google.android.a.a.a_2.a_3, PlayListInteractionCallBack, PlaylistDialogCallBack,
        PlaylistImageViewCallBack {

    private GroupInfoFetcher groupInfoFetcher;
    private BaseItem mBaseItem, mQueueBaseItem;
    private String streamingURL;
    private MenuItemViewHolder menuItemHolder;
    private ItemsGroup mItemsGroup, mPlaylistGroup;

    private final List<String> mItemIndexes = new ArrayList<>();
    private final List<Integer> shuffledItemsIndexes = new ArrayList<>();
    boolean skipShuffle = false;
    private SparseBooleanArray shuffledItemsPlayedIndexes = null;

    private PlaylistControllerViewHolder playlistControllerHolder;
    private boolean fetchData = false;
    private boolean sampleOnly = false;
    private boolean localeChanged = false;
    private boolean fromRestore;
    private boolean sortModeStarted;
    private String lastPlayListId;
    private boolean addToQueue = false;
    private boolean preparePlaylistInProgress=false;
    private StreamLayoutType streamLayoutType = StreamLayoutType.HOME;
    private int lastItemPlayedIndex = 0;
    private int firstStreamableIndex=-1;


    public void startGroupPlaying(ItemsGroup itemGroup, int position, StreamLayoutType streamLayoutType,
                                  boolean fetchData,boolean addToQueue) {
        if (preparePlaylistInProgress){
            return;
        }
        sortModeStarted = false;
        getToolBarHolder().titleContainer.setVisibility(View.VISIBLE);
        getToolBarHolder().buttonContainer.setVisibility(View.GONE);
        lastPlayListId = "";
        this.fetchData = fetchData;
        this.streamLayoutType = streamLayoutType;
        // The fragment works on a clone, so the edits below do not touch the caller's group.
        mItemsGroup = itemGroup.clone();
        this.addToQueue = addToQueue;
        // A GROUP layout whose loaded item list is shorter or longer than its reported count is
        // only partly loaded, so a fetch is forced even when the caller asked for none.
        if (!this.addToQueue && !this.fetchData && this.streamLayoutType == StreamLayoutType.GROUP && mItemsGroup.getItemsCount() != mItemsGroup.getItems().size()) {
            this.fetchData = true;
        }
        if (this.addToQueue) {
            this.mQueueBaseItem = mItemsGroup.getItems().get(position).clone();
        } else {
            if (mItemsGroup.getItemTypeEnum() == ItemType.USER_PLAYLIST){
                this.streamingURL = null;
            } else {
                // In shuffle mode 1 this makes prepareSelectItem keep the tapped item once instead
                // of picking a random start.
                if (MediaPlayerUtils.getShuffleMode() == 1) {
                    skipShuffle = true;
                }
                this.mBaseItem = mItemsGroup.getItems().get(position).clone();
                this.streamingURL = null;
            }
        }
        initShuffleAndRepeat();
        startDataFetcher();
    }

    public synchronized void preparePlaylist(ItemsGroup itemGroup) {
        // This is set before validation. While it is true, startGroupPlaying and startDataFetcher
        // return without doing anything.
        preparePlaylistInProgress=true;
        if (!isPlaylistGroupValid(itemGroup))
            return;
        // The same playlist id with the same item count reuses the built playlist and only
        // reselects the current item.
        if (!addToQueue && mPlaylistGroup != null &&
                mPlaylistGroup.getId() != null &&
                mPlaylistGroup.getId().equals(itemGroup.getId()) &&
                itemGroup.getItems().size() == mPlaylistGroup.getItemsCount()) {
            prepareSelectItem();
            return;
        }
        if (!addToQueue) {
            mPlaylistGroup = new ItemsGroup();
            mItemIndexes.clear();
            shuffledItemsIndexes.clear();
            lastItemPlayedIndex = 0;
            mPlaylistGroup.setTitle(itemGroup.getTitle());
            // A null or empty id is stored as "".
            mPlaylistGroup.setId(TextUtils.isEmpty(itemGroup.getId())?"":itemGroup.getId());
            mPlaylistGroup.setComposerName(itemGroup.getComposerName());
            mPlaylistGroup.setItemTypeEnum(itemGroup.getItemTypeEnum());
            mPlaylistGroup.setLocked(itemGroup.isLocked() || isLockedItemGroup(itemGroup));
            mPlaylistGroup.setPrice(itemGroup.getPrice());
            mPlaylistGroup.setCurrency(itemGroup.getCurrency());
            mPlaylistGroup.setUseTypes(itemGroup.getUseTypes());
            mPlaylistGroup.setItemHash(itemGroup.getItemHash());

        }
        boolean hasOfflineItem;
        if (addToQueue && !fetchData) {
            if (mQueueBaseItem != null && mQueueBaseItem.getMediaType() != MediaType.AUDIO) {
                return;
            }
            hasOfflineItem = mPlaylistGroup.hasOfflineItem() || UseType.isOfflineAble(mQueueBaseItem.getUseTypes());
            if (!mPlaylistGroup.getItems().contains(mQueueBaseItem)) {
                // The queued item goes right after the current item. If mBaseItem is not in the
                // list, indexOf gives -1 and the item is inserted at the front.
                int index = mPlaylistGroup.getItems().indexOf(mBaseItem) + 1;
                mPlaylistGroup.getItems().add(index, mQueueBaseItem);
                mItemIndexes.add(mQueueBaseItem.getId());
                int playedIndex = getNextItemIndex(true, null);
                // The slot that held the next shuffled index now points at the inserted item, and
                // the displaced index moves to the end of the shuffle order.
                if (shuffledItemsIndexes.size() <= index || shuffledItemsIndexes.indexOf((Object) index) != -1) {
                    shuffledItemsIndexes.set(shuffledItemsIndexes.indexOf(playedIndex), index);
                    shuffledItemsIndexes.add(shuffledItemsIndexes.size(), playedIndex);
                }
            } else if (!mBaseItem.getId().equals(mQueueBaseItem.getId())) {
                int index = mPlaylistGroup.getItems().indexOf(mQueueBaseItem);
                mPlaylistGroup.getItems().remove(index);
                int playingIndex = mPlaylistGroup.getItems().indexOf(mBaseItem);
                mPlaylistGroup.getItems().add(playingIndex + 1, mQueueBaseItem);
                lastItemPlayedIndex = playingIndex;
                // This swaps values in the shuffle order so the moved item is the next one played.
                // For example, with shuffle order 2,0,3,1, playing index 1 and next value 3: the
                // moved item is now at index 2, and the order becomes 3,0,2,1.
                int nextIndexToPlay = shuffledItemsIndexes.indexOf(getNextItemIndex(true, null));
                int selectedIndex = shuffledItemsIndexes.indexOf(playingIndex + 1);
                int temp = shuffledItemsIndexes.get(nextIndexToPlay);
                shuffledItemsIndexes.set(nextIndexToPlay, playingIndex + 1);
                shuffledItemsIndexes.set(selectedIndex, temp);
            }
        } else {
            List<BaseItem> baseItems = new ArrayList<>();
            int index=0;
            int indexInItemsIndexes=0;
            hasOfflineItem = false;
            for (BaseItem baseItem : itemGroup.getItems()) {
                boolean stramingAbles = UseType.isStreamAble(baseItem) ;
                // Only audio items are kept, and only if they are streamable or sample mode is on.
                // The index counts kept items only, so indexes refer to the filtered list.
                if (baseItem.getMediaType() == MediaType.AUDIO && (stramingAbles || sampleOnly) && (itemGroup.getItemTypeEnum() != ItemType.ITEM || this.streamLayoutType == StreamLayoutType.GROUP || stramingAbles || sampleOnly)) {
                    if (firstStreamableIndex==-1){
                        firstStreamableIndex = index;
                    }
                    if (hasOfflineItem || UseType.isOfflineAble(baseItem.getUseTypes())) {
                        hasOfflineItem = true;
                    }
                    baseItems.add(baseItem);
                    mItemIndexes.add(baseItem.getId());
                    // The shuffle order starts as 0..n-1 over the filtered list and is permuted
                    // below.
                    shuffledItemsIndexes.add(indexInItemsIndexes);
                    indexInItemsIndexes++;
                    index++;
                }
            }
            mPlaylistGroup.setItems(baseItems);
            int livedArraySize = shuffledItemsIndexes.size();
            // For 3 to 5 items, fixed swaps give a known order that differs from the original,
            // which a random shuffle might not. For example 0,1,2,3,4 becomes 0,3,4,2,1 and 0,1,2
            // becomes 0,2,1. Position 0 never moves.
            if (livedArraySize > 2 && livedArraySize <= 5) {
                this.extraShuffle();
            } else {
                Collections.shuffle(shuffledItemsIndexes);
            }
            shuffledItemsPlayedIndexes = new SparseBooleanArray(shuffledItemsIndexes.size() - 1);
        }
        mPlaylistGroup.setHasOfflineItem(hasOfflineItem);
        // The stored count is kept equal to the list size, so the same-playlist check above can
        // match on the next call.
        mPlaylistGroup.setItemsCount(mPlaylistGroup.getItems().size());
        prepareSelectItem();
    }

    /**
     * Sets lastItemPlayedIndex and mBaseItem from the playlist. If mBaseItem is not found, the
     * choice falls back to a random index in shuffle mode 1 or to firstStreamableIndex.
     */
    private void prepareSelectItem() {
        if (mPlaylistGroup.getItemTypeEnum() == ItemType.GROUP) {
            // After a locale change the current item is kept, and no random start is picked.
            if (localeChanged) {
                int mbIndex = mPlaylistGroup.getItems().indexOf(mBaseItem);
                lastItemPlayedIndex = mbIndex < 0 ? firstStreamableIndex : mbIndex;
            } else {
                if (MediaPlayerUtils.getShuffleMode() == 1 && !skipShuffle) {
                    lastItemPlayedIndex = Utilities.generateRandomNumberInRange(0,mPlaylistGroup.getItems().size()-1);
                } else {
                    int mbIndex = mPlaylistGroup.getItems().indexOf(mBaseItem);
                    lastItemPlayedIndex = mbIndex < 0 ? firstStreamableIndex : mbIndex;
                }
                // skipShuffle applies to one selection only.
                skipShuffle = false;
            }
        } else {
            int mbIndex = mPlaylistGroup.getItems().indexOf(mBaseItem);
            if (mbIndex >= 0) {
                lastItemPlayedIndex = mbIndex;
            } else if (MediaPlayerUtils.getShuffleMode() == 1 ) {
                lastItemPlayedIndex = Utilities.generateRandomNumberInRange(0,mPlaylistGroup.getItems().size()-1);
            } else {
                lastItemPlayedIndex = firstStreamableIndex;
            }
        }
        mBaseItem = mPlaylistGroup.getItems().get(lastItemPlayedIndex);
    }


    private void extraShuffle() {
        int size = shuffledItemsIndexes.size();
        Collections.swap(shuffledItemsIndexes, 1, 2);
        switch (size) {
            case 5:
                Collections.swap(shuffledItemsIndexes, 3, 1);
                Collections.swap(shuffledItemsIndexes, 4, 2);
                break;
            case 4:
                Collections.swap(shuffledItemsIndexes, 3, 2);
                break;
        }
    }


    private void startDataFetcher() {
        if (preparePlaylistInProgress){
            return;
        }
        // Cached data is used unless the locale changed, a fetch was requested outside a restore,
        // or sample mode is on.
        boolean useCacheOnly = !localeChanged && (fromRestore || !fetchData) && !sampleOnly;
        if (Utils.isChanging)
            return;

        // Any earlier fetcher is killed first, so results from two fetches never interleave.
        Utilities.killTask(groupInfoFetcher);
        groupInfoFetcher = new GroupInfoFetcher(useCacheOnly);
        groupInfoFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private synchronized void setActionButtonStyle(RoundedProgressView progressView) {
        int bgColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A30, StoreType.MUSIC);
        progressView.setProgressColor(accentColor);
        progressView.setOutlineColor(bgColor);
        progressView.setBackgroundColors(Color.TRANSPARENT);
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the resource id set by animateRoundedProgressView. It is read back
                // through its string form.
                int resId = Integer.parseInt(v.getTag(R.id.action_button).toString());
                if (resId == R.id.cancel_button) {
                    // An item already on the device has no download to cancel.
                    if (OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId()) == ListenOfflineStatus.ON_DEVICE)
                        return;
                    OfflineDownloader.getInstance().cancelItem(mBaseItem.getId(), playlistControllerHolder.downloadOfflineProgress, playlistControllerHolder.downloadOffline);
                    syncDownloadOffline();
                } else if (resId == R.id.listen_offline) {
                    // Which playlist gets cancelled depends on the view mode: mode 3 uses the
                    // player's playlist and mode 2 uses the fragment's current one.
                    if (mPlaylistFragment.getViewMode() == 3) {
                        OfflineDownloader.getInstance().cancelPlaylist(mPlaylistGroup);
                    } else if (mPlaylistFragment.getViewMode() == 2) {
                        OfflineDownloader.getInstance().cancelPlaylist(mPlaylistFragment.getCurrentPlaylist());
                    }
                    syncDownloadOffline();
                } else if (resId == R.id.download) {
                    if (mPlaylistFragment.getViewMode() == 0) {
                        SamDownloadManager.getInstance().cancelItemDownload(mBaseItem);
                    } else if (mPlaylistFragment.getViewMode() == 2 || mPlaylistFragment.getViewMode() == 3) {
                        // Validity is checked before the first item's group id is read.
                        if (isPlaylistGroupValid(mPlaylistGroup))
                            Redemption.getInstance().getDownloadManager().cancelGroupDownload(mPlaylistGroup.getItems().get(0).getGroupId());
                    }
                    if (mPlaylistFragment.getViewMode() == 3 && addToQueue) {
                        setMenuItemVisibility(menuItemHolder.ownIt, false);
                    } else {
                        animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                    }
                } else {
                    // Every tag set through animateRoundedProgressView must be one of the three
                    // ids handled above.
                    throw new IllegalArgumentException("setActionButtonStyle");
                }
            }
        });
    }

    /**
     * The playlist overlay is reset to mode 0 and hidden before the player views are synced.
     * Restored state is applied last.
     */
    private void prepareMusicPlayerViews() {
        if (mPlaylistFragment != null) {
            mPlaylistFragment.setVisibility(View.GONE);
            mPlaylistFragment.setViewMode(0);
        }
        syncPlaylistView();
        initImageViewsBitmap();
        syncAudioControllers();
        if (mPlaylistFragment != null) {
            mPlaylistFragment.syncStateAfterRestoreInstance(this);
        }
    }


    private RoundedProgressView animateRoundedProgressView(boolean animation, MenuItem actionItem, int resourceID) {
        return animateRoundedProgressView(animation, actionItem.getActionView(), resourceID);
    }

    /**
     * With animation on, the button is hidden and an indeterminate progress is shown. With it off,
     * the button is shown and the progress view is hidden. The tag records which button the
     * progress replaced.
     */
    private RoundedProgressView animateRoundedProgressView(boolean animation, View actionView, int resourceID) {
        actionView.findViewById(resourceID).setVisibility(animation ? View.INVISIBLE : View.VISIBLE);
        RoundedProgressView roundedProgressView = (RoundedProgressView) actionView.findViewById(R.id.progress_view);
        roundedProgressView.setTag(R.id.action_button, resourceID);
        if (animation)
            roundedProgressView.setIndeterminate(true);
        else
            roundedProgressView.setSecondaryDrawable(null);
        roundedProgressView.setVisibility(animation ? View.VISIBLE : View.INVISIBLE);
        return roundedProgressView;
    }


}
