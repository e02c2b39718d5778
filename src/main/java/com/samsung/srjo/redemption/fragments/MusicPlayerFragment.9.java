package com.samsung.srjo.redemption.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.AnimationUtils;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.CollapsedPlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerImageViewHolder;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/*
 * Music player screen: playback state, playlist refresh, image loading callbacks
 * and error handling.
 */
public class MusicPlayerFragment extends MusicPlayerFragmentBase
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnClickListener,
        com.google.android.a.a.a_2.a_3, PlayListInteractionCallBack, PlaylistDialogCallBack, PlaylistImageViewCallBack {

    private boolean fetchData = false;
    private StreamLayoutType streamLayoutType = StreamLayoutType.HOME;
    private ItemsGroup mPlaylistGroup;
    private String lastPlayListId;
    private boolean localeChanged = false;
    private PlayerControlsViewHolder playerControlsHolder;
    private boolean preparePlaylistInProgress = false;
    private boolean addToQueue = false;
    private BaseItem mQueueBaseItem;
    private PlayerImageViewHolder playerImageViewHolder;
    private CollapsedPlayerControlsViewHolder collapsedPlayerHolder;
    private String streamingURL;
    private CachedMediaItems mCachedMediaItems;

    @Override
    public Context getProperContext() {
        SamLogger.appendLog2("MusicPlayerFragment", "getProperContext() called activity: " + activity + " serviceContext:" + serviceContext);
        // Falls back from the activity to serviceContext, then to the static service instance;
        // returns null when all three are null.
        if (activity == null)
            return serviceContext == null ? MusicPlaybackService.sMusicService : serviceContext;
        return activity;
    }


    @Override
    public void onSuccess(Bitmap bitmap, int imageDestination, String uniqueId) {
        // Drops bitmaps whose tag no longer matches the current item and destination, so a slow
        // load for an earlier track cannot overwrite the artwork of the one now shown.
        if (!generateUniqueId(mBaseItem.getId(), imageDestination).equals(uniqueId)) {
            return;
        }
        // Destination 2 is the blurred background, 3 the thumbnail and 1 the circular centre
        // image; any other value is ignored. A circular success also starts the thumbnail load.
        if (imageDestination == 2) {
            playerImageViewHolder.blurredImage.setImageBitmap(bitmap);
            AnimationUtils.applyFadeInAnimations(playerImageViewHolder.blurredImageBackground, 500);
        } else if (imageDestination == 3) {
            playerImageViewHolder.thumbImage.setImageBitmap(bitmap);
        } else if (imageDestination == 1) {
            loadThumbImage(true);
            playerImageViewHolder.circularImage.setImageBitmap(bitmap);
            AnimationUtils.applyFadeInAnimations(playerImageViewHolder.circularImageBackground, 500);
        }
    }

    @Override
    public void onError(Bitmap bitmap, int imageDestination, String uniqueId) {
        // Each failure reloads the same destination with false; the uniqueId is not compared here.
        if (imageDestination == 2) {
            loadBlurredImage(false);
        } else if (imageDestination == 3) {
            loadThumbImage(false);
        } else if (imageDestination == 1) {
            loadCircularCenterImage(false);
        }
    }

    /**
     * Loads the playlist group in one of three ways: offline groups from the local store, other
     * groups and playlists from the network (first page only), or, when ignoreRequest is set, from
     * the current group. The constructor sets preparePlaylistInProgress and onPostExecute clears
     * it.
     */
    private class GroupInfoFetcher extends AsyncTask<Void, Void, ItemsGroup> {

        private boolean ignoreRequest;

        GroupInfoFetcher(boolean ignoreRequest) {
            this.ignoreRequest = ignoreRequest;
            preparePlaylistInProgress = true;
        }

        @Override
        protected ItemsGroup doInBackground(Void... params) {
            try {
                ItemsGroup itemsGroup = null;
                // Only GROUP items use the offline path; other types go to the network branch even
                // when offline.
                if (ignoreRequest == false && mItemsGroup.getItemTypeEnum() == ItemType.GROUP && !Utilities.isConnected()) {
                    String parentId;

                    if (TextUtils.isEmpty(mBaseItem.getGroupId())) {
                        parentId = mBaseItem.getId();
                    } else {
                        parentId = mBaseItem.getGroupId();
                    }

                /* Get all child items of parent 'id' which is downloaded */
                    Set<BaseItem> baseItems = new HashSet<>();

                /* Within library downloads */
                    List<BaseItem> itemsList = StoreDao.getInstance().getLibraryItems(
                            "group_id=? AND item_type=? AND store_type=? AND download_status=?",
                            new String[]{parentId, String.valueOf(ItemType.ITEM.id),
                                    String.valueOf(StoreType.MUSIC.id),
                                    String.valueOf(DownloadStatus.DOWNLOADED.getId())},
                            ItemType.GROUP, StoreType.MUSIC);
                    baseItems.addAll(itemsList);
                    itemsList.clear();


                /* Under playlist tab downloads */
                    List<BaseItem> baseItemList = PlaylistDao.getInstance().getPlaylistItemAsBaseItems
                            ("download_status=? AND download_status=?",
                                    new String[]{parentId, String.valueOf(DownloadStatus.DOWNLOADED.id)});

                    baseItems.addAll(baseItemList);
                    baseItemList.clear();
                    baseItemList.addAll(baseItems);

                    itemsGroup = new ItemsGroup();
                    itemsGroup.setCoverURL(mBaseItem.getCoverURL());
                    itemsGroup.setTitle(mBaseItem.getTitle());
                    itemsGroup.setImageURL(mBaseItem.getImageURL());
                    itemsGroup.setId(mBaseItem.getId());
                    itemsGroup.setComposerName(mBaseItem.getComposerName());
                    itemsGroup.setItems(baseItemList);
                    itemsGroup.setItemsCount(baseItemList.size());
                } else if (ignoreRequest == false) {
                    String url;
                    String id;
                    if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
                        // Set only while empty, so later fetches reuse the first playlist id even
                        // after mBaseItem changes.
                        if (TextUtils.isEmpty(lastPlayListId)) {
                            lastPlayListId = streamLayoutType == StreamLayoutType.GROUP ? mItemsGroup.getId() : mBaseItem.getId();
                        }
                        url = SamConstants.ServicesConstants.PLAYLIST_URL;
                        id = lastPlayListId;
                    } else {
                        if (TextUtils.isEmpty(mBaseItem.getGroupId())) {
                            id = mBaseItem.getId();
                        } else {
                            id = mBaseItem.getGroupId();
                        }
                        url = SamConstants.ServicesConstants.GROUP_URL;
                    }

                    // The id is substituted first and the paging placeholders are appended
                    // afterwards, so formatting the id cannot consume them. Both are then filled
                    // with 0, as in "&p=0&s=0".
                    url = String.format(url, id);
                    url += "&p=%s&s=%s";

                    int loadCount = 0;
                    String itemsGroupJSON = Utilities.HTTPUtils.callExternalURL(String.format(url, loadCount, loadCount), Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance(), true));
                    // An empty body or a cancelled task returns null before preparePlaylist runs.
                    if (!TextUtils.isEmpty(itemsGroupJSON) && !isCancelled()) {
                        ObjectMapper objectMapper = JsonMapper.getObjectMapper();
                        JSONResponseWrapper<GroupsCategory> jsonResponse =
                                objectMapper.readValue(itemsGroupJSON,
                                        new TypeReference<JSONResponseWrapper<GroupsCategory>>() {
                                        });

                        // A non-success status or an empty group list leaves itemsGroup null, and
                        // preparePlaylist is still called with it.
                        if (jsonResponse.status == APIResponseStatus.SUCCESS) {
                            GroupsCategory group = jsonResponse.result;
                            itemsGroup = null;
                            if (group != null &&
                                    group.getGroupList() != null &&
                                    !group.getGroupList().isEmpty())
                                itemsGroup = group.getGroupList().get(0);

                            if (itemsGroup != null) {
                                // Keeps the caller's item type on the group parsed from the
                                // response.
                                itemsGroup.setItemTypeEnum(mItemsGroup.getItemTypeEnum());
                            }
                        }
                    } else {
                        return null;
                    }
                } else {
                    // User playlists are re-read from the database. Other types work on a clone
                    // rather than on mItemsGroup itself.
                    if (mItemsGroup != null && mItemsGroup.getItemTypeEnum() == ItemType.USER_PLAYLIST) {
                        itemsGroup = PlaylistDao.getInstance().getPlaylistGroup("playlist_id=?", new String[]{mItemsGroup.getId()});
                    } else {
                        itemsGroup = mItemsGroup.clone();
                    }
                }
                preparePlaylist(itemsGroup);
                return itemsGroup;
            } catch (Exception ex) {
                Log.d("MusicPlayerFragment", "doInBackground() called with: params = [" + preparePlaylistInProgress + "]");
            }
            return null;
        }

        @Override
        protected void onPostExecute(ItemsGroup result) {
            super.onPostExecute(result);
            localeChanged = false;
            // Queue handling runs whether or not the fetch succeeded. If the queued item is the
            // current one, the cached stream URL and its time are cleared so playItem fetches them
            // again.
            if (addToQueue && !fetchData) {
                setLastPlayedItem();
                mPlaylistFragment.setViewMode(0);
                mPlaylistFragment.setVisibility(View.GONE);
                syncPlaylistView();
                if (mBaseItem.getId().equals(mQueueBaseItem.getId())) {
                    streamingURL = null;
                    streamURLTime = 0;
                    playItem();
                }
            }
            if (result != null) {
                handleOnPostExecute();
            } else {
                // The constructor sets this flag, so the toast appears only if something else
                // cleared it while the task ran.
                if (!preparePlaylistInProgress)
                    UIUtils.showToast(activity, R.string.no_data_found);
            }
            preparePlaylistInProgress = false;
            // The mix flag records whether this fetch came from add-to-queue; the queue state is
            // reset right after.
            mPlaylistGroup.setMix(addToQueue);
            addToQueue = false;
            mQueueBaseItem = null;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Progress bars show while buffering (2) and hide once ready (3), when seeking is also
        // enabled. collapsedPlayerHolder is used whenever playerControlsHolder is non-null.
        switch (playbackState) {
            case 1:
                Log.i("MusicPlayerFragment", "State: IDLE");
                break;
            case 2:
                Log.i("MusicPlayerFragment", "State: BUFFERING");
                if (playerControlsHolder != null) {
                    playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.VISIBLE);
                    collapsedPlayerHolder.ProgressBarCompat.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                Log.i("MusicPlayerFragment", "State: Ready: " + playWhenReady);
                if (playerControlsHolder != null) {
                    playerControlsHolder.playerProgressView.enableSeekBar(true);
                    playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.GONE);
                    collapsedPlayerHolder.ProgressBarCompat.setVisibility(View.GONE);
                }
                break;
            case 4:
                Log.i("MusicPlayerFragment", "State: ENDED");
                break;
        }
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        SamLogger.appendLog3("MusicPlayerFragment", "MusicPlayerFragment" + " :: onError() called with: " + "what = [" + what + "], extra = [" + extra + "]");
        // A 404 means the file is gone: the stream URL is cleared, an offline copy is looked for,
        // and the player and progress views are reset.
        if (what == 404) {
            UIUtils.showToast(activity, R.string.file_removed_message);
            streamingURL = null;
            streamURLTime = 0;
            checkOfflineItem(mBaseItem.getId());
            if (playerControlsHolder != null) {
                MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release(false);
                playerControlsHolder.playerProgressView.setCurrentDuration(0L);
                playerControlsHolder.playerProgressView.resetViews(false, true);
                playerControlsHolder.playerProgressView.resetProgress(true);
                playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.GONE);
                collapsedPlayerHolder.ProgressBarCompat.setVisibility(View.GONE);
            }
        }
        // On 403 the item is evicted from the media cache and replayed with a cleared URL. This
        // check is independent of the 404 branch.
        if (what == HttpsURLConnection.HTTP_FORBIDDEN) {
            SamLogger.appendLog3("MusicPlayerFragment", "HttpsURLConnection.HTTP_FORBIDDEN");
            mCachedMediaItems.getCacheManager().removeItemFromCache(mBaseItem.getId());
            SamLogger.appendLog3("MusicPlayerFragment", "removing item from cache");
            streamingURL = null;
            playItem();
        }
        // Returning false makes MediaPlayer also call the completion listener.
        return false;
    }

    private boolean isPlaylistGroupValid(ItemsGroup itemsGroup) {
        return itemsGroup != null && itemsGroup.getItems() != null && !itemsGroup.getItems().isEmpty();
    }

    private boolean sortModeStarted;

    public void setSortModeStarted(boolean sortModeStarted) {
        this.sortModeStarted = sortModeStarted;
    }

    /**
     * For example, item "abc" with destination 2 gives "abc#2".
     */
    private String generateUniqueId(String baseItemId, int quality) {
        return baseItemId + "#" + quality;
    }

    private BaseItem mBaseItem;
    private ItemsGroup mItemsGroup;
    private int lastItemPlayedIndex = 0;
    private long streamURLTime = 0;

    /**
     * Removes only the first item with this id. If the playlist becomes empty, playback is left
     * untouched.
     */
    public void checkIfDeletedItemIsPlaying(String id) {
        // Saved before removal so the same position can be replayed after the list shrinks.
        int currentIndex = lastItemPlayedIndex;

        Iterator<BaseItem> baseItemIterator = mPlaylistGroup.getItems().iterator();
        while (baseItemIterator.hasNext()) {
            BaseItem baseItem = baseItemIterator.next();
            if (baseItem.getId().equals(id)) {
                baseItemIterator.remove();
                break;
            }
        }

        if (mPlaylistGroup.getItems().isEmpty()) {
            return;
        }
        setToolbarTitles();
        preparePlaylist(mPlaylistGroup);
        preparePlaylistInProgress = false;

        if (MusicPlaybackService.sMusicService != null &&
                MusicPlaybackService.sMusicService.getItem() != null &&
                MusicPlaybackService.sMusicService.getItem().getId().equals(id)) {

            lastItemPlayedIndex = currentIndex;
            if (!Utilities.isConnected()) {
                // Stepping back one lets "next" land on the slot the removed item held.
                lastItemPlayedIndex--;
                PlayNextPreviousSong(R.id.next_full, true);
            } else {
                // Plays whatever now sits at the old index, or the first item if the index is past
                // the end. For example, deleting the last of 5 items while at index 4 leaves 4
                // items, so index 0 plays.
                mBaseItem = mPlaylistGroup.getItems().get(mPlaylistGroup.getItems().size() > lastItemPlayedIndex ? lastItemPlayedIndex : 0);

                streamingURL = null;
                initImageViewsBitmap();
                playItem();
            }
        }
    }

    /**
     * Leaves lastItemPlayedIndex unchanged when the playing item is not in the group or no service
     * is running.
     */
    public void fixLastItemPlayedIndex(ItemsGroup group) {
        if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getItem() != null) {
            BaseItem currentItem = MusicPlaybackService.sMusicService.getItem();
            int index = 0;
            for (BaseItem baseItem : group.getItems()) {
                if (baseItem.getId().equals(currentItem.getId())) {
                    lastItemPlayedIndex = index;
                    break;
                }
                index++;
            }
        }
    }

    public void applySortChange(List<BaseItem> baseItemList) {
        // With no playlist group, only the last played item is updated.
        if (mPlaylistGroup != null)
            mPlaylistGroup.setItems(baseItemList);
        setLastPlayedItem();
    }
}
