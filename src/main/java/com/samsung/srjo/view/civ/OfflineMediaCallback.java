/*
 * Callback for a playlist item's download progress and for its finish with a success flag.
 */
package com.samsung.srjo.view.civ;

import com.samsung.srjo.redemption.model.PlaylistItem;

public interface OfflineMediaCallback {

    void onFinishDownloading(PlaylistItem item, boolean success);

    void onProgress(PlaylistItem item, int progress);
}
