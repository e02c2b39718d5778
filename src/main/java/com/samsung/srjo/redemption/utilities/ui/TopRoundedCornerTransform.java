/*
 * A Picasso transformation that redraws a bitmap with rounded corners, either only the top two or
 * all four. The radius is given in dp and converted to pixels once, in the constructor.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;
import com.samsung.srjo.redemption.Redemption;

public class TopRoundedCornerTransform implements Transformation {
	private int pixels;
	private boolean allRounded = false;

	public TopRoundedCornerTransform(int dp) {
		pixels = UIUtils.convertDpToPixel(Redemption.getInstance().getResources(), dp);
		allRounded = false;
	}

	public TopRoundedCornerTransform(int dp, boolean allRounded) {
		pixels = UIUtils.convertDpToPixel(Redemption.getInstance().getResources(), dp);
		this.allRounded = allRounded;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		// ARGB_8888 keeps an alpha channel, so pixels outside the rounded path stay transparent.
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		final RectF rectF = new RectF(0, 0, source.getWidth(), source.getHeight());

		float[] radii;
		if (allRounded) {
			// addRoundRect reads radii as x/y pairs for the top-left, top-right, bottom-right and
			// bottom-left corners, so the second array rounds only the first two corners.
			radii = new float[] { pixels, pixels, pixels, pixels, pixels, pixels, pixels, pixels };
		} else {
			radii = new float[] { pixels, pixels, pixels, pixels, 0, 0, 0, 0 };
		}

		Path path = new Path();
		path.addRoundRect(rectF, radii, Path.Direction.CW);

		canvas.drawPath(path, paint);
		
		// Picasso expects the source to be recycled when the transformation returns a different
		// bitmap.
		if (source != output) {
			source.recycle();
		}

		return output;
	}

	@Override
	public String key() {
		// The key reflects the radius and allRounded, so differing instances are cached apart.
		return "TopRoundedCornerTransform(pixels=" + pixels + ", allRounded=" + allRounded + ")";
	}
}
