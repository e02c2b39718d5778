/*
 * Plays one audio URI through a player object while exposing MediaPlayer-style prepared,
 * completion, error and buffering listeners plus an optional state listener. Calls must follow an
 * order: setSource or prepare stores the URI and data source factory, then setPlayWhenReady or
 * pause builds the player and hands it a media source, and the a(boolean, int) callback turns
 * preparing into prepared on the first state 3. playSong, pauseSong and seekTo act only once
 * prepared. A main-looper handler runs two timed tasks: buffering polls for remote sources and a
 * completion timer driven by position and the time offset. release cancels both, drops the player
 * and listeners, and resets the flags.
 */
package com.google.android.a.a;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.b.ab;
import com.google.android.b.ac;
import com.google.android.b.c_2;
import com.google.android.b.e_2;
import com.google.android.b.f_2;
import com.google.android.b.h.g;
import com.google.android.b.h.o;
import com.google.android.b.h_2;
import com.google.android.b.k.f;
import com.google.android.b.k.m;
import com.google.android.b.l.w;
import com.google.android.b.r;
import com.google.android.b.t;
import com.google.android.b.u;
import com.samsung.srjo.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.UnknownHostException;

public class AppMediaPlayer implements u.a_2 {

    private static final String TAG = "AppMediaPlayer";

    /**
     * Receives every state change before it is logged, and also a synthetic (true, 3) when a
     * parser error is reported.
     */
    private PlayerStateListener stateListener;

    public interface PlayerStateListener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    private final Context context;
    private final Handler handler;

    private ab player;

    private Uri uri;
    private boolean isLocal;
    /**
     * Set by setSource; setPlayWhenReady reads it together with uri, so a source must be set
     * before preparation starts.
     */
    private f.a_2 dataSourceFactory;

    private long durationOverride;
    /**
     * A positive value acts as a cut-off: getDuration reports it when it falls within the player's
     * length, and the completion timer fires completion once the offset reaches it. Zero disables
     * both timer paths, and it is reset to zero at first ready when play was not requested.
     */
    private long position;
    /**
     * When positive it replaces the player's own f() value in getTimeOffset.
     */
    private long timeOffset;

