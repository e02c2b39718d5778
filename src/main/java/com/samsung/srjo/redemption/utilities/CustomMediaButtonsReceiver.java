/*
 * Turns media-button key presses into commands on the running MusicPlaybackService. Only key-down
 * events are handled, and only while the static service reference is set. Play, pause, play/pause
 * and headset hook start or pause playback, and stop halts it. Before pausing or stopping, the
 * player's time offset is saved under "extra_current_progress". Next and previous are re-sent as
 * app broadcasts.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.samsung.srjo.redemption.services.MusicPlaybackService;

public class CustomMediaButtonsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Assumes every delivered intent carries a KeyEvent extra; without one, getAction below
        // throws.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);


        // Ignoring key-up events means each press is handled once, not twice.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        // With no running service, every key is dropped, including next and previous.
        if (MusicPlaybackService.sMusicService == null) {
            return;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // PLAY starts playback when stopped. When already playing, the fall-through below
                // pauses it.
                if (!MusicPlaybackService.sMusicService.isPlaying()) {
                    MusicPlaybackService.sMusicService.handlePlayRequest("com.samsung.srjo.redemption.services.ACTION_CMD", "CMD_PLAY");
                    break;
                }
                // already playing: handled like the pause keys
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggle logic: while playing, any of these keys pauses. While not playing, PAUSE
                // does nothing, and HEADSETHOOK or PLAY_PAUSE starts playback.
                if (MusicPlaybackService.sMusicService.isPlaying()) {

                    if (MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                        // The player's time offset is stored before the pause command is sent,
                        // while it still reflects the current position.
                        SamPreferencesManager.getInstance().setLongForKey("extra_current_progress",
                                MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset(), true);
                    }

                    MusicPlaybackService.sMusicService.handlePlayRequest("com.samsung.srjo.redemption.services.ACTION_CMD", "CMD_PAUSE");
                } else if (event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    MusicPlaybackService.sMusicService.handlePlayRequest("com.samsung.srjo.redemption.services.ACTION_CMD", "CMD_PLAY");
                }

                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                // STOP is sent only while playing; the position is saved first, as with pause.
                if (MusicPlaybackService.sMusicService.isPlaying()) {

                    if (MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                        SamPreferencesManager.getInstance().setLongForKey("extra_current_progress",
                                MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset(), true);
                    }

                    MusicPlaybackService.sMusicService.handlePlayRequest("com.samsung.srjo.redemption.services.ACTION_CMD", "CMD_STOP");
                }

                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // Next and previous do not call the service directly; they go out as app
                // broadcasts through AppBroadcastManager.
                AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.next_stream_action");
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.prev_stream_action");
                break;


        }
    }
}
