/*
 * Draws progress over a background image child in one of two shapes, chosen from a "RECTANGLE"
 * view tag or setShape. In circular mode onDraw paints a full outline ring and a progress arc
 * itself. A determinate arc moves toward its target at 360 degrees per second; while
 * indeterminate, a spinning arc repeatedly grows and shrinks. In rectangular mode a child
 * ProgressBar with horizontal drawables shows progress instead. A centered text view shows the
 * cancel image (plus the percent for rectangles) while progress is shown, and otherwise a text
 * label or a secondary image; setProgress, setText and setSecondaryDrawable switch between these
 * states through setShowProgress. Color, corner and stroke settings become background drawables
 * for the image child, and the progress and background colors can swap roles while progress is
 * shown.
 */
package com.samsung.srjo.view.civ;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.Locale;

import me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable;
import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

/**
 * 사면이 둥근 사각형과 원쪽면 상단 아래쪽면 오른쪽 면의 곡션이랑 상단쪽면을 위해 테두리 있는 사각형과 프로그래스바를 들어가도록
 * 만든 커스텀 프로그래스바
 */
public class RoundedProgressView extends FrameLayout {

    /**
     * Default for mMaxProgress; the rectangular child bar always works on this 0 to 100 scale.
     */
    private static final long MAX_PROGRESS_DEFAULT = 100L;
    /**
     * Milliseconds the spinning arc keeps its length before each grow or shrink cycle;
     * updateBarLength counts this in pausedTimeWithoutGrowing.
     */
    private final static long PAUSE_GROWING_TIME = 300;
    /**
     * Milliseconds for the rectangular spinner to travel one perimeter: setupBounds divides the
     * perimeter by it to get pixels per millisecond.
     */
    private final static long TOTAL_SPINNING_TIME = 2000;
    /**
     * Mirrors the last setIndeterminate value; onDraw chooses the spinner over the determinate arc
     * by it, and getProgress returns -1 while it is set.
     */
    private boolean mIsIndeterminate;
    /**
     * Base length of the spinning bar: degrees of arc in circular mode (20), pixels in rectangular
     * mode, where setupBounds sets it to 10% of the perimeter.
     */
    private int mBarLength = 20;


    /**
     * Outer edge of the ring: mProgressBounds pushed out by another half bar width; its width and
     * height are the side lengths the getImage helpers return.
     */
    private RectF mWholeBounds = new RectF();
    /**
     * Padded content area of the view; the ring geometry and the corner curves are measured from
     * it.
     */
    private RectF mBackgroundBounds = new RectF();
    /**
     * Center line of the ring stroke: mBackgroundBounds pushed out by half the bar width, so a
     * stroke of the full width spans from the content edge to one bar width outside it.
     */
    private RectF mProgressBounds = new RectF();
    /**
     * Scratch oval reused by drawCurve for whichever corner is being drawn, so no RectF is
     * allocated per frame.
     */
    private RectF mCircleBounds = new RectF();

    private Paint mCurvePaint;
    private Paint mProgressPaint;
    private Paint mOutlinePaint;
    private float mBoundsSize;
    /**
     * Canvas of the current onDraw pass; the arc and side-drawing helpers draw on it, so they need
     * onDraw to have stored it.
     */
    private Canvas mCanvas;
    private boolean mCanDrawNextLineFromStart;
    private boolean mIsStartLarger;
    private float mSideLength, mCurEdgeDistance, mNextEdgeLength;

    private enum SidePos {
        FIRST_HALF_TOP, SECOND_HALF_TOP, RIGNT, BOTTOM, LEFT;
    }

    /**
     * Corner arcs in Android's arc convention, where 0 degrees points right and angles grow
     * clockwise; each start angle is where that corner's quarter circle begins, e.g. RIGHT_TOP
     * sweeps from straight up (270) to straight right.
     */
    private enum CurvePos {
        LEFT_TOP(180), RIGHT_TOP(270), RIGHT_BOTTOM(0), LEFT_BOTTOM(90);

        /**
         * Start angle for a part of curve. Draws Clockwise.
         */
        private float mStartAngle;

        CurvePos(float startAngle) {
            mStartAngle = startAngle;
        }

        public float getStartAngle() {
            return mStartAngle;
        }
    }


    /**
     * Degrees of corner arc for one bar width of length: the side helpers turn overflow past a
     * side into sweep as overflow / mProgressBarWidth * 90.
     */
    private static final float SWEEP_ANGLE = 90f;
    /**
     * Field initializers run after the superclass constructor, so getContext() is already
     * available here.
     */
    private int mProgressColor = ContextCompat.getColor(getContext(), R.color.civ_progress_bar_color);
    private int mOutlineColor = ContextCompat.getColor(getContext(), R.color.civ_progress_rim_color);
    /**
     * Background fill colors as passed to setBackgroundColors; index 0 is what getBackgroundColor
     * reports, and the array is null after a resource background is set.
     */
    private int[] mbackgroundColor = new int[]{ContextCompat.getColor(getContext(), R.color.civ_stroke_color)};
    private Drawable mBgDrawable, mBgRoundedDrawable;
    /**
     * Resource of the current resource background; set to 0 when colors are set, so
     * setBackgroundInResource skips the rebuild only for the same resource twice in a row.
     */
    private int mBgResId;
    private TextView mockTextView;
    /**
     * Ring and bar thickness in pixels once initComponent has converted it from dp (2, or 3 for
     * rectangles).
     */
    private int mProgressBarWidth = 2;
    /**
     * Background corner radius: dp here, pixels after initComponent, and converted back to dp for
     * DrawableManager.
     */
    private int mCorner = 2;
    /**
     * Background stroke width in pixels; 0 until setStrokeWidth, and while 0 the backgrounds carry
     * no stroke and setProgressColor skips rebuilding them.
     */
    private int mStrokeWidth;
    private int mTextSize = 10;
    /**
     * Resource behind mSecondaryDrawable, or 0 when a Drawable was passed directly; only used to
     * skip rebuilding for a repeated resource.
     */
    private int mSecondaryResId = 0;
    private Drawable mSecondaryDrawable = null;
    /**
     * Same role as mSecondaryResId, for the cancel image.
     */
    private int mCancelImgResId = 0;
    private Drawable mCancelImgDrawable = null;
    /**
     * Label text; a non-empty value puts the view in text-only mode, see isShowTextOnly.
     */
    private CharSequence mText;
    private boolean mShowPercent = true;
    private long mMaxProgress = MAX_PROGRESS_DEFAULT;
    /**
     * Meaning depends on mode: swept degrees (0 to 360) for the circular determinate arc, the
     * spinner's rotation angle while indeterminate, and a percent (0 to 100) in rectangular mode.
     */
    private long mProgress = 0;
    /**
     * Degrees the circular determinate arc animates toward; setProgress sets it and
     * drawCircularDeterminateProgress moves mProgress up to it.
     */
    private long mTargetProgress = 0;
    /**
     * Whether progress, rather than a text label or the secondary image, is the current state;
     * change it through setShowProgress so the child views follow.
     */
    private boolean isProgressShown;
    /**
     * Requested inversion; it only applies while progress is shown, see isInvertColorsOnProgress.
     */
    private boolean mIsInvertColorsOnProgress = false;
    private boolean mIsRectangularShape = false;
    private TextView mPriceView;
    /**
     * Optional external view that receives the percent text in circular mode.
     */
    private TextView mDownloadPercentage;
    private AppCompatTextView mPercentTV; // Holds the percent text and the cancel/secondary image
    /**
     * Child bar that is made visible only for rectangular progress; it stays GONE otherwise.
     */
    private ProgressBar mProgressBar;
    /**
     * Length added to mBarLength while the spinner grows or shrinks, from 0 up to mBarMaxLength -
     * mBarLength.
     */
    private float mBarExtraLength = 0f;
    private boolean mIsHigherDensity;


