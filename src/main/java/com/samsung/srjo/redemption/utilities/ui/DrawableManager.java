/*
 * Builds a layered drawable: a tinted icon on top of a shape background that can react to presses
 * and show a ripple. The builder setters only store values, and build() does the work. build()
 * makes the icon through TintDrawable.Builder from resourceId and context, converts corner and
 * stroke from dp to pixels, and makes the background. On Lollipop and later the background is one
 * GradientDrawable colored from color state lists. On older versions it is a StateListDrawable
 * with a pressed shape and a default shape. A ripple can wrap the background, and the icon is then
 * laid over it, tinted with the accent colors.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.Gravity;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.Utilities;

public class DrawableManager {

    /**
     * DEF_STATE is empty, so it matches any state and acts as the fallback entry in a
     * StateListDrawable.
     */
    public static final int[] DEF_STATE = new int[]{},
            PRESSED_STATE = new int[]{android.R.attr.state_pressed};

    public static class Builder {
        private int resourceId;
        /**
         * Before Lollipop, the first entry is the normal fill and an optional second entry is the
         * pressed fill.
         */
        private int[] fillColor;
        private int[] accentColor;
        /**
         * tintColor starts at 0, so build() tints the icon with 0 unless tint(-1) is called.
         */
        private int tintColor;
        /**
         * corner and strokeWidth are set in dp, and build() overwrites them in place with pixel
         * values.
         */
        private int corner;
        private int strokeWidth;
        private Context context;
        private boolean isVector, isAnimated, hasRipple = true;
        /**
         * A GradientDrawable shape constant, passed to setShape and compared against OVAL and
         * RECTANGLE.
         */
        private int shape;


        public Builder(int shape) {
            this.shape = shape;
        }

        public Builder resourceId(int resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public Builder tint(int tintColor) {
            this.tintColor = tintColor;
            return this;
        }

        public Builder fillColor(int... fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        public Builder accentColor(int... accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        public Builder corner(int corner) {
            this.corner = corner;
            return this;
        }

        public Builder strokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder withRipple(boolean hasRipple) {
            this.hasRipple = hasRipple;
            return this;
        }

        public Builder isVector(Context context, boolean isVector) {
            return isVector(context, isVector, false);
        }

        public Builder isVector(Context context, boolean isVector, boolean isAnimated) {
            this.context = context;
            this.isVector = isVector;
            this.isAnimated = isAnimated;
            return this;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private Drawable getRippleDrawable(Context context, Drawable drawable) {
            Drawable ripple = drawable;
            // Before Lollipop, or when the drawable is null, the input is returned unchanged.
            if (drawable != null && Utilities.isLollipop()) {
                // Oval shapes get a gray ripple clipped by an oval mask. Other shapes use the
                // themed color and the drawable itself as the mask, so the ripple stays inside
                // that shape.
                if (shape == GradientDrawable.OVAL) {
                    ShapeDrawable mask = new ShapeDrawable(new OvalShape());
                    ripple = new RippleDrawable(ColorStateList.valueOf(Color.GRAY), drawable, mask);
                } else {
                    ColorStateList stateList = ColorStateList.valueOf(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0, Redemption.getInstance().getStoreType()));
                    ripple = new RippleDrawable(stateList, drawable, drawable);
                }

            }
            return ripple;
        }

        /**
         * With no foreground the background is returned alone. Otherwise the foreground is tinted
         * with the whole accentColor array and stacked above the background.
         */
        private Drawable getLayerDrawable(Drawable background, Drawable foreground) {
            Drawable layeredDrawable = background;
            if (foreground != null) {
                // Centering a bitmap draws it at its own size in the middle of the layer bounds,
                // rather than stretched over the background.
                if (foreground instanceof BitmapDrawable) {
                    ((BitmapDrawable) foreground).setGravity(Gravity.CENTER);
                }
                TintDrawable.Builder builder = new TintDrawable.Builder(foreground)
                        .color(accentColor);

                layeredDrawable = new LayerDrawable(new Drawable[]{background, builder.build()});

            }
            return layeredDrawable;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private GradientDrawable getShapeDrawable() {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(shape);
            if (UIUtils.isValidColors(fillColor)) {
                if (Utilities.isLollipop()) {
                    gradientDrawable.setColor(UIUtils.getColorStateList(fillColor));
                } else {
                    gradientDrawable.setColor(fillColor[0]);
                }
            }
            if (strokeWidth > 0 && UIUtils.isValidColors(accentColor)) {
                if (Utilities.isLollipop()) {
                    gradientDrawable.setStroke(strokeWidth, UIUtils.getColorStateList(accentColor));
                } else {
                    gradientDrawable.setStroke(strokeWidth, accentColor[0]);
                }
            }
            if (corner > 0) {
                // Corner radius applies only to rectangles. Other shapes ignore corner.
                if (shape == GradientDrawable.RECTANGLE) {
                    gradientDrawable.setCornerRadius(corner);
                }
            }
            return gradientDrawable;
        }

        public Drawable build() {
            // resourceId and context go to TintDrawable.Builder, so isVector(...) must be called
            // first for the icon to get a context.
            TintDrawable.Builder builder = new TintDrawable.Builder(resourceId, context);
            // -1 means no tint
            if (tintColor != -1) {
                builder.color(tintColor);
            }

            Drawable foreground = builder.build();
            Drawable background = null;
            Context appContext = Redemption.getInstance();
            // Convert before any shape is built, since getShapeDrawable reads these fields as
            // pixels.
            corner = UIUtils.convertDpToPixel(appContext.getResources(), corner);
            strokeWidth = UIUtils.convertDpToPixel(appContext.getResources(), strokeWidth);
            if (Utilities.isLollipop()) {
                background = getShapeDrawable();
            } else {
                // This branch swaps single-color arrays into the fields between two
                // getShapeDrawable calls. For example, with fillColor {A, B}, defaultShape is
                // built from {A} and pressedShape from {B}. The fields stay changed afterward.
                int[] fillColors = fillColor, accentColors = accentColor;
                if (UIUtils.isValidColors(fillColor)) {
                    fillColor = new int[]{fillColor[0]};
                }
                if (UIUtils.isValidColors(accentColor)) {
                    accentColor = new int[]{accentColor[0]};
                }
                boolean hasPressedState = false;
                GradientDrawable defaultShape = getShapeDrawable();
                // The pressed shape is added only when fill or stroke has a second color.
                // Otherwise the StateListDrawable holds only the default shape.
                if (UIUtils.isValidColors(fillColors) && fillColors.length > 1) {
                    fillColor = new int[]{fillColors[1]};
                    hasPressedState = true;
                }
                if (strokeWidth > 0 && UIUtils.isValidColors(accentColors) && accentColors.length > 1) {
                    accentColor = new int[]{accentColors[1]};
                    hasPressedState = true;
                }
                StateListDrawable stateListDrawable = new StateListDrawable();
                background = stateListDrawable;
                if (hasPressedState) {
                    GradientDrawable pressedShape = getShapeDrawable();
                    stateListDrawable.addState(PRESSED_STATE, pressedShape);
                }
                // The default entry is added last because StateListDrawable picks the first entry
                // whose state matches, and the empty state matches everything.
                stateListDrawable.addState(DEF_STATE, defaultShape);

            }
            if (hasRipple) {
                background = getRippleDrawable(appContext, background);
            }
            // The accent colors still set on the builder tint the foreground. Before Lollipop
            // these are the single-color arrays from the branch above.
            return getLayerDrawable(background, foreground);
        }

    }
}
