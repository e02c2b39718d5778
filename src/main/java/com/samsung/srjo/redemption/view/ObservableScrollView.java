/*
 * A ScrollView that reports scroll offsets and touch phases to a registered callbacks object, and
 * hands the gesture to a parent view group when a drag would move past the top.
 * onInterceptTouchEvent marks the start of a drag on ACTION_DOWN. onScrollChanged records the
 * offset and direction. onTouchEvent ends the drag on up or cancel and redirects moves made at the
 * top. All of this tracking is skipped while no callbacks are set, and the last two offsets
 * survive save and restore through SavedState.
 */
package com.samsung.srjo.redemption.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.samsung.srjo.redemption.scroll.utilities.ObservableScrollViewCallbacks;
import com.samsung.srjo.redemption.scroll.utilities.ScrollState;
import com.samsung.srjo.redemption.scroll.utilities.Scrollable;

/**
 * Scrollable implementation of vertical ScrollView class.
 */

public class ObservableScrollView extends ScrollView implements Scrollable {

    private ObservableScrollViewCallbacks mCallbacks;
    /**
     * Holds the last direction set in onScrollChanged; it stays null until the offset first
     * changes with callbacks set, and it is passed on as is when a touch ends.
     */
    private ScrollState mScrollState;
    private boolean mFirstScroll;
    private boolean mDragging;
    private boolean mIntercepted;
    /**
     * Previous move event, used to compute the vertical finger delta; null until the first
     * ACTION_MOVE.
     */
    private MotionEvent mPrevMoveEvent;
    private ViewGroup mTouchInterceptionViewGroup;
    private int mPrevScrollY;
    /**
     * Updated only while callbacks are set, so getCurrentScrollY returns the last offset seen with
     * callbacks present, or 0 before that.
     */
    private int mScrollY;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects a state built by onSaveInstanceState below; any other Parcelable throws
        // ClassCastException.
        ObservableScrollView.SavedState ss = (ObservableScrollView.SavedState) state;
        mPrevScrollY = ss.prevScrollY;
        mScrollY = ss.scrollY;
        // The wrapped state is passed up so ScrollView restores its own fields.
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ObservableScrollView.SavedState ss = new ObservableScrollView.SavedState(superState);
        ss.prevScrollY = mPrevScrollY;
        ss.scrollY = mScrollY;
        return ss;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks != null) {
            mScrollY = t;
            // mFirstScroll is true only for the first change after an ACTION_DOWN and is cleared
            // right after the callback sees it.
            mCallbacks.onScrollChanged(l, t, oldl, oldt, mFirstScroll, mDragging);
            if (mFirstScroll) {
                mFirstScroll = false;
            }
            // A growing offset, for example 100 to 140, sets UP. A shrinking one sets DOWN and
            // reports it at once. Equal offsets keep the previous state.
            if (mPrevScrollY < t) {
                mScrollState = ScrollState.UP;
            } else if (t < mPrevScrollY) {
                mScrollState = ScrollState.DOWN;
                mCallbacks.onUpOrCancelMotionEvent(mScrollState);
            }
            // Updated after the comparison so the next change is measured against this one.
            mPrevScrollY = t;
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mCallbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDragging = true;
                    mFirstScroll = true;
                    mCallbacks.onDownMotionEvent();
                    break;
            }
        }
        // Only observes ACTION_DOWN; whether to intercept is left to ScrollView.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (mCallbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mIntercepted = false;
                    mDragging = false;
                    mCallbacks.onUpOrCancelMotionEvent(mScrollState);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // On the first move the event is compared with itself, so diffY is 0.
                    if (mPrevMoveEvent == null) {
                        mPrevMoveEvent = ev;
                    }
                    final float diffY = ev.getY() - mPrevMoveEvent.getY();
                    // A copy is kept because the system may reuse the event object it passed in.
                    mPrevMoveEvent = MotionEvent.obtainNoHistory(ev);
                    // With offset 0 and the finger moving down 15 px, diffY is 15 and 0 - 15 is at
                    // most 0, so the parent is asked. At offset 40 the same move gives 25, and
                    // ScrollView scrolls normally.
                    if (getCurrentScrollY() - diffY <= 0) {
                        // Can't scroll anymore.

                        if (mIntercepted) {
                            // Already dispatched ACTION_DOWN event to parents, so stop here.
                            return false;
                        }

                        // Apps can set the interception target other than the direct parent.
                        final ViewGroup parent;
                        if (mTouchInterceptionViewGroup == null) {
                            parent = (ViewGroup) getParent();
                        } else {
                            parent = mTouchInterceptionViewGroup;
                        }

                        // Get offset to parents. If the parent is not the direct parent,
                        // we should aggregate offsets from all of the parents.
                        float offsetX = 0;
                        float offsetY = 0;
                        // Sums each view's position minus its scroll, from this view up to but not
                        // including the target, which maps the touch into the target's
                        // coordinates. For example, top 30 inside a child at top 50 of the target
                        // gives offsetY 80.
                        for (View v = this; v != null && v != parent; v = (View) v.getParent()) {
                            offsetX += v.getLeft() - v.getScrollX();
                            offsetY += v.getTop() - v.getScrollY();
                        }
                        final MotionEvent event = MotionEvent.obtainNoHistory(ev);
                        event.offsetLocation(offsetX, offsetY);

                        // If the target declines, the switch exits and ScrollView handles the move
                        // as usual.
                        if (parent.onInterceptTouchEvent(event)) {
                            mIntercepted = true;

                            // If the parent wants to intercept ACTION_MOVE events,
                            // we pass ACTION_DOWN event to the parent
                            // as if these touch events just have began now.
                            event.setAction(MotionEvent.ACTION_DOWN);

                            // Return this onTouchEvent() first and set ACTION_DOWN event for parent
                            // to the queue, to keep events sequence.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posting runs this dispatch after the current onTouchEvent
                                    // returns, so the target sees the new ACTION_DOWN in order.
                                    parent.dispatchTouchEvent(event);
                                }
                            });
                            // Returning false stops this view from consuming the move it has
                            // handed over.
                            return false;
                        }
                        break;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        mCallbacks = listener;
    }

    @Override
    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        mTouchInterceptionViewGroup = viewGroup;
    }

    @Override
    public void scrollVerticallyTo(int y) {
        // The horizontal offset is always reset to 0.
        scrollTo(0, y);
    }

    @Override
    public int getCurrentScrollY() {
        return mScrollY;
    }

    /**
     * writeToParcel writes prevScrollY and then scrollY after the superclass data, and the Parcel
     * constructor must read them back in that same order.
     */
    static class SavedState extends BaseSavedState {
        int prevScrollY;
        int scrollY;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel out) {
            super(out);
            prevScrollY = out.readInt();
            scrollY = out.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(prevScrollY);
            out.writeInt(scrollY);
        }

        /**
         * The framework uses this creator to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<ObservableScrollView.SavedState> CREATOR
                = new Parcelable.Creator<ObservableScrollView.SavedState>() {

            @Override
            public ObservableScrollView.SavedState createFromParcel(Parcel in) {
                return new ObservableScrollView.SavedState(in);
            }

            @Override
            public ObservableScrollView.SavedState[] newArray(int size) {
                return new ObservableScrollView.SavedState[size];
            }
        };
    }
}
