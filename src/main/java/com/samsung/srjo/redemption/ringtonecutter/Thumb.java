package com.samsung.srjo.redemption.ringtonecutter;

import android.graphics.Bitmap;

/**
 * A range handle of CircularRangeBar: the bitmap it draws and its current point on the circle.
 */
public class Thumb {

	private Point mPointOnTheCircle;
	private final Bitmap mBitmap;

	public Thumb(final Point pointOnTheCircle, final Bitmap bitmap) {
		mPointOnTheCircle = pointOnTheCircle;
		mBitmap = bitmap;
	}

	public Point getPointOnTheCircle() {
		return mPointOnTheCircle;
	}

	public void setPointOnTheCircle(final Point pointOnTheCircle) {
		mPointOnTheCircle = pointOnTheCircle;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
