/*
 * Position-based callbacks for list clicks, long clicks and selections; one selection variant also
 * carries a more-option id.
 */
package com.samsung.srjo.redemption.interfaces;

public interface PlayListCallBack {
    void onItemClick(int position);

    void onItemLongClick(int position);

    void onItemSelected(int position, int moreOptionId);

    void onItemSelected(int position);
}
