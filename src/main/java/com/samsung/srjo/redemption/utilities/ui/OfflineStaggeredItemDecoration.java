/*
 * Item decoration for staggered grids that puts mOffset on all four sides of every item. Both the
 * full-span and the regular branch call applyMarin with the same value. mColumnCount and isRTL are
 * stored but not read by the shown code.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class OfflineStaggeredItemDecoration extends RecyclerView.ItemDecoration {

    private final int mOffset;
    private final int mColumnCount;
    private final boolean isRTL;


    public OfflineStaggeredItemDecoration(int offset, int columnCount) {
        mOffset = offset;
        mColumnCount = columnCount;
        isRTL = UIUtils.isLayoutDirectionRTL();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Views without StaggeredGridLayoutManager.LayoutParams take the first branch.
        if (!(view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
                || !((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).isFullSpan()) {
            applyMarin(outRect, mOffset, mOffset, mOffset, mOffset);
        } else {
            applyMarin(outRect, mOffset, mOffset, mOffset, mOffset);
        }
    }

    private void applyMarin(Rect rect, int left, int top, int right, int bottom) {
        // A null rect is ignored, not written.
        if (rect == null) return;
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
    }
}
