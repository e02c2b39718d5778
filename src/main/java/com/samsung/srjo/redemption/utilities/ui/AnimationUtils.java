/*
 * Runs small one-shot view animations with ValueAnimator: margin slides, alpha fades, image-alpha
 * fades and a delayed background colour flash. The margin and alpha methods take their duration
 * from the platform's medium animation time, read through the application instance's resources,
 * while the image and colour methods take a caller-supplied duration in milliseconds. Every method
 * is static synchronized, but the lock is held only while an animator is set up and started; the
 * update and end callbacks run later, outside it.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.samsung.srjo.redemption.Redemption;

public class AnimationUtils {

    /**
     * Animates the start margin from its current value to fromMargin, so fromMargin is the end
     * value; for example, a current margin of 0 and a fromMargin of 48 grows the margin from 0 to
     * 48.
     */
    public static synchronized void animateViewMargin(final View view, final int fromMargin) {

        if (view == null) {
            return;
        }

        // The cast throws ClassCastException if the view's params are not margin params; null
        // params return without animating.
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.
                getLayoutParams();
        ValueAnimator va;
        if (layoutParams == null) {
            return;
        } else {
            va = ValueAnimator.ofInt(layoutParams.getMarginStart(),
                    fromMargin);
        }

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the new value and re-sets the params so that the parent lays
                // the view out again at the new margin.
                layoutParams.setMarginStart((int) animation.getAnimatedValue());
                view.setLayoutParams(layoutParams);
                view.requestLayout();

            }
        });
        va.setDuration(Redemption.getInstance().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        va.start();
    }

    /**
     * Same flow as animateViewMargin, but for the bottom margin, animated from its current value
     * to fromMargin.
     */
    public static synchronized void animateViewMarginBottom(final View view, final int fromMargin) {

        if (view == null) {
            return;
        }

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.
                getLayoutParams();
        ValueAnimator va;
        if (layoutParams == null) {
            return;
        } else {
            va = ValueAnimator.ofInt(layoutParams.bottomMargin,
                    fromMargin);
        }

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // setMargins rewrites all four sides, so left, top and right are copied from the
                // current params to leave them unchanged.
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, (Integer) animation.getAnimatedValue());
                view.setLayoutParams(layoutParams);
                view.requestLayout();

            }
        });
        va.setDuration(Redemption.getInstance().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        va.start();
    }

    /**
     * Requires a non-null view whose params are MarginLayoutParams, since neither is checked here.
     */
    public static synchronized void animateViewMarginTop(final View view, final int fromMargin) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.
                getLayoutParams();
        // Given a single value, the animator treats fromMargin as the end value of the animation.
        ValueAnimator va = ValueAnimator.ofInt(fromMargin);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.setMargins(layoutParams.leftMargin, (Integer) animation.getAnimatedValue(),
                        layoutParams.rightMargin, layoutParams.bottomMargin);
                // setLayoutParams requests a layout itself, so no separate requestLayout call is
                // made here.
                view.setLayoutParams(layoutParams);
            }
        });
        va.setDuration(Redemption.getInstance().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        va.start();
    }

    /**
     * Fades alpha from 1 to 0 whatever the current alpha is, then hides the view with GONE so that
     * it no longer takes space.
     */
    public static synchronized void animateFadeOut(final View view) {
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
        fadeOut.setDuration(Redemption.getInstance().getResources().getInteger(android.R.integer.config_mediumAnimTime));

        fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                view.setAlpha(progress);
            }
        });
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator calls onAnimationEnd after a cancel as well, so a cancelled fade-out
                // still leaves the view GONE.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeOut.start();
    }

    /**
     * Only alpha changes here, so a view left GONE by animateFadeOut stays GONE unless the caller
     * makes it visible.
     */
    public static synchronized void animateFadeIn(View view) {
        ValueAnimator fadeOut = ValueAnimator.ofFloat(0f, 1f);
        fadeOut.setDuration(Redemption.getInstance().getResources().getInteger(android.R.integer.config_mediumAnimTime));

        fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                view.setAlpha(progress);
            }
        });
        fadeOut.start();
    }

    /**
     * Runs image alpha from 255 down to 0 (the drawable fades out) over time milliseconds, then
     * clears the bitmap; the view's own alpha is untouched.
     */
    public static synchronized void applyFadeInAnimation(final ImageView imageView, int time) {
        ValueAnimator varAnimator = ValueAnimator.ofInt(255, 0);
        varAnimator.setDuration(time);
        varAnimator.addUpdateListener(new
                                              ValueAnimator.AnimatorUpdateListener() {
                                                  @Override
                                                  public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                      int value = (int) valueAnimator.getAnimatedValue();
                                                      imageView.setImageAlpha(value);
                                                  }
                                              });
        varAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs after a cancel, because onAnimationEnd follows onAnimationCancel.
                imageView.setImageBitmap(null);
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        varAnimator.start();
    }

    /**
     * After a one-second delay, fades the background from the card selector colour to transparent
     * with an accelerating curve over time milliseconds, then swaps in a selector drawable built
     * from that same colour.
     */
    public static synchronized void animateArgbEvaluatorWithDelay(View v, int time) {
        final View targetView = v;
        final int duration = time;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArgbEvaluator argbEva = new ArgbEvaluator();
                // ArgbEvaluator blends each colour channel separately and yields boxed Integer
                // colours, which are unboxed below.
                ValueAnimator colorAnimator = ValueAnimator.ofObject(argbEva, UIUtils.getCardSelectorColor(), Color.TRANSPARENT);
                colorAnimator.setInterpolator(new AccelerateInterpolator());
                colorAnimator.setDuration(duration);
                colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {

                        targetView.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }
                });

                colorAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Restores the selector background once the flash has faded out.
                        targetView.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                colorAnimator.start();

            }
        }, 1000);
    }

    /**
     * Behaves exactly like applyFadeInAnimation: image alpha from 255 to 0, then the bitmap is
     * cleared.
     */
    public static synchronized void applyFadeInAnimations(final ImageView imageView, int time){
            ValueAnimator varAnimator = ValueAnimator.ofInt(255,0);
            varAnimator.setDuration(time);
            varAnimator.addUpdateListener(new
                                                  ValueAnimator.AnimatorUpdateListener() {
                                                      @Override
                                                      public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                          int value = (int) valueAnimator.getAnimatedValue();
                                                          imageView.setImageAlpha(value);
                                                      }
                                                  });
            varAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    imageView.setImageBitmap(null);
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            varAnimator.start();
    }


}
