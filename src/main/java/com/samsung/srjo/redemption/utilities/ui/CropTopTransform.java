package com.samsung.srjo.redemption.utilities.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Cuts a width x height window out of the source and can round its corners.
 */
public class CropTopTransform implements Transformation {
    private int width;
    private int height;
    private Context context;
    private int offsitX = 0;
    private int offsitY = 0;
    private int roundValue = 0;


    public CropTopTransform(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        this.context = context;
    }

    public CropTopTransform(Context context, int width, int height, int radiusInDp) {
        this.width = width;
        this.height = height;
        this.context = context;
        // The corner radius is given in dp and stored in pixels.
        this.roundValue = UIUtils.convertDpToPixel(context.getResources(), radiusInDp);
    }

    public CropTopTransform(Context context, int width, int height, int offsetX, int offsetY) {
        this.width = width;
        this.height = height;
        this.offsitX = offsetX;
        this.offsitY = offsetY;
        this.context = context;
    }

    @Override
    public Bitmap transform(Bitmap source) {

        // scaleBitmap does not resize; it only crops.
        Bitmap targetBitmap = scaleBitmap(context, source);

        // The rounded copy is drawn through a shader on a new ARGB_8888 bitmap.
        if (roundValue != 0) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            BitmapShader shader = new BitmapShader(targetBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            targetBitmap = Bitmap.createBitmap(targetBitmap.getWidth(), targetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);

            canvas.drawRoundRect(new RectF(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight()), roundValue, roundValue, paint);
        }

        // The source is recycled only when a new bitmap replaced it.
        if (source != targetBitmap) {
            source.recycle();
        }

        return targetBitmap;
    }

    private Bitmap scaleBitmap(Context context, Bitmap source) {
        // Offsets are clamped so the window fits inside the source. The clamped values are written
        // back to the fields and carry over to later calls on the same instance. Example: source
        // width 400, width 300, offset 150 becomes 100.
        if ((offsitX + width) > source.getWidth()) {
            offsitX = source.getWidth() - width;
        }
        if ((offsitY + height) > source.getHeight()) {
            offsitY = source.getHeight() - height;
        }
        // A negative X offset means width exceeds the source width, and the uncropped source is
        // returned. A negative Y offset alone reaches createBitmap, which throws
        // IllegalArgumentException.
        if (offsitX < 0) {
           return source;
        } else {
            return Bitmap.createBitmap(source, offsitX, offsitY, width, height);
        }
    }

    @Override
    public String key() {
        // Every instance returns the same key, whatever its size, offsets or radius.
        return "croptoptransform";
    }
}
