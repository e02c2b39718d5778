/*
 * Runs music playback as a bound and started Android service that drives one current
 * AppMediaPlayer and optionally keeps a second one preloaded for the next playlist item. Commands
 * arrive as intents in checkIntentCall, or directly from the receivers, and go through
 * handlePlayRequest. That method decides whether to reuse, prepare, start, pause, resume or stop
 * the player. The current item, path, item type and saved positions live in fields shared by all
 * these paths. start also refreshes the foreground notification and the media session and begins
 * caching the next song. Headset, Bluetooth, connectivity and audio-focus receivers feed the same
 * command path, and a static instance reference lets other code ask what is playing.
 */
package com.samsung.srjo.redemption.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.a.a.AppMediaPlayer;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.fragments.CachedMediaItems;
import com.samsung.srjo.redemption.fragments.MediaCacheManager;
import com.samsung.srjo.redemption.fragments.MusicPlayerFragment;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.utilities.AccessoryCommandChannel;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomMediaSessionCallback;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.MediaPlayerUtils;

/**
 * Registers itself as the player's prepared, completion, error, buffering and state listener, so
 * playback events come back into this service on the player's callbacks.
 */
public class MusicPlaybackService extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        AppMediaPlayer.PlayerStateListener {

    /**
     * Intents are acted on only when their action equals this value; the CMD_* strings travel in
     * the CMD_NAME extra.
     */
    public static final String ACTION_CMD = "com.samsung.srjo.redemption.services.ACTION_CMD";
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_NEXT = "CMD_NEXT";
    public static final String CMD_PREVIOUS = "CMD_PREVIOUS";
    public static final String CMD_PLAY = "CMD_PLAY";
    public static final String CMD_PAUSE = "CMD_PAUSE";
    public static final String CMD_PAUSE_CLEAR_NOTIFICATION = "CMD_PAUSE_CLEAR_NOTIFICATION";
    public static final String CMD_STOP = "CMD_STOP";
    public static final String CMD_RESUME = "CMD_RESUME";
    public static final String CMD_PLAY_SAMPLE = "CMD_PLAY_SAMPLE";
    /**
     * Set in onCreate and cleared in onDestroy; the static query methods read through it and
     * return false while no service exists.
     */
    public static MusicPlaybackService sMusicService;
    private static final String TAG = "MusicPlaybackService";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by next/previous commands so that the stop that follows keeps the streaming
     * notification; stop clears it again.
     */
    private boolean isNextOrBackCmd = false;
    private AudioManager mAudioManager;
    private SamNotificationManager mSamNotificationManager;
    private MusicItemType mMusicItemType;
    private BaseItem mItem;
    /**
     * Player preloaded with the next cached item. initMediaPlayerIfNull can adopt it as
     * mMediaPlayer, after which both fields point to the same object.
     */
    private AppMediaPlayer mNextPlayer;
    private CachedMediaItems mCachedMediaItems;
    /**
     * When true, hiding the notification also calls stopForeground(true); it is set by
     * pause-and-clear and reset by prepareApplicationExitData.
     */
    private boolean stopBackgroundService = false;
    private AppMediaPlayer mMediaPlayer;
    private String mPath;
    private MusicPlayerFragment musicPlayerFragment;
    /**
     * lastCurrentPos and lastDuration hold the position and duration captured on a connection
     * error, so a rebuilt player can continue from there.
     */
    private long lastCurrentPos;
    private long lastDuration;
    /**
     * Pending start position; start seeks here once and then resets it, along with the saved
     * position state, to zero.
     */
    private long seekTo;
    /**
     * True between a connection error and the next successful start; while true, a newly built
     * player gets the saved offset and duration.
     */
    private boolean restoreLastPos;
    /**
     * Path kept while offline so the connectivity receiver can restore mPath before retrying.
     */
    private String tempPath;
    private boolean connectivityReceiverIsOn = false;
    /**
     * Records whether playback was active when focus was lost, so a later focus gain only restarts
     * playback that had been running.
     */
    private boolean wasPlayingOnFocusLoss = false;
    private TelephonyManager mTelephonyManager;
    private MediaSessionCompat mediaSessionCompat;
    /**
     * Decides whether stop cancels the streaming notification: hideNotification and a plain stop
     * set it, and hideNotification(false) clears it.
     */
    private boolean isNotificationHideable;
    /**
     * Only the ACL-disconnected action leads to work. It saves the current player offset to
     * preferences and then pauses, so playback can later resume from that point.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                if (isPlaying()) {
                    AppMediaPlayer appMediaPlayer = getMediaPlayer();
                    if (appMediaPlayer != null) {
                        // The preference is written before the pause so the stored progress
                        // matches the position the player had when the device dropped.
                        SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", appMediaPlayer.getTimeOffset(), true);
                    }
                    handlePlayRequest(ACTION_CMD, CMD_PAUSE);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (state) {
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Both pause variants count as pause; null or empty commands do not.
     */
    private static boolean isPauseCommand(String command) {
        return !TextUtils.isEmpty(command) && (command.equals(CMD_PAUSE) || command.equals(CMD_PAUSE_CLEAR_NOTIFICATION));
    }

    /**
     * Compares the item's unique download key with the current item's key, and also requires the
     * sample-or-stream flag to match isSample.
     */
    public static boolean isPlayingItem(BaseItem item, boolean isSample) {
        return item != null && isPlayingItem(SamDownloadManager.getUniqueKey(item), isSample);
    }

