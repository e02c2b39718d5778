package com.samsung.srjo.redemption.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.samsung.srjo.redemption.utilities.ui.UIUtils;

/**
 * A basic class that draws the border of a grid
 */
public class GridBorderDrawable extends Drawable {

    /** Number of column */
    protected int numCol;

    /** Number of row */
    protected int numRow;

    /** How much blank place to leave between columns */
    protected int spacing = 3;

    /** How much blank place to leave in left and right side of each row */
    protected int horizontalMargin = 0;

    /** How much blank place to leave in top and bottom side of each row */
    protected int verticalMargin = 0;

    /** The round edge of the rectangle */
    protected int roundEdgeRadius = 7;

    protected int width;
    protected int height;

    protected Paint borderPaint;

    /** The number of item that will be show in the last row. If the last row is full, the number is 1000 */
    protected int lastRowItemNum;

    protected boolean isRTL;

    /**
     * numCol must be nonzero: calculateLastRowItemNum takes itemCount % numCol, which throws
     * ArithmeticException for 0.
     */
    public GridBorderDrawable(int numCol, int itemCount) {
        this.numCol = numCol;
        isRTL = UIUtils.isLayoutDirectionRTL();
        calculateLastRowItemNum(itemCount);
        initPaints();
    }

    protected void initPaints() {
        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Uses &&, so a drawable with only one dimension at zero still draws.
        if ((width == 0 && height == 0) || numCol == 0) {
            return;
        }

        //left edge + right edge + spacing between column
        int selectingAreaWidth = 2 * horizontalMargin + (numCol - 1) * spacing;

        // Width 300, 3 columns, margin 0, spacing 3: (300 - 6) / 3 = 98; any remainder of the
        // integer division is left blank on the trailing side.
        int singleUnitWidth = (width - selectingAreaWidth) / numCol;
        RectF rect = new RectF();
        rect.left = horizontalMargin;
        for (int i = 0; i < numCol; i++) {
            rect.right = rect.left + singleUnitWidth;
            rect.top = verticalMargin;
            rect.bottom = height - verticalMargin;

            // With more than one row every column is outlined; lastRowItemNum only limits a grid
            // of at most one row.
            if (numRow > 1) {
                canvas.drawRoundRect(rect, roundEdgeRadius, roundEdgeRadius, borderPaint);
            } else {
                if(isRTL) {
                    // ex. col=2 and lastRowItemNum=1
                    if(i >= numCol - lastRowItemNum) {
                        canvas.drawRoundRect(rect, roundEdgeRadius, roundEdgeRadius, borderPaint);
                    }
                } else {
                    // With 1000 for a full row, every index passes.
                    if (i < lastRowItemNum) {
                        // only draw if it is in LTR
                        canvas.drawRoundRect(rect, roundEdgeRadius, roundEdgeRadius, borderPaint);
                    }
                }
            }

            rect.left = rect.right + spacing;
        }

    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        width = bounds.right - bounds.left;
        height = bounds.bottom - bounds.top;
    }

    public int getNumCol() {
        return numCol;
    }

    /**
     * numRow and lastRowItemNum are not recomputed here; call calculateLastRowItemNum after
     * changing the column count.
     */
    public void setNumCol(int numCol) {
        this.numCol = numCol;
    }

    public int getHorizontalMargin() {
        return horizontalMargin;
    }

    public void setHorizontalMargin(int horizontalMargin) {
        this.horizontalMargin = horizontalMargin;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getVerticalMargin() {
        return verticalMargin;
    }

    public void setVerticalMargin(int verticalMargin) {
        this.verticalMargin = verticalMargin;
    }

    public int getRoundEdgeRadius() {
        return roundEdgeRadius;
    }

    public void setRoundEdgeRadius(int roundEdgeRadius) {
        this.roundEdgeRadius = roundEdgeRadius;
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    public void setBorderPaint(Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    public void setColor(int color) {
        // Recreates the default paint if setBorderPaint(null) cleared it.
        if (borderPaint == null) {
            initPaints();
        }

        borderPaint.setColor(color);
    }

    public void setStrokeWidth(int width) {
        if (borderPaint == null) {
            initPaints();
        }

        borderPaint.setStrokeWidth(width);
    }

    public void calculateLastRowItemNum(int itemCount) {
        // Five items in 2 columns give numRow 3 and lastRowItemNum 1. Zero items give numRow 0 and
        // lastRowItemNum 1000, so draw outlines every column.
        numRow = (int) Math.ceil(itemCount * 1.0 / numCol);
        lastRowItemNum = itemCount % numCol;
        if (lastRowItemNum == 0) {
            //if lastRowItemNum equal 0, that means the last row is full.
            //if we consider lastRowNum == numCol, then last row is not full.
            //Set it to 1000 to make it to be recognized as full row.
            lastRowItemNum = 1000;
        }
    }
}
