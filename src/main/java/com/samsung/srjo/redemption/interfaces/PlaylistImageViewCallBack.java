/*
 * Reports the outcome of loading a playlist cover image, passing the bitmap, playlist id and cover
 * URL for both success and error.
 */
package com.samsung.srjo.redemption.interfaces;

import android.graphics.Bitmap;

public interface PlaylistImageViewCallBack {
    void onSuccess(Bitmap bitmap, int playlistId, String strCoverImageUrl);

    void onError(Bitmap bitmap, int playlistId, String strCoverImageUrl);
}
