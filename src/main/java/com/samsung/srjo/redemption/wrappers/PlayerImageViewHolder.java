/*
 * Looks up the player's blurred and circular artwork views and each one's temp counterpart, plus
 * the small circular thumbnail.
 */
package com.samsung.srjo.redemption.wrappers;

import android.view.View;
import android.widget.ImageView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.view.civ.CircularImageView;

public class PlayerImageViewHolder {

    public final ImageView blurredImage, blurredImageBackground, circularImage,
            circularImageBackground;

    public final CircularImageView thumbImage;

    public PlayerImageViewHolder(View rootView) {

        blurredImage = (ImageView) rootView.findViewById(R.id.blurred_image);
        blurredImageBackground = (ImageView) rootView.findViewById(R.id.temp_blurred_image);
        circularImage = (ImageView) rootView.findViewById(R.id.big_circular_image);
        circularImageBackground = (ImageView) rootView.findViewById(R.id.temp_circular_image);
        thumbImage = (CircularImageView) rootView.findViewById(R.id.circular_thumb);
        // The thumbnail is made non-clickable and disabled so it does not react to touches in the
        // player.
        thumbImage.setClickable(false);
        thumbImage.setEnabled(false);
    }
}
