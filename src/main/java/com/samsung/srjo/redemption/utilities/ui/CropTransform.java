package com.samsung.srjo.redemption.utilities.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;
import com.samsung.srjo.redemption.utilities.SamLogger;

public class CropTransform implements Transformation {

    private int pixels;
    private int originalW;
    private int originalH;

    private boolean playlistCropStyle;

    /**
     * constructor with the radius set to be radius dp
     *
     * @param context
     * @param radius  radius in dp
     */
    public CropTransform(Context context, int radius) {
        this.pixels = UIUtils.convertDpToPixel(context.getResources(), radius);
    }

    /**
     * constructor with the radius set to be radius dp
     *
     * @param context
     * @param radius     radius in dp
     * @param originalW source bitmap width size
     * @param originalH source bitmap height size
     */
    public CropTransform(Context context, int radius, int originalW, int originalH) {
        this(context, radius);
        this.originalW = originalW;
        this.originalH = originalH;
    }

    public CropTransform(Context context, int radius, int originalW,
                         int originalH, boolean playlistCropStyle) {

        this(context, radius);
        this.originalW = originalW;
        this.originalH = originalH;
        this.playlistCropStyle = playlistCropStyle;
    }


    @Override
    public Bitmap transform(Bitmap source) {
        boolean squareImage = source.getWidth() == source.getHeight();

        // Eight values as x and y radius pairs, in order: top-left, top-right, bottom-right,
        // bottom-left.
        float[] radius = {pixels, pixels, pixels, pixels, pixels, pixels, pixels, pixels};

        Bitmap targetBitmap = null;

        // Scales a square source to originalW x originalW, then keeps its top originalH rows.
        // originalH must not exceed originalW, or createBitmap throws.
        if (squareImage && originalW > 0 && originalH > 0) {
            Bitmap scaled = Bitmap.createScaledBitmap(source, originalW, originalW, false);
            if (scaled != source) {
                source.recycle();
            }

            targetBitmap = Bitmap.createBitmap(scaled, 0, 0, originalW, originalH);
            if (scaled != targetBitmap) {
                scaled.recycle();
            }
        } else if(playlistCropStyle){
            if(UIUtils.isTablet()){
                int mCrop;
                if(UIUtils.isLandscape()) {
                    // Integer division keeps width minus two eighths in landscape and width minus
                    // three eighths in portrait. Example: 800 gives 600 or 500.
                    mCrop = source.getWidth() - ((source.getWidth() / 8) * 2);
                } else {
                    mCrop  = source.getWidth() - ((source.getWidth() / 8) * 3);
                }
                SamLogger.debug("ori :" + originalW + " " + originalH,"src :" + source.getWidth() + " " + source.getHeight());
                // When originalH is taller than the source, nothing is cropped and the source is
                // rounded as it is.
                if(originalH <= source.getHeight()) {
                    targetBitmap = Bitmap.createBitmap(source, 0, 0, mCrop, originalH);
                }
            } else {
                // Width and height are clamped to the source.
                targetBitmap = Bitmap.createBitmap(source, 0, 0, Math.min(source.getWidth(), originalW), Math.min(source.getHeight(), originalH));
            }
            // source is still used below when no cropped bitmap was made
            if (targetBitmap != null && source != targetBitmap) {
                source.recycle();
            }

            if(UIUtils.isTablet()){
                // On tablets, only the top two corners are rounded in this style.
                radius = new float[]{pixels, pixels, pixels, pixels, 0f, 0f, 0f, 0f};
            }

        }

        // Either when we scale the source or not, compute the
        // ROUND below and no matter what.

        if (targetBitmap == null) {
            targetBitmap = source;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        BitmapShader shader = new BitmapShader(targetBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        Bitmap roundedBitmap = Bitmap.createBitmap(targetBitmap.getWidth(), targetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);

        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, roundedBitmap.getWidth(), roundedBitmap.getHeight()), radius, Path.Direction.CW);
        canvas.drawPath(path, paint);

        if (roundedBitmap != targetBitmap) {
            targetBitmap.recycle();
        }

        return roundedBitmap;
    }

    @Override
    public String key() {
        // The key reflects the radius, sizes and crop style of this instance.
        return "circle_" + pixels + "_" + originalW + "_" + originalH + "_" + playlistCropStyle;
    }
}
