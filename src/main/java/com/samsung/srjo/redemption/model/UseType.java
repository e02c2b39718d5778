package com.samsung.srjo.redemption.model;

import java.util.ArrayList;

/**
 * What an item's licence allows. Stored by name (comma separated in the use_type columns) and read
 * from the JSON key "ut". NONE is the placeholder BaseItem.getUseTypes returns when nothing is set.
 */
public enum UseType {
    NONE,
    STREAM,
    PERMANENT_DOWNLOAD,
    CONDITIONAL_DOWNLOAD,
    ALBUM_ONLY;

    /**
     * True when the list holds any use type other than NONE.
     */
    public static boolean isNotEmpty(ArrayList<UseType> useTypes) {
        if (useTypes == null) {
            return false;
        }
        for (UseType useType : useTypes) {
            if (useType != null && useType != NONE) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStreamAble(BaseItem item) {
        return item != null && item.getUseTypes().contains(STREAM);
    }

    /**
     * Can be bought and kept (permanent download).
     */
    public static boolean isDownloadable(ArrayList<UseType> useTypes) {
        return useTypes != null && useTypes.contains(PERMANENT_DOWNLOAD);
    }

    /**
     * Can be taken offline for listening (conditional download).
     */
    public static boolean isOfflineAble(ArrayList<UseType> useTypes) {
        return useTypes != null && useTypes.contains(CONDITIONAL_DOWNLOAD);
    }

    /**
     * Sold only with its whole group (album).
     */
    public static boolean isAlbumOnly(ArrayList<UseType> useTypes) {
        return useTypes != null && useTypes.contains(ALBUM_ONLY);
    }

    public static boolean isAlbumOnly(BaseItem item) {
        return item != null && isAlbumOnly(item.getUseTypes());
    }
}
