/*
 * Holds one app-wide ContextWrapper that computes screen metrics, pixel sizes for 1dp and 2dp, a
 * tablet flag and a round placeholder drawable. All of these are computed once in the constructor
 * and read later through getters. The placeholder is a bitmap made by CircularTransformation from
 * the placeholder theme color, sized from a dimension resource. Screen width holds the shorter
 * side and height the longer side, so the values do not depend on the current orientation.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.themes.ColorType;

public class ResourcesCache extends ContextWrapper {
    private static ResourcesCache sInstance;

    private int screenWidth;
    private int screenHeight;
    private int dp2, dp1;
    private boolean isTablet;
    private Drawable circularPlaceHolder;

    private ResourcesCache(Context base) {
        super(base);
        initScreenWidthAndHeight();
        initCircularDrawable();
        initDimensionSpec();
        initIsTablet();
    }

    /**
     * The first caller's context becomes the base for the lifetime of the instance. Later context
     * arguments are ignored.
     */
    public static ResourcesCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ResourcesCache(context);
        }
        return sInstance;
    }

    private void initIsTablet(){
        isTablet = getResources().getBoolean(R.bool.isTablet);
    }

    private void initDimensionSpec() {
        dp2 = getResources().getDimensionPixelSize(R.dimen.general_2_dp);
        dp1 = getResources().getDimensionPixelSize(R.dimen.general_1_dp);
    }

    /**
     * Builds a pixel size from the cached 2dp and 1dp pixel sizes, not by multiplying by density.
     * For example, with dp2=6 and dp1=3, dimension 5 gives 6*2+3=15 and dimension 4 gives 12.
     */
    public int getDimensionInDp(int dimension) {
        if (dimension % 2 == 0) {
            return dp2 * (dimension / 2);
        } else {
            return dp2 * ((dimension - 1) / 2) + dp1;
        }
    }

    public Drawable getCircularPlaceHolder() {
        return circularPlaceHolder;
    }

    private void initCircularDrawable() {
        if (circularPlaceHolder == null) {
            int circularImageSize = getResources().getDimensionPixelSize(R.dimen.circular_image_size);
            CircularTransformation circularTransformation = new CircularTransformation(circularImageSize);
            this.circularPlaceHolder = new BitmapDrawable(getResources(), circularTransformation.transform(
                    Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER)));
        }
    }

    private void initScreenWidthAndHeight() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // If no WindowManager is returned, both sizes stay 0.
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point sizePoint = new Point();
            display.getSize(sizePoint);
            screenHeight = Math.max(sizePoint.x, sizePoint.y);
            screenWidth = Math.min(sizePoint.x, sizePoint.y);
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Returns {width, height} as seen on screen, swapping the stored sides when the app
     * configuration is landscape.
     */
    public int[] getScreenSize() {
        if (Redemption.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return new int[]{screenHeight, screenWidth};
        return new int[]{screenWidth, screenHeight};
    }

    /**
     * Recomputes the stored screen sides, for example after the display size has changed.
     */
    public void inlaidScreenSize() {
        this.initScreenWidthAndHeight();
    }

    public boolean isTablet() {
        return isTablet;
    }
}
