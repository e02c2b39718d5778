/*
 * Lets the user cut a section of a song, preview it with a voice or speed effect, and save the
 * result as a ringtone library item. onCreate reads the arguments and validates the file; in mode
 * 0 the song is a library row from StoreDao, otherwise it is the given path. onCreateView starts
 * DataFetcher, which resolves the path and temp file names, then starts GenerateWaves to read the
 * duration and decode the waveform for RingtoneCutterView. Range, effect and play events update
 * shared fields such as startProgress, endProgress and path, which SoundTouchBuilder preview
 * playback reads. Saving runs in this order: the name dialog, GenerateEffects, onFinishedWriting,
 * then FinalizeTask, which copies the effect file into the library, stores the rows and opens the
 * ringtone library.
 */
package com.samsung.srjo.redemption.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadSource;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.ringtonecutter.DownloadButtonListener;
import com.samsung.srjo.redemption.ringtonecutter.RangeChangeListener;
import com.samsung.srjo.redemption.ringtonecutter.RingtoneCutterView;
import com.samsung.srjo.redemption.ringtonecutter.SoundFile;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SoundTouchBuilder;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.MediaHandler;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.smp.soundtouchandroid.i;
import com.smp.soundtouchandroid.l;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Listens to its own RingtoneCutterView for range changes, download clicks and play clicks. It
 * also receives SoundTouchBuilder's progress and file-writing callbacks, because onCreateView
 * registers this fragment on the builder.
 */
