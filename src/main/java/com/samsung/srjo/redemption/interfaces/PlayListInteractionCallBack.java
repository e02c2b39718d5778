/*
 * Callbacks for playing the item at a position in a group, selecting a playlist and navigating up.
 */
package com.samsung.srjo.redemption.interfaces;

import com.samsung.srjo.redemption.model.ItemsGroup;

public interface PlayListInteractionCallBack {
    void onPlayListItemPlayed(ItemsGroup itemsGroup, int position);

    void onPlayListSelected();

    void navigationUp();
}