    public static boolean isPlayingItem(LibraryItem item, boolean isSample) {
        return item != null && isPlayingItem(SamDownloadManager.getUniqueKey(item), isSample);
    }

    /**
     * Sample state is read from the live static instance; it is false when no service is running.
     */
    public static boolean isPlayingSampleItem() {
        return sMusicService != null && sMusicService.mMusicItemType == MusicItemType.SAMPLE && sMusicService.isPlaying();
    }

    public static boolean isPausedSampleItem() {
        return sMusicService != null && sMusicService.mMusicItemType == MusicItemType.SAMPLE && sMusicService.isPaused();
    }

    public static boolean isPlayingOrPausedSampleItem() {
        return isPlayingSampleItem() || isPausedSampleItem();
    }

    /**
     * True only while actually playing, not when paused. Any exception thrown during key lookup is
     * swallowed and yields false.
     */
    private static boolean isPlayingItem(String key, boolean isSample) {
        boolean result = false;
        try {
            if (key != null && sMusicService != null && sMusicService.isPlaying() && sMusicService.mItem != null &&
                    SamDownloadManager.getUniqueKey(sMusicService.mItem).equals(key) && sMusicService.isSampleOrStream() == isSample) {
                result = true;
            }
        } catch (Exception exception) {
            // do nothing.
        }
        return result;
    }

    /**
     * Sets up an encrypted source on the given player. The key and IV stored on the item are
     * themselves encrypted, so they are decrypted with a passphrase before being handed to the
     * player.
     */
    private static void setMediaDataSource(AppMediaPlayer player, BaseItem item, String dataSource) throws Exception {

        // The passphrase is the SHA-1 of the item token concatenated with the SHA-1 of the account
        // ID, so it depends on both the item and the signed-in account.
        String encryptKey = Utilities.SecurityUtils.getItemToken(Redemption.getInstance(), item.getEncryptionUUID());
        String accountIdHashed = Utilities.SecurityUtils.hashStringToSHA1(Utilities.SecurityUtils.getSamsungAccountID(Redemption.getInstance()));
        String passphrase = Utilities.SecurityUtils.hashStringToSHA1(encryptKey + accountIdHashed);

        // Decrypted values are trimmed before hex conversion because hexToBytes receives them as
        // text.
        String decodedKey = Utilities.SecurityUtils.decrypt(item.getEncryptionKey(), passphrase, Utilities.SecurityUtils.printKeyHash()).trim();
        String iv = Utilities.SecurityUtils.decrypt(item.getEncryptionIV(), passphrase, Utilities.SecurityUtils.printKeyHash()).trim();

        // Key and IV are hex strings and become raw byte arrays for the player.
        byte[] byteKey = Utilities.SecurityUtils.hexToBytes(decodedKey);
        byte[] byteIV = Utilities.SecurityUtils.hexToBytes(iv);

       // Any failure in these steps propagates as an exception to the caller.
       player.setSource(Uri.parse(dataSource), byteKey, byteIV);
    }


    /**
     * For ringtones and samples, applies the item's sample length to the player through
     * setPosition; other items are left unchanged.
     */
    private static void setCustomDurationForSamples(AppMediaPlayer player, MusicItemType mMusicItemType, BaseItem item){
        if (player == null) {
            return;
        }
        // A ringtone qualifies even when the type is not SAMPLE.
        if (item instanceof RingtoneItem || mMusicItemType == MusicItemType.SAMPLE) {
            player.setPosition(((MusicItem) item).getSampleLength());
        }

    }


