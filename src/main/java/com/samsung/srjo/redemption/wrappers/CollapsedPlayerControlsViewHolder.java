/*
 * Finds the collapsed player bar's title, subtitle, play, next, previous and progress views inside
 * the given root, and sets them up once in the constructor. The play button is linked to the
 * expanded player's progress view. All three buttons share the caller's click listener, which must
 * tell them apart by view. The next and previous icons are swapped in right-to-left layouts.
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
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class CollapsedPlayerControlsViewHolder {
    public final View itemView;
    public final ImageView next;
    public final ImageView previous;
    public final RoundedProgressView play;
    public final TextView title;
    public final TextView subTitle;
    public final ProgressBar progressBar;
    public final ProgressBar ProgressBarCompat;

    public CollapsedPlayerControlsViewHolder(View mini, PlayerControlsViewHolder playerControlsViewHolder, View.OnClickListener controllerClickListener) {
        // Every later lookup searches this layout rather than all of mini.
        itemView = mini.findViewById(R.id.collapsed_player_controls_layout);
        title = (TextView) itemView.findViewById(R.id.title_controller);
        subTitle = (TextView) itemView.findViewById(R.id.subtitle_controller);
        play = (RoundedProgressView) itemView.findViewById(R.id.play_compat);
        next = (ImageView) itemView.findViewById(R.id.next_compat);
        previous = (ImageView) itemView.findViewById(R.id.previous_compat);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

        //ProgressBarCompat
        int colorID = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MUSIC);
        ProgressBarCompat = (ProgressBar) itemView.findViewById(R.id.roundedProgressViewProgressBarCompat);
        // Tints the spinner's indeterminate drawable with the music accent; SRC_IN keeps the
        // drawable's shape and replaces its color.
        ProgressBarCompat.getIndeterminateDrawable().setColorFilter(colorID, PorterDuff.Mode.SRC_IN);

        //Play button color and drawable
        play.setAccentColor(Color.WHITE);
        play.setSecondaryDrawable(R.drawable.ic_pause_circle_filled_white_36dp);

        //attach play button to the player progress view
        playerControlsViewHolder.playerProgressView.attachMoreButtonAction(play);

        //set listeners
        play.setOnClickListener(controllerClickListener);
        next.setOnClickListener(controllerClickListener);
        previous.setOnClickListener(controllerClickListener);

        //set button rtl direction
        if (UIUtils.isLayoutDirectionRTL()) {
            next.setImageResource(R.drawable.ic_skip_previous_white);
            previous.setImageResource(R.drawable.ic_skip_next_white);

        } else {
            next.setImageResource(R.drawable.ic_skip_next_white);
            previous.setImageResource(R.drawable.ic_skip_previous_white);
        }
    }
}
