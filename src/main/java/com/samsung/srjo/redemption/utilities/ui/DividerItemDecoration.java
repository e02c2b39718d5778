package com.samsung.srjo.redemption.utilities.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds a gap after each item except the last one in every group of mItemCount. Nothing is drawn.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {


    public static final int HORIZONTAL_LIST = 0;

    public static final int VERTICAL_LIST = 1;

    private int mOrientation = VERTICAL_LIST;
    private int mOffset = -1;
    /**
     * -1 unless a constructor sets it. Since x % -1 is always 0, which never equals -2, every item
     * then gets the gap.
     */
    private int mItemCount = -1;

    boolean isRtl = false;

    /**
     * Divider item decoration.
     *
     * @param context
     * @param orientation orientation of the list
     * @param offset offset value to create gap between 2 views
     */
    public DividerItemDecoration(Context context, int orientation, int offset) {
        mOrientation = orientation;
        mOffset   = offset;
    }

    /**
     * Divider item decoration.
     * @param context
     * @param orientation orientation of the list
     * @param offset offset value to create gap between 2 views
     * @param itemCount count of items in each row
     */
    public DividerItemDecoration(Context context, int orientation, int offset, int itemCount) {
        mOrientation = orientation;
        mOffset   = offset;
        mItemCount = itemCount;

    }
    /**
     * Divider item decoration.
     * @param context
     * @param orientation orientation of the list
     * @param offset offset value to create gap between 2 views
     * @param itemCount count of items in each row
     * @param isRtlLayout is RTL layout
     */
    public DividerItemDecoration(Context context, int orientation, int offset, int itemCount, boolean isRtlLayout) {
        mOrientation = orientation;
        mOffset = offset;
        mItemCount = itemCount;
        isRtl = isRtlLayout;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {

    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {

    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // mItemCount must not be 0, or the modulo throws ArithmeticException. Example: with 3,
        // values 2, 5 and 8 get no gap.
        if(parent.getChildAdapterPosition(view) % mItemCount == mItemCount-1 ){
            outRect.right = 0;
            outRect.left = 0;
        } else {
            // The gap goes on the trailing side: left in RTL layouts, right otherwise.
            if (isRtl) {
                outRect.right = 0;
                outRect.left = mOffset;
            } else {
                outRect.right = mOffset;
                outRect.left = 0;
            }

        }
    }

}
