/*
 * Draws the view's image stretched into an inner box, with an optional ring-shaped progress bar
 * around it, a thin circular stroke, a second image on top and an animated press offset. A bit
 * mask of modes decides which parts run. In indeterminate mode a short arc spins and stretches on
 * every frame. In determinate mode an arc eases up to a target angle set through setProgress, and
 * the fade-in flag applies an offset that enlarges content, stroke, ring and second image
 * together. ObjectAnimators drive fields through their setters, each setter invalidates, and
 * onDraw lays everything out from the bounds computed in setupBounds. Ring timing lives in
 * lastTimeAnimated, which spin, setProgress and visibility changes reset so frame deltas stay
 * small.
 */
package com.samsung.srjo.view.civ;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

/**
 * Draws its own layers in onDraw in a fixed order: the progress ring first, then the main image
 * and its stroke, and the second image last.
 */
public class CircularImageView extends ImageView {
    /**
     * Animation durations in milliseconds.
     */
    public static final int SHORT_ANIME_TIME = 100;
    public static final int LONG_ANIME_TIME = 500;
    public static final int MEDIUM_ANIME_TIME = 300;

    /**
     * Flag values for the progressMode bit mask; each is a distinct bit, so they combine without
     * overlap.
     */
    public static final int PROGRESS_MODE_INDETERMINATE = 1;
    public static final int PROGRESS_MODE_DETERMINATE = 2;
    public static final int PROGRESS_MODE_FADE_IN_ON_PRESSING = 8;

    private static final String TAG = "CircularImageView";

    /**
     * Marker for currentColor when no solid color is set; hasColor is needed beside it because -1
     * is also a valid ARGB int (opaque white).
     */
    private static final int NO_COLOR = -1;
    private final int BAR_DEFAULT_WIDTH = 3;
    private final int STROKE_DEFAULT_WIDTH = 1;
    /**
     * Shortest arc of the spinning bar, in degrees; barExtraLength is added on top of it.
     */
    private final int barLength = 20;
    /**
     * Longest arc in degrees, so the extra length swings between 0 and 270 - 20 = 250 degrees.
     */
    private final int barMaxLength = 270;
    /**
     * Milliseconds taken by one grow phase or one shrink phase of the spinning bar.
     */
    private double barSpinCycleTime = 450;
    /**
     * Milliseconds elapsed within the current grow or shrink phase, wound back by barSpinCycleTime
     * at each phase change.
     */
    private double timeStartGrowing = 0;
    private float barExtraLength = 0;
    /**
     * True while the arc's head extends, false while its tail catches up; flips at the end of each
     * phase.
     */
    private boolean barGrowingFromFront = true;
    /**
     * Milliseconds the bar has held its length since the last phase change; growth resumes once
     * this reaches PAUSE_GROWING_TIME.
     */
    private long pausedTimeWithoutGrowing = 0;
    private int barWidth;
    private int barColor;
    private int rimColor;
    /**
     * Resource default used until setupPaints replaces it with the theme placeholder color; it
     * stays in effect in the layout editor, where setupPaints returns early.
     */
    private int strokeColor = ContextCompat.getColor(getContext(), R.color.civ_stroke_color);

    private int strokeWidth;
    private Paint barPaint;
    private Paint rimPaint;
    private Paint emptyPaint;
    private Paint strokePaint;

    //other useful sizes
    private RectF defaultBounds = new RectF();
    /**
     * Scratch rectangles reused on every frame so onDraw allocates no RectF; each is derived from
     * defaultBounds before use.
     */
    private RectF circleBounds = new RectF();
    private RectF fadeInBounds = new RectF();
    private RectF strokeBounds = new RectF();
    private RectF secondImageBounds = new RectF();

    /**
     * Degrees per second; setSpinSpeed stores circles per second times 360.
     */
    private float spinSpeed = 360.0f;
    private long lastTimeAnimated = 0;

    private boolean linearProgress;

    private long mMaxProgress = DEFAULT_MAX_PROGRESS;
    /**
     * Arc angle in degrees, 0 to 360: the start angle while spinning, the drawn sweep otherwise.
     */
    private float mProgress = 0.0f;
    /**
     * Degrees the determinate bar is easing towards; onDraw advances mProgress to it at spinSpeed.
     */
    private float mTargetProgress = 0.0f;
    private boolean isSpinning = false;

    /**
     * Bit mask of the PROGRESS_MODE_* flags; only fade-in on press is set at first.
     */
    private int progressMode = PROGRESS_MODE_FADE_IN_ON_PRESSING;//default

