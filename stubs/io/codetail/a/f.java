package io.codetail.a;

import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Stand-in for the circular-reveal library's ViewAnimationUtils (not served by any registry
 * here): makes the reveal with the platform's ViewAnimationUtils.
 */
public final class f {

    private f() {
    }

    /**
     * A circular reveal of the view, centred on (centerX, centerY), growing from startRadius to
     * endRadius.
     */
    public static c a(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new c(ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius));
    }
}
