/*
 * Spaces grid items using adapter position and state.getItemCount(). Each item starts with half
 * the spacing on every side, so two neighbors add up to one full spacing. Items on the outer edges
 * then get the full margin instead: the first and last columns horizontally, with sides swapped
 * for right-to-left, and the first and last rows vertically. Column count, margins and spacing can
 * be changed through setters after construction.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The responsibility of this class is to add space between grid items.
 */

public class SpaceGridItemDecoration extends RecyclerView.ItemDecoration {

    private int columnCount;
    private int horizontalMargin;
    private int verticalMargin;
    private int horizontalSpacing;
    private int verticalSpacing;
    private boolean rtl;

    /**
     * This constructor leaves columnCount at 0, so setColumnCount must set a positive value before
     * layout. Otherwise itemPosition % columnCount divides by zero.
     */
    public SpaceGridItemDecoration() {
    }

    public SpaceGridItemDecoration(int columnCount, int margin, int spacing, boolean rtl) {
        this(columnCount, margin, margin, spacing, spacing, rtl);
    }

    public SpaceGridItemDecoration(int columnCount, int horizontalMargin, int verticalMargin, int horizontalSpacing, int verticalSpacing, boolean rtl) {
        this.columnCount = columnCount;
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.rtl = rtl;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For example, a spacing of 10 gives 5 on each side, so two neighbors end up 10 apart.
        outRect.left = horizontalSpacing / 2;
        outRect.right = horizontalSpacing / 2;
        outRect.top = verticalSpacing / 2;
        outRect.bottom = verticalSpacing / 2;

        int itemPosition = parent.getChildAdapterPosition(view);
        // The grid size comes from the RecyclerView state, which covers all items and not only the
        // visible ones.
        int gridSize = state.getItemCount();
        // items in leftmost column
        if (itemPosition % columnCount == 0) {
            if (rtl) {
                outRect.right = horizontalMargin;
            } else {
                outRect.left = horizontalMargin;
            }
        }
        // items in rightmost column
        if (itemPosition % columnCount == columnCount - 1) {
            if (rtl) {
                outRect.left = horizontalMargin;
            } else {
                outRect.right = horizontalMargin;
            }
        }
        //Handle top margin for all items in First Row
        if (itemPosition / columnCount == 0) {
            outRect.top = verticalMargin;
        } else {
            outRect.top = verticalSpacing / 2;
        }

        //Handle Bottom margin for all items is last row
        int lastRowCount = gridSize % columnCount == 0 ? columnCount : gridSize % columnCount;
        if (itemPosition >= gridSize - lastRowCount) {
            outRect.bottom = verticalMargin;
        } else {
            outRect.bottom = verticalSpacing / 2;
        }
    }

    public int getHorizontalMargin() {
        return horizontalMargin;
    }

    public void setHorizontalMargin(int horizontalMargin) {
        this.horizontalMargin = horizontalMargin;
    }

    public int getVerticalMargin() {
        return verticalMargin;
    }

    public void setVerticalMargin(int verticalMargin) {
        this.verticalMargin = verticalMargin;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public boolean isRtl() {
        return rtl;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }
}
