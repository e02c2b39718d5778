package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.MenuItemViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerTitleViewHolder;
import com.samsung.srjo.view.civ.OfflineDownloader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicPlayerFragment extends MusicPlayerFragmentBase
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener,
        com.google.android.a.a.a_2.a_3,
        PlayListInteractionCallBack, PlaylistDialogCallBack, PlaylistImageViewCallBack {

    /**
     * Ids compared with "param_id" in the offline download broadcasts.
     */
    private final List<String> mItemIndexes = new ArrayList<>();
    private ItemsGroup mPlaylistGroup;

    private BaseItem mBaseItem;
    private boolean sortModeStarted;
    private MenuItemViewHolder menuItemHolder;
    private PlayerTitleViewHolder playerTitleViewHolder;

    private String streamingURL;

    /**
     * Position of the current track in mPlaylistGroup's items, kept in step when items are
     * removed.
     */
    private int lastItemPlayedIndex = 0;


    /**
     * Handles the app's player, library and download broadcasts
     */
    private class RefreshBroadcastReceiver extends BroadcastReceiver {
        String priceStatus = "";

        public void reset() {
            priceStatus = "";
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if ("com.samsung.srjo.redemption.delete_library".equals(intent.getAction())) {
                // With no playlist items there is no played index to adjust.
                if (mPlaylistGroup == null || mPlaylistGroup.getItems() == null || mPlaylistGroup.getItems().isEmpty()) {
                    return;
                }

                final BaseItem removedItem = intent.getExtras().getParcelable("param_item");

                // This must be read before the loop, while lastItemPlayedIndex still points into
                // the unmodified list.
                boolean equalToLastPlayedItem = removedItem.getId().equals(((BaseItem) mPlaylistGroup.getItems().get(lastItemPlayedIndex)).getId());

                int removedCount = 0;
                int i = 0;

                // Every item that is not streamable is dropped as well, not only the deleted one,
                // and each of them counts toward the index shift.
                for (Iterator<BaseItem> iterator = mPlaylistGroup.getItems().iterator(); iterator.hasNext(); i++) {

                    BaseItem item = iterator.next();
                    if (!UseType.isStreamAble(item) || item.getId().equals(removedItem.getId())) {
                        removedCount++;
                        iterator.remove();
                    }

                    // i counts positions in the list before removal, so the played index is
                    // shifted once, by the removals at or before it. With [A,B,C], index 1 and B
                    // deleted, B is dropped at i=1 and the index becomes 0; the list ends as
                    // [A,C].
                    if (i == lastItemPlayedIndex)
                        lastItemPlayedIndex = lastItemPlayedIndex - removedCount;
                }

                // With nothing left to play, the player is asked to close instead of adjusting the
                // index.
                if (mPlaylistGroup.getItems().isEmpty()) {
                    AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.dismiss_player");
                } else {
                    // Clamp to the last remaining item, since removals after the played position
                    // are not counted in the shift.
                    lastItemPlayedIndex = Math.min(lastItemPlayedIndex, mPlaylistGroup.getItems().size() - 1);
                    if (equalToLastPlayedItem) {
                        // The index may be -1 here when the deleted track was first in the list,
                        // and it stays that way when the next track is requested.
                        lastItemPlayedIndex = Math.max(lastItemPlayedIndex, -1);
                        PlayNextPreviousSong(R.id.next_compat, false);
                    } else {
                        // When another track was deleted, playback continues and the index only
                        // has to stay within range.
                        lastItemPlayedIndex = Math.max(lastItemPlayedIndex, 0);
                    }
                }

            } else if ("download_canceled".equals(intent.getAction())) {

                if (intent.getExtras() != null && intent.hasExtra("param_id")) {
                    OfflineDownloader.getInstance().initItemDownloadStatus();
                    cancelItemDownload(intent.getExtras().getString("param_id"));
                    syncDownloadOffline();
                }

            } else if ("download_completed".equals(intent.getAction())) {
                if (intent.getExtras() != null && intent.hasExtra("param_id")) {
                    if (mBaseItem.getId().equals(intent.getExtras().getString("param_id"))) {
                        syncToolbar();
                    }
                }

            } else if ("com.samsung.srjo.redemption.pause_playing_stream_action".equals(intent.getAction())) {

                forceStopPlayingCurrentStream();

            } else if ("com.samsung.srjo.redemption.prev_stream_action".equals(intent.getAction())) {
                streamingURL = null;
                PlayNextPreviousSong(R.id.previous_full);

            } else if ("com.samsung.srjo.redemption.next_stream_action".equals(intent.getAction())) {
                streamingURL = null;
                PlayNextPreviousSong(R.id.next_full);

            } else if ("refresh_action".equals(intent.getAction()) && isVisible()) {
                if (isVisible() && mPlaylistFragment != null) {

                    if (mPlaylistFragment.getViewMode() == 0) {
                        BaseItem item = mBaseItem.clone();
                        item.setDownloadStatus(DownloadStatus.DOWNLOADING);
                        UIUtils.syncPlaylistButtonStatus(playerTitleViewHolder.ownItProgressView, item, ItemType.ITEM);
                    } else if (mPlaylistFragment.getViewMode() == 2) {
                        // In modes 2 and 3 the group id is taken from the first item's group id
                        // and shown as a group.
                        if (mPlaylistFragment.getCurrentPlaylist() != null && mPlaylistFragment.getCurrentPlaylist().getItems() != null && !mPlaylistFragment.getCurrentPlaylist().getItems().isEmpty()) {
                            BaseItem item = mBaseItem.clone();
                            item.setId(((BaseItem) mPlaylistFragment.getCurrentPlaylist().getItems().get(0)).getGroupId());
                            UIUtils.syncPlaylistButtonStatus(menuItemHolder.ownItProgressView, item, ItemType.GROUP);
                        }
                    } else if (mPlaylistFragment.getViewMode() == 3) {

                        if (mPlaylistGroup != null && mPlaylistGroup.getItems() != null && !mPlaylistGroup.getItems().isEmpty()) {
                            BaseItem item = mBaseItem.clone();

                            item.setDownloadStatus(DownloadStatus.DOWNLOADING);
                            item.setId(((BaseItem) mPlaylistGroup.getItems().get(0)).getGroupId());
                            UIUtils.syncPlaylistButtonStatus(menuItemHolder.ownItProgressView, item, ItemType.GROUP);
                        }
                    }
                    // While sorting, the toolbar titles are left as they are.
                    if (sortModeStarted) return;

                    setToolbarTitles();
                }

            } else if ("cancel_offline_download".equals(intent.getAction())) {
                if (!isVisible()) return;

                if (intent.getExtras() != null) {
                    // Type 1 is matched against the current item's id and type 2 against the open
                    // playlist's id, chosen by view mode.
                    if (intent.getExtras().getInt("action_type") == 1) {
                        if (intent.getExtras().getString("param_id").equals(mBaseItem.getId())) {
                            syncDownloadOffline();
                        }
                    } else if (mPlaylistFragment != null && intent.getExtras().getInt("action_type") == 2) {

                        if (mPlaylistFragment.getViewMode() == 3 && intent.getExtras().getString("param_id").equals(mPlaylistGroup.getId())) {
                            syncDownloadOffline();
                        } else if (mPlaylistFragment.getViewMode() == 2 && intent.getExtras().getString("param_id").equals(mPlaylistFragment.getCurrentPlaylist().getId())) {
                            syncDownloadOffline();
                        }
                    }
                }

            } else if ("complete_offline_download".equals(intent.getAction())) {

                if (!isVisible() || intent.getExtras() == null) return;

                String shortId = intent.getExtras().getString("param_id");

                // && binds tighter than ||, so a match in mItemIndexes triggers the sync even when
                // shortId is empty or differs from the current item.
                if (!TextUtils.isEmpty(shortId) && shortId.equals(mBaseItem.getId()) || mItemIndexes.contains(shortId)) {
                    syncDownloadOffline();
                }

            } else if ("refresh_offline_download".equals(intent.getAction())) {
                if (!isVisible()) return;
                // 3 is the bottom sheet's expanded state
                boolean onTop = (bottomSheetBehavior != null && bottomSheetBehavior.getState() == 3);

                // Sync only while the bottom sheet is expanded.
                if (onTop && intent.getExtras() != null) {
                    String shortId = intent.getExtras().getString("param_id");
                    if (shortId.equals(mBaseItem.getId()) || mItemIndexes.contains(shortId)) {
                        syncDownloadOffline();
                    }
                }

            } else if ("refresh_downloader".equals(intent.getAction())) {
                if (isVisible()) {
                    syncDownloadOffline();
                }

            } else if ("refresh_library".equals(intent.getAction())) {
                if (isVisible()) {
                    syncDownloadOffline();
                }
            }
        }
    }

}
