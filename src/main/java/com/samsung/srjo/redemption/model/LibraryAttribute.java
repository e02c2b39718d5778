/*
 * Tags an item in the library, each tag carrying a plurals resource. The static tests check a list
 * of tags and treat a null or empty list as having none.
 */
package com.samsung.srjo.redemption.model;

import com.samsung.srjo.redemption.R;

import java.util.List;

/**
 * Attributes of an item in the library.
 */
public enum LibraryAttribute {
    DOWNLOAD(R.plurals.download_state_downloaded_plurals),
    PURCHASE(R.plurals.download_state_purchased_plurals),
    OFFLINE(R.plurals.offline_title_plurals),
    FOLLOW(R.plurals.followed_title_plurals);

    public final int stringRes;

    LibraryAttribute(int stringRes) {
        this.stringRes = stringRes;
    }

    public static boolean isDownloadAttribute(List<LibraryAttribute> attributes) {
        return isNotEmpty(attributes) && attributes.contains(DOWNLOAD);
    }

    public static boolean isOfflineAttribute(List<LibraryAttribute> attributes) {
        return isNotEmpty(attributes) && attributes.contains(OFFLINE);
    }

    public static boolean isPurchaseAttribute(List<LibraryAttribute> attributes) {
        // PURCHASE counts only when no DOWNLOAD, OFFLINE or FOLLOW tag is also present. For
        // example, [PURCHASE] gives true, while [PURCHASE, OFFLINE] gives false.
        return isNotEmpty(attributes) && attributes.contains(PURCHASE) && !isDownloadAttribute(attributes) && !isOfflineAttribute(attributes) && !isFollowAttribute(attributes);
    }

    public static boolean isFollowAttribute(List<LibraryAttribute> attributes) {
        return isNotEmpty(attributes) && attributes.contains(FOLLOW);
    }

    /**
     * Takes a raw List so any list can be checked; both null and size 0 give false.
     */
    public static boolean isNotEmpty(List attributes) {
        return attributes != null && attributes.size() != 0;
    }
}
