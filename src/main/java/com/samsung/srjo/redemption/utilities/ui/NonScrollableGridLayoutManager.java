/*
 * A GridLayoutManager whose vertical scrolling is turned on and off by a flag.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class NonScrollableGridLayoutManager extends GridLayoutManager {
    /**
     * Defaults to false, so vertical scrolling stays off until setScrollingEnabled(true) is
     * called. Horizontal scrolling keeps GridLayoutManager's behavior.
     */
    boolean scrollingEnabled;
    public NonScrollableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount, VERTICAL, false);
    }
    public NonScrollableGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
    @Override
    public boolean canScrollVertically() {
        return this.scrollingEnabled;
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }
}
