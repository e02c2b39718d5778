/*
 * Gives each grid item the same offset on every side, except the outer column edges. Column
 * membership comes from adapter position modulo the column count. The first column loses its
 * start-side offset and the last column its end-side offset, with the sides swapped when the
 * layout direction is right-to-left, read once in the constructor.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int mOffset;
    private final int mColumnCount;
    private final boolean isRTL;


    public GridItemDecoration(int offset) {
        // With -1 columns, position % -1 is 0 for every position, so every item takes the
        // first-column branch.
        this(offset, -1);
    }

    public GridItemDecoration(int offset, int columnCount) {
        mOffset = offset;
        mColumnCount = columnCount;
        isRTL = UIUtils.isLayoutDirectionRTL();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = mOffset;
        outRect.top = mOffset;
        outRect.right = mOffset;
        outRect.bottom = mOffset;
        // For example, with 3 columns and left-to-right layout, position 3 gets left 0 and
        // position 5 gets right 0.
        if (position % mColumnCount == 0) {
            if (isRTL) {
                outRect.right = 0;
            } else {
                outRect.left = 0;
            }
        } else if (position % mColumnCount == (mColumnCount - 1)) {
            if (isRTL) {
                outRect.left = 0;
            } else {
                outRect.right = 0;
            }
        }
    }
}
