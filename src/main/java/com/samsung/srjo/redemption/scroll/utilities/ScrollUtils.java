package com.samsung.srjo.redemption.scroll.utilities;

import android.graphics.Color;

public final class ScrollUtils {

    private ScrollUtils() {
    }

    /**
     * Returns baseColor with its alpha replaced. alpha runs from 0 (transparent) to 1 (opaque)
     * and is clamped to that range.
     */
    public static int getColorWithAlpha(float alpha, int baseColor) {
        int a = Math.min(255, Math.max(0, (int) (alpha * 255)));
        return Color.argb(a, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }
}
