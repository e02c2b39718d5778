/*
 * An AppCompatImageView that redraws itself whenever its drawable state changes, such as on press
 * or focus.
 */
package com.samsung.srjo.redemption.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class AppImageView extends AppCompatImageView {

    public AppImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppImageView(Context context) {
        super(context);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Invalidating after the superclass has updated the state makes the next draw use the new
        // state.
        invalidate();
    }
}
