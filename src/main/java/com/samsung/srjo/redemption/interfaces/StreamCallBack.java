/*
 * Callbacks from a grouped list: header more-button clicks, item clicks carrying a
 * cloud-availability flag and an id, and long clicks.
 */
package com.samsung.srjo.redemption.interfaces;

import com.samsung.srjo.redemption.model.ItemsGroup;

public interface StreamCallBack {
    void onHeaderMoreClick(ItemsGroup group);

    void onItemClick(ItemsGroup group, int position, boolean isAvailableOnCloud, String id);

    void onItemLongClick(ItemsGroup group, int position);
}
