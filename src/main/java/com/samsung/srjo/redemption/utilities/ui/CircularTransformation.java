/*
 * Crops a bitmap to a centred square, paints it as a filled circle through a BitmapShader, and can
 * draw a stroke ring of a chosen colour just inside the edge. The constructors chain down to the
 * three-argument one, which takes the stroke colour from the application's placeholder colour
 * unless one is given.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ThumbnailUtils;

import com.squareup.picasso.Transformation;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.themes.ColorType;

public class CircularTransformation implements Transformation {

    /**
     * A size of 0 means the circle's diameter is the source's shorter side.
     */
    private int size = 0;
    private float storkeWidth = 0;
    private int storkeColor = 0;

    public CircularTransformation() {
        this(0);
    }

    public CircularTransformation(float radius) {
        // Converts radius to diameter and truncates it; for example, a radius of 12.7 gives a size
        // of 25.
        this((int) (radius * 2));
    }

    public CircularTransformation(int size) {
        this(size, 0);
    }

    public CircularTransformation(int size, float storkeWidth) {
        this(size, storkeWidth, Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER));
    }

    public CircularTransformation(int size, float storkeWidth, int color) {
        this.size = size;
        this.storkeWidth = storkeWidth;
        this.storkeColor = color;
    }

    /**
     * Builds a size-by-size square filled with color and circles it; Bitmap.createBitmap throws if
     * size is 0.
     */
    public Bitmap transform(int color) {
        Bitmap src = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(src);

        canvas.drawColor(color);

        return transform(src);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (source == null) {
            return null;
        }

        int size = 0 < this.size ? this.size : Math.min(source.getWidth(), source.getHeight());

        // The thumbnail is centre-cropped and scaled to size by size, and OPTIONS_RECYCLE_INPUT
        // lets ThumbnailUtils recycle the source.
        Bitmap squaredBitmap = ThumbnailUtils.extractThumbnail(source, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        Bitmap outputBitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());
        Canvas canvas = new Canvas(outputBitmap);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // The radius is reduced by half the stroke width, so a stroke centred on it stays inside
        // the bitmap; for example, size 100 and stroke 4 give radius 48, with the ring spanning 46
        // to 50.
        canvas.drawCircle(size / 2f, size / 2f, (size / 2f) - (storkeWidth / 2f), p);

        if (0 < storkeWidth) {
            Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
            sp.setStyle(Paint.Style.STROKE);
            sp.setColor(storkeColor);
            sp.setStrokeWidth(storkeWidth);

            canvas.drawCircle(size / 2f, size / 2f, (size / 2f) - (storkeWidth / 2f), sp);
        }


        // outputBitmap is always a new bitmap, so the square copy is always recycled once it has
        // been drawn.
        if (outputBitmap != squaredBitmap) {
            squaredBitmap.recycle();
        }

        return outputBitmap;
    }

    @Override
    public String key() {
        // The key includes size, stroke width and stroke color.
        return "Circular(Radius=" + size + ", Strok Width=" +
                storkeWidth + ", Strok Color=" + storkeColor +
                ")";
    }
}
