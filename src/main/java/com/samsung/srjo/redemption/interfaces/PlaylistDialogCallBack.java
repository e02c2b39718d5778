/*
 * Results from a playlist dialog: cancel, given its dialog id; create a new playlist or add to an
 * existing one by id; remove an offline item by id; or start a download. The boolean flags are
 * passed through from the caller.
 */
package com.samsung.srjo.redemption.interfaces;

import com.samsung.srjo.redemption.model.BaseItem;

public interface PlaylistDialogCallBack {

    void onCancelDialog(int iDialogId);

    void onCreateNewPlaylist(BaseItem baseItem, String strPlaylistName, boolean isMultipleBaseItem, boolean isAddTrackFromAlbumDetails);

    void onAddToExistPlaylist(BaseItem baseItem, String strPlaylistId);

    void onRemoveOfflineItem(String strItemId);

    void onStartDownloadProcess(BaseItem baseItem, boolean isAddTrackFromAlbumDetails);
}
