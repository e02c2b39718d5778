/*
 * Acts as a Picasso transformation that shrinks the source to 30 percent, blurs it with the
 * RenderScript blur intrinsic and darkens the result with a translucent overlay. The RenderScript
 * context, script and allocations are created and destroyed within each transform call. The cache
 * key covers only the blur radius.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;
import com.samsung.srjo.redemption.Redemption;

public class BlurTransformation implements Transformation {

    /**
     * Blurring a smaller bitmap is cheaper, and the output stays reduced; for example, 1000x600
     * becomes 300x180.
     */
    private static final float BITMAP_SCALE = 0.3f;
    private static final String DIMMING_COLOR = "#26000000";

    private float blurRadius = 20;
    private Context mContext;
    private boolean forPlayer;

    public BlurTransformation(Context context) {
        mContext = context;
    }

    public BlurTransformation(Context context, float blurRadius, boolean b) {
        mContext = context;
        this.blurRadius = blurRadius;
        forPlayer = b;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (mContext == null) {
            mContext = Redemption.getInstance();
        }

        int width = Math.round(source.getWidth() * BITMAP_SCALE);
        int height = Math.round(source.getHeight() * BITMAP_SCALE);

        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, false);
        RenderScript rs = RenderScript.create(mContext);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        Allocation tmpIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());


        // The blur intrinsic accepts radii above 0 and up to 25 and throws outside that range, so
        // the radius passed to the constructor must fall in it.
        theIntrinsic.setRadius(blurRadius);
        theIntrinsic.setInput(tmpIn);

        theIntrinsic.forEach(tmpOut);
        // The blurred pixels are copied back into the scaled bitmap, which the allocations were
        // built from.
        tmpOut.copyTo(bitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        // Picasso requires the input to be recycled when a different bitmap is returned.
        if (source != bitmap) {
            source.recycle();
        }

        // The copy is a mutable ARGB_8888 bitmap, so a Canvas can draw the dimming colour onto it.
        return applyDarkFilter(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    private Bitmap applyDarkFilter(Bitmap bitmap) {

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor(DIMMING_COLOR));

        return bitmap;
    }

    @Override
    public String key() {
        // Picasso caches by this key, so instances with equal radii share cached results.
        return BlurTransformation.class.getSimpleName() + " - " + blurRadius;
    }
}
