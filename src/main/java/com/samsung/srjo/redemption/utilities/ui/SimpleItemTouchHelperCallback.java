/*
 * ItemTouchHelper callback that lets rows be dragged up and down and reports each move to a
 * TouchHelperCallback. A move is accepted only between holders of the same view type, and the
 * adapter's onItemMove receives the source and target positions. Swipe drawing fades the row by
 * how far it has moved. View holders that implement ItemTouchHelperViewHolder are told when they
 * are picked up and when they are released.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.samsung.srjo.redemption.interfaces.ItemTouchHelperViewHolder;
import com.samsung.srjo.redemption.interfaces.TouchHelperCallback;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;

    private final TouchHelperCallback mAdapter;

    public SimpleItemTouchHelperCallback(TouchHelperCallback adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long press does not start a drag, so drags have to be started elsewhere, for example
        // through ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grid and linear layouts get the same flags. The swipe flags are zero, so these movement
        // flags allow no swipe direction.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // up | down
            final int dragFlags = 3;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            // up | down
            final int dragFlags = 3;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Rejecting a move across view types keeps items from mixing with headers or other kinds
        // of rows. Returning true tells ItemTouchHelper the move happened.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;

    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 is the swipe action state: fade the item out while it is swiped away
        if (actionState == 1) {
            // Alpha falls in proportion to horizontal travel. For example, dX of -270 on a
            // 540-wide row gives 1 - 0.5 = 0.5.
            float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0 is the idle action state
        if (actionState != 0) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets the alpha that the swipe drawing may have lowered, so recycled views come back
        // fully opaque.
        viewHolder.itemView.setAlpha(ALPHA_FULL);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }

    }

}