public class RingtoneCutterFragment extends BaseFragment implements
        View.OnClickListener, DownloadButtonListener, RangeChangeListener,
        MediaHandler, i, l.a_2 {
    public static final String TAG = RingtoneCutterFragment.class.getSimpleName();
    private TextView mRingtoneDuration;
    private TextView mRingtoneLength;
    private TextView mSongTitle;
    private TextView mComposerName;
    private GenerateWaves mGenerateWaves;
    private RingtoneCutterView mRingtoneCutterView;
    /**
     * Track length in microseconds, the unit of MediaFormat.KEY_DURATION; updateRingtoneTime and
     * GenerateEffects divide by 1,000,000 to get seconds.
     */
    private long mDuration;
    /**
     * The effect button currently highlighted, so the next click can restore its normal look.
     */
    private ImageView lastPressedImageView = null;
    private SoundFile mSoundFile;
    private View mContainerView, mItemView;
    /**
     * 0 means the song is a library row looked up by mBaseItem's id; FinalizeTask builds rows only
     * for 0 and 1.
     */
    private int mMode;
    /**
     * Path passed in the arguments; used directly only when mMode is not 0.
     */
    private String mPath;
    private SoundTouchBuilder mSoundTouchBuilder;
    /**
     * Output file of the effect step; FinalizeTask copies it into the library.
     */
    private String selectedEffect;
    private FinalizeTask mFinalizeTask;
    /**
     * Temp file that holds the cut section before the effect is applied.
     */
    private String selectedRingtone;
    /**
     * Created by GenerateEffects.onPreExecute, so the failure callbacks and FinalizeTask can
     * dismiss it only after that has run.
     */
    private ProgressDialog progressDialog;
    private DataFetcher mDataFetcher;
    /**
     * Audio file actually decoded and played, set by DataFetcher before GenerateWaves reads it.
     */
    private String path;
    private LibraryItem libraryItem;
    private GenerateEffects mGenerateEffects;
    private EditText mRenameText;
    /**
     * Posts the delayed keyboard show and hide runnables on the main thread.
     */
    private final Handler mHandlerUI = new Handler(Looper.getMainLooper());
    private BaseItem mBaseItem;
    /**
     * Set from the name dialog just before GenerateEffects starts, then read by FinalizeTask as
     * the new item's name.
     */
    private String ringtoneName;
    private int accentColor;
    /**
     * setUpThemes fills this first, then setUpRingtoneEffectWidget overwrites it with the
     * background colour used by the effect buttons.
     */
    private int defaultColorA12 = 0;
    private int defaultColor87;
    private int defaultColor54;
    private int defaultColorA38;
    private int defaultColorA30 = 0;
    private int defaultColor = 0;
    /**
     * Start and end of the selected range, as percent of the track, taken from RingtoneCutterView.
     */
    private float startProgress = 0;
    private float endProgress = 0;
    private boolean isValidItem = false;

    /**
     * Stores the path under "extra_title" and the mode under "param_id"; onCreate and
     * onSaveInstanceState use the same keys.
     */
    public static RingtoneCutterFragment newInstance(BaseItem mItem, String songPath, int mMode) {
        Bundle args = new Bundle();
        args.putParcelable("param_item", mItem);
        args.putString("extra_title", songPath);
        args.putInt("param_id", mMode);
        RingtoneCutterFragment fragment = new RingtoneCutterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBaseItem = getArguments().getParcelable("param_item");
        mPath = getArguments().getString("extra_title");
        mMode = getArguments().getInt("param_id");
        // The library row is loaded here as well as in DataFetcher, because validation needs its
        // local URL before any task has run.
        if (mMode == 0) {
            libraryItem = StoreDao.getInstance().getLibraryItem("item_id=? AND item_type=? AND store_type=?",
                    new String[]{mBaseItem.getId(), String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.MUSIC.id)});
        }
        // A file is valid when a MediaPlayer can be prepared on it; otherwise a toast is shown and
        // the host activity is finished.
        isValidItem = validateSongItem(mMode == 0 ? libraryItem.getLocalStoredURL() : mPath);
        if (!isValidItem) {
            UIUtils.showToast(activity, "Invalid file format or corrupted file");
            activity.finish();
        }
        MediaPlayerUtils.getInstance().pauseWithUiReflection(activity);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the current values back into the arguments, so a re-created fragment's onCreate
        // reads them again.
        getArguments().putParcelable("param_item", mBaseItem);
        getArguments().putString("extra_title", mPath);
        getArguments().putInt("param_id", mMode);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        mContainerView = inflater.inflate(R.layout.fragment_ringetone_cutter, container, false);
        mItemView = mContainerView.findViewById(R.id.item_details);
        mRingtoneCutterView = (RingtoneCutterView) mContainerView.findViewById(R.id.circular_range_bar);
        mRingtoneCutterView.setRangeChangeListener(this);
        mRingtoneCutterView.setOnDownloadButtonListener(this);
        mRingtoneCutterView.setPlayClickListener(this);
        mRingtoneCutterView.setImageURL(mBaseItem);
        // The builder reports playback progress and effect-file writing back to this fragment.
        mSoundTouchBuilder = new SoundTouchBuilder().progressChangedListener(this).fileWritingListener(this);
        // setUpThemes must run before setUpRingtoneEffectWidget, which overwrites defaultColorA12
        // and sets defaultColor and defaultColorA30 for the effect buttons.
        setUpThemes();
        setUpRingtoneEffectWidget();
        setupItemMargin();
        // Starts the load chain: DataFetcher, then GenerateWaves from its onPostExecute.
        initDataFetcher();

        return mContainerView;
    }

    /**
     * Margins are multiples of the 8 dp dimension. At 24 px per 8 dp, the sides get 72 px and the
     * top and bottom get 48 px, unless getScreenInchSize returns 4, which drops the vertical
     * margin to 0.
     */
    private void setupItemMargin() {
        if (mItemView == null) {
            return;
        }

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mItemView
                .getLayoutParams();

        final Resources resources = activity.getResources();
        int baseValue = resources.getDimensionPixelOffset(R.dimen.general_8_dp);
        if (UIUtils.getScreenInchSize() == 4) {
            layoutParams.setMargins(3 * baseValue, 0, 3 * baseValue, 0);
        } else {
            layoutParams.setMargins(3 * baseValue, 2 * baseValue, 3 * baseValue, 2 * baseValue);
        }
    }

    @Override
    public void onPause() {
        // Stops preview playback so it does not continue after the fragment leaves the screen.
        stopEffectPlayer();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch if it is still running and stops any preview.
        cancelDataFetcher();
        stopEffectPlayer();
        super.onDestroy();
    }

    /**
     * Reads the theme colours, then colours the separators, the rounded container background and
     * the four text labels.
     */
    private void setUpThemes() {
        defaultColorA12 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A12);
        defaultColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, StoreType.RINGTONE);
        defaultColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, StoreType.RINGTONE);
        defaultColorA38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        View itemSeparator = mContainerView.findViewById(R.id.title_separator);
        if (itemSeparator != null) {
            itemSeparator.setBackgroundColor(UIUtils.getSelectorColor());
        }
        View container = mContainerView.findViewById(R.id.ringtone_cutter_container);
        if (container != null) {
            container.setBackground(new DrawableManager.Builder(0).fillColor(defaultColorA12).corner(15).
                    withRipple(false).build());
        }
        mContainerView.findViewById(R.id.effect_separator).setBackgroundColor(UIUtils.getSelectorColor());
        mRingtoneDuration = (TextView) mContainerView.findViewById(R.id.ringtone_duration);
        mRingtoneDuration.setTextColor(defaultColor87);
        mRingtoneLength = (TextView) mContainerView.findViewById(R.id.ringtone_length);
        mRingtoneLength.setTextColor(defaultColor87);
        mSongTitle = (TextView) mContainerView.findViewById(R.id.song_title);
        mSongTitle.setTextColor(defaultColor87);
        mComposerName = (TextView) mContainerView.findViewById(R.id.composer_title);
        mComposerName.setTextColor(defaultColor54);
    }

    /**
     * Cancels any running instance before starting a new one. Tasks run on THREAD_POOL_EXECUTOR,
     * so they do not wait behind other AsyncTasks on the serial executor; the other init methods
     * below follow the same pattern.
     */
    public void initGenerateWaves() {
        if (mGenerateWaves != null) {
            mGenerateWaves.cancel(true);
            mGenerateWaves = null;
        }
        mGenerateWaves = new GenerateWaves();
        mGenerateWaves.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Void[]{});
    }

    public void initDataFetcher() {
        if (mDataFetcher != null) {
            mDataFetcher.cancel(true);
            mDataFetcher = null;
        }
        mDataFetcher = new DataFetcher();
        mDataFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Void[]{});
    }

    public void initGenerateEffects() {
        if (mGenerateEffects != null) {
            mGenerateEffects.cancel(true);
            mGenerateEffects = null;
        }
        mGenerateEffects = new GenerateEffects();
        mGenerateEffects.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Void[]{});
    }

    public void initFinalizeTask() {
        if (mFinalizeTask != null) {
            mFinalizeTask.cancel(true);
            mFinalizeTask = null;
        }
        mFinalizeTask = new FinalizeTask();
        mFinalizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Void[]{});
    }

    private Drawable initSelectedBackgrounds() {
        return new DrawableManager.Builder(1).fillColor(defaultColor, defaultColorA12).build();
    }

    private Drawable initNormalBackgrounds() {
        return new DrawableManager.Builder(1).fillColor(defaultColorA12, defaultColorA30).build();
    }

    /**
     * With no id, every effect label gets the regular colour. With an id, the TextView whose id
     * equals the first argument gets the A70 colour. Every row also gets equal top and bottom
     * margins.
     */
    private void setUITextColor(int... id) {
        TableLayout tableLayout = (TableLayout) mContainerView.findViewById(R.id.ringtone_effect_container);
        final int nChild = tableLayout.getChildCount();
        int regularTextColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54,
                Redemption.getInstance().getStoreType());
        int accentTextColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A70,
                Redemption.getInstance().getStoreType());
        int padding = 0;
        // On a landscape tablet the spare height is spread as padding. For example, a screen
        // height of 1600 px and a 48 dp size of 96 px give (1600 - 960) / 6 * 0.25, about 26 px
        // above and below each row.
        if (UIUtils.isTablet() && UIUtils.isLandscape()) {
            padding = (int) (((UIUtils.getScreenHeight(activity) -
                    (getResources().getDimensionPixelSize(R.dimen.general_48_dp) * 10)) / 6) * 0.25);
        }
        for (int i = 0; i < nChild; i++) {
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            TableLayout.LayoutParams tableMarginLayoutParams =
                    (TableLayout.LayoutParams) row.getLayoutParams();
            //set top & bottom margins
            tableMarginLayoutParams.setMargins(0, padding, 0, padding);

            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) {
                    TextView currentTextView = (TextView) row.getChildAt(j);
                    if (id.length > 0 && currentTextView.getId() == id[0]) {
                        currentTextView.setTextColor(accentTextColor);
                    } else {
                        currentTextView.setTextColor(regularTextColor);
                    }
                }
            }
        }
    }

    /**
     * Colours come from the current store type, then each of the six effect buttons is wired to
     * its label, with the normal effect preselected.
     */
    private void setUpRingtoneEffectWidget() {
        defaultColorA12 = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0,
                Redemption.getInstance().getStoreType());
        defaultColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0,
                Redemption.getInstance().getStoreType());
        defaultColorA30 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A30,
                Redemption.getInstance().getStoreType());

        setUpImageView(R.id.effect_little_girl, R.id.effect_little_girl_text);
        setUpImageView(R.id.effect_robot, R.id.effect_robot_text);
        setUpImageView(R.id.effect_big_man, R.id.effect_big_man_text);
        setUpImageView(R.id.effect_slow, R.id.effect_slow_text);
        setUpImageView(R.id.effect_normal, R.id.effect_normal_text);
        setUpImageView(R.id.effect_speed, R.id.effect_speed_text);
        // Called with no id, so the rows get their margins and every label gets the regular
        // colour.
        setUITextColor();
    }

    private void setUpImageView(int imageViewID, int imageTextViewID) {
        ImageView imageView = (ImageView) mContainerView.findViewById(imageViewID);
        imageView.setBackground(initNormalBackgrounds());
        imageView.setOnClickListener(new effectsClickListener());
        setProperTintedDrawable(imageView, false);
        // The label's id is stored as a keyed tag, with the button's own resource id as the key;
        // setSelectedEffect reads it back with getTag(getId()).
        imageView.setTag(imageViewID, imageTextViewID); //we put current textView id as an ImageView Tag
        // The normal effect starts selected and becomes lastPressedImageView, so the first click
        // on another effect can restore it.
        if (imageViewID == R.id.effect_normal) {
            setSelectedEffect(imageView);
            lastPressedImageView = imageView;
        }
    }

    /**
     * Wraps the current drawable in a TintDrawable with the selected or unselected colour pair.
     */
    private void setProperTintedDrawable(ImageView imageView, boolean selected) {
        TintDrawable.Builder brd = new TintDrawable.Builder(imageView.getDrawable());
        if (selected) {
            brd.color(defaultColorA12, defaultColor);
        } else {
            brd.color(defaultColorA30, defaultColorA12);
        }
        imageView.setImageDrawable(brd.build());
    }

    /**
     * Highlights the button and its label, found through the tag that setUpImageView stored.
     */
    private void setSelectedEffect(ImageView imageView) {
        imageView.setBackground(initSelectedBackgrounds());
        setProperTintedDrawable(imageView, true);
        setUITextColor((int) imageView.getTag(imageView.getId()));
    }

    /**
     * Switching effects restores the previous button, highlights the new one and passes the button
     * id to SoundTouchBuilder as the effect.
     */
    private class effectsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A click on the button that is already selected does nothing, so playback is not
            // stopped.
            if (lastPressedImageView == v) {
                return;
            }
            if (lastPressedImageView != null) {
                lastPressedImageView.setBackground(initNormalBackgrounds());
                setProperTintedDrawable(lastPressedImageView, false);
            }
            lastPressedImageView = (ImageView) v;
            setSelectedEffect(lastPressedImageView);
            mSoundTouchBuilder.effect(v.getId());
            stopEffectPlayer();
            // The time labels are recomputed because updateRingtoneTime divides by the builder's
            // getTemp value, which can change with the effect.
            updateRingtoneTime();


        }

    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onTrackStart() {

    }

    @Override
    public void onTrackEnd(int index) {

    }

    @Override
    public void onProgressChanged(int mIndex, double percentage, long progress) {
        // Preview playback stops once the view reports that playback has reached the end of the
        // selected range.
        if (mRingtoneCutterView.isTrackRangeEnd()) {
            stopEffectPlayer();
        }
    }

    @Override
    public void onExceptionThrown(String exception) {
        // A failed effect step closes the dialog that GenerateEffects opened.
        progressDialog.dismiss();
        progressDialog.hide();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case android.R.id.button1:

                // When a player exists, the result of its l() decides the action. One branch
                // restarts the effect from startProgress and sets image background 2. The other
                // branch stops it and sets image background 1. Before the first play there is no
                // player, so the click starts playback.
                if (mSoundTouchBuilder.getPlayer() != null) {
                    if (mSoundTouchBuilder.getPlayer().l()) {
                        mSoundTouchBuilder.sourcePath(path).effect(mSoundTouchBuilder.getEffect())
                                .startOffset(startProgress).playEffect();
                        mRingtoneCutterView.setImageBackground(2);
                    } else {
                        stopEffectPlayer();
                        mRingtoneCutterView.setImageBackground(1);
                    }
                } else {
                    mSoundTouchBuilder.sourcePath(path).effect(mSoundTouchBuilder.getEffect())
                            .startOffset(startProgress).playEffect();
                    mRingtoneCutterView.setImageBackground(2);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onFinishedWriting(boolean status) {
        // A successful effect write continues the save in FinalizeTask. A failed write only closes
        // the progress dialog.
        if (status) {
            initFinalizeTask();
        } else {
            progressDialog.dismiss();
            progressDialog.hide();
        }

    }

    @Override
    public void onRangeChanged(float _start, float _end) {

        // Only a change in the whole-percent part counts. Going from 10.2 to 10.8 keeps the stored
        // values, while going from 10.8 to 11.1 stores both ends, refreshes the labels and stops
        // the preview.
        if ((int) startProgress != (int) _start || (int) endProgress != (int) _end) {
            endProgress = _end;
            startProgress = _start;
            updateRingtoneTime();
            stopEffectPlayer();
        }
    }

    public void updateRingtoneTime() {
        // Range ends in whole seconds, divided by the builder's tempo. For example, with a 180 s
        // track (180,000,000 µs), start 10 and end 40, the ends are 18 s and 72 s; if getTemp
        // returned 2, they would be 9 s and 36 s.
        long extraDurationStart = Math.round((float) (((double) mDuration) * (startProgress / 100.0) / 1000000) / mSoundTouchBuilder.getTemp());
        long extraDurationEnd = Math.round((float) (((double) mDuration) * (endProgress / 100.0) / 1000000) / mSoundTouchBuilder.getTemp());
        // Lengths are passed to getFormattedLength as milliseconds. The 18 s to 72 s example gives
        // a length of 54000 and a label of start " ~ " end.
        String length = String.valueOf(((extraDurationEnd - extraDurationStart) * 1000));
        mRingtoneLength.setText(Utilities.getFormattedLength(length, "%d:%02d", "%d:%02d:%02d"));
        String start = Utilities.getFormattedLength(String.valueOf((extraDurationStart * 1000)), "%d:%02d", "%d:%02d:%02d");
        String finalTime = start + " ~ " + Utilities.getFormattedLength(String.valueOf((extraDurationEnd * 1000)), "%d:%02d", "%d:%02d:%02d");
        mRingtoneDuration.setText(finalTime);
    }

    private void stopEffectPlayer() {
        // Calls p() on the player only when one exists, then resets the view's play image and
        // progress.
        if (mSoundTouchBuilder.getPlayer() != null) {
            mSoundTouchBuilder.getPlayer().p();
            mRingtoneCutterView.setImageBackground(1);
            mRingtoneCutterView.setProgress(0);
        }
    }


    /**
     * The field is cleared even when there was no task, so initDataFetcher later starts from a
     * clean state.
     */
    private final void cancelDataFetcher() {
        if (mDataFetcher != null) {
            mDataFetcher.cancel(true);
        }
        mDataFetcher = null;
    }

    @Override
    public void onDownloadButtonClicked() {
        // Saving needs an effect other than -1 and a range at least 1 percent wide, for example
        // 1.8 s of a 180 s track. A narrower range shows the duration error.
        if (mSoundTouchBuilder.getEffect() != -1) {
            if (endProgress - startProgress >= 1) {
                showRingtoneNameDialog(mBaseItem.getTitle());
            } else {
                UIUtils.showToast(activity, R.string.ringtone_duration_error);
            }
        }
    }

    @Override
    public void onFinishDownloading(boolean status, String itemID, String groupID, String FileURL) {
        // The waveform is rebuilt only when a download reports success.
        if (status) {
            initGenerateWaves();
        }
    }

    /**
     * Resolves the source path and the temp file names off the main thread, then shows the title
     * and composer and starts waveform generation.
     */
    private class DataFetcher extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (mMode == 0) {
                libraryItem = StoreDao.getInstance().getLibraryItem("item_id=? AND item_type=? AND store_type=?",
                        new String[]{mBaseItem.getId(), String.valueOf(ItemType.ITEM.id), String.valueOf(StoreType.MUSIC.id)});
                path = libraryItem.getLocalStoredURL();

            } else {
                path = mPath;
                // Items that do not come from the library get a random id, which keeps the temp
                // file names and the saved item id distinct.
                mBaseItem.setId(UUID.randomUUID().toString());
            }

            // This local path is the ringtone directory and shadows the field; the field set above
            // still holds the song path.
            String path = Utilities.FileUtils.getExternalFileDir(activity, "Ringtone");
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
            // The temp names are the directory string, the item id and a suffix, joined without a
            // separator.
            selectedRingtone = path + mBaseItem.getId() + "_beforeEffect.mp3";
            selectedEffect = path + mBaseItem.getId() + "_afterEffect.mp3";
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mMode == 0) {
                mSongTitle.setText(libraryItem.getItemName());
                mComposerName.setText(libraryItem.getComposerName());
            } else {
                mSongTitle.setText(mBaseItem.getTitle());
                mComposerName.setText(mBaseItem.getComposerName());
            }
            // GenerateWaves starts only now, because it reads the path this task has just set.
            initGenerateWaves();
        }
    }

    /**
     * Copies the purchase fields into a new LibraryItem, but sets the download source to ITEM and
     * the store type to RINGTONE, so the copy is stored as a ringtone.
     */
    private LibraryItem getItemFromPurchaseInfo(LibraryItem item) {
        LibraryItem group = new LibraryItem();
        group.setItemType(item.getItemType());
        group.setStoreItemId(item.getStoreItemId());
        group.setPaid(item.isPaid());
        group.setFileExtension(item.getFileExtension());
        group.setComposerId(item.getComposerId());
        group.setComposerName(item.getComposerName());
        group.setDownloadStatus(item.getDownloadStatus());
        group.setDownloadSource(DownloadSource.ITEM);
        group.setGroupId(item.getGroupId());
        group.setGroupName(item.getGroupName());
        group.setGroupImageURL(item.getGroupImageURL());
        group.setItemId(item.getItemId());
        group.setItemName(item.getItemName());
        group.setItemSize(item.getItemSize());
        group.setStoreType(StoreType.RINGTONE);
        group.setGroupThumbURL(item.getGroupThumbURL());
        group.setItemLength(item.getItemLength());
        group.setGroupThumbURL(item.getGroupThumbURL());
        return group;
    }

    /**
     * Builds a ringtone LibraryItem from a BaseItem with the given item type, marked as already
     * downloaded.
     */
    private LibraryItem getItemBaseItem(BaseItem item, ItemType itemType) {
        LibraryItem group = new LibraryItem();
        group.setItemType(itemType.id);
        group.setStoreItemId(item.getStoreItemId());
        group.setPaid(item.isPaid());
        group.setFileExtension(item.getFileExtension());
        group.setComposerId(item.getComposerId());
        group.setComposerName(item.getComposerName());
        group.setDownloadStatus(DownloadStatus.DOWNLOADED);
        group.setDownloadSource(DownloadSource.ITEM);
        group.setGroupId(item.getGroupId());
        group.setGroupName(item.getGroupName());
        group.setGroupImageURL(item.getCoverURL());
        group.setItemId(item.getId());
        group.setItemName(item.getTitle());
        group.setItemSize(item.getSize());
        group.setStoreType(StoreType.RINGTONE);
        // Removes every square bracket from the sample link's string form, so a form such as [x]
        // becomes x.
        group.setGroupThumbURL(item.getSampleLink().toString().replace("[", "").replace("]", ""));
        return group;
    }

    /**
     * Turns the written effect file into library data: a group row, a ringtone row with its own
     * id, and the copied audio file. It then refreshes the download caches and opens the ringtone
     * library.
     */
    public class FinalizeTask extends AsyncTask<Void, Void, Void> {
        /**
         * True only when the copy and the steps after it finish without an exception.
         */
        private boolean mSaved;

        @Override
        protected Void doInBackground(Void... params) {
            // The pre-effect cut is no longer needed once the effect file exists.
            File ringtone_not_effect = new File(selectedRingtone);
            if (ringtone_not_effect.exists()) {
                ringtone_not_effect.delete();
            }
            LibraryItem group = new LibraryItem();
            LibraryItem ringTone = new LibraryItem();
            if (mMode == 0) {
                // In mode 0 the group row comes from SamDownloadManager's record for the library
                // item's group.
                LibraryItem groupItem = SamDownloadManager.getInstance().getGroupItem(libraryItem.getGroupId());
                group = getItemFromPurchaseInfo(groupItem);
                ringTone = getItemFromPurchaseInfo(libraryItem);
                ringTone.setItemName(ringtoneName);
                // The new id is the source id plus a floored random number printed as a double.
                // For example, a random value of 0.427 gives 42.7, which floors to 42.0, so the id
                // ends "_42.0"; the suffix ranges from 0.0 to 99.0.
                ringTone.setItemId(libraryItem.getItemId() + "_" + Math.floor(Math.random() * 100));
            } else if (mMode == 1) {
                group = getItemBaseItem(mBaseItem, ItemType.GROUP);
                ringTone = getItemBaseItem(mBaseItem, ItemType.ITEM);
                ringTone.setItemName(ringtoneName);
                ringTone.setItemId(mBaseItem.getId() + "_" + Math.floor(Math.random() * 100));

            }
            // The target location comes from the ringtone row, and that path is saved on the row
            // before anything is written.
            File item = Utilities.FileUtils.getItemDownloadPathForSync(activity, ringTone);
            ringTone.setLocalStoredURL(item.getAbsolutePath());
            // The group row is added before the copy, so it is stored even if the copy fails.
            StoreDao.getInstance().addLibraryItem(group);
            // Ringtone Path
            String ringtoneRootPath = item.getParent();
            try {
                File ringtoneRootFile = new File(ringtoneRootPath);
                if (!ringtoneRootFile.exists()) {
                    ringtoneRootFile.mkdirs();
                }
                // The target path is rebuilt from the parent directory and the name of the item
                // file.
                Utilities.FileUtils.copyFile(new File(selectedEffect), new File(item.getParent() + "/" + item.getName()));
                mSaved = true;
                // The ringtone row itself is stored inside updateFileMetaData.
                updateFileMetaData(activity, ringTone);
                // Reloads the library map and the download status so other screens see the new
                // ringtone.
                SamDownloadManager.getInstance().initLibraryItemsMap();
                OfflineDownloader.getInstance().initItemDownloadStatus();
            } catch (FileNotFoundException fnfe1) {
                fnfe1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            progressDialog.hide();
            // The dialog is closed and the progress reset whether or not the save worked.
            mRingtoneCutterView.setProgress(0);
            if (!mSaved) {
                UIUtils.showToast(activity, "Ringtone could not be saved");
                return;
            }
            UIUtils.showToast(activity, R.string.ringtone_generated_successfully);

            // Arguments that tell HomeDistributorActivity to open the ringtone library screen.
            Bundle args = new Bundle();
            args.putInt("param_store_type", LibraryType.RINGTONE.id);
            args.putString("param_id", activity.getString(R.string.library_ringtone_id));
            args.putInt("extra_title", R.string.title_ringtone_store);
            args.putInt("action_type", ItemType.ITEM.id);
            args.putBoolean("param_boolean", true);
            args.putBoolean("is_library", true);
            args.putInt("fragment_id", 11);
            HomeDistributorActivity.startProperFragment(activity, args);
        }
    }

    /**
     * Stores the ringtone row with its length once the copied file exists. If the file is absent,
     * nothing is stored for the ringtone row.
     */
    public void updateFileMetaData(final Context context, final LibraryItem libraryItem) {

        File createdFile = new File(libraryItem.getLocalStoredURL());
        if (createdFile.exists()) {
            // The player used for metadata is released inside the prepared callback, or at once
            // if preparing fails.
            try {
                final MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(context,
                            Uri.parse(libraryItem.getLocalStoredURL()));
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return false;
                        }
                    });
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mediaPlayer) {
                            // The item length is stored as milliseconds from getDuration, and on
                            // success the row is written from this prepared callback.
                            libraryItem.setItemLength(String
                                    .valueOf(mediaPlayer.getDuration()));
                            StoreDao.getInstance().addLibraryItem(libraryItem);
                            mediaPlayer.release();
                        }
                    });
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepare();
                } catch (IllegalArgumentException | SecurityException
                        | IllegalStateException | IOException ie) {
                    ie.printStackTrace();
                    mediaPlayer.release();
                    // When the player cannot be prepared, the row is still stored, just without a
                    // measured length.
                    StoreDao.getInstance().addLibraryItem(libraryItem);
                }
                // Asks the system to scan the new file so media listings pick it up.
                Utilities.FileUtils.scanFiles(createdFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads the track duration and sets up the range labels on the main thread, then decodes the
     * waveform in the background and hands it to the view.
     */
    public class GenerateWaves extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // If reading fails, mDuration keeps its previous value. A missing file yields 0.
                mDuration = ReadFileDuration(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mRingtoneCutterView.setDuration(mDuration);
            mRingtoneCutterView.setImageBackground(1);
            // The initial range is taken from the view, so the labels match the handles before any
            // drag.
            endProgress = mRingtoneCutterView.getEndProgress();
            startProgress = mRingtoneCutterView.getStartProgress();
            updateRingtoneTime();
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                mSoundFile = new SoundFile();
                // mSoundFile ends up as whatever create returns. If decoding throws, the field can
                // be null or partly read, and GenerateEffects treats null as an invalid file.
                mSoundFile = SoundFile.create(path);
                if (mSoundFile != null) {
                    mSoundFile.readFile(path);
                }
            } catch (IOException | SoundFile.InvalidInputException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loading animation stops even when decoding failed.
            mRingtoneCutterView.stopLoadingAnimation();
            if (mSoundFile != null) {
                mRingtoneCutterView.setSoundFile(mSoundFile);
            }
        }
    }

    /**
     * Returns the duration in microseconds, or 0 when the file does not exist.
     */
    public long ReadFileDuration(String inputFile) throws IOException {
        long duration = 0;
        File file = new File(inputFile);
        if (file.exists()) {
            MediaExtractor mex = new MediaExtractor();
            try {
                MediaFormat mf = null;
                mex.setDataSource(file.getPath());
                int numTracks = mex.getTrackCount();
                // Selects the first track whose MIME type starts with audio/.
                for (int i = 0; i < numTracks; ++i) {
                    mf = mex.getTrackFormat(i);
                    String mime = mf.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("audio/")) {
                        mex.selectTrack(i);
                        break;
                    }
                }
                // duration of the selected audio track, or of the last track inspected
                duration = mf.getLong(MediaFormat.KEY_DURATION);
            } finally {
                mex.release();
            }
        }
        return duration;

    }

    /**
     * Writes the selected range of the decoded audio to selectedRingtone, then asks
     * SoundTouchBuilder to apply the effect into selectedEffect. The result arrives through
     * onFinishedWriting or onExceptionThrown.
     */
    public class GenerateEffects extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The keyboard is hidden after 250 ms. The dialog cannot be cancelled, so it stays
            // until the cut or the write fails, or FinalizeTask finishes.
            mHandlerUI.postDelayed(mHideKeyboardRunnable, 250);
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.ringtone_generating));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Preview playback is stopped so it does not run during generation.
            stopEffectPlayer();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Old temp files from an earlier save are removed first, so the new output does
                // not mix with them.
                File ringtone_not_effect = new File(selectedRingtone);
                if (ringtone_not_effect.exists()) {
                    ringtone_not_effect.delete();
                }

                File ringtone_effect = new File(selectedEffect);
                if (ringtone_effect.exists()) {
                    ringtone_effect.delete();
                }
                // Range ends in whole seconds of the source, without the tempo division, because
                // the cut is taken from the original audio. For example, a 180 s track with a
                // range of 10 to 40 percent gives 18 and 72.
                long RangeStartExtraDuration = Math.round((float) (((double) mDuration) * (startProgress / 100.0)) / 1000000f);
                long RangeEndExtraDuration = Math.round((float) (((double) mDuration) * (endProgress / 100.0)) / 1000000f);
                if (mSoundFile != null) {
                    // The end is passed one second later, so 18 to 72 is written as 18 to 73.
                    mSoundFile.WriteWAVFile(new File(selectedRingtone), RangeStartExtraDuration, RangeEndExtraDuration + 1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // With no decoded audio, nothing was written, so the dialog closes and the
            // invalid-file toast is shown instead.
            if (mSoundFile == null) {
                progressDialog.dismiss();
                progressDialog.hide();
                UIUtils.showToast(activity, "Invalid file format or corrupted file");
                return;
            }
            mSoundTouchBuilder.sourcePath(selectedRingtone).destinationPath(selectedEffect).createEffect();
        }
    }

    /**
     * Asks for the ringtone name, starting from the given text. Generation starts only after a
     * valid name is entered.
     */
    private void showRingtoneNameDialog(final String inputText) {
        View content = View.inflate(activity, R.layout.create_playlist_dilaog, null);
        View switchView = content.findViewById(R.id.switch_offline);
        // The offline switch in the shared layout is hidden but still keeps its space.
        switchView.setVisibility(View.INVISIBLE);
        final Dialog dialog = Utilities.DialogUtils.createDialogBuilderWithStyle(activity)
                .setView(content)
                .setTitle(R.string.ringtone_name)
                .create();
        final Button createRingtone = (Button) content.findViewById(R.id.create);
        createRingtone.setTextColor(accentColor);
        mRenameText = (EditText) content.findViewById(R.id.input_playlist);
        mRenameText.setTextColor(defaultColor);
        mRenameText.setHintTextColor(defaultColor);
        mRenameText.setText(inputText);
        mRenameText.setSelectAllOnFocus(true);
        // The keyboard opens after 250 ms on the name field.
        mHandlerUI.postDelayed(mShowKeyboardRunnable, 250);
        final TextInputLayout textInputLayout = (TextInputLayout) content.findViewById(R.id.input_layout_playlist);
        textInputLayout.setHintTextAppearance(Utils.sTheme == 2 ? R.style.PlayListHintAppearance : R.style.PlayListHintLightAppearance);
        textInputLayout.setErrorEnabled(true);
        Button cancel = (Button) content.findViewById(R.id.cancel);
        cancel.setTextColor(defaultColorA38);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandlerUI.postDelayed(mHideKeyboardRunnable, 250);
                Utilities.DialogUtils.dismissDialog(dialog);
            }
        });
        createRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A trimmed name is accepted when it is not empty, is at most 100 characters and
                // is not an existing ringtone name. An empty name leaves the dialog open without a
                // message from this click.
                String rangeNameText = mRenameText.getText().toString().trim();
                if (!TextUtils.isEmpty(rangeNameText)) {
                    if (rangeNameText.length() > 100) {
                        textInputLayout.setError(getString(R.string.playlist_length_message));
                        return;
                    }
                    if (StoreDao.getInstance().isDuplicateRingtoneName(rangeNameText)) {
                        textInputLayout.setError(getString(R.string.ringtone_exist_message));
                        return;
                    }
                    Utilities.DialogUtils.dismissDialog(dialog);
                    // The name is stored before initGenerateEffects, because FinalizeTask reads it
                    // at the end of the chain.
                    ringtoneName = rangeNameText;
                    initGenerateEffects();
                }
            }
        });

        // Checks the name on every edit and shows the matching error, or clears it when the name
        // is usable.
        mRenameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String userPlayListName = s.toString().trim();
                if (TextUtils.isEmpty(userPlayListName)) {
                    createRingtone.setTextColor(accentColor);
                    textInputLayout.setError(getString(R.string.ringtone_empty_name));
                } else if (userPlayListName.length() > 100) {
                    // Text over 100 characters is cut to 100. setText fires this watcher again,
                    // and that pass runs the duplicate check on the shortened text.
                    mRenameText.setText(userPlayListName.subSequence(0, 100));
                    mRenameText.setSelection(mRenameText.getText().length());
                    textInputLayout.setError(getString(R.string.playlist_length_message));
                } else {
                    if (StoreDao.getInstance().isDuplicateRingtoneName(userPlayListName)) {
                        createRingtone.setTextColor(accentColor);
                        textInputLayout.setError(getString(R.string.ringtone_exist_message));
                    } else {
                        createRingtone.setTextColor(accentColor);
                        textInputLayout.setError("");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Utilities.DialogUtils.showDialog(dialog);
    }

    /**
     * Hides the keyboard from the fragment's root view. Posted with a delay when the dialog is
     * cancelled and when generation starts.
     */
    private Runnable mHideKeyboardRunnable = new Runnable() {

        @Override
        public void run() {
            Utilities.hideKeyboard(mContainerView);
        }
    };

    private Runnable mShowKeyboardRunnable = new Runnable() {

        @Override
        public void run() {
            Utilities.showKeyboard(mRenameText);
        }
    };

    /**
     * Prepares a throwaway MediaPlayer on the path and reports whether it succeeded. The player is
     * released either way.
     */
    private boolean validateSongItem(String songPath) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        boolean isValid;
        try {
            mediaPlayer.setDataSource(activity, Uri.parse(songPath));
            mediaPlayer.prepare();
            isValid = true;
        } catch (IllegalArgumentException | SecurityException
                | IllegalStateException | IOException e) {
            e.printStackTrace();
            isValid = false;
        }
        mediaPlayer.release();
        return isValid;
    }

}