    /**
     * Makes the next hideNotification also drop the foreground state.
     */
    public void setStopBackgroundServiceOn() {
        this.stopBackgroundService = true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Wires up system services, the notification manager and the broadcast receivers; the static
     * instance becomes visible from here on.
     */
    @Override
    public void onCreate() {
        // Assigned first so the notification manager and static queries see this instance.
        sMusicService = this;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Notifications open HomeDistributorActivity with fragment_id 1 by default; prepare
        // replaces this bundle for sample items.
        mSamNotificationManager = new SamNotificationManager(sMusicService);
        mSamNotificationManager.setTargetClass(HomeDistributorActivity.class);
        // These extras are carried by the notification's target intent.
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_id", 1);
        mSamNotificationManager.setBundle(bundle);

        // Headset plug events go to headsetStateReceiver, which pauses or stops when the state is
        // 0.
        IntentFilter headsetPlugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetStateReceiver, headsetPlugFilter);

        // The same receiver is registered for two Bluetooth filters, so onDestroy unregisters it
        // with a single call.
        IntentFilter bluetoothPlugFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, bluetoothPlugFilter);
        registerReceiver(bluetoothReceiver, bluetoothFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    /**
     * Every start intent is processed by checkIntentCall. START_NOT_STICKY means the system does
     * not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkIntentCall(intent);
        // A null intent reaching checkIntentCall stops the service.
        return START_NOT_STICKY;
    }

    /**
     * Releases playback, clears the static instance and unregisters each receiver that was
     * registered.
     */
    @Override
    public void onDestroy() {
        // release runs before sMusicService is cleared, while the player and notification are
        // still reachable.
        release();
        sMusicService = null;
        unregisterReceiver(headsetStateReceiver);
        unregisterReceiver(bluetoothReceiver);
        if (mCachedMediaItems != null) {
            mCachedMediaItems.release();
        }
        if (mediaSessionCompat != null) {
            mediaSessionCompat.setActive(false);
            mediaSessionCompat.release();
            mediaSessionCompat = null;
        }
        // The connectivity receiver is registered only after an offline error, so it is
        // unregistered only when that flag is set.
        if (connectivityReceiverIsOn) {
            unregisterReceiver(mConnectivityReceiver);
        }
        super.onDestroy();
    }

    /**
     * Parses a start intent into command, item, path, type and start position, then sends
     * next/previous to the player fragment or as broadcasts, and everything else to
     * handlePlayRequest.
     */
    public void checkIntentCall(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String command = intent.getStringExtra(CMD_NAME);
            BaseItem item = intent.getParcelableExtra("param_item");

            String mItemPath = intent.getStringExtra("extra_item_path");
            // A positive progress extra wins; otherwise lastCurrentPos is used, e.g. extra 0 with
            // lastCurrentPos 42000 gives seekTo 42000.
            seekTo = intent.getLongExtra("extra_current_progress", 0);
            seekTo = seekTo > 0 ? seekTo : lastCurrentPos;

            // Next and previous never reach handlePlayRequest; they return right after delegating.
            if (action != null && action.equals(ACTION_CMD)) {
                if (command.equals(CMD_PREVIOUS)) {
                    // Marks the stop caused by switching songs so that it keeps the notification.
                    isNextOrBackCmd = true;
                    if (musicPlayerFragment != null) {
                        musicPlayerFragment.PlayNextPreviousSong(R.id.previous_full);
                    } else {
                        AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.prev_stream_action");
                    }
                    return;
                } else if (command.equals(CMD_NEXT)) {
                    isNextOrBackCmd = true;
                    if (musicPlayerFragment != null) {
                        musicPlayerFragment.PlayNextPreviousSong(R.id.next_full);
                    } else {
                        AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.next_stream_action");
                    }
                    return;
                }
            }

            // Missing type extra falls back to DEFAULT, which counts as neither sample nor stream.
            MusicItemType mMusicItemType = (MusicItemType) intent.getSerializableExtra("extra_is_sample");
            if(mMusicItemType==null){
                mMusicItemType = MusicItemType.DEFAULT;
            }

            // The intent's item and path are passed explicitly; the fields are only overwritten
            // inside a play command.
            handlePlayRequest(action, command, item, mItemPath, mMusicItemType);
        } else {
            // A null intent ends the service.
            stopSelf();
        }
    }

    /**
     * Replays a command against the stored item, path and type; the receivers and focus listener
     * use it.
     */
    public void handlePlayRequest(String action, String command) {
        handlePlayRequest(action, command, mItem, mPath, mMusicItemType);
    }

    /**
     * Central command dispatcher. Play reuses or prepares the player, pause and stop delegate, and
     * resume turns into a play call. The accessory channel and action log are written only for
     * play.
     */
    private void handlePlayRequest(String action, String command, BaseItem item, String path, MusicItemType mMusicItemType) {
        if (action == null || !action.equals(ACTION_CMD)) {
            return;
        }

        // Play is refused while a call is ringing or off-hook, with a toast instead of playback.
        if (command.equals(CMD_PLAY)) {
            switch (mTelephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    UIUtils.showToast(this, getString(R.string.phone_is_ringing_music_message));
                    return;
                default:
                    break;
            }

            // A play request with no item does nothing.
            if (item == null) {
                return;
            }

            // Reuse is possible when no path is set yet or the same path is requested. For
            // example, mPath "a" with path "b" gives false, so stop releases the old player first.
            boolean canReuse = TextUtils.isEmpty(mPath) || mPath.equals(path);
            // stop clears mItem and mPath, so the new values must be assigned after it.
            if (!canReuse) {
                stop();
            }
            mItem = item;
            mPath = path;
            mCachedMediaItems = CachedMediaItems.getInstance();

            this.mMusicItemType = mMusicItemType;

            // A prepared player for the same path just starts; otherwise a non-empty path triggers
            // a fresh prepare.
            if (canReuse && isPrepared()) {
                start();
            } else if (!TextUtils.isEmpty(mPath)) {
                prepare();
            } else if (isPlaying()) {
                stop();
            }
        } else if (isPauseCommand(command)) {
            pause(command.equals(CMD_PAUSE_CLEAR_NOTIFICATION), false);
        } else if (command.equals(CMD_RESUME)) {
            if(TextUtils.isEmpty(mPath) && mCachedMediaItems != null && mItem != null){
                String streamLink = mCachedMediaItems.getCacheManager().getItemStreamLink(mItem);
                if (!TextUtils.isEmpty(streamLink)) {
                    mPath = streamLink;
                }
            }
            // The recursive play call does the accessory broadcast itself, so this branch returns
            // to avoid handling the command twice.
            if (!TextUtils.isEmpty(mPath)) {
                command = CMD_PLAY;
                handlePlayRequest(action, command, mItem, mPath, this.mMusicItemType);
                return;
            }
        } else if (command.equals(CMD_STOP)) {
            stop(false, true);
        }
        // This runs only for play commands; a resume sends them through the play call it makes above.
        // Pause, stop and resume alone send nothing to the accessory channel.
        if (mItem != null && command.equals(CMD_PLAY)) {
            // Tells the accessory channel and the action log that the current item is being
            // played.
            String cmdChannel = AccessoryCommandChannel.writeCommand(mItem.getId(), command);
            AppBroadcastManager.getInstance().sendAccessoryBroadcast(cmdChannel);
            ActionHelper.add(this, mItem, command, Scope.ITEM);
        }
    }

