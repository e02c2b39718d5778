package com.samsung.srjo.redemption.scroll.utilities;

import android.view.ViewGroup;

/**
 * A scrolling view that reports its scroll changes to ObservableScrollViewCallbacks.
 */
public interface Scrollable {

    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    /**
     * Sets the view group that gets the touch events once this view can't scroll further. The
     * direct parent is used when none is set.
     */
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);

    void scrollVerticallyTo(int y);

    int getCurrentScrollY();
}