    private static final long DEFAULT_MAX_PROGRESS = 100;

    /**
     * Milliseconds the spinning bar holds its length between a grow and a shrink phase.
     */
    private static final long PAUSE_GROWING_TIME = 200;

    private static final boolean EnableFadiInAnimation = false;

    //pulse animation
    private int animationStretchProgress;
    /**
     * The pair drives animationStretchProgress: stretch climbs to a target, then its end listener
     * chains shrink back to zero.
     */
    private ObjectAnimator stretchAnimator;
    private ObjectAnimator shrinkAnimator;
    //fade in animation
    private float animationFadeInOnPressProgress;
    /**
     * Animates animationFadeInOnPressProgress, the pixel offset that enlarges content, stroke,
     * ring and second image outward.
     */
    private ObjectAnimator fadeInOnPressAnimator;
    //fade out spinning bar animation 
    private float animationFadeOutSpinningProgress;
    /**
     * Animates animationFadeOutSpinningProgress, the inward offset that pulls the ring inside the
     * content area once it reaches barWidth.
     */
    private ObjectAnimator fadeOutSpinningAnimator;

    private Drawable mSecondDrawable;
    /**
     * Resource id of the second image, or -1; drawSecondDrawableIfExist compares it with the play
     * icon to shift that icon.
     */
    private int mSecondResId = -1;

    private int currentColor = NO_COLOR;
    /**
     * True while the image comes from setImageColor, so onDraw can rebuild the colored bitmap if
     * the drawable is missing.
     */
    private boolean hasColor = false;

    /**
     * Set by the cancel callbacks so end listeners can tell a natural finish from a cancel,
     * because Android calls onAnimationEnd after onAnimationCancel as well.
     */
    private boolean isStretchAnimCancelled = false;
    private boolean isShrinkAnimCancelled = false;

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Both sizes are given in dp and stored in pixels, so all later bounds math is in pixels.
        barWidth = UIUtils.convertDpToPixel(getResources(), BAR_DEFAULT_WIDTH);

        strokeWidth = UIUtils.convertDpToPixel(getResources(), STROKE_DEFAULT_WIDTH);

        // set interactable
        setClickable(true);

        //set animator
        setupAnimators();

        setupPaints();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /** setup animators */
    private void setupAnimators() {
        //pulse animation
        stretchAnimator = ObjectAnimator.ofInt(this, "AnimationStretchProgress", new int[]{0, 0});
        // ObjectAnimator finds setAnimationStretchProgress and the other setters by reflection
        // from the property names given to it, so renaming those setters silently stops the
        // animations; the {0, 0} values are placeholders replaced before each start.
        stretchAnimator.setInterpolator(new AccelerateInterpolator());
        shrinkAnimator = ObjectAnimator.ofInt(this, "AnimationStretchProgress", new int[]{0, 0});
        shrinkAnimator.setInterpolator(new DecelerateInterpolator());
        // fade in on press animation
        fadeInOnPressAnimator = ObjectAnimator.ofFloat(this, "AnimationFadeInOnPressProgress", new float[]{0, 0});
        fadeInOnPressAnimator.setInterpolator(new AccelerateInterpolator());
        //fade out spinning bar
        fadeOutSpinningAnimator = ObjectAnimator.ofFloat(this, "AnimationFadeOutSpinningProgress", new float[]{0, 0});
        fadeOutSpinningAnimator.setInterpolator(new AccelerateInterpolator());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds depend on the view size and padding, so they are rebuilt here before the next
        // draw.
        setupBounds(w, h);
        invalidate();
    }

    private void setupBounds(int w, int h) {
        // Insets the padded area by the stroke width on each side. Example: a 100 px wide view
        // with no padding and a 3 px stroke gives left 3 and right 97.
        int left = getPaddingLeft() + strokeWidth;
        int top = getPaddingTop() + strokeWidth;
        int right = w - getPaddingRight() - strokeWidth;
        int bottom = h - getPaddingBottom() - strokeWidth;

        defaultBounds.set(left, top, right, bottom);
    }