    /**
     * Builds or adopts a player for mPath, sets its source, updates type-specific state and shows
     * a progress notification. Any exception releases everything.
     */
    public void prepare() {
        try {
            // Releases the previous player so initMediaPlayerIfNull always creates or adopts a new
            // one.
            resetPlayer();

            // When the preloaded next player was adopted, it already has its source, so setting
            // one again is skipped.
            if (!initMediaPlayerIfNull()) {
                if (!TextUtils.isEmpty(mItem.getEncryptionUUID())) {
                    setMediaDataSource(mMediaPlayer, mItem, mPath);
                } else {
                    mMediaPlayer.prepare(Uri.parse(mPath));
                }
                // Sample and ringtone length is applied only to a freshly created player.
                setCustomDurationForSamples(mMediaPlayer, mMusicItemType, mItem);
            }

            // Streams report preparation to MediaPlayerUtils. Samples other than ringtones instead
            // retarget the notification to fragment_id 2 with a clone of the item.
            if (mMusicItemType == MusicItemType.STREAM) {
                MediaPlayerUtils.getInstance().onStartPreparing();
            } else if (mMusicItemType == MusicItemType.SAMPLE) {
                if (!(mItem instanceof RingtoneItem)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_id", 2);
                    bundle.putBoolean("is_app_source_extra", false);
                    bundle.putParcelable("param_item", mItem.clone());
                    bundle.putInt("more_param_click_origin", ItemType.STREAM.getId());
                    mSamNotificationManager.setBundle(bundle);
                }
            } else {
                // Items of other types mark their download entry as QUEUED while preparing.
                if (!isSampleOrStream()) {
                    Redemption.getInstance().getDownloadManager().updateStreamTypeStatus(mItem, DownloadStatus.QUEUED);
                }
            }
            // Passing -1 shows the notification with progress -1 rather than the player position.
            showNotification(-1);
            // The player is left paused after preparation; onPrepared or start decides when it
            // actually plays.
            mMediaPlayer.pause();
        } catch (Exception e) {
            release();
        }
    }

