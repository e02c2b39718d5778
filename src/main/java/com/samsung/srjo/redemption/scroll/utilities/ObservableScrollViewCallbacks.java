package com.samsung.srjo.redemption.scroll.utilities;

/**
 * Receives the scroll and touch events of a Scrollable view.
 */
public interface ObservableScrollViewCallbacks {

    void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