    /**
     * Direction of the current size cycle: true grows the leading end, false pulls the trailing
     * end forward.
     */
    private boolean barGrowingFromFront = true;
    /**
     * Milliseconds spent at a constant length since the last cycle ended; growing resumes once it
     * reaches PAUSE_GROWING_TIME.
     */
    private long pausedTimeWithoutGrowing = 0;
    /**
     * Longest spinner length: 270 degrees in circular mode, 75% of the perimeter in rectangular
     * mode.
     */
    private int mBarMaxLength = 270;
    /**
     * Speed in degrees per second in circular mode but pixels per millisecond in rectangular mode,
     * which is why the circular code divides by 1000.
     */
    private float mSpinSpeed = 360f;
    /**
     * Milliseconds for one grow or one shrink.
     */
    private float mBarSpinCycleTime = 450f;

    /**
     * Time of the last animation step; each frame measures its elapsed time from here, so it is
     * reset whenever the view has not been animating.
     */
    private long mLastTimeAnimated = 0;
    private ImageView mBackgroundView;
    /**
     * Milliseconds into the current grow or shrink cycle.
     */
    private long mTimeStartGrowing = 0;
    /**
     * Drawables given to the child bar for its two modes; updatePaints tints both with the
     * progress color.
     */
    private HorizontalProgressDrawable mDeterminateDrawable;
    private IndeterminateHorizontalProgressDrawable mIndeterminateDrawable;

    /**
     * Each constructor ends in initComponent, after the superclass has read the XML attributes
     * such as the tag.
     */
    public RoundedProgressView(Context context) {
        super(context);
        initComponent();
    }

