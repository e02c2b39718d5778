package com.samsung.srjo.redemption.fragments;

import android.media.MediaPlayer;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.MenuItemViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerTitleViewHolder;
import com.samsung.srjo.redemption.wrappers.PlaylistControllerViewHolder;
import com.samsung.srjo.redemption.wrappers.ToolbarViewHolder;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;
import java.util.List;

/**
 * Player screen for music items and playlists. What the toolbar and menu show is driven by the
 * playlist fragment's view mode: 0 is the single-item player, 1 the playlist list, 2 a playlist
 * from the list, 3 the current group (mPlaylistGroup).
 */
public class MusicPlayerFragment extends MusicPlayerFragmentBase
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener, com.google.android.a.a.a_2.a_3, PlayListInteractionCallBack, PlaylistDialogCallBack, PlaylistImageViewCallBack {

    private BaseItem mBaseItem;
    private View mContentView;
    private ToolbarViewHolder toolbarHolder;
    private ItemsGroup mPlaylistGroup;
    /**
     * While set, the background library check in syncDownloadOffline still updates the group's use
     * type but skips refreshing the offline download menu items.
     */
    private boolean sortModeStarted;
    private String streamingURL;
    private PlaylistControllerViewHolder playlistControllerHolder;
    private MenuItemViewHolder menuItemHolder;
    private PlayerTitleViewHolder playerTitleViewHolder;
    /**
     * Lets a non-subscriber reach the own-it checks in syncOwnIt; otherwise own-it stays hidden
     * for them.
     */
    private boolean sampleOnly = false;
    /**
     * In mode 3, own-it is also shown when this is set and the group is downloading, even if the
     * group is not locked.
     */
    private boolean addToQueue = false;
    private Toolbar mToolbar;

    /**
     * Does nothing until the playlist fragment exists, since every branch depends on its view
     * mode.
     */
    private void setToolbarTitles() {
        if (mPlaylistFragment == null)
            return;
        // Mode 0 uses the player's own title block, so the toolbar is cleared and hidden. Other
        // modes show the toolbar only while the bottom sheet is fully expanded.
        if (mPlaylistFragment.getViewMode() == 0) {
            mToolbar.setAlpha(1f);
            mToolbar.setTitle(null);
            mToolbar.setSubtitle(null);
            mToolbar.setVisibility(View.GONE);
        } else {
            if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mToolbar.setVisibility(View.VISIBLE);
            } else {
                mToolbar.setVisibility(View.GONE);
            }
        }
        if (mPlaylistFragment.getViewMode() == 0) {
            toolbarHolder.titleContainer.setVisibility(View.GONE);
            playerTitleViewHolder.titleContainer.setVisibility(View.VISIBLE);

            //Adds or removes the explicit content flag on the title
            CharSequence title = UIUtils.validateExplicitContentSymbol(mBaseItem, -1);
            playerTitleViewHolder.title.setText(title);
            playerTitleViewHolder.subTitle.setText(mBaseItem.getComposerName());
            handlePriceView();
        } else if (mPlaylistFragment.getViewMode() == 1) {
            toolbarHolder.titleContainer.setVisibility(View.GONE);
            mToolbar.setTitle(R.string.music_playlists_title);
            mToolbar.setSubtitle(null);
        } else if (mPlaylistFragment.getViewMode() == 2) {
            ItemsGroup playList = mPlaylistFragment.getCurrentPlaylist();

            String titleText;
            // Locked playlists get the custom title block with a composer line and price. All
            // others use the plain toolbar title.
            if (playList != null && playList.getItems() != null && playList.isLocked()) {
                mToolbar.setTitle(null);
                mToolbar.setSubtitle(null);
                toolbarHolder.titleContainer.setVisibility(View.VISIBLE);
                toolbarHolder.title.setText(playList.getTitle());
                toolbarHolder.subTitle.setText(playList.getComposerName());
                handlePriceView();
            } else {
                toolbarHolder.titleContainer.setVisibility(View.GONE);
                // The offline group id shows the localized offline title instead of the stored
                // playlist title.
                titleText = playList.getId().equals("00000000-0000-0000-0000-000000000000") ? getString(R.string.offline_playlist_title) : playList.getTitle();
                mToolbar.setTitle(titleText);
                mToolbar.setSubtitle(null);
            }
        } else if (mPlaylistFragment.getViewMode() == 3) {
            // Falls back to a count of 0 when the group or its item list is null, so the subtitle
            // is still formatted.
            int itemsCount = 0;
            if (mPlaylistGroup != null && mPlaylistGroup.getItems() != null)
                itemsCount = mPlaylistGroup.getItems().size();
            String subTitleText = Utilities.StringFormatter.applyNewNumberFormatter(activity, itemsCount, StoreType.MUSIC, ItemType.ITEM);
            String titleText;
            boolean isDownloadedOfflineGroup = mPlaylistGroup != null && !TextUtils.isEmpty(mPlaylistGroup.getId()) && mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000");
            if (isDownloadedOfflineGroup) {
                toolbarHolder.titleContainer.setVisibility(View.GONE);
                mToolbar.setTitle(getString(R.string.offline_playlist_title));
                mToolbar.setSubtitle(subTitleText);
            } else {
                // Non-subscribers always get the custom title block with the item count and price,
                // whatever the group's lock state.
                if (!Redemption.getInstance().isSubscribed()) {
                    toolbarHolder.titleContainer.setVisibility(View.VISIBLE);
                    mToolbar.setTitle(null);
                    mToolbar.setSubtitle(null);
                    toolbarHolder.title.setText(mPlaylistGroup.getTitle());
                    toolbarHolder.subTitle.setText(subTitleText);
                    handlePriceView();
                } else {
                    if (mPlaylistGroup.isLocked() && !mPlaylistGroup.isMix()) {
                        // A locked group priced as listen-only that still holds at least one
                        // downloadable item gets a plain title and count, with no price block.
                        if ((getPrice().equals(getString(R.string.download_state_caption_listen_only)) && isItemWithPrice(mPlaylistGroup.getItems()))) {
                            toolbarHolder.titleContainer.setVisibility(View.GONE);
                            titleText = mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000") ? getString(R.string.offline_playlist_title) : mPlaylistGroup.getTitle();
                            mToolbar.setTitle(titleText);
                            mToolbar.setSubtitle(subTitleText);
                        } else if (TextUtils.isEmpty(mPlaylistGroup.getComposerName())) {
                            toolbarHolder.titleContainer.setVisibility(View.GONE);
                            titleText = mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000") ? getString(R.string.offline_playlist_title) : mPlaylistGroup.getTitle();
                            mToolbar.setTitle(titleText);
                            mToolbar.setSubtitle(subTitleText);
                        } else {
                            toolbarHolder.titleContainer.setVisibility(View.VISIBLE);
                            mToolbar.setTitle(null);
                            mToolbar.setSubtitle(null);
                            toolbarHolder.title.setText(mPlaylistGroup.getTitle());
                            toolbarHolder.subTitle.setText(mPlaylistGroup.getComposerName());
                            handlePriceView();
                        }
                    } else {
                        toolbarHolder.titleContainer.setVisibility(View.GONE);
                        titleText = mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000") ? getString(R.string.offline_playlist_title) : mPlaylistGroup.getTitle();
                        // The mix prefix replaces even the offline title. For example, a mix
                        // titled "Chill" shows "Mix - Chill".
                        if (mPlaylistGroup.isMix())
                            titleText = "Mix - " + mPlaylistGroup.getTitle();

                        mToolbar.setTitle(titleText);
                        mToolbar.setSubtitle(subTitleText);
                    }
                }

            }
        }
    }

    /**
     * True as soon as one item is downloadable. A null or empty list gives false.
     */
    private boolean isItemWithPrice(List<BaseItem> list) {
        if (list != null && !list.isEmpty()) {
            for (BaseItem item : list) {
                if (UseType.isDownloadable(item.getUseTypes()))
                    return true;
            }
            return false;
        }
        return false;
    }

    private void syncDownloadOffline() {

        if (mPlaylistFragment == null)
            return;

        // Checked before the view mode, so non-subscribers never get library or offline actions in
        // any mode.
        if (!Redemption.getInstance().isSubscribed()) {
            //If user does not have subscription hide all save menu items
            setMenuItemVisibility(menuItemHolder.addToLibrary, false);
            setMenuItemVisibility(menuItemHolder.downloadOffline, false);
            setMenuItemVisibility(menuItemHolder.removeOffline, false);
            return;
        }

        // In player mode the offline control sits in the inline controller, so the menu versions
        // are hidden and the inline progress view is synced instead.
        if (mPlaylistFragment.getViewMode() == 0) {
            setMenuItemVisibility(menuItemHolder.downloadOffline, false);
            setMenuItemVisibility(menuItemHolder.removeOffline, false);
            OfflineDownloader.getInstance().syncItemStatus(mBaseItem, playlistControllerHolder.downloadOfflineProgress, playlistControllerHolder.downloadOffline);
        } else if (mPlaylistFragment.getViewMode() == 2) {
            OfflineDownloader.getInstance().updatePlaylist(mPlaylistFragment.getCurrentPlaylist().getId(), menuItemHolder.downloadOffline, menuItemHolder.removeOffline);
        } else if (mPlaylistFragment.getViewMode() == 3) {
            // The offline group is already local, so it gets no add, download or remove actions
            // and the library query is skipped.
            if (mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
                setMenuItemVisibility(menuItemHolder.addToLibrary, false);
                setMenuItemVisibility(menuItemHolder.downloadOffline, false);
                setMenuItemVisibility(menuItemHolder.removeOffline, false);
                return;
            }

            new CustomThread() {
                int offlineAbleCount = 0;
                boolean existPlaylist = false;

                @Override
                protected void doInBackground() {
                    // Builds a quoted, comma-separated id list for the library lookup, keeping the
                    // trailing comma. For example, ids a and b give "'a','b',".
                    StringBuilder builder = new StringBuilder();
                    for (BaseItem item : mPlaylistGroup.getItems()) {
                        builder.append("'");
                        builder.append(item.getId());
                        builder.append("',");
                        // Comments: Calculate number of offline-able children in a group//
                        if (UseType.isOfflineAble(item.getUseTypes()))
                            ++offlineAbleCount;

                    }

                    // The group's item count is passed along with the id list. The group counts as
                    // being in the library when this returns true.
                    existPlaylist = PlaylistDao.getInstance().getPlayLists(builder.toString(), mPlaylistGroup.getItemsCount());
                }

                @Override
                protected void onPostExecute() {
                    // A group not yet in the library can only be added; download and remove need
                    // it saved first.
                    if (!existPlaylist) {
                        setMenuItemVisibility(menuItemHolder.addToLibrary, true);
                        setMenuItemVisibility(menuItemHolder.downloadOffline, false);
                        setMenuItemVisibility(menuItemHolder.removeOffline, false);
                    } else {
                        // Comments: If group is already in the library, we can download or remove it//
                        setMenuItemVisibility(menuItemHolder.addToLibrary, false);
                        // The group is flagged as conditionally downloadable when at least one
                        // child can be taken offline. For example, 3 offline-able children out of
                        // 10 still set the flag.
                        if (offlineAbleCount > 0)
                            mPlaylistGroup.setUseType(UseType.CONDITIONAL_DOWNLOAD);
                        else
                            mPlaylistGroup.removeUseType(UseType.CONDITIONAL_DOWNLOAD);
                        if (sortModeStarted)
                            return;
                        OfflineDownloader.getInstance().updatePlaylist(mPlaylistGroup, menuItemHolder.downloadOffline, menuItemHolder.removeOffline, offlineAbleCount);
                    }
                }
            }.start();
        } else {
            setMenuItemVisibility(menuItemHolder.downloadOffline, false);
            setMenuItemVisibility(menuItemHolder.removeOffline, false);
        }
    }

    private void syncOwnIt() {
        if (mPlaylistFragment == null)
            return;

        // The guards below run in order, and the first match hides own-it and returns. The status
        // lookup further down runs only for what passes them.
        int viewMode = mPlaylistFragment.getViewMode();
        //Non-subscribers only see the own it option in sample mode
        if (!Redemption.getInstance().isSubscribed() && !sampleOnly) {
            if (viewMode == 0) {
                setOwnItVisibility(playerTitleViewHolder.ownIt, false);
            } else {
                setMenuItemVisibility(menuItemHolder.ownIt, false);
            }
            return;
        } else if (viewMode == 1) {
            setMenuItemVisibility(menuItemHolder.ownIt, false);
            return;
        } else if (viewMode == 0 && !UseType.isDownloadable(mBaseItem.getUseTypes()) && !UseType.isAlbumOnly(mBaseItem.getUseTypes())) {
            setOwnItVisibility(playerTitleViewHolder.ownIt, false);
            return;
        } else if (viewMode == 3 && (!mPlaylistGroup.isLocked() || !UseType.isDownloadable(mPlaylistGroup.getUseTypes()))) {
            setMenuItemVisibility(menuItemHolder.ownIt, false);
            return;
        } else if (viewMode == 3 && addToQueue && (!mPlaylistGroup.isLocked() || !UseType.isDownloadable(mPlaylistGroup.getUseTypes()))) {
            setMenuItemVisibility(menuItemHolder.ownIt, false);
            return;
        } else if (viewMode == 2 && (!mPlaylistFragment.getCurrentPlaylist().isLocked() || !UseType.isDownloadable(mPlaylistFragment.getCurrentPlaylist().getUseTypes()))) {
            setMenuItemVisibility(menuItemHolder.ownIt, false);
            return;
        }

        // Defaults leave own-it hidden for any mode or invalid group that never gets a status
        // below.
        boolean onPrimaryView = false;
        DownloadStatus downloadStatus = DownloadStatus.NORMAL;
        if (viewMode == 0) {
            downloadStatus = SamDownloadManager.getInstance().getItemDownloadStatus(mBaseItem);
            onPrimaryView = true;
        } else if (viewMode == 2) {
            if (isPlaylistGroupValid(mPlaylistFragment.getCurrentPlaylist()) && mPlaylistFragment.getCurrentPlaylist().isLocked()) {
                // Group download status is keyed by the first item's group id, and only reached
                // after isPlaylistGroupValid passes.
                downloadStatus = SamDownloadManager.getInstance().getGroupDownloadStatus(mPlaylistFragment.getCurrentPlaylist().getItems().get(0).getGroupId());
                onPrimaryView = mPlaylistFragment.getCurrentPlaylist().isLocked();
            }
        } else if (viewMode == 3) {
            if (isPlaylistGroupValid(mPlaylistGroup)) {
                downloadStatus = SamDownloadManager.getInstance().getGroupDownloadStatus(mPlaylistGroup.getItems().get(0).getGroupId());
                // Parsed as isLocked() || (addToQueue && DOWNLOADING). An unlocked group still
                // counts as primary while it downloads from the queue.
                onPrimaryView = mPlaylistGroup.isLocked() || addToQueue && downloadStatus == DownloadStatus.DOWNLOADING;
            }
        }

        // DOWNLOADED hides own-it. DOWNLOADING and QUEUED show it with the progress animation.
        // NORMAL shows it only on the primary view.
        switch (downloadStatus) {
            case DOWNLOADED:
                if (viewMode == 0) {
                    setOwnItVisibility(playerTitleViewHolder.ownIt, false);
                } else {
                    setMenuItemVisibility(menuItemHolder.ownIt, false);
                }
                break;
            case DOWNLOADING:
                RoundedProgressView downloadProgressView;
                if (viewMode == 0) {
                    setOwnItVisibility(playerTitleViewHolder.ownIt, true);
                    animateRoundedProgressView(true, playerTitleViewHolder.ownIt, R.id.download);
                    downloadProgressView = playerTitleViewHolder.ownItProgressView;
                    // The static download icon is hidden so only the progress ring shows while
                    // downloading.
                    playerTitleViewHolder.ownIt.findViewById(R.id.download).setVisibility(View.INVISIBLE);
                } else {
                    setMenuItemVisibility(menuItemHolder.ownIt, true);
                    animateRoundedProgressView(true, menuItemHolder.ownIt, R.id.download);
                    downloadProgressView = menuItemHolder.ownItProgressView;
                    menuItemHolder.ownIt.getActionView().findViewById(R.id.download).setVisibility(View.INVISIBLE);
                }
                downloadProgressView.setTag(R.id.action_button, R.id.download);
                downloadProgressView.setVisibility(View.VISIBLE);
                downloadProgressView.setIndeterminate(false);

                if (mPlaylistFragment.getViewMode() == 0) {
                    mBaseItem.setDownloadStatus(DownloadStatus.DOWNLOADING);
                    playerTitleViewHolder.ownItProgressView.setIndeterminate(false);
                    SamDownloadManager.getInstance().updateItemDownloadMapAndUI(mBaseItem, playerTitleViewHolder.ownItProgressView);
                } else if (mPlaylistFragment.getViewMode() == 2) {
                    if (isPlaylistGroupValid(mPlaylistFragment.getCurrentPlaylist()) && mPlaylistFragment.getCurrentPlaylist().isLocked()) {
                        // The group update gets an item carrying the group id of the first child,
                        // while mBaseItem itself is marked as downloading.
                        BaseItem baseItem = mBaseItem.clone();
                        baseItem.setId(mPlaylistFragment.getCurrentPlaylist().getItems().get(0).getGroupId());
                        mBaseItem.setDownloadStatus(DownloadStatus.DOWNLOADING);
                        menuItemHolder.ownItProgressView.setIndeterminate(false);
                        Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(baseItem, menuItemHolder.ownItProgressView, false);
                    }
                } else if (viewMode == 3) {
                    if (isPlaylistGroupValid(mPlaylistGroup)) {
                        BaseItem baseItem = mBaseItem.clone();
                        baseItem.setId(mPlaylistGroup.getItems().get(0).getGroupId());
                        mBaseItem.setDownloadStatus(DownloadStatus.DOWNLOADING);
                        menuItemHolder.ownItProgressView.setIndeterminate(false);
                        Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(baseItem, menuItemHolder.ownItProgressView, false);
                    }
                } else {
                    menuItemHolder.ownItProgressView.setIndeterminate(true);
                }
                break;
            case QUEUED:
                if (viewMode == 0) {
                    setOwnItVisibility(playerTitleViewHolder.ownIt, true);
                    animateRoundedProgressView(true, playerTitleViewHolder.ownIt, R.id.download);
                } else {
                    setMenuItemVisibility(menuItemHolder.ownIt, true);
                    animateRoundedProgressView(true, menuItemHolder.ownIt, R.id.download);
                }
                break;
            case NORMAL:
                if (viewMode == 0) {
                    setOwnItVisibility(playerTitleViewHolder.ownIt, onPrimaryView);
                    animateRoundedProgressView(false, playerTitleViewHolder.ownIt, R.id.download);
                } else {
                    setMenuItemVisibility(menuItemHolder.ownIt, onPrimaryView);
                    animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void navigationUp() {
        // Switches the mode before syncing, so syncOwnIt sees mode 1 and hides own-it, and the
        // offline items take the generic branch.
        mPlaylistFragment.showPlayListMode(1);
        toolbarHolder.titleContainer.setVisibility(View.GONE);
        mToolbar.setTitle(R.string.music_playlists_title);
        mToolbar.setSubtitle("");
        syncOwnIt();
        syncDownloadOffline();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The saved progress is dropped once a track finishes playing.
        if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress"))
            SamPreferencesManager.getInstance().removeKey("extra_current_progress");

        // Repeat mode 0 advances to the next track. Mode 2 clears the stored stream URL and
        // replays the current item. Any other mode advances only while the content view exists.
        if (getRepeatMode() == 0) {
            PlayNextPreviousSong(R.id.next_full, false);
        } else if (getRepeatMode() == 2) {
            streamingURL = null;
            playItem();
        } else if (mContentView != null) {
            PlayNextPreviousSong(R.id.next_full, false);
        }
    }
}
