/*
 * Draws a bitmap with a line of text below it, both offset from the horizontal center of the
 * drawable's bounds by dimension resources. The bitmap is decoded once in the constructor. Each
 * draw builds a new paint that copies the alpha and color filter stored on mPaint by the two
 * setters.
 */
package com.samsung.srjo.redemption.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.samsung.srjo.redemption.R;

/**
 * Custom drawable containing an image and text.
 */
public class TextDrawable extends Drawable {

    private static final int DEFAULT_COLOR = Color.WHITE;

    //dynamic values - 10dp and 7dp dimensions
    private int padding10DP = 0;
    private int padding7DP = 0;

    private Bitmap bitmap;

    private CharSequence mText;

    private Paint mPaint;

    public TextDrawable(Resources res, int resid, CharSequence text) {

        mText = text;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(padding10DP);

        padding10DP = res.getDimensionPixelOffset(R.dimen.general_10_dp);
        // The text starts this resource value minus 2 pixels to the left of center.
        padding7DP = res.getDimensionPixelOffset(R.dimen.general_7_dp) - 2;

        bitmap = BitmapFactory.decodeResource(res, resid);

    }

    @Override
    public void draw(Canvas canvas) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(DEFAULT_COLOR);
        paint.setTextSize(padding10DP);
        paint.setAlpha(mPaint.getAlpha());
        paint.setColorFilter(mPaint.getColorFilter());

        final Rect bounds = getBounds();
        // The left edge sits padding10DP left of center, and the top edge sits padding10DP below
        // the canvas top rather than the top of the bounds.
        canvas.drawBitmap(bitmap, bounds.exactCenterX() - padding10DP, padding10DP, paint);
        // The new paint keeps the default left alignment, so x is where the text starts. The
        // baseline is padding10DP below the bitmap: with 10px padding and a 48px bitmap it lands
        // at 68.
        canvas.drawText(mText, 0, mText.length(), bounds.exactCenterX() - padding7DP, padding10DP + bitmap.getHeight() + padding10DP, paint);

    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent, because alpha and anti-aliased edges can leave pixels partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
