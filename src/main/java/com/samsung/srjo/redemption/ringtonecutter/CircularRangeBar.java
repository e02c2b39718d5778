/*
 * Draws a circular range picker for a sound and turns touches on it into a start and end
 * selection. The view draws time labels, a download-button arc with a label, a ring of per-degree
 * waveform bars and a track with two thumb bitmaps. Until setSoundFile is called, random bar
 * heights are shown. setSoundFile smooths and normalizes the frame gains into five zoom levels and
 * keeps level 3 as bar heights. onTouchEvent works in center-relative coordinates and drags the
 * start thumb, the end thumb or the whole range, reporting through RangeChangeListener.
 * setProgress, also driven by the looping loading animator, sets the degree that splits
 * accent-colored bars from the rest.
 */
package com.samsung.srjo.redemption.ringtonecutter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * All drawing happens after onDraw translates the canvas to the view center, and touches are
 * shifted the same way, so every coordinate below is relative to the center.
 */
@SuppressWarnings("ALL")
public class CircularRangeBar extends View {

    /**
     * This is an instance field because it needs getResources(); it is 12dp in pixels and is the
     * ring stroke width used when the thickness attribute is absent.
     */
    public final int CIRCLE_THICKEN_DEFAULT = UIUtils
            .convertDpToPixel(getResources(), 12);
    /**
     * Default for the circle_shift_angle attribute; with 0 the loop bounds start at -90.
     */
    public static final int CIRCLE_START_ANGEL_DEFAULT = 0;
    /**
     * This is static and not final, and setDuration overwrites it, so one call changes the minimum
     * thumb gap for every instance; the thumb moves add or subtract it as a gap in arc degrees.
     */
    public static int DEGREE_BETWEEN_THUMBS = 5;

    /**
     * Initial canvas degrees of the two thumbs; the end thumb starts 60 degrees after the start
     * thumb.
     */
    public static final int START_THUMB_DEFAULT_ANGEL = 120;
    public static final int END_THUMB_DEFAULT_ANGEL = 180;
    public static final int CIRCLE_SWEEP_ANGLE_DEFAULT = 360;

    /**
     * The loading animator sends values from 0 to 100 into setProgress, over 1500 ms per cycle.
     */
    private static final int START_ANIMATION_RANGE = 0;
    private static final int END_ANIMATION_RANGE = 100;
    private static final int ANIMATION_DURATION = 1500;
    /**
     * An extra number of degrees added only when placing the end-thumb bitmap, so the bitmap sits
     * apart from the thumb's logical degree.
     */
    private final int THUMB_END_DRAW_START_SHIFT = getResources().getInteger(R.integer.ringtone_cutter_thumb_end_draw_start_shift);

    /**
     * mShiftStartDegree and mSweepDegree come from attributes; mStartDegree and mEndDegree bound
     * the per-degree drawing loops and stay 0 when no attributes are given, which leaves a single
     * degree to draw.
     */
    private int mCircleThicken = CIRCLE_THICKEN_DEFAULT;
    private short mShiftStartDegree = 0;
    private short mSweepDegree = CIRCLE_SWEEP_ANGLE_DEFAULT;
    private int mStartDegree, mEndDegree;

    /**
     * Inner radius: bars, ticks and thumbs start here, and it is the lower bound of the touchable
     * ring.
     */
    private float mCircleSmallRadius;
    /**
     * Outer bound of the touchable ring checked in isOnTheOuterCircle.
     */
    private float mCircleBigRadius;
    private float mButtonHeight;

    /**
     * Radial lengths in pixels: mTimeLength is the tick, mSeparatorLength the gap after it,
     * mWaveLength the full bar-plus-filler length and mMusicWaveLength the cap on a bar's data
     * height.
     */
    private float mMusicWaveLength;
    private float mStrokeWidth;
    private float mWaveLength;
    private float mTimeLength;
    private float mSeparatorLength;
    public float mButtonPaintStrok;

    /**
     * Set on ACTION_DOWN, cleared on release; both thumb flags can be true when the thumbs are
     * close together.
     */
    private boolean fStartThumbTouched = false;
    private boolean fEndThumbTouched = false;
    private boolean fRangeTouched = false;

    private RectF mCircleRectangle;

    /**
     * Half the measured side; it is the canvas translation in onDraw and is subtracted from touch
     * coordinates.
     */
    private float mTranslationOffset;
    /**
     * Last touch position in arc degrees, kept only while it lies within 0..mSweepDegree; compared
     * against the next move to get the drag direction.
     */
    private int mPreviousTouch = 0;

    private Paint mDownloadPaint;
    private Paint mSeekRangePaint;
    private Paint mPaintTime;
    private Paint mTimeWavePaint;
    private Paint mPaintWave;
    private Paint mPaintFiller;
    private ObjectAnimator mLoadingAnimator;
    private Paint mPaintThumb;

    private Thumb mThumbStart;
    private Thumb mThumbEnd;
    private Rect mBoundsRect;

    /**
     * Reused each draw after reset(), one per thumb bitmap.
     */
    private Matrix mRotateEnd;
    private Matrix mRotateStart;

    private RangeChangeListener mRangeListener;
    private DownloadButtonListener mDownloadBtnListener;
    private int mSampleRate;
    private int mSamplesPerFrame;
    private long mDuration;
    /**
     * Bar heights 0..100 taken from zoom level 3; drawVisualization indexes it by degree modulo
     * its length.
     */
    private int[] mHeightsAtThisZoomLevel;
    private int mZoomLevel;

    /**
     * Per zoom level: entry count, the multiplier used by the pixel and second conversions, and
     * the normalized 0..1 values.
     */
    private int[] mLenByZoomLevel;
    private double[][] mValuesByZoomLevel;
    private double[] mZoomFactorByZoomLevel;

    private double[] heights = null;
    /**
     * Random placeholder heights, one per degree from mStartDegree to mEndDegree, used while no
     * sound is loaded.
     */
    private int[] mWaveValues;

    private Paint paintCreateText;
    private SoundFile mSoundFile;
    /**
     * Colors read once from the ringtone theme; the suffix numbers tell the variants apart.
     */
    private int backgroundColor = 0;
    private int defaultColorA12 = 0;
    private int accentColor16 = 0;
    private int accentColor38 = 0;
    private int defaultColor16 = 0;
    private int defaultColor38 = 0;
    private int accentColor = 0;
    /**
     * Recomputed on each draw in center coordinates; it stays null until the first onDraw, so
     * every hit test checks for null.
     */
    private RectF downloadBtnBounds;

