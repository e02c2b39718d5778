/*
 * Drives play, pause, stop and download of sample and track URLs through one shared instance.
 * Commands go to the playback service through Utilities.playAudioFile, and the service's state is
 * mirrored onto either a circular image view or a linear player progress view. The getInstance
 * overloads bind the current views and choose which of two Handler runnables polls the service for
 * progress; playStopUri and playPauseUri pick a branch from downloading, prepared, preparing or
 * idle state. Public methods such as onPrepared, onStartPlaying, onPaused, onStopped and onRelease
 * update the views when playback state changes. A MusicDownloader receives this instance as its
 * MediaHandler, and most view updates hold LOCK.
 */
package com.samsung.srjo.view.civ;

import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.a.a.AppMediaPlayer;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.io.File;

public class MediaPlayerUtils implements MediaHandler {

  /**
   * Values stored under the shuffle and repeat preference keys read by getShuffleMode and
   * getRepeatMode; off is 0 for both.
   */
  public static final int PLAY_MODE_SHUFFLE_OFF = 0;
  public static final int PLAY_MODE_SHUFFLE_ON = 1;
  public static final int PLAY_MODE_REPEAT_OFF = 0;
  public static final int PLAY_MODE_REPEAT_ON = 1;
  public static final int PLAY_MODE_REPEAT_ONE = 2;
  /**
   * Monitor held around most reads of mCircularIV and mPlayerProgressView before calling into
   * them.
   */
  private final Object LOCK = new Object();
  private MusicDownloader mMusicDownloader;
  private CircularImageView mCircularIV;
  /**
   * Circular view replaced by the last setCircularImageView call; handleViewsOnError resets it
   * once and then clears it.
   */
  private CircularImageView mPreviousCircularIV;
  private PlayerProgressView mPlayerProgressView;
  private String mCurrentUrl;
  private Context mContext;
  private BaseItem mBaseItem;
  private int mPlayResId;
  private int mStopResId;
  private boolean ignorePlayImage;
  private boolean mFromDownload;
  private boolean mPlayingWithAnim;
  private boolean mIsCircularProgressTime;
  /**
   * While true, the line-progress runnable counts continuous playback; it is cleared after one
   * play action is logged and set again by resetConsecutivePlaying.
   */
  private boolean CONSECUTIVE_PLAY_TRACE = true;
  /**
   * True when playPauseUri got a non-zero start time; passed to resetViews when the linear view is
   * reset on stop or error.
   */
  private boolean reset = false;
  /**
   * Milliseconds of advancing playback, added in 1000 ms steps, one per poll in which the position
   * changed.
   */
  private long consecutivePlaying;
  private long mPlayerLastPosition = -1;
  private long mSeekTo;
  private String mPath;
  /**
   * Decides sample handling in the progress views: samples use the item's sample length and keep
   * the seek bar disabled.
   */
  private MusicItemType musicItemType = MusicItemType.SAMPLE;
  /**
   * Polls the service once a second for the linear view and traces consecutive play. On a metered
   * connection it asks the service to cache the next songs when 30 s or less remain; for example,
   * duration 200000 and position 175000 leave 25000. It reposts itself unconditionally, so only
   * removeCallbacks ends the loop.
   */
  private Runnable mLineProgressTime = new Runnable() {
    @Override
    public void run() {
      if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService
          .getMediaPlayer() != null) {
        setPlayerViewProgress(MusicPlaybackService.sMusicService.position(),
            MusicPlaybackService.sMusicService.duration(),
            MusicPlaybackService.sMusicService.bufferPercentage());
        if (CONSECUTIVE_PLAY_TRACE) {
          traceConsecutivePlaying();
        }
        if (Utilities.isConnectedMetered(mContext)) {
          long remaining =
              MusicPlaybackService.sMusicService.duration() - MusicPlaybackService.sMusicService
                  .position();
          if (remaining > 0 && remaining <= 30000) {
            MusicPlaybackService.sMusicService.startCachingNextSongs(false);
          }
        }
      }
      mHandlerUI.postDelayed(this, 1000);
    }
  };
  /**
   * Updates the circular view every 500 ms while mIsCircularProgressTime holds. The shown progress
   * is the position plus 1% of the duration; for example, a 60000 ms track at 10000 ms shows
   * 10600. A zero duration skips the update but still reschedules.
   */
  private Runnable mCircularProgressTime = new Runnable() {
    @Override
    public void run() {
      if (MusicPlaybackService.sMusicService != null
          && MusicPlaybackService.sMusicService.duration() > 0) {
        setViewProgress(MusicPlaybackService.sMusicService.position() + (long) (
            MusicPlaybackService.sMusicService.duration() * 0.01f));
      }
      if (mIsCircularProgressTime) {
        startProgressTime(500);
      }
    }
  };
  /**
   * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
   * first creates the instance.
   */
  private Handler mHandlerUI = new Handler();
  private static MediaPlayerUtils sInstance;
  private AppMediaPlayer.PlayerStateListener onCustomOnPlayerStateChanged;
  private MediaPlayer.OnCompletionListener onCompletionListener;
  private MediaPlayer.OnErrorListener onErrorListener;

  private MediaPlayerUtils() {
  }

  /**
   * Passes null context and view, so only the int arguments change state, overwriting the play and
   * stop resource ids.
   */
  public static synchronized MediaPlayerUtils getInstance(int... args) {
    return getInstance(null, null, args);
  }

  /**
   * Creates the instance on first call. A non-null circular view becomes current and switches
   * polling to circular mode, removing any pending line runnable; args[0] is the play id and
   * args[1] the stop id.
   */
  public static synchronized MediaPlayerUtils getInstance(Context context,
      CircularImageView circularImageView, int... args) {
    if (sInstance == null) {
      sInstance = new MediaPlayerUtils();
    }
    initFields(context);
    //save circular image view
    sInstance.setCircularImageView(circularImageView);
    // save resources
    if (args != null && args.length > 0) {
      sInstance.setPlayResId(args[0]);
      if (args.length > 1) {
        sInstance.setStopResId(args[1]);
      }
    }
    if (circularImageView != null) {
      sInstance.mHandlerUI.removeCallbacks(sInstance.mLineProgressTime);
      sInstance.mIsCircularProgressTime = true;
    }
    return sInstance;
  }

  /**
   * Switches polling to line mode and replaces the bound progress view, which may be null.
   */
  public static synchronized MediaPlayerUtils getInstance(Context context,
      PlayerProgressView playerProgressView) {
    if (sInstance == null) {
      sInstance = new MediaPlayerUtils();
    }
    initFields(context);
    sInstance.mIsCircularProgressTime = false;
    //save player progress view
    sInstance.setPlayerProgressView(playerProgressView);
    return sInstance;
  }

  /**
   * Keeps the first non-null context, converted to the application context; later contexts are
   * ignored.
   */
  private static void initFields(Context context) {
    if (context != null && sInstance.mContext == null) {
      //save context
      sInstance.mContext = context.getApplicationContext();
    }
  }

  public static int getShuffleMode() {
    return SamPreferencesManager.getInstance().getIntValue("shuffle_mode_key", PLAY_MODE_SHUFFLE_OFF);
  }

  public static boolean isPaused() {
    return MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService
        .isPaused();
  }

  public static int getRepeatMode() {
    return SamPreferencesManager.getInstance().getIntValue("repeat_mode_key", PLAY_MODE_REPEAT_OFF);
  }

  private void traceConsecutivePlaying() {
    // Example: after 30 polls in which the position moved, the count is 30000, so the next poll
    // logs one CMD_PLAY action and turns tracing off until the next start.
    if (mPlayerLastPosition > 0 && consecutivePlaying / 1000 >= 30) {
      resetConsecutivePlaying();
      CONSECUTIVE_PLAY_TRACE = false;
      ActionHelper.add(mContext, mBaseItem, "CMD_PLAY", Scope.ITEM);
    }
    // The reset above set the last position to 0, so on the logging poll a non-zero position is
    // counted again from a fresh total.
    if (mPlayerLastPosition != MusicPlaybackService.sMusicService.position()) {
      consecutivePlaying += 1000;
    }
    mPlayerLastPosition = MusicPlaybackService.sMusicService.position();
  }

  public void setPlayerOnStateChangedListener(
      AppMediaPlayer.PlayerStateListener playerOnStateChangedListener) {
    onCustomOnPlayerStateChanged = playerOnStateChangedListener;
  }

  /**
   * Forwards a player state change to the registered listener, if there is one.
   */
  public void sendOnCustomOnPlayerStateChanged(boolean playWhenReady, int playbackState) {
    if (onCustomOnPlayerStateChanged != null) {
      onCustomOnPlayerStateChanged.onPlayerStateChanged(playWhenReady, playbackState);
    }
  }

  //***************************************** play/stop sample *****************************************//
  public void setCircularImageView(CircularImageView circularImageView) {
    //save circular image view
    if (circularImageView != null) {
      // Remembers the outgoing view only when a different view replaces it; re-binding the same
      // view clears the previous one.
      mPreviousCircularIV = mCircularIV != circularImageView ? mCircularIV : null;
      mCircularIV = circularImageView;
    }
  }

  /**
   * common function to play/stop sample uri
   *
   * @param baseItem the item that contains this uri
   * @param url the sample uri
   * @param path the path to save the sample and play it from
   */
  public void playStopUri(BaseItem baseItem, String url, String path, MusicItemType musicItemType) {

    // Shows the toast and returns only when all three hold: the URL is empty or is remote with no
    // connection; it is not the URL currently downloading or playing; and the two-argument
    // connectivity check fails. Because && binds tighter than ||, a local URL passes the first
    // clause.
    if ((TextUtils.isEmpty(url) || !Utilities.isLocalURL(Uri.parse(url)) && !Utilities
        .isConnected(mContext)) && !MediaPlayerUtils.getInstance().isRunning(url) && !Utilities
        .isConnected(mContext, true)) {
      UIUtils.showToast(Redemption.getInstance(), R.string.no_network_connection_toast);
      return;
    }

    // Stored before branching so prepare, play and the view resets use the new type.
    this.musicItemType = musicItemType;
    //check view validity before any operation
    checkViewValidity(baseItem, url);
    // Each call toggles: a running download, a playing source or a preparing source is released, a
    // prepared idle source is played, and an idle URL is prepared.
    if (isDownloading()) {
      release();
    } else {

      // The prepared lookup uses the path when given, else the URL, matching what prepare hands to
      // the service.
      if (isPrepared(path, url)) {
        if (!MusicPlaybackService.sMusicService.isPlaying()) {
          play();
        } else {
          release();
        }
      } else if (isPreparing()) {
        release();
      } else {
        // The sample play action is logged only when a fresh prepare starts, not on resume.
        ActionHelper.add(mContext, baseItem, "CMD_PLAY_SAMPLE", Scope.ITEM);
        prepare(url, path);
      }
    }
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
    this.onCompletionListener = onCompletionListener;
  }

  public void sendOnCompletionListener(MediaPlayer mp) {
    if (onCompletionListener != null) {
      onCompletionListener.onCompletion(mp);
    }
  }

  /**
   * Common function to play/pause uri
   *
   * @param baseItem the item that contains this uri
   * @param url the uri
   * @param path the path to save the track and play it from
   */
  public void playPauseUri(BaseItem baseItem, String url, String path, MusicItemType musicItemType,
      long startTime) {
    // An empty URL does nothing here and shows no toast.
    if (TextUtils.isEmpty(url)) {
      return;
    }

    this.musicItemType = musicItemType;
    // The start time is kept for every later playAudioFile call; a non-zero one sets reset for the
    // linear view's reset.
    mSeekTo = startTime;
    reset = startTime != 0;
    //check view validity before any operation
    checkViewValidity(baseItem, url);

    // Same branching as playStopUri, but a playing or preparing source is paused instead of
    // released, and no action is logged.
    if (isDownloading()) {
      release();
    } else if (isPrepared(path, url)) {
      if (!MusicPlaybackService.sMusicService.isPlaying()) {
        play();
      } else {
        pause();
      }
    } else if (isPreparing()) {
      pause();
    } else {
      prepare(url, path);
    }
  }

  public boolean isDownloading() {
    return mMusicDownloader != null && mMusicDownloader.isRunning();
  }

  public boolean isPlaying(String url) {
    //sample could start playing after prepared
    return !isNewUrl(url) && isPlaying();
  }

  public boolean isPlaying() {
    //return true if mPath is prepared and player is playing
    return !TextUtils.isEmpty(mPath) && MusicPlaybackService.sMusicService != null
        && MusicPlaybackService.sMusicService.isPrepared(mPath, true)
        && MusicPlaybackService.sMusicService.isPlaying();
  }

  public boolean isPreparing() {
    //return true if mPath is preparing
    return !TextUtils.isEmpty(mPath) && MusicPlaybackService.sMusicService != null
        && MusicPlaybackService.sMusicService.isPreparing(mPath, true);
  }

  private boolean isPrepared(String path, String url) {
    return MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService
        .isPrepared(TextUtils.isEmpty(path) ? url : path, true);
  }

  public boolean isRunning(String url) {
    // True only for the current URL while its download runs or its path plays.
    return !isNewUrl(url) && (isDownloading() || isPlaying());
  }

  /**
   * stop mCurrentUrl if it's different than url and reset views
   */
  private synchronized void checkViewValidity(BaseItem baseItem, String url) {
    // Switching to another URL stops the old one first, resetting its views, before the new item
    // and URL replace the stored ones.
    if (isNewUrl(url)) {
      stop();
    }

    //update view's url and published item
    mBaseItem = baseItem;
    mCurrentUrl = url;
  }

  /**
   * check if this url is new or not
   *
   * @param url sample or track url
   */
  private synchronized boolean isNewUrl(String url) {
    // An empty url or a cleared current url counts as new, so nothing matches after onRelease.
    return TextUtils.isEmpty(url) || TextUtils.isEmpty(mCurrentUrl) || !url.equals(mCurrentUrl);
  }

  /**
   * Common function to prepare uri for playing
   *
   * @param url the sample uri
   * @param path the path to save the sample and play it from
   */
  private void prepare(String url, String path) {
    // With a path, an existing file is played directly and a missing one is downloaded into that
    // path; without a path the URL itself goes to the service.
    if (!TextUtils.isEmpty(path)) {
      if (new File(path).exists()) {
        prepare(false, path);
      } else {
        download(url, path);
      }
    } else {
      prepare(false, url);
    }
  }

  //***************************************** Prepare sample *****************************************//
  private void prepare(boolean fromDownload, String path) {
    // Remembers whether the source came from a download, which later sets the spinner fade and the
    // polling start delay.
    mFromDownload = fromDownload;
    mPath = path;
    // A direct prepare resets the views through onStopped, which also cancels any download; after
    // a download, the service player is reset instead.
    if (!mFromDownload) {
      //reset view to play to handle if already prepared
      onStopped();
    }
    //reset media player before playing to be sure that is ready
    else {
      if (MusicPlaybackService.sMusicService != null) {
        MusicPlaybackService.sMusicService.resetPlayer();
      }
    }
    synchronized (LOCK) {
      if (mCircularIV != null) {
        mCircularIV.removeProgressMode(2);
      }
    }
    // The same CMD_PLAY command serves first preparation and resume in play, carrying the stored
    // seek position.
    Utilities.playAudioFile(mContext, mBaseItem, "CMD_PLAY", mPath, musicItemType, mSeekTo);
  }

  public void onPrepared(MediaPlayer player) {
    // A source that needed downloading plays with animation: a 300 ms spinner fade and a 500 ms
    // polling delay.
    mPlayingWithAnim = mFromDownload;
    //hide spinning bar
    showHideSpinningBar(false);
  }

  //***************************************** Play Sample *****************************************//
  private void play() {
    animatePlayToPause();
    Utilities.playAudioFile(mContext, mBaseItem, "CMD_PLAY", mPath, musicItemType, mSeekTo);
  }

  private void animatePlayToPause() {
    if (mPlayerProgressView != null) {
      if (musicItemType != MusicItemType.SAMPLE) {

      }
    }
  }

  public void onStartPlaying(MediaPlayer player) {
    // Each start clears the count and re-enables tracing, so the 30 s play action can be logged
    // again per start.
    resetConsecutivePlaying();
    //set max progress to circular image view
    synchronized (LOCK) {
      if (mCircularIV != null && MusicPlaybackService.sMusicService != null) {
        mCircularIV.setMaxProgress(MusicPlaybackService.sMusicService.duration());
        mCircularIV.setSecondImageResource(getStopResId());
      }
    }
    //start progress time
    startProgressTime(mPlayingWithAnim ? 500 : 0);
  }

  private void resetConsecutivePlaying() {
    CONSECUTIVE_PLAY_TRACE = true;
    mPlayerLastPosition = 0;
    consecutivePlaying = 0;
  }

  //***************************************** Pause Sample *****************************************//
  private void pause() {
    // Pause is only sent as a command; the views change in onPaused.
    Utilities.playAudioFile(mContext, mBaseItem, "CMD_PAUSE", mPath, musicItemType, mSeekTo);
  }

  /**
   * Stops polling and restores the play image and progress views; for samples it also disables the
   * seek bar.
   */
  public void onPaused() {
    //stop progress time
    stopProgressTime();
    if (mPlayerProgressView != null && musicItemType == MusicItemType.SAMPLE) {
      mPlayerProgressView.enableSeekBar(false);
    }
    synchronized (LOCK) {
      if (mCircularIV != null) {
        mCircularIV.setSecondImageResource(getPlayResId());
      }
      //reset progress view
      if (mPlayerProgressView != null) {
        mPlayerProgressView.resetViews(true);
      }
    }
  }

  /**
   * Like onPaused, but it also resets the progress bar itself and leaves the seek bar state alone.
   */
  public void forceReset() {
    //stop progress time

    stopProgressTime();
    if (mPlayerProgressView != null) {
      mPlayerProgressView.resetProgress(true);
    }
    synchronized (LOCK) {
      if (mCircularIV != null) {
        mCircularIV.setSecondImageResource(getPlayResId());
      }
      //reset progress view
      if (mPlayerProgressView != null) {
        mPlayerProgressView.resetViews(true);
      }
    }
  }
  //***************************************** Stop Sample *****************************************//

  /**
   * stop sample and reset view
   */
  private void stop() {
    // Sends CMD_STOP, then resets the views locally without waiting for the service.
    Utilities.playAudioFile(mContext, mBaseItem, "CMD_STOP", mPath, musicItemType, mSeekTo);
    onStopped();
  }

  /**
   * Cancels a download, stops polling and resets the views; prepare, stop and onRelease all go
   * through here.
   */
  public void onStopped() {
    //cancel current downloading job
    cancelDownloadJob();
    //stop progress time
    stopProgressTime();
    //reset view
    handleViewsOnError();
  }

  /**
   * stop mCurrentUrl and reset views
   */
  private void stopIfNotValid(CircularImageView circularImageView, String url) {
    if (circularImageView == mCircularIV && isNewUrl(url)) {
      stop();
    }
  }

  public void release() {
    // Keeps player options by default.
    release(true);
  }

  /**
   * release everything
   */
  public void release(boolean savePlayerOptions) {
    // With a service present the service performs the release; without one the views and bindings
    // are cleared here through onRelease.
    if (MusicPlaybackService.sMusicService != null) {
      MusicPlaybackService.sMusicService.release(savePlayerOptions);
    } else {
      onRelease();
    }
  }

  public void releaseIfDownloading() {
    // Drops a running download without touching the service player.
    if (isDownloading()) {
      onRelease();
    }
  }

  /**
   * Clears the item, URL and both circular views after resetting, so isNewUrl is true for every
   * URL afterwards.
   */
  public void onRelease() {
    onStopped();
    mCircularIV = null;
    mPreviousCircularIV = null;
    mBaseItem = null;
    mCurrentUrl = null;
  }

  /**
   * reset the view to play mode
   */
  private void handleViewsOnError() {
    // In circular mode the replaced view is reset and forgotten before the current one; otherwise
    // only the linear view is reset, using the start-time flag.
    if (mIsCircularProgressTime) {
      if (mPreviousCircularIV != mCircularIV) {
        resetView(mPreviousCircularIV, ignorePlayImage);
        mPreviousCircularIV = null;
      }
      resetView(mCircularIV, ignorePlayImage);
    } else if (mPlayerProgressView != null) {
      mPlayerProgressView.resetViews(reset, true);
    }
  }

  /**
   * Sets the play image, or no image when ignorePlayImage is true, and removes both progress
   * modes. Passing true also clears the stored flag, so it applies to one reset only.
   */
  private void resetView(CircularImageView circularImageView, boolean ignorePlayImage) {
    if (circularImageView != null) {
      //reset second image
      circularImageView.setSecondImageResource(ignorePlayImage ? 0 : getPlayResId());
      //reset all modes
      circularImageView.removeProgressMode(2);
      circularImageView.removeProgressMode(1);
      if (ignorePlayImage) {
        this.ignorePlayImage = false;
      }
    }
    if (mPlayerProgressView != null && musicItemType == MusicItemType.SAMPLE) {
      mPlayerProgressView.enableSeekBar(false);
    }
  }

  /**
   * Used in holders which contain this sampleUri later
   */
  public void syncView(CircularImageView circularImageView, String url) {
    syncView(circularImageView, url, false);
  }

  /**
   * Used in holders which contain this sampleUri later
   */
  public void syncView(CircularImageView circularImageView, String url, boolean ignorePlayImage) {
    // For another URL the view is unbound if it was current and then reset; for the current URL it
    // is bound and shows download, playback progress or the idle image.
    if (isNewUrl(url)) {
      //reset current playing/downloading sample
      resetCurrentCircularIV(circularImageView);
      //reset this circularImageView
      resetView(circularImageView, ignorePlayImage);
    } else {
      setCircularImageView(circularImageView);
      this.ignorePlayImage = ignorePlayImage;
      if (isDownloading()) {
        showIndeterminateProgress();
      } else if (isPlaying()) {
        // Starting polling at once and refreshing the max and stop image restores a view that is
        // bound again while the track plays.
        startProgressTime(0);
        synchronized (LOCK) {
          if (mCircularIV != null && MusicPlaybackService.sMusicService != null) {
            mCircularIV.setMaxProgress(MusicPlaybackService.sMusicService.duration());
            mCircularIV.setSecondImageResource(getStopResId());
          }
        }
      } else {
        resetView(circularImageView, ignorePlayImage);
      }
    }
  }

  public void syncPauseView(PlayerProgressView playerProgress, String url,
      boolean enableSeekBarOnRestore) {
    // Does nothing until a progress view has been bound through the progress-view getInstance.
    if (mPlayerProgressView == null) {
      return;
    }
    if (mHandlerUI != null) {
      // Moves from circular to line polling: the circular runnable is removed, the circular view
      // reset, and the mode flag cleared so later start and stop calls target the line runnable.
      mHandlerUI.removeCallbacks(mCircularProgressTime);
    }
    resetView(mCircularIV, false);
    sInstance.mIsCircularProgressTime = false;
    if (isDownloading()) {
      synchronized (LOCK) {
        if (mPlayerProgressView != null) {
          mPlayerProgressView.setIndeterminate(true);
        }
      }
    } else if (isPlaying()) {
      startProgressTime(0);
      synchronized (LOCK) {
        if (mPlayerProgressView != null && MusicPlaybackService.sMusicService != null) {
          // The passed view replaces the bound one only while the service exists.
          setPlayerProgressView(playerProgress);
        }
      }
      // Points the service at url; a playing player is marked prepared so later prepared checks
      // match.
      MusicPlaybackService.sMusicService.setPath(url);
      if (MusicPlaybackService.sMusicService.isPlaying()) {
        MusicPlaybackService.sMusicService.getMediaPlayer().setPrepared(true);
      }
    } else if (isPreparing()) {
      onStartPreparing();
    } else if (mPlayerProgressView != null) {
      mPlayerProgressView.resetViews(true, enableSeekBarOnRestore);
    }
  }

  /**
   * Unbinds the view only if it is the current one, leaving any other binding intact.
   */
  private void resetCurrentCircularIV(CircularImageView circularImageView) {
    synchronized (LOCK) {
      if (mCircularIV != null && mCircularIV == circularImageView) {
        mCircularIV = null;
      }
    }
  }

  //***************************************** Download Sample *****************************************//
  private void download(String url, String filePath) {
    //cancel previous downloading job
    cancelDownloadJob();
    // The downloader gets this instance as its MediaHandler, and onFinishDownloading continues
    // from a finished download.
    mMusicDownloader = new MusicDownloader(url, filePath, this);
    mMusicDownloader.start();
    //show indeterminate progress bar until download finished
    showIndeterminateProgress();
  }

  private void cancelDownloadJob() {
    // Cancels through CustomThread and forgets the downloader, so isDownloading turns false.
    CustomThread.cancelTask(mMusicDownloader);
    mMusicDownloader = null;
  }

  @Override
  public void onProgress(final int progress) {
    // nothing to do
  }

  public void showIndeterminateProgress() {
    synchronized (LOCK) {
      if (mCircularIV != null) {
        mCircularIV.addProgressMode(1);
        mCircularIV.setSecondImageResource(getStopResId());
      }
    }
  }

  @Override
  public void onFinishDownloading(boolean success, String url, String filePath, String title) {
    // Success prepares the file marked as coming from a download; failure releases everything.
    if (success) {
      prepare(true, filePath);
    } else {
      release();
    }
  }

  /**
   * Starts polling at once, so the view moves during preparation.
   */
  public void onStartPreparing() {
    //Start progress time
    startProgressTime(0);
  }

  private void showHideSpinningBar(boolean show) {
    if (!show) {
      synchronized (LOCK) {
        if (mCircularIV != null) {
          // The fade takes 300 ms after a download and none otherwise.
          mCircularIV.hideSpinningBarSmoothly(mPlayingWithAnim ? 300 : 0);
        }
      }
    }
  }

  private void startProgressTime(long after) {
    // Clears the current mode's pending runnable before posting, so at most one of that mode is
    // queued.
    if (mHandlerUI != null) {
      stopProgressTime();
      if (!mIsCircularProgressTime) {
        mHandlerUI.postDelayed(mLineProgressTime, after);
      } else {
        mHandlerUI.postDelayed(mCircularProgressTime, after);
      }
    }
  }

  private void stopProgressTime() {
    if (mHandlerUI != null) {
      if (!mIsCircularProgressTime) {
        mHandlerUI.removeCallbacks(mLineProgressTime);
      } else {
        mHandlerUI.removeCallbacks(mCircularProgressTime);
      }
    }
  }

  private void setViewProgress(long progress) {
    synchronized (LOCK) {
      if (mCircularIV != null) {
        mCircularIV.setLinearProgress(true);
        mCircularIV.addProgressMode(2);
        // Takes the max from the service when the view has none yet, such as a view bound after
        // playback began.
        if (mCircularIV.getMaxProgress() <= 0 && MusicPlaybackService.sMusicService != null) {
          mCircularIV.setMaxProgress(MusicPlaybackService.sMusicService.duration());
        }
        mCircularIV.setProgress(progress);
      }
    }
  }

  public void setPlayerViewProgress(long currentPosition, long duration, int bufferPercentage) {
    synchronized (LOCK) {
      if (mPlayerProgressView == null) {
        return;
      }
      // Tracks show the service duration; samples cast mBaseItem to MusicItem, show its sample
      // length and keep seeking disabled.
      if (musicItemType != MusicItemType.SAMPLE) {
        mPlayerProgressView.setProgress(currentPosition, duration, bufferPercentage, musicItemType);
      } else if (mBaseItem != null) {
        mPlayerProgressView.setProgress(currentPosition, ((MusicItem) mBaseItem).getSampleLength(),
            bufferPercentage, musicItemType);
        mPlayerProgressView.enableSeekBar(false);
      }
    }
  }

  public int getPlayResId() {
    return mPlayResId;
  }

  public void setPlayResId(int playResId) {
    mPlayResId = playResId;
  }

  public int getStopResId() {
    return mStopResId;
  }

  public void setStopResId(int stopStopResId) {
    mStopResId = stopStopResId;
  }

  public void setPlayerProgressView(PlayerProgressView playerProgressView) {
    this.mPlayerProgressView = playerProgressView;
  }

  public void pauseWithUiReflection(Context context) {
    try {
      // Sends CMD_PAUSE by pending intent and updates the views at once; a cancelled intent is
      // only logged and the views stay unchanged.
      Utilities.getMusicPendingIntent(context, "CMD_PAUSE").send();
      MediaPlayerUtils.getInstance().onPaused();
    } catch (PendingIntent.CanceledException e) {
      e.printStackTrace();
    }
  }

  public void seekTo(long position) {
    // Seeks only when the service player reports ready; otherwise the call is dropped.
    if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService
        .getMediaPlayer() != null && MusicPlaybackService.sMusicService.getMediaPlayer().isReady()) {
      MusicPlaybackService.sMusicService.getMediaPlayer().seekTo(position);
    }
  }

  public void setPlayerOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
    this.onErrorListener = onErrorListener;
  }

  public void sendPlayerOnErrorListener(MediaPlayer mp, int what, int extra) {
    // Forwards a player error to the registered listener, if there is one.
    if (onErrorListener != null) {
      onErrorListener.onError(mp, what, extra);
    }
  }
}
