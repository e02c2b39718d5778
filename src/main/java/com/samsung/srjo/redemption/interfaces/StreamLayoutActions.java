/*
 * Grouped-list actions whose item click takes an optional varargs flag, so callers may omit it and
 * implementations receive an empty array.
 */
package com.samsung.srjo.redemption.interfaces;

import com.samsung.srjo.redemption.model.ItemsGroup;

public interface StreamLayoutActions {
    void onItemClick(ItemsGroup group, int position, String id, boolean... isLocalItemDownloading);

    void onItemLongClick(ItemsGroup group, int position);

    void onHeaderMoreClick(ItemsGroup group);
}
