/*
 * Callback a list row uses to ask its owner to start dragging that row's view holder.
 */
package com.samsung.srjo.redemption.interfaces;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
