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
        // Offsets are clamped so the window fits inside the source. The clamped values are kept
        // local to this call and do not change the fields. Example: source
        // width 400, width 300, offset 150 becomes 100.
        int x = offsitX;
        int y = offsitY;
        if ((x + width) > source.getWidth()) {
            x = source.getWidth() - width;
        }
        if ((y + height) > source.getHeight()) {
            y = source.getHeight() - height;
        }
        // A negative offset means the window exceeds the source in that direction, and the
        // uncropped source is returned.
        if (x < 0 || y < 0) {
           return source;
        } else {
            return Bitmap.createBitmap(source, x, y, width, height);
        }
    }

    @Override
    public String key() {
        // The key reflects the size, offsets and radius of the instance.
        return "croptoptransform(" + width + "x" + height + "," + offsitX + "," + offsitY + "," + roundValue + ")";
    }
}
