package io.codetail.a;

import android.view.animation.Interpolator;

/**
 * Stand-in for the circular-reveal library's reversing interpolator (not served by any registry
 * here): runs an animation backwards, so a reveal that grows from a point plays as one that
 * shrinks to it (the search view closes with it).
 */
public class b implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return 1f - input;
    }
}