    /** Set up the theme colors and the paints */
    private void setupPaints() {
        // In the layout editor the theme lookup is skipped and the paints stay null; the color
        // setters below check for null for that reason.
        if (isInEditMode()) return;

        // The bar takes the full accent color, the rim the A30 accent and the stroke the
        // placeholder color, all read from the current theme.
        barColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, Redemption.getInstance().getStoreType());
        rimColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A30, Redemption.getInstance().getStoreType());
        strokeColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER);

        // Bar Paint
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(barColor);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        // Rim Paint
        rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimPaint.setColor(rimColor);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(barWidth);

        // Stroke Paint
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Press changes only matter when fade-in on press is in the mode mask; releasing shrinks
        // the offset back to zero over SHORT_ANIME_TIME.
        if (!isFadeInAnim()) return;
        if(pressed){
            startFadeInAnim();
        }else{
            stopFadeInAnim(SHORT_ANIME_TIME);
        }
    }

    public void stopFadeInAnim(long time) {
        // Animates from the current offset rather than a fixed value, so a release during a
        // running fade continues from where it is.
        startFadeInAnimation(animationFadeInOnPressProgress, 0, time);
    }

    //----------------------
    // Animation stuff
    //----------------------

    /**
     * Animate stretch animation
     *
     * @param stretchProgress target stretch value
     */
    public void startPulseAnim(int stretchProgress) {
        // Only a target above the current value starts a pulse; smaller or equal targets are
        // ignored.
        if (stretchProgress <= animationStretchProgress) return;
        // Duration scales with the target, 300 ms per 128 units: a target of 64 takes 64 * 300 /
        // 128 = 150 ms.
        long animTime = (stretchProgress * MEDIUM_ANIME_TIME) / 128;
        startStretchAnimation(animationStretchProgress, stretchProgress, animTime);
    }

    /**
     * Animate fade in animation
     *
     * @param fadeInProgress target fade in offset
     */
    public void startFadeInAnim(float fadeInProgress) {
        // Defaults to a 50 ms animation.
        startFadeInAnim(fadeInProgress, 50);
    }

    public void startFadeInAnim(float fadeInProgress, long time) {
        startFadeInAnimation(animationFadeInOnPressProgress, fadeInProgress, time);
    }

    /**
     * Animate fading out spinning bar
     *
     * @param time animation duration in milliseconds
     */
    public void hideSpinningBarSmoothly(long time) {
        // Moving the inward offset to barWidth pulls the ring inside the content area, where the
        // image drawn after it can cover it.
        startFadingSpinningAnimation(animationFadeOutSpinningProgress, barWidth, time);
    }

    /**
     * Animate fading in spinning bar
     *
     * @param time animation duration in milliseconds
     */
    public void showSpinningBarSmoothly(long time) {
        startFadingSpinningAnimation(animationFadeOutSpinningProgress, 0, time);
    }

    private void startStretchAnimation(int start, int end, long time) {
        // Cancelling first fires the old listener's cancel callback, and then the listeners are
        // dropped so only the new one reacts to this run.
        stretchAnimator.cancel();
        stretchAnimator.removeAllListeners();
        stretchAnimator.setIntValues(start, end);
        stretchAnimator.setDuration(time);
        stretchAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A new stretch stops any running shrink so the two animators do not both drive
                // the same property.
                shrinkAnimator.cancel();
                isStretchAnimCancelled = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Chains the shrink only after a natural finish; a cancelled stretch leaves the
                // value where it stopped.
                if (!isStretchAnimCancelled) {
                    startShrinkAnimation(end, 0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isStretchAnimCancelled = true;
            }
        });
        stretchAnimator.start();
    }

    private void startShrinkAnimation(int start, int end) {
        // Shrink time is 500 ms per 128 units of start value: from 64 it takes 64 * 500 / 128 =
        // 250 ms.
        long time = (LONG_ANIME_TIME * start) / 128;
        shrinkAnimator.removeAllListeners();
        shrinkAnimator.setIntValues(start, end);
        shrinkAnimator.setDuration(time);
        shrinkAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isShrinkAnimCancelled = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets the value to exactly zero after a natural finish.
                if (!isShrinkAnimCancelled) {
                    animationStretchProgress = 0;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isShrinkAnimCancelled = true;
            }
        });
        shrinkAnimator.start();
    }

    private void startFadeInAnimation(float start, float end, long time) {
        fadeInOnPressAnimator.setFloatValues(start, end);
        fadeInOnPressAnimator.setDuration(time);
        fadeInOnPressAnimator.start();
    }

    private void startFadingSpinningAnimation(float start, float end, long time) {
        //handling situation when fade out/fade in animation is triggered before previous one has ended
        long currentPlayTime = fadeOutSpinningAnimator.getCurrentPlayTime();
        long startDelay = 0;
        // If a previous fade is still running, the new one waits for the rest of it. Example: 100
        // ms into a 300 ms fade, the new start delay is 300 - 100 = 200 ms, while the start value
        // is the offset read now.
        if (currentPlayTime > 0) {
            startDelay = fadeOutSpinningAnimator.getDuration() - currentPlayTime;
        }
        //start animation
        fadeOutSpinningAnimator.setFloatValues(start, end);
        fadeOutSpinningAnimator.setDuration(time);
        fadeOutSpinningAnimator.setStartDelay(startDelay);
        fadeOutSpinningAnimator.start();
    }

    //===========================================================
    //Getters&Setters ===========================================
    //===========================================================

    public int getAnimationStretchProgress() {
        return animationStretchProgress;
    }

    public void setAnimationStretchProgress(int animationStretchProgress) {
        // Skips the redraw when the animator sets the same int again.
        if (this.animationStretchProgress == animationStretchProgress) return;
        this.animationStretchProgress = animationStretchProgress;
        invalidate();
    }

    public float getAnimationFadeInOnPressProgress() {
        return animationFadeInOnPressProgress;
    }

    public void setAnimationFadeInOnPressProgress(float animationFadeInOnPressProgress) {
        this.animationFadeInOnPressProgress = animationFadeInOnPressProgress;
        invalidate();
    }

    public float getAnimationFadeOutSpinningProgress() {
        return animationFadeOutSpinningProgress;
    }

    public void setAnimationFadeOutSpinningProgress(float animationFadeOutSpinningProgress) {
        this.animationFadeOutSpinningProgress = animationFadeOutSpinningProgress;
        invalidate();
    }

    /**
     * Use the specified resource as the second image.
     *
     * @param resId resource id of the bitmap resource to use.
     */
    public void setSecondImageResource(final int resId) {
        // Only a new id triggers decoding; the resource is decoded and wrapped in a BitmapDrawable
        // through setSecondImageBitmap.
        if (mSecondResId != resId) {
            mSecondResId = resId;
            mSecondDrawable = null;
            setSecondImageBitmap(BitmapFactory.decodeResource(getResources(), mSecondResId));
        }
    }

    /**
     * Sets a bitmap to use as the second bitmap. It will be converted on the fly into a Drawable.
     *
     * @param bitmap the bitmap to use as the image
     */
    public void setSecondImageBitmap(final Bitmap bitmap) {
        setSecondImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Use the specified drawable as the second drawable.
     *
     * @param drawable the drawable to use as the image
     */
    public void setSecondImageDrawable(Drawable drawable) {
        if (mSecondDrawable != drawable) {
            mSecondDrawable = drawable;
            invalidate();
        }
    }




    public void setImageColor(int color) {
        // Repeating the current color does nothing; hasColor keeps NO_COLOR from matching on the
        // first call.
        if (hasColor && currentColor == color) return;
        currentColor = color;
        hasColor = true;
        // Without a size the colored bitmap cannot be built, so the drawable is cleared and onDraw
        // builds it later.
        if (!setImageColor()) {
            super.setImageDrawable(null);
            invalidate();
        }
    }

    private boolean setImageColor() {
        // Takes the smaller side of defaultBounds and passes half of it to CircularTransformation;
        // both sides are 0 before the first size change.
        float radius = Math.min(getAvailableX(), getAvailableY());
        if (radius > 0) {
            float cornerRadius = radius / 2;
            Bitmap resultBitmap = new CircularTransformation(cornerRadius).transform(currentColor);
            // Calls the superclass setter directly, skipping the override that would reset
            // hasColor and currentColor.
            super.setImageDrawable(new BitmapDrawable(getResources(), resultBitmap));
            return true;
        }
        return false;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Routes through the overridden setImageDrawable so a solid color set earlier is
        // forgotten.
        setImageDrawable(new BitmapDrawable(getResources(), bm));
    }

    @Override
    public void setImageResource(int resId) {
        // Clears the color state first so setImageColor below never treats the color as unchanged.
        currentColor = NO_COLOR;
        hasColor = false;
        if (isColorRes(resId)) {
            setImageColor(getColor(resId));
        } else {
            super.setImageResource(resId);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Any drawable set from outside replaces a solid color, so onDraw stops rebuilding it.
        currentColor = NO_COLOR;
        hasColor = false;
        super.setImageDrawable(drawable);
        invalidate();
    }

    private boolean isColorRes(int id) {
        // A resource counts as a color when ContextCompat can read it as one; any exception means
        // it is not.
        try {
            getColor(id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // A color set before the view had a size is rendered now; this frame draws nothing
        // further.
        if (getDrawable() == null && hasColor) {
            setImageColor();
            return;
        }
        // With no image at all, the ring and second image are skipped and the plain ImageView
        // drawing is used.
        if (getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }

        // The ring is drawn only when the indeterminate or determinate flag is set.
        if (isIndeterminate() || isDeterminate()) {
            boolean shouldInvalidate = true;

            if (isSpinning) {
                // At the default 360 degrees per second, a 16 ms frame advances the arc 16 * 360 /
                // 1000 = 5.76 degrees.
                long deltaTime = (System.currentTimeMillis() - lastTimeAnimated);
                float deltaNormalized = deltaTime * spinSpeed / 1000.0f;

                updateBarLength(deltaTime);

                mProgress += deltaNormalized;
                // Keeps the angle within 0 to 360 even after a long gap between frames.
                while (mProgress > 360) {
                    mProgress -= 360f;
                }
                lastTimeAnimated = System.currentTimeMillis();

                // Canvas arcs start at three o'clock, so subtracting 90 starts the arc at twelve
                // o'clock.
                float from = mProgress - 90;
                float length = barLength + barExtraLength;

                // Fixed arc so the layout editor preview shows a static bar.
                if (isInEditMode()) {
                    from = 0;
                    length = 135;
                }

                drawProgressBar(canvas, from, length);
            } else {
                // Determinate mode eases towards the target at spinSpeed; because of Math.min, a
                // target below the current value is reached at once rather than animated down.
                if (mProgress != mTargetProgress) {
                    //We smoothly increase the progress bar
                    float deltaTime = (float) (System.currentTimeMillis() - lastTimeAnimated) / 1000;
                    float deltaNormalized = deltaTime * spinSpeed;

                    mProgress = Math.min(mProgress + deltaNormalized, mTargetProgress);
                    lastTimeAnimated = System.currentTimeMillis();
                } else {
                    shouldInvalidate = false;
                }

                float offset = 0.0f;
                float progress = mProgress;
                // Unless linear, start and sweep follow ease-out curves. Example: mProgress 180
                // gives offset (1 - 0.5^4) * 360 = 337.5 and sweep (1 - 0.5^2) * 360 = 270, drawn
                // from 247.5 degrees.
                if (!linearProgress) {
                    offset = (float) (1.0 - Math.pow(1.0F - mProgress / 360.0f, 4)) * 360.0F;
                    progress = (float) (1.0 - Math.pow(1.0F - mProgress / 360.0f, 2)) * 360.0f;
                }

                if (isInEditMode()) {
                    progress = 360;
                }

                drawProgressBar(canvas, offset - 90, progress);
            }
            // Redraws continue every frame while spinning or easing, and stop once the target is
            // reached.
            if (shouldInvalidate) {
                invalidate();
            }
        }
        // Without the fade-in flag the press offset is forced to zero so the content keeps its
        // default bounds.
        if (!isFadeInAnim()) {
            animationFadeInOnPressProgress = 0;
        }
        // Content and stroke are drawn over the ring, and the second image goes on top of both.
        drawContentAndFadeInAnim(canvas);

        drawSecondDrawableIfExist(canvas);
    }

    private void updateBarLength(long deltaTimeInMilliSeconds) {
        // The bar holds its length for PAUSE_GROWING_TIME ms, then runs one grow or shrink phase
        // of barSpinCycleTime ms, then holds again.
        if (pausedTimeWithoutGrowing >= PAUSE_GROWING_TIME) {

            timeStartGrowing += deltaTimeInMilliSeconds;

            if (timeStartGrowing > barSpinCycleTime) {
                // We completed a size change cycle
                // (growing or shrinking)
                timeStartGrowing -= barSpinCycleTime;
                pausedTimeWithoutGrowing = 0;
                barGrowingFromFront = !barGrowingFromFront;
            }

            // Cosine easing from 0 to 1 over a phase: at 0 ms cos(pi) gives 0, at 225 ms cos(1.5
            // pi) gives 0.5, at 450 ms cos(2 pi) gives 1.
            float distance = (float) Math.cos((timeStartGrowing / barSpinCycleTime + 1) * Math.PI) / 2 + 0.5f;
            float destLength = (barMaxLength - barLength);

            if (barGrowingFromFront) {
                // Growing phase: the head moves ahead of the spin by up to 250 extra degrees.
                barExtraLength = distance * destLength;
            } else {
                // Shrinking phase: moving mProgress forward by the drop in extra length keeps the
                // arc's end angle fixed, so the tail catches up to the head.
                float newLength = destLength * (1 - distance);
                mProgress += (barExtraLength - newLength);
                barExtraLength = newLength;
            }
        } else {
            pausedTimeWithoutGrowing += deltaTimeInMilliSeconds;
        }
    }

    /**
     * Width of defaultBounds in pixels; 0 before the first size change.
     */
    private float getAvailableX() {
        return defaultBounds.right - defaultBounds.left;
    }

    private float getAvailableY() {
        return defaultBounds.bottom - defaultBounds.top;
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        // Null drawables give null, which callers treat as nothing to draw.
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned, not a copy.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Other drawables are rendered at their intrinsic size into a new ARGB_8888 bitmap on each
        // call; sizes of 0 or less, as the -1 of a ColorDrawable, give null.
        int x = drawable.getIntrinsicWidth();
        int y = drawable.getIntrinsicHeight();
        if (x > 0 && y > 0) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            } catch (OutOfMemoryError e) {
                // out of memory while creating the bitmap or canvas
                return null;
            }
        } else {
            return null;
        }
    }

    private void drawContentAndFadeInAnim(Canvas canvas) {
        // The main image becomes a bitmap stretched to fill the rectangle, so the ImageView scale
        // type does not apply here.
        Bitmap content = drawableToBitmap(getDrawable());
        if (content == null) return;

        try {
            fadeInBounds.set(defaultBounds);

            // The press offset grows the rectangle outward on each side: 10 px turns a 94 px box
            // into 114 px.
            fadeInBounds.left -= animationFadeInOnPressProgress;
            fadeInBounds.top -= animationFadeInOnPressProgress;
            fadeInBounds.right += animationFadeInOnPressProgress;
            fadeInBounds.bottom += animationFadeInOnPressProgress;
            canvas.drawBitmap(content, null, fadeInBounds, emptyPaint);
            drawStrokeBar(canvas, animationFadeInOnPressProgress);
        } catch (Exception e) {
        }
    }

    private void drawProgressBar(Canvas canvas, float from, float length) {
        // Widening the bounds by half the bar width puts the stroke's inner edge on defaultBounds,
        // since Paint strokes are centred on the path.
        float halfBarWidth = barWidth / 2f;
        circleBounds.set(defaultBounds.left - halfBarWidth,
                defaultBounds.top - halfBarWidth,
                defaultBounds.right + halfBarWidth,
                defaultBounds.bottom + halfBarWidth);

        float fadeInValue = 0;
        // Press growth moves the ring outward together with the content.
        if (isFadeInAnim()) {
            fadeInValue = animationFadeInOnPressProgress;
        }

        circleBounds.left -= fadeInValue;
        circleBounds.top -= fadeInValue;
        circleBounds.right += fadeInValue;
        circleBounds.bottom += fadeInValue;

        float fadeOutValue = animationFadeOutSpinningProgress;

        // The fade-out offset then pulls the ring inward; at barWidth it lies inside
        // defaultBounds.
        circleBounds.left += fadeOutValue;
        circleBounds.top += fadeOutValue;
        circleBounds.right -= fadeOutValue;
        circleBounds.bottom -= fadeOutValue;

        // draw rim
        if (length > 0) {
            // The rim is a full circle behind the bar and is skipped when the sweep is 0, as at
            // zero determinate progress.
            canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
        }

        // draw bar
        canvas.drawArc(circleBounds, from, length, false, barPaint);
    }

    private void drawStrokeBar(Canvas canvas, float fadeInValue) {
        // A zero width skips the stroke, since Paint would otherwise draw a hairline.
        if (strokeWidth == 0) return;

        strokeBounds.set(defaultBounds);

        strokeBounds.left -= fadeInValue;
        strokeBounds.top -= fadeInValue;
        strokeBounds.right += fadeInValue;
        strokeBounds.bottom += fadeInValue;
        // A 360 degree sweep draws a full circle on the enlarged stroke bounds.
        canvas.drawArc(strokeBounds, 360, 360, false, strokePaint);
    }

    private void drawSecondDrawableIfExist(Canvas canvas) {

        // The second image is centred over the content at its own pixel size.
        Bitmap content = drawableToBitmap(mSecondDrawable);
        if (content == null) return;

        secondImageBounds.set(defaultBounds);

        // Half the difference between box and bitmap centres it: a 94 px box and a 48 px bitmap
        // give dx = 23.
        float dx = (float) Math.abs((getAvailableX() - content.getWidth())) / 2;
        float dy = (float) Math.abs((getAvailableY() - content.getHeight())) / 2;

        int animationSize = isFadeInAnim() ? (int) animationFadeInOnPressProgress : 0;

        // the play icon is shifted to the right
        int skipRightSpace = 0;
        // The play icon alone is shifted right by the general_2_dp dimension.
        if (mSecondResId == R.drawable.ic_play) {
            skipRightSpace = getResources().getDimensionPixelSize(R.dimen.general_2_dp);
        }

        // Adding skipRightSpace to both left and right moves the rectangle sideways without
        // changing its width, while the press offset grows it on every side.
        secondImageBounds.left += dx - animationSize + skipRightSpace;
        secondImageBounds.top += dy - animationSize;
        secondImageBounds.right -= (dx - animationSize) - skipRightSpace;
        secondImageBounds.bottom -= dy - animationSize;
        canvas.drawBitmap(content, null, secondImageBounds, emptyPaint);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Restarting the clock when shown keeps the first frame from jumping by the whole time the
        // view was hidden.
        if (visibility == VISIBLE) {
            lastTimeAnimated = System.currentTimeMillis();
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);

        // Same clock restart when the screen turns back on.
        if (screenState == SCREEN_STATE_ON) {
            lastTimeAnimated = System.currentTimeMillis();
        }
    }

    /** @return true if the progress bar is spinning */
    public boolean isSpinning() {
        return isSpinning;
    }

    /** Put the progress in a loop of animations */
    public void spin() {
        // Resetting lastTimeAnimated before spinning makes the first frame advance only by the
        // time since this call.
        if (!isSpinning) {
            lastTimeAnimated = System.currentTimeMillis();
            isSpinning = true;
            invalidate();
        }
    }

    /** @return the maximum progress that can be displayed in the progress bar */
    public long getMaxProgress() {
        return mMaxProgress;
    }

    /** @param maxProgress the maximum progress that can be displayed in the progress bar */
    public void setMaxProgress(long maxProgress) {
        mMaxProgress = maxProgress;
    }

    /**
     * Set the progress to a specific value
     */
    public void setProgress(long progress) {
        setProgress(progress, false);
    }

    /**
     * @param resetToZero whether the current progress is reset to zero when spinning is stopped
     */
    public void setProgress(long progress, boolean resetToZero) {
        //cancel spinning progress animation
        if (isSpinning) {
            // Stopping a spin keeps the last angle unless resetToZero asks to start the bar again
            // from 0.
            if (resetToZero) {
                mProgress = 0;
            }
            isSpinning = false;
        }

        // Clamps to 0 through mMaxProgress; a max of 0 yields 0 below instead of dividing by zero.
        if (progress > mMaxProgress) {
            progress = mMaxProgress;
        } else if (progress < 0) {
            progress = 0;
        }

        double normalizedProgress;
        if (mMaxProgress == 0) {
            normalizedProgress = 0;
        } else {
            normalizedProgress = (double) progress / (double) mMaxProgress;
        }

        // When the bar is idle the clock restarts now; while it is still easing, the timing
        // continues unbroken.
        if (mProgress == mTargetProgress) {
            lastTimeAnimated = System.currentTimeMillis();
        }
        // Example: progress 25 of 100 gives a target of 0.25 * 360 = 90 degrees.
        mTargetProgress = (float) Math.min(normalizedProgress * 360.0, 360.0);
        invalidate();
    }

    /**
     * Set the progress to a specific value
     */
    public void setInstantProgress(float progress) {
        //cancel spinning progress animation
        if (isSpinning) {
            // Unlike setProgress, leaving a spin here always resets the angle.
            mProgress = 0.0f;
            isSpinning = false;
        }

        //handling invalid values
        if (progress > 1.0f) {
            // Values above 1.0 have 1.0 removed, so 1.25 becomes 0.25; negatives become 0.
            progress -= 1.0f;
        } else if (progress < 0) {
            progress = 0;
        }

        if (progress == mTargetProgress) {
            return;
        }

        //set progress
        mTargetProgress = Math.min(progress * 360.0f, 360.0f);
        // Current and target are set together, so no easing happens and the next frame stops
        // redrawing.
        mProgress = mTargetProgress;
        lastTimeAnimated = System.currentTimeMillis();

        //redraw
        invalidate();
    }

    /**
     * @return the progress between 0.0 and 1.0 if not spinning, otherwise -1
     */
    public float getProgress() {
        // Converts degrees back to 0 to 1, so 90 degrees returns 0.25.
        return isSpinning ? -1 : mProgress / 360.0f;
    }

    /** Sets the linear growth of the progress (false is the default value) */
    public void setLinearProgress(boolean isLinear) {
        if (this.linearProgress == isLinear) {
            return;
        }
        this.linearProgress = isLinear;
        // A spinning bar redraws every frame anyway, so only a static bar needs this redraw.
        if (!isSpinning) {
            invalidate();
        }
    }

    public boolean isLinearProgress() {
        return linearProgress;
    }

    public int getBarColor() {
        return barColor;
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        // Paints are null in the layout editor, so the color is stored and applied only when a
        // paint exists.
        if (barPaint != null) barPaint.setColor(barColor);
        invalidate();
    }

    public int getRimColor() {
        return rimColor;
    }

    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
        if (rimPaint != null) rimPaint.setColor(rimColor);
        invalidate();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int borderColor) {
        this.strokeColor = borderColor;
        if (strokePaint != null) strokePaint.setColor(borderColor);
        invalidate();
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        // Takes dp and stores pixels; bounds are rebuilt because they are inset by the stroke
        // width.
        this.strokeWidth = UIUtils.convertDpToPixel(getResources(), strokeWidth);
        if (strokePaint != null) strokePaint.setStrokeWidth(this.strokeWidth);
        setupBounds(getWidth(), getHeight());
        invalidate();
    }

    public float getSpinSpeed() {
        // Returns circles per second, the unit setSpinSpeed takes.
        return spinSpeed / 360.0f;
    }

    /**
     * Sets the speed of the spinning bar
     *
     * @param speed Full circles per second
     */
    public void setSpinSpeed(float speed) {
        spinSpeed = speed * 360.0f;
    }

    public int getProgressMode() {
        return progressMode;
    }

    public void setProgressMode(int progressMode) {
        this.progressMode = progressMode;

        // Entering indeterminate mode starts the spin and fades the ring in; both ring modes skip
        // the extra invalidate because the animator's setter redraws.
        boolean shouldRedraw = true;
        if (isIndeterminate()) {
            spin();
            showSpinningBarSmoothly(MEDIUM_ANIME_TIME);
            shouldRedraw = false;
        }

        if (isDeterminate()) {
            showSpinningBarSmoothly(MEDIUM_ANIME_TIME);
            shouldRedraw = false;
        }

        isFadeInAnim();

        if (shouldRedraw) {
            invalidate();
        }
    }

    public void addProgressMode(int progerssMode) {
        // Adds only when the bits of the given mode are not all set yet.
        if ((getProgressMode() & progerssMode) != progerssMode) {
            //add requirement that indeterminate and determinate should not be mixed with each other
            if (progerssMode == PROGRESS_MODE_INDETERMINATE) {
                // Indeterminate and determinate exclude each other. Example: with mode 2 + 8 = 10,
                // adding 1 first removes 2, giving 8, then sets 9.
                removeProgressMode(PROGRESS_MODE_DETERMINATE);
            } else if (progerssMode == PROGRESS_MODE_DETERMINATE) {
                removeProgressMode(PROGRESS_MODE_INDETERMINATE);
            }
            setProgressMode(getProgressMode() + progerssMode);
        }
    }

    public void removeProgressMode(int progerssMode) {
        // Subtracts only when every bit of the given mode is present, so other flags are never
        // disturbed.
        if ((getProgressMode() & progerssMode) == progerssMode) {
            setProgressMode(getProgressMode() - progerssMode);
        }
    }

    public boolean isIndeterminate() {
        return (getProgressMode() & PROGRESS_MODE_INDETERMINATE) == PROGRESS_MODE_INDETERMINATE;
    }

    public boolean isDeterminate() {
        return (getProgressMode() & PROGRESS_MODE_DETERMINATE) == PROGRESS_MODE_DETERMINATE;
    }

    public boolean isFadeInAnim() {
        return (getProgressMode() & PROGRESS_MODE_FADE_IN_ON_PRESSING) == PROGRESS_MODE_FADE_IN_ON_PRESSING;
    }

    public void startFadeInAnim() {
    }
}