    /**
     * preparing is set when the media source is handed over; the first state 3 clears it and sets
     * prepared.
     */
    private boolean preparing, prepared;
    /**
     * Last requested play flag; at first ready a false value fires the prepared listener, and the
     * flag is cleared afterwards either way.
     */
    private boolean playWhenReady;

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {

        preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {

        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {

        errorListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {

        bufferingListener = listener;
    }

    public AppMediaPlayer() {
        context = Redemption.getInstance();
        // Posting to the main looper makes both timed tasks run on the main thread whatever thread
        // schedules them.
        handler = new Handler(Looper.getMainLooper());
    }

    public void prepare(Uri source) {

        setSource(source, null, null);
    }

    /**
     * prepare passes null key and secret, so it always takes the unencrypted branch; both arrays
     * must be non-null to wrap c, which also receives the URI-derived file object for non-local
     * sources and null for local ones.
     */
    public void setSource(Uri source, byte[] key, byte[] secret) {

        uri = source;

        String userAgent;
        boolean encrypt = (key != null && secret != null);

        userAgent = w.a(context, context.getString(R.string.app_name));

        String scheme = uri.getScheme();
        // A local source also switches off buffering polling and buffering notifications.
        isLocal = w.a(uri) || "asset".equals(scheme) || "content".equals(scheme);
        com.google.android.a.a.a.c file = null;
        if (!isLocal) {
            file = com.google.android.a.a.a.c.a(context, uri.toString());
        }

        if (encrypt)
            dataSourceFactory = new b(context,
                    new c(context, userAgent, key, secret, file));
        else
            dataSourceFactory = new b(context, userAgent);
    }

    private void createPlayer() {

        if (player == null) {
            c_2.a_2 loadControl = new c_2.a_2();
            loadControl.a(5000,
                          10000,
                          2500,
                          5000);

            com.google.android.b.j.b bandwidthMeter = new com.google.android.b.j.b();
            player = h_2.a(new e_2(context),
                                   bandwidthMeter,
                                   loadControl.a());
        }

        // Add a listener to receive events from the player
        player.a(this);
    }

    public void pause() {

        setPlayWhenReady(false);
    }

    /**
     * Before preparation only the first call starts it; later calls just update the flag that the
     * first ready event reads. Once prepared the flag is only stored, and a false value refires
     * the prepared listener.
     */
    public void setPlayWhenReady(boolean play) {

        playWhenReady = play;

        if (prepared) {

            if (!play)
                firePrepared();

            return;
        }

        if (!preparing) {
            preparing = true;

            createPlayer();
            String contentUrl = uri.toString();
            g mediaSource = new com.google.android.b.h.e.a_2(dataSourceFactory).a(Uri.parse(contentUrl));
            player.a(mediaSource);
        }
    }

    /**
     * Buffering polling is restarted even when the method returns early. Non-sample items send a
     * song-changed broadcast with mode 1 and the id. With a position set, completion is scheduled
     * for the remaining time, clamped at 0: position 30000 and offset 12000 give an 18000 ms
     * delay.
     */
    public void playSong(MusicItemType itemType, String id) {

        assert (player != null);

        scheduleBuffering();

        if (isPlaying() || !prepared)
            return;

        playWhenReady = false;
        player.a(true);

        if (itemType != MusicItemType.SAMPLE) {
            Bundle bundle = new Bundle();
            bundle.putInt("param_mode", 1);
            bundle.putString("param_id", id);
            AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.song_changed", bundle);
        }

        if (position > 0)
            scheduleCompletion(position > getTimeOffset() ? position - getTimeOffset() : 0);
    }

    /**
     * Returns early only when ready and not playing, so a pause during state 2 still goes through;
     * non-sample items broadcast mode 2 without an id, and the completion timer is cancelled.
     */
    public void pauseSong(MusicItemType itemType) {

        assert (player != null);

        if (isPaused())
            return;

        player.a(false);

        if (itemType != MusicItemType.SAMPLE) {
            Bundle bundle = new Bundle();
            bundle.putInt("param_mode", 2);
            AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.song_changed", bundle);
        }

        cancelCompletion();
    }

    /**
     * Returns -1 and does nothing before preparation; otherwise returns the requested time and
     * restarts buffering polling.
     */
    public long seekTo(long timeMs) {

        assert (player != null);

        long result = -1;
        if (prepared) {

            player.a(timeMs);
            result = timeMs;
            scheduleBuffering();
        }

        return result;
    }

    /**
     * Listeners are cleared too, so they must be set again before the object is reused.
     */
    public void release() {

        cancelBuffering();
        cancelCompletion();

        if (player != null) {
            player.i();
            player = null;
        }

        preparedListener = null;
        completionListener = null;
        errorListener = null;
        bufferingListener = null;

        prepared = preparing = playWhenReady = false;
    }

    public void setPosition(long timeMs) {
        position = timeMs;
    }

    public float getVolume() { return player != null ? player.c() : 0; }

    public void setVolume(float volume) {
        if (player != null)
            player.a(volume);
    }

    /**
     * Example: with timeOffset 0 and player.f() returning 5000, the result is 5000; any positive
     * timeOffset is returned as is.
     */
    public long getTimeOffset() {
        return timeOffset > 0 ? timeOffset : (player != null ? player.f() : 0);
    }

    public int getBufferedPercentage() {
        return player != null ? player.h() : 0;
    }

    /**
     * Checks run in order: override, unset or missing player giving 0, position, player length.
     * With a length of 200000, position 30000 returns 30000 while position 250000 returns 200000.
     */
    public long getDuration() {

        if (durationOverride > 0)
            return durationOverride;

        // The player reports an unset duration as Long.MIN_VALUE + 1
        if (player == null || player.e() == -9223372036854775807L)
            return 0;

        // A set position within the reported duration takes precedence
        if (position > 0 && position <= player.e())
            return position;

        return player.e();
    }

    public void setTimeOffset(long y) {
        timeOffset = y;
    }

    public void setDurationOverride(long y) {
        durationOverride = y;
    }

    public int getPlaybackState() {
        // Without a player this returns 1, the value the state callback logs as IDLE.
        return player != null ? player.a() : 1;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Sets the flag directly without touching preparing.
     */
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    /**
     * isPlaying accepts state 3 or 2 with b() true, isReady only state 3, isPaused only state 3
     * with b() false.
     */
    public boolean isPlaying() {
        return prepared && player != null &&
                (player.a() == 3 || player.a() == 2) &&
                player.b();
    }

    public boolean isReady() {
        return prepared && player != null && player.a() == 3;
    }

    public boolean isPaused() {
        return prepared && player != null && player.a() == 3 && !player.b();
    }

    /**
     * The MediaPlayer argument is always null here and in the other listener calls, so listeners
     * must not use it.
     */
    private void firePrepared() {

        if (preparedListener != null)
            preparedListener.onPrepared(null);
    }

    private void fireCompletion() {

        if (completionListener != null)
            completionListener.onCompletion(null);
    }

    public String getUrl() {
        return uri != null ? uri.toString() : null;
    }

    /**
     * Only the first state 3 after preparation counts; later state 3 events just log. State 2
     * pushes a buffering update and state 4 fires completion.
     */
    @Override
    public void a(boolean playWhenReady, int playbackState) {

        if (stateListener != null) {
            stateListener.onPlayerStateChanged(playWhenReady, playbackState);
        }

        String state = "State: ";

        switch (playbackState) {

            case 1:
                Log.i(TAG, state + "IDLE");
                break;

            case 3:
                Log.i(TAG, state + "Ready: " + playWhenReady);

                if (preparing) {

                    prepared = true;
                    preparing = false;

                    // Reads the field, not the parameter, so it reflects the caller's request
                    // rather than the player's flag.
                    if (!this.playWhenReady) {
                        position = 0;
                        timeOffset = 0;
                        firePrepared();
                    }

                    this.playWhenReady = false;
                }

                break;

            case 2:
                notifyBuffering();
                break;

            case 4:
                Log.i(TAG, state + "ENDED");
                fireCompletion();
                break;
        }
    }

    @Override
    public void a(ac timeline, Object manifest, int reason) {

    }

    @Override
    public void a(o trackGroups, com.google.android.b.j.f trackSelections) {

    }

    @Override
    public void c(boolean isLoading) {

    }

    /**
     * Nothing happens without an error listener. Code 0 is the default and later checks override
     * earlier ones, so a FileNotFoundException under the cause gives 404 and an m.c cause gives
     * 403. An r cause is handled as completion with a toast and synthetic state instead of calling
     * the error listener.
     */
    @Override
    public void a(f_2 error) {

        if (errorListener != null) {

            int errorCode = 0;

            if ((error.getCause() != null && error.getCause().getCause() instanceof UnknownHostException) ||
                    error.getCause().getCause() instanceof m.a_2 ||
                    error.getCause().getCause() instanceof ConnectException) {
                errorCode = 400;
            }

            if (error.getCause() != null && error.getCause().getCause() instanceof FileNotFoundException)
                errorCode = 404;

            if (error.getCause() != null && error.getCause() instanceof m.c)
                errorCode = 403;

            if (error.getCause() != null && error.getCause() instanceof r) {
                Log.d(TAG, "##  Parser Exception");
                UIUtils.showToast(context, "Parser Exception");

                if (stateListener != null) {
                    stateListener.onPlayerStateChanged(true, 3);
                }

                fireCompletion();
            } else {
                errorListener.onError(null, errorCode, 0);
            }
        }
    }

    /**
     * Reposts itself every 250 ms through scheduleBuffering until the buffered percentage reaches
     * 100.
     */
    private final Runnable bufferingRunnable = new Runnable() {

        @Override
        public void run() {

            notifyBuffering();

            if (getBufferedPercentage() == 100) {
                cancelBuffering();
            } else {
                scheduleBuffering();
            }
        }
    };

    /**
     * Fires completion once the offset reaches position, otherwise reposts for the remainder:
     * position 30000 and offset 29000 repost in 1000 ms.
     */
    private final Runnable completionRunnable = new Runnable() {

        @Override
        public void run() {

            if (position <= getTimeOffset()) {

                fireCompletion();

            } else {
                scheduleCompletion(position - getTimeOffset());
            }
        }
    };

    /**
     * Cancelling first keeps a single pending completion task; with position 0 nothing is posted.
     */
    private void scheduleCompletion(long delayMs) {

        if (position > 0) {

            cancelCompletion();
            handler.postDelayed(completionRunnable, delayMs);
        }
    }

    private void cancelCompletion() {

        if (position > 0)
            handler.removeCallbacks(completionRunnable);
    }

    /**
     * Removing before posting keeps at most one pending poll.
     */
    private void scheduleBuffering() {

        if (isLocal)
            return;

        cancelBuffering();

        handler.postDelayed(bufferingRunnable, 250);
    }

    private void cancelBuffering() {

        handler.removeCallbacks(bufferingRunnable);
    }

    private void notifyBuffering() {

        if (!isLocal && bufferingListener != null && player != null) {
            bufferingListener.onBufferingUpdate(null, getBufferedPercentage());
        }
    }

    @Override
    public void a(t parameters) {

    }

    @Override
    public void a_(int repeatMode) {

    }

    @Override
    public void n() {

    }

    public void setPlayerStateListener(PlayerStateListener stateListener) {
        this.stateListener = stateListener;
    }
}
