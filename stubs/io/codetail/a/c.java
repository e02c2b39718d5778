package io.codetail.a;

import android.animation.Animator;
import android.view.animation.Interpolator;

/**
 * Stand-in for the circular-reveal library's animator (not served by any registry here): a thin
 * wrapper around the platform Animator that {@link f} makes.
 */
public class c {

    private final Animator animator;

    c(Animator animator) {
        this.animator = animator;
    }

    public void a(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    /**
     * Sets the duration in milliseconds.
     */
    public void a(int duration) {
        animator.setDuration(duration);
    }

    public void a(final a_2 listener) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat();
            }
        });
    }

    /**
     * Starts the animation.
     */
    public void a() {
        animator.start();
    }

    /**
     * Hears the animation start, end, cancel and repeat.
     */
    public interface a_2 {

        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }
}
