/*
 * A FrameLayout that stacks four children in drawing order: a circular range bar, the ringtone
 * cover image, a circular overlay and a centered play/pause button. Most public methods pass
 * listeners, progress, the sound file, the duration and thumb positions through to the range bar
 * that init creates. onMeasure sets fixed pixel sizes on the image, the overlay and the button on
 * every pass. setImageURL loads the cover through the app's Picasso client with a circular crop.
 * setImageBackground switches the button between hidden, play and pause.
 */
package com.samsung.srjo.redemption.ringtonecutter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.b.l.w;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;

import java.io.File;

public class RingtoneCutterView extends FrameLayout {

	public static final int BUTTON_ID = android.R.id.button1;
	/**
	 * Values for setImageBackground. Any value without a case there, DOWNLOAD_ACTION included,
	 * leaves the button as it is.
	 */
	public static final int EMPTY_ACTION = 0;
	public static final int PLAY_ACTION = 1;
	public static final int PAUSE_ACTION = 2;
	public static final int DOWNLOAD_ACTION = 3;
	private CircularRangeBar mCircularRangeBar;
	private ImageView mRingtoneImage;
	private View mImageShader;
	private float mRadius;
	/**
	 * Field initializers run after the FrameLayout constructor returns but before init, so
	 * getResources is usable here and both sizes are ready when the button is laid out.
	 */
	private final int PLAY_BUTTON_WIDTH = UIUtils.convertDpToPixel(getResources(), 66f);
	private final int PLAY_BUTTON_HEIGHT = UIUtils.convertDpToPixel(getResources(), 92f);
	private ImageButton mPlayAction;
	/**
	 * Set in init and used to tint the play and pause icons.
	 */
	private int backgroundColor = 0;
	private Drawable mShaderHolder = null;

	public RingtoneCutterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RingtoneCutterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {
		int circlePlainBG = Redemption.getInstance().getColorLoader()
				.getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.RINGTONE);
		// The same dimension is later used as both the width and the height of the image and the
		// overlay, and as the radius given to the overlay's CircularTransformation.
		mRadius = getResources().getDimensionPixelSize(R.dimen.ringtone_cutter_group_image);

		backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, 
				Redemption.getInstance().getStoreType());
		// Children are added in drawing order. FrameLayout draws later children on top, so the
		// overlay covers the image and the button sits above both.
		mCircularRangeBar = (new CircularRangeBar(context, attrs));
		addView(mCircularRangeBar);
		
		mRingtoneImage = new ImageView(context);
		addView(mRingtoneImage);

		// Circular overlay drawn above the ringtone image
		mImageShader = new View(context);
		mShaderHolder = new BitmapDrawable(getResources(), 
                new CircularTransformation(mRadius).transform(circlePlainBG));
		mImageShader.setBackground(mShaderHolder);
		addView(mImageShader);
		
		mPlayAction = new ImageButton(context);
		mPlayAction.setId(BUTTON_ID);
		// The button starts hidden: EMPTY_ACTION clears its image and sets it to GONE.
		setImageBackground(EMPTY_ACTION);
		addView(mPlayAction);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Layout params are assigned before the super call so they apply during this measure pass.
		// They are rebuilt on every pass.
		initCircleRadius();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void initCircleRadius() {
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(PLAY_BUTTON_WIDTH, PLAY_BUTTON_HEIGHT, Gravity.CENTER);
		// FrameLayout adds a left margin to a centered child's position, so the button sits 7 dp
		// right of center.
		param.setMargins(getResources().getDimensionPixelSize(R.dimen.general_7_dp), 0, 0, 0);
		mPlayAction.setLayoutParams(param);

		FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams((int)mRadius, (int)mRadius, Gravity.CENTER);
		mRingtoneImage.setLayoutParams(param2);
		
		FrameLayout.LayoutParams param3 = new FrameLayout.LayoutParams((int)mRadius, (int)mRadius, Gravity.CENTER);
		mImageShader.setLayoutParams(param3);
	}
	
	public void setRangeChangeListener(RangeChangeListener listener) {
		mCircularRangeBar.setOnRangeChangeListener(listener);
	}
	
	public void setOnDownloadButtonListener(DownloadButtonListener listener) {
		mCircularRangeBar.setOnDownloadButtonListener(listener);
	}
	
	public void setProgress(float progress) {
		mCircularRangeBar.setProgress(progress);
	}
	
	public void startLoadingAnimation() {
		mCircularRangeBar.startAnimation();
	}
	
	public void stopLoadingAnimation() {
		// Progress is reset to 0 before the animation stops.
		mCircularRangeBar.setProgress(0);
		mCircularRangeBar.stopAnimation();
	}

	public float getStartProgress() {
		return mCircularRangeBar.getStartThumbProgress();
	}
	
	public float getEndProgress() {
		return mCircularRangeBar.getEndThumbProgress();
	}
	
	public void setSoundFile(SoundFile soundfile) {
		mCircularRangeBar.setSoundFile(soundfile);
	}
		
	public boolean isTrackRangeEnd() {
		return mCircularRangeBar.isTrackRangeEnd();
	}
	
	public void setPlayClickListener(View.OnClickListener listener) {
		mPlayAction.setOnClickListener(listener);
	}
	
	public void setImageBackground(int background) {
		switch(background) {
		case EMPTY_ACTION :
			// Only the image is cleared; the stroke background from an earlier play or pause stays
			// set while the button is GONE.
			mPlayAction.setImageResource(0);
            mPlayAction.setVisibility(View.GONE);
			break;
			
		case PLAY_ACTION :
			mPlayAction.setBackgroundResource(R.drawable.ic_ringtone_play_stroke);
            mPlayAction.setImageResource(R.drawable.ic_ringtone_play);
            // The tint wraps whatever drawable the button holds at that moment. It must therefore
            // come after setImageResource, or the previous icon would be tinted instead.
            setProperTintedDrawable(mPlayAction, backgroundColor);
            mPlayAction.setVisibility(View.VISIBLE);
			break;
		
		case PAUSE_ACTION :
			mPlayAction.setBackgroundResource(R.drawable.ic_ringtone_pause_stroke);
            mPlayAction.setImageResource(R.drawable.ic_ringtone_pause);
            setProperTintedDrawable(mPlayAction, backgroundColor);
            mPlayAction.setVisibility(View.VISIBLE);
			break;
		}
	}

    private void setProperTintedDrawable(ImageView imageView, int color) {
        Drawable tintDrawable = new TintDrawable.Builder(
                imageView.getDrawable())
                .color(color)
                .build();
        imageView.setImageDrawable(tintDrawable);
    }
	
	public void setImageURL(BaseItem item) {
		// When the cover URL is null or empty nothing is loaded, and the image keeps what it
		// showed before.
		if(!TextUtils.isEmpty(item.getCoverURL())) {
			// Prefer a locally cached image, then a remote cropped one, then a local cover file
			File imagePath = PlaylistImage.getInstance().getImagePath(item.getImageURL());
			if(imagePath != null && imagePath.exists()) {
                Redemption.getInstance()
                    .getPicassoClient()
                    .load(imagePath)
                    .transform(new CircularTransformation(750))
                    .into(mRingtoneImage);	
			} else {		
				Uri coverUri = Uri.parse(item.getCoverURL());
				// When w.a(coverUri) is false, the cover URL is placed in the cropper URL with a
				// 750 by 750 size and VERY_VERY_LOW quality. Otherwise the cover URL is opened as
				// a local File path. All three branches pass the same 750 to
				// CircularTransformation.
				if(!w.a(coverUri)) {
	                String low_quality_url = Utilities.appendImageMetaData(String
	                        .format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, 750, 750, item
	                                .getCoverURL()), ImageQuality.VERY_VERY_LOW);
	                Redemption.getInstance().getPicassoClient().load(low_quality_url).transform(new CircularTransformation(750))
	                        .into(mRingtoneImage);
				} else {
		            Redemption.getInstance()
		                .getPicassoClient()
		                .load(new File(item.getCoverURL()))
		                .transform(new CircularTransformation(750))
		                .into(mRingtoneImage);	
				}
			}
		}
	}
	
	public void setDuration(long duration) {
		if(mCircularRangeBar != null) {
			mCircularRangeBar.setDuration(duration);
		}
	}	
}
