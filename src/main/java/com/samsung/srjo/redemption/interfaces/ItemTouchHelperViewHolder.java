/*
 * Hooks a row's view holder implements to react when it is selected and when that selection is
 * cleared.
 */
package com.samsung.srjo.redemption.interfaces;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