    /**
     * True while a press that began on the download arc has not left it; a release fires the click
     * only when this is true.
     */
    private boolean mTouchInside = false;

    /**
     * Both constructors run the same init with zero style arguments.
     */
    public CircularRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public CircularRangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, 0, 0);
    }

    /**
     * Order matters: dimensions and attributes come first because initPaints reads the stroke
     * widths and initWaves sizes its array from mStartDegree and mEndDegree. Colors must exist
     * before initPaints reads them. setProgress inside initAttrs runs before any listener is set,
     * so it only invalidates.
     */
    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        mCircleRectangle = new RectF();
        initDimensions();
        initAttrs(attrs, defStyleAttr, defStyleRes);
        initColors();
        initPaints();
        initAnimation();
        initThumbs();
        initWaves();
    }

    /**
     * Random.nextInt needs a positive bound, so the wave-length dimension must be at least one
     * pixel; the heights fall in 0..mMusicWaveLength-1, and index i maps to degree mStartDegree +
     * i.
     */
    private void initWaves() {
        mWaveValues = new int[mEndDegree - mStartDegree + 1];
        for (int i = 0; i < mWaveValues.length; i++) {
            mWaveValues[i] = new Random().nextInt((int) mMusicWaveLength);
        }
    }

    public void initDimensions() {
        Resources res = getResources();
        mTimeLength = res.getDimensionPixelSize(R.dimen.ringtone_cutter_time_length);
        mSeparatorLength = res.getDimensionPixelSize(R.dimen.ringtone_cutter_seprator_length);
        mMusicWaveLength = res.getDimensionPixelSize(R.dimen.ringtone_cutter_music_wave_length);
        mWaveLength = res.getDimensionPixelSize(R.dimen.ringtone_cutter_wave_length);
        mStrokeWidth = res.getDimensionPixelSize(R.dimen.ringtone_cutter_stroke_width);
        mCircleSmallRadius = res.getDimensionPixelSize(R.dimen.ringtone_cutter_small_circle_raduis);
        mCircleBigRadius = res.getDimensionPixelSize(R.dimen.ringtone_cutter_big_circle_raduis);
        mButtonPaintStrok = res.getDimensionPixelSize(R.dimen.ringtone_cutter_download_button_paint_storke);
        mButtonHeight = res.getDimensionPixelSize(R.dimen.ringtone_cutter_download_button_hieght);

    }

    /**
     * With no AttributeSet, the defaults and the zero loop bounds stay as they are.
     */
    private void initAttrs(AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.CircularRangeBar, defStyleAttr, defStyleRes);
        if (typedArray == null) {
            return;
        }
        mCircleThicken = typedArray
                .getDimensionPixelSize(
                        R.styleable.CircularRangeBar_circle_thickness,
                        CIRCLE_THICKEN_DEFAULT);

        // Both integers are cast to short, so values outside the short range wrap.
        mShiftStartDegree = (short) typedArray.getInt(
                R.styleable.CircularRangeBar_circle_shift_angle,
                CIRCLE_START_ANGEL_DEFAULT);
        mSweepDegree = (short) typedArray.getInt(
                R.styleable.CircularRangeBar_circle_sweep_angle,
                CIRCLE_SWEEP_ANGLE_DEFAULT);
        // Canvas 0 degrees points right, so subtracting 90 moves the loop start a quarter turn;
        // with shift 0 and sweep 360 the loops run from -90 to 270, which is 361 degrees.
        mStartDegree = mShiftStartDegree - 90;
        mEndDegree = mStartDegree + mSweepDegree;
        setProgress(0);

    }

    /**
     * Each thumb pairs a Point at a canvas degree with its bitmap; moving a thumb replaces its
     * Point.
     */
    private void initThumbs() {
        mThumbStart = new Thumb(
                new Point(START_THUMB_DEFAULT_ANGEL),
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_start_selector)
        );

        mThumbEnd = new Thumb(
                new Point(END_THUMB_DEFAULT_ANGEL),
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_end_selector)
        );

        mRotateStart = new Matrix();
        mRotateEnd = new Matrix();
    }

    /**
     * All seven lookups use the ringtone store type.
     */
    private void initColors() {

        backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, StoreType.RINGTONE);
        defaultColorA12 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A12, StoreType.RINGTONE);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.RINGTONE);
        accentColor16 = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A16, StoreType.RINGTONE);
        accentColor38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A38, StoreType.RINGTONE);
        defaultColor16 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A16, StoreType.RINGTONE);
        defaultColor38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.RINGTONE);

    }

    /**
     * Each paint's color is set here only as a start; drawVisualization recolors mTimeWavePaint,
     * mPaintWave and mPaintFiller on every degree.
     */
    private void initPaints() {

        mSeekRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSeekRangePaint.setShader(null);
        mSeekRangePaint.setColor(backgroundColor);
        mSeekRangePaint.setStyle(Paint.Style.STROKE);
        mSeekRangePaint.setStrokeWidth(mCircleThicken);

        // mTimeWavePaint is reassigned two lines below, so only mPaintThumb keeps this Paint,
        // whose SRC_IN filter tints the opaque pixels of the thumb bitmaps with the accent color.
        mTimeWavePaint = mPaintThumb = new Paint();
        mPaintThumb.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
        mTimeWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeWavePaint.setStrokeWidth(mStrokeWidth);
        mTimeWavePaint.setColor(defaultColor16);

        mPaintWave = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintWave.setStrokeWidth(mStrokeWidth);
        mPaintWave.setColor(defaultColor38);

        mPaintFiller = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFiller.setStrokeWidth(mStrokeWidth);
        mPaintFiller.setColor(defaultColor16);

        mPaintTime = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintTime.setTextSize(UIUtils.convertDpToPixel(getResources(), 10));

        mDownloadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDownloadPaint.setStyle(Paint.Style.STROKE);
        mDownloadPaint.setColor(defaultColorA12);
        mDownloadPaint.setStrokeWidth(mButtonPaintStrok);

    }

    public void setOnRangeChangeListener(RangeChangeListener rangeChangeListener) {
        mRangeListener = rangeChangeListener;
    }

    public void setOnDownloadButtonListener(
            DownloadButtonListener downloadButtonListener) {
        mDownloadBtnListener = downloadButtonListener;
    }

    /**
     * Converts the thumb's canvas degree to progress through ProgressUtil using the sweep and
     * shift; it returns 0 before the thumbs exist.
     */
    public float getStartThumbProgress() {
        if (mThumbStart == null || mThumbStart.getPointOnTheCircle() == null)
            return 0;
        return ProgressUtil.calProgressFromDegree(mThumbStart
                .getPointOnTheCircle().getDegree(), mSweepDegree,
                mShiftStartDegree);
    }

    public float getEndThumbProgress() {
        if (mThumbEnd == null || mThumbEnd.getPointOnTheCircle() == null)
            return 0;
        return ProgressUtil.calProgressFromDegree(mThumbEnd
                .getPointOnTheCircle().getDegree(), mSweepDegree,
                mShiftStartDegree);
    }

    /*CircularDrawing*/


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is forced square using the smaller side, for example 800x600 becomes 600x600
        // with offset 300. The arc rectangle spans -300..300, centered on the translated origin.
        int measureHeight = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        int measureWidth = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        int minimum = Math.min(measureWidth, measureHeight);
        setMeasuredDimension(minimum, minimum);
        mTranslationOffset = minimum * 0.5f;
        mCircleRectangle.left = -mTranslationOffset;
        mCircleRectangle.right = mTranslationOffset;
        mCircleRectangle.top = -mTranslationOffset;
        mCircleRectangle.bottom = mTranslationOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is translated first, so each helper draws around (0,0). drawDownloadButton
        // must run before drawCreateText, which reads the bounds it sets. The range bar comes
        // last, so the thumbs sit on top of the bars.
        super.onDraw(canvas);
        canvas.translate(mTranslationOffset, mTranslationOffset);
        drawSongTime(canvas);
        drawDownloadButton(canvas);
        drawCreateText(canvas);
        drawVisualization(canvas);
        drawRangeSeekBar(canvas);

    }

    /**
     * The paint is created once on first draw. The label's x is minus half the arc's right bound
     * and its baseline is the arc's vertical middle.
     */
    private void drawCreateText(Canvas canvas) {
        if (paintCreateText == null) {
            paintCreateText = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintCreateText.setTextSize(UIUtils.convertDpToPixel(getResources(), 14));
            paintCreateText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paintCreateText.setColor(accentColor);
        }
        canvas.drawText(getContext().getString(R.string.create_word).toUpperCase(), -1 * downloadBtnBounds.right / 2, downloadBtnBounds.top + downloadBtnBounds.height() / 2, paintCreateText);
    }

    public void drawRangeSeekBar(Canvas canvas) {
        // The first arc draws the full background track. The second draws, with the same paint,
        // from the start thumb's degree over the end-minus-start difference passed through
        // CircleUtil.cal360Degree.
        canvas.drawArc(mCircleRectangle, mShiftStartDegree, mSweepDegree,
                false, mSeekRangePaint);
        canvas.drawArc(mCircleRectangle, mThumbStart.getPointOnTheCircle()
                        .getDegree(),
                CircleUtil.cal360Degree(mThumbEnd.getPointOnTheCircle()
                        .getDegree()
                        - mThumbStart.getPointOnTheCircle().getDegree()), false,
                mSeekRangePaint);
        // With pre-operations the rotation acts on the bitmap first and the translation second.
        // The bitmap therefore turns about its top-left corner and then moves to the thumb's point
        // on the inner radius.
        mRotateStart.reset();
        mRotateStart.preTranslate(
                mThumbStart.getPointOnTheCircle().getX(mCircleSmallRadius),
                mThumbStart.getPointOnTheCircle().getY(mCircleSmallRadius));
        mRotateStart.preRotate(
                CircleUtil.shiftTheStartDegree(mThumbStart.getPointOnTheCircle()
                        .getDegree(), 180, false), 0, 0);
        canvas.drawBitmap(mThumbStart.getBitmap(), mRotateStart, mPaintThumb);
        mRotateEnd.reset();
        // The end bitmap is placed at the shifted degree and pushed outward by an eighth of its
        // width. Its rotation still uses the unshifted degree.
        Point pointOnTheCircle = new Point(CircleUtil.cal360Degree(mThumbEnd.getPointOnTheCircle().getDegree() + THUMB_END_DRAW_START_SHIFT));
        mRotateEnd.preTranslate(
                (pointOnTheCircle.getX(mCircleSmallRadius + (mThumbEnd.getBitmap().getWidth() / 8))),
                (pointOnTheCircle.getY(mCircleSmallRadius + (mThumbEnd.getBitmap().getWidth() / 8))));
        mRotateEnd.preRotate(
                CircleUtil.shiftTheStartDegree(mThumbEnd.getPointOnTheCircle()
                        .getDegree(), 180, false), 0, 0);
        canvas.drawBitmap(mThumbEnd.getBitmap(), mRotateEnd, mPaintThumb);

    }

    /**
     * For each degree it draws a tick from the inner radius outward by mTimeLength, skips
     * mSeparatorLength, then draws a full-length bar. Bars at degrees below mCurrentProgress use
     * mTimeWavePaint and the rest use mPaintWave.
     */
    public void drawLoadingWaves(Canvas canvas) {
        for (int i = this.mStartDegree; i <= this.mEndDegree; i++) {
            // Points along a direction are (r·sin, r·cos) of the angle from CircleUtil.calAngle,
            // so x uses sine and y uses cosine.
            float roundAngle = (float) CircleUtil.calAngle(i);
            float x1 = (float) (mCircleSmallRadius * Math.sin(roundAngle));
            float y1 = (float) (mCircleSmallRadius * Math.cos(roundAngle));
            float x2 = (float) (x1 + (mTimeLength * Math.sin(roundAngle)));
            float y2 = (float) (y1 + (mTimeLength * Math.cos(roundAngle)));
            float x3 = (float) ((mCircleSmallRadius + mTimeLength + mSeparatorLength) * Math.sin(roundAngle));
            float y3 = (float) ((mCircleSmallRadius + mTimeLength + mSeparatorLength) * Math.cos(roundAngle));
            float x4 = (float) (x3 + (mWaveLength * Math.sin(roundAngle)));
            float y4 = (float) (y3 + (mWaveLength * Math.cos(roundAngle)));
            canvas.drawLine(x1, y1, x2, y2, mTimeWavePaint);
            if (i >= mCurrentProgress) {
                canvas.drawLine(x3, y3, x4, y4, mPaintWave);
            } else {
                canvas.drawLine(x3, y3, x4, y4, mTimeWavePaint);
            }
        }
    }

    /**
     * Each degree gets three collinear segments. The tick runs x1→x2. The data bar starts after
     * the gap and runs outward by heightValue (x3→x4). The filler covers the rest of mWaveLength
     * (x5→x6), so bar plus filler always add up to mWaveLength.
     */
    private void drawVisualization(Canvas canvas) {
        float heightValue;
        // Thumb degrees are mapped through getWaveDegree so they can be compared with the loop
        // index i and with mCurrentProgress.
        int waveStart = CircleUtil.getWaveDegree(mThumbStart.getPointOnTheCircle()
                .getDegree());
        int waveEnd = CircleUtil.getWaveDegree(mThumbEnd.getPointOnTheCircle()
                .getDegree());
        for (int i = this.mStartDegree; i <= this.mEndDegree; i++) {
            float roundAngle = (float) CircleUtil.calAngle(i);
            if (mHeightsAtThisZoomLevel != null && mHeightsAtThisZoomLevel.length > 0) {
                // The double modulo keeps the index non-negative for negative degrees. For i = -90
                // and length 100, -90 % 100 is -90, plus 100 is 10, and 10 % 100 is 10. Heights
                // are then capped at mMusicWaveLength.
                heightValue = Math.min(mMusicWaveLength,
                        mHeightsAtThisZoomLevel[((i % mHeightsAtThisZoomLevel.length) + mHeightsAtThisZoomLevel.length) % mHeightsAtThisZoomLevel.length]);
            } else {
                // The placeholder array is indexed from mStartDegree, matching how initWaves
                // filled it.
                heightValue = mWaveValues[i - this.mStartDegree];
            }
            float x1 = (float) (mCircleSmallRadius * Math.sin(roundAngle));
            float y1 = (float) (mCircleSmallRadius * Math.cos(roundAngle));
            float x2 = (float) (x1 + (mTimeLength * Math.sin(roundAngle)));
            float y2 = (float) (y1 + (mTimeLength * Math.cos(roundAngle)));

            float x3 = (float) ((mCircleSmallRadius + mTimeLength + mSeparatorLength) * Math.sin(roundAngle));
            float y3 = (float) ((mCircleSmallRadius + mTimeLength + mSeparatorLength) * Math.cos(roundAngle));
            float x4 = (float) (x3 + (heightValue * Math.sin(roundAngle)));
            float y4 = (float) (y3 + (heightValue * Math.cos(roundAngle)));

            float x5 = (float) ((mCircleSmallRadius + mTimeLength + heightValue + mSeparatorLength) * Math.sin(roundAngle));
            float y5 = (float) ((mCircleSmallRadius + mTimeLength + heightValue + mSeparatorLength) * Math.cos(roundAngle));
            float x6 = (float) (x5 + ((mWaveLength - heightValue) * Math.sin(roundAngle)));
            float y6 = (float) (y5 + ((mWaveLength - heightValue) * Math.cos(roundAngle)));
            // This branch handles degrees outside waveEnd..waveStart, which get default colors.
            // The tick at each multiple of 30 degrees is drawn stronger.
            if (i < waveEnd || i > waveStart) {
                if (i % 30 == 0) {
                    mTimeWavePaint.setColor(defaultColor38);
                } else {
                    mTimeWavePaint.setColor(defaultColor16);
                }
                mPaintWave.setColor(defaultColor38);
                mPaintFiller.setColor(defaultColor16);
            } else {
                // Inside the selection, bars use the accent variants. Degrees from
                // mCurrentProgress up to waveStart get the full accent on tick and bar.
                mTimeWavePaint.setColor(accentColor38);
                mPaintWave.setColor(accentColor38);
                mPaintFiller.setColor(accentColor16);
                if (i >= mCurrentProgress && i <= waveStart) {
                    mTimeWavePaint.setColor(accentColor);
                    mPaintWave.setColor(accentColor);
                }
            }

            // The two boundary degrees always get a full-accent bar and filler, marking the thumb
            // positions.
            if (i == waveStart || i == waveEnd) {
                mPaintWave.setColor(accentColor);
                mPaintFiller.setColor(accentColor);
            }

            canvas.drawLine(x3, y3, x4, y4, mPaintWave);
            canvas.drawLine(x1, y1, x2, y2, mTimeWavePaint);
            canvas.drawLine(x5, y5, x6, y6, mPaintFiller);
        }

    }


    /**
     * Android measures arc angles clockwise from the positive x axis. Starting at 62 and sweeping
     * 56 degrees covers 62..118, centered straight below the center, just outside the inner radius
     * by mButtonHeight.
     */
    public void drawDownloadButton(Canvas canvas) {
        float radius = mCircleSmallRadius + mButtonHeight;
        RectF rec = new RectF(-radius, -radius, radius, radius);
        Path circle = new Path();
        circle.addArc(rec, 62, 56);
        canvas.drawPath(circle, mDownloadPaint);
        downloadBtnBounds = new RectF();
        // computeBounds with exact=true sets the hit-test rectangle to the arc's actual extent
        // rather than the full circle.
        circle.computeBounds(downloadBtnBounds, true);
    }

    public void drawSongTime(Canvas canvas) {
        // With no duration set, no labels are drawn.
        if (mDuration == 0)
            return;

        mPaintTime.setColor(defaultColor38);

        Rect bounds = new Rect();
        // The canvas is rotated i degrees for each label. Up to 150 the ratio runs 50%..100% (i=0
        // gives (0+150)*100/300 = 50). From 210 the ratio restarts at 0% and reaches 40% at 330.
        // The 180 position is skipped.
        for (int i = 0; i <= 330; i += 30) {
            float ratio;
            if (i <= 150) {
                ratio = (i + 150) * 100 / 300f;
            } else if (i >= 210) {
                ratio = (i - 210) * 100 / 300f;
            } else {
                continue;
            }
            canvas.rotate(i);
            // The cast binds before the division, so milliseconds become whole seconds. For a
            // 120000 ms duration at i=0: 60000 ms, then 60 seconds, then passed to Utilities for
            // formatting.
            double value = (getDuration() * ratio) / 100.0;
            long timerText = (long) value / 1000;
            String convertToMinute = Utilities.getFormattedLength(
                    String.valueOf(timerText), "%d:%02d", "%d:%02d:%02d");
            mPaintTime.getTextBounds(convertToMinute, 0, convertToMinute.length(),
                    bounds);

            // The text is centered on its own width and placed just inside the inner radius on the
            // rotated up axis. The rotation is undone right after so the next label starts from
            // the same frame.
            canvas.drawText(convertToMinute, bounds.width() / 2 * -1, -mCircleSmallRadius + UIUtils.convertDpToPixel(getResources(), 12), mPaintTime);
            canvas.rotate(-i);
        }
    }

    /**
     * The touch angle from atan2 is turned into arc degrees relative to the shift. The touch is in
     * range when it lies between the two thumbs' arc degrees, ends included.
     */
    private boolean isInRange(float x, float y) {
        double atan2 = Math.atan2(y, x);
        int touchDegree = CircleUtil.calDegree(atan2);
        int touchAngleDegree = CircleUtil.convertToArc(touchDegree, mShiftStartDegree);
        return touchAngleDegree >= CircleUtil.convertToArc(mThumbStart.getPointOnTheCircle().getDegree(), mShiftStartDegree) &&
                touchAngleDegree <= CircleUtil.convertToArc(mThumbEnd.getPointOnTheCircle().getDegree(), mShiftStartDegree);
    }

    private boolean isOnTheOuterCircle(float x, float y) {
        // Squared distances are compared with squared radii, avoiding a square root; the ring
        // includes both edges.
        double distanceWithCircleCenter = Math.pow(x, 2) + Math.pow(y, 2);
        return distanceWithCircleCenter >= Math.pow(mCircleSmallRadius, 2) &&
                distanceWithCircleCenter <= Math.pow(mCircleBigRadius, 2);
    }


    /**
     * Returns null before the first draw. After that, the Rect built from the first bounds,
     * truncated to ints, is cached and reused.
     */
    private Rect getDownloadRect() {
        if (downloadBtnBounds == null) {
            return null;
        }
        if (mBoundsRect == null) {
            mBoundsRect = new Rect((int) downloadBtnBounds.left, (int) downloadBtnBounds.top, (int) downloadBtnBounds.right, (int) downloadBtnBounds.bottom);
        }
        return mBoundsRect;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the superclass state is saved; thumb positions and progress are not included.
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /*CircularScroll*/


    public void updateView(boolean listened) {
        // The listener gets both thumbs' progress only when listened is true; the whole view is
        // redrawn either way.
        if (listened && mRangeListener != null)
            mRangeListener.onRangeChanged(getStartThumbProgress(),
                    getEndThumbProgress());
        invalidate();
    }

    /**
     * A click is reported only when listened is true. The redraw is limited to the button area:
     * its center-based rectangle is offset by mTranslationOffset into view coordinates. It is then
     * grown by the rounded-up stroke width, so a 3.2 px stroke adds 4 px per side and the arc's
     * stroke edges repaint too.
     */
    public void updateButton(boolean listened) {
        if (listened && mDownloadBtnListener != null) {
            mDownloadBtnListener.onDownloadButtonClicked();
        }
        if (getDownloadRect() == null)
            return;
        Rect dirty = new Rect(getDownloadRect());
        dirty.offset((int) mTranslationOffset, (int) mTranslationOffset);
        dirty.inset(-(int) Math.ceil(mButtonPaintStrok), -(int) Math.ceil(mButtonPaintStrok));
        invalidate(dirty);
    }

    /*SoundFileClass*/


    public int secondsToFrames(double seconds) {
        // Frames come from seconds times sample rate over samples per frame, rounded by adding 0.5
        // before truncating. At 44100 Hz and 1152 samples per frame, 150 s gives 5742.19 and then
        // 5742.
        return (int) (1.0 * seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    /**
     * This and the conversions below use the current level's zoom factor, so they need
     * setSoundFile to have built the tables first. At factor 0.25, 15 s gives 574.2 * 0.25 + 0.5,
     * which truncates to 144.
     */
    public int secondsToPixels(double seconds) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (int) (z * seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    /**
     * The exact inverse of secondsToPixels, without rounding.
     */
    public double pixelsToSeconds(int pixels) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (pixels * (double) mSamplesPerFrame / (mSampleRate * z));
    }

    public int millisecsToPixels(int msecs) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (int) ((msecs * 1.0 * mSampleRate * z) /
                (1000.0 * mSamplesPerFrame) + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (int) (pixels * (1000.0 * mSamplesPerFrame) /
                (mSampleRate * z) + 0.5);
    }


    /**
     * The level is fixed at 3, whatever computeDoublesForAllZoomLevels chose. Values there are
     * 0..1, so the heights are 0..100. Level 3 holds numFrames halved twice with integer division,
     * so 1000 frames give 250 heights.
     */
    private void computeIntsForThisZoomLevel() {
        mZoomLevel = 3;
        mHeightsAtThisZoomLevel =
                new int[mLenByZoomLevel[mZoomLevel]];
        for (int i = 0; i < mLenByZoomLevel[mZoomLevel]; i++) {
            mHeightsAtThisZoomLevel[i] =
                    (int) (mValuesByZoomLevel[mZoomLevel][i] * 100);
        }
    }

    /**
     * Sample rate and samples per frame must be stored before the conversions. The per-level
     * doubles must exist before the level-3 ints are taken from them.
     */
    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
        mSampleRate = mSoundFile.getSampleRate();
        mSamplesPerFrame = mSoundFile.getSamplesPerFrame();
        computeDoublesForAllZoomLevels();
        computeIntsForThisZoomLevel();
        secondsToPixels(0);
        secondsToPixels(15);
        secondsToFrames(150);
        // Redraws with the new heights without notifying the range listener.
        updateView(false);
    }

    /**
     * Gains are smoothed with a three-frame average, and the two end frames average with their
     * only neighbour. For gains 3, 6, 9 the smoothed values are 4.5, 6, 7.5. Zero frames leave
     * every array empty.
     */
    private void computeDoublesForAllZoomLevels() {
        int numFrames = mSoundFile.getNumFrames();
        int[] frameGains = mSoundFile.getFrameGains();
        double[] smoothedGains = new double[numFrames];
        if (numFrames == 1) {
            smoothedGains[0] = frameGains[0];
        } else if (numFrames == 2) {
            smoothedGains[0] = frameGains[0];
            smoothedGains[1] = frameGains[1];
        } else if (numFrames > 2) {
            smoothedGains[0] = (double) (
                    (frameGains[0] / 2.0) +
                            (frameGains[1] / 2.0));
            for (int i = 1; i < numFrames - 1; i++) {
                smoothedGains[i] = (double) (
                        (frameGains[i - 1] / 3.0) +
                                (frameGains[i] / 3.0) +
                                (frameGains[i + 1] / 3.0));
            }
            smoothedGains[numFrames - 1] = (double) (
                    (frameGains[numFrames - 2] / 2.0) +
                            (frameGains[numFrames - 1] / 2.0));
        }

        // maxGain starts at 1.0, so gains are only scaled down. A peak of 510 gives a scale of
        // 255/510 = 0.5, mapping into the 256-bin histogram.
        double maxGain = 1.0;
        for (int i = 0; i < numFrames; i++) {
            if (smoothedGains[i] > maxGain) {
                maxGain = smoothedGains[i];
            }
        }
        double scaleFactor = 1.0;
        if (maxGain > 255.0) {
            scaleFactor = 255 / maxGain;
        }

        int[] histogram = new int[256];
        int j;
        maxGain = 0;
        for (int i = 0; i < numFrames; i++) {
            int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
            if (smoothedGain < 0) {
                smoothedGain = 0;
            }
            if (smoothedGain > 255) {
                smoothedGain = 255;
            }
            if (smoothedGain > maxGain) {
                maxGain = smoothedGain;
            }
            histogram[smoothedGain]++;
        }

        // The floor rises until about 5% of frames (numFrames/20) are counted and ends one past
        // the last counted bin. With 1000 frames and bins 0 and 1 holding 30 and 25, it stops at
        // 2. Fewer than 20 frames keep the floor at 0.
        double minGain = 0;
        j = 0;
        while (minGain < 255 && j < numFrames / 20) {
            j += histogram[(int) minGain];
            minGain++;
        }
        j = 0;
        // The ceiling drops from the highest used bin until about 1% of frames (numFrames/100) are
        // counted, but never below 2.
        while (maxGain > 2 && j < numFrames / 100) {
            j += histogram[(int) maxGain];
            maxGain--;
        }
        double[] cutGains = new double[numFrames];
        double range = maxGain - minGain;
        for (int i = 0; i < numFrames; i++) {
            // Each gain is mapped into 0..1 between the floor and ceiling, clamped, then squared.
            // Squaring pushes quiet frames lower relative to loud ones.
            double val = (smoothedGains[i] * scaleFactor - minGain) / range;
            if (val < 0.0) {
                val = 0.0;
            }
            if (val > 1.0) {
                val = 1.0;
            }
            cutGains[i] = val * val;
        }

        mLenByZoomLevel = new int[5];
        mZoomFactorByZoomLevel = new double[5];
        mValuesByZoomLevel = new double[5][];

        // Level 0 doubles the frame count at factor 2.0. Odd slots copy each frame, and even slots
        // average it with the previous one. The first even slot is half of the first frame.
        mLenByZoomLevel[0] = numFrames * 2;
        mZoomFactorByZoomLevel[0] = 2.0;
        mValuesByZoomLevel[0] = new double[mLenByZoomLevel[0]];
        if (numFrames > 0) {
            mValuesByZoomLevel[0][0] = 0.5 * cutGains[0];
            mValuesByZoomLevel[0][1] = cutGains[0];
        }
        for (int i = 1; i < numFrames; i++) {
            mValuesByZoomLevel[0][2 * i] = 0.5 * (cutGains[i - 1] + cutGains[i]);
            mValuesByZoomLevel[0][2 * i + 1] = cutGains[i];
        }

        mLenByZoomLevel[1] = numFrames;
        mValuesByZoomLevel[1] = new double[mLenByZoomLevel[1]];
        mZoomFactorByZoomLevel[1] = 1.0;

        for (int i = 0; i < mLenByZoomLevel[1]; i++) {
            mValuesByZoomLevel[1][i] = cutGains[i];
        }

        // Levels 2 to 4 each average adjacent pairs of the level above, halving both length and
        // zoom factor: 1.0, 0.5, 0.25, 0.125. With an odd length the last entry is dropped.
        for (int i = 2; i < 5; i++) {
            mLenByZoomLevel[i] = mLenByZoomLevel[i - 1] / 2;
            mValuesByZoomLevel[i] = new double[mLenByZoomLevel[i]];
            mZoomFactorByZoomLevel[i] = mZoomFactorByZoomLevel[i - 1] / 2.0;
            for (int j2 = 0; j2 < mLenByZoomLevel[i]; j2++) {
                mValuesByZoomLevel[i][j2] =
                        0.5 * (mValuesByZoomLevel[i - 1][2 * j2] +
                                mValuesByZoomLevel[i - 1][2 * j2 + 1]);
            }
        }


        // The level is chosen by frame count. computeIntsForThisZoomLevel runs right after this in
        // setSoundFile and resets mZoomLevel to 3, so level 3 is what the heights and conversions
        // end up using.
        if (numFrames > 5000) {
            mZoomLevel = 3;
        } else if (numFrames > 1000) {
            mZoomLevel = 2;
        } else if (numFrames > 300) {
            mZoomLevel = 1;
        } else {
            mZoomLevel = 0;
        }
    }

    /**
     * Progress kept as a wave degree, compared directly with the per-degree loop index when
     * coloring bars.
     */
    private int mCurrentProgress;

    public void setProgress(float progress) {
        // The progress value, 0..100 when it comes from the loading animator, becomes a canvas
        // degree and then a wave degree. The redraw does not notify the listener.
        mCurrentProgress = ProgressUtil.calDegreeFromProgress(progress, mSweepDegree, mShiftStartDegree);
        mCurrentProgress = CircleUtil.getWaveDegree(mCurrentProgress);
        updateView(false);
    }

    public boolean isTrackRangeEnd() {
        if (mThumbStart != null && mThumbEnd != null) {
            // Up to 360 this is 360 minus the progress degree; above 360 it is 720 minus it. A
            // progress degree of 100 gives 260.
            int progressDegree = mCurrentProgress - 360 <= 0 ? Math.abs(mCurrentProgress - 360) : 360 - (mCurrentProgress - 360);
            // The end thumb degree is moved back 90 and wrapped into 1..360, with 0 becoming 360.
            // An end degree of 180 gives 90, so in the example above 260 >= 90 returns true.
            int endTrackDegree = mThumbEnd.getPointOnTheCircle().getDegree() - 90;
            if (endTrackDegree >= 360) {
                endTrackDegree = endTrackDegree - 360;
            } else if (endTrackDegree <= 0) {
                endTrackDegree = endTrackDegree + 360;
            }
            return progressDegree >= endTrackDegree;
        } else {
            return false;
        }
    }


    public void initAnimation() {
        // ObjectAnimator finds setAnimationLoadingProgress through the property name. The range
        // starts as 0..0 and startAnimation sets the real one.
        mLoadingAnimator = ObjectAnimator.ofFloat(
                this, "AnimationLoadingProgress",
                START_ANIMATION_RANGE, START_ANIMATION_RANGE);
        mLoadingAnimator.setInterpolator(new AccelerateInterpolator());
    }

    public void setAnimationLoadingProgress(float progress) {
        setProgress(progress);
    }

    /**
     * Each cycle sweeps progress from 0 to 100 with acceleration and repeats without end.
     * onTouchEvent ignores input while it runs.
     */
    public void startAnimation() {
        mLoadingAnimator.setFloatValues(START_ANIMATION_RANGE,
                END_ANIMATION_RANGE);
        mLoadingAnimator.setDuration(ANIMATION_DURATION);
        mLoadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mLoadingAnimator.start();
    }

    public void stopAnimation() {
        mLoadingAnimator.cancel();
        mLoadingAnimator.end();
    }

    /**
     * touchDegree is in arc degrees counted from the shift, like every arc value here. The method
     * returns whether the start thumb moved.
     */
    private boolean moveStartThumb(int touchDegree, boolean justMoveCCW) {

        // Touches at or before the arc start change nothing once the thumb already sits there.
        if ((touchDegree <= 0) &&
                (CircleUtil.convertToArc(
                        mThumbStart.getPointOnTheCircle().getDegree(),
                        mShiftStartDegree) == 0)) {
            return false;
        }

        // The touch counts as on the arc when it lies in (0, sweep]. startPastHalf records whether
        // the thumb is in the second half of the arc.
        boolean positiveArcShot = touchDegree <= mSweepDegree && touchDegree > 0;
        boolean startPastHalf = CircleUtil.convertToArc(
                mThumbStart.getPointOnTheCircle().getDegree(),
                mShiftStartDegree) >
                (mSweepDegree / 2) ? true : false;

        boolean nearStartThumb =
                Math.abs(touchDegree - CircleUtil.convertToArc(
                        mThumbStart.getPointOnTheCircle().getDegree(),
                        mShiftStartDegree)) < 60;

        // The touch must stay before the end thumb by DEGREE_BETWEEN_THUMBS, or just before it
        // when justMoveCCW is set for a whole-range drag. For example, with the end thumb at 200
        // and a gap of 5, touches must be below 195.
        boolean beforeEndThumb = touchDegree < (CircleUtil
                .convertToArc(mThumbEnd.getPointOnTheCircle().getDegree(),
                        mShiftStartDegree) - (justMoveCCW ? 0 : DEGREE_BETWEEN_THUMBS));

        // With the thumb at 100 and the end thumb at 200, a touch at 150 is within 60 degrees and
        // below 195, so the thumb jumps to 150. A touch at 170 is 70 away and changes nothing.
        if (positiveArcShot && nearStartThumb && beforeEndThumb) {
            //in case moving by drag
            mThumbStart.setPointOnTheCircle(new Point(CircleUtil.convertToCircle(touchDegree, mShiftStartDegree)));
            return true;
        } else if (!(positiveArcShot || startPastHalf) &&
                (CircleUtil
                        .convertToArc(mThumbStart.getPointOnTheCircle()
                                        .getDegree(),
                                mShiftStartDegree) != 0)) {
            //in case moving by clicking too far
            mThumbStart.setPointOnTheCircle(new Point(CircleUtil
                    .convertToCircle(0, mShiftStartDegree)));
            return true;
        }
        return false;
    }

    private boolean moveEndThumb(int touchDegree, boolean justMoveCW) {
        // The end thumb follows touches below the sweep that are within 60 degrees of it and past
        // the start thumb by the gap. The gap is dropped when justMoveCW is set for a whole-range
        // drag.
        boolean positiveArcShot = (touchDegree < mSweepDegree) ? true : false;
        boolean nearEndThumb = (Math.abs(touchDegree - CircleUtil.convertToArc(
                mThumbEnd.getPointOnTheCircle().getDegree(),
                mShiftStartDegree)) < 60) ? true : false;
        boolean afterStartThumb = touchDegree > (CircleUtil
                .convertToArc(
                        mThumbStart.getPointOnTheCircle().getDegree(),
                        mShiftStartDegree) + (justMoveCW ? 0 : DEGREE_BETWEEN_THUMBS)) ? true : false;

        if (positiveArcShot && nearEndThumb && afterStartThumb) {
            mThumbEnd.setPointOnTheCircle(new Point(CircleUtil.convertToCircle(touchDegree, mShiftStartDegree)));
            return true;
        } else if (!positiveArcShot &&
                nearEndThumb &&
                afterStartThumb &&
                (CircleUtil
                        .convertToArc(mThumbEnd.getPointOnTheCircle()
                                .getDegree(), mShiftStartDegree) < mSweepDegree)) {
            mThumbEnd.setPointOnTheCircle(new Point(CircleUtil
                    .convertToCircle(mSweepDegree, mShiftStartDegree)));
            return true;
        }
        return false;
    }

    /**
     * Arc-degree offsets from the touch to each thumb, captured on press, so a range drag keeps
     * both thumbs at the same distance from the finger.
     */
    private int mDeltaStart;
    private int mDeltaEnd;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the loading animator runs, false is returned, so the view receives no further
        // events of the gesture.
        if (!(mLoadingAnimator == null) && mLoadingAnimator.isRunning())
            return false;
        float xPosY = event.getX() - mTranslationOffset;
        float yPosY = event.getY() - mTranslationOffset;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press on the arc gives it the pressed color, and only its area is redrawn.
                if ((downloadBtnBounds != null && downloadBtnBounds.contains(xPosY, yPosY))) {
                    mDownloadPaint.setColor(defaultColor16);
                    mTouchInside = true;
                    updateButton(false);
                }
                // Nearness is tested by Point.isNear at the inner radius with a tolerance of 1.5
                // bitmap widths, so both flags can be set when the thumbs are close.
                boolean nearEndThumb = mThumbEnd.getPointOnTheCircle()
                        .isNear(xPosY, yPosY, mThumbEnd.getBitmap().getWidth() * 1.5F, mCircleSmallRadius);
                boolean nearStartThumb = mThumbStart.getPointOnTheCircle()
                        .isNear(xPosY, yPosY, mThumbStart.getBitmap().getWidth() * 1.5F, mCircleSmallRadius);
                if (nearEndThumb)
                    fEndThumbTouched = true;
                if (nearStartThumb)
                    fStartThumbTouched = true;
                // A range drag starts only on the ring and between the thumbs; the offsets are
                // stored for ACTION_MOVE.
                if (isOnTheOuterCircle(xPosY, yPosY) && isInRange(xPosY, yPosY)) {
                    fRangeTouched = true;
                    int touchDegree = CircleUtil.convertToArc(
                            CircleUtil.calDegree(Math.atan2(yPosY, xPosY)),
                            mShiftStartDegree);
                    mDeltaEnd = CircleUtil.convertToArc(
                            mThumbEnd.getPointOnTheCircle().getDegree(),
                            mShiftStartDegree) - touchDegree;
                    mDeltaStart = CircleUtil.convertToArc(
                            mThumbStart.getPointOnTheCircle().getDegree(),
                            mShiftStartDegree) - touchDegree;
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Every release clears the drag state and notifies the range listener, even if
                // nothing moved. A click fires only when the press started on the button and ends
                // on it.
                fRangeTouched = false;
                fEndThumbTouched = false;
                fStartThumbTouched = false;
                mPreviousTouch = 0;
                if (mTouchInside && downloadBtnBounds != null && downloadBtnBounds.contains(xPosY, yPosY)) {
                    updateButton(true);
                }
                mDownloadPaint.setColor(defaultColorA12);
                updateView(true);
                mTouchInside = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                // Sliding off the button restores its color and cancels the pending click.
                if (downloadBtnBounds != null && downloadBtnBounds.contains(xPosY, yPosY)) {
                    mDownloadPaint.setColor(defaultColor16);
                } else {
                    mDownloadPaint.setColor(defaultColorA12);
                    mTouchInside = false;
                }
                updateButton(false);
                int touchDegree = CircleUtil.convertToArc(
                        CircleUtil.calDegree(Math.atan2(yPosY, xPosY)),
                        mShiftStartDegree);


                // The drag counts as forward when the arc degree decreased since the last move.
                // mPreviousTouch is 0 after a press, so the first move is never forward.
                boolean forwardDirection = (mPreviousTouch - touchDegree) > 0;
                if (fEndThumbTouched) {
                    // When both thumbs were grabbed, moving toward the arc start drags the start
                    // thumb, and anything else drags the end thumb. Once one moves, the other flag
                    // is cleared, so the rest of the gesture stays with that thumb.
                    if (fStartThumbTouched && forwardDirection) {
                        //select move start or end according to whether the user moves forward or backward.
                        if (moveStartThumb(touchDegree, false)) {
                            fEndThumbTouched = false;
                            updateView(true);
                        }
                    } else {
                        if (moveEndThumb(touchDegree, false)) {
                            fStartThumbTouched = false;
                            updateView(true);
                        }
                    }
                } else if (fStartThumbTouched) {
                    if (moveStartThumb(touchDegree, false)) {
                        updateView(true);
                    }
                } else if (fRangeTouched) {

                    // The end thumb is moved first without a gap. If the start thumb cannot
                    // follow, the end thumb's old Point is restored so the range keeps its width.
                    // If the end thumb cannot move, the start thumb is not tried.
                    Point prevPos = mThumbEnd.getPointOnTheCircle();
                    if (moveEndThumb(touchDegree + mDeltaEnd, true)) {
                        if (moveStartThumb(touchDegree + mDeltaStart, true)) {
                            updateView(true);
                        } else {
                            mThumbEnd.setPointOnTheCircle(prevPos);
                        }
                    }

                }
                // Only degrees on the arc are remembered, so touches off the arc do not change the
                // direction reference.
                if (touchDegree <= mSweepDegree && touchDegree >= 0)
                    mPreviousTouch = touchDegree;
                return true;
            default:
                return false;

        }
    }

    /*Others*/

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
        // The duration in whole seconds goes to getLengthInSecond as a string. 330 is divided by
        // the result with integer division, then multiplied by 4. The value is written to the
        // static field shared by every instance.
        DEGREE_BETWEEN_THUMBS = ((330 / getLengthInSecond(String.valueOf(duration / 1000)))) * 4;
    }

    /**
     * The string is parsed as a float and treated as milliseconds. The result is minutes within
     * the hour times 60, plus seconds within the minute, plus 1. For "125000" that is 2*60 + 5 + 1
     * = 126. The +1 keeps the result at least 1 for non-negative input.
     */
    private int getLengthInSecond(String durationInMillis) {
        if (TextUtils.isEmpty(durationInMillis)) {
            return 0;
        } else {
            float durationMillis = Float.parseFloat(durationInMillis);
            long millis = (int) (durationMillis);
            return (int) (TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis))) * 60
                    + (int) (TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))) + 1;
        }
    }

}
