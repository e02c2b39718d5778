/*
 * Shows the media playback position as a horizontal row of an elapsed-time label, a weighted
 * SeekBar and a total-time label, and turns user drags into seeks on MusicPlaybackService.
 * setProgress converts a position and duration into a percentage, scales it to mMaxProgress and
 * updates the bar and labels unless a drag is under way. The touch callbacks share
 * stopTrackingProgress, seekTo and startSeek: the start of a touch records them, each user move
 * computes a target time, and the end of the touch sends the seek and releases the bar. Attached
 * RoundedProgressView buttons receive play, stop or animated drawables, and the one whose id is
 * play_compat gets the small variants.
 */
package com.samsung.srjo.view.civ;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.utilities.PlayerUtilities;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerProgressView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private SeekBar mSeekBar;
    private static final String TAG = "PlayerProgressView";
    private int mProgressColor;
    private boolean mIsIndeterminate;
    /**
     * currentDuration is a floor, and setProgress ignores positions below it; seekTo holds the
     * drag target in ms, with -1 meaning none yet.
     */
    private long currentDuration, seekTo;
    /**
     * Scale of the percentage from PlayerUtilities and the initial maximum of the bar.
     */
    private final long MAX_PROGRESS_DEFAULT = 100;
    private TextView mTotalDuration;
    private TextView mCurrentDuration;
    private boolean isProgressShown;
    private final List<RoundedProgressView> mRoundedProgressViewList = new ArrayList<>();
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, setProgress
     * leaves the bar and labels alone.
     */
    private boolean stopTrackingProgress = false;
    /**
     * Kept equal to the SeekBar maximum by setMaxProgress, and used both to scale percentages and
     * to map drags back to time.
     */
    private long mMaxProgress = MAX_PROGRESS_DEFAULT;
    private long mProgress = 0;
    /**
     * Drawable ids stored by attachButtonAction; each stays 0 until that call.
     */
    private int stopResId, playResId, stopResIdSmall, playResIdSmall;
    /**
     * Bar position when a drag began, restored if a user move arrives while there is no playback
     * service.
     */
    private int startSeek;

    public PlayerProgressView(Context context) {
        super(context);
        initComponent();
    }

    public PlayerProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    public PlayerProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent();
    }

    /**
     * Both background setters are overridden to do nothing, so backgrounds set through them are
     * ignored.
     */
    @Override
    public void setBackgroundResource(int resId) {
    }

    @Override
    public void setBackground(Drawable background) {
    }

    private void initComponent() {
        // In the layout editor no children are built, and mSeekBar stays null.
        if (isInEditMode()) return;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setWillNotDraw(false);

        mCurrentDuration = new TextView(getContext());
        mCurrentDuration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mCurrentDuration.setText(getResources().getString(R.string.player_default_duration_mock));
        // The label width is fixed from the mock string's measured width before the text is
        // replaced by 00:00 below.
        mCurrentDuration.measure(0, 0);
        mCurrentDuration.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mCurrentDuration, new LayoutParams(mCurrentDuration.getMeasuredWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        String total = String.format(Locale.getDefault(), "%02d:%02d", 0, 0);
        mCurrentDuration.setText(total);

        if (Utilities.isLollipop()) {
            mSeekBar = new SeekBar(getContext());
        } else {
            // Before Lollipop the bar is inflated from material_seekbar and rotated 180 degrees in
            // right-to-left layouts; the Lollipop path does neither.
            mSeekBar = (SeekBar) LayoutInflater.from(getContext()).inflate(R.layout.material_seekbar,
                    null);
            if (UIUtils.isLayoutDirectionRTL()) {
                mSeekBar.setRotation(180);
            }
        }
        mSeekBar.setOnSeekBarChangeListener(this);
        FrameLayout seekBarLayout = new FrameLayout(getContext());
        // Weight 1 lets the bar's container take the width left between the two fixed-width
        // labels.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        int leftRightPadding = getResources().getDimensionPixelSize(R.dimen.general_8_dp);
        seekBarLayout.addView(mSeekBar);
        addView(seekBarLayout, params);

        mTotalDuration = new TextView(getContext());
        mTotalDuration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mTotalDuration.setText(getResources().getString(R.string.player_default_duration_mock));
        mTotalDuration.measure(0, 0);
        mTotalDuration.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mTotalDuration, new LayoutParams(mTotalDuration.getMeasuredWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTotalDuration.setText(total);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * method used for setting the <b>currentPosition</b> for the AudioPlayer
     *
     * @param currentPosition   current seek position in milliseconds
     * @param totalDuration     total media duration in milliseconds
     * @param secondaryProgress second progress in percentage
     * @param musicItemType     media type {@link MusicItemType}
     */
    public void setProgress(long currentPosition, long totalDuration, final int secondaryProgress, MusicItemType musicItemType) {
        // A position below the floor set by setCurrentDuration is dropped, though stream and
        // sample items still get the stop drawable if the player is playing.
        if (currentDuration > currentPosition) {
            if (musicItemType == MusicItemType.STREAM || musicItemType == MusicItemType.SAMPLE) {
                if (MediaPlayerUtils.getInstance().isPlaying())
                    setStopDrawable();
            }
            return;
        }
        // Percentage of the position in the duration, then clamped to 0..100 below.
        long progress = PlayerUtilities.getProgressPercentage(currentPosition, totalDuration);
        setIndeterminate(false);
        if (progress > MAX_PROGRESS_DEFAULT) {
            progress = MAX_PROGRESS_DEFAULT;
        } else if (progress < 0) {
            progress = 0;
        }

        // The clamped percentage is scaled to 0..mMaxProgress. For example, 50 with a max
        // of 200 gives 100, and 40 with the default 100 gives 40.
        mProgress = (long) ((progress / (double) MAX_PROGRESS_DEFAULT) * mMaxProgress);

        // During a drag the bar and labels are left alone, so the user's thumb position is not
        // overwritten.
        if (!stopTrackingProgress) {
            SamLogger.warning("TAG", "progress: " + (int) mProgress);
            mSeekBar.setProgress((int) mProgress);
            // Secondary progress is set as given, without the mMaxProgress scaling.
            mSeekBar.setSecondaryProgress(secondaryProgress);
            updateDurationText(PlayerUtilities.milliSecondsToTimer(currentPosition),
                    PlayerUtilities.milliSecondsToTimer(totalDuration));
        }
        if (musicItemType == MusicItemType.STREAM || musicItemType == MusicItemType.SAMPLE) {
            if (MediaPlayerUtils.getInstance().isPlaying())
                setStopDrawable();
        }
        invalidate();
    }

    /**
     * Shows the stop drawable on every attached button, using the small one for play_compat.
     */
    public void setStopDrawable() {
        for (RoundedProgressView rpv : mRoundedProgressViewList) {
            if (rpv != null) {
                if (rpv.getId() == R.id.play_compat)
                    rpv.setSecondaryDrawable(stopResIdSmall);
                else
                    rpv.setSecondaryDrawable(stopResId);
            }
        }
    }

    public int getAccentColor() {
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
        // The tint uses StoreType.MUSIC.color with a # prefix, not the argument; the argument is
        // only stored for getProgressColor.
        String color = '#' + StoreType.MUSIC.color;
        mSeekBar.getProgressDrawable().setColorFilter(
                Color.parseColor(color),
                PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(
                Color.parseColor(color),
                PorterDuff.Mode.SRC_IN);

        // Layer tints: Marshmallow and up tints only the track background, while older versions
        // also tint the secondary layer and, when isKitkat holds, replace the thumb with a 20 px
        // oval in the music color.
        if (mSeekBar.getProgressDrawable() instanceof LayerDrawable) {
            if (Utilities.isMarshmallow()) {
                ((LayerDrawable) mSeekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.background).setColorFilter(Color.parseColor(
                        "#66FFFFFF"), PorterDuff.Mode.SRC_IN);
            } else {
                ((LayerDrawable) mSeekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.background).setColorFilter(Color.parseColor(
                        "#1A000000"), PorterDuff.Mode.SRC_IN);
                ((LayerDrawable) mSeekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.secondaryProgress).setColorFilter(Color.parseColor(
                        "#4DFFFFFF"), PorterDuff.Mode.SRC_IN);
                if (Utilities.isKitkat()) {
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
                    shapeDrawable.getPaint().setColor(Color.parseColor(color));
                    shapeDrawable.setIntrinsicHeight(20);
                    shapeDrawable.setIntrinsicWidth(20);
                    mSeekBar.setThumb(shapeDrawable);
                }
            }
        }
        invalidate();
    }

    public void setDurationColor(int color) {
        if (mCurrentDuration != null) {
            mCurrentDuration.setTextColor(color);
        }
        if (mTotalDuration != null) {
            mTotalDuration.setTextColor(color);
        }
        invalidate();
    }

    public boolean isProgressShown() {
        return isProgressShown;
    }

    /**
     * method used for Updating the current and total media duration
     *
     * @param currentDuration text of the current media duration
     * @param totalDuration   text of the total media duration
     */
    public void updateDurationText(String currentDuration, String totalDuration) {
        if (mCurrentDuration != null)
            mCurrentDuration.setText(currentDuration);
        if (mTotalDuration != null)
            mTotalDuration.setText(totalDuration);
    }

    public long getMaxProgress() {
        return mMaxProgress;
    }

    /**
     * The long maximum is cast to int for the SeekBar.
     */
    public void setMaxProgress(long maxProgress) {
        mMaxProgress = maxProgress;
        mSeekBar.setMax((int) maxProgress);
    }

    public long getProgress() {
        // Returns -1 while indeterminate, otherwise the last scaled value from setProgress.
        return mIsIndeterminate ? -1 : Math.round(mProgress);
    }

    public boolean isIndeterminate() {
        return mIsIndeterminate;
    }

    public void setIndeterminate(boolean isIndeterminate) {
        mIsIndeterminate = isIndeterminate;
        mSeekBar.setIndeterminate(isIndeterminate);
        invalidate();
    }

    /**
     * Replaces the built elapsed-time label, so later text, color and visibility updates go to the
     * given view instead.
     */
    public void attachPercentView(TextView mCurrentDuration) {
        this.mCurrentDuration = mCurrentDuration;
    }

    /**
     * Replaces the built total-time label in the same way.
     */
    public void attachPriceView(TextView mTotalDuration) {
        this.mTotalDuration = mTotalDuration;
    }

    /**
     * Visibility is passed on only to the elapsed-time label, not to the total-time one.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mCurrentDuration != null)
            mCurrentDuration.setVisibility(visibility);
    }

    /**
     * Clears the list so the given view is the only button, and stores the ids used by later
     * drawable updates; no drawable is set here.
     */
    public void attachButtonAction(RoundedProgressView roundedProgressView, int playResId, int stopResId, int playResIdSmall, int stopResIdSmall) {
        this.playResId = playResId;
        this.stopResId = stopResId;
        this.playResIdSmall = playResIdSmall;
        this.stopResIdSmall = stopResIdSmall;
        this.mRoundedProgressViewList.clear();
        this.mRoundedProgressViewList.add(roundedProgressView);
    }

    /**
     * Adds the view once and shows the stop drawable at once, using the ids from
     * attachButtonAction, which are 0 if that was never called.
     */
    public void attachMoreButtonAction(RoundedProgressView roundedProgressView) {
        if (!mRoundedProgressViewList.contains(roundedProgressView))
            this.mRoundedProgressViewList.add(roundedProgressView);
        if (roundedProgressView != null) {
            if (roundedProgressView.getId() == R.id.play_compat)
                roundedProgressView.setSecondaryDrawable(stopResIdSmall);
            else
                roundedProgressView.setSecondaryDrawable(stopResId);
        }
    }

    /**
     * method used for clearing the progress and the duration texts
     *
     * @param reset true to reset the progress and the duration texts, false to do nothing
     */
    public void resetProgress(boolean reset) {
        if (reset) {
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);
            // Both labels read 00:00, formatted with the default locale.
            String total = String.format(Locale.getDefault(), "%02d:%02d", 0, 0);
            mCurrentDuration.setText(total);
            mTotalDuration.setText(total);
        }
    }

    /**
     * method used for updating the button drawables
     *
     * @param reset passed on to {@link #resetProgress(boolean)} when false
     * @param args  any value to show the play drawable, none to choose by the paused state
     */
    public void resetViews(boolean reset, boolean... args) {
        if (!reset) {
            resetProgress(reset);
        }
        // Passing any extra argument forces the play drawable; with none, play shows while paused
        // and stop shows otherwise.
        boolean updateRequired = args.length > 0;
        for (RoundedProgressView rpv : mRoundedProgressViewList) {
            if (rpv != null) {
                if (updateRequired || MediaPlayerUtils.isPaused()) {
                    if (rpv.getId() == R.id.play_compat)
                        rpv.setSecondaryDrawable(playResIdSmall);
                    else
                        rpv.setSecondaryDrawable(playResId);
                } else {
                    if (rpv.getId() == R.id.play_compat)
                        rpv.setSecondaryDrawable(stopResIdSmall);
                    else
                        rpv.setSecondaryDrawable(stopResId);
                }
            }
        }
        invalidate();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves count, and with a service and media player the move becomes a seek
        // target.
        if (fromUser && MusicPlaybackService.sMusicService != null &&
                MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
            long totalDuration = MusicPlaybackService.sMusicService.getMediaPlayer().getDuration();
            // For example, progress 30 of the default max 100 on a 200,000 ms track gives a
            // target of 60,000 ms. The texts show that target during the drag.
            seekTo = (long) (((float) progress / mMaxProgress) * totalDuration);
            updateDurationText(PlayerUtilities.milliSecondsToTimer(seekTo),
                    PlayerUtilities.milliSecondsToTimer(totalDuration));
            // A user drag removes any stored extra_current_progress entry.
            if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress"))
                SamPreferencesManager.getInstance().removeKey("extra_current_progress");
        } else if (fromUser) {
            seekBar.setProgress(startSeek);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Clearing seekTo means a touch with no user move sends no seek on release.
        seekTo = -1;
        startSeek = seekBar.getProgress();
        stopTrackingProgress = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A seek is sent only if a user move set a target and the service exists.
        if (seekTo > -1 && MusicPlaybackService.sMusicService != null) {
            MusicPlaybackService.sMusicService.seek(seekTo);
            SamLogger.debug(TAG, "onStopTrackingTouch called with: " + seekTo);
            // When the service is not playing, the bar is set from the target as a percentage,
            // e.g. 60,000 of 200,000 ms gives 30.
            if (!MusicPlaybackService.sMusicService.isPlaying()) {
                long progress = PlayerUtilities.getProgressPercentage(seekTo, MusicPlaybackService.sMusicService.duration());
                seekBar.setProgress((int) progress);
            }
        }
        // Releasing lets setProgress update the bar again.
        stopTrackingProgress = false;
    }

    public void enableSeekBar(boolean enable) {
        mSeekBar.setEnabled(enable);
    }

    /**
     * Sets the floor below which setProgress ignores positions.
     */
    public void setCurrentDuration(long currentDuration) {
        this.currentDuration = currentDuration;
    }

    /**
     * method used for setting the play to pause animation on the buttons
     *
     * @param resume true to start the animation
     */
    public void animatePlayToPause(boolean resume) {
        for (RoundedProgressView rpv : mRoundedProgressViewList) {
            if (rpv != null) {
                AnimatedVectorDrawableCompat playToPause = AnimatedVectorDrawableCompat.create(rpv.getContext(), R.drawable.avd_play_to_pause);
                if (playToPause != null) {
                    rpv.setSecondaryDrawable(playToPause);
                    if (resume)
                        playToPause.start();
                }
            }
        }
        invalidate();
    }

    /**
     * Like animatePlayToPause, but uses the pause-to-play drawable and always starts it.
     */
    private void animatePauseToPlay() {
        for (RoundedProgressView rpv : mRoundedProgressViewList) {
            if (rpv != null) {
                AnimatedVectorDrawableCompat playToPause = AnimatedVectorDrawableCompat.create(rpv.getContext(), R.drawable.avd_pause_to_play);
                if (playToPause != null) {
                    rpv.setSecondaryDrawable(playToPause);
                    playToPause.start();
                }
            }
        }
        invalidate();
    }
}
