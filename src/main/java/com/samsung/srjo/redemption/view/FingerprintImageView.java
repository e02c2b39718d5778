/*
 * Shows a fingerprint icon in one of three states: NONE shows no image, OFF shows the fingerprint
 * in the base colour, and ON layers an accent-coloured fingerprint over it. Every change goes
 * through the three-argument setState, which picks the overlay from the old and new states. When
 * animate is set, an OFF-to-ON or ON-to-OFF change plays a draw-on or draw-off animation. The
 * colour setters force a redraw of the current state.
 */
package com.samsung.srjo.redemption.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;

public final class FingerprintImageView extends ImageView {
    public enum State {
        NONE,
        OFF,
        ON
    }

    private State state = State.NONE;
    private int baseColor = Color.LTGRAY;
    private int accentColor = Color.MAGENTA;
    private Drawable bgDrawable;
    private AnimatedVectorDrawableCompat animatedDrawable;

    public FingerprintImageView(Context context) {
        this(context, null);
    }

    public FingerprintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The base drawable must exist before setState, which layers it. Starting from NONE lets
        // the change to OFF pass the equality check.
        createBaseDrawable();
        setState(State.OFF, false);
    }

    private void createBaseDrawable() {
            bgDrawable = new TintDrawable.Builder(R.drawable.swirl_fingerprint,getContext()).color(baseColor).build();
    }

    public void setState(State state) {
        setState(state, true);
    }

    public void setState(State state, boolean animate) {
        setState(state, animate, false);
    }

    public void setState(State state, boolean animate, boolean force) {
        // force lets the colour setters rebuild the state that is already shown.
        if (state == this.state && !force)
            return;

        stopAnimation();
        // The old state is still in this.state here and is updated only at the end, because the
        // overlay choice depends on the transition.
        Drawable newDrawable = getDrawable(this.state ,state, animate);
        Drawable d = null;
        if(newDrawable != null) {
            d = new LayerDrawable(new Drawable[]{bgDrawable, newDrawable});
        } else if (state != State.NONE) {
            d = bgDrawable;
        }

        setImageDrawable(d);
        // Only an animated overlay is kept, so the next change can stop it.
        if(newDrawable instanceof AnimatedVectorDrawableCompat) {
            animatedDrawable = (AnimatedVectorDrawableCompat) newDrawable;
            animatedDrawable.start();
        }
        this.state = state;
    }

    private Drawable getDrawable(State oldState, State newState, boolean animate) {
        switch (newState) {
            case ON:
                if(animate && oldState == State.OFF) {
                    return new TintDrawable.Builder(R.drawable.swirl_draw_on_animation,getContext()).color(accentColor).build();
                } else {
                    return new TintDrawable.Builder(R.drawable.swirl_fingerprint,getContext()).color(accentColor).build();
                }
            case OFF:
                if(animate && oldState == State.ON) {
                    return new TintDrawable.Builder(R.drawable.swirl_draw_off_animation,getContext()).color(accentColor).build();
                } else {
                    return null;
                }
            case NONE:
                return null;
            default:
                throw new IllegalArgumentException("Unknown state: " + newState);
        }
    }

    public int getAccentColor() {
        return accentColor;
    }

    /**
     * Changes the accent color and redraws the current state.
     */
    public FingerprintImageView setAccentColor(int accentColor) {
        if (accentColor != this.accentColor) {
            this.accentColor = accentColor;
            // The state is unchanged, so force is needed; animate is false, so no transition
            // plays.
            setState(this.state, false, true);
        }
        return this;
    }

    public int getBaseColor() {
        return baseColor;
    }

    /**
     * Changes the base color and redraws the current state.
     */
    public FingerprintImageView setBaseColor(int baseColor) {
        if (baseColor != this.baseColor) {
            this.baseColor = baseColor;
            // The base drawable is rebuilt first because the forced setState layers it again.
            createBaseDrawable();
            setState(this.state, false, true);
        }
        return this;
    }

    private void stopAnimation() {
        if(animatedDrawable != null) {
            animatedDrawable.stop();
        }
    }
}
