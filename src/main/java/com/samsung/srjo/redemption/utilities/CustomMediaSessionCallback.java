/*
 * Turns media-session transport controls into commands for the static
 * MusicPlaybackService.sMusicService instance, and most handlers do nothing unless that instance
 * and its media player are non-null. Play works as a toggle. When the service is not playing it
 * sends CMD_PLAY through handlePlayRequest. When it is playing it stores the player's time offset
 * under "extra_current_progress" and then sends CMD_PAUSE. Stop also stores the offset before
 * CMD_STOP. Skip next and previous set the "open_player_with_recent" flag and send a broadcast
 * instead of calling the service. Queue-item, seek, media-id, search and custom-action requests
 * are only logged.
 */
package com.samsung.srjo.redemption.utilities;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.services.MusicPlaybackService;

public class CustomMediaSessionCallback extends MediaSessionCompat.Callback {

    private static final String TAG = "CustomMediaSessionCallback";

    @Override
    public void onSkipToQueueItem(long id) {
        SamLogger.debug(TAG, "OnSkipToQueueItem:" + id);
    }


    @Override
    public void onSeekTo(long position) {
        SamLogger.debug(TAG, "onSeekTo:" + position);
    }

    @Override
    public void onPlayFromMediaId (String mediaId, Bundle extras) {
        SamLogger.debug(TAG, "playFromMediaId mediaId:" + mediaId + "  extras=" + extras);
    }

    @Override
    public void onPause() {
        SamLogger.debug(TAG, "onPause");
        // Pause reuses onPlay only while playing, where onPlay's toggle sends the pause command.
        // When playback is already paused, nothing is sent.
        if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null
                && MusicPlaybackService.sMusicService.isPlaying()) {
            onPlay();
        }
    }

    @Override
    public void onStop() {
        SamLogger.debug(TAG, "stop");

        // Stop does nothing unless a player exists and is playing, so stopping a paused player
        // saves no progress and sends no command.
        if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
            if (MusicPlaybackService.sMusicService.isPlaying()) {
                if (MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                    // The offset is read and stored before CMD_STOP is sent, so it holds the
                    // position at the moment of stopping.
                    SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset(), true);
                }
                // The same ACTION_CMD action string is used for play, pause and stop, and only the
                // command argument changes.
                MusicPlaybackService.sMusicService.handlePlayRequest("com.samsung.srjo.redemption.services.ACTION_CMD", "CMD_STOP");
            }
        }
    }

    @Override
    public void onSkipToNext() {
        SamLogger.debug(TAG, "skipToNext");

        // The service and its player are only checked to exist here. The skip itself is left to
        // whatever receives the broadcast below.
        if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
            SamPreferencesManager.getInstance().setBooleanValueForKey("open_player_with_recent", true);
            AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.next_stream_action");
        }
    }

    @Override
    public void onSkipToPrevious() {
        SamLogger.debug(TAG, "onSkipToPrevious");

        if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
            SamPreferencesManager.getInstance().setBooleanValueForKey("open_player_with_recent", true);
            AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.prev_stream_action");
        }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        SamLogger.debug(TAG, "Unsupported action: " + action);
    }

    /**
     * Implementation of the {@link MediaSessionCompat.Callback#onPlayFromSearch(String, Bundle)} method.
     */

    @Override
    public void onPlayFromSearch(final String query, final Bundle extras) {
        SamLogger.debug(TAG, "playFromSearch  query=" + query + " extras=" + extras);
     }

    @Override
    public void onPlay() {
        SamLogger.debug(TAG, "onPlay: ");
        if(MusicPlaybackService.sMusicService !=null && MusicPlaybackService.sMusicService.getMediaPlayer() != null){
            SamPreferencesManager.getInstance().setBooleanValueForKey("open_player_with_recent", true);
            // Here onPlay decides between play and pause from the service's current state, which
            // is why onPause can reuse it.
            if(!MusicPlaybackService.sMusicService.isPlaying()){
                MusicPlaybackService.sMusicService.handlePlayRequest("com.samsung.srjo.redemption.services.ACTION_CMD", "CMD_PLAY");
            } else {
                if (MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                    // As in onStop, progress is saved before the pause command so the stored
                    // offset matches where playback paused.
                    SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset(), true);
                }
                // The notification manager is built from the application instance only to check
                // whether notifications are enabled.
                SamNotificationManager samNotificationManager = new SamNotificationManager(Redemption.getInstance());
                if (samNotificationManager.areNotificationsEnabled()) {
                    SamPreferencesManager.getInstance().setBooleanValueForKey("open_player_with_recent", true);
                }
                
                MusicPlaybackService.sMusicService.handlePlayRequest("com.samsung.srjo.redemption.services.ACTION_CMD", "CMD_PAUSE");
            }
        }
    }
}
