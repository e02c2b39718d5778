/*
 * Binds the full player's transport controls: play, next, previous, shuffle, repeat and the
 * progress bar view. It colours them, wires play, next and previous to one click listener from the
 * caller, and hands the play button to the progress view together with play and pause drawables in
 * two sizes. The seek bar starts disabled and is enabled only when the static music service
 * already has a media player that is playing.
 */
package com.samsung.srjo.redemption.wrappers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.PlayerProgressView;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class PlayerControlsViewHolder {

    public final PlayerProgressView playerProgressView;
    public final ImageView next, previous, shuffle, repeat;
    public final TextView shuffleText, repeatText;
    public final RoundedProgressView play;
    public final ProgressBar roundedProgressViewProgressBar;

    public PlayerControlsViewHolder(View rootView, View.OnClickListener onPlaylistActionListener) {

        playerProgressView = (PlayerProgressView) rootView.findViewById(R.id.player_progress_view);
        play = (RoundedProgressView) rootView.findViewById(R.id.play_full);
        roundedProgressViewProgressBar = (ProgressBar) rootView.findViewById(R.id.roundedProgressViewProgressBar);
        next = (ImageView) rootView.findViewById(R.id.next_full);
        previous = (ImageView) rootView.findViewById(R.id.previous_full);

        repeat = (ImageView) rootView.findViewById(R.id.repeat);
        repeatText = (TextView) rootView.findViewById(R.id.repeat_text);
        shuffle = (ImageView) rootView.findViewById(R.id.shuffle);
        shuffleText = (TextView) rootView.findViewById(R.id.shuffle_text);

        // The play button gets the 36dp pause drawable as its secondary image and a white accent.
        play.setSecondaryDrawable(R.drawable.ic_pause_circle_filled_white_36dp);
        play.setAccentColor(Color.WHITE);

        // Read once and reused for both the progress colour and the tint of the indeterminate
        // spinner at the end.
        int progressColor = Redemption.getInstance().
                getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MUSIC);
        playerProgressView.setProgressColor(progressColor);
        playerProgressView.setDurationColor(Color.WHITE);
        playerProgressView.enableSeekBar(false);

        // Both the service and its media player must be non-null before isPlaying is asked;
        // otherwise the seek bar stays disabled.
        if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null){
            if (MusicPlaybackService.sMusicService.isPlaying())
                playerProgressView.enableSeekBar(true);
        }

        playerProgressView.attachButtonAction(
                play,
                R.drawable.ic_play_circle_filled_white,
                R.drawable.ic_pause_circle_filled_white,
                R.drawable.ic_play_circle_filled_white_36dp,
                R.drawable.ic_pause_circle_filled_white_36dp);

        // In a right-to-left layout the next button shows the skip-previous icon and the previous
        // button the skip-next icon, so the arrows are mirrored along with the layout.
        if (UIUtils.isLayoutDirectionRTL()) {
            next.setImageResource(R.drawable.ic_skip_previous_white);
            previous.setImageResource(R.drawable.ic_skip_next_white);
        } else {
            next.setImageResource(R.drawable.ic_skip_next_white);
            previous.setImageResource(R.drawable.ic_skip_previous_white);
        }

        next.setBackground(new DrawableManager.Builder(1).build());
        previous.setBackground(new DrawableManager.Builder(1).build());
        play.setOnClickListener(onPlaylistActionListener);
        next.setOnClickListener(onPlaylistActionListener);
        previous.setOnClickListener(onPlaylistActionListener);
        // SRC_IN replaces the spinner drawable's colour with the accent while keeping its shape.
        roundedProgressViewProgressBar.getIndeterminateDrawable().setColorFilter(
                progressColor, PorterDuff.Mode.SRC_IN);
    }
}
