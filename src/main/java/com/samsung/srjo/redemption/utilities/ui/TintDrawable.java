/*
 * Builds a Drawable from a resource id, a Bitmap or an existing Drawable, then optionally mirrors
 * it and tints it with a colour state list. The Builder's constructors, color and mirrored only
 * record settings. build applies them in a fixed order: load the source, mirror it, then wrap it
 * for tinting. build returns null when no drawable could be obtained.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.graphics.drawable.DrawableWrapper;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.utilities.Utilities;

public class TintDrawable {

    public static class Builder {
        private Context context;
        private int resId = 0;
        private int[] colorId = null;

        private boolean isMirrored = false;

        /**
         * Without a context, build falls back to Redemption.getInstance() to load resources.
         */
        public Builder(int resId) {
            this.resId = resId;
        }

        public Builder(int resId, Context context) {
            this.context = context;
            this.resId = resId;
        }

        public Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Builder(Drawable drawable) {
            this.drawable = drawable;
        }

        private Bitmap bitmap = null;

        private Drawable drawable = null;

        public Builder color(int... colorId) {
            this.colorId = colorId;
            return this;
        }

        public Builder mirrored(boolean isMirrored) {
            this.isMirrored = isMirrored;
            return this;
        }

        /**
         * When Utilities.isKitkat() is true, mirroring uses the drawable's auto-mirror flag with
         * layout direction 1, Android's right-to-left value. Otherwise the drawable is wrapped so
         * that every draw is rotated instead.
         */
        private Drawable setAutoMirrored() {
            if(isMirrored && drawable != null) {
                if(Utilities.isKitkat()) {
                    DrawableCompat.setAutoMirrored(drawable,isMirrored);
                    DrawableCompat.setLayoutDirection(drawable,isMirrored?1:0);
                } else {
                    // rotate the drawable by 180 degrees where auto mirroring is not available
                    return new DrawableWrapper(drawable) {
                        @Override
                        public void draw(Canvas canvas) {
                            canvas.save();
                            // The pivot is the centre of the current bounds; for example, 48 by 32
                            // bounds rotate about (24, 16). Integer division drops the half pixel
                            // on odd sizes.
                            canvas.rotate(180,
                                    getCurrent().getBounds().width() / 2,
                                    getCurrent().getBounds().height() / 2);
                            super.draw(canvas);
                            canvas.restore();
                        }
                    };
                }
            }
            return drawable;
        }

        public Drawable build() {
            Context context;

            if (this.context != null) {
                context = this.context;
            } else {
                context = Redemption.getInstance();
            }

            // Only a positive resource id is loaded. Zero or negative ids fall through to the
            // bitmap, and a drawable given to the constructor is used as it is.
            if (resId > 0) { // the resource id takes precedence over the bitmap
                drawable = android.support.v7.content.res.AppCompatResources.getDrawable(context, resId);
                try {
                    if (drawable != null) {
                        // mutate gives this drawable its own state, so tinting it does not change
                        // other drawables loaded from the same resource. If mutate throws, the
                        // shared instance is kept.
                        drawable = drawable.mutate();
                    }
                } catch (Exception e) {
                }
            } else if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }

            if (drawable == null) {
                return null;
            } else {
                // Mirroring runs before tinting, so the tint wrapper encloses the mirrored or
                // rotated drawable.
                if (isMirrored) {
                    drawable = setAutoMirrored();
                }

                if (UIUtils.isValidColors(colorId)) {
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTintList(drawable, UIUtils.getColorStateList(colorId));
                }
            }

            return drawable;
        }
    }
}
