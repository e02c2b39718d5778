package com.samsung.srjo.redemption.utilities.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A {@link View.OnTouchListener} that makes a single view dismissable by swiping it horizontally.
 * The view follows the finger and fades while dragged; once released far enough or flung, it slides
 * out and the {@link DismissCallbacks} are notified.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    // Fixed properties
    private View mView;
    private DismissCallbacks mCallbacks;
    /**
     * Stays at 1 until measured: onTouch rereads the width while it is below 2, which covers both
     * this start value and an unmeasured 0.
     */
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

    // Transient properties
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;

    private float mTranslationX;

    private Object mToken;
    private VelocityTracker mVelocityTracker;

    /**
     * The callback interface used by {@link SwipeDismissTouchListener} to inform its client about the dismissal of the view.
     */
    public interface DismissCallbacks {
        /**
         * Called to determine whether the token can be dismissed.
         */
        boolean canDismiss(Object token);

        /**
         * Called when the dismiss animation is about to start.
         */
        void onStartDismiss(View view, Object token);

        /**
         * Called once the dismiss animation has completed.
         */
        void onDismiss(View view, Object token);

        void onDismissing(float translationX, int alphaPercent);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given view.
     *
     * @param view The view to make dismissable.
     * @param token The token that identifies the dismissable view.
     * @param callbacks The callback to trigger when the user has indicated that she would like to dismiss this view.
     */
    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a fast release counts as a fling.
        mMinFlingVelocity = 16 * vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = view.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mToken = token;
        mCallbacks = callbacks;

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Asked on every event, so dismissal can be allowed or blocked in the middle of a gesture.
        boolean canDeleteItem = mCallbacks.canDismiss(mToken);

        // if dismissing is not allowed, only the down event is processed.
        if (!canDeleteItem
                && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            // Returning false lets the view handle the event normally.
            return false;
        }

        // Create velocity tracker
        if (canDeleteItem && mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);
        }

        event.offsetLocation(mTranslationX, 0);

        // Reports the state on every event; alpha is given as a percentage, so 0.65 becomes 65.
        mCallbacks.onDismissing(mTranslationX, (int) (mView.getAlpha() * 100f));

        if (mViewWidth < 2) {
            mViewWidth = mView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                // DOWN is not consumed, so a plain tap still reaches the view.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }

                mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);

                // recycle velocity tracker
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mTranslationX = 0;

                // reset watched values
                mDownX = 0;
                mDownY = 0;
                mSwiping = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                // getting here means the slide has ended.

                if (mVelocityTracker == null) {
                    break;
                }

                float deltaX = event.getRawX() - mDownX;

                mVelocityTracker.addMovement(event);
                // Velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float absXVelocity = Math.abs(mVelocityTracker.getXVelocity());
                float absYVelocity = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;

                // The halving uses integer division: width 500 gives 250 - 100 = 150, which is
                // 30%; width 501 gives 250 - 100.2 = 149.8.
                if (Math.abs(deltaX) > mViewWidth / 2 - mViewWidth * 0.2 && mSwiping) {
                    // dismiss if the item slid further than 30% of its width
                    // and the event has been handled as swipe.
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absXVelocity
                        && absXVelocity <= mMaxFlingVelocity
                        && absYVelocity < absXVelocity
                        && absYVelocity < absXVelocity && mSwiping) {
                    // dismiss only if flinging in the same direction as dragging
                    // and the event has been handled as swipe.
                    dismiss = (mVelocityTracker.getXVelocity() < 0) == (deltaX < 0);
                    dismissRight = mVelocityTracker.getXVelocity() > 0;
                }

                if (dismiss) {
                    // dismiss
                    mCallbacks.onStartDismiss(mView, mToken);
                    // Slides a full width out in the swipe direction while fading to 0;
                    // performDismiss runs when this ends.
                    mView.animate()
                            .translationX(
                                    dismissRight ? mViewWidth : -mViewWidth).alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss();
                                }
                            });
                } else if (mSwiping) {
                    // cancel
                    mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime)
                            .setListener(null);
                    // Reports the fixed values 100f and 100 here, not the current translation and
                    // alpha.
                    mCallbacks.onDismissing(100f, 100);
                }

                // reset watched values
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mTranslationX = 0;
                mDownX = 0;
                mDownY = 0;
                boolean wasSwiping = mSwiping;
                mSwiping = false;
                // A plain tap is left to the view, which performs the click itself on UP.
                if (wasSwiping) {
                    // After a swipe, cancel the view's pending press so that no click fires.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // A swipe starts once horizontal travel passes the slop and vertical travel stays
                // under half of it. It then stays on until UP or CANCEL.
                if (Math.abs(deltaX) > mSlop
                        && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                }

                if (mSwiping) {
                    mTranslationX = deltaX;
                    mView.setTranslationX(deltaX);
                    // alpha = 1 - 2|dx|/width, clamped to [0.3, 1]; width 400 and dx 100 give 0.5,
                    // and dx of 140 or more gives 0.3.
                    mView.setAlpha(Math.max(0.3f,
                            Math.min(1f, 1f - 2 * Math.abs(deltaX) / mViewWidth)));

                    // Consumed only while swiping, so taps and vertical scrolls are not blocked.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * onDismiss fires first. The height then shrinks to 1 px, and at the end alpha, translation
     * and the original height are restored, so the view shows again unless the callback removed or
     * rebound it.
     */
    private void performDismiss() {
        // Fire the dismiss callback, then collapse the view's height and
        // restore its presentation once the animation has completed.
        // This triggers layout on each animation frame.

        mCallbacks.onDismiss(mView, mToken);

        final ViewGroup.LayoutParams lp = mView.getLayoutParams();
        final int originalHeight = mView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reset view presentation
                mView.setAlpha(1f);
                mView.setTranslationX(0);
                lp.height = originalHeight;
                mView.setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                mView.setLayoutParams(lp);
            }
        });

        animator.start();

    }

}