    /**
     * Creates mMediaPlayer when it is null and registers this service on it. It returns true only
     * when the preloaded next player matches mPath and is adopted.
     */
    private synchronized boolean initMediaPlayerIfNull() {
        boolean result = false;
        if (mMediaPlayer == null) {
            // The preloaded player is taken only if its URL equals the current path; otherwise it
            // is released so only one loaded spare exists.
            if (mNextPlayer != null && mPath != null && mPath.equals(mNextPlayer.getUrl())) {
                mMediaPlayer = mNextPlayer;
                result = true;
            } else {
                mMediaPlayer = new AppMediaPlayer();
                resetNextPlayer();
            }
            // Listeners are re-registered whether the player is new or adopted, so callbacks
            // always reach this service.
            mMediaPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener) this);
            mMediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) this);
            mMediaPlayer.setOnErrorListener((MediaPlayer.OnErrorListener) this);
            mMediaPlayer.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener) MusicPlaybackService.this);
            mMediaPlayer.setPlayerStateListener(MusicPlaybackService.this);
            // After a connection error, the rebuilt player starts from the saved offset and
            // reports the saved duration.
            if (restoreLastPos) {
                mMediaPlayer.setTimeOffset(lastCurrentPos);
                mMediaPlayer.setDurationOverride(lastDuration);
            }
        }

        return result;
    }

    private void resetNextPlayer() {
        if (mNextPlayer != null) {
            mNextPlayer.release();
            mNextPlayer = null;
        }
    }

    /**
     * Preloads the next playlist item into mNextPlayer. It does nothing without a playlist, when
     * Wi-Fi is required on a metered network, or when that item is already being fetched or has
     * been fetched.
     */
    public void startCachingNextSongs(boolean mustBeOnWifi) {
        if (mCachedMediaItems == null) {
            return;
        }
        // start passes true, so automatic caching happens only on unmetered connections.
        if (mustBeOnWifi && Utilities.isConnectedMetered(this)) {
            return;
        }
        // Fetches only when the next item is neither in progress nor already cached.
        if (!mCachedMediaItems.getCacheManager().isFetchingCurrentItem(mCachedMediaItems.getNextItem()) &&
                mCachedMediaItems.getCacheManager().getFetchedItem(mCachedMediaItems.getNextItem()) == null) {
            mCachedMediaItems.getCacheManager().fetchData(mCachedMediaItems.getNextItem(), true, new MediaCacheManager.FetcherCallback() {
                @Override
                public void onFinished(boolean isSuccess, BaseItem item) {
                    if (!isSuccess || item == null) {
                        return;
                    }
                    // If the spare was already adopted as the current player, releasing it would
                    // cut off playback, so only a separate spare is released.
                    if (mNextPlayer != mMediaPlayer) {
                        resetNextPlayer();
                    }
                    // Source errors are swallowed, leaving a player without a source that
                    // initMediaPlayerIfNull will not adopt unless its URL matches mPath.
                    mNextPlayer = new AppMediaPlayer();
                    try {
                        setMediaDataSource(mNextPlayer, item, item.getDownloadLink());
                        setCustomDurationForSamples(mNextPlayer, mMusicItemType,item);

                    }catch (Exception e){
                        //do nothing
                    }

                    // Play-when-ready is set on the preloaded player.
                    mNextPlayer.setPlayWhenReady(true);
                }
            });
        }
    }

    /**
     * Starts a prepared, idle player after gaining audio focus. It then applies any pending seek,
     * updates listeners, status, notification and media session, and triggers preloading.
     */
    private void start() {
        // Does nothing if there is no prepared player or playback is already running.
        if (!isPrepared() || isPlaying()) {
            return;
        }

        // Without focus, sample and stream listeners are told the player is released, and playback
        // does not start.
        if (requestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (isSampleOrStream()) {
                MediaPlayerUtils.getInstance().onRelease();
            }
            return;
        }

        // The pending seek also ends the error-recovery state, so a later player build no longer
        // restores the old offset.
        if (seekTo != 0) {
            mMediaPlayer.seekTo(seekTo);
            lastCurrentPos = 0;
            seekTo = 0;
            lastDuration = 0;
            restoreLastPos = false;
        }

        // Plays through the player with the item type and id; mItem must be non-null here.
        mMediaPlayer.playSong(mMusicItemType,mItem.getId());
        // A toast warns when music volume is zero, but playback still starts.
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            UIUtils.showToast(this, R.string.media_muted);
        }
        // Samples and streams notify MediaPlayerUtils; other items mark their download entry as
        // STREAMING.
        if (isSampleOrStream()) {
            MediaPlayerUtils.getInstance().onStartPlaying(null);
        } else {
            Redemption.getInstance().getDownloadManager().updateStreamTypeStatus(mItem, DownloadStatus.STREAMING);
        }

        // playback state 3 means the player is ready
        boolean isPlaying =mMediaPlayer.getPlaybackState()==3;
        // A player already in the ready state gets a notification with its real position;
        // otherwise it shows progress -1.
        if (isPlaying) {
            showNotification();
        } else {
            showNotification(-1);
        }

        // The media session is refreshed on each start so metadata follows the current item.
        manageMediaSessionConfig();
        // Passing true restricts preloading to unmetered networks.
        startCachingNextSongs(true);
    }

    /**
     * Creates the media session once, routing media buttons through MediaButtonReceiver, then
     * updates its metadata and playback state from the current item.
     */
    private void manageMediaSessionConfig(){
        if (mediaSessionCompat == null) {
            ComponentName componentName = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
            mediaSessionCompat = new MediaSessionCompat(this, "tag", componentName, null);
            // Transport controls are enabled only on Lollipop and later; earlier versions handle
            // media buttons only.
            if (Utilities.isLollipop()) {
                mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            } else {
                mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            }
            mediaSessionCompat.setCallback(new CustomMediaSessionCallback());
            mediaSessionCompat.setActive(true);

            // The notification manager is linked to the session once, when the session is created.
            if (mSamNotificationManager != null) {
                mSamNotificationManager.associateMediaSession(mediaSessionCompat);
            }
        }

        // createMediaData reads mItem, so this runs only while an item is set.
        mediaSessionCompat.setMetadata(createMediaData());
        mediaSessionCompat.setPlaybackState(createPlaybackState());
    }

    public void pause() {
        pause(false, false);
    }

    /**
     * Pauses playback, or releases a player still preparing. It updates listeners and download
     * status, then either clears the notification or keeps it without foreground state.
     */
    public void pause(final boolean pauseAndClearNotification, boolean showOnDeviceNotification) {
        // Progress is saved only if the preference key already exists, for example after a
        // Bluetooth disconnect wrote it.
        if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress") &&
                sMusicService != null && sMusicService.getMediaPlayer() != null) {
            SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", sMusicService.getMediaPlayer().getTimeOffset());
        }

        // A preparing player cannot be paused, so it is released instead.
        if (isPlaying()) {
            mMediaPlayer.pauseSong(mMusicItemType);
        } else if (isPreparing()) {
            mMediaPlayer.release();
        }

        // Non-sample, non-stream items return their download entry to NORMAL.
        if (isSampleOrStream()) {
            MediaPlayerUtils.getInstance().onPaused();
        } else {
            Redemption.getInstance().getDownloadManager().updateStreamTypeStatus(mItem, DownloadStatus.NORMAL);
        }

        // Clearing also sets stopBackgroundService, so hideNotification removes the foreground
        // state.
        if (pauseAndClearNotification) {
            stopBackgroundService = true;
            hideNotification();
        } else {
            hideNotification(showOnDeviceNotification);
        }

        // The session, if present, is updated with the paused state.
        if (mediaSessionCompat != null) {
            mediaSessionCompat.setPlaybackState(createPlaybackState());
        }
    }

    /**
     * Reports playing or paused from the live player, with lastCurrentPos as the position and a
     * speed of 1.0.
     */
    private PlaybackStateCompat createPlaybackState() {
        return new PlaybackStateCompat.Builder().setActions(310L)
                .setState((isPlaying()) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, lastCurrentPos, 1.0F)
                .build();

    }

    private void stop() {
        stop(false);
    }

    public void stop(boolean forceRemoveNotification) {
        stop(forceRemoveNotification, false);
    }

    /**
     * Releases the player, informs listeners and download status, and clears item, path and
     * saved-position state. The notification stays when the stop came from next or previous.
     */
    public void stop(boolean forceRemoveNotification, boolean stoppedByUser) {
        resetPlayer();
        // User stops send onStopped; other stops send onRelease, so listeners can tell the two
        // apart.
        if (isSampleOrStream()) {
            if (stoppedByUser) {
                MediaPlayerUtils.getInstance().onStopped();
            } else {
                MediaPlayerUtils.getInstance().onRelease();
            }
        } else {
            // Items that are neither sample nor stream mark their download entry as CANCEL.
            Redemption.getInstance().getDownloadManager().updateStreamTypeStatus(mItem, DownloadStatus.CANCEL);
        }
        // The isNextOrBackCmd flag is read once and then reset, so only the first stop after
        // next/previous keeps the notification.
        if (!isNextOrBackCmd) {
            isNotificationHideable = true;
            if (stopBackgroundService) {
                SamLogger.appendLog3(TAG,"stopForeground(true); line 741");
            }
        }
        isNextOrBackCmd = false;
        // The notification is cancelled only when it was marked hideable.
        if (mSamNotificationManager != null && this.isNotificationHideable) {
            mSamNotificationManager.cancel(NotificationType.STREAMING);
        }
        // mMusicItemType is kept, so type checks after a stop still see the last type.
        mItem = null;
        mPath = null;
        lastCurrentPos = 0;
        lastDuration = 0;
        restoreLastPos = false;
        // Audio focus is given up each time playback stops.
        abandonAudioFocus();
    }

    public void release() {
        release(true);
    }

    /**
     * With true, the next/previous flag is cleared first, so the stop cancels the notification.
     */
    public void release(boolean releasePlayerAndNotification) {
        // With false, a pending next/previous keeps the notification through the stop.
        if (releasePlayerAndNotification) {
            isNextOrBackCmd = false;
        }
        stop();
        resetPlayer();
    }

    /**
     * Releases and forgets the current player; errors during release are swallowed, so the
     * reference may stay set if release throws.
     */
    public void resetPlayer() {
        // When the player was the adopted spare, mNextPlayer still points to the released object.
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows the streaming notification. An explicit first argument replaces the progress value;
     * with no arguments the player position is used.
     */
    public void showNotification(int... maxProgressAndCurrentProgress) {
        // For example, showNotification(-1) passes -1, while showNotification() passes position().
        boolean hasMaxCurrentProgress = maxProgressAndCurrentProgress.length > 0;
        // No notification without a player, for ringtones, or for samples whose group does not
        // allow sample notifications.
        if (mMediaPlayer == null ||
                ((mMusicItemType == MusicItemType.SAMPLE) && !Redemption.getInstance().isShowSampleNotification(mItem.getGroupId())) ||
                (mItem instanceof RingtoneItem)) {
            return;
        }
        mSamNotificationManager.setNotificationType(NotificationType.STREAMING);

        // The last argument is true for every type except SAMPLE.
        NotificationCompat.Builder builder = mSamNotificationManager.buildNotificationMedia(mItem, true, hasMaxCurrentProgress ? maxProgressAndCurrentProgress[0] : position(), mMusicItemType != MusicItemType.SAMPLE);

        if (builder != null) {
            // Only non-sample playback promotes the service to the foreground with this
            // notification.
            if (mMusicItemType != MusicItemType.SAMPLE) {
                SamLogger.appendLog3(TAG,"startForeground(...); line 797");
                startForeground(NotificationType.STREAMING.getId(), builder.build());
            }
        }
    }

    /**
     * Marks the notification hideable and cancels it; foreground state is dropped only when
     * stopBackgroundService is set.
     */
    public void hideNotification() {
        isNotificationHideable = true;
        if (stopBackgroundService) {
            SamLogger.appendLog3(TAG,"stopForeground(true); line 805");
            stopForeground(true);
        }
        mSamNotificationManager.cancel(NotificationType.STREAMING);
    }

    /**
     * Rebuilds the notification in its non-playing form. When showOnDeviceNotification is false,
     * it leaves foreground while keeping the notification, on SDK versions above 21.
     */
    public void hideNotification(boolean showOnDeviceNotification) {
        mSamNotificationManager.setNotificationType(NotificationType.STREAMING);
        mSamNotificationManager.buildNotificationMedia(mItem, false, 0, mMusicItemType != MusicItemType.SAMPLE);
        if (!showOnDeviceNotification) {
            isNotificationHideable = false;
            if (Build.VERSION.SDK_INT > 21) {
                SamLogger.appendLog3(TAG,"stopForeground(true); line 819");
                stopForeground(false);
            }
        }
    }

    /**
     * Returns 0 without a player; otherwise the player's duration.
     */
    public long duration() {
        if (mMediaPlayer == null) {
            return 0;
        }
        return mMediaPlayer.getDuration();
    }

    public long position() {
        if (mMediaPlayer == null) {
            return 0;
        }
        return mMediaPlayer.getTimeOffset();
    }

    public int bufferPercentage() {
        if (mMediaPlayer == null) {
            return 0;
        }
        return mMediaPlayer.getBufferedPercentage();
    }


    /**
     * Seeks the player and returns the new position, or -1 when there is no player. The
     * notification is refreshed only while playing.
     */
    public long seek(long whereto) {
        if (mMediaPlayer == null) {
            return -1;
        }
        long newPos = mMediaPlayer.seekTo(whereto);

        // A paused seek leaves the notification unchanged.
        if (!isPlaying()) {
            return newPos;
        }

        boolean isPlaying =mMediaPlayer.getPlaybackState()==3;

        if (isPlaying) {
            showNotification();
        } else {
            showNotification(-1);
        }

        return newPos;
    }

    /**
     * All state queries return false when no player exists.
     */
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return mMediaPlayer != null && mMediaPlayer.isPaused();
    }

    public boolean isPrepared() {
        return mMediaPlayer != null && mMediaPlayer.isPrepared();
    }

    /**
     * True only when the path matches, the sample-or-stream flag matches and the player is
     * prepared.
     */
    public boolean isPrepared(String path, boolean isSample) {
        return path != null && path.equals(mPath) && isSampleOrStream() == isSample && isPrepared();
    }

    public boolean isPreparing() {
        return mMediaPlayer != null && mMediaPlayer.isPreparing();
    }

    public boolean isPreparing(String path, boolean isSample) {
        return path != null && path.equals(mPath) && isSampleOrStream() == isSample && isPreparing();
    }

    /**
     * DEFAULT and any other type count as neither.
     */
    private boolean isSampleOrStream() {
        return mMusicItemType == MusicItemType.SAMPLE || mMusicItemType == MusicItemType.STREAM;
    }

    public AppMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public BaseItem getItem() {
        return mItem;
    }

    /**
     * Forwards preparation to MediaPlayerUtils for samples and streams, then pauses if the player
     * is already playing, otherwise calls start.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (isSampleOrStream()) {
            MediaPlayerUtils.getInstance().onPrepared(mp);
        }
        // start itself re-checks readiness and audio focus.
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    /**
     * At the end of a track everything is released, including the notification, unless a
     * next/previous flag is still set.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
        // Completion is forwarded for every type except SAMPLE.
        if (mMusicItemType != MusicItemType.SAMPLE) {
            MediaPlayerUtils.getInstance().sendOnCompletionListener(null);
        }
    }

    /**
     * Error code 400 is handled by retrying from the saved position. Every other error, and the
     * offline case, is forwarded to MediaPlayerUtils.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        SamLogger.appendLog3(TAG,TAG + " :: onError() called with: mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");
        if (what == 400) {
            // If some error occurred connection with the player, we try to prepare this player again
            UIUtils.showToast(this, R.string.no_connection_message);
            // Position and duration are captured before the player is rebuilt so the new player
            // can restore both.
            lastCurrentPos = mMediaPlayer.getTimeOffset();
            lastDuration = mMediaPlayer.getDuration();
            restoreLastPos = true;
            SamLogger.appendLog3(TAG,"## " + TAG + " :: onError() called with: lastCurrentPos [" + lastCurrentPos + "], lastDuration = [" + lastDuration + "], restoreLastPos = [" + restoreLastPos + "]");
            SamLogger.appendLog3(TAG,TAG + " :: onError :: Utilities.isConnected() = [" + Utilities.isConnected() + "]");
            // When online, the retry happens immediately through a play request for the same item.
            if (Utilities.isConnected(this)) {
                SamLogger.appendLog3(TAG,TAG + " :: onError() connection available :: retry");
                // An existing pending seek is kept; otherwise playback resumes from the captured
                // position.
                seekTo = seekTo > 0 ? seekTo : lastCurrentPos;
                // tempPath exists only if an earlier error happened offline; it restores the path
                // that pause may have left.
                if (tempPath != null) {
                    setPath(tempPath);
                }
                tempPath = null;

                // The player goes through prepare, where restoreLastPos applies the saved offset
                // and duration.
                handlePlayRequest(ACTION_CMD, CMD_PLAY, mItem, mPath, mMusicItemType);
                // The immediate retry returns before forwarding the error to MediaPlayerUtils.
                return false;
            } else {
                SamLogger.appendLog3(TAG,TAG + " :: onError() connection unavailable :: prepare connectivity receiver");
                // The flag lets onDestroy unregister the connectivity receiver later.
                connectivityReceiverIsOn = true;
                tempPath = mPath;
                // The receiver retries once connectivity returns and restoreLastPos is still set.
                registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                resetPlayer();
                pause();
            }
        }

        // Returning false reports the error as not handled to the player.
        MediaPlayerUtils.getInstance().sendPlayerOnErrorListener(mp, what, extra);
        return false;
    }

    /**
     * Requests permanent music focus; without an AudioManager it returns 0, which start treats as
     * not granted.
     */
    private int requestAudioFocus() {
        if (mAudioManager != null) {
            return mAudioManager.requestAudioFocus(mAFChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        return 0;
    }

    private int abandonAudioFocus() {
        int ret = 0;
        if (mAudioManager != null) {
            ret = mAudioManager.abandonAudioFocus(mAFChangeListener);
        }
        return ret;
    }

    /**
     * Forwards state changes for non-sample items. While play-when-ready is set, it shows a -1
     * progress notification during buffering or a real-position one when ready.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (mMusicItemType != MusicItemType.SAMPLE) {
            MediaPlayerUtils.getInstance().sendOnCustomOnPlayerStateChanged(playWhenReady, playbackState);
        }
        // States reported while play-when-ready is off only reach the listeners.
        if (!playWhenReady) {
            return;
        }

        switch (playbackState) {
            case 2: // buffering
                if (!mMediaPlayer.isReady()) {
                    showNotification(-1);
                }
                break;
            case 3: // ready
                showNotification();
                break;
        }
    }

    /**
     * Builds session metadata from the current item and the player duration; mItem must be
     * non-null.
     */
    private MediaMetadataCompat createMediaData(){
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mItem.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mItem.getComposerName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mItem.getGroupName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration())
                .build();
    }

    /**
     * Hands bound clients this service instance directly, so they call its methods in-process.
     */
    public class LocalBinder extends Binder {
        public MusicPlaybackService getService() {
            return MusicPlaybackService.this;
        }
    }

    /**
     * Retries playback when a connectivity change arrives while recovery is pending and the
     * network is connected.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SamLogger.appendLog3(TAG,"## " + TAG + " :: onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            SamLogger.appendLog3(TAG,"## " + TAG + " :: onReceive() restoreLastPos = [" + restoreLastPos + "]");
            SamLogger.appendLog3(TAG,TAG + " :: onReceive() Utilities.isConnected() = [" + Utilities.isConnected() + "]");
            // Without restoreLastPos, for example after a successful start, broadcasts are
            // ignored.
            if (restoreLastPos && Utilities.isConnected()) {
                SamLogger.appendLog3(TAG,TAG + " :: onReceive() (restoreLastPos && Utilities.isConnected())");
                seekTo = seekTo > 0 ? seekTo : lastCurrentPos;
                setPath(tempPath);
                tempPath = null;

                handlePlayRequest(ACTION_CMD, CMD_PLAY, mItem, mPath, mMusicItemType);
            }
        }
    };

    /**
     * Only unplug events act: samples stop, other items pause, and nothing happens if playback is
     * not running.
     */
    private BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // State 0 in the headset-plug broadcast means unplugged, and the default of 0 treats a
            // missing extra the same way.
            int headsetState = intent.getIntExtra("state", 0);
            if (headsetState == 0) {
                if (isPlaying()) {
                    if (mMusicItemType == MusicItemType.SAMPLE) {
                        handlePlayRequest(ACTION_CMD, CMD_STOP);
                    } else {
                        handlePlayRequest(ACTION_CMD, CMD_PAUSE);
                    }
                }
            }
        }
    };

    /**
     * Maps focus changes to commands. Ducking only records the playing state, a gain resumes if
     * playback had been running, and a full or transient loss stops samples and pauses other
     * items.
     */
    private AudioManager.OnAudioFocusChangeListener mAFChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Ducking does not pause; it only records whether playback was running.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                wasPlayingOnFocusLoss = isPlaying();
                SamLogger.error("@@", "CMD");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

                SamLogger.error("@@", "PAUSE");
                // Play is requested again only if playback was active when focus was lost.
                if (wasPlayingOnFocusLoss) {
                    handlePlayRequest(ACTION_CMD, CMD_PLAY);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // The playing state is read before the pause or stop so a later gain knows whether
                // to resume.
                wasPlayingOnFocusLoss = isPlaying();
                if (mMusicItemType == MusicItemType.SAMPLE) {
                    handlePlayRequest(ACTION_CMD, CMD_STOP);
                } else {
                    handlePlayRequest(ACTION_CMD, CMD_PAUSE);
                }
            }
        }
    };

    /**
     * Builds a fresh, service-owned player fragment from the given arguments and group. It shows
     * the notification if something is playing and re-enables keeping the foreground state.
     */
    public void prepareApplicationExitData(Bundle arguments, ItemsGroup group) {
        musicPlayerFragment = null;
        musicPlayerFragment = new MusicPlayerFragment();

        // The flag is forced to false before the arguments reach the fragment.
        arguments.putBoolean("param_boolean", false);
        musicPlayerFragment.setArguments(arguments);

        // The fragment gets this service as its context before its create logic and playlist setup
        // run.
        musicPlayerFragment.setServiceContext(this);
        musicPlayerFragment.handleOnCreate(false);
        musicPlayerFragment.preparePlaylist(group);
        // The notification is shown with the live position only when MediaPlayerUtils reports
        // playback.
        if (MediaPlayerUtils.getInstance().isPlaying()) {
            showNotification();
        }
        // Later hideNotification calls keep the foreground state until pause-and-clear sets the
        // flag again.
        stopBackgroundService = false;
    }

    /**
     * Destroys the fragment built by prepareApplicationExitData; afterwards, next/previous go out
     * as broadcasts instead.
     */
    public void killMusicPlayerFragment() {
        if (musicPlayerFragment != null) {
            musicPlayerFragment.destroyImpl();
            musicPlayerFragment = null;
        }
    }

    public String getCurrentItemPath() {
        return mPath;
    }

    /**
     * Clearing the path makes the next play request count as reusable, and makes resume look up
     * the cached stream link.
     */
    public void clearCurrentItemPath() {
        mPath = null;
    }
}