    public RoundedProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    public RoundedProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponent();
    }

    /**
     * The four-argument superclass constructor exists only from API 21, hence the lint
     * suppression.
     */
    @SuppressLint("NewApi")
    public RoundedProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent();
    }

    private void initComponent() {
        // In the layout editor nothing is built, so the child views and drawables stay null;
        // onSizeChanged and onDraw check isInEditMode as well.
        if (isInEditMode()) {
            return;
        }
        // The shape comes from the view tag, e.g. android:tag in XML; the tag must be a String
        // when set, as this cast requires.
        if (getTag() != null && ((String) getTag()).equalsIgnoreCase("RECTANGLE")) {
            mIsRectangularShape = true;
        } else {
            mIsRectangularShape = false;
        }

        // A ViewGroup skips onDraw by default; this turns it on so the circular ring can be
        // painted.
        setWillNotDraw(false);

        // Converts the 10 dp default to pixels once; later sizes arrive through setTextSize or
        // setTextSizePixel.
        mTextSize = UIUtils.convertDpToPixel(getResources(), mTextSize);

        // Rectangles get a 3 dp bar and circles 2 dp, both converted to pixels below.
        if (mIsRectangularShape) {
            mProgressBarWidth = 3;
        } else {
            mProgressBarWidth = 2;
        }

        mProgressBarWidth = UIUtils.convertDpToPixel(getResources(), mProgressBarWidth);
        mCorner = UIUtils.convertDpToPixel(getResources(), mCorner);

        mIndeterminateDrawable = new IndeterminateHorizontalProgressDrawable(getContext());
        mDeterminateDrawable = new HorizontalProgressDrawable(getContext());
        mBackgroundView = new ImageView(getContext());
        mPercentTV = new AppCompatTextView(getContext());
        mPercentTV.setGravity(Gravity.CENTER);
        // Inflated without attaching so addView below places it; passing this as parent still
        // gives it layout params, whose height setupBounds later sets.
        mProgressBar = (ProgressBar) LayoutInflater.from(getContext()).inflate(R.layout.progressbar_view, this, false);
        mProgressBar.setVisibility(GONE);
        mProgressBar.setProgressDrawable(mDeterminateDrawable);
        mProgressBar.setIndeterminateDrawable(mIndeterminateDrawable);
        // Child order is drawing order: background image at the back, then the text, then the bar
        // on top.
        addView(mBackgroundView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(mPercentTV, lp);
        addView(mProgressBar);

        // Builds the default cancel image; it only reaches the text view once progress is shown.
        setCancelImage(R.drawable.ic_file_cancel);
        // Density is read once; drawPath uses it to choose between a Path and drawLine.
        mIsHigherDensity = isHigherDensity();
    }

    /**
     * Every size change recomputes the ring geometry, bar lengths and paints before the next draw.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        onSizeChanged(w, h);
    }

    /**
     * Also called from setProgressBarWidth with the measured size, which is 0 before the first
     * measure.
     */
    private void onSizeChanged(int w, int h) {
        if (isInEditMode()) {
            return;
        }


        setupBounds(w, h);
        updatePaints();
        invalidate();
    }

    private void setupBounds(int layoutWidth, int layoutHeight) {
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        // Example with no padding, a 100x50 view and a 4 px bar: background 0..100 x 0..50, stroke
        // line -2..102 x -2..52, whole -4..104 x -4..54. The ring then lies outside the content
        // area, so padding of at least the bar width keeps it inside the view.
        float halfProgressBarWidth = mProgressBarWidth / 2f;
        mBackgroundBounds.set(paddingLeft, paddingTop, layoutWidth - paddingRight, layoutHeight - paddingBottom);
        mProgressBounds.set(
                mBackgroundBounds.left - halfProgressBarWidth,
                mBackgroundBounds.top - halfProgressBarWidth,
                mBackgroundBounds.right + halfProgressBarWidth,
                mBackgroundBounds.bottom + halfProgressBarWidth
        );
        mWholeBounds.set(
                mProgressBounds.left - halfProgressBarWidth,
                mProgressBounds.top - halfProgressBarWidth,
                mProgressBounds.right + halfProgressBarWidth,
                mProgressBounds.bottom + halfProgressBarWidth
        );

        // Rectangle values are pixels of the whole perimeter: 108x58 whole bounds give a 332 px
        // perimeter, a speed of 0.166 px/ms, a 33 px base bar and a 249 px maximum.
        if (mIsRectangularShape) {
            mBoundsSize = (mWholeBounds.width() + mWholeBounds.height()) * 2;
            mSpinSpeed = mBoundsSize / TOTAL_SPINNING_TIME;
            mBarLength = (int) (mBoundsSize * 10 / 100);
            mBarMaxLength = (int) (mBoundsSize * 75 / 100);
            mBarSpinCycleTime = 400f;
        } else {
            // Circle values are in degrees and do not depend on the size.
            mBarLength = 20;
            mBarMaxLength = 270;
            mSpinSpeed = 360f;
            mBarSpinCycleTime = 450f;
        }

        //  ProgressBar에 Height값을 Progress bar view 굴태에 굴게와 똑같게 만드기   두개의 도젔을 한과님 원쪽 도젔에 박히게 하기 위해
        mProgressBar.getLayoutParams().height = mProgressBarWidth;
    }

    /**
     * setTint, called below, exists on Drawable only from API 21.
     */
    @SuppressLint("NewApi")
    private void updatePaints() {

        // Progress paint
        if (mProgressPaint == null) {
            // Paints are created on first use and only updated afterwards, so this method can run
            // on every size or color change.
            mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mProgressPaint.setStyle(Paint.Style.STROKE);
        }
        mProgressPaint.setStrokeWidth(mProgressBarWidth);
        int color = mProgressColor;

        // While progress is shown with inversion on, the ring and bar take the background's first
        // color, or transparent when no colors are set.
        if (isInvertColorsOnProgress()) {
            color = getBackgroundColor();
        }
        mProgressPaint.setColor(color);

        // Outline paint
        if (mOutlinePaint == null) {
            mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mOutlinePaint.setStyle(Paint.Style.STROKE);
        }
        mOutlinePaint.setStrokeWidth(mProgressBarWidth);
        // The outline paint draws the full ring that lies behind the progress arc.
        mOutlinePaint.setColor(mOutlineColor);

        // Curve paint
        if (mCurvePaint == null) {
            // Only the style is set here; drawCurve copies the color of whatever paint it is
            // given.
            mCurvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCurvePaint.setStyle(Paint.Style.FILL);
        }

        // The child bar gets the same color as the ring.
        mIndeterminateDrawable.setTint(color);
        mDeterminateDrawable.setTint(color);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode() && canvas.getWidth() != 0) {
            // Stored for the drawing helpers, which take no canvas argument.
            this.mCanvas = canvas;

            // This view paints nothing itself in rectangular mode or when progress is hidden; the
            // child views show the rest.
            if (isProgressShown()) {
                if (!mIsRectangularShape) {
                    if (!mIsIndeterminate) {
                        drawCircularDeterminateProgress();
                    } else {
                        drawCircularInDeterminateProgress();
                    }
                }
            }
        } else {
            // Prevent from showing in the Editor
            canvas.drawColor(Color.MAGENTA);
        }

    }

    private void drawCircularInDeterminateProgress() {
        // Elapsed time since the last frame drives both rotation and bar length, so the frame rate
        // does not change the speed.
        long deltaTime = (System.currentTimeMillis() - mLastTimeAnimated);
        // Degrees to rotate: at 360 degrees per second a 16 ms frame turns 5.76 degrees.
        float deltaNumberOfRotations = (deltaTime * mSpinSpeed) / 1000;
        updateBarLength(deltaTime);
        mProgress += deltaNumberOfRotations;
        // Keeps the rotation angle within 0..360.
        while (mProgress > 360) {
            mProgress -= 360f;
        }
        mLastTimeAnimated = System.currentTimeMillis();
        // Angle 0 in Android arcs points right; subtracting 90 measures the spinner from the top.
        float from = mProgress - 90;
        float length = mBarLength + mBarExtraLength;
        if (isInEditMode()) {
            from = 0;
            length = 135;
        }
        drawCircularProgressBar(from, length);
        // Invalidating every frame keeps the spinner running as long as it is drawn.
        invalidate();
    }

    private void drawCircularDeterminateProgress() {
        boolean shouldInvalidate = false;
        // Moves toward the target at mSpinSpeed degrees per second; Math.min stops at the target
        // and, when the target is lower, jumps straight to it.
        if (mProgress != mTargetProgress) {
            shouldInvalidate = true;
            float deltaTime = (System.currentTimeMillis() - mLastTimeAnimated);
            float deltaNumberOfRotations = deltaTime / 1000 * mSpinSpeed;
            mProgress = (long) Math.min(mProgress + deltaNumberOfRotations, mTargetProgress);
            mLastTimeAnimated = System.currentTimeMillis();
        } else {
            // Once the arc has reached the target the percent text is refreshed; during the
            // animation it keeps the value it had when setProgress ran.
            updatePercentText();
        }
        // The arc starts at the top (-90) and sweeps mProgress degrees; setProgress(50) with a max
        // of 200 gives a 90 degree target, a quarter circle.
        drawCircularProgressBar(-90, mProgress);
        // Redraws only while still moving, so a settled arc schedules no extra frames.
        if (shouldInvalidate) {
            invalidate();
        }
    }

    /**
     * The 360-degree outline is drawn first so the progress arc lies on top; both are stroked
     * along mProgressBounds.
     */
    private void drawCircularProgressBar(float from, float to) {
        drawArc(mProgressBounds, 360, 360, false, mOutlinePaint);
        drawArc(mProgressBounds, from, to, false, mProgressPaint);
    }

    private void drawRectangleOutline() {
        drawFirstHalfOfTheTop(mOutlinePaint);
        drawRightSide(mOutlinePaint);
        drawBottomSide(mOutlinePaint);
        drawLeftSide(mOutlinePaint);
        drawSecondHalfOfTheTop(mOutlinePaint);
    }

    private void drawRectangleInDeterminateProgress() {
        long deltaTime = (System.currentTimeMillis() - mLastTimeAnimated);
        float deltaNumberOfRotations = (deltaTime * mSpinSpeed);
        updateBarLength(deltaTime);
        mProgress += deltaNumberOfRotations;
        while (mProgress > mBoundsSize) {
            mProgress -= mBoundsSize;
        }
        mLastTimeAnimated = System.currentTimeMillis();
        float endPos = mProgress + mBarLength + mBarExtraLength;
        while (endPos > mBoundsSize) {
            endPos -= mBoundsSize;
        }
        drawRectangularProgress(mProgress, endPos);
        invalidate();
    }

    private void drawRectangleDeterminateProgress() {
        drawRectangularProgress(0, (float) (mBoundsSize / 100 * Double.valueOf(String.valueOf(mProgress))));
    }

    private void updateBarLength(long deltaTimeInMilliSeconds) {
        // The length stays fixed until PAUSE_GROWING_TIME has passed; after that each call
        // advances mTimeStartGrowing within a cycle of mBarSpinCycleTime.
        if (pausedTimeWithoutGrowing >= PAUSE_GROWING_TIME) {
            mTimeStartGrowing += deltaTimeInMilliSeconds;

            if (mTimeStartGrowing > mBarSpinCycleTime) {
                // We completed a size change cycle
                // (growing or shrinking)
                while (mTimeStartGrowing > mBarSpinCycleTime) {
                    mTimeStartGrowing -= mBarSpinCycleTime;
                }
                // Leftover time stays in mTimeStartGrowing, and the pause counter restarts so the
                // next cycle waits again.
                pausedTimeWithoutGrowing = 0;
                barGrowingFromFront = !barGrowingFromFront;
            }

            float distanceBoxCouldChange;
            if (mIsRectangularShape) {
                distanceBoxCouldChange = mBarMaxLength - mBarLength;
            } else {
                distanceBoxCouldChange = (float) (mBarMaxLength - mBarLength);
            }

            float amountOfChange;
            if (mIsRectangularShape) {
                amountOfChange = distanceBoxCouldChange / mBarSpinCycleTime;
            } else {
                // Cosine easing from 0 to 1 over the cycle: at 225 of 450 ms, cos(1.5 pi) is 0, so
                // the amount is 0.5.
                amountOfChange = (float) (1 + Math.cos(Math.PI + Math.PI * (mTimeStartGrowing / mBarSpinCycleTime))) / 2;
            }
            if (barGrowingFromFront) {
                if (mIsRectangularShape) {
                    mBarExtraLength = mTimeStartGrowing * amountOfChange;
                } else {
                    // Growing moves the leading end: with 270 - 20 = 250 degrees of room, the
                    // halfway amount adds 125, giving a 145 degree arc.
                    mBarExtraLength = distanceBoxCouldChange * amountOfChange;
                }
            } else {
                if (mIsRectangularShape) {
                    float temp = mTimeStartGrowing * amountOfChange;
                    temp = distanceBoxCouldChange - temp;
                    mProgress += mBarExtraLength - temp;
                    mBarExtraLength = temp;
                } else {
                    // Shrinking moves the trailing end instead: mProgress advances by the length
                    // lost, so the leading end, mProgress plus the length, stays where it was.
                    float temp = distanceBoxCouldChange * (1 - amountOfChange);
                    mProgress += mBarExtraLength - temp;
                    mBarExtraLength = temp;
                }
            }
        } else {
            // Still paused: only the pause timer advances.
            pausedTimeWithoutGrowing += deltaTimeInMilliSeconds;
        }
    }

    private void drawRectangularProgress(float start, float end) {
        mIsStartLarger = start > end;
        mCanDrawNextLineFromStart = false;
        mSideLength = getHalfImageWidth();
        mCurEdgeDistance = 0;
        mNextEdgeLength = mSideLength;
        if (!drawProperLine(SidePos.FIRST_HALF_TOP, start, end)) {
            return;
        }
        mSideLength = getImageHeight();
        mCurEdgeDistance = mNextEdgeLength;
        mNextEdgeLength += mSideLength;
        if (!drawProperLine(SidePos.RIGNT, start, end)) {
            return;
        }
        mSideLength = getImageWidth();
        mCurEdgeDistance = mNextEdgeLength;
        mNextEdgeLength += mSideLength;
        if (!drawProperLine(SidePos.BOTTOM, start, end)) {
            return;
        }
        mSideLength = getImageHeight();
        mCurEdgeDistance = mNextEdgeLength;
        mNextEdgeLength += mSideLength;
        if (!drawProperLine(SidePos.LEFT, start, end)) {
            return;
        }
        mSideLength = getHalfImageWidth();
        mCurEdgeDistance = mNextEdgeLength;
        mNextEdgeLength += mSideLength;
        if (!drawProperLine(SidePos.SECOND_HALF_TOP, start, end)) {
            return;
        }
    }

    private boolean drawProperLine(SidePos sidePos, float start, float end) {
        if (mIsStartLarger) {
            if (end >= mCurEdgeDistance) {
                drawUsingProperLineDrawer(sidePos, 0, end > mNextEdgeLength ? mSideLength : end - mCurEdgeDistance);
            }
            if (start <= mNextEdgeLength) {
                float newStart = start < mCurEdgeDistance ? 0 : start - mCurEdgeDistance;
                drawUsingProperLineDrawer(sidePos, newStart, mSideLength - newStart);
            }
        } else {
            if (!mCanDrawNextLineFromStart && start > mNextEdgeLength) {
                return true;
            }
            float newStart = mCanDrawNextLineFromStart ? 0 : start - mCurEdgeDistance;
            float newEnd = (end > mNextEdgeLength ? mNextEdgeLength : end)
                    - (start < mCurEdgeDistance ? mCurEdgeDistance : start);
            drawUsingProperLineDrawer(sidePos, newStart, newEnd);
            if (end > mNextEdgeLength) {
                mCanDrawNextLineFromStart = true;
            } else {
                return false;
            }
        }
        return true;
    }

    private void drawUsingProperLineDrawer(SidePos sidePos, float addToStart, float sideLength) {
        switch (sidePos) {
            case FIRST_HALF_TOP:
                drawFirstHalfOfTheTop(addToStart, sideLength);
                break;
            case RIGNT:
                drawRightSide(addToStart, sideLength);
                break;
            case BOTTOM:
                drawBottomSide(addToStart, sideLength);
                break;
            case LEFT:
                drawLeftSide(addToStart, sideLength);
                break;
            case SECOND_HALF_TOP:
                drawSecondHalfOfTheTop(addToStart, sideLength);
                break;
        }
    }

    /**
     * Draws the first part of the rectangle which should be on the top
     *
     * @param paint
     *         - The color and shape drawer
     */
    public void drawFirstHalfOfTheTop(Paint paint) {
        // Half the whole width is w/2 plus one bar width, one bar width past the straight part, so
        // the overflow becomes a full 90 degree curve at the top right corner.
        drawFirstHalfOfTheTop(paint, 0, getHalfImageWidth());
    }

    /**
     * Draws the first part of the rectangle which should be on the top
     *
     * @param addToStart
     *         - The length from top right (top mid top section point) of the line to be added
     * @param sideLength
     *         - Side length of the top
     */
    public void drawFirstHalfOfTheTop(float addToStart, float sideLength) {
        // Draws with mProgressPaint on the canvas stored by onDraw.
        drawFirstHalfOfTheTop(mProgressPaint, addToStart, sideLength);
    }


    /**
     * Draws from the top center toward the right: addToStart is the offset from the center and
     * sideLength the length to draw.
     */
    public void drawFirstHalfOfTheTop(Paint drawPaint, float addToStart, float sideLength) {
        // Zero or negative lengths draw nothing, so callers may pass a clipped length directly.
        if (sideLength <= 0) {
            return;
        }

        float halfLeftImageWidth = mBackgroundBounds.width() / 2;
        // endPos is how far the segment runs past the right end of the top edge, and that overflow
        // becomes the corner curve. With a 100 px content width and 4 px bar, addToStart 40 and
        // sideLength 14 give endPos 4: the line runs from 40 px right of center to the right edge
        // and the curve sweeps 4 / 4 * 90 = 90 degrees.
        float endPos = addToStart + sideLength - halfLeftImageWidth;
        // A start past the straight part makes the whole length curve.
        if (addToStart > halfLeftImageWidth) {
            endPos = addToStart + sideLength - addToStart;
        }
        if (addToStart < halfLeftImageWidth) {

            // The line stops at the right edge when it overflows, otherwise at its own end.
            float rightPos = endPos > 0 ? mBackgroundBounds.right : mBackgroundBounds.centerX() + (sideLength + addToStart);
            final float startX = mBackgroundBounds.centerX() + addToStart;
            final float startY = mProgressBounds.top;
            final float endX = rightPos;
            final float endY = mProgressBounds.top;
            drawPath(startX, startY, endX, endY, drawPaint);

        }

        if (endPos > 0) {
            float finalSweepAngle = endPos / mProgressBarWidth * SWEEP_ANGLE;
            float finalStartAngle = CurvePos.RIGHT_TOP.getStartAngle();
            // A start inside the corner rotates the curve's start angle by the part already
            // passed.
            if (addToStart > halfLeftImageWidth) {
                finalStartAngle += (addToStart - halfLeftImageWidth) / mProgressBarWidth * SWEEP_ANGLE;
            }
            drawCurve(CurvePos.RIGHT_TOP, finalStartAngle, finalSweepAngle, drawPaint);
        }
    }

    /**
     * Draws the vertical right side of the rectangle
     *
     * @param paint
     *         - The color and shape drawer
     */
    public void drawRightSide(Paint paint) {
        // The whole height is the content height plus two bar widths, so endPos comes out as one
        // bar width and the bottom right curve is a full 90 degrees.
        drawRightSide(paint, 0, getImageHeight());
    }

    /**
     * Draws the vertical right side of the rectangle
     *
     * @param addToStart
     *         - The length from top right (top mid top section point) of the line to be added
     * @param sideLength
     *         - Side length of the top
     */
    public void drawRightSide(float addToStart, float sideLength) {
        drawRightSide(mProgressPaint, addToStart, sideLength);
    }

    /**
     * Runs down the right edge from the top; here a side counts one bar width more than the
     * content height, and getProperValue scales positions back onto the content height.
     */
    private void drawRightSide(Paint drawPaint, float addToStart, float sideLength) {
        if (sideLength <= 0) {
            return;
        }


        float imageHeight = mBackgroundBounds.height();
        // Overflow past the side plus one bar width becomes the bottom right curve.
        float endPos = addToStart + sideLength - imageHeight - mProgressBarWidth;
        float startPos = getProperValue(addToStart, imageHeight);
        if (startPos > imageHeight) {
            endPos = addToStart + sideLength - startPos;
        }
        if (startPos < imageHeight) {

            float topPos = mBackgroundBounds.top + startPos;
            // A segment ending inside the side stops at its scaled end; an overflowing one runs to
            // the bottom edge.
            float botPos = endPos > 0 ? mBackgroundBounds.bottom : mBackgroundBounds.top + getProperValue(addToStart + sideLength, imageHeight);
            final float startX = mProgressBounds.right;
            final float startY = topPos;
            final float endX = mProgressBounds.right;
            final float endY = botPos;
            drawPath(startX, startY, endX, endY, drawPaint);
        }

        if (endPos > 0) {
            float finalSweepAngle = endPos / mProgressBarWidth * SWEEP_ANGLE;
            float finalStartAngle = CurvePos.RIGHT_BOTTOM.getStartAngle();
            // A start inside the corner offsets the curve's start angle by the part already
            // passed.
            if (startPos > imageHeight) {
                finalStartAngle += (startPos - imageHeight) / mProgressBarWidth * SWEEP_ANGLE;
            }
            drawCurve(CurvePos.RIGHT_BOTTOM, finalStartAngle, finalSweepAngle, drawPaint);
        }
    }

    /**
     * Draws the bottom part of the rectangle
     *
     * @param paint
     *         - the color and shape drawer
     */
    public void drawBottomSide(Paint paint) {
        drawBottomSide(paint, 0, getImageWidth());
    }

    /**
     * Draws the bottom part of the rectangle
     *
     * @param addToStart
     *         - The length from top right (top mid top section point)  of the line to be added
     * @param sideLength
     *         = Side length of the top
     */
    public void drawBottomSide(float addToStart, float sideLength) {
        drawBottomSide(mProgressPaint, addToStart, sideLength);
    }

    /**
     * Runs right to left along the bottom, so positions are measured back from the right edge;
     * overflow turns into the bottom left curve, which starts at 90 degrees.
     */
    public void drawBottomSide(Paint drawPaint, float addToStart, float sideLength) {
        if (sideLength <= 0) {
            return;
        }

        float imageWidth = mBackgroundBounds.width();
        float endPos = addToStart + sideLength - imageWidth - mProgressBarWidth;
        float rightPos = getProperValue(addToStart, imageWidth);
        if (rightPos > imageWidth) {
            endPos = addToStart + sideLength - rightPos;
        }
        if (rightPos < imageWidth) {

            float leftPos = endPos > 0 ? mBackgroundBounds.left : mBackgroundBounds.right - getProperValue(addToStart + sideLength, imageWidth);
            float startX = mBackgroundBounds.right - rightPos;
            float startY = mProgressBounds.bottom;
            float endX = leftPos;
            float endY = mProgressBounds.bottom;
            drawPath(startX, startY, endX, endY, drawPaint);
        }

        if (endPos > 0) {
            float finalSweepAngle = endPos / mProgressBarWidth * SWEEP_ANGLE;
            float finalStartAngle = CurvePos.LEFT_BOTTOM.getStartAngle();
            if (rightPos > imageWidth) {
                finalStartAngle += (rightPos - imageWidth) / mProgressBarWidth * SWEEP_ANGLE;
            }
            drawCurve(CurvePos.LEFT_BOTTOM, finalStartAngle, finalSweepAngle, drawPaint);
        }
    }


    /**
     * Draws the left side of the rectangle
     *
     * @param paint
     *         - color and shape drawer
     */
    public void drawLeftSide(Paint paint) {
        drawLeftSide(paint, 0, getImageHeight());
    }

    /**
     * Draws the left side of the rectangle
     *
     * @param addToStart
     *         The length from the bottom left (bottom mid bot section point) of the line to be added
     * @param sideLength
     *         - Side length of the top
     */
    public void drawLeftSide(float addToStart, float sideLength) {
        drawLeftSide(mProgressPaint, addToStart, sideLength);
    }

    /**
     * Runs bottom to top along the left edge, positions measured up from the bottom; overflow
     * turns into the top left curve, which starts at 180 degrees.
     */
    public void drawLeftSide(Paint drawPaint, float addToStart, float sideLength) {
        if (sideLength <= 0) {
            return;
        }

        float imageHeight = mBackgroundBounds.height();
        float endPos = addToStart + sideLength - imageHeight - mProgressBarWidth;
        float startPos = getProperValue(addToStart, imageHeight);
        if (startPos > imageHeight) {
            endPos = addToStart + sideLength - startPos;
        }
        if (startPos < imageHeight) {

            float bottomPos = mBackgroundBounds.bottom - startPos;
            float topPos = endPos > 0 ? mBackgroundBounds.top : mBackgroundBounds.bottom - getProperValue(addToStart + sideLength, imageHeight);
            final float startX = mProgressBounds.left;
            final float startY = bottomPos;
            final float endX = mProgressBounds.left;
            final float endY = topPos;
            drawPath(startX, startY, endX, endY, drawPaint);
        }

        if (endPos > 0) {
            float finalSweepAngle = endPos / mProgressBarWidth * SWEEP_ANGLE;
            float finalStartAngle = CurvePos.LEFT_TOP.getStartAngle();
            if (startPos > imageHeight) {
                finalStartAngle += (startPos - imageHeight) / mProgressBarWidth * SWEEP_ANGLE;
            }
            drawCurve(CurvePos.LEFT_TOP, finalStartAngle, finalSweepAngle, drawPaint);
        }
    }

    /**
     * Draws the left top part of the rectangle
     *
     * @param paint
     *         - color and shape drawer
     */
    public void drawSecondHalfOfTheTop(Paint paint) {
        // With the full length, w/2 plus one bar width, endPos is 0, so the line runs exactly from
        // the left edge to the center.
        drawSecondHalfOfTheTop(paint, 0, getHalfImageWidth());
    }

    /**
     * Draws the left top part of the rectangle
     *
     * @param addToStart
     *         - The length from top right (top mid top section point)  of the line to be added
     * @param sideLength
     *         - Side length of the top
     */
    public void drawSecondHalfOfTheTop(float addToStart, float sideLength) {
        drawSecondHalfOfTheTop(mProgressPaint, addToStart, sideLength);
    }

    /**
     * Covers the top edge from the left corner toward the center; it draws only the straight part
     * and no curve.
     */
    public void drawSecondHalfOfTheTop(Paint drawPaint, float addToStart, float sideLength) {
        if (sideLength <= 0) {
            return;
        }

        float imageWidth = mBackgroundBounds.width() / 2;
        float endPos = addToStart + sideLength - imageWidth - mProgressBarWidth;
        float startPos = getProperValue(addToStart, imageWidth);
        if (startPos > imageWidth) {
            endPos = addToStart + sideLength - startPos;
        }
        if (startPos < imageWidth) {

            startPos += mBackgroundBounds.left;
            // An overflowing segment is capped at the center of the top edge.
            float endPos2 = endPos > 0 ? mBackgroundBounds.centerX() : mBackgroundBounds.left + getProperValue(addToStart + sideLength, imageWidth);
            final float startX = startPos;
            final float startY = mProgressBounds.top;
            final float endX = endPos2;
            final float endY = mProgressBounds.top;
            drawPath(startX, startY, endX, endY, drawPaint);
        }
    }

    /**
     * On densities above hdpi the segment is drawn as a Path, otherwise with drawLine; both use
     * the given stroke paint.
     */
    private void drawPath(float startX, float startY, float endX, float endY, Paint drawPaint) {
        if(mIsHigherDensity) {
            Path path = new Path();
            path.moveTo(startX, startY);
            path.lineTo(endX, endY);
            mCanvas.drawPath(path, drawPaint);
        } else {
            mCanvas.drawLine(startX, startY, endX, endY, drawPaint);
        }
    }

    /**
     * Draws curve
     *
     * @param curvePos
     *         {@link CurvePos} position
     * @param startAngle
     *         The angle from which the arc will begin. This is clockwise according to the given
     *         ending position.
     * @param sweepAngle
     *         The angle swept clockwise from the start angle.
     * @param paint
     *         The paint whose color is used for the curve
     */
    public void drawCurve(CurvePos curvePos, float startAngle, float sweepAngle, Paint paint) {
        // Corner curves are filled pie wedges, not strokes: a radius of one bar width around the
        // content corner covers the stroke, which reaches one bar width outside the content edge.
        // The paint is created here too, since this public method can run before updatePaints.
        if (mCurvePaint == null) {
            mCurvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCurvePaint.setStyle(Paint.Style.FILL);
        }
        // The wedge takes the color of the stroke it continues.
        mCurvePaint.setColor(paint.getColor());

        if (curvePos == CurvePos.LEFT_TOP) {
            mCircleBounds.set(mBackgroundBounds.left - mProgressBarWidth,
                    mBackgroundBounds.top - mProgressBarWidth,
                    mBackgroundBounds.left + mProgressBarWidth,
                    mBackgroundBounds.top + mProgressBarWidth);
            drawCurve(startAngle, sweepAngle);
        } else if (curvePos == CurvePos.RIGHT_TOP) {
            mCircleBounds.set(mBackgroundBounds.right - mProgressBarWidth,
                    mBackgroundBounds.top - mProgressBarWidth,
                    mBackgroundBounds.right + mProgressBarWidth,
                    mBackgroundBounds.top + mProgressBarWidth);
            drawCurve(startAngle, sweepAngle);
        } else if (curvePos == CurvePos.RIGHT_BOTTOM) {
            mCircleBounds.set(mBackgroundBounds.right - mProgressBarWidth,
                    mBackgroundBounds.bottom - mProgressBarWidth,
                    mBackgroundBounds.right + mProgressBarWidth,
                    mBackgroundBounds.bottom + mProgressBarWidth);
            drawCurve(startAngle, sweepAngle);
        } else if (curvePos == CurvePos.LEFT_BOTTOM) {
            mCircleBounds.set(mBackgroundBounds.left - mProgressBarWidth,
                    mBackgroundBounds.bottom - mProgressBarWidth,
                    mBackgroundBounds.left + mProgressBarWidth,
                    mBackgroundBounds.bottom + mProgressBarWidth);
            drawCurve(startAngle, sweepAngle);
        }
    }

    /**
     * Draws curve
     *
     * @param startAngle
     *         The angle from which the arc will begin. This is clockwise according to the given
     *         ending position.
     * @param sweepAngle
     *         The angle swept clockwise from the start angle.
     */
    private void drawCurve(float startAngle, float sweepAngle) {
        // useCenter together with the FILL style fills the whole wedge.
        drawArc(mCircleBounds, startAngle, sweepAngle, true, mCurvePaint);

    }

    private void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        mCanvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
    }

    /**
     * Returns the correct value proportional to the given image length
     *
     * @param addToStart
     *         The length along the side including the progress bar width
     * @param sizeToCheck
     *         The length of the side to be checked for length
     * @return The length scaled to the side without the progress bar width
     */
    private float getProperValue(float addToStart, float sizeToCheck) {
        // Example: with a 4 px bar, 52 px along a 100 px side maps to 52 / 104 * 100 = 50.
        return (addToStart / (mProgressBarWidth + sizeToCheck)) * sizeToCheck;
    }

    /**
     * @return Half width of the image width
     */
    private float getHalfImageWidth() {
        return getImageWidth() / 2;
    }

    /**
     * @return Full length of the image
     */
    private float getImageWidth() {
        // Measured on mWholeBounds, so it includes one bar width on each side: a 100 px content
        // width gives 108 with a 4 px bar.
        return mWholeBounds.width();
    }

    /**
     * @return Full height of the image
     */
    private float getImageHeight() {
        return mWholeBounds.height();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Restarting the clock keeps the time spent hidden from counting as one long frame, which
        // would make the arc jump on return.
        if (visibility == View.VISIBLE) {
            mLastTimeAnimated = System.currentTimeMillis();
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);

        // Same clock reset after the screen turns back on.
        if (screenState == SCREEN_STATE_ON) {
            mLastTimeAnimated = System.currentTimeMillis();
        }
    }

    /**
     * **************************** Getters and Setters ******************************
     */

    public int getAccentColor() {
        // The accent color is the progress color under another name.
        return getProgressColor();
    }

    public void setAccentColor(int accentColor) {
        setProgressColor(accentColor);
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    public void setProgressColor(int progressColor) {
        mProgressColor = progressColor;
        // Paints first, then each view tinted with the progress color: the secondary and cancel
        // images are reapplied only in their own states, and the text only in text mode.
        updatePaints();

        updateSecondaryDrawable(mSecondaryDrawable);
        updateCancelDrawable(mCancelImgDrawable);

        if (isShowTextOnly()) {
            setupPercentTextView();
        }
        // The background stroke uses the progress color, so backgrounds are rebuilt only when a
        // stroke exists.
        if (mStrokeWidth > 0) {
            handleBackgroundDrawables();
        }
        invalidate();
    }

    public int getOutlineColor() {
        return mOutlineColor;
    }

    public void setOutlineColor(int outlineColor) {
        // Only the outline paint depends on it, so no child view is touched.
        mOutlineColor = outlineColor;
        updatePaints();

        invalidate();
    }

    public int getBackgroundColor() {
        // Transparent when no colors are set, e.g. after a resource background.
        return mbackgroundColor != null && mbackgroundColor.length != 0 ? mbackgroundColor[0] : Color.TRANSPARENT;
    }

    public int[] getBackgroundColors() {
        // Returns the stored array itself, or null after a resource background.
        return mbackgroundColor;
    }

    /**
     * Routed through setBackgroundColors so the color reaches the image child; this view's own
     * background is never set.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        setBackgroundColors(backgroundColor);
    }

    /**
     * Rebuilds only when UIUtils.isValidColors rejects the old or new array, or when the first
     * colors differ; otherwise the new array is ignored, even if later colors change.
     */
    public void setBackgroundColors(int... gradientColors) {
        if (!UIUtils.isValidColors(mbackgroundColor) || !UIUtils.isValidColors(gradientColors)
                || mbackgroundColor[0] != gradientColors[0]) {
            mbackgroundColor = gradientColors;
            // Clearing the resource id lets a later setBackgroundInResource with the earlier
            // resource apply again.
            mBgResId = 0;
            handleBackgroundDrawables();
        }
    }

    /**
     * DrawableManager gets dp, so the pixel values are converted back; the circle flag is 1 in
     * circular mode.
     */
    private void handleBackgroundDrawables() {
        int strokeWidth = UIUtils.convertPixelsToDp(getContext().getResources(), mStrokeWidth);
        int cornerRadius = UIUtils.convertPixelsToDp(getContext().getResources(), mCorner);
        int circle = !mIsRectangularShape ? 1 : 0;

        // Inversion swaps roles: normally the fill is the background colors and the stroke the
        // progress color; inverted, the fill is the progress color and the stroke the background
        // colors.
        int[] accentColor;
        if (isInvertColorsOnProgress()) {
            accentColor = new int[]{mProgressColor};
        } else {
            accentColor = mbackgroundColor;
        }

        int[] fillColor = isInvertColorsOnProgress() ? mbackgroundColor : new int[]{mProgressColor};

        DrawableManager.Builder drawable = new DrawableManager.Builder(circle).fillColor(accentColor);
        // With a stroke, mBgDrawable is built from the fill alone, then the same builder adds
        // stroke color, corner and width for mBgRoundedDrawable.
        if (strokeWidth > 0 && UIUtils.isValidColors(accentColor)) {
            mBgDrawable = drawable.build();
            drawable.accentColor(fillColor).corner(cornerRadius).strokeWidth(strokeWidth);
            mBgRoundedDrawable = drawable.build();
        } else if (UIUtils.isValidColors(accentColor)) {
            // Without a stroke, a rectangle only gets the rounded drawable, while a circle uses
            // one drawable for both states.
            if (mIsRectangularShape) {
                mBgRoundedDrawable = drawable.corner(cornerRadius).build();
            } else {
                mBgDrawable = drawable.corner(cornerRadius).build();
                mBgRoundedDrawable = mBgDrawable;
            }
        }

        // Reapplied even when neither branch ran, so the drawable for the current state is shown.
        updateBackgroundDrawable();
    }

    /**
     * A resource background drops the color array, so getBackgroundColor then reports transparent.
     */
    public void setBackgroundInResource(int backgroundResource) {
        if (backgroundResource != mBgResId) {
            mBgResId = backgroundResource;
            mbackgroundColor = null;

            Drawable drawable = new TintDrawable.Builder(mBgResId).build();
            setBackgroundInDrawable(drawable);
        }
    }

    /**
     * One drawable serves both the progress and the idle state.
     */
    public void setBackgroundInDrawable(Drawable backgroundDrawable) {
        mBgRoundedDrawable = backgroundDrawable;
        mBgDrawable = backgroundDrawable;

        updateBackgroundDrawable();
    }

    /**
     * Ignored, including a background given by XML attributes; backgrounds reach the image child
     * through setBackgroundColors, setBackgroundInResource or setBackgroundInDrawable.
     */
    @Override
    public void setBackground(Drawable background) {

    }

    /**
     * Ignored as well; use setBackgroundInResource.
     */
    @Override
    public void setBackgroundResource(int resid) {

    }

    private void updateBackgroundDrawable() {
        // While circular progress is shown, the plain mBgDrawable sits under the rings onDraw
        // paints; every other state shows mBgRoundedDrawable.
        mBackgroundView.setBackground(isProgressShown() && !mIsRectangularShape ? mBgDrawable : mBgRoundedDrawable);
    }

    /**
     * Choosing a secondary image leaves progress mode first; the drawable is rebuilt only for a
     * new resource.
     */
    public void setSecondaryDrawable(int secondaryDrawable) {
        setShowProgress(false);
        if (secondaryDrawable != mSecondaryResId) {
            mSecondaryResId = secondaryDrawable;

            Drawable drawable = new TintDrawable.Builder(mSecondaryResId).build();
            updateSecondaryDrawable(drawable);
        }
    }

    /**
     * Compared by identity; passing the current drawable again only hides progress.
     */
    public void setSecondaryDrawable(Drawable drawable) {
        setShowProgress(false);
        if (drawable != mSecondaryDrawable) {
            mSecondaryResId = 0;

            updateSecondaryDrawable(drawable);
        }
    }

    public Drawable getSecondaryDrawable() {
        return mSecondaryDrawable;
    }

    private void updateSecondaryDrawable(Drawable drawable) {
        mSecondaryDrawable = drawable;

        // Applied only when neither progress nor a text label is showing; otherwise it is only
        // stored, and setShowProgress or setProgressColor reapply it later.
        if (!isProgressShown() && !isShowTextOnly()) {
            updatePercentText();
            mPercentTV.setCompoundDrawablesRelativeWithIntrinsicBounds(mSecondaryDrawable, null, null, null);
            setupPercentTextView();
        }
    }

    /**
     * The default is set in initComponent; the drawable only reaches the text view while progress
     * is shown.
     */
    public void setCancelImage(int cancelDrawable) {
        if (cancelDrawable != mCancelImgResId) {
            mCancelImgResId = cancelDrawable;

            Drawable drawable = new TintDrawable.Builder(mCancelImgResId).build();
            updateCancelDrawable(drawable);
        }
    }

    public void setCancelImage(Drawable drawable) {
        if (drawable != mCancelImgDrawable) {
            mCancelImgResId = 0;

            updateCancelDrawable(drawable);
        }
    }

    public Drawable getCancelImage() {
        return mCancelImgDrawable;
    }

    private void updateCancelDrawable(Drawable drawable) {
        mCancelImgDrawable = drawable;

        // Placed at the start of the percent text view only while progress is shown;
        // setShowProgress reapplies it on each switch.
        if (isProgressShown()) {
            mPercentTV.setCompoundDrawablesRelativeWithIntrinsicBounds(mCancelImgDrawable, null, null, null);
            setupPercentTextView();
        }
    }

    public int getProgressBarWidth() {
        return mProgressBarWidth;
    }

    /**
     * Takes dp; recomputes bounds and paints with the measured size, which is 0 before layout.
     */
    public void setProgressBarWidth(int progressBarWidth) {
        mProgressBarWidth = UIUtils.convertDpToPixel(getResources(), progressBarWidth);
        onSizeChanged(getMeasuredWidth(), getMeasuredHeight());
    }

    public int getCorner() {
        return mCorner;
    }

    /**
     * Takes dp and stores pixels; backgrounds are rebuilt at once.
     */
    public void setCorner(int corner) {
        mCorner = UIUtils.convertDpToPixel(getResources(), corner);
        handleBackgroundDrawables();
    }

    public int getStrokeWidth() {
        return mStrokeWidth;
    }

    /**
     * Takes dp; 0 leaves the stroke out of the rebuilt backgrounds.
     */
    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = UIUtils.convertDpToPixel(getResources(), strokeWidth);
        handleBackgroundDrawables();
    }

    public int getTextSize() {
        return mTextSize;
    }

    /**
     * Takes dp; setTextSizePixel takes pixels directly.
     */
    public void setTextSize(int textSize) {
        setTextSizePixel(UIUtils.convertDpToPixel(getResources(), textSize));
    }

    public void setTextSizePixel(int textSize) {
        mTextSize = textSize;
        setupPercentTextView();
    }

    public final void setText(int stringRes) {
        setText(stringRes, false);
    }

    public final void setText(int stringRes, boolean capsEnabled) {
        setText(getContext().getText(stringRes), capsEnabled);
    }

    /**
     * Non-empty text puts the view in text mode by hiding progress; null or empty text ends that
     * mode, since isShowTextOnly is then false.
     */
    public final void setText(CharSequence text, boolean capsEnabled) {
        mPercentTV.setAllCaps(capsEnabled);
        mText = text;

        setShowProgress(false);

        updatePercentText();
    }

    public final void setTextStyle(int style) {
        // Keeps the current typeface and changes only its style.
        mPercentTV.setTypeface(mPercentTV.getTypeface(), style);
    }

    /**
     * The argument is not read; the stored label is returned.
     */
    public final CharSequence getText(CharSequence charSequence) {
        return mText;
    }

    public boolean isShowTextOnly() {
        return !TextUtils.isEmpty(mText);
    }

    public boolean isProgressShown() {
        return isProgressShown;
    }

    public void setShowProgress(boolean showProgress) {
        // Does nothing when the state is unchanged. The flag is set first because every helper
        // below reads it through isProgressShown.
        if (isProgressShown != showProgress) {
            isProgressShown = showProgress;
            if (mIsRectangularShape) {
                // The child bar is visible only for rectangular progress.
                mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            }
            // Inversion depends on isProgressShown, so paints, text color and backgrounds are
            // rebuilt when it flips.
            if (mIsInvertColorsOnProgress) {
                updatePaints();
                setupPercentTextView();
                handleBackgroundDrawables();
            }
            updateBackgroundDrawable();

            // Then the text and its image: the cancel image applies while progress shows, the
            // secondary image otherwise unless a text label is set.
            updatePercentText();
            updateSecondaryDrawable(mSecondaryDrawable);
            updateCancelDrawable(mCancelImgDrawable);

            invalidate();
        }
    }

    private void setupPercentTextView() {
        // The text takes the ring color (the background color while inverted), which also goes to
        // the attached percent view and to UIUtils.tintView.
        int color = mProgressColor;

        if (isInvertColorsOnProgress()) {
            color = getBackgroundColor();
        }
        mPercentTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mPercentTV.setTextColor(color);
        if (mDownloadPercentage != null) {
            mDownloadPercentage.setTextColor(color);
        }
        UIUtils.tintView(mPercentTV, color);
    }

    public void setTextColor(int color) {
        // Holds only until setupPercentTextView runs again, e.g. on setTextSize.
        mPercentTV.setTextColor(color);
    }

    public boolean isShowPercent() {
        return mShowPercent;
    }

    public void setShowPercent(boolean showPercent) {
        // setIndeterminate turns this off while spinning and back on for determinate progress.
        mShowPercent = showPercent;
        updatePercentText();
    }

    public void updatePercentText() {

        // Percent shows only for determinate progress with mShowPercent on: in the text view for
        // rectangles, in the attached view for circles; a circle without an attached view shows no
        // percent.
        if (isProgressShown() && isShowPercent() && !isIndeterminate()) {
            // Example: a circular arc at 90 degrees gives getProgress 25 and the text "25%".
            String text = String.format(Locale.getDefault(), "%d", getProgress()) + "%";
            if (mIsRectangularShape) {
                mPercentTV.setText(text);
            } else {
                if (mDownloadPercentage != null) {
                    mDownloadPercentage.setText(text);
                } else {
                    resetPercentage();
                }
            }
        } else {
            resetPercentage();
        }
    }

    private void resetPercentage() {
        // Without progress, a non-empty label replaces the percent and the image is cleared;
        // otherwise the text is emptied and any image stays.
        boolean showText = isShowTextOnly() && !isProgressShown();
        mPercentTV.setText(showText ? mText : "");

        if (showText) {
            mPercentTV.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        if (mDownloadPercentage != null) {
            mDownloadPercentage.setText("");
        }
    }

    public long getMaxProgress() {
        return mMaxProgress;
    }

    public void setMaxProgress(long maxProgress) {
        // Only later setProgress calls use the new max; the current progress is not rescaled.
        mMaxProgress = maxProgress;
        // The bar receives a percent from setProgress, so its max stays at 100.
        mProgressBar.setMax((int) MAX_PROGRESS_DEFAULT);
    }

    /**
     * Returns a percent: rectangles store it directly, circles convert the current animated angle,
     * so 270 degrees gives 75 and the value rises during the animation; indeterminate progress
     * gives -1.
     */
    public long getProgress() {
        long progress;
        if (mIsRectangularShape) {
            progress = Math.round(mProgress);
            return mIsIndeterminate ? -1 : progress;
        }

        progress = Math.round((double) mProgress / 360 * 100);
        return mIsIndeterminate ? -1 : progress;
    }

    public void setProgress(long progress) {
        // Any progress value forces progress mode and determinate drawing.
        setShowProgress(true);
        setIndeterminate(false);

        // Clamped to 0..mMaxProgress.
        if (progress > mMaxProgress) {
            progress = mMaxProgress;
        } else if (progress < 0) {
            progress = 0;
        }

        if (mIsRectangularShape) {
            // Rectangles store a whole percent: 50 of 200 becomes 25, which the child bar shows
            // directly.
            mProgress = (long) (((double) progress / (double) mMaxProgress) * 100);
            mProgressBar.setProgress((int) mProgress);
        } else {
            final double ratio = ((double) progress / (double) mMaxProgress);

            // If the arc was idle, the clock restarts now so idle time is not added to the first
            // step; if it was still moving, it continues from its current angle.
            if (mProgress == mTargetProgress) {
                mLastTimeAnimated = System.currentTimeMillis();
            }

            // Degrees to animate to: 50 of 200 gives a ratio of 0.25 and a 90 degree target.
            mTargetProgress = (long) Math.min(ratio * 360, 360);
        }

        updatePercentText();
        invalidate();
    }

    public boolean isIndeterminate() {
        return mIsIndeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        // Turning indeterminate on always shows progress; turning it off does not hide it.
        if (indeterminate) {
            setShowProgress(true);
        }

        if (mIsIndeterminate != indeterminate) {
            mIsIndeterminate = indeterminate;
            if (mIsRectangularShape) {
                mProgressBar.setIndeterminate(mIsIndeterminate);
            }
            // Spinning starts from angle 0 with the percent hidden; leaving it turns the percent
            // back on.
            if (mIsIndeterminate) {
                resetSpinning();
            } else {
                setShowPercent(true);
            }
            invalidate();
        }
    }

    /**
     * Zeroes angle and target and restarts the clock so the first spinner frame does not jump.
     */
    private void resetSpinning() {
        mProgress = 0;
        mTargetProgress = 0;
        mLastTimeAnimated = System.currentTimeMillis();
        setShowPercent(false);
    }

    public boolean isRectangularShape() {
        return mIsRectangularShape;
    }

    /**
     * Switching shape recomputes bounds from the measured size and rebuilds backgrounds; the child
     * bar shows only for rectangles with progress shown.
     */
    public void setShape(boolean rectangularShape) {
        if (mIsRectangularShape != rectangularShape) {
            mIsRectangularShape = rectangularShape;
            mProgressBar.setVisibility(mIsRectangularShape && isProgressShown() ? View.VISIBLE : View.GONE);
            setupBounds(getMeasuredWidth(), getMeasuredHeight());
            handleBackgroundDrawables();
            invalidate();
        }
    }

    public boolean isInvertColorsOnProgress() {
        // Inversion applies only while progress is shown.
        return mIsInvertColorsOnProgress && isProgressShown();
    }

    /**
     * Stores the flag only; it takes effect when paints, text color and backgrounds are next
     * rebuilt, such as on the next setShowProgress switch.
     */
    public void setInvertColorsOnProgress(boolean invertColorsOnProgress) {
        mIsInvertColorsOnProgress = invertColorsOnProgress;
    }

    /**
     * Low, medium and high densities count as lower; every other density value, including ones
     * between those buckets, counts as higher.
     */
    private boolean isHigherDensity() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        if (density == DisplayMetrics.DENSITY_HIGH || density == DisplayMetrics.DENSITY_MEDIUM || density == DisplayMetrics.DENSITY_LOW) {
            return false;
        } else {
            return true;
        }
    }

    // ####################      Methods to attach views to the progress view #######################

    /**
     * @param view
     *         attached to circular progress to show the percentage on the requested view location
     */
    public void attachPercentView(TextView view) {
        // Circular mode writes its percent here; this view also passes on its visibility and text
        // color.
        mDownloadPercentage = view;
    }

    public void attachPriceView(TextView view) {
        mPriceView = view;
    }

    public TextView getPriceView() {
        // Without an attached price view, a lazily created text view that is never added to a
        // layout is returned, so callers can still set text on it.
        return mPriceView == null ? getMockTextView() : mPriceView;
    }

    @Override
    public void setVisibility(int visibility) {
        // The attached percent view is shown and hidden along with this view.
        super.setVisibility(visibility);
        if (mDownloadPercentage != null) {
            mDownloadPercentage.setVisibility(visibility);
        }
    }

    private TextView getMockTextView() {
        if (mockTextView == null) {
            mockTextView = new AppCompatTextView(getContext());
        }
        return mockTextView;
    }
}
